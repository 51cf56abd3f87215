/*
 * Wraps the Yandex Mobile Ads SDK for banner, interstitial and rewarded ads behind the Ad
 * interface, and hands off to the next provider in a chain when it cannot serve. init starts the
 * SDK, and the request builder and initComplete call are set up only once the SDK's callback
 * fires. Until then every load and open path returns early or passes on. Loaders live in fields
 * and are reused: a dismissal makes the same loader request the next ad, while a failed load drops
 * it so the next load call builds a new one. Error text gathers in errInterstitial and errRewarded
 * and travels with events or with the handoff to the next provider.
 */
package com.welvario.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.util.HashSet;

public class AdsYandex extends AdsCommon implements Ad {

    /**
     * Created lazily in openBanner and destroyed and nulled by _closeBanner, so null means no
     * banner view exists.
     */
    BannerAdView yandexInline;
    /**
     * Set by the load listeners and cleared after dismissal or a failed show; the open methods
     * treat null as nothing ready to show.
     */
    InterstitialAd yandexInterstitial;
    RewardedAd yandexRewarded;

    /**
     * Kept across shows so dismissal can reuse them; a failed load nulls them so the next load
     * call creates fresh ones.
     */
    InterstitialAdLoader loaderInterstitial;
    RewardedAdLoader loaderRewarded;

    /**
     * Created only inside the init callback, so it stays null until the SDK reports ready;
     * openBanner reaches it only after its initCompleted check.
     */
    AdRequest.Builder request;

    public AdsYandex() {
        TAG = "Yandex";
    }

    /**
     * Builds a new AdRequest from the shared builder on each call, one per banner load.
     */
    private AdRequest getRequestYandex() {
        return request.build();
    }

    /**
     * Detaches the view before destroying it and clears existsInline, so the next openBanner adds
     * and loads a new view. Exceptions are swallowed so closing never throws. Unlike closeBanner
     * it leaves nextAd alone, which lets a failed banner be torn down without closing the chain's
     * banner.
     */
    public void _closeBanner() {
        try {
            if (yandexInline != null) {
                ViewGroup parent = (ViewGroup) yandexInline.getParent();
                if (parent != null) {
                    parent.removeView(yandexInline);
                }
                yandexInline.removeAllViews();
                yandexInline.destroy();
                yandexInline = null;
            }
            existsInline = false;
        } catch (Exception ignored) {
        }
    }

    public void closeBanner() {
        _closeBanner();
        if (nextAd != null) {
            nextAd.closeBanner();
        }
    }

    public void hideBanner() {
        if (yandexInline != null) {
            yandexInline.setVisibility(View.GONE);
        }
        if (nextAd != null) {
            nextAd.hideBanner();
        }
    }

    /**
     * The application context is used to build SDK objects; the activity is kept for show() and
     * for display metrics. If initialize throws synchronously, initComplete(false) reports the
     * failure at once.
     */
    public void init(Activity activity, HashSet hInit) {
        final Context context = activity.getApplicationContext();
        this.context = context;
        this.activity = activity;
        this.hInit = hInit;
        try {
            MobileAds.initialize(context, () -> {
                request = new AdRequest.Builder();
                initComplete(true);
            });

        } catch (Exception ignored) {
            initComplete(false);
        }
    }

