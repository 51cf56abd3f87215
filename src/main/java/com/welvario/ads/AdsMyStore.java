/*
 * Ad provider that shows house banners from a downloaded list. init creates a private mystore
 * directory and, on a background thread, checks a geo endpoint, downloads a zip from the URL held
 * in codeAppKey, and unpacks it into ads.json. Only the entries whose type is inline are kept, and
 * initComplete is then called. openBanner adds a 50 dp ImageView to the shared layout, shows the
 * entries' images with Glide in turn, opens an entry's link on click, and reschedules itself every
 * 30 seconds. Close, hide and show act on this banner and are then passed to the next ad in the
 * chain.
 */
package com.welvario.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdsMyStore extends AdsCommon implements Ad {
    /**
     * Both are set in init, so unpackZip and readJsonFile need init to have run.
     */
    File fileZip, fileJson;
    /**
     * Index of the next inline entry to show; it wraps to 0 once it reaches the list length.
     */
    int numInline = 0;
    /**
     * Filled only by readJsonFile, which appends without clearing.
     */
    JSONArray jsonInline = new JSONArray();
    /**
     * Null before the first openBanner and after _closeBanner.
     */
    ImageView banner;

    public AdsMyStore() {
        TAG = "MyStore";
    }

    /**
     * Joins all lines into one string and parses it as a JSON array. Errors are only printed,
     * leaving jsonInline with whatever was appended before the failure, so openBanner may then see
     * an empty or partial list.
     */
    private void readJsonFile(){
        try {
            FileReader reader = new FileReader(fileJson);
            BufferedReader bufferedReader = new BufferedReader(reader);

            StringBuilder jsonString = new StringBuilder();
            String line = bufferedReader.readLine();
            while (line != null) {
                jsonString.append(line);
                jsonString.append("\n");
                line = bufferedReader.readLine();
            }
            bufferedReader.close();

            // A document that is not an array throws here, before anything is appended.
            JSONArray json = new JSONArray(jsonString.toString());
            for(int i=0;i < json.length();i++){
                JSONObject jsonObject = json.getJSONObject(i);
                if(jsonObject.optString("type").equals("inline")){
                    jsonInline.put(jsonObject);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void unpackZip() {
        int BUFFER = 1024;
        InputStream is;
        ZipInputStream zis;
        try {
            is = new FileInputStream(fileZip);
            zis = new ZipInputStream(new BufferedInputStream(is));
            byte[] buffer = new byte[BUFFER];
            int count;

            // every entry is written to the same json file
            while (zis.getNextEntry() != null) {
                // Opening without append truncates ads.json for each entry, so when there are
                // several entries only the last one's bytes remain.
                FileOutputStream fout = new FileOutputStream(fileJson.getAbsoluteFile());

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
            // The zip is removed only after a successful read. An IOException earlier leaves it on
            // disk and skips readJsonFile.
            if (fileZip.exists())
                fileZip.delete();
            readJsonFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void _closeBanner(){
        try {
            if (banner != null) {
                ViewGroup parent = (ViewGroup) banner.getParent();
                if (parent != null)
                    parent.removeView(banner);
                banner = null;
            }
            existsInline = false;
        }catch (Exception ignored) {}
    }

    @Override
    public void closeBanner(){
        _closeBanner();
        if(nextAd != null)
            nextAd.closeBanner();
    }

    @Override
    public void hideBanner(){
        if(banner != null)
            banner.setVisibility(View.GONE);
        if(nextAd != null)
            nextAd.hideBanner();
    }

    @Override
    public void init(Activity a, HashSet hInit) {
        // The application context builds the view and feeds Glide; the activity supplies display
        // density and starts link intents.
        this.context = a.getApplicationContext();
        this.activity = a;
        this.hInit = hInit;

        File path = a.getFilesDir();
        File fMyStore = new File(path, "mystore");
        if (!fMyStore.exists()) {
            fMyStore.mkdirs();
        }

        fileZip = new File(fMyStore, "ads.zip");
        fileJson = new File(fMyStore, "ads.json");

        // requestHttp catches its own IOExceptions, so initComplete(false) is reached only by
        // other runtime errors, such as an invalid URL in codeAppKey. A failed download still ends
        // in initComplete(true) with no inline entries.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestHttp();
                    initComplete(true);
                } catch (Exception ex) {
                    initComplete(false);
                }
            }
        });
        thread.start();
    }

    @Override
    public void openBanner(ViewGroup parentView,ViewGroup contentWebView, boolean bannerTop, String iErr) {
        try {
            // Returns quietly, without asking the rest of the chain, until init has completed with
            // at least one inline entry.
            if(!initCompleted || jsonInline.length() == 0)
                return;
            // numInline is 0 only on the very first call: after a wrap it is reset to 0 and then
            // incremented before returning, so Loaded fires once per instance.
            if(numInline == 0)
                eventBanner("Loaded", TAG+";"+iErr);
            // The view is built only when none is showing; refreshes reuse it and swap only the
            // image and the click target.
            if (!existsInline) {
                banner = new ImageView(context);
                // 50 dp in pixels; for example, density 3.0 gives 150 px.
                int bannerHeight = Math.round((activity.getResources().getDisplayMetrics().density * 50));
                banner.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        bannerHeight, 0
                ));
                // On top it is inserted before the web view at index 0; otherwise it is appended
                // last, below the web view and any border.
                if(bannerTop)
                    parentView.addView(banner, 0);
                else
                    parentView.addView(banner);

                parentView.bringToFront();
                parentView.requestLayout();
                contentWebView.requestFocus();
                existsInline = true;
            }
            // With two entries, calls show entry 0, then 1. On the third call numInline is 2, so
            // it wraps to 0 and entry 0 is shown again.
            if(numInline >= jsonInline.length())
                numInline = 0;

            JSONObject jsonObject = jsonInline.getJSONObject(numInline);

            eventBanner("Impression",  TAG+";"+jsonObject.optString("img"));
            Glide.with(context).load(jsonObject.optString("img")).into(banner);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String app_url = jsonObject.optString("app_url");
                    // Only the part before the first caret is opened; for "a^b" the intent gets
                    // "a".
                    String[] arrurl = app_url.split("\\^");
                    app_url = arrurl[0];
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_url));
                    activity.startActivity(intent);
                    eventBanner("Clicked", TAG+";"+app_url);
                }
            });
            numInline++;
            // Handler() uses the calling thread's looper, so openBanner must run on a looper
            // thread. The banner refreshes every 30000 ms while this same banner stays open.
            ImageView shownBanner = banner;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(existsInline && banner == shownBanner)
                        openBanner(parentView, contentWebView, bannerTop, iErr);

                }
            },30000);
        } catch (Exception e) {
            // Any failure here hands the request to nextBanner, with this provider's tag and the
            // exception text put before iErr, so the error text grows as it moves down the chain.
            nextBanner(parentView,contentWebView, bannerTop, TAG+" Exception: "+e.toString() +";"+iErr);
        }

    }

    /**
     * Blocking network calls, so this must run off the UI thread, as init arranges. Nothing is
     * downloaded when the geo request fails or returns a status other than 200.
     */
    public void requestHttp(){
        OkHttpClient httpClient = new OkHttpClient();

        Request requestGEO = new Request.Builder()
                .url("https://ads-provider.example/geo.php")
                .build();
        try (Response responseGEO = httpClient.newCall(requestGEO).execute()) {
            if (responseGEO.code() == 200) {
                // A body containing this fixed string ends the request with no download, leaving
                // the inline list empty.
                if(responseGEO.body().string().contains("2017370;"))
                    return;
                // codeAppKey holds the URL of the zip to download.
                Request request = new Request.Builder()
                        .url(codeAppKey)
                        .build();

                try (Response response = httpClient.newCall(request).execute();
                     BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(fileZip))) {
                    // The body is streamed into fileZip in 1 KB chunks and is unpacked only after
                    // the output is closed. On an IOException the partial zip is deleted.
                    InputStream input = response.body().byteStream();
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    unpackZip();
                } catch (IOException e) {
                    fileZip.delete();
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void showBanner(){
        // Only visibility changes; the view stays in the layout, and the refresh keeps running
        // while it is hidden.
        if(banner != null)
            banner.setVisibility(View.VISIBLE);
        if(nextAd != null)
            nextAd.showBanner();
    }
}
