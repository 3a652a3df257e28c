/*
 * Persists the app's settings in Android SharedPreferences and reads them back. Most values live
 * in one file named by the R.string.prefs_name resource; the level names, the team swipe-out flag
 * and the fatigue settings each get their own file named after their key. Identity values are
 * created on first read, and migrateLegacySettings moves older keys to new ones once, guarded by
 * the "DSJFKSJDFKLPUX" flag. Each setter commits synchronously and then returns what the store now
 * holds, not its argument. Objects pass through Base64Serializer as strings, and images are kept
 * as Base64 text and decoded into Bitmaps.
 */
package rpl.torlezo.coreui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import rpl.android.smartcard.api.obj.RenderPack;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.Base64Serializer;
import rpl.torlezo.util.DateUtils;

public class AppPreferences
{
    /**
     * Constant switches that callers read directly. They are final and not backed by preferences,
     * so changing one means editing it here and rebuilding.
     */
    public static final Boolean errorLoggingEnabled = true;
    public static final Boolean autoShowCachedCard = true;
    public static final Boolean trueFlagC = true;
    public static final Boolean trueFlagD = true;
    public static final Boolean trueFlagE = true;

    /**
     * Held only in memory. It starts as false each time the class is loaded in a new process,
     * unlike the preference-backed settings, which survive restarts.
     */
    private static Boolean infoLoggingEnabled = false;

    /**
     * Makes sure migration has run before it answers. If the flag is missing or false, it calls
     * migrateLegacySettings and then reads the flag again. Because the migration commits
     * synchronously, that second read normally returns true, so after the first call this method
     * returns true.
     */
    public static boolean isSettingsMigrated(Context context)
    {
        String aid = context.getResources().getString(R.string.prefs_name);
        // Mode 0 is Context.MODE_PRIVATE, the mode every accessor in this class passes.
        SharedPreferences aidPrefs = context.getSharedPreferences(aid, 0);
        if (aidPrefs.getBoolean("DSJFKSJDFKLPUX", false) == true)
        {
            // migration flag exists and is true.
        }
        else
        {
            migrateLegacySettings(context);
        }

        // The flag is read again rather than reusing the first check, because
        // migrateLegacySettings may have just written it.
        return aidPrefs.getBoolean("DSJFKSJDFKLPUX", false);
    }

