/*
 * Thin static helpers around the support library's permission calls: one tests a single
 * permission, one asks the user, and allGranted reads the results returned for that request.
 */
package app.ble;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionUtils {
     public static boolean hasPermission(Context context, String permission) {
          return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
     }
     public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
          ActivityCompat.requestPermissions(activity, permissions, requestCode);
     }
     /**
      * An empty array, such as from a cancelled request, gives false. Every result must be 0,
      * PERMISSION_GRANTED.
      */
     public static boolean allGranted(int[] grantResults) {
          for (int result : grantResults) {
               if (result != 0) {
                    return false;
               }
          }
          // The loop returns early on the first entry that is not granted, so reaching here leaves
          // only the length to decide.
          return grantResults.length > 0;
     }
}
