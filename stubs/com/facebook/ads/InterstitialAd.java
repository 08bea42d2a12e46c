// Stand-in for the ad network SDK's full-screen ad: loads no ad and makes no network call,
// so it never becomes loaded and show() never shows anything.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    /**
     * Context and placement id are ignored, unlike the SDK.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    /** There is no ad server behind the stand-in, so no ad arrives. */
    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Returns whether an ad was shown, which needs a loaded ad. */
    public boolean show() {
        return false;
    }

    public void destroy() {
    }
}
