/*
 * Creates a fresh SecondScreenModule on every create() call, for hosts that build modules from a
 * factory.
 */
package com.pelririo.nelkano.secondscreen;

import com.pelririo.nelkano.module.api.NelkanoAndroidModule;
import com.pelririo.nelkano.module.api.NelkanoModuleFactory;

public final class SecondScreenModuleFactory implements NelkanoModuleFactory {
    @Override
    public NelkanoAndroidModule create() {
        return new SecondScreenModule();
    }
}
