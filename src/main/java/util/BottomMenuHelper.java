/*
 * Fills a bottom navigation bar from the "menu" array of a JSON object, one item per entry with
 * its "label" and "url". The first item takes the home id and goes through MenuHelper; every other
 * item opens its url through ConfigStore. findMenuIndex looks up which entry matches an absolute
 * url.
 */
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vmd.vandopulsa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ConfigStore;

public class BottomMenuHelper {
    private final Context context;

    public BottomMenuHelper(Context context) {
        this.context = context;
    }

    public Drawable getIcon(String label) {
        // Every label gets the same drawable.
        return ContextCompat.getDrawable(context, R.drawable.ic_label_outline_black_24dp);
    }

    public static void buildMenu(Context context, BottomNavigationView view, JSONObject data) throws JSONException {
        BottomMenuHelper helper = new BottomMenuHelper(context);
        JSONArray items = data.getJSONArray("menu");
        Menu menu = view.getMenu();
        // Clearing first means a rebuild replaces the items instead of adding to them.
        menu.clear();
        for (int i = 0; i < items.length(); i++) {
            String url = items.getJSONObject(i).getString("url");
            String label = items.getJSONObject(i).getString("label");
            // Only index 0 gets R.id.navb_home, which openItem treats as Home; the order argument
            // keeps JSON order.
            menu.add(Menu.NONE, i == 0 ? R.id.navb_home : Menu.NONE, i, label)
                    .setIcon(helper.getIcon(label))
                    .setOnMenuItemClickListener(item -> openItem(context, item, url));
        }
    }

    private static boolean openItem(Context context, MenuItem item, String url) {
        if (item.getItemId() == R.id.navb_home) {
            MenuHelper.handleMenuItem(context, item);
        } else {
            ConfigStore.getInstance(context).openLink(url);
        }
        // Returning true marks the click as handled.
        return true;
    }

    /**
     * Returns the index of the first entry whose url, made absolute by ConfigStore, equals url
     * ignoring case, or -1 if none does.
     */
    public static int findMenuIndex(Context context, String className, String url, JSONArray menu) throws JSONException {
        ConfigStore config = ConfigStore.getInstance(context);
        for (int i = 0; i < menu.length(); i++) {
            if (config.toAbsoluteUrl(menu.getJSONObject(i).getString("url")).equalsIgnoreCase(url)) {
                return i;
            }
        }
        return -1;
    }
}
