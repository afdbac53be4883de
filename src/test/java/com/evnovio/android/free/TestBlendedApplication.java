/*
 * A test Application that keeps the app's own start-up but, before it runs, blocks native-library
 * loading and holds OneSignal until consent, and afterwards replaces the Fresco image pipeline
 * with one that needs no native code.
 */
package com.evnovio.android.free;

import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.onesignal.OneSignal;

/** The app under Robolectric: Fresco without native code, OneSignal off the network. */
public class TestBlendedApplication extends BlendedApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // Set before super.onCreate() so the consent requirement is already in force for whatever
        // that method starts.
        OneSignal.setRequiresUserPrivacyConsent(true);
        super.onCreate();
        // Shutting down first discards any pipeline set up by super.onCreate(), so the
        // buffer-memory configuration below is the one in use.
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
