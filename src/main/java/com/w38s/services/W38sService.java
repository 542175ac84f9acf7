package com.w38s.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service that StartupActivity starts on every way into the app. Its work is not
 * part of this source; it stops itself at once.
 */
public class W38sService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(startId) stops only if no newer start arrived; START_NOT_STICKY keeps the
        // system from restarting it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
