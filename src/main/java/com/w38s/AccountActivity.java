/*
 * Screen showing the signed-in user's name, fetched with one API request, plus a logout button. A
 * success response fills the name view, and a response with success false shows its message in an
 * error dialog. Network and parse failures reach the same dialog through onError.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

import com.vmd.vandopulsa.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.LogoutHelper;
import app.checkout.SessionErrorDialog;
import util.ApiClient;

public class AccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        findViewById(R.id.logout).setOnClickListener(v -> LogoutHelper.showLogoutDialog(context));
        Map<String, String> params = config.buildRequestParams();
        // The indexed key requests[0] asks the get endpoint for the account block, which comes
        // back under the "account" key.
        params.put("requests[0]", "account");
        new ApiClient(this).request(config.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        ((TextView) findViewById(R.id.name)).setText(json.getJSONObject("account").getJSONObject("results").getString("name"));
                    } else {
                        SessionErrorDialog.showErrorDialog(context, json.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // Parse failures, including a missing account or name key, reuse the
                    // network-error path so both show the same dialog.
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                SessionErrorDialog.showErrorDialog(context, message, false);
            }
        });
    }
}
