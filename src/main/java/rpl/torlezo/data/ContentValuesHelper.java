/*
 * Static factories that each build a new ContentValues mapping fixed column-name keys to the
 * caller's arguments, the key-value form Android's SQLite and content-provider APIs accept for
 * inserts and updates. No state is shared and no call order is needed, because every call
 * allocates its own ContentValues and returns it. Some free-text fields go through
 * cleanInputString before they are stored, while ids, codes and dates are put as given. The card
 * and swipe builders fill "_id" with a random UUID when no id is supplied. Boolean flags are
 * stored in two ways: some become Integer 1 or 0 and others are put as Boolean objects, so readers
 * of each column must expect the matching type.
 */
package rpl.torlezo.data;

import android.content.ContentValues;

import java.util.UUID;

/**
 * Holds no fields. Key names differ between builders for similar data, such as "name" versus
 * "zonenamename", so match keys to the exact builder that wrote the row.
 */
public class ContentValuesHelper {

    /**
     * Only firstName, surname, nationalInsuranceNumber, hostFirstName and hostSurname are passed
     * through cleanInputString. Dates stay as the strings given. For example, cancelled=true and
     * swipedIn=true give vpcancelled=Integer 1 but vpswipedin=Boolean.TRUE.
     */
    public static ContentValues createVPContentValues(String visitorPassId, long visitorPassNumber, String individualId,
                                                      String firstName, String surname, String nationalInsuranceNumber, String startDate, String endDate,
                                                      String hostFirstName, String hostSurname, byte[] photo, String siteCode,
                                                      String siteName, String principalContactNumber, String qrCode, String vehicleReg, String vehicle,
                                                      boolean cancelled, String cancelledDate, boolean suspended,
                                                      boolean swipedIn, boolean swipedOut) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("vpvisitorpassid", visitorPassId);
        // The primitive long is autoboxed, so this entry is a Long, not a String like the id keys
        // around it.
        contentValues.put("vpvisitorpassnumber", visitorPassNumber);
        contentValues.put("vpindividualid", individualId);
        contentValues.put("vpfirstname", cleanInputString(firstName));
        contentValues.put("vpsurname", cleanInputString(surname));
        contentValues.put("vpnationalinsurancenumber", cleanInputString(nationalInsuranceNumber));
        contentValues.put("vpstartdate", startDate);
        contentValues.put("vpenddate", endDate);
        contentValues.put("vphostfirstname", cleanInputString(hostFirstName));
        contentValues.put("vphostsurname", cleanInputString(hostSurname));
        // A null photo array is kept as an explicit null entry rather than being left out.
        contentValues.put("vpphoto", photo);
        contentValues.put("vpsitecode", siteCode);
        contentValues.put("vpsitename", siteName);
        contentValues.put("vpprincipalcontactnumber", principalContactNumber);
        contentValues.put("vpqrcode", qrCode);
        contentValues.put("vpvehiclereg", vehicleReg);
        contentValues.put("vpvehicle", vehicle);
        // cancelled and suspended are turned into 1 or 0 here, unlike the swiped flags below.
        contentValues.put("vpcancelled", cancelled ? 1 : 0);
        contentValues.put("vpcancelleddate", cancelledDate);
        contentValues.put("vpsuspended", suspended ? 1 : 0);
        // swipedIn and swipedOut are put as Boolean objects, not as the 1/0 ints used for
        // vpcancelled and vpsuspended.
        contentValues.put("vpswipedin", swipedIn);
        contentValues.put("vpswipedout", swipedOut);

