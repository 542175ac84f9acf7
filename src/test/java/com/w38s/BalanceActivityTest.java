/*
 * Drives the balance-transfer screen end to end under Robolectric, using an AppDriver rule that
 * signs a user in, launches screens, waits for background work and exposes the test server's
 * records. Small helpers find form fields by id inside the form's content view, fill them, open
 * picker sheets and tap rows by their visible text, so each test reads as a list of user steps.
 * The tests cover a full transfer through its details and password dialogs into the history tab,
 * every validation and server refusal, where reloaded history rows are reported, a recreated
 * screen, and the message shown to an unverified user.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.vmd.vandopulsa.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BalanceActivityTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own AppDriver and with
     * it a fresh server and sign-in.
     */
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Set by open or after recreation; every helper below reads the form from it, so one of those
     * must run first.
     */
    private BalanceActivity activity;

    /**
     * Launches with the transfer extra set, then waits until the progress bar exists and is gone,
     * which marks the first load as done; filling the form earlier would race that load.
     */
    private void open(String username) throws Exception {
        app.signIn(username);
        activity = app.launch(BalanceActivity.class, new Intent().putExtra("transfer", true));
        assertTrue(app.waitFor(() -> activity.findViewById(R.id.progressBar) != null && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE));
    }

    /** The screen's tab row, which it builds in code under its toolbar. */
    private static TabLayout tabs(BalanceActivity screen) {
        // Depends on the exact tree: the content frame's first child holds the toolbar at index 0
        // and the tab row at index 1, and the casts fail if that order changes.
        return (TabLayout) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    /**
     * The EditText sits inside an inner frame of its TextInputLayout, so the layout that carries
     * the error is two parents up; searching under the form's content keeps ids from other parts
     * of the screen out.
     */
    private TextInputLayout layout(int field) {
        return (TextInputLayout) activity.findViewById(R.id.content).findViewById(field).getParent().getParent();
    }

    /**
     * Sets the text directly instead of typing it, so no keyboard is involved, but the field's
     * text listeners still fire.
     */
    private void fill(int field, String text) {
        ((EditText) activity.findViewById(R.id.content).findViewById(field)).setText(text);
    }

    private void submit() {
        activity.findViewById(R.id.content).findViewById(R.id.button).performClick();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string; a
     * partial match does not count, and null is returned when no view matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * ShadowDialog keeps only the latest dialog, so this waits until that dialog is showing and
     * also holds the wanted view, which keeps an older dialog from matching.
     */
    private Dialog dialogWith(int id) throws Exception {
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the field's picker sheet and taps the row with that name. */
    private void choose(int field, String name) throws Exception {
        layout(field).findViewById(R.id.text_input_end_icon).performClick();
        View sheet = dialogWith(R.id.recyclerView).getWindow().getDecorView();
        // The sheet fills its rows after it opens, so the row is looked up only once the wait sees
        // it.
        assertTrue(app.waitFor(() -> find(sheet, name) != null));
        View row = find(sheet, name);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    @Test
    public void transferGoesFromTheFormToSuccessAndIntoTheHistory() throws Exception {
        open("budi");
        // The seeded user starts with a balance of 150.000, which the action bar subtitle shows.
        assertEquals("Rp150.000", activity.getSupportActionBar().getSubtitle().toString());
        fill(R.id.amount, "50000");
        choose(R.id.bank, "BNI");
        // The branch picker is filled after the bank, because its choices belong to the chosen
        // bank.
        choose(R.id.branch, "Jakarta Pusat");
        fill(R.id.accountNumber, "2233445566");
        submit();

        // The stand-in names the account only when asked again, so this also goes through the retry.
        Dialog details = dialogWith(R.id.branchLayout);
        // The details dialog joins the account number and the owner name that the inquiry returned
        // with " - ".
        assertEquals("2233445566 - AGUS SALIM", ((TextView) details.findViewById(R.id.accountNumber)).getText().toString());
        assertEquals("Jakarta Pusat", ((TextView) details.findViewById(R.id.branch)).getText().toString());
        details.findViewById(R.id.button).performClick();
        Dialog password = dialogWith(R.id.password);
        // Tapping with an empty password leaves the dialog open and sends nothing, as the next
        // check shows.
        password.findViewById(R.id.button).performClick();
        assertTrue(password.isShowing());
        ((EditText) password.findViewById(R.id.password)).setText("rahasia");
        password.findViewById(R.id.button).performClick();

        // 50.000 plus the bank's 2.500 and the 1.000 fee
        assertTrue(app.waitFor(() -> "Rp96.500".equals(String.valueOf(activity.getSupportActionBar().getSubtitle()))));
        // 150.000 − (50.000 + 2.500 + 1.000) = 96.500, checked on the server's record as well as
        // on screen, so the deduction really happened on the server and was not only displayed.
        assertEquals(96500, app.server.user("budi").getLong("balance"));
        assertEquals("Transfer Rp50.000 ke BNI 2233445566 berhasil", ShadowToast.getTextOfLatestToast());
        // A successful transfer clears the account number, so the form is ready for the next
        // transfer.
        assertEquals("", ((EditText) activity.findViewById(R.id.accountNumber)).getText().toString());
        // Tab 1 is the history list; it must show the new transfer and the seeded entry that was
        // already there.
        tabs(activity).getTabAt(1).select();
        assertTrue(app.waitFor(() -> AppDriver.visibleTexts(activity).contains("2233445566 - AGUS SALIM")));
        assertTrue(AppDriver.visibleTexts(activity).contains("1234567890 - SITI AMINAH"));
    }

    @Test
    public void reloadedHistoryRowsAreReportedWhereTheyLand() throws Exception {
        open("budi");
        List<Boolean> atEnd = new ArrayList<>();
        // recordInserts appends one boolean per insert the adapter reports, true when the insert
        // landed at the end.
        AppDriver.recordInserts(activity.historyAdapter, atEnd);
        activity.loadHistory();
        // Waits until the reload has reported at least one insert, so the following check does not
        // pass on an empty list.
        assertTrue(app.waitFor(() -> !atEnd.isEmpty()));
        assertFalse(atEnd.contains(false));
    }

    @Test
    public void formShowsEveryInputErrorAndRefusesFlaggedAccounts() throws Exception {
        open("budi");
        // An empty form reports every problem in one go: the amount by toast, the bank and account
        // number as field errors.
        submit();
        assertEquals("Masukkan jumlah transfer", ShadowToast.getTextOfLatestToast());
        assertEquals("Pilih bank tujuan", layout(R.id.bank).getError().toString());
        assertEquals("Nomor rekening minimal 6 digit", layout(R.id.accountNumber).getError().toString());

        // 5.000 is below the 10.000 minimum that the toast names.
        fill(R.id.amount, "5000");
        submit();
        assertEquals("Jumlah transfer minimal Rp10.000 dan maksimal Rp5.000.000", ShadowToast.getTextOfLatestToast());

        // 149.000 + 2.500 + 1.000 = 152.500, which is more than the 150.000 balance, so the
        // balance check refuses it even though the amount is within range.
        fill(R.id.amount, "149000");
        choose(R.id.bank, "BNI");
        fill(R.id.accountNumber, "12345");
        submit();
        assertEquals("Saldo tidak cukup, dibutuhkan Rp152.500", ShadowToast.getTextOfLatestToast());
        // Choosing a bank clears its error and makes the branch required in its place; the
        // five-digit account number still fails the six-digit rule.
        assertNull(layout(R.id.bank).getError());
        assertEquals("Pilih cabang bank", layout(R.id.branch).getError().toString());
        assertEquals("Nomor rekening minimal 6 digit", layout(R.id.accountNumber).getError().toString());

        fill(R.id.amount, "50000");
        choose(R.id.bank, "Mandiri");
        fill(R.id.accountNumber, "6666666666");
        submit();
        // The flagged account is refused in a dialog after the inquiry, and the unchanged server
        // balance shows that nothing was deducted.
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && AppDriver.visibleTexts(ShadowDialog.getLatestDialog()).contains("BLACK LISTED")));
        assertEquals(150000, app.server.user("budi").getLong("balance"));

        // An account the bank inquiry finds no name for ends the check.
        ShadowDialog.getLatestDialog().dismiss();
        // The seed is changed while the screen is open, so the new account is picked up by the
        // next inquiry.
        app.seed().getJSONArray("bank_accounts").put(new JSONObject().put("bank", "bca").put("account_number", "7777777777").put("name", ""));
        choose(R.id.bank, "BCA");
        fill(R.id.accountNumber, "7777777777");
        submit();
        assertTrue(app.waitFor(() -> AppDriver.visibleTexts(ShadowDialog.getLatestDialog()).contains("Nama pemilik rekening tidak ditemukan")));
    }

    @Test
    public void theFormWorksAgainAfterTheScreenIsRecreated() throws Exception {
        app.signIn("budi");
        // Built through Robolectric directly rather than app.launch so that the controller is kept
        // and can recreate the activity.
        ActivityController<BalanceActivity> screen = Robolectric.buildActivity(BalanceActivity.class, new Intent().putExtra("transfer", true)).setup();
        // The history tab is selected first so that the recreation starts from the non-default
        // tab.
        tabs(screen.get()).getTabAt(1).select();
        // The result is ignored; the call serves only to let pending work run before recreation.
        app.waitFor(() -> true);
        activity = screen.recreate().get();
        assertTrue(app.waitFor(() -> activity.findViewById(R.id.progressBar) != null && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        // Getting the minimum-amount toast from the new instance proves the form's button and
        // fields are wired again after recreation.
        fill(R.id.amount, "5000");
        submit();
        assertEquals("Jumlah transfer minimal Rp10.000 dan maksimal Rp5.000.000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unverifiedUserSeesTheMessageAndTheVerificationButton() throws Exception {
        open("sari");
        TextView info = activity.findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString().contains("verifikasi KTP"));
        // For an unverified user the form content is hidden and only the info text and link show.
        assertEquals(View.GONE, activity.findViewById(R.id.content).getVisibility());
        TextView link = activity.findViewById(R.id.link);
        assertEquals("Verifikasi KTP", link.getText().toString());
        link.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(KtpVerificationActivity.class.getName(), next.getComponent().getClassName());
        // The link starts KTP verification with the verify flag set.
        assertTrue(next.getBooleanExtra("verify", false));
    }
}
