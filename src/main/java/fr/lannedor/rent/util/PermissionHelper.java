package fr.lannedor.rent.util;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {

    /**
     * Asks for the permissions; the answer reaches the activity's onRequestPermissionsResult
     * with the same request code.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
