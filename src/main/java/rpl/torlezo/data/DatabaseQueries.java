/*
 * Static helpers that run SQL against an SQLCipher database handle supplied by the caller, with no
 * state kept between calls. The delete helpers either empty a lookup table outright or remove only
 * the rows for one user, project, site or zone; swipes are instead flagged through their isdeleted
 * column, which the swipe readers filter on. The fetch helpers build queries with the distinct
 * query builder or with raw SQL, bind ids as text parameters, and return a Cursor that has already
 * been asked to move to its first row. The swipe-event readers join swipes to cards, visitor
 * passes, projects, sites, zones and awardable competences. The count reader applies the same
 * deleted, controller and type filters as the paged current-swipe list, so its total matches what
 * that list can page through.
 */
package rpl.torlezo.data;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Every method is static and takes the database as its first argument, so the caller owns both the
 * open handle and each returned Cursor, and must close the cursor when done.
 */
public class DatabaseQueries {

    // Delete all queries
    public static void MarkAllSwipesAsDeleted(SQLiteDatabase mDB, String controllerNumber)
    {
        // Swipes are only flagged as deleted, not removed from the table
        String sqlMarkDeleted = "UPDATE swipes SET isdeleted = 1";
        // A non-null controller number is bound as a parameter, so only swipes recorded by that
        // controller are flagged. A null controller number runs the bare UPDATE, which flags every
        // swipe in the table. The current-swipe readers below filter on isdeleted = 0, so flagged
        // rows drop out of their lists and counts but stay readable through
        // fetch_listOldSwipeEvents.
        if (controllerNumber!=null) mDB.execSQL(sqlMarkDeleted+" WHERE swipes.controllerserialno = ?", new Object[] {controllerNumber});
        else mDB.rawExecSQL(sqlMarkDeleted);
    }

    public static void DeleteAllCompanyNames(SQLiteDatabase mDB)
    {
        // Removes every row with no condition. rawExecSQL runs the text as given, with no bind
        // arguments, which is enough because nothing from the caller is spliced in.
        mDB.rawExecSQL( "DELETE FROM companynames");
    }

    public static void DeleteAllCompetenceNames(SQLiteDatabase mDB)
    {
        mDB.rawExecSQL( "DELETE FROM competencenames");
    }

    public static void DeleteAllScheduledComps(SQLiteDatabase mDB)
    {
        mDB.rawExecSQL( "DELETE FROM scheduledcompetences");
    }

    public static void DeleteAllProjectNames(SQLiteDatabase mDB)
    {
        mDB.rawExecSQL( "DELETE FROM projectnames");
    }

    public static void DeleteAllProjects(SQLiteDatabase mDB, String user)
    {
        // Only the projects stored under the given user id are removed. Rows kept under any other
        // userid, including the 'ALL' rows that the picked-project and swipe queries join against,
        // stay in place. String.valueOf turns a null user into the text "null", so a null argument
        // only matches rows whose userid is literally that text.
        mDB.execSQL( "DELETE FROM projects WHERE userid = ?", new Object[] {String.valueOf(user)});
    }

    public static void DeleteAllPickedProjects(SQLiteDatabase mDB)
    {
        mDB.rawExecSQL( "DELETE FROM pickedprojects");
    }

    public static void DeleteAllProjectCompetences(SQLiteDatabase mDB,String currentProject)
    {
        // Scoped to one project's competence rows, keyed by competenceprojectid rather than
        // projectid, so other projects' lists stay intact while one project is refreshed.
        mDB.execSQL( "DELETE FROM projectcompetences WHERE competenceprojectid = ?",
                new Object[] {String.valueOf(currentProject)});
    }

    public static void DeleteAllProjectSites(SQLiteDatabase mDB,String currentProject)
    {
        // Removes only the sites linked to the given project. A site code linked to several
        // projects keeps its rows for the others.
        mDB.execSQL( "DELETE FROM sites WHERE projectid = ?",
                new Object[] {String.valueOf(currentProject)});
    }

    public static void DeleteAllSiteCompetences(SQLiteDatabase mDB,String currentSite)
    {
        // Clears the competences attached to a single site code, leaving other sites' rows alone.
        mDB.execSQL( "DELETE FROM sitecompetences WHERE sitecode = ?",
                new Object[] {String.valueOf(currentSite)});
    }

    public static void DeleteAllSiteNames(SQLiteDatabase mDB)
    {
        mDB.rawExecSQL( "DELETE FROM sitenames");
    }

    public static void DeleteAllSiteZones(SQLiteDatabase mDB, String currentSite)
    {
        // Zones are matched on their parent site column, zonesitecode, so every zone of the given
        // site goes in one statement.
        mDB.execSQL( "DELETE FROM sitezones WHERE zonesitecode = ?",
                new Object[] {String.valueOf(currentSite)});
    }

    public static void DeleteAllSupervisorSelectedData(SQLiteDatabase mDB)
    {
        mDB.rawExecSQL( "DELETE FROM supervisorselecteddata");
    }

    public static void DeleteAllZoneCompetences(SQLiteDatabase mDB, String currentZone)
    {
        // Clears the competences of one zone code only.
        mDB.execSQL( "DELETE FROM zonecompetences WHERE zonecode = ?",
                new Object[] {String.valueOf(currentZone)});
    }

    public static void DeleteAllZoneNames(SQLiteDatabase mDB)
    {
        mDB.rawExecSQL( "DELETE FROM zonenames");
    }

    public static void DeleteAllAwardableComps(SQLiteDatabase mDB)
    {
        mDB.rawExecSQL( "DELETE FROM awardablecompetences");
    }

    public static void DeleteAllConfigSettings(SQLiteDatabase mDB)
    {
        mDB.rawExecSQL( "DELETE FROM configsettings");
    }

