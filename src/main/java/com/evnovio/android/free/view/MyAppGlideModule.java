package com.evnovio.android.free.view;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

// This GlideModule will be parsed by the annotation processor to generate a GlideApp class that
// includes all options in LibraryGlideModules and AppGlideModules that are annotated with
// GlideExtension and GlideOption
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
