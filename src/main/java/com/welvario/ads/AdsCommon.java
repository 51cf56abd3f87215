/*
 * Holds the state and default behaviour that providers share: unit codes, flags, the four Cordova
 * callbacks and the link to the next provider. Opens and banner calls that a provider does not
 * serve go down nextAd until the chain ends, and the last provider turns the gathered text into an
 * error on the matching callback. Events are sent as kept OK results. hInit is shared by all
 * providers, so the init callback answers once, after the last one finishes.
 */
package com.welvario.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.HashSet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Base behaviour for every provider. Each operation it does not handle is forwarded to nextAd.
 * When nextAd is null, the error goes to the matching Cordova callback.
 */
public class AdsCommon {
    /**
     * Each callback stays null until its setter runs, and while it is null, errors and events for
     * it are dropped.
     */
    CallbackContext callbackInit;
    CallbackContext callbackBanner;
    CallbackContext callbackInterstitial;
    CallbackContext callbackRewarded;
    Context context;
    Activity activity;
    /**
     * The provider that gets what this one passes on; when it is null, this provider is the last
     * and reports errors instead of forwarding.
     */
    Ad nextAd;
    HashSet hInit;
    /**
     * Appears in the final open error texts and names this provider's entry in hInit.
     */
    String TAG = "";

    /**
     * These are static, so every instance shares one value. A reset in any provider's load method
     * clears the text for all of them.
     */
    static String errInterstitial = "";
    static String errRewarded = "";

    String codeAppKey = "";
    String codeAppOpen = "";
    String codeInline = "";
    String codeInterstitial = "";
    String codeRewarded = "";

    boolean deviceTest = false;
    boolean existsInline = false;
    boolean rewarded = false;
    boolean npa = false;
    /**
     * Records initOk from initComplete; the init callback fires whatever its value.
     */
    boolean initCompleted = false;

    public void addNext(Ad nextAd) {
        this.nextAd = nextAd;
    }

    public void appOpen(Activity activity) {
    }

    /**
     * The base only clears the flag because it owns no view.
     */
    public void _closeBanner() {
        existsInline = false;
    }

    /**
     * Clears every provider in the chain, this one first, so no provider keeps a banner.
     */
    public void closeBanner() {
        _closeBanner();
        if (nextAd != null)
            nextAd.closeBanner();
    }

    public void errorBanner(String error) {
        if (callbackBanner != null) {
            callbackBanner.error(error);
        }
    }

    public void errorInterstitial(String error) {
        if (callbackInterstitial != null) {
            callbackInterstitial.error(error);
        }
    }

    public void errorRewarded(String error) {
        if (callbackRewarded != null) {
            callbackRewarded.error(error);
        }
    }

    public void eventBanner(String action, String class_name) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, action + "^" + class_name);
        // keepCallback lets one JavaScript callback receive many events. The payload is
        // action^class_name, for example "Loaded^Yandex;" when iErr is empty.
        result.setKeepCallback(true);
        if (callbackBanner != null) {
            callbackBanner.sendPluginResult(result);
        }
    }

    public void eventInterstitial(String action, String class_name) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, action + "^" + class_name);
        result.setKeepCallback(true);
        if (callbackInterstitial != null) {
            callbackInterstitial.sendPluginResult(result);
        }
    }

    public void eventRewarded(String action, String class_name) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, action + "^" + class_name);
        result.setKeepCallback(true);
        if (callbackRewarded != null) {
            callbackRewarded.sendPluginResult(result);
        }
    }

    /**
     * The base hides nothing itself; it only passes the call on, and the call stops at the last
     * provider.
     */
    public void hideBanner() {
        if (nextAd != null)
            nextAd.hideBanner();
    }

    /**
     * hInit holds the TAGs of providers still initializing. The init callback succeeds when the
     * last one removes itself, whether or not its own init succeeded. Removing a TAG that is not
     * present changes nothing.
     */
    public void initComplete(boolean initOk) {
        initCompleted = initOk;
        // For example, with hInit holding the TAGs A and B, A's call leaves B and sends nothing,
        // and B's call then empties the set and sends success. With a null hInit the callback
        // never fires from here.
        if (hInit != null) {
            hInit.remove(TAG);
            if (hInit.isEmpty()){
                if (callbackInit != null) {
                    callbackInit.success();
                }
            }
        }
    }

    /**
     * Empty here and not forwarded, unlike the opens, so a load reaches only the providers that
     * override it.
     */
    public void loadInterstitial() {
    }

    public void loadRewarded() {
    }

    /**
     * The last provider in the chain turns the accumulated iErr into the banner error.
     */
    public void nextBanner(ViewGroup parentView, ViewGroup contentWebView, boolean bannerTop, String iErr) {
        if (nextAd != null) {
            nextAd.openBanner(parentView, contentWebView, bannerTop, iErr);
        } else {
            errorBanner(iErr);
        }
    }

    /**
     * For example, if the last provider's TAG is Yandex and err and errInterstitial are empty, the
     * text is "errInterstitial:  Yandex ", with two spaces after the colon, as the tests expect.
     */
    public void nextOpenInterstitial(String err) {
        if (nextAd != null) {
            nextAd.openInterstitial(err);
        } else {
            // The final error joins the chain's text with this provider's TAG and the shared
            // errInterstitial.
            errorInterstitial("errInterstitial: " + err + " " + TAG + " " + errInterstitial);
        }
    }

    /**
     * Built the same way as the interstitial text, with the shared errRewarded.
     */
    public void nextOpenRewarded(String err) {
        if (nextAd != null) {
            nextAd.openRewarded(err);
        } else {
            errorRewarded("errRewarded: " + err + " " + TAG + " " + errRewarded);
        }
    }

    /**
     * The base shows nothing and passes iErr on unchanged, so a chain of base providers ends in
     * errorBanner with exactly the text the first one got.
     */
    public void openBanner(ViewGroup parentView, ViewGroup contentWebView, boolean bannerTop, String iErr) {
        if (nextAd != null) {
            nextAd.openBanner(parentView, contentWebView, bannerTop, iErr);
        } else {
            errorBanner(iErr);
        }
    }

    public void openInterstitial(String err) {
        nextOpenInterstitial(err);
    }

    public void openRewarded(String err) {
        nextOpenRewarded(err);
    }

    public void setCallbackBanner(CallbackContext callback) {
        this.callbackBanner = callback;
    }

    public void setCallbackInit(CallbackContext callback) {
        this.callbackInit= callback;
    }

    public void setCallbackInterstitial(CallbackContext callback) {
        this.callbackInterstitial = callback;
    }

    public void setCallbackRewarded(CallbackContext callback) {
        this.callbackRewarded = callback;
    }

    /**
     * The codes and deviceTest are stored on this instance only and never forwarded, so each
     * provider in the chain has its own.
     */
    public void setCodeAppKey(String code) {
        this.codeAppKey = code;
    }

    public void setCodeAppOpen(String code) {
        this.codeAppOpen = code;
    }

    public void setCodeInline(String code) {
        this.codeInline = code;
    }

    public void setCodeInterstitial(String code) {
        this.codeInterstitial = code;
    }

    public void setCodeRewarded(String code) {
        this.codeRewarded = code;
    }

    public void setDeviceTest (boolean deviceTest) {
        this.deviceTest = deviceTest;
    }

    public void setNpa(boolean npa) {
        // Passes the flag on without storing it in npa; the call stops at the last provider.
        if (nextAd != null) {
            nextAd.setNpa(npa);
        }
    }

    public void showBanner() {
        if (nextAd != null) {
            nextAd.showBanner();
        }
    }
}
