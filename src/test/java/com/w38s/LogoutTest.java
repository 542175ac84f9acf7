/*
 * Checks that logging out from the account screen, after its confirmation dialog, wipes the user's
 * local state and returns to login. Before logging out the test saves an app PIN and inserts a
 * favourites row straight into the app's database, so the final asserts prove that the token, the
 * PIN and the favourites table are all cleared.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;

import com.vmd.vandopulsa.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.model.ConfigStore;
import util.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void accountScreenLogsOutAfterConfirming() throws Exception {
        ConfigStore config = app.signIn("budi");
        // A saved PIN gives logout something to clear.
        config.savePinApp("1234");
        AccountActivity account = app.launch(AccountActivity.class, new Intent());
        SQLiteDatabase db = new DatabaseHelper(account).getWritableDatabase();
        ContentValues favorite = new ContentValues();
        favorite.put("voucher_id", 1);
        // The row is written through DatabaseHelper directly, as a favourite would be stored.
        db.insert("favorites", null, favorite);

        // Waiting for the profile name makes sure the screen has loaded before logout is tapped.
        assertTrue(app.waitFor(() -> AppDriver.visibleTexts(account).contains("Budi Santoso")));
        account.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(app.follow() instanceof LoginActivity);
        assertEquals("", config.getToken());
        assertEquals("", config.getPinApp());
        // A new helper reads the table afresh, so the count reflects what logout left behind.
        assertEquals(0, DatabaseUtils.queryNumEntries(new DatabaseHelper(account).getReadableDatabase(), "favorites"));
    }
}
