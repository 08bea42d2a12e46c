// Stand-in for the ad network SDK's banner view: loads no ad and makes no network call,
// so the view stays empty wherever it is added.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

    /**
     * Placement id and size are ignored, unlike the SDK.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /** There is no ad server behind the stand-in, so nothing is loaded and the view stays empty. */
    public void loadAd() {
    }

    public void destroy() {
        removeAllViews();
    }
}