    // Fetch Queries
    public static Cursor fetch_ConfigSetting(SQLiteDatabase mDB, String configSettingId)
    {
        // Passing true as the first argument makes the query DISTINCT. The selection binds the id
        // as text, so an id with quote characters cannot alter the statement.
        Cursor cursor = mDB.query(true, "configsettings", new String[] {
                        "configsettingid", "configsettingvalue" },
                "configsettingid=?",
                new String[] {String.valueOf(configSettingId)}, null, null, null, null);
        // Moving to the first row lets callers read columns straight away. On an empty result
        // moveToFirst returns false, its return value is ignored here, and the cursor stays before
        // the first row, so callers must check getCount or the cursor position before reading.
        // Every fetch method below repeats this step with the same effect.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_CardByLastUpdatedDate(SQLiteDatabase mDB, long lastUpdatedDate, String serialNumber)
    {

        // The card must match both its lastupdateddate and its serial number. The long is
        // concatenated into the SQL, which is possible because a long can only print as digits
        // with an optional minus sign; the serial number is bound as a parameter.
        Cursor cursor = mDB.query(true, "cards",
                new String[] {"_id", "cancelleddate", "firstname", "issueno",
                        "photo", "qrcode", "sentinelnumber", "serialnumber",
                        "surname", "cardrender", "lastupdateddate",
                        "suspendeddate", "suspendedreason", "expirydate",
                        "expirydate", "canswipecards", "canselfswipe",
                        "cardswipedate", "cardtype", "cardsponsor",
                        "cardjobroles", "cardtitle", "cardtop", "cardbottom", "cardfoil", "cardcscsexpirydate", "primaryjobrole" },
                "lastupdateddate= " + lastUpdatedDate + " AND serialnumber = ?",
                new String[] {String.valueOf(serialNumber)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_CardByCardId(SQLiteDatabase mDB, String cardID)
    {
        // Looks up a single card by its _id, returning the same column list as the other card
        // readers so callers can share their column handling.
        Cursor cursor = mDB.query(true, "cards",
                new String[] {"_id", "cancelleddate", "firstname", "issueno",
                        "photo", "qrcode", "sentinelnumber", "serialnumber",
                        "surname", "cardrender", "lastupdateddate",
                        "suspendeddate", "suspendedreason", "expirydate",
                        "expirydate", "canswipecards", "canselfswipe",
                        "cardswipedate", "cardtype", "cardsponsor",
                        "cardjobroles", "cardtitle", "cardtop", "cardbottom", "cardfoil", "cardcscsexpirydate", "primaryjobrole" },
                "_id=?",
                new String[] {String.valueOf(cardID)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_VPByVPId(SQLiteDatabase mDB, String vpID)
    {
        // Reads one visitor pass by its vpvisitorpassid. This is the same key that the swipe
        // queries use to join swipes.tvpid to vps.
        Cursor cursor = mDB.query(true, "vps",
                new String[] {"vpvisitorpassid", "vpvisitorpassnumber",
                        "vpindividualid", "vpfirstname", "vpsurname",
                        "vpnationalinsurancenumber", "vpstartdate",
                        "vpenddate", "vphostfirstname", "vphostsurname",
                        "vpphoto", "vpsitecode", "vpsitename",
                        "vpprincipalcontactnumber", "vpqrcode",
                        "vpvehiclereg", "vpvehicle",
                        "vpcancelled", "vpcancelleddate",
                        "vpsuspended", "vpswipedin", "vpswipedout" },
                "vpvisitorpassid=?",
                new String[] {String.valueOf(vpID)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_CardByQR(SQLiteDatabase mDB, String qr)
    {
        // Unlike the other card lookups, this one sorts by lastupdateddate DESC. When several
        // stored rows share a QR code, the row the cursor lands on after moveToFirst is therefore
        // the most recently updated one. fetch_listOldCards uses the same newest-first order
        // within each QR code.
        Cursor cursor = mDB.query(true, "cards",
                new String[] {"_id", "cancelleddate", "firstname", "issueno",
                        "photo", "qrcode", "sentinelnumber", "serialnumber",
                        "surname", "cardrender", "lastupdateddate",
                        "suspendeddate", "suspendedreason", "expirydate",
                        "expirydate", "canswipecards", "canselfswipe",
                        "cardswipedate", "cardtype", "cardsponsor",
                        "cardjobroles", "cardtitle", "cardtop", "cardbottom", "cardfoil", "cardcscsexpirydate", "primaryjobrole" },
                "qrcode=?",
                new String[] {String.valueOf(qr)}, null, null, "lastupdateddate DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_CardBySentinelNumber(SQLiteDatabase mDB, String sentNo)
    {
        // Matches the sentinel number exactly with no ordering, so when more than one row shares
        // the number, which one comes first is left to SQLite.
        Cursor cursor = mDB.query(true, "cards",
                new String[] {"_id", "cancelleddate", "firstname", "issueno",
                        "photo", "qrcode", "sentinelnumber", "serialnumber",
                        "surname", "cardrender", "lastupdateddate",
                        "suspendeddate", "suspendedreason", "expirydate",
                        "expirydate", "canswipecards", "canselfswipe",
                        "cardswipedate", "cardtype", "cardsponsor",
                        "cardjobroles", "cardtitle", "cardtop", "cardbottom", "cardfoil", "cardcscsexpirydate", "primaryjobrole" },
                "sentinelnumber=?",
                new String[] {String.valueOf(sentNo)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_listManualLookupCachedCards(SQLiteDatabase mDB, String surname, String firstName,
                                                           String dateOfBirth, String sentNo)
    {
        // The surname must match exactly, but ignoring case, through lower() on both sides. The
        // first name is a prefix match, because "%" is appended before binding: for example
        // firstName "Jo" becomes "Jo%" and matches "john" or "JOANNE". The sentinel number must
        // match exactly. Any % or _ that the caller types into firstName also acts as a LIKE
        // wildcard.
        Cursor cursor = mDB.query(true, "cards",
                new String[] {"_id", "cancelleddate", "firstname", "issueno",
                        "photo", "qrcode", "sentinelnumber", "serialnumber",
                        "surname", "cardrender", "lastupdateddate",
                        "suspendeddate", "suspendedreason", "expirydate",
                        "expirydate", "canswipecards", "canselfswipe",
                        "cardswipedate", "cardtype", "cardsponsor",
                        "cardjobroles", "cardtitle", "cardtop", "cardbottom", "cardfoil", "cardcscsexpirydate", "primaryjobrole" },
                "lower(surname)=lower(?) AND lower(firstname) LIKE lower(?) AND sentinelnumber=?",
                new String[] {String.valueOf(surname), firstName + "%", String.valueOf(sentNo)},
                null, null, "sentinelnumber", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_AwardableComp(SQLiteDatabase mDB, String competenceId)
    {
        // Reads one awardable competence by id, including the three flags that say whether it is
        // site-, project- or zone-specific.
        Cursor cursor = mDB.query(true, "awardablecompetences",
                new String[] {"awardablecompetenceid",
                        "awardablecompetencename",
                        "awardablecompetencealias",
                        "awardablecompetencestartdateactive",
                        "awardablecompetenceenddateactive",
                        "awardablecompetencecategoryid",
                        "awardablecompetencecategoryname",
                        "awardablecompetenceissitespecific",
                        "awardablecompetenceisprojectspecific",
                        "awardablecompetenceiszonespecific",
                        "awardablecompetenceexpiryid"},
                "awardablecompetenceid=?",
                new String[] {String.valueOf(competenceId)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_AwardableComps(SQLiteDatabase mDB, String categoryId)
    {
        // Lists all competences in one category, sorted by name for display. It shares its column
        // list with the single-id reader above.
        Cursor cursor = mDB.query(true, "awardablecompetences",
                new String[] {"awardablecompetenceid",
                        "awardablecompetencename",
                        "awardablecompetencealias",
                        "awardablecompetencestartdateactive",
                        "awardablecompetenceenddateactive",
                        "awardablecompetencecategoryid",
                        "awardablecompetencecategoryname",
                        "awardablecompetenceissitespecific",
                        "awardablecompetenceisprojectspecific",
                        "awardablecompetenceiszonespecific",
                        "awardablecompetenceexpiryid"},
                "awardablecompetencecategoryid=?",
                new String[] {String.valueOf(categoryId)}, null, null,
                "awardablecompetencename", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_AwardableCompCategories(SQLiteDatabase mDB, Boolean showZoneSpecific)
    {
        String sqlSelection = "SELECT DISTINCT awardablecompetencecategoryid, awardablecompetencecategoryname FROM awardablecompetences";
        // showZoneSpecific is a Boolean object, and comparing it with false unboxes it, so passing
        // null throws a NullPointerException. When it is false, categories whose competences are
        // all zone-specific are left out.
        if (showZoneSpecific==false) sqlSelection=sqlSelection + " WHERE awardablecompetenceiszonespecific = 0 ";
        // ORDER BY is appended after the optional WHERE clause, because SQL requires WHERE to come
        // before ORDER BY. DISTINCT on the id and name pair yields one row per category, even
        // though the table has one row per competence.
        sqlSelection=sqlSelection+" ORDER BY awardablecompetencecategoryname";
        Cursor cursor = mDB.rawQuery(sqlSelection, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_WorkRestrictionsByCardId(SQLiteDatabase mDB, String cardID)
    {
        // Returns every work restriction stored for the card, with its from and until dates, in
        // storage order.
        Cursor cursor = mDB.query(true, "restrictions",
                new String[] {"restrictionname", "restrictionfromdate", "restrictionuntildate" },
                "cardid=?",
                new String[] {String.valueOf(cardID)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }


    public static Cursor fetch_SupervisorSelectedData(SQLiteDatabase mDB, String supervisorID)
    {
        // Reads the project, site and zone that a supervisor last selected, keyed by supervisor
        // id.
        Cursor cursor = mDB.query(true, "supervisorselecteddata",
                new String[] {"supervisorid", "selectedprojectid", "selectedsitecode", "selectedzonecode" },
                "supervisorid=?",
                new String[] {String.valueOf(supervisorID)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_ScheduledComp(SQLiteDatabase mDB, String scheduledCompetenceIdId)
    {
        // The lookup key is scheduledcompetenceidid, which is a different column from
        // scheduledcompetenceid. Several scheduled rows can share a competence id while each has
        // its own idid.
        Cursor cursor = mDB.query(true, "scheduledcompetences",
                new String[] {"scheduledcompetenceidid",
                        "scheduledcompetenceid",
                        "scheduledcompetencename",
                        "scheduledcompetencealias",
                        "scheduledcompetencesitecode",
                        "scheduledcompetencesitename",
                        "scheduledcompetenceduedate"},
                "scheduledcompetenceidid=?",
                new String[] {String.valueOf(scheduledCompetenceIdId)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_CompanyName(SQLiteDatabase mDB, String companyNameId)
    {
        // Reads one company name by id; fetch_CompanyNames below returns the whole table
        // unfiltered.
        Cursor cursor = mDB.query(true, "companynames",
                new String[] {"companynameid",
                        "companynamename"},
                "companynameid=?",
                new String[] {String.valueOf(companyNameId)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_CompanyNames(SQLiteDatabase mDB)
    {
        Cursor cursor = mDB.query(true, "companynames",
                new String[] {"companynameid",
                        "companynamename"},
                null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_CompetenceName(SQLiteDatabase mDB, String alias)
    {
        // Looks up a competence by its alias and returns its display name and group.
        Cursor cursor = mDB.query(true, "competencenames",
                new String[] {"alias",
                        "name", "compgroup"},
                "alias=?",
                new String[] {String.valueOf(alias)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_CompetenceNames(SQLiteDatabase mDB)
    {
        // Returns all alias and name pairs with no filter and no ordering, so they come back in
        // the order SQLite chooses.
        Cursor cursor = mDB.query(true, "competencenames",
                new String[] {"alias",
                        "name"},
                null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_CompetenceGroupNames(SQLiteDatabase mDB)
    {
        // DISTINCT applies to the alias and group pair, so several aliases that share one group
        // each still return their own row.
        Cursor cursor = mDB.query(true, "competencenames",
                new String[] {"alias",
                        "compgroup"},
                null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_SiteName(SQLiteDatabase mDB, String siteCode)
    {
        // Reads a site's display name by its site code from the sitenames table. The sites table
        // used by the project-site queries is a separate table.
        Cursor cursor = mDB.query(true, "sitenames",
                new String[] {"sitecode",
                        "name"},
                "sitecode=?",
                new String[] {String.valueOf(siteCode)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_SiteNames(SQLiteDatabase mDB)
    {
        Cursor cursor = mDB.query(true, "sitenames",
                new String[] {"sitecode",
                        "name"},
                null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_Project(SQLiteDatabase mDB, String projectId)
    {
        // A lookup by one project id still sorts by name. Because the query is DISTINCT over id,
        // name and description, all rows for that id collapse into one unless their text differs.
        Cursor cursor = mDB.query(true, "projects",
                new String[] {"projectid", "name", "description"},
                "projectid=?",
                new String[] {String.valueOf(projectId)}, null, null, "name", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_ProjectName(SQLiteDatabase mDB, String projectNameId)
    {
        Cursor cursor = mDB.query(true, "projectnames",
                new String[] {"projectnameid",
                        "projectnamename"},
                "projectnameid=?",
                new String[] {String.valueOf(projectNameId)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_ProjectNames(SQLiteDatabase mDB)
    {
        Cursor cursor = mDB.query(true, "projectnames",
                new String[] {"projectnameid",
                        "projectnamename"},
                null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_SiteZone(SQLiteDatabase mDB, String siteZoneCode)
    {
        // Matches on the zone's own code, zonezonecode, and not on the site code, unlike
        // fetch_list_SiteZones.
        Cursor cursor = mDB.query(true, "sitezones",
                new String[] {"zonezonecode", "zonesitecode", "name", "zonedescription"},
                "zonezonecode=?",
                new String[] {String.valueOf(siteZoneCode)}, null, null, "name", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_ZoneName(SQLiteDatabase mDB, String zoneNameCode)
    {
        // Reads a zone's display name by its code from zonenames, which is separate from the
        // sitezones table.
        Cursor cursor = mDB.query(true, "zonenames",
                new String[] {"zonenamecode",
                        "zonenamename"},
                "zonenamecode=?",
                new String[] {String.valueOf(zoneNameCode)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_ZoneNames(SQLiteDatabase mDB)
    {
        Cursor cursor = mDB.query(true, "zonenames",
                new String[] {"zonenamecode",
                        "zonenamename"},
                null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_CompetencesByCardId(SQLiteDatabase mDB, String cardID)
    {
        // Both joins are LEFT OUTER, so a competence with no zone, or with a zone that has no site
        // name, is still returned and its joinedsitename is NULL. The site name is reached through
        // the zone's parent site code; the competence's own row is not used for it.
        Cursor cursor = mDB.rawQuery("SELECT comps.*, sitenames.name as joinedsitename from competences as comps " +
                        "left outer join sitezones as sitezones ON comps.zonecode = sitezones.zonezonecode " +
                        "left outer join sitenames as sitenames ON sitezones.zonesitecode = sitenames.sitecode " +
                        "WHERE cardid=?", new String[] {String.valueOf(cardID)});

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_Projects(SQLiteDatabase mDB, String userId)
    {
        // Lists the projects stored under the given user id, sorted by name, for a picker.
        Cursor cursor = mDB.query(true, "projects",
                new String[]{"projectid", "name", "description"},
                "userid=?",
                new String[] {String.valueOf(userId)}, null, null, "name", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_PickedProjects(SQLiteDatabase mDB)
    {

        // Only projects stored under the literal user id 'ALL' that also have a row in
        // pickedprojects are returned; the inner join drops every project that has not been
        // picked. Nothing from the caller is concatenated, so no binding is needed.
        Cursor cursor = mDB.rawQuery("SELECT proj.* from projects as proj " +
                "inner join pickedprojects as pickedproj ON proj.projectid = pickedproj.projectid " +
                "WHERE userid='"+ "ALL"+"'" +
                " ORDER BY name", null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_ProjectSites(SQLiteDatabase mDB, String projectId)
    {
        // Lists the sites of one project, sorted by name.
        Cursor cursor = mDB.query(true, "sites",
                new String[]{"sitecode", "name", "description"},
                "projectid=?",
                new String[] {String.valueOf(projectId)}, null, null, "name", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_SiteZones(SQLiteDatabase mDB, String siteCode)
    {
        // Lists the zones of one site, matched on zonesitecode and sorted by name.
        Cursor cursor = mDB.query(true, "sitezones",
                new String[]{"zonezonecode", "name", "zonedescription"},
                "zonesitecode=?",
                new String[] {String.valueOf(siteCode)}, null, null, "name", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_Sites(SQLiteDatabase mDB)
    {
        // Reads sites across all projects. DISTINCT over code, name and description means a site
        // linked to several projects appears once, as long as those three values match.
        Cursor cursor = mDB.rawQuery("SELECT DISTINCT sitecode, name, description FROM sites " +
                "ORDER BY name",null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_ProjectCompetences(SQLiteDatabase mDB, String projectId)
    {
        // Lists every competence row for one project, including the flags that say whether it is
        // project- or company-specific.
        Cursor cursor = mDB.query(true, "projectcompetences",
                new String[]{"projectcompetenceid",
                        "competenceprojectid", "name",
                        "alias", "projectname",
                        "projectspecific", "companyname",
                        "companyid", "companyspecific"},
                "competenceprojectid=?",
                new String[] {String.valueOf(projectId)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_ZoneCompetences(SQLiteDatabase mDB, String zoneCode)
    {
        // Lists one zone's competences together with their site and company scoping flags.
        Cursor cursor = mDB.query(true, "zonecompetences",
                new String[]{"zonecompetenceid", "name", "alias", "description",
                        "zonename", "sitespecific", "sitecode", "companyname", "companyid", "companyspecific", "zonespecific" },
                "zonecode=?",
                new String[] {String.valueOf(zoneCode)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_SiteCompetences(SQLiteDatabase mDB, String siteCode)
    {
        // Lists one site's competences, filtered on sitecode.
        Cursor cursor = mDB.query(true, "sitecompetences",
                new String[]{"competenceid", "name", "alias", "description",
                        "sitename", "sitespecific", "companyname", "companyid", "companyspecific" },
                "sitecode=?",
                new String[] {String.valueOf(siteCode)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_ScheduledComps(SQLiteDatabase mDB, String siteCode)
    {
        // The third sort key turns the due-date text into year-month-day order. It takes
        // characters 7 to 10 as the year, 4 to 5 as the month and 1 to 2 as the day, then joins
        // them with hyphens for date(). Comparing the raw text would order by day first, so this
        // step is what gives a chronological sort within each site and competence id.
        Cursor cursor = mDB.query(true, "scheduledcompetences",
                new String[]{"scheduledcompetenceidid", "scheduledcompetenceid", "scheduledcompetencename",
                        "scheduledcompetencealias", "scheduledcompetencesitecode", "scheduledcompetencesitename", "scheduledcompetenceduedate" },
                "scheduledcompetencesitecode=?",
                new String[] {String.valueOf(siteCode)}, null, null, "scheduledcompetencesitename, scheduledcompetenceid, date(substr(scheduledcompetences.scheduledcompetenceduedate,7,4) || \"-\" || substr(scheduledcompetences.scheduledcompetenceduedate,4,2) || \"-\" || substr(scheduledcompetences.scheduledcompetenceduedate,1,2))", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_AllScheduledComps(SQLiteDatabase mDB)
    {
        // Returns every scheduled competence with no filter or ordering.
        Cursor cursor = mDB.query(true, "scheduledcompetences",
                new String[]{"scheduledcompetenceidid", "scheduledcompetenceid", "scheduledcompetencename",
                        "scheduledcompetencealias", "scheduledcompetencesitecode", "scheduledcompetencesitename", "scheduledcompetenceduedate" },
                null,
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_DenyReasons(SQLiteDatabase mDB)
    {
        // Returns every deny reason with its id, description and last-updated value, unsorted.
        Cursor cursor = mDB.query(true, "reasons",
                new String[]{"reasonid", "reasondescription", "lastupdated" },
                null,
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_PendingComps(SQLiteDatabase mDB, String supervisorID)
    {
        // Lists the pending competences recorded for one supervisor.
        Cursor cursor = mDB.query(true, "pendingcompetences",
                new String[]{"pendingcompetencesupervisorid",
                        "pendingscheduledcompetenceidid",
                        "pendingcompetencecomplete",
                        "pendingscheduledcompetenceidid"},
                "pendingcompetencesupervisorid=?",
                new String[] {String.valueOf(supervisorID)}, null, null, null, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_SoonestPendingComps(SQLiteDatabase mDB, String supervisorID)
    {
        // The inner join keeps only pending rows whose scheduled competence still exists. Results
        // are ordered by site code, then alias, then due date, with the date rebuilt from the same
        // character positions as in fetch_list_ScheduledComps. Only the pendingcompetences columns
        // are returned, so the scheduled-competence fields are used for ordering only.
        Cursor cursor = mDB.rawQuery("SELECT pendingcompetences.*  FROM pendingcompetences INNER JOIN scheduledcompetences ON pendingcompetences.pendingscheduledcompetenceidid = scheduledcompetences.scheduledcompetenceidid WHERE pendingcompetencesupervisorid=? ORDER BY scheduledcompetences.scheduledcompetencesitecode ASC"
                        + ", scheduledcompetences.scheduledcompetencealias ASC"
                        + ", date(substr(scheduledcompetences.scheduledcompetenceduedate,7,4) || \"-\" || substr(scheduledcompetences.scheduledcompetenceduedate,4,2) || \"-\" || substr(scheduledcompetences.scheduledcompetenceduedate,1,2)) ASC"
                , new String[] {String.valueOf(supervisorID)});
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_listCurrentSwipeEvents(SQLiteDatabase mDB, int rowLimit,int rowOffset,
                                                      String controllerNumber) {

        // rowLimit is treated as an end position, not a count. With rowLimit 40 and rowOffset 20,
        // the limit becomes 20 and the clause below reads LIMIT 20, 20, which returns rows 21 to
        // 40.
        if (rowOffset>0) rowLimit=rowLimit-rowOffset;
        // Every join is LEFT OUTER, so a swipe is kept even when it has no card, no visitor pass,
        // or no matching project, site, zone or competence. The project join is restricted to
        // userid 'ALL', and the site join also requires the swipe's project. Each swipe therefore
        // meets only the matching project row stored under 'ALL', and only the site row of its own
        // project.
        String sqlSelectQuery = "SELECT sw.*, cd.firstname, cd.surname, cd.cardrender, cd.photo, cd.sentinelnumber, cd.cardtype, vps.*, "+
        "proj.name projectname, site.name sitename, zone.name zonename, " +
                "awardcomp.awardablecompetencename joinedawardablecompetencename, " +
                "awardcomp.awardablecompetenceissitespecific joinedawardablecompetenceissitespecific, " +
                "awardcomp.awardablecompetenceisprojectspecific joinedawardablecompetenceisprojectspecific, " +
                "awardcomp.awardablecompetenceiszonespecific joinedawardablecompetenceiszonespecific "+
        "from swipes as sw LEFT OUTER JOIN cards as cd ON sw.cardid = cd._id "+
        "LEFT OUTER JOIN vps as vps ON sw.tvpid = vps.vpvisitorpassid " +
        "LEFT OUTER JOIN projects as proj ON sw.projectid = proj.projectid AND proj.userid = 'ALL' " +
        "LEFT OUTER JOIN sites as site ON sw.sitecode = site.sitecode AND site.projectid = sw.projectid " +
                "LEFT OUTER JOIN sitezones as zone ON sw.zonecode = zone.zonezonecode "+
                "LEFT OUTER JOIN awardablecompetences as awardcomp on sw.swipecompetenceid = awardcomp.awardablecompetenceid";
        // Swipes flagged by MarkAllSwipesAsDeleted are left out of the list.
        sqlSelectQuery=sqlSelectQuery+" WHERE sw.isdeleted = 0";
        String[] selectionArgs = null;
        // The controller filter and its bound argument are added together, so the number of ?
        // placeholders always equals the length of selectionArgs. With a null controller, rawQuery
        // gets null arguments and the list covers all controllers.
        if (controllerNumber!=null) {
            sqlSelectQuery=sqlSelectQuery+" AND sw.controllerserialno = ?";
            selectionArgs = new String[] {controllerNumber};
        }
        // 'Card Read' rows are left out here and in fetch_totalNoOfCurrentSwipeEvents, which keeps
        // the list and the count in step for paging.
        sqlSelectQuery=sqlSelectQuery+" AND sw.swipetype != 'Card Read'";
        sqlSelectQuery=sqlSelectQuery+" ORDER BY swipetime DESC";
        // SQLite's LIMIT offset, count form is used. The clause is skipped only when rowLimit is
        // exactly -1 at this point, which happens when rowLimit was -1 and rowOffset was 0 or
        // less.
        if (rowLimit!=-1)  sqlSelectQuery=sqlSelectQuery+" LIMIT "+String.valueOf(rowOffset)+", "+String.valueOf(rowLimit);
        Cursor cursor = mDB.rawQuery(sqlSelectQuery,selectionArgs);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_listCurrentUnmatchedSwipeEvents(SQLiteDatabase mDB, int rowLimit, int rowOffset, String controllerNumber) {

        // Uses the same end-position rule as fetch_listCurrentSwipeEvents: for example rowLimit 30
        // with rowOffset 10 becomes LIMIT 10, 20.
        if (rowOffset>0) rowLimit=rowLimit-rowOffset;

        String sqlSelectQuery = "SELECT sw.*, cd.firstname, cd.surname, cd.cardrender, cd.photo, cd.sentinelnumber, cd.cardtype, vps.*," +
                " proj.name projectname, site.name sitename, zone.name zonename," +
                " awardcomp.awardablecompetencename joinedawardablecompetencename," +
                " awardcomp.awardablecompetenceissitespecific joinedawardablecompetenceissitespecific," +
                " awardcomp.awardablecompetenceisprojectspecific joinedawardablecompetenceisprojectspecific," +
                " awardcomp.awardablecompetenceiszonespecific joinedawardablecompetenceiszonespecific" +
                " from swipes as sw" +
                " LEFT OUTER JOIN cards as cd ON sw.cardid = cd._id"+
                " LEFT OUTER JOIN vps as vps ON sw.tvpid = vps.vpvisitorpassid " +
                " LEFT OUTER JOIN projects as proj ON sw.projectid = proj.projectid AND proj.userid = 'ALL' " +
                " LEFT OUTER JOIN sites as site ON sw.sitecode = site.sitecode AND site.projectid = sw.projectid " +
                " LEFT OUTER JOIN sitezones as zone ON sw.zonecode = zone.zonezonecode "+
                " LEFT OUTER JOIN awardablecompetences as awardcomp on sw.swipecompetenceid = awardcomp.awardablecompetenceid";
        sqlSelectQuery=sqlSelectQuery+" WHERE sw.isdeleted = 0";
        String[] selectionArgs = null;
        if (controllerNumber!=null) {
            sqlSelectQuery=sqlSelectQuery+" AND sw.controllerserialno = ?";
            selectionArgs = new String[] {controllerNumber};
        }
        // Only the three swipe-in types are candidates, so 'Card Read' and swipe-out rows never
        // appear in this list.
        sqlSelectQuery=sqlSelectQuery+" AND sw.swipetype IN ('Swipe In','Cardless Swipe In','Visitor Swipe In')";
        // A swipe-in is left out when some swipe-out shares its card's sentinel number or its
        // visitor pass number and comes strictly later, but by less than 54000000 swipetime units.
        // If there is none, the swipe-in counts as unmatched. The outer row's card and visitor
        // pass are referenced through the cd and vps aliases of the main query.
        sqlSelectQuery=sqlSelectQuery+" AND NOT EXISTS (SELECT sw2.* " +
                "FROM swipes as sw2 LEFT OUTER JOIN cards as cd2 ON sw2.cardid = cd2._id " +
                "LEFT OUTER JOIN vps as vps2 ON sw2.tvpid = vps2.vpvisitorpassid " +
                "WHERE sw2.swipetype IN ('Swipe Out','Cardless Swipe Out','Visitor Swipe Out') " +
                "AND (cd2.sentinelnumber = cd.sentinelnumber OR" +
                " vps2.vpvisitorpassnumber = vps.vpvisitorpassnumber) AND sw2.swipetime - sw.swipetime < 54000000 " +
                " AND sw2.swipetime - sw.swipetime > 0 )";
        sqlSelectQuery=sqlSelectQuery+" ORDER BY swipetime DESC";
        if (rowLimit!=-1)  sqlSelectQuery=sqlSelectQuery+" LIMIT "+String.valueOf(rowOffset)+", "+String.valueOf(rowLimit);
        Cursor cursor = mDB.rawQuery(sqlSelectQuery,selectionArgs);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_listCurrentUnmatchedSwipeEventsExceptAccessController(SQLiteDatabase mDB, int rowLimit, int rowOffset, String controllerNumber) {

        // Same end-position conversion of rowLimit as in the other paged swipe readers.
        if (rowOffset>0) rowLimit=rowLimit-rowOffset;

        String sqlSelectQuery = "SELECT sw.*, cd.firstname, cd.surname, cd.cardrender, cd.photo, cd.sentinelnumber, cd.cardtype, vps.*," +
                " proj.name projectname, site.name sitename, zone.name zonename," +
                " awardcomp.awardablecompetencename joinedawardablecompetencename," +
                " awardcomp.awardablecompetenceissitespecific joinedawardablecompetenceissitespecific," +
                " awardcomp.awardablecompetenceisprojectspecific joinedawardablecompetenceisprojectspecific," +
                " awardcomp.awardablecompetenceiszonespecific joinedawardablecompetenceiszonespecific" +
                " from swipes as sw" +
                " LEFT OUTER JOIN cards as cd ON sw.cardid = cd._id"+
                " LEFT OUTER JOIN vps as vps ON sw.tvpid = vps.vpvisitorpassid " +
                " LEFT OUTER JOIN projects as proj ON sw.projectid = proj.projectid AND proj.userid = 'ALL' " +
                " LEFT OUTER JOIN sites as site ON sw.sitecode = site.sitecode AND site.projectid = sw.projectid " +
                " LEFT OUTER JOIN sitezones as zone ON sw.zonecode = zone.zonezonecode "+
                " LEFT OUTER JOIN awardablecompetences as awardcomp on sw.swipecompetenceid = awardcomp.awardablecompetenceid";
        sqlSelectQuery=sqlSelectQuery+" WHERE sw.isdeleted = 0";
        // There are two layouts. With a controller, the first ? filters controllerserialno and the
        // second excludes that serial number, so the same value is bound twice. Without one, only
        // the serial-number placeholder exists, and String.valueOf on null binds the text "null".
        String[] selectionArgs = new String[] {String.valueOf(controllerNumber)};
        if (controllerNumber!=null) {
            sqlSelectQuery=sqlSelectQuery+" AND sw.controllerserialno = ?";
            selectionArgs = new String[] {controllerNumber, controllerNumber};
        }
        sqlSelectQuery=sqlSelectQuery+" AND sw.swipetype IN ('Swipe In','Cardless Swipe In','Visitor Swipe In')";
        // This comparison is on the joined card's serialnumber. A swipe with no joined card has a
        // NULL serialnumber, so the condition is not true and that row is dropped along with
        // swipes of the matching card.
        sqlSelectQuery=sqlSelectQuery+" AND cd.serialnumber != ?";
        // Uses the same pairing test as fetch_listCurrentUnmatchedSwipeEvents: a later swipe-out
        // for the same sentinel or visitor pass number, within 54000000 swipetime units, means the
        // swipe-in is treated as matched.
        sqlSelectQuery=sqlSelectQuery+" AND NOT EXISTS (SELECT sw2.* " +
                "FROM swipes as sw2 LEFT OUTER JOIN cards as cd2 ON sw2.cardid = cd2._id " +
                "LEFT OUTER JOIN vps as vps2 ON sw2.tvpid = vps2.vpvisitorpassid " +
                "WHERE sw2.swipetype IN ('Swipe Out','Cardless Swipe Out','Visitor Swipe Out') " +
                "AND (cd2.sentinelnumber = cd.sentinelnumber OR" +
                " vps2.vpvisitorpassnumber = vps.vpvisitorpassnumber) AND sw2.swipetime - sw.swipetime < 54000000 " +
                " AND sw2.swipetime - sw.swipetime > 0 )";
        sqlSelectQuery=sqlSelectQuery+" ORDER BY swipetime DESC";
        if (rowLimit!=-1)  sqlSelectQuery=sqlSelectQuery+" LIMIT "+String.valueOf(rowOffset)+", "+String.valueOf(rowLimit);
        Cursor cursor = mDB.rawQuery(sqlSelectQuery,selectionArgs);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_list_NotUploaded_SwipeEventIDs(SQLiteDatabase mDB)
    {
        // Returns only ids, ordered oldest swipetime first, for swipes still marked as not
        // uploaded. Deleted swipes are not filtered out.
        Cursor cursor = mDB.query(true, "swipes",
                new String[]{"_id"},
                "uploadedtoserver = 0 ",
                null,null, null, "swipetime", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public static Cursor fetch_totalNoOfCurrentSwipeEvents(SQLiteDatabase mDB, String controllerNumber)
    {

        // Returns a single row with a swipeCount column. Its filters mirror
        // fetch_listCurrentSwipeEvents without the joins, which cannot remove rows because they
        // are all LEFT OUTER. The count therefore equals the number of rows that list can page
        // through.
        String sqlSelectQuery = "SELECT count(*) swipeCount from swipes as sw ";
        sqlSelectQuery=sqlSelectQuery+" WHERE sw.isdeleted = 0";
        String[] selectionArgs = null;
        if (controllerNumber!=null) {
            sqlSelectQuery=sqlSelectQuery+" AND sw.controllerserialno = ?";
            selectionArgs = new String[] {controllerNumber};
        }
        sqlSelectQuery=sqlSelectQuery+" AND sw.swipetype != 'Card Read'";
        Cursor cursor = mDB.rawQuery(sqlSelectQuery,selectionArgs);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_listUnmatchedSwipeEvents(SQLiteDatabase mDB, int rowLimit, int rowOffset) {

        // Same end-position conversion as the other paged readers: rowLimit 50 with rowOffset 25
        // yields LIMIT 25, 25.
        if (rowOffset>0) rowLimit=rowLimit-rowOffset;

        // Unlike the current-swipe readers, the project and site joins here have no userid or
        // projectid condition. A swipe is therefore paired with every project row that has its
        // project id, and every site row that has its site code.
        String sqlSelectQuery = "SELECT sw.*, cd.firstname, cd.surname, cd.cardrender, cd.sentinelnumber, vps.*, proj.name projectname, site.name sitename, zone.name zonename "+
                "from swipes as sw LEFT OUTER JOIN cards as cd ON sw.cardid = cd._id " +
                "LEFT OUTER JOIN vps as vps ON sw.tvpid = vps.vpvisitorpassid " +
                "LEFT OUTER JOIN projects as proj ON sw.projectid = proj.projectid " +
                "LEFT OUTER JOIN sites as site ON sw.sitecode = site.sitecode " +
                "LEFT OUTER JOIN sitezones as zone ON sw.zonecode = zone.zonezonecode";
        sqlSelectQuery=sqlSelectQuery+" WHERE sw.isdeleted = 0";
        // Only swipes whose swipetype is the empty string are listed. NULL swipe types do not
        // match the equality.
        sqlSelectQuery=sqlSelectQuery+" AND sw.swipetype = ''";
        sqlSelectQuery=sqlSelectQuery+" ORDER BY swipetime DESC";
        // The LIMIT clause is always appended here, with no -1 check, so callers must pass a
        // usable limit.
        sqlSelectQuery=sqlSelectQuery+" LIMIT "+String.valueOf(rowOffset)+", "+String.valueOf(rowLimit);
        Cursor cursor = mDB.rawQuery(sqlSelectQuery,null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_SwipeEventByID(SQLiteDatabase mDB, String swipeID)
    {
        // Reads one swipe's own columns by _id with no joins, including its upload, deny-reason,
        // batch, competence and travel-time fields.
        Cursor cursor = mDB.query(true, "swipes",
                new String[] {"_id", "cardid", "swipeconfirmed", "isdeleted",
                        "lat", "loadedfromcache", "long", "swipemethod", "swiperesult",
                        "swipetime", "tvpid", "swipetype", "uploadedtoserver",
                        "sponsorname", "batchid", "denyreasonid", "controllerserialno",
                        "projectid", "sitecode", "zonecode", "swipecompetenceid", "swipecompetenceexpirydate",
                        "swipecertificate", "traveltimefromplaceofresthours", "traveltimefromplaceofrestminutes", "traveltimetoplaceofresthours", "traveltimetoplaceofrestminutes"},
                "_id=?",
                new String[] {String.valueOf(swipeID)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_listBatchSwipeEvents(SQLiteDatabase mDB, String batchID)
    {
        String sqlSelectQuery = "SELECT sw.*, cd.firstname, cd.surname, cd.cardrender, cd.photo, cd.sentinelnumber, cd.cardtype, vps.*, proj.name projectname, site.name sitename, zone.name zonename, awardcomp.awardablecompetencename joinedawardablecompetencename, awardcomp.awardablecompetenceissitespecific joinedawardablecompetenceissitespecific, awardcomp.awardablecompetenceisprojectspecific joinedawardablecompetenceisprojectspecific, awardcomp.awardablecompetenceiszonespecific joinedawardablecompetenceiszonespecific "+
                "from swipes as sw LEFT OUTER JOIN cards as cd ON sw.cardid = cd._id " +
                "LEFT OUTER JOIN vps as vps ON sw.tvpid = vps.vpvisitorpassid " +
                "LEFT OUTER JOIN projects as proj ON sw.projectid = proj.projectid " +
                "LEFT OUTER JOIN sites as site ON sw.sitecode = site.sitecode " +
                "LEFT OUTER JOIN sitezones as zone ON sw.zonecode = zone.zonezonecode " +
                "LEFT OUTER JOIN awardablecompetences as awardcomp on sw.swipecompetenceid = awardcomp.awardablecompetenceid";
        // Every swipe in the batch is returned, whatever its isdeleted value, type or controller,
        // newest first. The joins match those of the unmatched-swipe reader plus the
        // awardable-competence columns.
        sqlSelectQuery=sqlSelectQuery+" WHERE sw.batchid = ?";
        sqlSelectQuery=sqlSelectQuery+" ORDER BY swipetime DESC";
        Cursor cursor = mDB.rawQuery(sqlSelectQuery,new String[] {String.valueOf(batchID)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_listOldSwipeEvents(SQLiteDatabase mDB)
    {
        // Reads every stored swipe, deleted ones included, with no ordering or joins.
        String sqlSelectQuery = "SELECT sw.* from swipes as sw";
        Cursor cursor = mDB.rawQuery(sqlSelectQuery,null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_unclosedSwipes(SQLiteDatabase mDB, String cardToExclude)
    {
        String sqlSelectQuery = "SELECT sw.* from swipes as sw ";
        // The inner join to cards limits the result to card swipes. Visitor-pass swipes with no
        // card row are never returned.
        sqlSelectQuery = sqlSelectQuery + " INNER JOIN cards cd ON sw.cardid = cd._id";
        sqlSelectQuery = sqlSelectQuery + " WHERE (sw.swipetype = 'Swipe In' OR ";
        sqlSelectQuery = sqlSelectQuery + " sw.swipetype = 'Cardless Swipe In') AND ";
        sqlSelectQuery = sqlSelectQuery + " sw.swiperesult IS NULL AND ";
        // Swipes by the card whose sentinel number equals cardToExclude are skipped. A null
        // argument binds as the text "null".
        sqlSelectQuery = sqlSelectQuery + " cd.sentinelnumber != ? AND ";
        sqlSelectQuery = sqlSelectQuery + " sw.isdeleted = 0 AND NOT EXISTS (";
        // This correlated subquery looks for a closing swipe-out by the same sentinel number. The
        // outer swipe is kept only when no such swipe-out exists.
        sqlSelectQuery=sqlSelectQuery + "SELECT sw2.* from swipes as sw2 ";
        sqlSelectQuery = sqlSelectQuery + " INNER JOIN cards cd2 ON sw2.cardid = cd2._id";
        sqlSelectQuery = sqlSelectQuery + " WHERE cd2.sentinelnumber = cd.sentinelnumber AND ";
        // A swipe-out only closes the swipe-in if it is strictly later (difference > 0) and the
        // difference is below 54000000 swipetime units.
        sqlSelectQuery = sqlSelectQuery + " (sw2.swipetime - sw.swipetime) < 54000000 AND (sw2.swipetime - sw.swipetime) > 0 AND ";
        sqlSelectQuery = sqlSelectQuery + " (sw2.swipetype = 'Swipe Out' OR ";
        sqlSelectQuery = sqlSelectQuery + " sw2.swipetype = 'Cardless Swipe Out') AND ";
        // A swipe-out only closes a swipe-in when its own swiperesult is NULL and it is not
        // deleted. These are the same conditions applied to the outer swipe-in.
        sqlSelectQuery = sqlSelectQuery + " sw2.swiperesult IS NULL AND ";
        sqlSelectQuery=sqlSelectQuery + " sw2.isdeleted = 0)";
        // Exactly one argument is bound, matching the single ? placeholder in the outer query.
        Cursor cursor = mDB.rawQuery(sqlSelectQuery,new String[] {String.valueOf(cardToExclude)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor fetch_listOldCards(SQLiteDatabase mDB)
    {
        // Ordering by qrcode and then lastupdateddate DESC groups all rows of one QR code
        // together, with the newest first in each group. A caller walking the cursor can keep the
        // first row per code and treat the rest as older versions. The cardisdeleted column is
        // read but not filtered on.
        String sqlSelectQuery = "SELECT distinct cd._id, cd.qrcode, cd.lastupdateddate, cd.cardswipedate, cd.cardisdeleted from cards as cd ";
        sqlSelectQuery=sqlSelectQuery+" ORDER BY qrcode,lastupdateddate DESC";
        Cursor cursor = mDB.rawQuery(sqlSelectQuery,null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

        }
}
