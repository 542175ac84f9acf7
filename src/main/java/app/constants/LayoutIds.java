/*
 * Holds one layout resource id as a compile-time int constant.
 */
package app.constants;

public abstract class LayoutIds {
    public static final int layoutId = 2131296659;
}
