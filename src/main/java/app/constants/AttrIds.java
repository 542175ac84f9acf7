/*
 * Holds one attribute resource id as a compile-time int constant.
 */
package app.constants;

public abstract class AttrIds {
    public static final int attrId = 2130969620;
}
