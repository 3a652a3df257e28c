/*
 * Appends timestamped lines to per-day text files in a "logging" folder on external storage, one
 * file per log name per day. log builds a comma-separated line of time, log name, level, status
 * and text. writeLog then checks that storage is mounted writable, deletes that log name's files
 * whose names contain none of the last three dates, and appends the line to today's file. Write
 * failures are printed and not rethrown.
 */
package rpl.torlezo.util;

import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class FileLogger {
  public enum LogLevel {
    INFORMATION, ERROR
  }

  private static void writeLog(final String logName, String logLine) {
    String state = Environment.getExternalStorageState();

    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;

    // Only MEDIA_MOUNTED permits writing; read-only, removed and every other state drop the line
    // silently.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else if (Environment.MEDIA_REMOVED.equals(state)) {
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    } else {
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }

    if (mExternalStorageAvailable == true
        && mExternalStorageWriteable == true) {
      File independent_storage = new File(Environment
          .getExternalStorageDirectory(), "logging");

      if (!independent_storage.exists())
        independent_storage.mkdirs();

      // Select log files of this log name older than the last three days for deletion
      File[] obsoleteFiles = independent_storage
          .listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
              boolean result = false;
              Calendar cal = Calendar.getInstance(TimeZone.getDefault());

              // Lower-casing both sides lets files created with the _LOG.txt suffix match
              // regardless of case.
              name = name.toLowerCase();

              // The text after the first underscore must equal the log name plus _log.txt. For log
              // name Sync, "<date>_Sync_LOG.txt" leaves "sync_log.txt" and matches, while
              // "<date>_SyncX_LOG.txt" does not.
              if (name.endsWith(".txt")
                  && name.substring(name.indexOf('_') + 1).equals(logName.toLowerCase() + "_log.txt")) {
                result = true;

                // filename should not contain current date
                if (name.contains(DateFormat.format("ddMMyyyy", cal))) {
                  result = false;
                }

                // Stepping cal back one day at a time keeps today's, yesterday's and the previous
                // day's files.
                cal.add(Calendar.DAY_OF_YEAR, -1);

                // filename should not contain yesterday date
                if (name.contains(DateFormat.format("ddMMyyyy", cal))) {
                  result = false;
                }

                cal.add(Calendar.DAY_OF_YEAR, -1);

                // filename should not contain the day previous of yesterday
                if (name.contains(DateFormat.format("ddMMyyyy", cal))) {
                  result = false;
                }
              }

              return result;
            }
          });

      // listFiles returns null when the directory cannot be read, and the loop is then skipped.
      if (obsoleteFiles != null)
        for (File obsoleteFile : obsoleteFiles)
          obsoleteFile.delete();

      // The default zone is used here as in the filter, so today's file is never one selected for
      // deletion.
      String today = (String) DateFormat.format("ddMMyyyy", Calendar
          .getInstance(TimeZone.getDefault()));
      String filename = today + "_" + logName + "_LOG.txt"; // The filename
      File txt_file = new File(independent_storage, filename);

      try {
        // Opened in append mode, so each call adds to today's file.
        FileOutputStream out = new FileOutputStream(txt_file
            .getAbsolutePath(), true);

        // log a string line

        OutputStreamWriter outStream = new OutputStreamWriter(out);

        // Each entry is wrapped in newlines, leaving a blank line between consecutive entries.
        outStream.append("\n" + logLine + "\n");
        outStream.flush();
        outStream.close();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public static void log(String logName, String status, String text, LogLevel level) {
    // format log line
    StringBuilder logLine = new StringBuilder();

    Calendar currentGMTDate = Calendar.getInstance(TimeZone.getDefault());
    currentGMTDate.getTime();

    // getGmtTimestamp gives the current epoch milliseconds, and formatTimestamp renders them in
    // the default zone, so the printed time is local time.
    String formattedLog = DateUtils.formatTimestamp(DateUtils.getGmtTimestamp());

    logLine.append(formattedLog);
    logLine.append(",");
    logLine.append(logName);
    logLine.append(",");
    // A level that is neither value, including null, adds no level column.
    if (level == LogLevel.ERROR) {
      logLine.append("Error");
      logLine.append(",");
    } else if (level == LogLevel.INFORMATION) {
      logLine.append("Information");
      logLine.append(",");
    }


    logLine.append(status);
    logLine.append(",");
    logLine.append(text);

    writeLog(logName, logLine.toString());
  }
}
