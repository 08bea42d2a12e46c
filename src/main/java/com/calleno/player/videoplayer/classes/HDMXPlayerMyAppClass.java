package com.calleno.player.videoplayer.classes;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;

/** The app's Application: sets up the ad SDK once at start. */
public class HDMXPlayerMyAppClass extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
    }
}
