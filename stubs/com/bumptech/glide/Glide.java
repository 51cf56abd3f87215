/*
 * Stand-in for Glide's entry point (com.github.bumptech.glide), whose served builds need AndroidX
 * or the support library: only the calls that AdsMyStore makes.
 */
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    /**
     * The context is ignored here, unlike Glide, which binds requests to that context's lifecycle.
     */
    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