    /**
     * Copies five identity values from their old keys to new keys and removes the old keys. This
     * happens only while the flag is missing or false, so later calls change nothing. A new key is
     * overwritten even if a getter already created it, either with the legacy value or with a
     * fresh default. For example, a value made earlier by getStationId is replaced by the legacy
     * "stationid" value, or by a new random UUID when there is no legacy value.
     */
    public static void migrateLegacySettings(Context context)
    {
        String aid = context.getResources().getString(R.string.prefs_name);

        SharedPreferences aidPrefs = context.getSharedPreferences(aid, 0);

        // The block below runs only when the flag is absent or stored as false; either case counts
        // as not yet migrated.
        if (aidPrefs.contains("DSJFKSJDFKLPUX") && aidPrefs.getBoolean("DSJFKSJDFKLPUX", false) == true)
        {
            // migration flag exists and is true.
        }
        else
        {
            // migrated settings do not exist!

            // copy the legacy settings to their new keys and set the migration flag.
            SharedPreferences.Editor localEditor = aidPrefs.edit();

            // Each legacy value carries over unchanged when present. For example, a stored
            // "stationid" of "abc" becomes the value under the new key. When it is missing, a new
            // random UUID string is stored instead.
            String tmpG = aidPrefs.getString("stationid", UUID.randomUUID().toString());
            localEditor.putString("hasdkjfhkajshesbc", tmpG);

            tmpG = aidPrefs.getString("readerid", UUID.randomUUID().toString());
            localEditor.putString("dfkhsdfjhKJHCV", tmpG);

            // The fallback description is the manufacturer, model and Android release joined by
            // single spaces, for example "Acme X1 13". It uses the same format as
            // getReaderDescription.
            tmpG = aidPrefs.getString("readerdescription", Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
            localEditor.putString("JLJALKSJDghop", tmpG);

            tmpG = aidPrefs.getString("userdata", UUID.randomUUID().toString());
            localEditor.putString("lkqejfqjfjuivba", tmpG);

            tmpG = aidPrefs.getString("cipherpwd", UUID.randomUUID().toString());
            localEditor.putString("WJEFJEFPJPOIUDS", tmpG);

            // The removals go into the same editor as the puts, so on commit the old keys
            // disappear in the same write that stores the new ones.
            localEditor.remove("stationid");
            localEditor.remove("readerid");
            localEditor.remove("readerdescription");
            localEditor.remove("userdata");
            localEditor.remove("cipherpwd");

            // The flag is written in the same commit as the moved values. If that commit never
            // happens, neither the values nor the flag are saved, and the next call runs the
            // migration again.
            localEditor.putBoolean("DSJFKSJDFKLPUX", true);
            localEditor.commit();
        }
    }

    /**
     * Returns the value under "WJEFJEFPJPOIUDS". On the first call with no value, it stores a
     * random UUID string, and every later call returns that same string until the key is removed.
     * The migration writes the same key, so the legacy value wins if the migration runs later.
     */
    public static String getCipherPassword(Context context)
    {
        SharedPreferences aidPrefs = context.getSharedPreferences(context.getResources().getString(R.string.prefs_name), 0);

        if (!aidPrefs.contains("WJEFJEFPJPOIUDS"))
        {
            SharedPreferences.Editor localEditor = aidPrefs.edit();
            String tmpG = UUID.randomUUID().toString();
            localEditor.putString("WJEFJEFPJPOIUDS", tmpG);
            localEditor.commit();
        }

        // Read back after the commit, so the null default is reached only if the key is gone when
        // read.
        return aidPrefs.getString("WJEFJEFPJPOIUDS", null);
    }

    /**
     * Returns the value under "lkqejfqjfjuivba", creating and storing a random UUID string on
     * first use. The value then stays stable across calls.
     */
    public static String getUserDataId(Context context)
    {
        SharedPreferences aidPrefs = context.getSharedPreferences(context.getResources().getString(R.string.prefs_name), 0);

        if (!aidPrefs.contains("lkqejfqjfjuivba"))
        {
            SharedPreferences.Editor localEditor = aidPrefs.edit();
            // Calling toString on a String returns the same string, so the stored value is the
            // plain UUID text.
            String tmpG = UUID.randomUUID().toString().toString();
            localEditor.putString("lkqejfqjfjuivba", tmpG);
            localEditor.commit();
        }

        return aidPrefs.getString("lkqejfqjfjuivba", null);
    }

    /**
     * The device description is captured once, when the key is first missing. Later OS updates do
     * not change the stored text unless the key is cleared.
     */
    public static String getReaderDescription(Context context)
    {
        SharedPreferences aidPrefs = context.getSharedPreferences(context.getResources().getString(R.string.prefs_name), 0);

        if (!aidPrefs.contains("JLJALKSJDghop"))
        {
            SharedPreferences.Editor localEditor = aidPrefs.edit();
            String tmpG =  (Build.MANUFACTURER + " "  + Build.MODEL + " "  + Build.VERSION.RELEASE).toString();
            localEditor.putString("JLJALKSJDghop", tmpG);
            localEditor.commit();
        }

        return aidPrefs.getString("JLJALKSJDghop", null);
    }

    /**
     * Returns the value under "dfkhsdfjhKJHCV". The first call stores a random UUID string and
     * later calls return it unchanged.
     */
    public static String getReaderId(Context context)
    {
        SharedPreferences aidPrefs = context.getSharedPreferences(context.getResources().getString(R.string.prefs_name), 0);

        if (!aidPrefs.contains("dfkhsdfjhKJHCV"))
        {
            SharedPreferences.Editor localEditor = aidPrefs.edit();
            String tmpG = UUID.randomUUID().toString();
            localEditor.putString("dfkhsdfjhKJHCV", tmpG);
            localEditor.commit();
        }

        return aidPrefs.getString("dfkhsdfjhKJHCV", null);
    }

    /**
     * Returns the value under "hasdkjfhkajshesbc". The first call stores a random UUID string,
     * which the migration may later replace.
     */
    public static String getStationId(Context context)
    {
        SharedPreferences aidPrefs = context.getSharedPreferences(context.getResources().getString(R.string.prefs_name), 0);

        if (!aidPrefs.contains("hasdkjfhkajshesbc"))
        {
            SharedPreferences.Editor localEditor = aidPrefs.edit();
            String tmpG = UUID.randomUUID().toString();
            localEditor.putString("hasdkjfhkajshesbc", tmpG);
            localEditor.commit();
        }

        return aidPrefs.getString("hasdkjfhkajshesbc", null);
    }

    /**
     * Rebuilds the team list from its Base64-serialized string. A null result from the serializer
     * becomes an empty list. A read or class-loading failure is printed and returns null, so
     * callers must handle both an empty list and null.
     */
    public static List<SwipeEvent> getCurrentTeam(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);

        List<SwipeEvent> thisList = null;

        try
        {
            // The cast to List<SwipeEvent> is unchecked, so an element of another type is not
            // detected here; it only fails later, when that element is used as a SwipeEvent.
            thisList = (List<SwipeEvent>)Base64Serializer.deserialize(prefs.getString("currentteam", null));
            if (thisList == null)
            {
                return new ArrayList<SwipeEvent>();
            }
            else
            {
                return thisList;
            }
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
        catch (ClassNotFoundException ce)
        {
            ce.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null until setCurrentControllerSerialNumber has stored a value.
     */
    public static String getCurrentControllerSerialNumber(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);

        return prefs.getString("currentcontrollerserialnumber", null);

    }

    public static long getCurrentTimeMillis()
    {
        // Converting through Calendar and Date yields epoch milliseconds. The time zone passed in
        // does not change that value, so this matches the system clock.
        return Calendar.getInstance(TimeZone.getDefault()).getTime().getTime();
    }

    public static boolean isInfoLoggingEnabled()
    {
        // Reads the in-memory flag set by setInfoLoggingEnabled; the value is not persisted.
        return infoLoggingEnabled;
    }

    public static void setInfoLoggingEnabled(boolean enabled)
    {
        infoLoggingEnabled = enabled;
    }

    public static long getLastUpdatedOffset()
    {
        // The result is the gap between now and the point DateUtils gives for 14 days back. If
        // both timestamps are in milliseconds, that gap is about 14 × 86,400,000 = 1,209,600,000.
        long gmtTimestamp = DateUtils.getGmtTimestamp();
        DateUtils.getTimestampTwoMinutesAgo();
        return gmtTimestamp - DateUtils.getFutureDaysTimestamp(-14);
    }

    /**
     * The same shape as getLastUpdatedOffset, but measured against DateUtils.getFutureWeeksTimestamp(-4).
     */
    public static long getSwipeMaxAge()
    {
        long gmtTimestamp = DateUtils.getGmtTimestamp();
        DateUtils.getTimestampTenMinutesAgo();
        // Four weeks is 28 days, so with millisecond timestamps the gap is about 28 × 86,400,000 =
        // 2,419,200,000.
        return gmtTimestamp - DateUtils.getFutureWeeksTimestamp(-4);
    }

    /**
     * Reads from a preferences file named "allowteamswipeouts", not the main file.
     * setAllowTeamSwipeouts must write to that same file, and it does. The result is false when
     * nothing is stored.
     */
    public static Boolean getAllowTeamSwipeouts(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("allowteamswipeouts", 0);
        return prefs.getBoolean("allowteamswipeouts", false);
    }

    /**
     * Builds the version name with "SkillGuard" replaced by the stored product name (left as is
     * when no product name is stored), followed by a
     * space and the version code. For example, a version name of "SkillGuard 2.1" with product
     * name "X" and code 45 gives "X 2.1 45". Returns an empty string if the package lookup fails.
     */
    public static String getAppVersion(Context activity)
    {
        String ModifiedAppVersion = "";
        try
        {
            // The version code is turned into text so it can be appended after a space.
            String snr = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionCode);
            String productName = getProductName(activity);
            // String.valueOf turns a null versionName into the text "null". The replacement then
            // runs on that text instead of throwing.
            ModifiedAppVersion = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName).replace("SkillGuard", productName != null ? productName : "SkillGuard") + " " + snr;
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {

        }

        // The result stays the empty string when the package lookup throws NameNotFoundException.
        return ModifiedAppVersion;
    }

    public static String getCscsServiceUrl(Context activity)
    {
        // Returns the stored full service address, or the built-in default address when none has
        // been set. setCscsServiceUrl writes this key with the service path already appended.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        return prefs.getString("cscsurl", "https://mdh1.reader-service.example/v2/RPL.SmartCard.Service.ManagementService_JSON.svc");
    }

    public static String getCscsHost(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        String fullUrl = prefs.getString("cscsurl", "https://mdh1.reader-service.example/v2/RPL.SmartCard.Service.ManagementService_JSON.svc");
        int end = fullUrl.indexOf("/", 8);

        // The stored value always has a path after the host, because setCscsServiceUrl appends one
        // and the default includes one.
        return fullUrl.substring(0, end);
    }

    public static Date getSupervisorDataLastDownloaded(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        // With nothing stored, the default 0 gives a Date at the epoch (time zero), which callers
        // can treat as "never downloaded".
        long trtTime = prefs.getLong("supervisordatalastdownloaded", 0);
        return new Date(trtTime);
    }

    /**
     * Rebuilds the stored render pack from its Base64-serialized string. A failure is printed and
     * returns null. With no value stored, the result is whatever Base64Serializer gives for a null
     * input.
     */
    public static RenderPack getCscsRenderPack(Context activity)
    {
        RenderPack result = null;

        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);

        try
        {
            result = (RenderPack)Base64Serializer.deserialize(prefs.getString("cscsrenderpack", null));
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
        catch (ClassNotFoundException ce)
        {
            ce.printStackTrace();
        }

        return result;
    }

    /**
     * Works the same way as getCscsRenderPack, but for the "skillguardrenderpack" key, which
     * setSkillGuardRenderPack writes.
     */
    public static RenderPack getSkillGuardRenderPack(Context activity)
    {
        RenderPack result = null;

        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);

        try
        {
            result = (RenderPack)Base64Serializer.deserialize(prefs.getString("skillguardrenderpack", null));
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
        catch (ClassNotFoundException ce)
        {
            ce.printStackTrace();
        }

        return result;
    }

    /**
     * Kept in its own preferences file named after the key. The result is false until
     * setFatigueManagementActive stores a value.
     */
    public static Boolean getFatigueManagementActive(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("fatiguemanagementactive", 0);
        return prefs.getBoolean("fatiguemanagementactive", false);
    }

    /**
     * Kept in its own file. The result is -1 when nothing is stored, which tells "not set" apart
     * from a real rest period of zero or more hours.
     */
    public static Integer getFatigueManagementMinRestPeriodInHours(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("fatiguemanagementminrestperiodinhours", 0);
        return prefs.getInt("fatiguemanagementminrestperiodinhours", -1);
    }

    public static String getProductName(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        // Returns null when unset. getAppVersion then keeps the version name's own text.
        return prefs.getString("productname", null);
    }

    public static String getProductNumberName(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        // Returns null until setProductNumberName stores a value.
        return prefs.getString("productnumbername", null);
    }

    /**
     * Each level name lives in a file named the same as its key, separate from the main prefs_name
     * file. The matching setter writes to that same file name.
     */
    public static String getProjectLevelName(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("projectlevelname", 0);
        return prefs.getString("projectlevelname", null);
    }

    /**
     * Kept in its own file; null until setProjectLevelNamePlural runs.
     */
    public static String getProjectLevelNamePlural(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("projectlevelnameplural", 0);
        return prefs.getString("projectlevelnameplural", null);
    }

    /**
     * Kept in its own file; null until setSiteLevelName runs.
     */
    public static String getSiteLevelName(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("sitelevelname", 0);
        return prefs.getString("sitelevelname", null);
    }

    /**
     * Kept in its own file; null until setSiteLevelNamePlural runs.
     */
    public static String getSiteLevelNamePlural(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("sitelevelnameplural", 0);
        return prefs.getString("sitelevelnameplural", null);
    }

    /**
     * Kept in its own file; null until setZoneLevelName runs.
     */
    public static String getZoneLevelName(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("zonelevelname", 0);
        return prefs.getString("zonelevelname", null);
    }

    public static String getCurrentUrl(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        // Returns null until setCurrentUrl stores a value.
        return prefs.getString("currenturl", null);
    }

    /**
     * Reads from the main file under the key "skillsafeaid", which setTorleZoAid writes. Keep the
     * key strings in each getter and setter pair identical, or reads will return null.
     */
    public static String getTorleZoAid(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        return prefs.getString("skillsafeaid", null);
    }

    /**
     * Reads the "skillsafeforcscsaid" key written by setTorleZoForCscsAid; null until set.
     */
    public static String getTorleZoForCscsAid(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        return prefs.getString("skillsafeforcscsaid", null);
    }

    /**
     * Reads the "skillsafemacreadkey" key written by setTorleZoMacReadKey; null until set.
     */
    public static String getTorleZoMacReadKey(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        return prefs.getString("skillsafemacreadkey", null);
    }

    /**
     * Reads the "skillsafesessionreadkey" key written by setTorleZoSessionReadKey; null until set.
     */
    public static String getTorleZoSessionReadKey(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        return prefs.getString("skillsafesessionreadkey", null);
    }

    /**
     * Reads the "skillsafeforcscsmacreadkey" key written by setTorleZoForCscsMacReadKey.
     */
    public static String getTorleZoForCscsMacReadKey(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        return prefs.getString("skillsafeforcscsmacreadkey", null);
    }

    /**
     * Reads the "skillsafeforcscssessionreadkey" key written by setTorleZoForCscsSessionReadKey.
     */
    public static String getTorleZoForCscsSessionReadKey(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        return prefs.getString("skillsafeforcscssessionreadkey", null);
    }

    /**
     * Reads the "cscsmacreadkey" key written by setCscsMacReadKey; null until set.
     */
    public static String getCscsMacReadKey(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        return prefs.getString("cscsmacreadkey", null);
    }

    /**
     * Reads the "cscssessionreadkey" key written by setCscsSessionReadKey; null until set.
     */
    public static String getCscsSessionReadKey(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        return prefs.getString("cscssessionreadkey", null);
    }

    public static String getClientName(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        // Returns null until setClientName stores a value.
        return prefs.getString("clientname", null);
    }

    public static String getStandardColour(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        // Returns the stored colour text as given to setStandardColour; this method does no
        // parsing.
        return prefs.getString("standardcolour", null);
    }

    /**
     * Decodes the Base64 text stored by setIconLarge into bytes, then into a Bitmap. BitmapFactory
     * returns null when the bytes are not a decodable image. Base64.decode throws
     * IllegalArgumentException on malformed text.
     */
    public static Bitmap getIconLarge(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);

        byte[] decodedString = Base64.decode(prefs.getString("iconlarge", null), android.util.Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return decodedByte;
    }

    /**
     * Same decode path as getIconLarge, for the "imagecompetence" key written by
     * setImageCompetence.
     */
    public static Bitmap getImageCompetence(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        byte[] decodedString = Base64.decode(prefs.getString("imagecompetence", null), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return decodedByte;
    }

    /**
     * Same decode path, for the "imagecurrentteam" key written by setImageCurrentTeam.
     */
    public static Bitmap getImageCurrentTeam(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        byte[] decodedString = Base64.decode(prefs.getString("imagecurrentteam", null), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return decodedByte;
    }

    /**
     * Same decode path, for the "imageselectprojects" key written by setImageSelectProjects.
     */
    public static Bitmap getImageSelectProjects(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        byte[] decodedString = Base64.decode(prefs.getString("imageselectprojects", null), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return decodedByte;
    }

    /**
     * Same decode path, for the "imagespotcheck" key written by setImageSpotCheck.
     */
    public static Bitmap getImageSpotCheck(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        byte[] decodedString = Base64.decode(prefs.getString("imagespotcheck", null), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return decodedByte;
    }

    /**
     * Same decode path, for the "imageswipein" key written by setImageSwipeIn.
     */
    public static Bitmap getImageSwipeIn(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        byte[] decodedString = Base64.decode(prefs.getString("imageswipein", null), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return decodedByte;
    }

    /**
     * Same decode path, for the "imageswipeout" key written by setImageSwipeOut.
     */
    public static Bitmap getImageSwipeOut(Context activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        byte[] decodedString = Base64.decode(prefs.getString("imageswipeout", null), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return decodedByte;
    }

    /**
     * Every setter below follows this pattern: put, commit() synchronously, then read the key
     * back. commit() blocks the calling thread until the write finishes, which is what lets the
     * read-back see the new value.
     */
    public static String setCurrentControllerSerialNumber(Context app, String newSerialNumber)
    {
        SharedPreferences aidPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = aidPrefs.edit();
        prefsEditor.putString("currentcontrollerserialnumber", newSerialNumber);
        prefsEditor.commit();

        return aidPrefs.getString("currentcontrollerserialnumber", null);
    }

    /**
     * Serializes the list, stores it, and returns a list rebuilt from the stored string rather
     * than the argument. If serialization throws, nothing new is put, the commit leaves the old
     * team in place, and the old team is returned.
     */
    public static List<SwipeEvent> setCurrentTeam(Context app, List<SwipeEvent> newteam)
    {
        SharedPreferences aidPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        List<SwipeEvent> thisList = null;
        SharedPreferences.Editor prefsEditor = aidPrefs.edit();

        try
        {
            // The cast to Serializable throws ClassCastException when the list's class is not
            // Serializable; ArrayList is.
            prefsEditor.putString("currentteam", Base64Serializer.serialize((Serializable) newteam));
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }

        prefsEditor.commit();

        try
        {
            // Reading back shows exactly what a later getCurrentTeam call will see, with the same
            // empty-list and null cases.
            thisList = (List<SwipeEvent>)Base64Serializer.deserialize(aidPrefs.getString("currentteam", null));
            if (thisList == null)
            {
                return new ArrayList<SwipeEvent>();
            }
            else
            {
                return thisList;
            }
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
        catch (ClassNotFoundException ce)
        {
            ce.printStackTrace();
        }

        return null;
    }

    /**
     * Stores the URL exactly as given, unlike setCscsServiceUrl, which appends a path.
     */
    public static String setCurrentUrl(Context app, String newUrl)
    {
        SharedPreferences aidPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = aidPrefs.edit();
        prefsEditor.putString("currenturl", newUrl);
        prefsEditor.commit();

        return aidPrefs.getString("currenturl", null);
    }

    /**
     * Writes the same "skillsafeaid" key that getTorleZoAid reads.
     */
    public static String setTorleZoAid(Context app, String newAid)
    {
        SharedPreferences aidPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = aidPrefs.edit();
        prefsEditor.putString("skillsafeaid", newAid);
        prefsEditor.commit();

        return aidPrefs.getString("skillsafeaid", null);
    }

    /**
     * Writes "skillsafeforcscsaid", which getTorleZoForCscsAid reads.
     */
    public static String setTorleZoForCscsAid(Context app, String newAid)
    {
        SharedPreferences aidPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = aidPrefs.edit();
        prefsEditor.putString("skillsafeforcscsaid", newAid);
        prefsEditor.commit();

        return aidPrefs.getString("skillsafeforcscsaid", null);
    }

    /**
     * Stores the key text as given; this class does no validation or transformation.
     */
    public static String setTorleZoMacReadKey(Context app, String newMacKey)
    {
        SharedPreferences keyPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = keyPrefs.edit();
        prefsEditor.putString("skillsafemacreadkey", newMacKey);
        prefsEditor.commit();

        return keyPrefs.getString("skillsafemacreadkey", null);
    }

    /**
     * Writes "skillsafesessionreadkey", which getTorleZoSessionReadKey reads.
     */
    public static String setTorleZoSessionReadKey(Context app, String newSessionKey)
    {
        SharedPreferences keyPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = keyPrefs.edit();
        prefsEditor.putString("skillsafesessionreadkey", newSessionKey);
        prefsEditor.commit();

        return keyPrefs.getString("skillsafesessionreadkey", null);
    }

    /**
     * Writes "skillsafeforcscsmacreadkey", which getTorleZoForCscsMacReadKey reads.
     */
    public static String setTorleZoForCscsMacReadKey(Context app, String newMacKey)
    {
        SharedPreferences keyPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = keyPrefs.edit();
        prefsEditor.putString("skillsafeforcscsmacreadkey", newMacKey);
        prefsEditor.commit();

        return keyPrefs.getString("skillsafeforcscsmacreadkey", null);
    }

    /**
     * Writes "skillsafeforcscssessionreadkey", which getTorleZoForCscsSessionReadKey reads.
     */
    public static String setTorleZoForCscsSessionReadKey(Context app, String newSessionKey)
    {
        SharedPreferences keyPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = keyPrefs.edit();
        prefsEditor.putString("skillsafeforcscssessionreadkey", newSessionKey);
        prefsEditor.commit();

        return keyPrefs.getString("skillsafeforcscssessionreadkey", null);
    }

    /**
     * Writes "cscsmacreadkey", which getCscsMacReadKey reads.
     */
    public static String setCscsMacReadKey(Context app, String newMacKey)
    {
        SharedPreferences keyPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = keyPrefs.edit();
        prefsEditor.putString("cscsmacreadkey", newMacKey);
        prefsEditor.commit();

        return keyPrefs.getString("cscsmacreadkey", null);
    }

    /**
     * Writes "cscssessionreadkey", which getCscsSessionReadKey reads.
     */
    public static String setCscsSessionReadKey(Context app, String newSessionKey)
    {
        SharedPreferences keyPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = keyPrefs.edit();
        prefsEditor.putString("cscssessionreadkey", newSessionKey);
        prefsEditor.commit();

        return keyPrefs.getString("cscssessionreadkey", null);
    }

    /**
     * Stores the card types as one string under "skillsafecardtypes"; any list format inside it is
     * left to the caller.
     */
    public static String setTorleZoCardTypes(Context app, String newCardTypes)
    {
        SharedPreferences cardPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = cardPrefs.edit();
        prefsEditor.putString("skillsafecardtypes", newCardTypes);
        prefsEditor.commit();

        return cardPrefs.getString("skillsafecardtypes", null);
    }

    /**
     * Stores the card types as one string under "cscscardtypes", in the main file.
     */
    public static String setCscsCardTypes(Context app, String newCardTypes)
    {
        SharedPreferences cardPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = cardPrefs.edit();
        prefsEditor.putString("cscscardtypes", newCardTypes);
        prefsEditor.commit();

        return cardPrefs.getString("cscscardtypes", null);
    }

    /**
     * Writes "clientname", which getClientName reads.
     */
    public static String setClientName(Context app, String newClientName)
    {
        SharedPreferences aidPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = aidPrefs.edit();
        prefsEditor.putString("clientname", newClientName);
        prefsEditor.commit();

        return aidPrefs.getString("clientname", null);
    }

    /**
     * Writes "productname". After this, getAppVersion uses the new name in its replacement.
     */
    public static String setProductName(Context app, String newProductName)
    {
        SharedPreferences nmPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = nmPrefs.edit();
        prefsEditor.putString("productname", newProductName);
        prefsEditor.commit();

        return nmPrefs.getString("productname", null);
    }

    /**
     * Writes "productnumbername", which getProductNumberName reads.
     */
    public static String setProductNumberName(Context app, String newProductNumberName)
    {
        SharedPreferences nmPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = nmPrefs.edit();
        prefsEditor.putString("productnumbername", newProductNumberName);
        prefsEditor.commit();

        return nmPrefs.getString("productnumbername", null);
    }

    /**
     * Uses the file named "projectlevelname", matching getProjectLevelName; writing it to the main
     * file would hide it from that getter.
     */
    public static String setProjectLevelName(Context app, String newProjectLevelName)
    {
        SharedPreferences plnPrefs = app.getSharedPreferences("projectlevelname", 0);
        SharedPreferences.Editor prefsEditor = plnPrefs.edit();
        prefsEditor.putString("projectlevelname", newProjectLevelName);
        prefsEditor.commit();

        return plnPrefs.getString("projectlevelname", null);
    }

    /**
     * Uses the file named "projectlevelnameplural", matching its getter.
     */
    public static String setProjectLevelNamePlural(Context app, String newProjectLevelNamePlural)
    {
        SharedPreferences plnpPrefs = app.getSharedPreferences("projectlevelnameplural", 0);
        SharedPreferences.Editor prefsEditor = plnpPrefs.edit();
        prefsEditor.putString("projectlevelnameplural", newProjectLevelNamePlural);
        prefsEditor.commit();

        return plnpPrefs.getString("projectlevelnameplural", null);
    }

    /**
     * Uses the file named "sitelevelname", matching getSiteLevelName.
     */
    public static String setSiteLevelName(Context app, String newSiteLevelName)
    {
        SharedPreferences slnPrefs = app.getSharedPreferences("sitelevelname", 0);
        SharedPreferences.Editor prefsEditor = slnPrefs.edit();
        prefsEditor.putString("sitelevelname", newSiteLevelName);
        prefsEditor.commit();

        return slnPrefs.getString("sitelevelname", null);
    }

    /**
     * Uses the file named "sitelevelnameplural", matching getSiteLevelNamePlural.
     */
    public static String setSiteLevelNamePlural(Context app, String newSiteLevelNamePlural)
    {
        SharedPreferences slnPrefs = app.getSharedPreferences("sitelevelnameplural", 0);
        SharedPreferences.Editor prefsEditor = slnPrefs.edit();
        prefsEditor.putString("sitelevelnameplural", newSiteLevelNamePlural);
        prefsEditor.commit();

        return slnPrefs.getString("sitelevelnameplural", null);
    }

    /**
     * Uses the file named "zonelevelname", matching getZoneLevelName.
     */
    public static String setZoneLevelName(Context app, String newZoneLevelName)
    {
        SharedPreferences zlnPrefs = app.getSharedPreferences("zonelevelname", 0);
        SharedPreferences.Editor prefsEditor = zlnPrefs.edit();
        prefsEditor.putString("zonelevelname", newZoneLevelName);
        prefsEditor.commit();

        return zlnPrefs.getString("zonelevelname", null);
    }

    /**
     * Stores the plural zone name in its own file named after the key.
     */
    public static String setZoneLevelNamePlural(Context app, String newZoneLevelNamePlural)
    {
        SharedPreferences zlnpPrefs = app.getSharedPreferences("zonelevelnameplural", 0);
        SharedPreferences.Editor prefsEditor = zlnpPrefs.edit();
        prefsEditor.putString("zonelevelnameplural", newZoneLevelNamePlural);
        prefsEditor.commit();

        return zlnpPrefs.getString("zonelevelnameplural", null);
    }

    /**
     * The argument is the base address; the fixed service path is appended with a leading slash. A
     * base that ends in a slash therefore produces a double slash. getCscsHost later cuts the
     * stored value back to scheme and host.
     */
    public static String setCscsServiceUrl(Context app, String cscsServiceDomainUrl)
    {
        SharedPreferences urlPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = urlPrefs.edit();
        prefsEditor.putString("cscsurl", cscsServiceDomainUrl + "/RPL.SmartCard.Service.ManagementService_JSON.svc");
        prefsEditor.commit();

        return urlPrefs.getString("cscsurl", null);
    }

    /**
     * Writes "standardcolour", which getStandardColour returns unchanged.
     */
    public static String setStandardColour(Context app, String standardColour)
    {
        SharedPreferences colourPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = colourPrefs.edit();
        prefsEditor.putString("standardcolour", standardColour);
        prefsEditor.commit();

        return colourPrefs.getString("standardcolour", null);
    }

    /**
     * Stores the Base64 text first, then decodes the stored copy into a Bitmap. If decoding fails,
     * the text stays stored. Malformed Base64 throws after the commit, and undecodable image bytes
     * make this return null.
     */
    public static Bitmap setIconLarge(Context app, String iconDataBase64EncodedString)
    {
        SharedPreferences iconPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = iconPrefs.edit();
        prefsEditor.putString("iconlarge", iconDataBase64EncodedString);
        prefsEditor.commit();
        String stringIconBase64 = iconPrefs.getString("iconlarge", null);
        byte[] decodedString = Base64.decode(stringIconBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Same store-then-decode steps as setIconLarge, for the "iconmedium" key.
     */
    public static Bitmap setIconMedium(Context app, String iconDataBase64EncodedString)
    {
        SharedPreferences iconPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = iconPrefs.edit();
        prefsEditor.putString("iconmedium", iconDataBase64EncodedString);
        prefsEditor.commit();

        String stringIconBase64 = iconPrefs.getString("iconmedium", null);
        byte[] decodedString = Base64.decode(stringIconBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Same store-then-decode steps, for the "iconsmall" key.
     */
    public static Bitmap setIconSmall(Context app, String iconDataBase64EncodedString)
    {
        SharedPreferences iconPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = iconPrefs.edit();
        prefsEditor.putString("iconsmall", iconDataBase64EncodedString);
        prefsEditor.commit();
        String stringIconBase64 = iconPrefs.getString("iconsmall", null);
        byte[] decodedString = Base64.decode(stringIconBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Stores under "imagecompetence", which getImageCompetence decodes later, and returns the
     * Bitmap decoded now.
     */
    public static Bitmap setImageCompetence(Context app, String competenceDataBase64EncodedString)
    {
        SharedPreferences ccPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = ccPrefs.edit();
        prefsEditor.putString("imagecompetence", competenceDataBase64EncodedString);
        prefsEditor.commit();

        String stringCompetenceBase64 = ccPrefs.getString("imagecompetence", null);
        byte[] decodedString = Base64.decode(stringCompetenceBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Stores under "imagecardfront" and returns the decoded Bitmap, or null when the bytes are not
     * an image.
     */
    public static Bitmap setImageCardFront(Context app, String imageCardFrontDataBase64EncodedString)
    {
        SharedPreferences ccPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = ccPrefs.edit();
        prefsEditor.putString("imagecardfront", imageCardFrontDataBase64EncodedString);
        prefsEditor.commit();

        String stringCardFrontBase64 = ccPrefs.getString("imagecardfront", null);
        byte[] decodedString = Base64.decode(stringCardFrontBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Stores under "imagecurrentteam", which getImageCurrentTeam decodes later.
     */
    public static Bitmap setImageCurrentTeam(Context app, String currentTeamDataBase64EncodedString)
    {
        SharedPreferences ccPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = ccPrefs.edit();
        prefsEditor.putString("imagecurrentteam", currentTeamDataBase64EncodedString);
        prefsEditor.commit();

        String stringCurrentTeamBase64 = ccPrefs.getString("imagecurrentteam", null);
        byte[] decodedString = Base64.decode(stringCurrentTeamBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Stores under "imageexamplecardfront" and returns the decoded Bitmap.
     */
    public static Bitmap setImageExampleCardFront(Context app, String exampleCardFrontDataBase64EncodedString)
    {
        SharedPreferences ccPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = ccPrefs.edit();
        prefsEditor.putString("imageexamplecardfront", exampleCardFrontDataBase64EncodedString);
        prefsEditor.commit();

        String stringExampleCardFrontBase64 = ccPrefs.getString("imageexamplecardfront", null);
        byte[] decodedString = Base64.decode(stringExampleCardFrontBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Stores under "imageselectprojects", which getImageSelectProjects decodes later.
     */
    public static Bitmap setImageSelectProjects(Context app, String selectProjectsDataBase64EncodedString)
    {
        SharedPreferences ccPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = ccPrefs.edit();
        prefsEditor.putString("imageselectprojects", selectProjectsDataBase64EncodedString);
        prefsEditor.commit();

        String stringSelectProjectsBase64 = ccPrefs.getString("imageselectprojects", null);
        byte[] decodedString = Base64.decode(stringSelectProjectsBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Stores under "imagespotcheck", which getImageSpotCheck decodes later.
     */
    public static Bitmap setImageSpotCheck(Context app, String spotCheckDataBase64EncodedString)
    {
        SharedPreferences ccPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = ccPrefs.edit();
        prefsEditor.putString("imagespotcheck", spotCheckDataBase64EncodedString);
        prefsEditor.commit();

        String stringSpotCheckBase64 = ccPrefs.getString("imagespotcheck", null);
        byte[] decodedString = Base64.decode(stringSpotCheckBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Stores under "imageswipein", which getImageSwipeIn decodes later.
     */
    public static Bitmap setImageSwipeIn(Context app, String swipeInDataBase64EncodedString)
    {
        SharedPreferences ccPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = ccPrefs.edit();
        prefsEditor.putString("imageswipein", swipeInDataBase64EncodedString);
        prefsEditor.commit();

        String stringSwipeInBase64 = ccPrefs.getString("imageswipein", null);
        byte[] decodedString = Base64.decode(stringSwipeInBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Stores under "imageswipeout", which getImageSwipeOut decodes later.
     */
    public static Bitmap setImageSwipeOut(Context app, String swipeOutDataBase64EncodedString)
    {
        SharedPreferences ccPrefs = app.getSharedPreferences(app.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = ccPrefs.edit();
        prefsEditor.putString("imageswipeout", swipeOutDataBase64EncodedString);
        prefsEditor.commit();

        String stringSwipeOutBase64 = ccPrefs.getString("imageswipeout", null);
        byte[] decodedString = Base64.decode(stringSwipeOutBase64, android.util.Base64.DEFAULT);

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    public static Boolean setAllowTeamSwipeouts(Context activity, Boolean teamSwipeoutsAllowed)
    {
        SharedPreferences prefs = activity.getSharedPreferences("allowteamswipeouts", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // putBoolean takes a primitive, so a null argument throws NullPointerException during
        // unboxing, before anything is stored.
        prefsEditor.putBoolean("allowteamswipeouts", teamSwipeoutsAllowed);
        prefsEditor.commit();

        return prefs.getBoolean("allowteamswipeouts", false);
    }

    public static Date setSupervisorDataLastDownloaded(Context activity, Date dateLastDownloaded)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Stored as epoch milliseconds from Date.getTime(); a null date throws here, before the
        // commit.
        prefsEditor.putLong("supervisordatalastdownloaded", dateLastDownloaded.getTime());
        prefsEditor.commit();
        long trtTime = prefs.getLong("supervisordatalastdownloaded", 0);
        return new Date(trtTime);
    }

    /**
     * Serializes the render pack into the main file and returns an object rebuilt from the stored
     * string. If serialization throws, the previous value is kept and rebuilt instead. A failed
     * rebuild is printed and returns null.
     */
    public static RenderPack setCscsRenderPack(Context activity, RenderPack renderPack)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        try
        {
            prefsEditor.putString("cscsrenderpack", Base64Serializer.serialize(renderPack));
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }

        prefsEditor.commit();

        try
        {
            return (RenderPack)Base64Serializer.deserialize(prefs.getString("cscsrenderpack", null));
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
        catch (ClassNotFoundException ce)
        {
            ce.printStackTrace();
        }

        return null;
    }

    /**
     * Same flow as setCscsRenderPack, for the "skillguardrenderpack" key.
     */
    public static RenderPack setSkillGuardRenderPack(Context activity, RenderPack renderPack)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        try
        {
            prefsEditor.putString("skillguardrenderpack", Base64Serializer.serialize(renderPack));
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }

        prefsEditor.commit();

        try
        {
            return (RenderPack)Base64Serializer.deserialize(prefs.getString("skillguardrenderpack", null));
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
        catch (ClassNotFoundException ce)
        {
            ce.printStackTrace();
        }

        return null;
    }

    public static Boolean setFatigueManagementActive(Context activity, Boolean canFatigueManageSetting)
    {
        SharedPreferences prefs = activity.getSharedPreferences("fatiguemanagementactive", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Kept in its own "fatiguemanagementactive" file. A null Boolean throws while unboxing,
        // before the commit.
        prefsEditor.putBoolean("fatiguemanagementactive", canFatigueManageSetting);
        prefsEditor.commit();

        return prefs.getBoolean("fatiguemanagementactive", false);
    }

    public static Integer setFatigueManagementMinRestPeriodInHours(Context activity, Integer fatigueManagementMinRestPeriodInHoursSetting)
    {
        SharedPreferences prefs = activity.getSharedPreferences("fatiguemanagementminrestperiodinhours", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Unboxed to an int, so null throws here. Storing -1 cannot be told apart from "not set",
        // because the getter uses -1 as its default.
        prefsEditor.putInt("fatiguemanagementminrestperiodinhours", fatigueManagementMinRestPeriodInHoursSetting);
        prefsEditor.commit();

        return prefs.getInt("fatiguemanagementminrestperiodinhours", -1);
    }
}
