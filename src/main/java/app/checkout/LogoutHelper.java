/*
 * Asks the user to confirm logging out and, on confirmation, erases the session from this device
 * and returns to the login screen. The positive button runs logout, which blanks the token, app
 * PIN and push token in ConfigStore, drops cached balance and profile preferences, empties the
 * stored regionals, clears two local tables and then starts LoginActivity as a fresh task.
 */
package app.checkout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.vmd.vandopulsa.R;
import com.w38s.LoginActivity;

import org.json.JSONArray;

import app.model.ConfigStore;
import util.DatabaseHelper;

public abstract class LogoutHelper {

    private static void logout(Context context, DialogInterface dialog, int which) {
        dialog.dismiss();
        final ConfigStore configStore = ConfigStore.getInstance(context);
        configStore.saveToken("");
        configStore.savePinApp("");
        configStore.saveFcmToken("");
        configStore.getPrefs().edit()
                .remove("balance_str")
                .remove("user_name")
                .remove("user_email")
                .apply();
        configStore.saveRegionals(new JSONArray());
        final DatabaseHelper databaseHelper = new DatabaseHelper(context);
        final SQLiteDatabase database = databaseHelper.getReadableDatabase();
        // A null where clause deletes every row, so favorites and saved shipping addresses do not
        // carry over to the next account.
        database.delete("favorites", null, null);
        database.delete("shipping_address", null, null);
        database.close();

        final Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes the existing activities, so Back cannot
        // return to screens of the logged-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void showLogoutDialog(Context context) {
        new DialogBuilder(context)
                .setTitle(context.getResources().getString(R.string.confirm))
                .setMessage(context.getResources().getString(R.string.logout_confirm_message))
                .setPositiveButton(android.R.string.yes, (dialog, which)
                        -> LogoutHelper.logout (context, dialog, which))
                .setNegativeButton(android.R.string.no, LogoutHelper::dismissDialog)
                .show();
    }
}
