/*
 * Stores two render switches in a private SharedPreferences file and turns them into the renderer
 * mode, threading mode and raster worker count. Multicore rendering defaults to on and Vulkan to
 * off. When multicore is off, threadingMode gives SERIAL and rasterWorkers gives 1.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.content.SharedPreferences;

final class N3dsPerformancePreferences {
    static final int SOFTWARE_RENDERER = 0;
    static final int VULKAN_RENDERER = 1;
    static final int SERIAL = 0;
    static final int PARALLEL_TILES = 1;
    static final int ASYNC_PARALLEL = 2;

    private static final String STORE = "n3ds-performance";
    private static final String MULTICORE_RENDER = "multicore-render-enabled";
    private static final String VULKAN_RENDER = "vulkan-render-enabled";

    private N3dsPerformancePreferences() {}

    static boolean multicoreRenderEnabled(Context context) {
        return preferences(context).getBoolean(MULTICORE_RENDER, true);
    }

    static void setMulticoreRenderEnabled(Context context, boolean enabled) {
        // apply writes to disk in the background, but the new value can be read back at once.
        preferences(context).edit().putBoolean(MULTICORE_RENDER, enabled).apply();
    }

    static boolean vulkanRenderEnabled(Context context) {
        return preferences(context).getBoolean(VULKAN_RENDER, false);
    }

    static void setVulkanRenderEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(VULKAN_RENDER, enabled).apply();
    }

    static int rendererMode(Context context) {
        return vulkanRenderEnabled(context) ? VULKAN_RENDERER : SOFTWARE_RENDERER;
    }

    static int threadingMode(Context context) {
        return multicoreRenderEnabled(context) ? PARALLEL_TILES : SERIAL;
    }

    static int rasterWorkers(Context context) {
        // For example, 8 processors give min(5, max(1, 7)) = 5, and 1 or 2 processors give 1.
        if (!multicoreRenderEnabled(context)) return 1;
        // Leave one core for the rest of the emulator and use at most five workers.
        return Math.min(5, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    private static SharedPreferences preferences(Context context) {
        // The application context keeps the preferences from holding on to an activity.
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
