/* Stand-in for the Yandex Mobile Ads SDK, an ad service that cannot be reached here: only what AdsYandex calls. */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;

/** A load fills: the listener hears that the banner loaded, then its impression. */
public class BannerAdView extends FrameLayout {
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    /**
     * The body is empty, so the ad unit id is dropped, unlike the SDK, which uses it for every
     * load.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(BannerAdSize size) {
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoaded();
                listener.onImpression(null);
            }
        });
    }

    /** A destroyed banner tells nobody of a load still on its way. */
    public void destroy() {
        listener = null;
    }
}
