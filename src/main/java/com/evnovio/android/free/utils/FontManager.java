/*
 * FontManager caches typefaces in a static map keyed by asset path. The context is used only to
 * reach the assets and is not kept.
 */
package com.evnovio.android.free.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the assets, once per path.
 */
public class FontManager {

    private static final Map<String, Typeface> cache = new HashMap<>();

    private FontManager() {
    }

    /**
     * Synchronized, so two first calls for the same path create one typeface. Entries are never
     * removed.
     */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }
}
