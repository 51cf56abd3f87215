/*
 * A CordovaActivity for the tests that builds its plugin list from plugin.xml and records every
 * plugin result under its callback id. exec registers a new list under a new id and calls
 * PluginManager.exec, the wrapped web view appends each result to that list, and await runs the
 * main looper until enough results exist and turns them into text.
 */
package com.welvario.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;
import android.view.View;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Cordova app of the tests, as a Cordova app's MainActivity is: a CordovaActivity. It reads
 * plugin.xml's feature, which the Cordova CLI copies into the app's config.xml, with Cordova's
 * ConfigXmlParser, and keeps each result that a CallbackContext sends towards the page.
 */
public class HostActivity extends CordovaActivity {
    /**
     * Keyed by callback id; entries are never removed, so the map's size gives each call a new id.
     */
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is set by loadConfig, which CordovaActivity runs during onCreate.
        loadUrl(launchUrl);
    }

    @Override
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        // A relative path, so the tests must run with plugin.xml's directory as the working
        // directory; otherwise every activity fails to start with IllegalStateException.
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            parser.parse(xml);
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalStateException(e);
        }
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // Every result must carry an id that exec made, since get gives null for any other
                // id.
                results.get(callbackId).add(result);
                super.sendPluginResult(result, callbackId);
            }
        };
    }

    View webView() {
        return appView.getView();
    }

    /** Calls an action as Cordova's JS bridge does; its results arrive in the list returned. */
    List<PluginResult> exec(String action, String rawArgs) {
        // For example, after three calls the map holds Ads0 to Ads2, so the fourth call uses Ads3.
        String callbackId = "Ads" + results.size();
        List<PluginResult> list = new CopyOnWriteArrayList<>();
        // Registered before exec, because an action may answer during the call itself.
        results.put(callbackId, list);
        appView.getPluginManager().exec("Ads", action, callbackId, rawArgs);
        return list;
    }

    /** Runs the main looper until done, ten seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms. On a timeout it returns without failing, and the caller's
        // assertions see the short list; the last idle runs tasks posted after the final check.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for n results, each as its text; an error as "Error: text". */
    static List<String> await(List<PluginResult> results, int n) throws InterruptedException {
        // Returns every result so far, which may be more than n; with n = 0 it returns after a
        // single idle.
        idleUntil(() -> results.size() >= n);
        List<String> texts = new ArrayList<>();
        for (PluginResult result : results)
            texts.add((result.getStatus() == PluginResult.Status.OK.ordinal() ? ""
                    : PluginResult.StatusMessages[result.getStatus()] + ": ") + result.getStrMessage());
        return texts;
    }
}
