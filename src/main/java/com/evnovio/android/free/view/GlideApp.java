package com.evnovio.android.free.view;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API for MyAppGlideModule: the request managers it returns are
 * GlideRequests, so requests are typed as GlideRequest. Written by hand in the form of Glide's
 * generated API, since the build does not run Glide's annotation processor.
 */
public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment) {
        // The cast holds only because GeneratedAppGlideModuleImpl's factory builds GlideRequests;
        // with another factory it throws ClassCastException.
        return (GlideRequests) Glide.with(fragment);
    }
}
