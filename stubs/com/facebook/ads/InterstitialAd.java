// Stand-in for the ad network SDK's full-screen ad: loads no ad and makes no network call,
// so it never becomes loaded and show() never shows anything.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    /** There is no ad server behind the stand-in, so no ad arrives and it stays not loaded. */
    public void loadAd() {
        loaded = false;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Returns whether an ad was shown, which needs a loaded ad. */
    public boolean show() {
        return loaded;
    }

    public void destroy() {
        loaded = false;
    }
}
