package com.w38s;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.vmd.vandopulsa.R;

import app.settings.SettingsFragment;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after setSupportActionBar, so the title shows on this toolbar.
        setTitle(R.string.settings_title);
        // Given no account and no order, the fragment loads both itself (account_details and settings).
        // A re-created activity keeps the fragment the framework restored.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment(this, null, null))
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply finishes, returning to whichever screen opened settings.
        finish();
        return true;
    }
}
