/*
 * Wraps one interstitial whose loading starts as soon as the manager is built.
 */
package unnamed;

import android.content.Context;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

/** Holds the screen's interstitial ad, loaded on creation and shown only once it has loaded. */
public class AdManager {

    public InterstitialAd interstitialAd;
    public AdView adView;

    public AdManager(Context context) {
        interstitialAd = new InterstitialAd(context, AppConfig.interstitialPlacementId);
        interstitialAd.loadAd();
    }

    public void showAd() {
        // An ad still loading, or one that failed to load, is not shown, and nothing retries the
        // load.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }
}
