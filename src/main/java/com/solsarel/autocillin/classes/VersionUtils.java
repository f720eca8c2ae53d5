/*
 * Decides whether the installed app meets a minimum version and build number. It reads the
 * package's versionName and splits it in two: the part before any "(" is the dotted version, and
 * digits inside parentheses are the build number. It compares the first three version parts in
 * order, then separately requires the build number to be at least the minimum.
 */
package com.solsarel.autocillin.classes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {

    // Method to get the current version code
    public static String getCurrentVersionCode(Context context) {
        String versionCode = "0.0.0";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // For example, "2.4.1 (57)" gives "2.4.1"; a name with no "(" is kept whole, only
            // trimmed.
            versionCode = packageInfo.versionName.split("\\(")[0].trim();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static int[] getCurrentVersionCodeComponent(String versionString) {
        String[] components = versionString.split("\\.");
        int[] componentInt = new int [3];

        // Missing parts stay 0 and parts after the third are ignored. For example, "2.4" gives [2,
        // 4, 0] and "2.x.1.9" gives [2, 0, 1].
        for(int i=0;  i < components.length && i < 3;  i++) {
            // Parse each component and convert it to an integer
            try {
                componentInt[i] = Integer.parseInt(components[i]);
            } catch (NumberFormatException e) {
                componentInt[i] = 0;
            }
        }

        return componentInt;
    }

    // Method to get the current build number
    public static int getCurrentBuildNumber(Context context) {
        int buildNumber = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            final String fullVersionName = packageInfo.versionName;
            final Pattern pattern = Pattern.compile(".*\\((\\d+)\\).*");
            final Matcher matcher = pattern.matcher(fullVersionName);
            // For "2.4.1 (57)", group 1 is "57". With no parenthesized number, or digits too large
            // for an int, the result is 0.
            buildNumber = Integer.parseInt(matcher.find() ? matcher.group(1) : "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildNumber;
    }

    // Parses an integer, returning 0 on failure
    private static int parseIntSafely(String value) {
        try {
            // Surrounding spaces are allowed. Null or non-numeric input, such as "12a", returns 0,
            // which makes that minimum build always met.
            return Integer.parseInt(value.trim());
        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean isVersionSupported(Context context, final String minVersion, final String minBuildNumber) {
        int[] current_version = VersionUtils.getCurrentVersionCodeComponent(VersionUtils.getCurrentVersionCode(context));
        int current_build_number = VersionUtils.getCurrentBuildNumber(context);

        int[] min_version = VersionUtils.getCurrentVersionCodeComponent(minVersion);
        int min_build_number = parseIntSafely(minBuildNumber);
        boolean version_supported = false;
        if (current_version[0] > min_version[0]) {
            version_supported = true;
        } else if (current_version[0] == min_version[0] &&
                (
                    current_version[1] > min_version[1] ||
                    (
                        current_version[1] == min_version[1] &&
                        current_version[2] >= min_version[2])
                    )
                ) {
            version_supported = true;
        }

        // The build test applies even when the version is higher. For example, current 2.4.1 build
        // 57 against minimum 2.3.9 build 60 passes the version test but returns false.
        return version_supported && current_build_number >= min_build_number;

    }
}
