/*
 * Caches the device serial and the app's version code in static fields. initialize must run once
 * with a context before getSerialCache or getVersionCode return anything but null.
 */
package fr.lannedor.rent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceInfo {

    public static final String manufacturerTag="DARKSIDE";
    public static final String vendorName="Enspert";

    private static String serialCache;
    private static String versionCodeText;
    private static String deviceKey;

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getSerialCache() {
        return serialCache;
    }

    public static String getVersionCode() {
        return versionCodeText;
    }

    /**
     * Synchronized and guarded by serialCache, so a call made after the serial is cached does
     * nothing. If the package lookup fails, the version text stays null while the serial is still
     * cached.
     */
    public static synchronized void initialize(Context context) {
        if (serialCache == null) {
            PackageInfo pi;

            try {
                pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCodeText = Integer.toString(pi.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            serialCache = Build.SERIAL;
        }
    }

}
