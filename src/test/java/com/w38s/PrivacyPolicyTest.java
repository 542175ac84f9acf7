/*
 * Drives the privacy-policy consent sheet that Home opens after login. One test agrees and checks
 * that the choice is kept both in local preferences and on the server's user record, so a later
 * Home shows no consent sheet even with the local flag removed. The other test disagrees, expects
 * ExitActivity to start, and then finds the policy read-only when opened from the drawer.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.vmd.vandopulsa.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Waits for a showing dialog, other than previous, that has an agree button, and returns it.
     * Passing null accepts the first such dialog. Passing the consent sheet makes the wait skip it
     * and return only a newly opened sheet.
     */
    private Dialog nextSheet(Dialog previous) throws InterruptedException {
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.agree) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void agreementIsStoredAndRecordedSoThePolicyIsNotAskedAgain() throws Exception {
        HomeActivity home = app.home("budi", "rahasia");
        Dialog sheet = nextSheet(null);
        WebView webView = sheet.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Kebijakan Privasi"));
        View agree = sheet.findViewById(R.id.agree);
        assertFalse(agree.isEnabled());
        // The successful page-load callbacks run before agreeing, in the order a user would meet
        // them.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        agree.performClick();
        assertFalse(sheet.isShowing());
        // The stored flag reads false after agreeing. The default of true means an absent key
        // counts as not yet agreed.
        assertFalse(home.appConfig.getPrefs().getBoolean("show_privacy_policy", true));

        // The next Home no longer asks for the policy, which records the agreement on the user.
        app.launch(HomeActivity.class, new Intent());
        // optBoolean gives false while privacy_agreed is missing, so the wait holds until the
        // server has written it.
        assertTrue(app.waitFor(() -> app.server.user("budi").optBoolean("privacy_agreed")));
        // Asked again, as after a reinstall, the stand-in leaves it out.
        home.appConfig.getPrefs().edit().remove("show_privacy_policy").apply();
        HomeActivity again = app.launch(HomeActivity.class, new Intent());
        BottomNavigationView topNav = again.findViewById(R.id.navigation_top);
        // The notification badge appearing marks this Home as loaded. From then on, no showing
        // dialog may carry an agree button.
        assertTrue(app.waitFor(() -> topNav.getBadge(R.id.navt_notifikasi) != null));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.findViewById(R.id.agree) != null);
        }
    }

    @Test
    public void disagreeExitsAndTheDrawerItemShowsThePolicyReadOnly() throws Exception {
        HomeActivity home = app.home("budi", "rahasia");
        Dialog consent = nextSheet(null);
        // Clears earlier recorded starts so that getNextStartedActivity returns what the disagree
        // click launched.
        shadowOf(home).clearNextStartedActivities();
        consent.findViewById(R.id.disagree).performClick();
        assertEquals(ExitActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navd_privacy, 0);
        Dialog readOnly = nextSheet(consent);
        // The drawer path reuses the consent layout, hiding disagree and relabelling agree.
        assertEquals(View.GONE, readOnly.findViewById(R.id.disagree).getVisibility());
        assertEquals("Tutup", ((Button) readOnly.findViewById(R.id.agree)).getText().toString());
    }
}
