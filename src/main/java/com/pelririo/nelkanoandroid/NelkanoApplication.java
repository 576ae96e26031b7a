/*
 * Application that builds the module registry at startup from the modules declared in the
 * manifest, and exposes it to this package through modules().
 */
package com.pelririo.nelkanoandroid;

import android.app.Application;
import android.content.Context;

import com.pelririo.nelkano.module.api.NelkanoModuleOwner;
import com.pelririo.nelkano.module.api.NelkanoModuleRegistry;

public final class NelkanoApplication extends Application implements NelkanoModuleOwner {
    private NelkanoModuleRegistry moduleRegistry;

    @Override
    public void onCreate() {
        super.onCreate();
        moduleRegistry = new NelkanoModuleRegistry(this);
        moduleRegistry.discoverFromManifest();
    }

    @Override
    public NelkanoModuleRegistry nelkanoModules() {
        return moduleRegistry;
    }

    /**
     * Throws IllegalStateException rather than returning null when the application context is not
     * a NelkanoApplication.
     */
    static NelkanoModuleRegistry modules(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof NelkanoApplication) {
            return ((NelkanoApplication) applicationContext).nelkanoModules();
        }
        throw new IllegalStateException("NelkanoApplication no esta configurada");
    }
}
