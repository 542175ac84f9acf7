/*
 * Shows a non-cancelable error dialog for session problems, choosing the title, message and action
 * from the error text. A message containing a fixed account-verification phrase forces the action
 * button on and relabels it for verification, and clicking it opens VerificationsActivity instead
 * of LoginActivity. The exact blocked-account message gets a fixed title, and its text is replaced
 * by the account_blocked_message config value when that value is non-empty.
 */
package app.checkout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.vmd.vandopulsa.R;
import com.w38s.LoginActivity;
import com.w38s.VerificationsActivity;

import app.model.ConfigStore;

public abstract class SessionErrorDialog {

    /**
     * message must not be null, since contains and equals are called on it directly. The close
     * button is always added, whether or not the login button is.
     */
    public static void showErrorDialog(Context context,
                                       String message, boolean showLoginBtn) {

        String btnText = context.getString(R.string.re_login);
        String title = context.getString(R.string.error);

        if (message.contains("verifikasi akun kamu terlebih dahulu")) {
            btnText = context.getString(R.string.verifications);
            showLoginBtn = true;
        }

        if (message.equals("Akun anda diblokir")) {

            String pesanBaru = (String) ConfigStore
                    .getInstance(context).getConfig("account_blocked_message", "");

            if (!pesanBaru.isEmpty()) {
                message = pesanBaru;
            }

            title = "Pemblokiran";
        }

        DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Prevent dismissal
        builder.setCancelable(false);
        // Show login button?
        if (showLoginBtn) {
            // Copied into a local because message may be reassigned above, and a lambda can
            // capture only effectively final variables.
            String finalMessage = message;
            builder.setPositiveButton(btnText, (dialogInterface, i) -> onLoginClick(finalMessage, context, dialogInterface, i));
        }
        // Show [X] Close button
        builder.setNegativeButton(R.string.close, SessionErrorDialog::onCloseClick);
        builder.create().show();
    }

    private static void onCloseClick(DialogInterface dialogInterface, int i) {
    }

    /**
     * Applies the same phrase check to the message as shown to choose the target activity.
     */
    private static void onLoginClick(String finalMessage, Context context, DialogInterface dialog, int which) {
        // Prepare intent
        Intent intent = finalMessage.contains("verifikasi akun kamu terlebih dahulu")
                ? new Intent(context, VerificationsActivity.class)
                : new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }
}
