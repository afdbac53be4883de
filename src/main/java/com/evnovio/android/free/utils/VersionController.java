package com.evnovio.android.free.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The installed version of the app, and whether a newer one is known. It reads only the
 * installed package: latest_version stays null until someone sets it, and while it is null no
 * newer version is reported.
 */
public class VersionController {

    public String latest_version;

    /**
     * Starts as "" so the comparison still runs when the package lookup fails.
     */
    private String versionName = "";
    private int versionCode;

    public VersionController(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                versionName = info.versionName;
            }
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    /**
     * Installed version name, e.g. "2.1".
     */
    public String getDeviceCurrentAppVersion() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * True when latest_version is a higher dotted version than the installed one, comparing the
     * numbers part by part ("1.10" is newer than "1.9").
     */
    public boolean newVersionAvailable() {
        if (latest_version == null || latest_version.isEmpty()) {
            return false;
        }
        String[] latest = latest_version.trim().split("\\.");
        String[] current = versionName.trim().split("\\.");
        // Comparing "1.10" with "1.9", the second part is 10 > 9, so the result is true. Missing
        // parts count as 0, so "2.0" equals "2" and no update is reported.
        for (int i = 0; i < Math.max(latest.length, current.length); i++) {
            int l = i < latest.length ? parsePart(latest[i]) : 0;
            int c = i < current.length ? parsePart(current[i]) : 0;
            if (l != c) {
                return l > c;
            }
        }
        return false;
    }

    private static int parsePart(String part) {
        try {
            // Keeps only the leading digits, so "3-beta" reads 3. A part with no leading digit,
            // such as "rc1", or a number too large for int reads 0.
            return Integer.parseInt(part.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
