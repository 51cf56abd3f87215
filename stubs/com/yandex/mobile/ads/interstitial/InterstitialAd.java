/* Stand-in for the Yandex Mobile Ads SDK, an ad service that cannot be reached here: only what AdsYandex calls. */
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** show() reports the ad shown and its impression, then dismissed: nobody is there to look at it. */
public class InterstitialAd {
    private InterstitialAdEventListener listener;

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the activity and displays nothing, unlike the SDK, which shows the ad full-screen
     * over it.
     */
    public void show(Activity activity) {
        InterstitialAdEventListener shownTo = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            shownTo.onAdShown();
            shownTo.onAdImpression(null);
            shownTo.onAdDismissed();
        });
    }
}