    /**
     * Does nothing when no unit code is configured or init has not completed.
     */
    public void loadInterstitial() {
        if (codeInterstitial.equals("") || !initCompleted)
            return;

        errInterstitial = "";
        // The loader and its first request are created again only after a failed load. Other calls
        // just reset the error text. Further loads are issued from onAdDismissed.
        if (loaderInterstitial == null) {
            loaderInterstitial = new InterstitialAdLoader(context);
            loaderInterstitial.setAdLoadListener(new InterstitialAdLoadListener() {
                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    if (adRequestError != null) {
                        // Errors are appended rather than replaced, so several failures before the
                        // next load call all appear in the Shown event.
                        errInterstitial += TAG + " onAdFailedToLoad: Code: " + adRequestError.getCode() + " Description: " + adRequestError.getDescription() + ";";
                    } else {
                        errInterstitial += TAG + " onAdFailedToLoad;";
                    }
                    // Dropping the loader lets the next loadInterstitial create a new one and
                    // issue a first request again.
                    loaderInterstitial = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    // Storing the ad is what lets openInterstitial show it; nothing is shown here.
                    yandexInterstitial = ad;
                }
            });
            loaderInterstitial.loadAd(new AdRequestConfiguration.Builder(codeInterstitial).build());
        }
    }

    /**
     * Same flow as loadInterstitial, for the rewarded unit and its own error text and loader.
     */
    public void loadRewarded() {
        if (codeRewarded.equals("") || !initCompleted)
            return;

        errRewarded = "";
        if (loaderRewarded == null) {
            loaderRewarded = new RewardedAdLoader(context);
            loaderRewarded.setAdLoadListener(new RewardedAdLoadListener() {
                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    if (adRequestError != null) {
                        errRewarded += TAG + " onAdFailedToLoad: Code: " + adRequestError.getCode() + " Description: " + adRequestError.getDescription() + ";";
                    } else {
                        errRewarded += TAG + " onAdFailedToLoad;";
                    }
                    loaderRewarded = null;
                }

                @Override
                public void onAdLoaded(RewardedAd ad) {
                    yandexRewarded = ad;
                }
            });
            loaderRewarded.loadAd(new AdRequestConfiguration.Builder(codeRewarded).build());
        }
    }

    public void openBanner(ViewGroup parentView, ViewGroup contentWebView, boolean bannerTop, String iErr) {

        if (codeInline.equals("") || !initCompleted) {
            nextBanner(parentView, contentWebView, bannerTop, iErr);
            return;
        }

        if (yandexInline == null) {
            yandexInline = new BannerAdView(context);
            yandexInline.setAdUnitId(codeInline);
            // Sticky size takes a width in dp, so pixels are divided by density: 1080 px at
            // density 2.75 gives 392.7, truncated to 392.
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            int adWidthPixels = displayMetrics.widthPixels;
            int adWidth = (int)(adWidthPixels / displayMetrics.density);
            yandexInline.setAdSize(BannerAdSize.stickySize(context, adWidth));
            // Kept hidden until onAdLoaded attaches it and makes it visible.
            yandexInline.setVisibility(View.GONE);
        }

        // The listener is replaced on every call so its callbacks use this call's parentView,
        // bannerTop and iErr.
        yandexInline.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                try {
                    if (yandexInline != null && parentView != null) {
                        // existsInline stops the view being added twice when the SDK reports
                        // another load for an attached banner; index 0 places it first among the
                        // parent's children for a top banner.
                        if (!existsInline) {
                            if (bannerTop) {
                                parentView.addView(yandexInline, 0);
                            } else {
                                parentView.addView(yandexInline);
                            }
                            parentView.bringToFront();
                            parentView.requestLayout();
                            contentWebView.requestFocus();
                            existsInline = true;
                        }

                        // Visibility is restored here because hideBanner may have set it to GONE.
                        if (yandexInline.getVisibility() != View.VISIBLE) {
                            yandexInline.setVisibility(View.VISIBLE);
                        }

                        eventBanner("Loaded", TAG + ";" + iErr);
                    } else {
                        eventBanner("LoadedErr", TAG + " Inline==null: " + (yandexInline == null) + " parentView==null: " + (parentView == null) + ";" + iErr);
                    }
                } catch (Exception e) {
                    // A failure while attaching is treated like a load failure and handed to the
                    // next provider with the error text.
                    String error = TAG + " Loaded Exception: " + e.toString() + ";" + iErr;
                    nextBanner(parentView, contentWebView, bannerTop, error);
                }
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                // Tears down this banner before handing off so two providers' views are not left
                // in the layout.
                _closeBanner();

                String error = TAG + " onAdFailedToLoad: Code: " + adRequestError.getCode() + " Description: " + adRequestError.getDescription() + ";" + iErr;
                nextBanner(parentView, contentWebView, bannerTop, error);
            }

            @Override
            public void onAdClicked() {
                eventBanner("Clicked", TAG);
            }

            @Override
            public void onLeftApplication() {
            }

            @Override
            public void onReturnedToApplication() {
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
                if (impressionData != null) {
                    eventBanner( "Impression", TAG + ";" + impressionData.getRawData());
                } else {
                    eventBanner( "Impression", TAG);
                }
            }
        });

        // An already attached banner is not reloaded; the call only rebinds the listener with the
        // new arguments.
        if (!existsInline) {
            yandexInline.loadAd(getRequestYandex());
        }
    }

    public void openInterstitial(String err) {
        // With no code, no loaded ad or no init, the incoming error text is passed straight on.
        if (codeInterstitial.equals("") || yandexInterstitial == null || !initCompleted) {
            nextOpenInterstitial(err);
            return;
        }

        if (yandexInterstitial != null) {
            // The chain's earlier errors are appended so the Shown event reports them with this
            // provider's own.
            errInterstitial += err;
            yandexInterstitial.setAdEventListener(new InterstitialAdEventListener() {
                @Override
                public void onAdDismissed() {
                    // Clearing the listener and the field marks nothing ready; the same loader
                    // then fetches the next ad, which arrives through the listener set in
                    // loadInterstitial.
                    if (yandexInterstitial != null) {
                        yandexInterstitial.setAdEventListener(null);
                        yandexInterstitial = null;
                    }
                    loaderInterstitial.loadAd(new AdRequestConfiguration.Builder(codeInterstitial).build());
                }
                @Override
                public void onAdFailedToShow(AdError adError) {
                    if (adError != null) {
                        errInterstitial += TAG + " onAdFailedToShow: Description: " +  adError.getDescription() + ";";
                    } else {
                        errInterstitial += TAG + " onAdFailedToShow;";
                    }
                    // Reuses the dismissal path to drop the ad and request another, then lets the
                    // next provider try to show.
                    onAdDismissed();
                    nextOpenInterstitial(err);
                }
                @Override
                public void onAdShown() {eventInterstitial("Shown", TAG + ";" + errInterstitial);}
                @Override public void onAdClicked() {eventInterstitial("Clicked", TAG);}
                @Override public void onAdImpression(ImpressionData impressionData) {
                    if (impressionData != null) {
                        eventInterstitial( "Impression", TAG + ";" + impressionData.getRawData());
                    } else {
                        eventInterstitial( "Impression", TAG);
                    }
                }
            });
            yandexInterstitial.show(activity);
        } else {
            nextOpenInterstitial(errInterstitial + err);
        }
    }

    public void openRewarded(String err) {
        if (codeRewarded.equals("") || yandexRewarded == null || !initCompleted) {
            nextOpenRewarded(err);
            return;
        }

        if (yandexRewarded != null) {
            // Same shape as openInterstitial, plus reward tracking across onRewarded and
            // onAdDismissed.
            errRewarded += err;
            yandexRewarded.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() {eventRewarded("Shown", TAG + ";" + errRewarded);}
                @Override
                public void onAdImpression(ImpressionData impressionData) {
                    if (impressionData != null) {
                        eventRewarded( "Impression", TAG + ";" + impressionData.getRawData());
                    } else {
                        eventRewarded( "Impression", TAG);
                    }
                }
                @Override
                public void onAdClicked() {eventRewarded("Clicked", TAG);}
                @Override
                public void onAdDismissed() {
                    // rewarded is set by onRewarded during the show; it chooses between
                    // ClosedRewarded and Closed and is reset so the next show starts false.
                    if (rewarded) {
                        rewarded = false;
                        eventRewarded("ClosedRewarded", TAG);
                    } else {
                        eventRewarded("Closed", TAG);
                    }
                    if (yandexRewarded != null) {
                        yandexRewarded.setAdEventListener(null);
                        yandexRewarded = null;
                    }
                    // Requests the next rewarded ad through the same loader; the result lands in
                    // yandexRewarded via the load listener.
                    loaderRewarded.loadAd(new AdRequestConfiguration.Builder(codeRewarded).build());
                }
                @Override
                public void onRewarded(Reward reward) {
                    rewarded = true;
                    eventRewarded("Rewarded", TAG);
                }
                @Override
                public void onAdFailedToShow(AdError adError) {
                    if (adError != null) {
                        errRewarded += TAG + " onAdFailedToShow: Description: " +  adError.getDescription() + ";";
                    } else {
                        errRewarded += TAG + " onAdFailedToShow;";
                    }
                    // Same cleanup as dismissal but without a Closed event, since nothing was
                    // shown, before passing to the next provider.
                    if (yandexRewarded != null) {
                        yandexRewarded.setAdEventListener(null);
                        yandexRewarded = null;
                    }
                    loaderRewarded.loadAd(new AdRequestConfiguration.Builder(codeRewarded).build());
                    nextOpenRewarded(err);
                }
            });
            yandexRewarded.show(activity);
        } else {
            nextOpenRewarded(errRewarded + err);
        }
    }

    /**
     * Only forwards the flag; this provider applies nothing itself.
     */
    public void setNpa(boolean npa) {
        if (nextAd != null) {
            nextAd.setNpa(npa);
        }
    }

    /**
     * Shows this provider's view if one exists, then forwards the call so the rest of the chain
     * does the same.
     */
    public void showBanner() {
        if (yandexInline != null) {
            yandexInline.setVisibility(View.VISIBLE);
        }
        if (nextAd != null) {
            nextAd.showBanner();
        }
    }
}
