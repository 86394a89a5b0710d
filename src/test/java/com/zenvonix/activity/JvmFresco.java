package com.zenvonix.activity;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/** Fresco for tests that need its fetches to finish (with @GraphicsMode NATIVE to decode real bitmaps). */
final class JvmFresco {

    /** The JVM can't load Fresco's native memory, so its pipeline here keeps bytes in Java buffers. */
    static void init(Context app) {
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
    }
}
