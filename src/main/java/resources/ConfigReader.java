package resources;

import android.content.Context;
import android.util.TypedValue;

public abstract class ConfigReader {
     /**
      * The boolean that the context's theme sets for attr, else defaultValue.
      */
     public static boolean readBoolean(Context context, int attr, boolean defaultValue) {
          TypedValue value = new TypedValue();
          if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
               return value.data != 0;
          }
          return defaultValue;
     }
}
