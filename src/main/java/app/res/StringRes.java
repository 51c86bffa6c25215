/*
 * Holds one fixed integer resource identifier under the name THEME_RES.
 */
package app.res;

public abstract class StringRes {
     public static final int THEME_RES = 2131821675;
}
