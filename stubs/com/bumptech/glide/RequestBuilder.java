/*
 * Stand-in for Glide's RequestBuilder: fetches the image off the main thread with OkHttp, decodes
 * it with BitmapFactory and sets it on the ImageView on the main thread.
 */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestBuilder {
    private static final OkHttpClient client = new OkHttpClient();
    private final String url;

    RequestBuilder(String url) {
        this.url = url;
    }

    /**
     * Unlike Glide, there is no main-thread check and no caching, and an earlier load into this
     * view is not cancelled.
     */
    public void into(ImageView view) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                main.post(() -> view.setImageBitmap(bitmap));
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
