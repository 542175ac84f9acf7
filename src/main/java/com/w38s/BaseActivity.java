/*
 * Base activity for the app's screens. On creation it stores the activity as its own context and
 * the shared ConfigStore, under both config and appConfig, before calling super.onCreate. It also
 * offers two helpers: one hides the soft keyboard and one restyles a menu title in the app font.
 */
package com.w38s;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.vmd.vandopulsa.R;

import app.model.ConfigStore;

public class BaseActivity extends AppCompatActivity {
    Context context;
    ConfigStore config;
    /**
     * Holds the same object as config, under a second name.
     */
    ConfigStore appConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        config = ConfigStore.getInstance(getApplicationContext());
        appConfig = config;
        super.onCreate(savedInstanceState);
    }

    void hideKeyboard() {
        // The window token comes from the focused view, so nothing happens when no view has focus.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Menu titles use the app's own font, as the rest of the screens do.
    void styleMenuItem(MenuItem item) {
        // The TypefaceSpan constructor that takes a Typeface exists only from API 28 (P), so older
        // devices and untitled items keep the plain title.
        if (item.getTitle() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        SpannableString title = new SpannableString(item.getTitle());
        // The font asset path is read from the font string resource, and the span covers the whole
        // title.
        title.setSpan(new TypefaceSpan(Typeface.createFromAsset(getAssets(), getString(R.string.font))), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }
}
