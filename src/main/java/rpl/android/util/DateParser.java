package rpl.android.util;

import java.util.Date;

public class DateParser {
    // Parses the milliseconds between "(" and ")", dropping any "+offset" or "-offset" part
    public static Date parseDate(String date) {
        if (date != null) {
            // Input without both parentheses throws, as do non-digit contents.
            long time = Long.valueOf(date.substring(date.indexOf("(") + 1, date.indexOf(")")).split("(?<=\\d)[+-]")[0]);
            return new Date(time);
        }
        return null;
    }
}
