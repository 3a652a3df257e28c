/*
 * Provides timestamp helpers relative to now, a dd/MM/yyyy display format, a days, hours and
 * minutes duration text and a strict date validator. Timestamps are epoch milliseconds, so the
 * zone given to each Calendar only affects field arithmetic and formatting.
 */
package rpl.torlezo.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
  public static long getGmtTimestamp() {
    // Epoch milliseconds do not depend on the zone, so this is simply the current time in
    // milliseconds.
    return Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTime().getTime();
  }

  public static long getTimestampTenMinutesAgo() {
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

    calendar.add(Calendar.MINUTE, -10);

    return calendar.getTime().getTime();
  }

  public static long getTimestampTwoMinutesAgo() {
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

    calendar.add(Calendar.MINUTE, -2);

    return calendar.getTime().getTime();
  }

  public static long getFutureDaysTimestamp(int futureDays) {
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

    // Calendar.add carries into larger fields, so adding days can cross a month or year boundary;
    // a negative count moves into the past.
    calendar.add(Calendar.DAY_OF_YEAR, futureDays);

    return calendar.getTime().getTime();
  }

  public static long getFutureWeeksTimestamp(int futureWeeks) {
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

    calendar.add(Calendar.WEEK_OF_YEAR, futureWeeks);

    return calendar.getTime().getTime();
  }

  /**
   * Joins the nonzero parts with commas and drops zero or negative units: (1, 2, 0) gives "1 day,
   * 2 hours", and all zeros give an empty string.
   */
  private static String formatDuration(int days, int hours, int minutes) {
    Boolean hasDays = false;
    Boolean hasHours = false;

    String result = "";

    if (days == 1) {
      result = days + " day";
      hasDays = true;
    } else if (days > 1) {
      result = days + " days";
      hasDays = true;
    }

    if (hours == 1) {
      if (hasDays) result += ", ";

      result += hours + " hour";

      hasHours = true;
    } else if (hours > 1) {
      if (hasDays) result += ", ";

      result += hours + " hours";

      hasHours = true;
    }

    if (minutes == 1) {
      if (hasDays || hasHours) result += ", ";

      result += minutes + " minute";
    } else if (minutes > 1) {
      if (hasDays || hasHours) result += ", ";

      result += minutes + " minutes";
    }

    return result;

  }

  public static String formatTimestamp(long timestamp) {
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

    calendar.setTimeInMillis(timestamp);

    return (String)DateFormat.format("dd/MM/yyyy kk:mm:ss", calendar);
  }

  public static String formatMinutes(Integer minutes){
    // Integer division does the split. For example, 1500 minutes gives 1500/24/60 = 1 day,
    // 1500/60%24 = 1 hour and 1500%60 = 0, which yields "1 day, 1 hour". A null argument throws on
    // unboxing.
    return formatDuration((int)Math.floor( minutes / 24 / 60), (int)Math.floor( minutes / 60 % 24), (int)Math.floor( minutes % 60));
  }

  public static boolean isValidDate(String date) {
    boolean valid = false;

    // Null or blank input returns false without any parsing.
    if (date != null && !date.trim().equals("")) {
      try {
        String dateStr = date.trim();

        // Insert separators into compact dates such as ddMMyyyy
        if (dateStr.indexOf("/") == -1 && dateStr.length() >= 6)
          dateStr = dateStr.substring(0, 2) + "/" + dateStr.substring(2, 4) + "/" + dateStr.substring(4);
        if (dateStr.length() >= 6 && dateStr.length() > 10) {
        }

        // Strict parsing: out-of-range days or months such as 32/13/2020 are rejected as
        // invalid.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setLenient(false);

        // parse reads only a leading date, so text after the year is ignored rather than rejected.
        Date dateValue = format.parse(dateStr);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        dateStr = sdf.format(dateValue);

        // Reached only when parsing succeeds; any exception leaves valid false.
        valid = true;
      } catch (Exception ex) {
      }
    }

    return valid;
  }
}
