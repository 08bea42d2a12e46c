package com.calleno.player.videoplayer.classes;

import android.app.Application;

/** The app's Application; the main screen casts its application context to it. */
public class HDMXPlayerMyAppClass extends Application {
}
