/*
 * Checks under Robolectric that the manifest starts NelkanoApplication with a module registry and
 * that its meta-data and process settings are as declared. It also checks that generated resource
 * ids from the app and from the second-screen library resolve through the application's resources.
 * The two tests only read state and share none.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.pelririo.nelkano.module.api.NelkanoModuleRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The project's manifest starts NelkanoApplication and the R numbers resolve in its resources. */
@RunWith(RobolectricTestRunner.class)
public class NelkanoResourcesTest {
    @Test
    public void applicationStartsWithItsRegistryAndTheManifestModules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NelkanoApplication);
        NelkanoModuleRegistry registry = NelkanoApplication.modules(app);
        assertNotNull(registry);
        // metaData stays null unless GET_META_DATA is requested, so the flag is needed for the
        // lookup below.
        Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
        assertEquals("com.pelririo.nelkano.secondscreen.SecondScreenModuleFactory",
                metaData.getString("com.pelririo.nelkano.module.secondscreen"));
        // The module named by the manifest is installed as soon as its factory is in the build.
        assertEquals(classExists("com.pelririo.nelkano.secondscreen.SecondScreenModuleFactory"),
                registry.module("second-screen") != null);
        ActivityInfo rpgMaker = app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, "com.pelririo.nelkanoandroid.RpgMakerActivity"), 0);
        // A processName ending in ":rpgmaker" means the activity runs in its own process, apart
        // from the app's default one.
        assertEquals(app.getPackageName() + ":rpgmaker", rpgMaker.processName);
    }

    /**
     * Class.forName also initializes the class; only ClassNotFoundException counts as absent.
     */
    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        }
    }

    @Test
    public void givenRNumbersResolve() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("Nelkano", resources.getString(R.string.app_name));
        assertEquals("button_a", resources.getResourceEntryName(R.drawable.button_a));
        // Casting to BitmapDrawable and checking the width shows the image actually decodes, not
        // only that the id exists.
        BitmapDrawable buttonA = (BitmapDrawable) resources.getDrawable(R.drawable.button_a, null);
        assertTrue(buttonA.getBitmap().getWidth() > 0);
        // The library's own R class is used here, so this shows its resources are merged into the
        // app's.
        assertEquals("ic_swap_screens", resources.getResourceEntryName(
                com.pelririo.nelkano.secondscreen.R.drawable.ic_swap_screens));
        assertEquals("tag_setting_value_key", resources.getResourceEntryName(R.id.tag_setting_value_key));
        // 0xFFFFFFFF is opaque white as an ARGB int, equal to -1.
        assertEquals(0xFFFFFFFF, resources.getColor(R.color.white, null));
    }
}
