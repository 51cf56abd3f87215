/* Stand-in for the Yandex Mobile Ads SDK, an ad service that cannot be reached here: only what AdsYandex calls. */
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * show() reports the ad shown, its impression and the reward, then dismissed; it fails while the
 * activity is finishing.
 */
public class RewardedAd {
    private RewardedAdEventListener listener;

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Displays nothing over the activity, unlike the SDK; the reward it reports carries no amount
     * or type.
     */
    public void show(Activity activity) {
        RewardedAdEventListener shownTo = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isFinishing()) {
                shownTo.onAdFailedToShow(() -> "the activity is finishing");
                return;
            }
            shownTo.onAdShown();
            shownTo.onAdImpression(null);
            shownTo.onRewarded(new Reward() {
            });
            shownTo.onAdDismissed();
        });
    }
}
