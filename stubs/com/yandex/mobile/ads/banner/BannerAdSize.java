/* Stand-in for the Yandex Mobile Ads SDK, an ad service that cannot be reached here: only what AdsYandex calls. */
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {
    /**
     * Ignores context and width and returns a size with no dimensions, unlike the SDK, which
     * derives the sticky size from the width.
     */
    public static BannerAdSize stickySize(Context context, int width) {
        return new BannerAdSize();
    }
}
