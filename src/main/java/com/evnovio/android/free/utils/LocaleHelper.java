package com.evnovio.android.free.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Switches the app language to a locale key such as "es_ar" (language, underscore, country).
 */
public class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * Updates the given context's resources in place and returns a context whose strings are in
     * the new locale.
     */
    @SuppressWarnings("deprecation")
    public static Context setLocale(Context context, String language) {
        String[] parts = language.split("_");
        // "es_ar" gives language "es" and country "AR", while "es" alone has no country. Parts
        // after the second are ignored.
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT)) : new Locale(parts[0]);
        // Changes the default locale of the whole process, not only this context.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        // Updated in place so the given context also shows the new strings below API 17, where the
        // method returns it unchanged.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
        return context;
    }
}
