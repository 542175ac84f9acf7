/*
 * Checks StartupActivity's routing. With no stored session it moves on to login. After signing in
 * through the login form, it passes through startup to Home and leaves the username, the
 * server-issued token, three products and a main page containing text_marquee in ConfigStore.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.vmd.vandopulsa.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void withoutSessionOpensLogin() throws Exception {
        app.launch(StartupActivity.class, new Intent());
        assertTrue(app.follow() instanceof LoginActivity);
    }

    @Test
    public void loginThenLaunchLoadsStartupDataAndOpensHome() throws Exception {
        LoginActivity login = app.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.username)).setText("budi");
        ((EditText) login.findViewById(R.id.password)).setText("rahasia");
        login.findViewById(R.id.login).performClick();

        // The login screen hands over to StartupActivity first, and only then does Home open.
        assertTrue(app.follow() instanceof StartupActivity);
        assertTrue(app.follow() instanceof HomeActivity);
        ConfigStore config = ConfigStore.getInstance(login);
        assertEquals("budi", config.getUsername());
        // The stored token must equal the one the server recorded for the user.
        assertEquals(app.server.user("budi").getString("token"), config.getToken());
        assertEquals(3, config.getProducts().size());
        assertTrue(config.getMainPage().contains("text_marquee"));
    }
}
