// Stand-in for Firebase Messaging, which no registry here serves: there is no push service, so
// no token can be had and getToken() fails.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Needs no initialized FirebaseApp here, unlike Firebase, whose getInstance() throws
 * IllegalStateException without one.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("No push service is available"));
    }
}
