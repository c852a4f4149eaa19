/*
 * Stand-in for the ad network's banner view. Ad services are not rebuilt: this is a plain view
 * that can be inflated from a layout and shows no ad.
 */
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class SASBannerView extends FrameLayout {

    public SASBannerView(Context context) {
        super(context);
    }

    public SASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Asks for the ad of the given page; no ad is delivered, so the banner stays empty. */
    public void loadAd(String pageId) {
        Log.d("SASBannerView", "No ad for page " + pageId);
    }

    public void onDestroy() {
        removeAllViews();
    }
}
