package com.w38s;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.vmd.vandopulsa.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Account;
import app.settings.SettingsFragment;
import loading.LoadingDialog;
import util.ApiClient;
import utils.ToastHelper;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SettingsFragment has no empty constructor, so it is always created anew, never restored.
        super.onCreate(null);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_title);

        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = config.buildRequestParams();
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        new ApiClient(this).request(config.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (!result.getBoolean("success")) {
                        onError(result.getString("message"));
                        return;
                    }
                    loadingDialog.dismiss();
                    JSONObject settings = result.optJSONObject("settings");
                    showSettings(Account.fromJson(result.getJSONObject("account_details").getJSONObject("results")),
                            settings != null && settings.optBoolean("success") ? settings.getJSONArray("results").toString() : null);
                } catch (JSONException e) {
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ToastHelper.makeText(context, message, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                finish();
            }
        });
    }

    private void showSettings(Account account, String settingsOrder) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment(this, account, settingsOrder))
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
