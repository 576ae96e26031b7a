/*
 * Checks that a ControlLayoutStore created fresh over the same preferences reads back a saved
 * control layout, clamped into range and kept separate for each orientation.
 */
package com.pelririo.nelkanoandroid.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlLayoutStoreTest {
    @Test
    public void savedLayoutSurvivesANewStoreAndIsClamped() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("controls", Context.MODE_PRIVATE);
        EmulationControlsCatalog.Profile profile = EmulationControlsCatalog.profile("GAME_BOY");
        String id = profile.items.get(0).id;
        ControlLayoutStore store = new ControlLayoutStore(prefs);
        Map<String, ControlLayoutStore.Value> values = store.load(profile, ControlLayoutStore.Orientation.PORTRAIT);
        // The arguments are x, y, scale and visible, going by the assertions; y 1.5 and scale 3
        // are out of range on purpose.
        values.put(id, new ControlLayoutStore.Value(0.25f, 1.5f, 3f, false));
        store.save(profile, ControlLayoutStore.Orientation.PORTRAIT, values);

        ControlLayoutStore.Value back = new ControlLayoutStore(prefs)
                .load(profile, ControlLayoutStore.Orientation.PORTRAIT).get(id);
        // After the reload, x 0.25 and the hidden flag come back unchanged, y is clamped to 1 and
        // scale to 2.
        assertEquals(0.25f, back.x, 0f);
        assertEquals(1f, back.y, 0f);
        assertEquals(2f, back.scale, 0f);
        assertFalse(back.visible);
        // Saving portrait leaves landscape alone, so it still gives the item's landscape default.
        ControlLayoutStore.Value landscape = new ControlLayoutStore(prefs)
                .load(profile, ControlLayoutStore.Orientation.LANDSCAPE).get(id);
        assertEquals(profile.items.get(0).defaultValue(ControlLayoutStore.Orientation.LANDSCAPE).x, landscape.x, 0f);
    }
}
