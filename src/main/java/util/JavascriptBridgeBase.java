package util;

import android.app.Activity;

/**
 * The object that web pages reach as "w38s"; screens that offer more to their pages extend it.
 */
public class JavascriptBridgeBase {
    /**
     * This is the screen whose pages call the bridge, and subclasses act through it.
     */
    protected final Activity activity;

    public JavascriptBridgeBase(Activity activity) {
        this.activity = activity;
    }
}
