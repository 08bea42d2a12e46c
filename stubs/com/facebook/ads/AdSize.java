// Stand-in for the ad network SDK's banner size: loads no ad and makes no network call.
package com.facebook.ads;

public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
