// Stand-in for the ad network SDK's initialiser: loads no ad and makes no network call.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    /** Nothing to set up: the stand-in has no ad process and no server. */
    public static void initialize(Context context) {
    }

    /** The stand-in never starts a separate ad process, so callers always run in the app's process. */
    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
