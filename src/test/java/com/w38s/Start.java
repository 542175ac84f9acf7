/*
 * Runs both as a JUnit test and as a program. main optionally puts the credentials into a system
 * property, runs this class through JUnitCore, and exits with 0 on success or 1 otherwise. The
 * test then walks from StartupActivity screen to screen until app.follow returns null.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric against the backend stand-in and prints each screen it
 * reaches. Given a username and password, it logs in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final AppDriver app = new AppDriver();

    public static void main(String[] args) {
        if (args.length == 2) {
            // The credentials are joined with a colon. The reader splits only on the first colon,
            // so a password may contain colons, but a username containing one would be cut short.
            System.setProperty("start.login", args[0] + ":" + args[1]);
        }
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String login = System.getProperty("start.login");
        Activity screen = app.launch(StartupActivity.class, new Intent());
        while (screen != null) {
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + AppDriver.visibleTexts(screen));
            if (screen instanceof LoginActivity && login != null) {
                ((EditText) screen.findViewById(com.vmd.vandopulsa.R.id.username)).setText(login.split(":", 2)[0]);
                ((EditText) screen.findViewById(com.vmd.vandopulsa.R.id.password)).setText(login.split(":", 2)[1]);
                screen.findViewById(com.vmd.vandopulsa.R.id.login).performClick();
                // Cleared after one use, so the login is tried at most once even if the login
                // screen comes back.
                login = null;
            }
            screen = app.follow();
        }
    }
}
