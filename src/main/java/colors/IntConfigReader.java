package colors;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

public abstract class IntConfigReader {
     /**
      * The colour that the context's theme sets for attr, else defaultValue.
      */
     public static int read(Context context, int attr, int defaultValue) {
          TypedValue value = new TypedValue();
          if (context.getTheme().resolveAttribute(attr, value, true)
                  && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
               return value.data;
          }
          return defaultValue;
     }

     /**
      * Mixes a and b: ratio 0 gives a, 1 gives b.
      */
     public static int blend(int a, int b, float ratio) {
          return ColorUtils.blendARGB(a, b, ratio);
     }

     /**
      * Lays the translucent overlay colour over base.
      */
     public static int overlay(int base, int overlay) {
          return ColorUtils.compositeColors(overlay, base);
     }
}
