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
      * An empty array, such as from a cancelled request, gives false. Only the first result is
      * read, and 0 is PERMISSION_GRANTED.
      */
     public static boolean allGranted(int[] grantResults) {
          return grantResults.length > 0 && grantResults[0] == 0;
     }
}
