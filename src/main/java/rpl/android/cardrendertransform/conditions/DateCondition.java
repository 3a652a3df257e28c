/*
 * Compares a scanned date field against a fixed or today-relative date using =, <, >, <= or >=,
 * written as "d", the operator, a colon and the date. IAmCondition parses that text into an
 * operator and a Date, trying a "dd-MMM-yyyy" date first and then "today" with an optional day
 * offset. Meets reads the field and parses it as a full date or, failing that, as a month name and
 * year. It then compares the dateMatches result with the assertion flag, so the negated form
 * inverts it.
 */
package rpl.android.cardrendertransform.conditions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DateCondition implements IConditionMeets {

    private Boolean assertCondition;
    private Date date;
    private String fieldName;
    private String operator;

    public DateCondition(String fieldName, Date date, String operator,
            Boolean assertCondition) {
        this.fieldName = fieldName;
        this.date = date;
        this.operator = operator;
        this.assertCondition = assertCondition;
    }

    public static IConditionMeets IAmCondition(String fieldName, String testParts,
            Boolean assertCondition) {
        // Eight characters is the shortest accepted text, as in "d=:today"; anything shorter, or
        // null, is not a date condition.
        if (testParts == null || testParts.length() < 8) {
            return null;
        }
        if ((testParts.startsWith("d=:") || testParts.startsWith("d>:") || testParts
                .startsWith("d<:")) || (testParts.startsWith("d<=:") || testParts
                .startsWith("d>=:"))) {
            // A colon at index 2 marks a one-character operator: "d>:01-Jan-2020" gives ">" and
            // takes the date from index 3, while "d>=:01-Jan-2020" gives ">=" and takes the date
            // from index 4.
            String operator = testParts
                    .substring(1, testParts.charAt(2) == ':' ? 2 : 3);
            String dateStr = testParts
                    .substring(testParts.charAt(2) == ':' ? 3 : 4);
            try {
                // A fixed date wins when it parses; a parse failure falls through to the "today"
                // forms below.
                Date date = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(dateStr);
                return new DateCondition(fieldName, date, operator, assertCondition);
            } catch (Exception ex) {
            }
            // The "today" keyword is matched ignoring case; any other text reaches the final
            // return null.
            if (dateStr.toLowerCase().startsWith("today")) {
                if (dateStr.toLowerCase().equals("today")) {
                    // Plain "today" uses the start of the current day, so "=" matches a parsed day.
                    return new DateCondition(fieldName, startOfToday().getTime(), operator, assertCondition);
                } else if (dateStr.length() < 7) {
                    // Text such as "today+" has a direction but no digits, so it is rejected.
                    return null;
                } else {
                    // Index 5 holds the direction and the rest is the day count: "today-30" moves
                    // back 30 days from midnight today, and "today+7" moves forward 7. A count
                    // that fails to parse ends at the final return null.
                    char offsetDirection = dateStr.charAt(5);
                    String offsetStr = dateStr.substring(6);
                    try {
                        int offset = Integer.parseInt(offsetStr);
                        Calendar cal = startOfToday();
                        if (offsetDirection == '+') {
                            cal.add(Calendar.DAY_OF_YEAR, offset);
                        } else if (offsetDirection == '-') {
                            cal.add(Calendar.DAY_OF_YEAR, offset * -1);
                        } else {
                            return null;
                        }
                        return new DateCondition(fieldName, cal.getTime(), operator, assertCondition);
                    } catch (Exception ex2) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a calendar at midnight of the current day in the default time zone, so relative
     * dates line up with parsed day values.
     */
    private static Calendar startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Checks the value against the condition date: "<" holds when the value is before the
     * condition date, ">" when it is after.
     */
    private boolean dateMatches(Date valueDate) {
        // Starts true, and each case clears it when the ordering fails, so <= and >= fail only on
        // strict inequality.
        boolean matches = true;
        switch (this.operator) {
            case "=":
                if (this.date.compareTo(valueDate) != 0) {
                    matches = false;
                }
                break;
            case "<":
                if (this.date.compareTo(valueDate) <= 0) {
                    matches = false;
                }
                break;
            case ">":
                if (this.date.compareTo(valueDate) >= 0) {
                    matches = false;
                }
                break;
            case ">=":
                if (this.date.compareTo(valueDate) > 0) {
                    matches = false;
                }
                break;
            case "<=":
                if (this.date.compareTo(valueDate) < 0) {
                    matches = false;
                }
                break;
            // An operator outside the five handled ones never matches.
            default:
                matches = false;
                break;
        }
        return matches;
    }

    /**
     * Tries a full "dd-MMM-yyyy" value first. When that throws, it falls back to a month-and-year
     * value, and a value that neither form reads counts as no match.
     */
    private boolean dateStringMatches(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        try {
            Date date = format.parse(dateString);
            return dateMatches(date);
        } catch (Exception ex) {
            Date dateObj = parseMonthYear(dateString);
            if (dateObj == null) {
                return false;
            }
            return dateMatches(dateObj);
        }
    }

    /**
     * Reads text like "Mar 2021": the last four characters are the year, the month name is
     * everything before the separating character, and the result is the first of that month. Hour,
     * minute and second are not reset, so they keep the current clock time.
     */
    private Date parseMonthYear(String monthYear) {
        if (monthYear != null && monthYear.length() >= 7) {
            String month = monthYear.substring(0, monthYear.length() - 5);
            int year = Integer
                    .parseInt(monthYear.substring(monthYear.length() - 4));
            Calendar cal = Calendar.getInstance();
            int monthIndex;
            // Full and three-letter names map to paired codes (january 0, jan 1, and so on; may
            // has only one). The next switch folds these codes to Calendar months 0 to 11, and an
            // unknown name returns null.
            switch (month.toLowerCase()) {
                case "january":
                    monthIndex = 0;
                    break;
                case "jan":
                    monthIndex = 1;
                    break;
                case "february":
                    monthIndex = 2;
                    break;
                case "feb":
                    monthIndex = 3;
                    break;
                case "march":
                    monthIndex = 4;
                    break;
                case "mar":
                    monthIndex = 5;
                    break;
                case "april":
                    monthIndex = 6;
                    break;
                case "apr":
                    monthIndex = 7;
                    break;
                case "may":
                    monthIndex = 8;
                    break;
                case "june":
                    monthIndex = 9;
                    break;
                case "jun":
                    monthIndex = 10;
                    break;
                case "july":
                    monthIndex = 11;
                    break;
                case "jul":
                    monthIndex = 12;
                    break;
                case "august":
                    monthIndex = 13;
                    break;
                case "aug":
                    monthIndex = 14;
                    break;
                case "september":
                    monthIndex = 15;
                    break;
                case "sep":
                    monthIndex = 16;
                    break;
                case "october":
                    monthIndex = 17;
                    break;
                case "oct":
                    monthIndex = 18;
                    break;
                case "november":
                    monthIndex = 19;
                    break;
                case "nov":
                    monthIndex = 20;
                    break;
                case "december":
                    monthIndex = 21;
                    break;
                case "dec":
                    monthIndex = 22;
                    break;
                default:
                    monthIndex = -1;
                    break;
            }
            switch (monthIndex) {
                case 0:
                case 1:
                    cal.set(year, 0, 1);
                    break;
                case 2:
                case 3:
                    cal.set(year, 1, 1);
                    break;
                case 4:
                case 5:
                    cal.set(year, 2, 1);
                    break;
                case 6:
                case 7:
                    cal.set(year, 3, 1);
                    break;
                case 8:
                    cal.set(year, 4, 1);
                    break;
                case 9:
                case 10:
                    cal.set(year, 5, 1);
                    break;
                case 11:
                case 12:
                    cal.set(year, 6, 1);
                    break;
                case 13:
                case 14:
                    cal.set(year, 7, 1);
                    break;
                case 15:
                case 16:
                    cal.set(year, 8, 1);
                    break;
                case 17:
                case 18:
                    cal.set(year, 9, 1);
                    break;
                case 19:
                case 20:
                    cal.set(year, 10, 1);
                    break;
                case 21:
                case 22:
                    cal.set(year, 11, 1);
                    break;
                default:
                    return null;
            }
            return cal.getTime();
        }
        return null;
    }

    @Override
    public boolean Meets(HashMap<String, String> scannedData) {
        // The field must be named and present under its lowercased key; otherwise the result is
        // false even for a negated condition.
        if (!StringUtils.isBlank(this.fieldName) && scannedData != null && scannedData
                .containsKey(this.fieldName.toLowerCase())) {
            // A true flag passes when the date matches, and a false flag passes when it does not.
            return dateStringMatches(scannedData.get(this.fieldName.toLowerCase()))
                    == this.assertCondition.booleanValue();
        }
        return false;
    }
}
