package co.mellevel.lib.vip.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * What the purchase check tells the API of the device, and the VIP broadcast actions.
 */
public class DeviceInfo {

    /** The installed version name of pkg, or "" when it is not installed. */
    public static String getPackageVersion(Context context, String pkg) {
        try {
            String name = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
            // versionName can be null, so callers always get a string.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    /** An su binary in one of the usual places. */
    public static boolean isRooted() {
        // Only looks for the file and never runs it, so an su elsewhere or under another name
        // isn't found.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/"}) {
            if (new File(dir + "su").exists()) return true;
        }
        return false;
    }

    /** The app's own broadcast action for name. */
    public static String getAction(Context context, String name) {
        // Prefixed with the app's package, so apps sharing this library don't hear each other. For
        // package a.b and name x the action is "a.b.vip.x".
        return context.getPackageName() + ".vip." + name;
    }
}
