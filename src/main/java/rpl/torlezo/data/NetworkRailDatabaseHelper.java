/*
 * Creates, upgrades and opens the local SQLite schema through SQLCipher's open helper, and runs
 * raw SQL strings for callers. The open helper decides which hook runs. onCreate runs on first
 * open and builds all twenty-three tables. onUpgrade runs when DATABASE_VERSION is higher than the
 * stored version; it drops every table and calls onCreate again. onOpen runs on each open and
 * turns on foreign key checks for writable connections. A static password, set once through
 * setDBPassword, is shared by every instance and passed to the library whenever getData opens the
 * database. The public string constants name every table and column, and several tables reuse the
 * same column strings.
 */
package rpl.torlezo.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Handles creating and upgrading the DB.
 */
public class NetworkRailDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so every helper instance shares one value. getData passes it to SQLCipher's
     * getWritableDatabase, so setDBPassword has to be called before the first getData call on any
     * instance.
     */
    private static String dbPassword;

    /**
     * Passes a null cursor factory, so the library's default cursors are used. DATABASE_NAME picks
     * the file, and comparing DATABASE_VERSION with the stored version decides whether onCreate or
     * onUpgrade runs on first access.
     */
    public NetworkRailDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Replaces the password for all instances at once. getData reads the field on each call, so
     * the value set most recently before that call is the one passed to the library.
     */
    public static void setDBPassword(String dbPassword1) {
        dbPassword = dbPassword1;
    }

    /**
     * Runs one SQL string and returns two cursors. Slot 0 holds the query result only when it has
     * at least one row, already on its first row; otherwise it is null. Slot 1 holds a one-row,
     * one-column status cursor containing either Success or the exception message. For example, a
     * SELECT that matches nothing gives [null, {Success}], and SQL that fails to compile gives
     * [null, {message}].
     */
    public ArrayList<Cursor> getData(String Query) {
        // Opened outside the try, so a failure to open is not turned into a status row and reaches
        // the caller as an exception. The connection is not closed here, because the returned
        // cursor reads from it.
        SQLiteDatabase db = this.getWritableDatabase(dbPassword);

        // The status cursor's only column; reading slot 1 by column name needs this exact
        // spelling.
        String[] columns = new String[]{"mesage"};

        // The constructor argument only reserves capacity; the list's size is still zero at this
        // point.
        ArrayList<Cursor> alc = new ArrayList<>(2);
        MatrixCursor Cursor2 = new MatrixCursor(columns);
        // The two placeholder nulls bring the size to 2, so the later set(0, ...) and set(1, ...)
        // calls have an index to replace; without them set(1, ...) would throw
        // IndexOutOfBoundsException.
        alc.add(null);
        alc.add(null);

        try {

            // No selection arguments are passed, so the statement must already contain every value
            // it needs, written into the string itself.
            Cursor c = db.rawQuery(Query, null);
            // Added as soon as rawQuery returns, before the row count is known, so a query that
            // matches no rows still reports Success.
            Cursor2.addRow(new Object[]{"Success"});
            alc.set(1, Cursor2);
            // getCount is evaluated inside the try, so an error raised while the query actually
            // runs is also caught below. A null or empty cursor is not placed in slot 0, which
            // gives callers a single null test for "no rows".
            if (null != c && c.getCount() > 0) {
                alc.set(0, c);
                // Leaves the cursor on its first row, so a caller can read values from slot 0 at
                // once without calling moveToFirst.
                c.moveToFirst();
            }
        } catch (SQLException sqlEx) {
            // This branch has to come before the general Exception one, because Java rejects a
            // catch for a subtype placed after a catch for its supertype.
            Log.d("printing exception", sqlEx.getMessage());
            // Set the thrown sql exception in the array list
            Cursor2.addRow(new Object[]{"" + sqlEx.getMessage()});
            alc.set(1, Cursor2);
        } catch (Exception ex) {
            // Any other exception thrown inside the try is reported the same way, as a status row
            // in slot 1.
            Log.d("printing exception", ex.getMessage());
            Cursor2.addRow(new Object[]{"" + ex.getMessage()});
            alc.set(1, Cursor2);
        }
        // The list always has exactly two entries. An error thrown inside the try reaches the
        // caller only as the status text, never as a thrown exception.
        return alc;
    }

    /**
     * Builds the whole schema in one pass on first creation and after every upgrade. Every
     * statement is inside one try block, so a statement that throws stops the remaining tables
     * from being created, and the error is passed on to the caller.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String CREATE_CARDS_TABLE;
            String CREATE_SWIPE_TABLE;
            String CREATE_COMPETENCES_TABLE;
            String CREATE_RESTRICTIONS_TABLE;
            String CREATE_REASONS_TABLE;
            String CREATE_VPS_TABLE;
            String CREATE_PROJECTS_TABLE;
            String CREATE_PICKED_PROJECTS_TABLE;
            String CREATE_SUPERVISOR_SELECTED_DATA_TABLE;
            String CREATE_PROJECT_SITES_TABLE;
            String CREATE_SITE_COMPETENCES_TABLE;
            String CREATE_SITE_NAMES_TABLE;
            String CREATE_COMPETENCE_NAMES_TABLE;
            String CREATE_AWARDABLE_COMPETENCES_TABLE;
            String CREATE_CONFIG_SETTINGS_TABLE;
            String CREATE_SCHEDULED_COMPETENCES_TABLE;
            String CREATE_PENDING_COMPETENCES_TABLE;
            String CREATE_ZONES_TABLE;
            String CREATE_ZONE_COMPETENCES_TABLE;
            String CREATE_PROJECT_COMPETENCES_TABLE;
            String CREATE_PROJECT_NAMES_TABLE;
            String CREATE_COMPANY_NAMES_TABLE;
            String CREATE_ZONE_NAMES_TABLE;


            db.execSQL("PRAGMA encoding = \"UTF-8\"; ");
            // Cards are keyed by the text column _id, and both the competences and restrictions
            // foreign keys point at it. Columns marked not null, such as the photo blob, the issue
            // number and the two can-swipe ints, must be given on every insert, or SQLite rejects
            // the row with a constraint error. Dates in this table are declared int.
            CREATE_CARDS_TABLE = "create table " + CARDS_TABLE_NAME + " ("
                    + CARD_ID + " text primary key , "
                    + CARD_CANCELLED_DATE + " int, "
                    + CARD_SENTINEL_NUMBER + " text not null, "
                    + CARD_QRCODE + " text, "
                    + CARD_FIRSTNAME + " text not null, "
                    + CARD_SURNAME + " text not null, "
                    + CARD_PRIMARYJOBROLE + " text null, "
                    + CARD_PHOTO + " blob not null, "
                    + CARD_RENDER + " blob , "
                    + CARD_LAST_UPDATED_DATE + " int , "
                    + CARD_ISSUENO + " int not null, "
                    + CARD_CAN_SWIPE_CARDS + " int not null, "
                    + CARD_CAN_SELF_SWIPE + " int not null, "
                    + CARD_SUSPENDED_DATE + " int , "
                    + CARD_SUSPENDED_REASON + " text , "
                    + CARD_EXPIRY_DATE + " int not null, "
                    + CARD_SWIPE_DATE + " int not null, "
                    + CARD_ISDELETED + " int , "
                    + CARD_TYPE + " text not null , "
                    + CARD_SERIALNO + " text not null , "
                    + CARD_SPONSOR + " text, "
                    + CARD_JOBROLES + " text, "
                    + CARD_TITLE + " text, "
                    + CARD_TOP + " text, "
                    + CARD_BOTTOM + " text, "
                    + CARD_FOIL + " text, "
                    + CARD_CSCSEXPIRYDATE + " text "
                    + ");";


            db.execSQL(CREATE_CARDS_TABLE);

            // Each swipe row stands on its own. cardid, projectid, sitecode and zonecode carry no
            // foreign key, so deleting a card leaves its swipes in place. Latitude and longitude
            // are not null, while the four travel time columns may hold null.
            CREATE_SWIPE_TABLE = "create table " + SWIPES_TABLE_NAME + " ("
                    + SWIPE_ID + " text primary key , "
                    + SWIPE_TIME + " int not null, "
                    + SWIPE_LAT + " float not null, "
                    + SWIPE_LONG + " float not null, "
                    + SWIPE_TYPE + " text not null, "
                    + SWIPE_RESULT + " text, "
                    + SWIPE_METHOD + " text not null, "
                    + SWIPE_CONFIRMED + " int not null, "
                    + SWIPE_ISDELETED + " int not null, "
                    + SWIPE_LOADED_FROM_CACHE + " int not null, "
                    + SWIPE_UPLOADED_TO_SERVER + " int not null, "
                    + SWIPE_SPONSOR_NAME + " text, "
                    + SWIPE_TVPID + " text , "
                    + SWIPE_DENYREASON + " text , "
                    + SWIPE_BATCHID + " text , "
                    + SWIPE_CONTROLLER_SERIALNO + " text , "
                    + SWIPE_CARDID + " text, "
                    + SWIPE_PROJECT_ID + " text, "
                    + SWIPE_SITE_CODE + " text, "
                    + SWIPE_ZONE_CODE + " text, "
                    + SWIPE_COMPETENCE_ID + " text, "
                    + SWIPE_COMPETENCE_EXPIRYDATE + " text, "
                    + SWIPE_CERTIFICATE + " blob, "
                    + SWIPE_TRAVELTIMEFROMPLACEOFRESTHOURS + " int null, "
                    + SWIPE_TRAVELTIMEFROMPLACEOFRESTMINUTES + " int null, "
                    + SWIPE_TRAVELTIMETOPLACEOFRESTHOURS + " int null, "
                    + SWIPE_TRAVELTIMETOPLACEOFRESTMINUTES + " int null "
                    + ");";
            db.execSQL(CREATE_SWIPE_TABLE);

            // Has no primary key, so a card may have any number of competence rows, even identical
            // ones. ON DELETE CASCADE removes a card's competences when the card row is deleted,
            // but only on a connection where onOpen has enabled foreign keys.
            CREATE_COMPETENCES_TABLE = "create table " + COMPS_TABLE_NAME + " ("
                    + COMP_CARDID + " text not null , "
                    + COMP_ALIAS + " text not null, "
                    + COMP_NAME + " text not null, "
                    + COMP_GROUP + " text not null, "
                    + COMP_GROUP_ORDER + " text, "
                    + COMP_SORT_ORDER + " text, "
                    + COMP_EXPIRYDATE + " int not null, "
                    + COMP_SITECODE + " text, "
                    + COMP_SITENAME + " text, "
                    + COMP_PROJECTID + " text, "
                    + COMP_PROJECTNAME + " text, "
                    + COMP_COMPANYID + " text, "
                    + COMP_COMPANYNAME + " text, "
                    + COMP_ZONECODE + " text, "
                    + COMP_ZONENAME + " text, "
                    + "FOREIGN KEY(" + COMP_CARDID + ") REFERENCES " + CARDS_TABLE_NAME + " (" + CARD_ID + ") ON DELETE CASCADE);";

            db.execSQL(CREATE_COMPETENCES_TABLE);

            // Uses the same cascading link to cards as competences. Both dates are required ints,
            // and without a key a card may carry several restrictions, even with the same name.
            CREATE_RESTRICTIONS_TABLE = "create table " + RESTRICTIONS_TABLE_NAME + " ("
                    + RESTRICTION_CARDID + " text not null , "
                    + RESTRICTION_NAME + " text not null , "
                    + RESTRICTION_FROM_DATE + " int not null, "
                    + RESTRICTION_UNTIL_DATE + " int not null, "
                    + "FOREIGN KEY(" + RESTRICTION_CARDID + ") REFERENCES " + CARDS_TABLE_NAME + " (" + CARD_ID + ") ON DELETE CASCADE);";
            db.execSQL(CREATE_RESTRICTIONS_TABLE);

            // Keyed by reason id, so a plain insert of an id that already exists fails on the
            // primary key. lastupdated must always be supplied.
            CREATE_REASONS_TABLE = "create table " + REASONS_TABLE_NAME + " ("
                    + REASON_ID + " text primary key , "
                    + REASON_DESCRIPTION + " text not null,"
                    + REASON_LAST_UPDATED + " int not null)";
            db.execSQL(CREATE_REASONS_TABLE);

            // Has no primary key or unique constraint, so the same visitor pass id may be stored
            // more than once. Start and end dates are declared text, unlike the int dates of
            // cards. The photo blob and the QR code are required.
            CREATE_VPS_TABLE = "create table " + VPS_TABLE_NAME + " ("
                    + VP_ID + " text not null , "
                    + VP_VISITOR_PASS_NUMBER + " text not null, "
                    + VP_INDIVIDUALID + " text not null, "
                    + VP_FIRST_NAME + " text not null, "
                    + VP_SURNAME + " text not null, "
                    + VP_NATIONAL_INSURANCE_NUMBER + " text null, "
                    + VP_START_DATE + " text not null, "
                    + VP_END_DATE + " text not null, "
                    + VP_HOST_FIRST_NAME + " text null, "
                    + VP_HOST_SURNAME + " text null, "
                    + VP_PHOTO + " blob not null, "
                    + VP_SITECODE + " text null, "
                    + VP_SITE_NAME + " text null, "
                    + VP_PRINCIPAL_CONTACT_NUMBER + " text null, "
                    + VP_QR_CODE + " text not null, "
                    + VP_VEHICLE_REG + " text null, "
                    + VP_VEHICLE + " text null, "
                    + VP_CANCELLED + " text null, "
                    + VP_CANCELLED_DATE + " text null, "
                    + VP_SUSPENDED + " text null, "
                    + VP_SWIPED_IN + " int, "
                    + VP_SWIPED_OUT + " int "
                    + ");";
            db.execSQL(CREATE_VPS_TABLE);

            // Keyed by the pair of project id and user id, so the same project can be stored once
            // for each user.
            CREATE_PROJECTS_TABLE = "create table " + PROJECTS_TABLE_NAME + " ("
                    + PROJECT_ID + " text not null, "
                    + PROJECT_NAME + " text not null, "
                    + PROJECT_DESCRIPTION + " text null, "
                    + PROJECT_USER_ID + " text not null, "
                    + "primary key (" + PROJECT_ID + "," + PROJECT_USER_ID + "))";
            db.execSQL(CREATE_PROJECTS_TABLE);

            // Works as a set of project ids: the single-column key stops the same id from being
            // stored twice.
            CREATE_PICKED_PROJECTS_TABLE = "create table " + PICKED_PROJECTS_TABLE_NAME + " ("
                    + PICKED_PROJECT_ID + " text not null, "
                    + "primary key (" + PICKED_PROJECT_ID + "))";
            db.execSQL(CREATE_PICKED_PROJECTS_TABLE);

            // Holds one row per supervisor id. Project, site and zone selections are each
            // nullable, so any of them can be stored without the others.
            CREATE_SUPERVISOR_SELECTED_DATA_TABLE = "create table " + SUPERVISOR_SELECTED_DATA_TABLE_NAME + " ("
                    + SUPERVISOR_ID + " text primary key, "
                    + SELECTED_PROJECT_ID + " text null, "
                    + SELECTED_SITE_CODE + " text null, "
                    + SELECTED_ZONE_CODE + " text null)";
            db.execSQL(CREATE_SUPERVISOR_SELECTED_DATA_TABLE);

            // Keyed by site code plus project id, so one site code may be listed under several
            // projects, with one row for each.
            CREATE_PROJECT_SITES_TABLE = "create table " + PROJECT_SITES_TABLE_NAME + " ("
                    + SITE_CODE + " text not null, "
                    + SITE_PROJECT_ID + " text not null, "
                    + SITE_NAME + " text not null, "
                    + SITE_DESCRIPTION + " text null, "
                    + "primary key (" + SITE_CODE + "," + SITE_PROJECT_ID + "))";
            db.execSQL(CREATE_PROJECT_SITES_TABLE);

            // The key pairs competence id with site code, so a competence appears at most once per
            // site. The specific-flags here are declared text, whereas the awardable competences
            // table declares its flags as int.
            CREATE_SITE_COMPETENCES_TABLE = "create table " + SITE_COMPETENCES_TABLE_NAME + " ("
                    + COMPETENCE_ID + " text not null, "
                    + COMPETENCE_SITE_CODE + " text not null, "
                    + COMPETENCE_NAME + " text not null, "
                    + COMPETENCE_ALIAS + " text not null, "
                    + COMPETENCE_DESCRIPTION + " text null, "
                    + COMPETENCE_SITE_NAME + " text null, "
                    + COMPETENCE_SITE_SPECIFIC + " text null, "
                    + COMPETENCE_COMPANY_NAME + " text null, "
                    + COMPETENCE_COMPANY_ID + " text null, "
                    + COMPETENCE_COMPANY_SPECIFIC + " text null, "
                    + " primary key (" + COMPETENCE_ID + "," + COMPETENCE_SITE_CODE + "))";
            db.execSQL(CREATE_SITE_COMPETENCES_TABLE);

            // Reuses the SITE_CODE and SITE_NAME constants of the sites table, so both tables have
            // columns named sitecode and name. Here the site code alone is the key, which allows
            // one name per code.
            CREATE_SITE_NAMES_TABLE = "create table " + SITE_NAMES_TABLE_NAME + " ("
                    + SITE_CODE + " text primary key, "
                    + SITE_NAME + " text not null "
                    + ");";
            db.execSQL(CREATE_SITE_NAMES_TABLE);

            // Reuses the alias, name and compgroup column strings of the competences table through
            // the same constants. Alias is the key, so each alias maps to exactly one name and
            // group.
            CREATE_COMPETENCE_NAMES_TABLE = "create table " + COMPETENCE_NAMES_TABLE_NAME + " ("
                    + COMP_ALIAS + " text primary key, "
                    + COMP_NAME + " text not null, "
                    + COMP_GROUP + " text not null "
                    + ");";
            db.execSQL(CREATE_COMPETENCE_NAMES_TABLE);

            // Keyed by awardable competence id. The start date and expiry id are required, while
            // the end date and the three is-specific int flags may be null.
            CREATE_AWARDABLE_COMPETENCES_TABLE = "create table " + AWARDABLECOMP_TABLE_NAME + " ("
                    + AWARDABLECOMP_ID + " text primary key, "
                    + AWARDABLECOMP_NAME + " text not null, "
                    + AWARDABLECOMP_ALIAS + " text not null, "
                    + AWARDABLECOMP_STARTDATEACTIVE + " text not null, "
                    + AWARDABLECOMP_ENDDATEACTIVE + " text, "
                    + AWARDABLECOMP_CATEGORYID + " text not null, "
                    + AWARDABLECOMP_CATEGORYNAME + " text not null, "
                    + AWARDABLECOMP_ISSITESPECIFIC + " int, "
                    + AWARDABLECOMP_ISPROJECTSPECIFIC + " int, "
                    + AWARDABLECOMP_ISZONESPECIFIC + " int, "
                    + AWARDABLECOMP_EXPIRYID + " text not null "
                    + ");";
            db.execSQL(CREATE_AWARDABLE_COMPETENCES_TABLE);

            // A name and value store keyed by the setting name. The value may be null, and a
            // second row with an existing name is rejected by the key.
            CREATE_CONFIG_SETTINGS_TABLE = "create table " + CONFIG_SETTINGS_TABLE_NAME + " ("
                    + CONFIG_SETTING_NAME + " text primary key, "
                    + CONFIG_SETTING_VALUE + " text null "
                    + ");";
            db.execSQL(CREATE_CONFIG_SETTINGS_TABLE);

            // The key is the SCHEDULEDCOMPIDID column, not SCHEDULEDCOMPID. Several rows may share
            // one scheduledcompetenceid as long as their scheduledcompetenceidid values differ.
            // The due date is declared text.
            CREATE_SCHEDULED_COMPETENCES_TABLE = "create table " + SCHEDULEDCOMP_TABLE_NAME + " ("
                    + SCHEDULEDCOMPIDID + " text primary key, "
                    + SCHEDULEDCOMPID + " text not null, "
                    + SCHEDULEDCOMP_NAME + " text not null, "
                    + SCHEDULEDCOMP_ALIAS + " text not null, "
                    + SCHEDULEDCOMP_SITE_CODE + " text not null, "
                    + SCHEDULEDCOMP_SITE_NAME + " text not null, "
                    + SCHEDULEDCOMP_DUE_DATE + " text not null"
                    + ");";
            db.execSQL(CREATE_SCHEDULED_COMPETENCES_TABLE);

            // Keyed by supervisor id plus scheduled idid, so each supervisor has at most one
            // pending row for each scheduled entry. No foreign key ties these rows to the
            // scheduled table.
            CREATE_PENDING_COMPETENCES_TABLE = "create table " + PENDINGCOMP_TABLE_NAME + " ("
                    + PENDINGCOMP_SCHEDULEDCOMPIDID + " text not null, "
                    + PENDINGCOMP_SUPERVISORID + " text not null, "
                    + PENDINGSCHEDULEDCOMP_COMPLETE + " int, "
                    + "primary key (" + PENDINGCOMP_SUPERVISORID + "," + PENDINGCOMP_SCHEDULEDCOMPIDID + ")"
                    + ");";
            db.execSQL(CREATE_PENDING_COMPETENCES_TABLE);

            // Keyed by zone code plus site code, so the same zone code can exist under different
            // sites.
            CREATE_ZONES_TABLE = "create table " + SITE_ZONES_TABLE_NAME + " ("
                    + ZONE_ZONE_CODE + " text not null, "
                    + ZONE_SITE_CODE + " text not null, "
                    + ZONE_NAME + " text not null, "
                    + ZONE_DESCRIPTION + " text null, "
                    + "primary key (" + ZONE_ZONE_CODE + "," + ZONE_SITE_CODE + "))";
            db.execSQL(CREATE_ZONES_TABLE);

            // The key is competence id plus zone code only. Site code is stored but is not part of
            // the key, so a given competence id and zone code pair fits in just one row, whatever
            // its site code.
            CREATE_ZONE_COMPETENCES_TABLE = "create table " + ZONE_COMPETENCES_TABLE_NAME + " ("
                    + ZONECOMPETENCE_ID + " text not null, "
                    + ZONECOMPETENCE_ZONE_CODE + " text not null, "
                    + ZONECOMPETENCE_SITE_CODE + " text not null, "
                    + ZONECOMPETENCE_NAME + " text not null, "
                    + ZONECOMPETENCE_ALIAS + " text not null, "
                    + ZONECOMPETENCE_DESCRIPTION + " text null, "
                    + ZONECOMPETENCE_ZONE_NAME + " text null, "
                    + ZONECOMPETENCE_SITE_SPECIFIC + " text null, "
                    + ZONECOMPETENCE_COMPANY_NAME + " text null, "
                    + ZONECOMPETENCE_COMPANY_ID + " text null, "
                    + ZONECOMPETENCE_COMPANY_SPECIFIC + " text null, "
                    + ZONECOMPETENCE_ZONE_SPECIFIC + " text null, "
                    + " primary key (" + ZONECOMPETENCE_ID + "," + ZONECOMPETENCE_ZONE_CODE + "))";
            db.execSQL(CREATE_ZONE_COMPETENCES_TABLE);

            // Keyed by competence id plus the competenceprojectid column, so a competence appears
            // at most once per project.
            CREATE_PROJECT_COMPETENCES_TABLE = "create table " + PROJECT_COMPETENCES_TABLE_NAME + " ("
                    + PROJECTCOMPETENCE_ID + " text not null, "
                    + PROJECTCOMPETENCE_PROJECTID + " text not null, "
                    + PROJECTCOMPETENCE_NAME + " text not null, "
                    + PROJECTCOMPETENCE_ALIAS + " text not null, "
                    + PROJECTCOMPETENCE_PROJECT_NAME + " text null, "
                    + PROJECTCOMPETENCE_PROJECT_SPECIFIC + " text null, "
                    + PROJECTCOMPETENCE_COMPANY_NAME + " text null, "
                    + PROJECTCOMPETENCE_COMPANY_ID + " text null, "
                    + PROJECTCOMPETENCE_COMPANY_SPECIFIC + " text null, "
                    + " primary key (" + PROJECTCOMPETENCE_ID + "," + PROJECTCOMPETENCE_PROJECTID + "))";
            db.execSQL(CREATE_PROJECT_COMPETENCES_TABLE);

            // Looks up a project name by its id; the key allows one name per id.
            CREATE_PROJECT_NAMES_TABLE = "create table " + PROJECT_NAMES_TABLE_NAME + " ("
                    + PROJECTNAME_ID + " text primary key, "
                    + PROJECTNAME_NAME + " text not null "
                    + ");";
            db.execSQL(CREATE_PROJECT_NAMES_TABLE);

            // Looks up a company name by its id; the key allows one name per id.
            CREATE_COMPANY_NAMES_TABLE = "create table " + COMPANY_NAMES_TABLE_NAME + " ("
                    + COMPANYNAME_ID + " text primary key, "
                    + COMPANYNAME_NAME + " text not null "
                    + ");";
            db.execSQL(CREATE_COMPANY_NAMES_TABLE);

            // Looks up a zone name by its code; the key allows one name per code.
            CREATE_ZONE_NAMES_TABLE = "create table " + ZONE_NAMES_TABLE_NAME + " ("
                    + ZONENAME_CODE + " text primary key, "
                    + ZONENAME_NAME + " text not null "
                    + ");";
            db.execSQL(CREATE_ZONE_NAMES_TABLE);

        } catch (Exception e) {
            e.getMessage();
            // Wraps every failure, checked or not, in an unchecked exception so it can leave this
            // override, which declares no checked exceptions. The caller that triggered the open
            // then receives it.
            throw new RuntimeException(e);
        }

    }

    /**
     * Runs each time a connection opens, after onCreate or onUpgrade when either of those runs.
     * SQLite keeps foreign key enforcement per connection, and it is off by default, so it has to
     * be switched on every time. Without it, the cascades on competences and restrictions have no
     * effect.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Any upward version change discards every stored row, whatever the old and new numbers are.
     * For example, moving from 81 to 82 drops all twenty-three tables and onCreate rebuilds them
     * empty, so data kept only on the device is gone after the upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table and recreates the schema from scratch
        db.execSQL("DROP TABLE IF EXISTS " + VPS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SWIPES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + COMPS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RESTRICTIONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + REASONS_TABLE_NAME);
        // Cards is dropped after competences and restrictions, the two tables whose foreign keys
        // refer to it.
        db.execSQL("DROP TABLE IF EXISTS " + CARDS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PROJECTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PICKED_PROJECTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SUPERVISOR_SELECTED_DATA_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PROJECT_SITES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SITE_COMPETENCES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SITE_NAMES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + COMPETENCE_NAMES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AWARDABLECOMP_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CONFIG_SETTINGS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SCHEDULEDCOMP_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PENDINGCOMP_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SITE_ZONES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ZONE_COMPETENCES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PROJECT_COMPETENCES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PROJECT_NAMES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + COMPANY_NAMES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ZONE_NAMES_TABLE_NAME);
        // Rebuilding through onCreate keeps a single definition of the schema. If onCreate throws,
        // the upgrade ends with that wrapped exception.
        onCreate(db);
    }

    // Competences table
    public static final String COMPS_TABLE_NAME = "competences";
    /**
     * Holds a card's _id value and is the foreign key column. Names in this group such as cardid,
     * alias, name, sitecode and projectid are the same strings other tables use, so a join across
     * those tables must qualify each column with its table name.
     */
    public static final String COMP_CARDID = "cardid";
    public static final String COMP_ALIAS = "alias";
    public static final String COMP_NAME = "name";
    public static final String COMP_GROUP = "compgroup";
    public static final String COMP_GROUP_ORDER = "compgrouporder";
    public static final String COMP_SORT_ORDER = "compsortorder";
    public static final String COMP_EXPIRYDATE = "expirydate";
    public static final String COMP_SITECODE = "sitecode";
    public static final String COMP_SITENAME = "sitename";
    public static final String COMP_PROJECTID = "projectid";
    public static final String COMP_PROJECTNAME = "projectname";
    public static final String COMP_COMPANYID = "companyid";
    public static final String COMP_COMPANYNAME = "companyname";
    public static final String COMP_ZONECODE = "zonecode";
    public static final String COMP_ZONENAME = "zonename";

    // Restrictions table
    public static final String RESTRICTIONS_TABLE_NAME = "restrictions";
    /**
     * Holds a card's _id. When foreign keys are on, rows here are deleted along with their card.
     */
    public static final String RESTRICTION_CARDID = "cardid";
    public static final String RESTRICTION_NAME = "restrictionname";
    public static final String RESTRICTION_FROM_DATE = "restrictionfromdate";
    public static final String RESTRICTION_UNTIL_DATE = "restrictionuntildate";

    // Reasons table
    public static final String REASONS_TABLE_NAME = "reasons";
    public static final String REASON_ID = "reasonid";
    public static final String REASON_DESCRIPTION = "reasondescription";
    public static final String REASON_LAST_UPDATED = "lastupdated";

    // Swipe table
    public static final String SWIPES_TABLE_NAME = "swipes";
    /**
     * Swipes and cards both use _id as their key column name, which is the row id column name
     * Android's CursorAdapter expects.
     */
    public static final String SWIPE_ID = "_id";
    public static final String SWIPE_TIME = "swipetime";
    public static final String SWIPE_LAT = "lat";
    public static final String SWIPE_LONG = "long";
    public static final String SWIPE_TYPE = "swipetype";
    public static final String SWIPE_RESULT = "swiperesult";
    public static final String SWIPE_METHOD = "swipemethod";
    public static final String SWIPE_CONFIRMED = "swipeconfirmed";
    public static final String SWIPE_ISDELETED = "isdeleted";
    public static final String SWIPE_LOADED_FROM_CACHE = "loadedfromcache";
    public static final String SWIPE_UPLOADED_TO_SERVER = "uploadedtoserver";
    public static final String SWIPE_SPONSOR_NAME = "sponsorname";
    public static final String SWIPE_TVPID = "tvpid";
    public static final String SWIPE_DENYREASON = "denyreasonid";
    public static final String SWIPE_BATCHID = "batchid";
    public static final String SWIPE_CONTROLLER_SERIALNO = "controllerserialno";
    public static final String SWIPE_CARDID = "cardid";
    public static final String SWIPE_PROJECT_ID = "projectid";
    public static final String SWIPE_SITE_CODE = "sitecode";
    public static final String SWIPE_ZONE_CODE = "zonecode";
    public static final String SWIPE_COMPETENCE_ID = "swipecompetenceid";
    public static final String SWIPE_COMPETENCE_EXPIRYDATE = "swipecompetenceexpirydate";
    public static final String SWIPE_CERTIFICATE = "swipecertificate";
    public static final String SWIPE_TRAVELTIMEFROMPLACEOFRESTHOURS = "traveltimefromplaceofresthours";
    public static final String SWIPE_TRAVELTIMEFROMPLACEOFRESTMINUTES = "traveltimefromplaceofrestminutes";
    public static final String SWIPE_TRAVELTIMETOPLACEOFRESTHOURS = "traveltimetoplaceofresthours";
    public static final String SWIPE_TRAVELTIMETOPLACEOFRESTMINUTES = "traveltimetoplaceofrestminutes";

    // Cards table
    public static final String CARDS_TABLE_NAME = "cards";
    /**
     * Primary key of cards and the target of both foreign keys, from competences and from
     * restrictions.
     */
    public static final String CARD_ID = "_id";
    public static final String CARD_CANCELLED_DATE = "cancelleddate";
    public static final String CARD_SENTINEL_NUMBER = "sentinelnumber";
    public static final String CARD_QRCODE = "qrcode";
    public static final String CARD_FIRSTNAME = "firstname";
    public static final String CARD_SURNAME = "surname";
    public static final String CARD_PRIMARYJOBROLE = "primaryjobrole";
    /**
     * Declared blob not null, so every card insert needs photo bytes.
     */
    public static final String CARD_PHOTO = "photo";
    public static final String CARD_RENDER = "cardrender";
    public static final String CARD_LAST_UPDATED_DATE = "lastupdateddate";
    public static final String CARD_ISSUENO = "issueno";
    public static final String CARD_CAN_SWIPE_CARDS = "canswipecards";
    public static final String CARD_CAN_SELF_SWIPE = "canselfswipe";
    public static final String CARD_SUSPENDED_DATE = "suspendeddate";
    public static final String CARD_SUSPENDED_REASON = "suspendedreason";
    /**
     * Same string as COMP_EXPIRYDATE, so a join of cards and competences returns two columns named
     * expirydate.
     */
    public static final String CARD_EXPIRY_DATE = "expirydate";
    public static final String CARD_SWIPE_DATE = "cardswipedate";
    public static final String CARD_ISDELETED = "cardisdeleted";
    public static final String CARD_TYPE = "cardtype";
    public static final String CARD_SERIALNO = "serialnumber";
    public static final String CARD_SPONSOR = "cardsponsor";
    public static final String CARD_JOBROLES = "cardjobroles";
    public static final String CARD_TITLE = "cardtitle";
    public static final String CARD_TOP = "cardtop";
    public static final String CARD_BOTTOM = "cardbottom";
    public static final String CARD_FOIL = "cardfoil";
    public static final String CARD_CSCSEXPIRYDATE = "cardcscsexpirydate";

    // Visitor passes table
    public static final String VPS_TABLE_NAME = "vps";
    /**
     * Despite the id name, this column is neither a key nor unique in the vps table.
     */
    public static final String VP_ID = "vpvisitorpassid";
    public static final String VP_VISITOR_PASS_NUMBER = "vpvisitorpassnumber";
    public static final String VP_INDIVIDUALID = "vpindividualid";
    public static final String VP_FIRST_NAME = "vpfirstname";
    public static final String VP_SURNAME = "vpsurname";
    public static final String VP_NATIONAL_INSURANCE_NUMBER = "vpnationalinsurancenumber";
    public static final String VP_START_DATE = "vpstartdate";
    public static final String VP_END_DATE = "vpenddate";
    public static final String VP_HOST_FIRST_NAME = "vphostfirstname";
    public static final String VP_HOST_SURNAME = "vphostsurname";
    public static final String VP_PHOTO = "vpphoto";
    public static final String VP_SITECODE = "vpsitecode";
    public static final String VP_SITE_NAME = "vpsitename";
    public static final String VP_PRINCIPAL_CONTACT_NUMBER = "vpprincipalcontactnumber";
    public static final String VP_QR_CODE = "vpqrcode";
    public static final String VP_VEHICLE_REG = "vpvehiclereg";
    public static final String VP_VEHICLE = "vpvehicle";
    public static final String VP_CANCELLED = "vpcancelled";
    public static final String VP_CANCELLED_DATE = "vpcancelleddate";
    public static final String VP_SUSPENDED = "vpsuspended";
    public static final String VP_SWIPED_IN = "vpswipedin";
    public static final String VP_SWIPED_OUT = "vpswipedout";

    // Picked projects table
    public static final String PICKED_PROJECTS_TABLE_NAME = "pickedprojects";
    /**
     * Same string as PROJECT_ID, so pickedprojects and projects can be joined on projectid,
     * provided each side is qualified with its table name.
     */
    public static final String PICKED_PROJECT_ID = "projectid";

    // Projects table
    public static final String PROJECTS_TABLE_NAME = "projects";
    public static final String PROJECT_ID = "projectid";
    /**
     * The string name is also used by SITE_NAME, COMPETENCE_NAME, ZONE_NAME and the other name
     * columns, so it always needs a table prefix in joins.
     */
    public static final String PROJECT_NAME = "name";
    public static final String PROJECT_DESCRIPTION = "description";
    public static final String PROJECT_USER_ID = "userid";

    // Supervisor selected data table
    public static final String SUPERVISOR_SELECTED_DATA_TABLE_NAME = "supervisorselecteddata";
    public static final String SUPERVISOR_ID = "supervisorid";
    public static final String SELECTED_PROJECT_ID = "selectedprojectid";
    public static final String SELECTED_SITE_CODE = "selectedsitecode";
    public static final String SELECTED_ZONE_CODE = "selectedzonecode";

    // Project sites table
    public static final String PROJECT_SITES_TABLE_NAME = "sites";
    /**
     * Also used as the key column of the sitenames table, so sites and sitenames join on sitecode.
     */
    public static final String SITE_CODE = "sitecode";
    public static final String SITE_PROJECT_ID = "projectid";
    public static final String SITE_NAME = "name";
    public static final String SITE_DESCRIPTION = "description";

    // Site competences table
    public static final String SITE_COMPETENCES_TABLE_NAME = "sitecompetences";
    /**
     * Together with sitecode, forms the key of sitecompetences.
     */
    public static final String COMPETENCE_ID = "competenceid";
    public static final String COMPETENCE_SITE_CODE = "sitecode";
    public static final String COMPETENCE_NAME = "name";
    public static final String COMPETENCE_ALIAS = "alias";
    public static final String COMPETENCE_DESCRIPTION = "description";
    public static final String COMPETENCE_SITE_NAME = "sitename";
    public static final String COMPETENCE_SITE_SPECIFIC = "sitespecific";
    public static final String COMPETENCE_COMPANY_NAME = "companyname";
    public static final String COMPETENCE_COMPANY_ID = "companyid";
    public static final String COMPETENCE_COMPANY_SPECIFIC = "companyspecific";

    // Site names table
    public static final String SITE_NAMES_TABLE_NAME = "sitenames";

    // Competence names table
    public static final String COMPETENCE_NAMES_TABLE_NAME = "competencenames";

    // Zone comps table
    public static final String ZONE_COMPETENCES_TABLE_NAME = "zonecompetences";
    /**
     * Together with zonecode, forms the key of zonecompetences; sitecode in this group is not part
     * of that key.
     */
    public static final String ZONECOMPETENCE_ID = "zonecompetenceid";
    public static final String ZONECOMPETENCE_ZONE_CODE = "zonecode";
    public static final String ZONECOMPETENCE_SITE_CODE = "sitecode";
    public static final String ZONECOMPETENCE_NAME = "name";
    public static final String ZONECOMPETENCE_ALIAS = "alias";
    public static final String ZONECOMPETENCE_DESCRIPTION = "description";
    public static final String ZONECOMPETENCE_ZONE_NAME = "zonename";
    public static final String ZONECOMPETENCE_SITE_SPECIFIC = "sitespecific";
    public static final String ZONECOMPETENCE_COMPANY_NAME = "companyname";
    public static final String ZONECOMPETENCE_COMPANY_ID = "companyid";
    public static final String ZONECOMPETENCE_COMPANY_SPECIFIC = "companyspecific";
    public static final String ZONECOMPETENCE_ZONE_SPECIFIC = "zonespecific";

    // Project comps table
    public static final String PROJECT_COMPETENCES_TABLE_NAME = "projectcompetences";
    public static final String PROJECTCOMPETENCE_ID = "projectcompetenceid";
    /**
     * The column string is competenceprojectid rather than projectid, unlike the other project id
     * columns in this class.
     */
    public static final String PROJECTCOMPETENCE_PROJECTID = "competenceprojectid";
    public static final String PROJECTCOMPETENCE_NAME = "name";
    public static final String PROJECTCOMPETENCE_ALIAS = "alias";
    public static final String PROJECTCOMPETENCE_PROJECT_NAME = "projectname";
    public static final String PROJECTCOMPETENCE_PROJECT_SPECIFIC = "projectspecific";
    public static final String PROJECTCOMPETENCE_COMPANY_NAME = "companyname";
    public static final String PROJECTCOMPETENCE_COMPANY_ID = "companyid";
    public static final String PROJECTCOMPETENCE_COMPANY_SPECIFIC = "companyspecific";

    // Project names table
    public static final String PROJECT_NAMES_TABLE_NAME = "projectnames";
    /**
     * These column strings carry the table's own prefix, so projectnamename does not clash with
     * the many name columns in a join.
     */
    public static final String PROJECTNAME_ID = "projectnameid";
    public static final String PROJECTNAME_NAME = "projectnamename";

    // Company names table
    public static final String COMPANY_NAMES_TABLE_NAME = "companynames";
    public static final String COMPANYNAME_ID = "companynameid";
    public static final String COMPANYNAME_NAME = "companynamename";

    // Config settings table
    public static final String CONFIG_SETTINGS_TABLE_NAME = "configsettings";
    /**
     * The constant is called NAME, but the column it names is configsettingid, the table's key.
     */
    public static final String CONFIG_SETTING_NAME = "configsettingid";
    public static final String CONFIG_SETTING_VALUE = "configsettingvalue";

    // Scheduled competence table
    public static final String SCHEDULEDCOMP_TABLE_NAME = "scheduledcompetences";
    /**
     * A required column with no unique constraint; the table's key is the SCHEDULEDCOMPIDID column
     * below.
     */
    public static final String SCHEDULEDCOMPID = "scheduledcompetenceid";
    /**
     * Key of scheduledcompetences.
     */
    public static final String SCHEDULEDCOMPIDID = "scheduledcompetenceidid";
    public static final String SCHEDULEDCOMP_NAME = "scheduledcompetencename";
    public static final String SCHEDULEDCOMP_ALIAS = "scheduledcompetencealias";
    public static final String SCHEDULEDCOMP_SITE_CODE = "scheduledcompetencesitecode";
    public static final String SCHEDULEDCOMP_SITE_NAME = "scheduledcompetencesitename";
    public static final String SCHEDULEDCOMP_DUE_DATE = "scheduledcompetenceduedate";

    // Pending competence table
    public static final String PENDINGCOMP_TABLE_NAME = "pendingcompetences";
    /**
     * Forms the pending table's key together with the supervisor id. Nothing in the schema links
     * this column to the scheduled table's key.
     */
    public static final String PENDINGCOMP_SCHEDULEDCOMPIDID = "pendingscheduledcompetenceidid";
    public static final String PENDINGCOMP_SUPERVISORID = "pendingcompetencesupervisorid";
    public static final String PENDINGSCHEDULEDCOMP_COMPLETE = "pendingcompetencecomplete";

    // Zone table
    public static final String SITE_ZONES_TABLE_NAME = "sitezones";
    /**
     * The zone table uses zonezonecode and zonesitecode instead of the zonecode and sitecode
     * strings that other tables use, while ZONE_NAME still reuses name.
     */
    public static final String ZONE_ZONE_CODE = "zonezonecode";
    public static final String ZONE_SITE_CODE = "zonesitecode";
    public static final String ZONE_NAME = "name";
    public static final String ZONE_DESCRIPTION = "zonedescription";

    // Awardable competence table
    public static final String AWARDABLECOMP_TABLE_NAME = "awardablecompetences";
    /**
     * Key of awardablecompetences. Every column here carries the awardablecompetence prefix, so
     * none of them clash with other tables' columns.
     */
    public static final String AWARDABLECOMP_ID = "awardablecompetenceid";
    public static final String AWARDABLECOMP_NAME = "awardablecompetencename";
    public static final String AWARDABLECOMP_ALIAS = "awardablecompetencealias";
    public static final String AWARDABLECOMP_STARTDATEACTIVE = "awardablecompetencestartdateactive";
    public static final String AWARDABLECOMP_ENDDATEACTIVE = "awardablecompetenceenddateactive";
    public static final String AWARDABLECOMP_CATEGORYID = "awardablecompetencecategoryid";
    public static final String AWARDABLECOMP_CATEGORYNAME = "awardablecompetencecategoryname";
    public static final String AWARDABLECOMP_ISSITESPECIFIC = "awardablecompetenceissitespecific";
    public static final String AWARDABLECOMP_ISPROJECTSPECIFIC = "awardablecompetenceisprojectspecific";
    public static final String AWARDABLECOMP_ISZONESPECIFIC = "awardablecompetenceiszonespecific";
    public static final String AWARDABLECOMP_EXPIRYID = "awardablecompetenceexpiryid";

    // Zone names table
    public static final String ZONE_NAMES_TABLE_NAME = "zonenames";
    public static final String ZONENAME_CODE = "zonenamecode";
    public static final String ZONENAME_NAME = "zonenamename";

    /**
     * These three strings equal column names already in the competences table: zonename, sitename
     * and projectname. The awardable ones below carry a joined prefix that matches no column
     * created in onCreate.
     */
    public static final String JOINED_ZONE_NAME = "zonename";
    public static final String JOINED_SITE_NAME = "sitename";
    public static final String JOINED_PROJECT_NAME = "projectname";
    public static final String JOINED_AWARDABLECOMP_NAME = "joinedawardablecompetencename";
    public static final String JOINED_AWARDABLECOMP_ISSITESPECIFIC = "joinedawardablecompetenceissitespecific";
    public static final String JOINED_AWARDABLECOMP_ISPROJECTSPECIFIC = "joinedawardablecompetenceisprojectspecific";
    public static final String JOINED_AWARDABLECOMP_ISZONESPECIFIC = "joinedawardablecompetenceiszonespecific";

    // Set database version to use
    public static final int DATABASE_VERSION = 82;

    // Name the database
    public static final String DATABASE_NAME = "NetworkRailMobile";
}
