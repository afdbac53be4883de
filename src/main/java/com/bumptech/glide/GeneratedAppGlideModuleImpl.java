package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.evnovio.android.free.view.GlideRequests;
import com.evnovio.android.free.view.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Glue that Glide looks up by name at start-up: it applies the app's MyAppGlideModule and makes
 * Glide build GlideRequests as request managers. Written by hand in the form of the class Glide's
 * annotation processor generates, since the build does not run that processor.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * One MyAppGlideModule instance receives every call, so options and components come from the
     * same object.
     */
    private final MyAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl() {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set leaves every other discovered Glide module in place.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Glide.with then returns GlideRequests, which GlideApp.with casts to; another factory
        // here would make that cast fail.
        return GlideRequests::new;
    }
}
