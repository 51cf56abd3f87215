/*
 * Runs the Yandex provider through HostActivity for banner, interstitial and rewarded ads,
 * including the error texts built at the end of the chain. Robolectric's ShadowConnectivityManager
 * takes the network away to make loads fail, and finishing the activity makes a show fail.
 */
package com.welvario.ads;

import static com.welvario.ads.AdsTest.BANNER_EVENTS;
import static com.welvario.ads.AdsTest.page;
import static com.welvario.ads.HostActivity.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.mobile.ads.banner.BannerAdView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The Yandex provider's actions, from init through the plug-in in its Cordova host. */
@RunWith(RobolectricTestRunner.class)
public class AdsYandexTest {
    /**
     * Both unit codes on one provider, for the tests that load both kinds of ad.
     */
    static final String BOTH = "[{\"classProvider\":\"Yandex\",\"codeInterstitial\":\"R-M-2\",\"codeRewarded\":\"R-M-3\"}]";

    private final HostActivity host = AdsTest.start();

    @Test
    public void inlinePutsTheBannerUnderThePage() throws Exception {
        assertEquals(List.of("OK"), await(host.exec("init", AdsTest.YANDEX_BANNER), 1));
        assertEquals(BANNER_EVENTS, await(host.exec("inline", "[]"), 2));

        ViewGroup page = page(host);
        assertSame(host.webView(), page.getChildAt(0));
        // The border, which is GONE after init, becomes visible once the banner is shown.
        assertEquals(View.VISIBLE, page.getChildAt(1).getVisibility());
        assertTrue(page.getChildAt(2) instanceof BannerAdView);
        assertEquals(View.VISIBLE, page.getChildAt(2).getVisibility());
    }

    @Test
    public void interstitialIsShownAndLoadedAgain() throws Exception {
        await(host.exec("init", "[{\"classProvider\":\"Yandex\",\"codeInterstitial\":\"R-M-2\"}]"), 1);
        // A load answers OK, and the ad's events later go to the callback of the open call.
        assertEquals(List.of("OK"), await(host.exec("loadInterstitial", "[]"), 1));
        List<String> shown = List.of("Shown^Yandex;", "Impression^Yandex");
        assertEquals(shown, await(host.exec("openInterstitial", "[]"), 2));
        // A second open shows again without another loadInterstitial, so showing leads to the next
        // load.
        assertEquals(shown, await(host.exec("openInterstitial", "[]"), 2));
    }

    @Test
    public void rewardedIsShownRewardedAndClosed() throws Exception {
        await(host.exec("init", "[{\"classProvider\":\"Yandex\",\"codeRewarded\":\"R-M-3\"}]"), 1);
        assertEquals(List.of("OK"), await(host.exec("loadRewarded", "[]"), 1));
        // Four events in order on the open's callback, with the reward before the close.
        assertEquals(List.of("Shown^Yandex;", "Impression^Yandex", "Rewarded^Yandex", "ClosedRewarded^Yandex"),
                await(host.exec("openRewarded", "[]"), 4));
    }

    @Test
    public void opensWithNothingToShowEndInTheErrorCallback() throws Exception {
        // Before init, loads fail with "ads is empty", and opens fail with the action's name as
        // the text.
        assertEquals(List.of("Error: ads is empty"), await(host.exec("loadInterstitial", "[]"), 1));
        assertEquals(List.of("Error: openInterstitial"), await(host.exec("openInterstitial", "[]"), 1));
        assertEquals(List.of("Error: ads is empty"), await(host.exec("loadRewarded", "[]"), 1));
        assertEquals(List.of("Error: openRewarded"), await(host.exec("openRewarded", "[]"), 1));

        // The first provider has unit ids but nothing loaded, the second has none.
        await(host.exec("init", "[{\"classProvider\":\"Yandex\",\"codeInterstitial\":\"R-M-2\",\"codeRewarded\":\"R-M-3\"},"
                + "{\"classProvider\":\"Yandex\"}]"), 1);
        // Neither provider shows, so the second, which is the last, builds the text from an empty
        // err, the TAG Yandex and an empty errInterstitial.
        assertEquals(List.of("Error: errInterstitial:  Yandex "), await(host.exec("openInterstitial", "[]"), 1));
        assertEquals(List.of("Error: errRewarded:  Yandex "), await(host.exec("openRewarded", "[]"), 1));
        // Neither provider has a codeInline, so the empty iErr reaches errorBanner unchanged.
        assertEquals(List.of("Error: "), await(host.exec("inline", "[]"), 1));
    }

    @Test
    public void loadsThatFailedAreRequestedAgainByTheNextLoad() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network, the loads fail and record their reason in the shared error text.
        network.setActiveNetworkInfo(null);
        await(host.exec("init", BOTH), 1);
        await(host.exec("loadInterstitial", "[]"), 1);
        await(host.exec("loadRewarded", "[]"), 1);
        // Built from err (empty), the TAG Yandex, and then errInterstitial, which holds the failed
        // load's text.
        assertEquals(List.of("Error: errInterstitial:  Yandex Yandex onAdFailedToLoad: Code: 2 Description: no network connection;"),
                await(host.exec("openInterstitial", "[]"), 1));

        network.setActiveNetworkInfo(connected);
        // With the network back, the next load resets the shared text and succeeds, so both opens
        // show.
        await(host.exec("loadInterstitial", "[]"), 1);
        await(host.exec("loadRewarded", "[]"), 1);
        assertEquals("Shown^Yandex;", await(host.exec("openInterstitial", "[]"), 2).get(0));
        assertEquals("Shown^Yandex;", await(host.exec("openRewarded", "[]"), 4).get(0));
    }

    @Test
    public void rewardedThatFailsToShowGoesDownTheChain() throws Exception {
        await(host.exec("init", BOTH), 1);
        await(host.exec("loadRewarded", "[]"), 1);
        // A finishing activity makes the loaded rewarded ad fail to show; that failure goes down
        // the chain and ends in the error below.
        host.finish();
        assertEquals(List.of("Error: errRewarded:  Yandex Yandex onAdFailedToShow: Description: the activity is finishing;"),
                await(host.exec("openRewarded", "[]"), 1));
    }
}
