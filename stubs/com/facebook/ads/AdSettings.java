// Stand-in for the ad network SDK's AdSettings: loads no ad and makes no network call.
package com.facebook.ads;

public final class AdSettings {

    private AdSettings() {
    }

    /** Test devices only matter to a real ad server; the stand-in has none, so this does nothing. */
    public static void addTestDevice(String deviceIdHash) {
    }
}
