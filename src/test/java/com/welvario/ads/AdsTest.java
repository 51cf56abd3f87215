/*
 * Drives the plug-in's own actions through HostActivity and checks the views it builds: the layout
 * that takes the web view, the border below it, the banner and the ads-off button. start, page and
 * count are also used by the provider test classes. JUnit makes a new instance for each test, so
 * each test has its own activity.
 */
package com.welvario.ads;

import static com.welvario.ads.HostActivity.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.yandex.mobile.ads.banner.BannerAdView;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plug-in's own actions, called through Cordova's PluginManager in the host activity. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * A classProvider that no provider answers to; init skips it but still answers and still
     * builds the page.
     */
    static final String UNKNOWN = "[{\"classProvider\":\"Nope\"}]";
    static final String YANDEX_BANNER = "[{\"classProvider\":\"Yandex\",\"codeInline\":\"R-M-1\"}]";
    static final List<String> BANNER_EVENTS = List.of("Loaded^Yandex;", "Impression^Yandex");

    private final HostActivity host = start();

    static HostActivity start() {
        // setup() takes the activity through create, start and resume, so the web view and the
        // plug-in exist when it returns.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** The plug-in's vertical layout, which holds the web view. */
    static ViewGroup page(HostActivity host) {
        // The plug-in puts this layout into android.R.id.content and moves the web view into it.
        return (ViewGroup) host.webView().getParent();
    }

    static int count(ViewGroup page, Class<?> type) {
        int n = 0;
        for (int i = 0; i < page.getChildCount(); i++)
            if (type.isInstance(page.getChildAt(i)))
                n++;
        return n;
    }

    @Test
    public void initChainsProvidersInOrderAndWrapsThePage() throws Exception {
        // Checked without await: for an init that names only an unknown provider, the answer is
        // sent during exec itself.
        assertEquals(1, start().exec("init", UNKNOWN).size());

        // The unknown provider in the middle is left out of the chain, and init still answers OK
        // once.
        List<PluginResult> init = host.exec("init",
                "[{\"classProvider\":\"MyStore\"},{\"classProvider\":\"Nope\"},{\"classProvider\":\"Yandex\"}]");
        assertEquals(List.of("OK"), await(init, 1));
        // MyStore opens first and hands on to Yandex, the last one, which gives the error.
        assertEquals(List.of("Error: errInterstitial:  Yandex "), await(host.exec("openInterstitial", "[]"), 1));

        ViewGroup page = page(host);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) page).getOrientation());
        assertSame(page, ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(host.webView(), page.getChildAt(0));
        View border = page.getChildAt(1);
        assertEquals(View.GONE, border.getVisibility());
        // The border is 15 dp high, converted to pixels with the screen density, and stays GONE
        // until a banner is shown.
        assertEquals(Math.round(15 * host.getResources().getDisplayMetrics().density), border.getLayoutParams().height);

        // A second init keeps the one border.
        assertEquals(List.of("OK"), await(host.exec("init", YANDEX_BANNER), 1));
        // Still only the web view and the border, because a second init reuses the layout.
        assertEquals(2, page.getChildCount());
    }

    @Test
    public void bannerTopPutsTheBannerAboveThePageWithoutBorder() throws Exception {
        // Checked at once: bannerTop gives no immediate answer. Here and in the ads-off test it is
        // set before init.
        assertEquals(0, host.exec("bannerTop", "[]").size());
        await(host.exec("init", YANDEX_BANNER), 1);
        assertEquals(BANNER_EVENTS, await(host.exec("inline", "[]"), 2));

        ViewGroup page = page(host);
        // With the banner on top, the banner takes index 0 and no border is added, which leaves
        // two children.
        assertEquals(2, page.getChildCount());
        assertTrue(page.getChildAt(0) instanceof BannerAdView);
        assertSame(host.webView(), page.getChildAt(1));
    }

    @Test
    public void inlineGoesDownTheChainAndClosesTheLastBanner() throws Exception {
        // Before any init the chain is empty, so inline fails with this text.
        assertEquals(List.of("Error: ads is empty"), await(host.exec("inline", "[]"), 1));
        // The first Yandex has no codeInline and passes the banner on to the second, which shows
        // it.
        await(host.exec("init", "[{\"classProvider\":\"Yandex\"},{\"classProvider\":\"Yandex\",\"codeInline\":\"R-M-1\"}]"), 1);

        assertEquals(BANNER_EVENTS, await(host.exec("inline", "[]"), 2));
        View first = page(host).getChildAt(2);
        assertEquals(BANNER_EVENTS, await(host.exec("inline", "[]"), 2));
        // A second inline removes the earlier banner view before adding the new one, so one
        // BannerAdView remains.
        assertNull(first.getParent());
        assertEquals(1, count(page(host), BannerAdView.class));
    }

    @Test
    public void hideShowAndDestroyTheBannerAndBorder() throws Exception {
        await(host.exec("init", YANDEX_BANNER), 1);
        await(host.exec("inline", "[]"), 2);
        View border = page(host).getChildAt(1);
        View banner = page(host).getChildAt(2);

        // Hide and show switch the border together with the banner; destroy removes the banner
        // view and leaves the border GONE.
        assertEquals(List.of("OK"), await(host.exec("inlineHide", "[]"), 1));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, border.getVisibility());
        assertEquals(List.of("OK"), await(host.exec("inlineShow", "[]"), 1));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, border.getVisibility());
        assertEquals(List.of("OK"), await(host.exec("inlineDestroy", "[]"), 1));
        assertNull(banner.getParent());
        assertEquals(View.GONE, border.getVisibility());
    }

    @Test
    public void borderShowsHidesAndTakesAColour() throws Exception {
        await(host.exec("init", UNKNOWN), 1);
        View border = page(host).getChildAt(1);

        assertEquals(List.of("OK"), await(host.exec("showBorder", "[]"), 1));
        assertEquals(View.VISIBLE, border.getVisibility());
        assertEquals(List.of("OK"), await(host.exec("hideBorder", "[]"), 1));
        assertEquals(View.GONE, border.getVisibility());
        // #FF0000 gives Color.RED, and text that cannot be read as a colour gives the error
        // Unknown color.
        assertEquals(List.of("OK"), await(host.exec("setBorderColor", "[\"#FF0000\"]"), 1));
        assertEquals(Color.RED, ((ColorDrawable) border.getBackground()).getColor());
        assertEquals(List.of("Error: Unknown color"), await(host.exec("setBorderColor", "[\"reddish\"]"), 1));
    }

    @Test
    public void consentAnswersSuccess() throws Exception {
        await(host.exec("init", YANDEX_BANNER), 1);
        assertEquals(List.of("OK"), await(host.exec("consent", "[true]"), 1));
    }

    @Test
    public void adsOffButtonIsAddedOnceAwayFromTheBanner() throws Exception {
        await(host.exec("init", UNKNOWN), 1);
        List<PluginResult> first = host.exec("openAdsOffBtn", "[]");
        // Both calls answer openAdsOffBtn, but the button is added only once, and only the latest
        // callback receives clickAdsOffBtn.
        List<PluginResult> latest = host.exec("openAdsOffBtn", "[]");
        assertEquals(List.of("openAdsOffBtn"), await(first, 1));
        // With the banner at the bottom, the button sits above the web view at index 0.
        Button button = (Button) page(host).getChildAt(0);
        assertEquals("Отключить рекламу", button.getText().toString());
        assertEquals(1, count(page(host), Button.class));

        button.performClick();
        assertEquals(List.of("openAdsOffBtn", "clickAdsOffBtn"), await(latest, 2));
        assertEquals(1, first.size());

        HostActivity top = start();
        top.exec("bannerTop", "[]");
        await(top.exec("init", UNKNOWN), 1);
        await(top.exec("openAdsOffBtn", "[]"), 1);
        ViewGroup topPage = page(top);
        // With bannerTop the button goes last, below the web view and away from the banner.
        assertTrue(topPage.getChildAt(topPage.getChildCount() - 1) instanceof Button);
    }
}
