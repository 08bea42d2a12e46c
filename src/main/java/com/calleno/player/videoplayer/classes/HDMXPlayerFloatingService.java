/*
 * A service with no behaviour of its own.
 */
package com.calleno.player.videoplayer.classes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The floating player service the screens stop before opening the full-screen player. */
public class HDMXPlayerFloatingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to it; it can only be started and stopped.
        return null;
    }
}
