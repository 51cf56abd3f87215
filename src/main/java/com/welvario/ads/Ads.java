/*
 * Cordova plugin entry point that runs each JavaScript action on the UI thread and forwards ad
 * work to an AdRouting. The init action loads provider classes by name and registers them in
 * order. It then moves the web view into a vertical LinearLayout, set as the activity content,
 * together with a thin coloured border strip. Later actions open, hide and close the inline banner
 * inside that layout, toggle the border, load and open interstitial and rewarded ads, and pass
 * consent. One action adds a one-time button whose clicks are reported over a kept callback.
 * bannerTop is read when the layout is built, so setting it after init leaves an already added
 * border below the web view.
 */
package com.welvario.ads;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.util.HashSet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class Ads  extends CordovaPlugin {

    /**
     * One router for the life of the plugin, so a second init appends more providers to the same
     * chain.
     */
    AdRouting adRouting = new AdRouting();
    /**
     * Null until createParentView runs, so hideBorder and showBorder do nothing before init.
     */
    ViewGroup parentViewBorder;
    /**
     * Vertical layout that replaces the activity content and holds the web view, border, banner
     * and off button.
     */
    ViewGroup parentView;
    /**
     * Kept as text so a border created after setBorderColor still gets that colour.
     */
    String color = "#FFFFFF";
    boolean bannerTop = false;
    /**
     * Cleared by the first openAdsOffBtn, so the button is added at most once.
     */
    boolean needAdsOffBtn = true;

    /**
     * Calls getView through reflection to get the Android view behind the Cordova web view object.
     * If there is no such method or the call fails, the object itself is cast to View.
     */
    private View getWebView(){
        try {
            Method getViewMethod = webView.getClass().getMethod("getView");
            return (View) getViewMethod.invoke(webView);
        } catch(Exception ex) {
            return (View)webView;
        }
    }

    /**
     * Can run more than once: later calls find the web view already inside parentView and skip the
     * move. The border is attached only while it has no parent.
     */
    public void createParentView(){
        View webView = getWebView();
        ViewGroup webViewParent = (ViewGroup)webView.getParent();
        if(parentView == null)
            parentView = new LinearLayout(webView.getContext());
        if(parentViewBorder == null){
            parentViewBorder = new LinearLayout(webView.getContext());
            // 15 dp in pixels; for example, density 2.0 gives round(30.0) = 30 px.
            int borderHeight = Math.round((cordova.getActivity().getResources().getDisplayMetrics().density * 15 ));
            parentViewBorder.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    borderHeight, 0
            ));
            parentViewBorder.setBackgroundColor(Color.parseColor(this.color));
        }
        // Moves the web view only while it still sits under its original parent.
        if(webViewParent != null && webViewParent != parentView) {
            // The view is detached first because addView throws if the child already has a parent.
            webViewParent.removeView(webView);
            ((LinearLayout) parentView).setOrientation(LinearLayout.VERTICAL);
            parentView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
            ));
            // Weight 1 here, against weight 0 on the border and banner, lets the web view take all
            // height left over by the fixed strips.
            webView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
            ));
            parentView.addView(webView);
            cordova.getActivity().setContentView(parentView);
        }
        // The border is only added when the banner sits below the webview, and only once.
        if(!bannerTop && parentViewBorder.getParent() == null)
            parentView.addView(parentViewBorder);
    }

    /**
     * Callback from the latest openAdsOffBtn call; button clicks report to whichever callback is
     * stored here when they happen.
     */
    CallbackContext callbackContext;

    /**
     * Work is posted to the UI thread and true is returned at once, so every action counts as
     * handled, including unknown names, which get no result. Any exception in the posted work is
     * reported through callback.error with its message.
     */
    public boolean execute(final String action, final JSONArray data, final CallbackContext callback) {

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(action.equals("init")){
                        // Names of all requested providers. Each provider's init receives this
                        // same set, and names whose class is missing are removed, so if none
                        // remain the init callback succeeds here.
                        HashSet hInit = new HashSet();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject json = data.getJSONObject(i);
                            hInit.add(json.optString("classProvider"));
                        }
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject json = data.getJSONObject(i);
                            String classProvider = json.optString("classProvider");
                            try {
                                // The class name is "com.welvario.ads.Ads" plus classProvider, so
                                // "MyStore" gives AdsMyStore. The class needs a no-argument
                                // constructor and must implement Ad.
                                Class<?> myClass = Class.forName("com.welvario.ads.Ads" + classProvider);
                                // A class that exists but cannot be built or cast to Ad throws a
                                // different exception, which skips the remaining entries and
                                // reaches the outer error handler.
                                Ad ad = (Ad) myClass.getDeclaredConstructor().newInstance();
                                if (json.has("codeAppKey"))
                                    ad.setCodeAppKey(json.optString("codeAppKey"));
                                if (json.has("codeAppOpen"))
                                    ad.setCodeAppOpen(json.optString("codeAppOpen"));
                                if (json.has("codeInline"))
                                    ad.setCodeInline(json.optString("codeInline"));
                                if (json.has("codeInterstitial"))
                                    ad.setCodeInterstitial(json.optString("codeInterstitial"));
                                if (json.has("codeRewarded"))
                                    ad.setCodeRewarded(json.optString("codeRewarded"));
                                if (json.has("deviceTest"))
                                    ad.setDeviceTest(json.optBoolean("deviceTest", false));
                                // Registered in the order the entries appear in data, which sets
                                // the chain order.
                                adRouting.addAd(ad);
                                ad.setCallbackInit(callback);
                                ad.init(cordova.getActivity(), hInit);
                            } catch (java.lang.ClassNotFoundException e) {
                                hInit.remove(classProvider);
                                if(hInit.isEmpty() && callback != null)
                                    callback.success();
                            }
                        }
                        // The layout is built once all providers have been started, and the border
                        // starts hidden until a banner is shown.
                        createParentView();
                        hideBorder();
                    }else if(action.equals("inline")){
                        // The callback is given to every provider and left for them to answer;
                        // this branch sends no result itself.
                        if (adRouting.isEmpty())
                            callback.error("ads is empty");
                        else {
                            showBorder();
                            ViewGroup wv = (ViewGroup) getWebView();
                            adRouting.setCallbackBanner(callback);
                            adRouting.openBanner(parentView, wv, bannerTop,"");
                        }
                    }else if(action.equals("inlineDestroy")){
                        // Closes banners along the chain, hides the border and reports success at
                        // once.
                        adRouting.closeBanner();
                        hideBorder();
                        callback.success();
                    }else if(action.equals("showBorder")){
                        showBorder();
                        callback.success();
                    }else if(action.equals("hideBorder")){
                        hideBorder();
                        callback.success();
                    }else if(action.equals("inlineHide")){
                        // Hiding leaves the banner view in the layout, unlike inlineDestroy, which
                        // removes it.
                        adRouting.hideBanner();
                        hideBorder();
                        callback.success();
                    }else if(action.equals("inlineShow")){
                        showBorder();
                        adRouting.showBanner();
                        callback.success();
                    }else if(action.equals("loadInterstitial")){
                        if (adRouting.isEmpty())
                            callback.error("ads is empty");
                        else  {
                            adRouting.loadInterstitial();
                            callback.success();
                        }
                    }else if(action.equals("openInterstitial")){
                        // The error text here is the action name, unlike the load actions, which
                        // report "ads is empty".
                        if (adRouting.isEmpty())
                            callback.error("openInterstitial");
                        else  {
                            // The callback is registered on all providers before the head opens
                            // the ad, and the result is left to them.
                            adRouting.setCallbackInterstitial(callback);
                            adRouting.openInterstitial("");
                        }
                    }else if(action.equals("loadRewarded")){
                        if (adRouting.isEmpty())
                            callback.error("ads is empty");
                        else  {
                            adRouting.loadRewarded();
                            callback.success();
                        }
                    }else if(action.equals("openRewarded")){
                        if (adRouting.isEmpty())
                            callback.error("openRewarded");
                        else  {
                            adRouting.setCallbackRewarded(callback);
                            adRouting.openRewarded("");
                        }
                    }else if(action.equals("setBorderColor")){
                        // The colour is stored once it parses, so it is also used for a border
                        // created later.
                        int parsedColor = Color.parseColor(data.getString(0));
                        color = data.getString(0);
                        if(parentViewBorder != null)
                            parentViewBorder.setBackgroundColor(parsedColor);
                        callback.success();
                    }else if(action.equals("consent")){
                        // getBoolean throws if the first element is missing or cannot be read as a
                        // boolean, which ends in callback.error. Consent reaches only the head
                        // provider.
                        boolean state = data.getBoolean(0);

                        adRouting.setNpa(state);
                        callback.success();
                    }else if(action.equals("openAdsOffBtn")){
                        callbackContext = callback;
                        if(needAdsOffBtn) {
                            LinearLayout.LayoutParams lprams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);

                            Button btnOff = new Button(webView.getContext());
                            btnOff.setText("Отключить рекламу");
                            btnOff.setLayoutParams(lprams);
                            // The button goes on the side opposite the banner: appended at the
                            // bottom when the banner is on top, otherwise inserted at index 0
                            // above the web view.
                            if(bannerTop)
                                parentView.addView(btnOff);
                            else
                                parentView.addView(btnOff, 0);
                            needAdsOffBtn = false;
                            btnOff.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PluginResult pr = new PluginResult(PluginResult.Status.OK, "clickAdsOffBtn");
                                    // keepCallback lets the same callback receive a result for
                                    // every click.
                                    pr.setKeepCallback(true);
                                    callbackContext.sendPluginResult(pr);
                                }
                            });
                        }
                        // Sent on every call, even when the button already exists, and kept open
                        // so later clicks can still be delivered.
                        PluginResult pr = new PluginResult(PluginResult.Status.OK, "openAdsOffBtn");
                        pr.setKeepCallback(true);
                        callback.sendPluginResult(pr);
                    }else if(action.equals("bannerTop")){
                        // Sends no result; the flag only affects later layout work.
                        bannerTop = true;
                    }
                }catch (Exception e){
                    callback.error(e.getMessage());
                }
            }
        });

        return true;
    }

    /**
     * GONE drops the strip from layout, so the web view takes its height; showBorder sets it back
     * to VISIBLE.
     */
    public void hideBorder(){
        if(parentViewBorder != null)
            parentViewBorder.setVisibility(View.GONE);
    }

    public void showBorder(){
        if(parentViewBorder != null)
            parentViewBorder.setVisibility(View.VISIBLE);
    }
}
