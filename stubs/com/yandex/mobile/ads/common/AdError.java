/* Stand-in for the Yandex Mobile Ads SDK, an ad service that cannot be reached here: only what AdsYandex calls. */
package com.yandex.mobile.ads.common;

public interface AdError {
    String getDescription();
}
