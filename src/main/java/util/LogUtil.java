/*
 * Each method picks a Log priority under the same tag: log and debug both write at debug level,
 * print and info both at info level, and error and verbose at their own levels.
 */
package util;

import android.util.Log;

/**
 * The app's log calls, over android.util.Log under one tag.
 */
public abstract class LogUtil {
     private static final String TAG = "remote09";

     public static void log(String msg) {
          Log.d(TAG, msg);
     }

     public static void print(String msg) {
          Log.i(TAG, msg);
     }

     public static void debug(String msg) {
          Log.d(TAG, msg);
     }

     public static void info(String msg) {
          Log.i(TAG, msg);
     }

     public static void error(String msg) {
          Log.e(TAG, msg);
     }

     public static void verbose(String msg) {
          Log.v(TAG, msg);
     }
}
