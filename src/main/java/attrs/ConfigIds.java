/*
 * Holds four constant theme attribute ids, taken from the generated R class, so other packages can
 * name them without importing R.
 */
package attrs;

import cn.drabetra.remote09.R;

/**
 * Theme attributes for ui.color.ElevationTint, declared in res/values/attrs.xml.
 */
public abstract class ConfigIds {
     public static final int enabledAttr = R.attr.elevationTintEnabled;
     public static final int baseColorAttr = R.attr.elevationBaseColor;
     public static final int tintColorAttr = R.attr.elevationTintColor;
     public static final int surfaceColorAttr = R.attr.elevationSurfaceColor;
}
