/*
 * Text helpers shared by the records and screens. They cover fixed-width padding, money amounts
 * kept as integer hundredths with separator as the decimal mark, date strings shifted one hour
 * ahead of GMT, and a 0–100 password score. parseFixed and formatFixed use the same separator, so
 * an amount formatted by one parses back with the other.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class FormatUtil {

    /**
     * The shared decimal mark for parseFixed and formatFixed.
     */
    private static char separator = '.';

    /**
     * Cuts value to length, then adds (length minus value length) copies of ch; left set to true
     * keeps value on the left. Example: pad("7", 2, "0", false) gives "07" and pad("abc", 2, " ",
     * true) gives "ab". A null value throws.
     */
    public static String pad(String value, int length, String ch, boolean left) {
        String result = "";
        if (value.length() > length) {
            value = value.substring(0, length);
        }

        for (int i = 0; i < length - value.length(); ++i) {
            result = new StringBuffer().append(result).append(ch).toString();
        }

        if (left) {
            result = new StringBuffer().append(value).append(result).toString();
        } else {
            result = new StringBuffer().append(result).append(value).toString();
        }

        return result;
    }

    /**
     * Drops the separator, keeps at most two fraction digits, then scales to hundredths. Example:
     * "12.5" collects "125" with position 1, gets one zero appended and returns 1250. "12" returns
     * 1200, and "3.456" stops after the 5 and returns 345. Text that Integer.parseInt rejects
     * gives 0.
     */
    public static int parseFixed(String value) {
        int result = 0;
        value = value.trim();
        String intPart = "";
        int position = -1;

        for (int i = 0; i < value.length(); ++i) {
            if (separator == value.charAt(i)) {
                position = 0;
            } else {
                // position stays -1 until the separator appears, then counts the digits after it.
                position += -1 == position ? 0 : 1;
                intPart = new StringBuffer().append(intPart).append(value.charAt(i)).toString();
            }
            if (position == 2) {
                break;
            }
        }

        int padding;
        if (position == -1) {
            padding = 2;
        } else {
            padding = 2 - position;
        }
        if (position == 2) {
            padding = 0;
        }

        intPart = pad(intPart, intPart.length() + padding, "0", true);

        try {
            result = Integer.parseInt(intPart);
        } catch (Exception ex) {
        }

        return result;
    }

    public static String formatDateTime(long timestamp) {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar cal = Calendar.getInstance(tz);
        // 3600000 ms is one hour, so the fields read are GMT plus one hour.
        cal.setTime(new Date(timestamp + 3600000));
        // Produces year-month-day hour:minute with month, hour and minute zero-padded and the day
        // space-padded. A four-digit year gives 16 characters, matching CatalogEntry's createdText
        // width.
        return new StringBuffer()
                .append(cal.get(Calendar.YEAR))
                .append("-")
                .append(pad(new StringBuffer().append(cal.get(Calendar.MONTH) + 1).toString(), 2, "0", false))
                .append("-")
                .append(pad(new StringBuffer().append(cal.get(Calendar.DAY_OF_MONTH)).toString(), 2, " ", false))
                .append(" ")
                .append(pad(new StringBuffer().append(cal.get(Calendar.HOUR_OF_DAY)).toString(), 2, "0", false))
                .append(":")
                .append(pad(new StringBuffer().append(cal.get(Calendar.MINUTE)).toString(), 2, "0", false))
                .toString();
    }

    /**
     * Uses the same one-hour shift and produces day.month.year, with the day space-padded and the
     * month zero-padded.
     */
    public static String formatDate(long timestamp) {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(new Date(timestamp + 3600000));
        return new StringBuffer()
                .append(pad(new StringBuffer().append(cal.get(Calendar.DAY_OF_MONTH)).toString(), 2, " ", false))
                .append(".")
                .append(pad(new StringBuffer().append(cal.get(Calendar.MONTH) + 1).toString(), 2, "0", false))
                .append(".")
                .append(cal.get(Calendar.YEAR)).toString();
    }

    /**
     * Inverse of parseFixed: inserts separator before the last two digits. Example: 5 gives
     * "0.05", 1250 gives "12.50", -5 gives "-0.05".
     */
    public static String formatFixed(int value) {
        String str = new StringBuffer().append(Math.abs(value)).toString();

        // Left-padding to three digits guarantees one digit before the separator, so 5 becomes
        // "005" and then "0.05".
        if (str.length() < 3) {
            str = pad(str, 3, "0", false);
        }

        return new StringBuffer().append(value < 0 ? "-" : "")
                .append(str.substring(0, str.length() - 2)).append(separator).append(str.substring(str.length() - 2))
                .toString();
    }

    /**
     * Starts from 100 * len / 8, so 8 characters give 100 and 4 give 50, then subtracts penalties
     * and clamps to 0..100. Worked: "abc12345" starts at 100 and loses 10 for being unchanged by
     * toLowerCase. It loses 15 (60 / (8 / 2)) for its 8 distinct characters and 3 for each of its
     * 4 empty classes, giving 63.
     */
    public static int passwordStrength(String pass) {
        char[] chars = new char[100];
        int[] counts = new int[100];
        int[] types = new int[100];

        char current;
        int differentChars = 0;
        int unused1 = 0;
        int unused2 = 0;

        int len = pass.length();
        if (len == 0) {
            return 0;
        }

        int points = 100 - (100 - 100 * len / 8);

        // Also true for passwords with no letters, since both case conversions leave them
        // unchanged.
        if (pass.toUpperCase().equals(pass) || pass.toLowerCase().equals(pass)) {
            points -= 10;
        }

        for (int i = 0; i < 6; ++i) {
            types[i] = 0;
        }

        for (int i = 0; i < len; ++i) {
            current = pass.charAt(i);

            // There are six classes: Latin lower, Latin upper, digits, the Cyrillic lower and
            // upper ranges, and everything else.
            if ((pass.charAt(i) >= 'a') & (pass.charAt(i) <= 'z')) {
                ++types[0];
            } else if ((pass.charAt(i) >= 'A') & (pass.charAt(i) <= 'Z')) {
                ++types[1];
            } else if ((pass.charAt(i) >= '0') & (pass.charAt(i) <= '9')) {
                ++types[2];
            } else if ((pass.charAt(i) >= 'а') & (pass.charAt(i) <= 'я')) {
                ++types[3];
            } else if ((pass.charAt(i) >= 'А') & (pass.charAt(i) <= 'Я')) {
                ++types[4];
            } else {
                ++types[5];
            }

            // A repeated character is counted and then blanked out; spaces are never stored.
            for (int j = 0; j < differentChars; ++j) {
                if (chars[j] == current) {
                    ++counts[j];
                    current = ' ';
                }
            }

            if (current != ' ') {
                chars[differentChars] = current;
                counts[differentChars] = 1;
                ++differentChars;
            }
        }

        // The distinct count is halved with a floor of 1, so the 60 / uniqueCount penalty is 60
        // points for up to 3 distinct characters and 15 for 8.
        int uniqueCount = differentChars / 2;
        if (uniqueCount == 0) {
            uniqueCount = 1;
        }

        int total = 60 / uniqueCount;
        int digitsOnly = 0;

        points -= total;

        // digitsOnly stays 1 only when digits are the sole nonempty class, which costs a further
        // 40 points.
        if (types[2] > 0) {
            digitsOnly = 1;
        }

        for (int i = 0; i < 6; ++i) {
            if (types[i] == 0) {
                points -= 3;
            } else {
                if (i != 2) {
                    digitsOnly = 0;
                }
            }
        }

        points -= 40 * digitsOnly;

        if (points < 0) {
            points = 0;
        }
        if (points > 100) {
            points = 100;
        }

        return points;
    }

}
