/*
 * Signs the user in. The entered username and password go to the login action. A successful answer
 * stores the username and token and restarts the app at StartupActivity in a fresh task. Any
 * failure, whether from the server, the network or malformed JSON, closes the loading dialog and
 * shows the message as an error toast.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.vmd.vandopulsa.R;

import java.util.Map;

import loading.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import utils.ToastHelper;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        findViewById(R.id.login).setOnClickListener(v -> login());
    }

    private void login() {
        // Only the username is trimmed; the password is sent exactly as typed.
        String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        // If either field is empty, the method stops before any request is made.
        if (username.isEmpty() || password.isEmpty()) {
            ToastHelper.makeText(context, getString(R.string.login_empty), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            return;
        }
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = config.buildRequestParams();
        params.put("username", username);
        params.put("password", password);
        new ApiClient(this).request(config.buildApiUrl("login"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing success or token field raises JSONException, which reaches onError
                    // with its message.
                    if (json.getBoolean("success")) {
                        config.saveUsername(username);
                        config.saveToken(json.getString("token"));
                        // Clearing the task removes this screen and any below it, so back does not
                        // return to the login form.
                        startActivity(new Intent(context, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    } else {
                        onError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ToastHelper.makeText(context, message, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }
}
