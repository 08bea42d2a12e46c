/*
 * Creates a 50dp-high banner for the configured placement and adds it to a given layout.
 */
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/** Puts a banner ad into a container on the given screen. */
public class BannerAdManager {

    private final Activity activity;

    public BannerAdManager(Activity activity) {
        this.activity = activity;
    }

    public void loadBanner(LinearLayout container) {
        AdView adView = new AdView(activity, AppConfig.bannerPlacementId, AdSize.BANNER_HEIGHT_50);
        // Each call adds a new banner, so calling twice on one container shows two.
        container.addView(adView);
        adView.loadAd();
    }
}
