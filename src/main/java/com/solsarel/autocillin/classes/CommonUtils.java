package com.solsarel.autocillin.classes;

import android.content.Context;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats, the app's document folder and small checks shared by the screens.
 */
public class CommonUtils {
    private static final Locale INDONESIAN = new Locale("id", "ID");

    /**
     * "yyyy-MM-dd", the form the API takes; joined with formatStandardTime by a space it parses
     * back with "yyyy-MM-dd HH:mm".
     */
    public static String formatStandardDate(Date date) {
        return format("yyyy-MM-dd", Locale.US, date);
    }

    public static String formatStandardTime(Date date) {
        return format("HH:mm", Locale.US, date);
    }

    /**
     * For people, e.g. "18 Juni 2024". A null date gives "".
     */
    public static String formatDisplayDate(Date date) {
        return format("d MMMM yyyy", INDONESIAN, date);
    }

    public static String formatDisplayTime(Date date) {
        return format("HH:mm", INDONESIAN, date);
    }

    private static String format(String pattern, Locale locale, Date date) {
        return date == null ? "" : new SimpleDateFormat(pattern, locale).format(date);
    }

    /**
     * Where the app keeps its photos and downloaded documents (xml/image_path shares it with the
     * camera through the FileProvider).
     */
    public static String getApplicationDocumentDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Compares dotted versions part by part: below zero when version1 is older than version2,
     * zero when equal ("1.2" equals "1.2.0"), above zero when newer.
     */
    public static int versionCompare(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i].replaceAll("\\D", "0")) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i].replaceAll("\\D", "0")) : 0;
            if (part1 != part2) return Integer.compare(part1, part2);
        }
        return 0;
    }

    /**
     * Hands the key text on unchanged: AesCbcWithIntegrity.keys derives its keys from it.
     */
    public static String extractXorKey(String key) {
        return key;
    }
}
