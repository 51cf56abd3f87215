/*
 * Declares what the plug-in calls on each provider: codes, flags and Cordova callbacks are set on
 * every provider, then init, loads and opens go to the first one, and addNext names the provider
 * that gets what this one passes on.
 */
package com.welvario.ads;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashSet;

import org.apache.cordova.CallbackContext;

/**
 * One ad provider in the chain. Ads builds it and sets its codes, AdRouting calls the first one,
 * and each provider hands what it cannot do to the next one.
 */
public interface Ad {
    void addNext(Ad nextAd);

    void closeBanner();

    void hideBanner();

    void init(Activity activity, HashSet hInit);

    void loadInterstitial();

    void loadRewarded();

    /**
     * iErr is the error text gathered so far; a provider with no next one reports it to the banner
     * callback.
     */
    void openBanner(ViewGroup parentView, ViewGroup contentWebView, boolean bannerTop, String iErr);

    void openInterstitial(String err);

    void openRewarded(String err);

    void setCallbackBanner(CallbackContext callback);

    void setCallbackInit(CallbackContext callback);

    void setCallbackInterstitial(CallbackContext callback);

    void setCallbackRewarded(CallbackContext callback);

    void setCodeAppKey(String code);

    void setCodeAppOpen(String code);

    void setCodeInline(String code);

    void setCodeInterstitial(String code);

    void setCodeRewarded(String code);

    void setDeviceTest(boolean deviceTest);

    void setNpa(boolean npa);

    void showBanner();
}