        return contentValues;
    }

    /**
     * Neither value is cleaned, so the setting value is stored exactly as the caller passes it.
     */
    public static ContentValues createConfigSettingContentValues(String configSettingId, String configSettingValue) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("configsettingid", configSettingId);
        contentValues.put("configsettingvalue", configSettingValue);

        return contentValues;
    }

    /**
     * The Boolean parameters are put as objects, so a null sitespecific or companyspecific is
     * stored as null instead of raising an error. No field here is cleaned.
     */
    public static ContentValues createSiteCompetenceContentValues(String competenceid, String sitecode, String name, String alias,
                                                                  String sitename, Boolean sitespecific, String companyname, String companyid, Boolean companyspecific) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("competenceid", competenceid);
        contentValues.put("sitecode", sitecode);
        contentValues.put("name", name);
        contentValues.put("alias", alias);
        contentValues.put("sitename", sitename);
        contentValues.put("sitespecific", sitespecific);
        contentValues.put("companyname", companyname);
        contentValues.put("companyid", companyid);
        contentValues.put("companyspecific", companyspecific);

        return contentValues;
    }

    /**
     * The competenceid argument is stored under "zonecompetenceid", not "competenceid" as in the
     * site builder above, and a null Boolean is stored as null.
     */
    public static ContentValues createZoneCompetenceContentValues(String competenceid, String zonecode, String sitecode, String name,
                                                                  String alias, String zonename, Boolean sitespecific, String companyname, String companyid,
                                                                  Boolean companyspecific, Boolean zonespecific) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("zonecompetenceid", competenceid);
        contentValues.put("zonecode", zonecode);
        contentValues.put("sitecode", sitecode);
        contentValues.put("name", name);
        contentValues.put("alias", alias);
        contentValues.put("zonename", zonename);
        contentValues.put("sitespecific", sitespecific);
        contentValues.put("companyname", companyname);
        contentValues.put("companyid", companyid);
        contentValues.put("companyspecific", companyspecific);
        contentValues.put("zonespecific", zonespecific);

        return contentValues;
    }

    /**
     * projectid is written under "competenceprojectid" and competenceid under
     * "projectcompetenceid", so the keys don't follow the parameter names.
     */
    public static ContentValues createProjectCompetenceContentValues(String competenceid, String projectid, String name, String alias,
                                                                     String projectname, Boolean projectspecific, String companyname, String companyid, Boolean companyspecific) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("projectcompetenceid", competenceid);
        contentValues.put("competenceprojectid", projectid);
        contentValues.put("name", name);
        contentValues.put("alias", alias);
        contentValues.put("projectname", projectname);
        contentValues.put("projectspecific", projectspecific);
        contentValues.put("companyname", companyname);
        contentValues.put("companyid", companyid);
        contentValues.put("companyspecific", companyspecific);

        return contentValues;
    }

    /**
     * Keys mix prefixes: code and description use "zone…", yet the name goes under plain "name".
     * Unlike createProjectSiteContentValues, description is not cleaned here.
     */
    public static ContentValues createSiteZoneContentValues(String zonecode, String sitecode, String name, String description) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("zonezonecode", zonecode);
        contentValues.put("zonesitecode", sitecode);
        contentValues.put("name", name);
        contentValues.put("zonedescription", description);

        return contentValues;
    }

    /**
     * Only description is run through cleanInputString; sitecode, projectid and name are stored as
     * given.
     */
    public static ContentValues createProjectSiteContentValues(String sitecode, String projectid, String name, String description) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("sitecode", sitecode);
        contentValues.put("projectid", projectid);
        contentValues.put("name", name);
        contentValues.put("description", cleanInputString(description));

        return contentValues;
    }

    /**
     * Two plain keys with no cleaning, so a null name is stored as null.
     */
    public static ContentValues createSiteNameContentValues(String sitecode, String name) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("sitecode", sitecode);
        contentValues.put("name", name);

        return contentValues;
    }

    /**
     * Holds a single key, so the row records only which project id was chosen.
     */
    public static ContentValues createPickedProjectContentValues(String projectid) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("projectid", projectid);

        return contentValues;
    }

    /**
     * Uses the "zonename…" prefixed keys rather than "zonecode" or "name".
     */
    public static ContentValues createZoneNameContentValues(String zonecode, String zonename) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("zonenamecode", zonecode);
        contentValues.put("zonenamename", zonename);

        return contentValues;
    }

    /**
     * Uses the "projectname…" prefixed keys, not "projectid" and "name" as
     * createProjectContentValues does.
     */
    public static ContentValues createProjectNameContentValues(String projectid, String projectname) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("projectnameid", projectid);
        contentValues.put("projectnamename", projectname);

        return contentValues;
    }

    /**
     * Uses the "companyname…" prefixed keys, not the "companyid" and "companyname" keys of the
     * competence builders.
     */
    public static ContentValues createCompanyNameContentValues(String companyid, String companyname) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("companynameid", companyid);
        contentValues.put("companynamename", companyname);

        return contentValues;
    }

    /**
     * lastUpdated is stored as a Long; only the description is cleaned.
     */
    public static ContentValues createDenyReasonContentValues(String reasonId, String reasonDescription, long lastUpdated) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("reasonid", reasonId);
        contentValues.put("reasondescription", cleanInputString(reasonDescription));
        contentValues.put("lastupdated", lastUpdated);

        return contentValues;
    }

    /**
     * Only the description is cleaned; the project name goes in unchanged under "name".
     */
    public static ContentValues createProjectContentValues(String projectId, String projectName, String projectDescription, String userId) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("projectid", projectId);
        contentValues.put("name", projectName);
        contentValues.put("description", cleanInputString(projectDescription));
        contentValues.put("userid", userId);

        return  contentValues;
    }

    /**
     * None of the three values is cleaned here, while createCompetenceContentValues does clean
     * name and compgroup.
     */
    public static ContentValues createCompetenceNameContentValues(String alias, String name, String compgroup) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("alias", alias);
        contentValues.put("name", name);
        contentValues.put("compgroup", compgroup);

        return contentValues;
    }

    /**
     * Both restriction dates are stored as Long values, not strings, and only the restriction name
     * is cleaned.
     */
    public static ContentValues createRestrictionContentValues(String cardid, String restrictionname, long restrictionfromdate, long restrictionuntildate) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("cardid", cardid);
        contentValues.put("restrictionname", cleanInputString(restrictionname));
        contentValues.put("restrictionfromdate", restrictionfromdate);
        contentValues.put("restrictionuntildate", restrictionuntildate);

        return contentValues;
    }

    /**
     * The scheduled entry's own id is stored under "scheduledcompetenceidid", a key that sits next
     * to "scheduledcompetenceid" (the competence's id) and is easy to confuse with it.
     */
    public static ContentValues createScheduledCompContentValues(String scheduledcompetenceidid, String scheduledcompetenceid, String scheduledcompetencename, String scheduledcompetencealias, String scheduledcompetencesitecode, String scheduledcompetencesitename, String scheduledcompetenceduedate) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("scheduledcompetenceidid", scheduledcompetenceidid);
        contentValues.put("scheduledcompetenceid", scheduledcompetenceid);
        contentValues.put("scheduledcompetencename", scheduledcompetencename);
        contentValues.put("scheduledcompetencealias", scheduledcompetencealias);
        contentValues.put("scheduledcompetencesitecode", scheduledcompetencesitecode);
        contentValues.put("scheduledcompetencesitename", scheduledcompetencesitename);
        // The due date is stored as the string given, with no parsing or cleaning.
        contentValues.put("scheduledcompetenceduedate", scheduledcompetenceduedate);

        return contentValues;
    }

    /**
     * The scheduled entry's id is stored under "pendingscheduledcompetenceidid". complete is stored
     * exactly as given, and markAsCompletePendingCompContentValues writes 1 to the same key.
     */
    public static ContentValues createPendingCompContentValues(String supervisorid, String scheduledcompetenceidid, int complete) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("pendingcompetencesupervisorid", supervisorid);
        contentValues.put("pendingscheduledcompetenceidid", scheduledcompetenceidid);
        // The int is autoboxed to Integer, so passing 0 stores Integer 0 rather than a Boolean.
        contentValues.put("pendingcompetencecomplete", complete);

        return contentValues;
    }

    /**
     * The three Boolean flags are unboxed by the ternaries below, so each must be non-null or a
     * NullPointerException is thrown. The active dates are kept as strings.
     */
    public static ContentValues createAwardableCompContentValues(String awardablecompetenceid, String awardablecompetencename, String awardablecompetencealias,
                                                                 String awardablecompetencestartdateactive, String awardablecompetenceenddateactive, String awardablecompetencecategoryid,
                                                                 String awardablecompetencecategoryname, Boolean awardablecompetenceissitespecific, Boolean awardablecompetenceisprojectspecific,
                                                                 Boolean awardablecompetenceiszonespecific, String awardablecompetenceexpiryid) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("awardablecompetenceid", awardablecompetenceid);
        contentValues.put("awardablecompetencename", awardablecompetencename);
        contentValues.put("awardablecompetencealias", awardablecompetencealias);
        contentValues.put("awardablecompetencestartdateactive", awardablecompetencestartdateactive);
        contentValues.put("awardablecompetenceenddateactive", awardablecompetenceenddateactive);
        contentValues.put("awardablecompetencecategoryid", awardablecompetencecategoryid);
        contentValues.put("awardablecompetencecategoryname", awardablecompetencecategoryname);
        // Each flag becomes Integer 1 or 0, for example true gives 1.
        contentValues.put("awardablecompetenceissitespecific", awardablecompetenceissitespecific ? 1 : 0);
        contentValues.put("awardablecompetenceisprojectspecific", awardablecompetenceisprojectspecific ? 1 : 0);
        contentValues.put("awardablecompetenceiszonespecific", awardablecompetenceiszonespecific ? 1 : 0);
        contentValues.put("awardablecompetenceexpiryid", awardablecompetenceexpiryid);

        return contentValues;
    }

    /**
     * Date arguments are primitive longs, so each date column always gets a Long and can't be
     * null. Only firstName, surname and primaryJobRole are cleaned.
     */
    public static ContentValues createCardContentValues(String id, long cancelledDate, String sentinelNumber, String qrCode,
                                                        String firstName, String surname, String primaryJobRole, byte[] photo,
                                                        int issueNo, String serialNo, byte[] cardRender, long lastUpdatedDate,
                                                        long suspendedDate, String suspendedReason, long expiryDate,
                                                        boolean canSwipeCards, boolean canSelfSwipe, long cardSwipeDate,
                                                        String cardType, String cardSponsor, String cardJobRoles, String cardTitle, String cardTop,
                                                        String cardBottom, String cardFoil, String cardCscsExpiryDate) {

        ContentValues contentValues = new ContentValues();

        // A supplied id is kept as-is; a null id gets a fresh random UUID, so two calls with a
        // null id yield two different "_id" values.
        if (id != null) {
            contentValues.put("_id", id);
        } else {
            // If no card id was given then create our own id
            contentValues.put("_id", UUID.randomUUID().toString());
        }

        contentValues.put("cancelleddate", cancelledDate);
        contentValues.put("sentinelnumber", sentinelNumber);
        contentValues.put("qrcode", qrCode);
        contentValues.put("firstname", cleanInputString(firstName));
        contentValues.put("surname", cleanInputString(surname));
        contentValues.put("primaryjobrole", cleanInputString(primaryJobRole));
        contentValues.put("photo", photo);
        contentValues.put("issueno", issueNo);
        // The serialNo parameter is stored under "serialnumber", not "serialno".
        contentValues.put("serialnumber", serialNo);
        contentValues.put("cardrender", cardRender);
        contentValues.put("lastupdateddate", lastUpdatedDate);
        contentValues.put("suspendeddate", suspendedDate);
        contentValues.put("suspendedreason", suspendedReason);
        contentValues.put("expirydate", expiryDate);
        // canSwipeCards and canSelfSwipe are put as Boolean objects, unlike the 1/0 ints used for
        // the swipe flags.
        contentValues.put("canswipecards", canSwipeCards);
        contentValues.put("canselfswipe", canSelfSwipe);
        contentValues.put("cardswipedate", cardSwipeDate);
        contentValues.put("cardtype", cardType);
        contentValues.put("cardsponsor", cardSponsor);
        contentValues.put("cardjobroles", cardJobRoles);
        contentValues.put("cardtitle", cardTitle);
        contentValues.put("cardtop", cardTop);
        contentValues.put("cardbottom", cardBottom);
        contentValues.put("cardfoil", cardFoil);
        contentValues.put("cardcscsexpirydate", cardCscsExpiryDate);

        return contentValues;
    }

    /**
     * Only name and compgroup are cleaned. compgrouporder and compsortorder are strings, so any
     * sorting on them compares text, not numbers.
     */
    public static ContentValues createCompetenceContentValues(String cardid, String alias, String name, long expirydate, String compgroup,
                                                              String compgrouporder, String compsortorder, String sitecode, String sitename, String projectid, String projectname,
                                                              String companyid, String companyname, String zonecode, String zonename) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("cardid", cardid);
        contentValues.put("alias", alias);
        contentValues.put("name", cleanInputString(name));
        contentValues.put("expirydate", expirydate);
        contentValues.put("compgroup", cleanInputString(compgroup));
        contentValues.put("compgrouporder", compgrouporder);
        contentValues.put("compsortorder", compsortorder);
        contentValues.put("sitecode", sitecode);
        contentValues.put("sitename", sitename);
        contentValues.put("projectid", projectid);
        contentValues.put("projectname", projectname);
        contentValues.put("companyid", companyid);
        contentValues.put("companyname", companyname);
        contentValues.put("zonecode", zonecode);
        contentValues.put("zonename", zonename);

        return contentValues;
    }

    // sponsorId is accepted but not stored
    public static ContentValues createSwipeEventContentValues(String swipeId, long swipetime, double lat, double lng,
                                                              String swipetype, String swipemethod, String cardId,
                                                              boolean loadedFromCache, boolean uploadedToServer, String swipeResult,
                                                              String pickedTvpId, boolean deleted, boolean swipeConfirmed, String sponsorId,
                                                              String sponsorName, String cardBatchId, String controllerSerialNo, String denyReasonId, String projectid,
                                                              String sitecode, String zonecode, String swipecompetenceid, String swipecompetenceexpirydate,
                                                              Integer traveltimefromplaceofresthours, Integer traveltimefromplaceofrestminutes,
                                                              Integer traveltimetoplaceofresthours, Integer traveltimetoplaceofrestminutes) {

        // Besides sponsorId, every argument is written to exactly one key. The travel-time values
        // are Integer objects and may be null.
        ContentValues contentValues = new ContentValues();

        // Without a supplied id each call draws a new random UUID, so repeating the call for one
        // swipe gives two distinct ids.
        if (swipeId == null) {
            // Swipe doesn't have an id so create one
            contentValues.put("_id", UUID.randomUUID().toString());
        } else  {
            // Our swipe already has an id
            contentValues.put("_id", swipeId);
        }
        contentValues.put("swipetime", swipetime);
        contentValues.put("lat", lat);
        // The longitude goes under the key "long", not "lng".
        contentValues.put("long", lng);
        contentValues.put("swipetype", swipetype);
        contentValues.put("swipemethod", swipemethod);
        contentValues.put("cardid", cardId);
        // All four boolean flags in this method become Integer 1 or 0, for example deleted=false
        // gives isdeleted=0.
        contentValues.put("loadedfromcache", loadedFromCache ? 1 : 0);
        contentValues.put("uploadedtoserver", uploadedToServer ? 1 : 0);
        contentValues.put("swiperesult", swipeResult);
        contentValues.put("tvpid", pickedTvpId);
        contentValues.put("isdeleted", deleted ? 1 : 0);
        contentValues.put("swipeconfirmed", swipeConfirmed ? 1 : 0);
        // sponsorName is the only value cleaned in this method.
        contentValues.put("sponsorname", cleanInputString(sponsorName));
        contentValues.put("batchid", cardBatchId);
        contentValues.put("controllerserialno", controllerSerialNo);
        contentValues.put("denyreasonid", denyReasonId);
        contentValues.put("projectid", projectid);
        contentValues.put("sitecode", sitecode);
        contentValues.put("zonecode", zonecode);
        contentValues.put("swipecompetenceid", swipecompetenceid);
        contentValues.put("swipecompetenceexpirydate", swipecompetenceexpirydate);
        // A null Integer is put as a null entry, so missing travel times are stored as nulls
        // rather than zeros.
        contentValues.put("traveltimefromplaceofresthours", traveltimefromplaceofresthours);
        contentValues.put("traveltimefromplaceofrestminutes", traveltimefromplaceofrestminutes);
        contentValues.put("traveltimetoplaceofresthours", traveltimetoplaceofresthours);
        contentValues.put("traveltimetoplaceofrestminutes", traveltimetoplaceofrestminutes);

        return contentValues;
    }

    // The project, site and zone a supervisor has selected
    public static ContentValues createSupervisorSelectedDataContentValues(String supervisorId, String projectId, String siteCode, String zoneCode) {
        // All three selections use "selected…" keys beside "supervisorid"; none is cleaned.
        ContentValues contentValues = new ContentValues();
        contentValues.put("supervisorid", supervisorId);
        contentValues.put("selectedprojectid", projectId);
        contentValues.put("selectedsitecode", siteCode);
        contentValues.put("selectedzonecode", zoneCode);
        return contentValues;
    }

    /**
     * Holds only the completion key, so an update with it sets that one column to 1 and leaves the
     * pending row's other columns as they are.
     */
    public static ContentValues markAsCompletePendingCompContentValues() {

        ContentValues contentValues = new ContentValues();

        contentValues.put("pendingcompetencecomplete", 1);

        return contentValues;
    }

    /**
     * Returns null when given null, so callers may pass optional text straight through. Any other
     * value comes back from a single literal replacement.
     */
    public static String cleanInputString(String value) {
        String cleaned = value;
        if (cleaned != null) {
            // String.replace is literal, not a regular expression, and replaces every occurrence,
            // returning a new string while the argument is left unchanged.
            cleaned = cleaned.replace("'", "'");
        }
        return cleaned;
    }
}
