/*
 * Holds three fixed integer attribute identifiers as named constants.
 */
package app.styles;

public abstract class StyleIds {
     public static final int ATTR_FIRST = 2130903086;
     public static final int ATTR_SECOND = 2130903665;
     public static final int ATTR_THIRD = 2130903902;
}
