/* Stand-in for the Yandex Mobile Ads SDK, an ad service that cannot be reached here: only what AdsYandex calls. */
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Every callback of the stand-in arrives on the main thread, after the call that asked for it. */
public class MobileAds {
    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
