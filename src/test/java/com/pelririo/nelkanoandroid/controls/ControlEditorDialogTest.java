/*
 * Drives the touch control editor dialog for the GAME_BOY profile through a ControlLayoutStore
 * backed by shared preferences. Each test opens the dialog, drags control views with synthetic
 * touch events and presses its Guardar, Cancelar or Restablecer button. It then reloads the store
 * to see what was written, while the saved counter records how often the save callback ran.
 */
package com.pelririo.nelkanoandroid.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ControlEditorDialogTest {
    private Context context;
    private ControlLayoutStore store;
    private EmulationControlsCatalog.Profile profile;
    /**
     * JUnit makes a new test instance for each test, so this count of save-callback calls starts
     * at zero in each one.
     */
    private final AtomicInteger saved = new AtomicInteger();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new ControlLayoutStore(context.getSharedPreferences("editor", Context.MODE_PRIVATE));
        profile = EmulationControlsCatalog.profile("GAME_BOY");
    }

    /**
     * The main looper is idled after the dialog is shown so its pending layout and posted work
     * have run before any view is searched or touched.
     */
    private Dialog open() {
        Dialog dialog = ControlEditorDialog.show(context, store, "GAME_BOY", saved::incrementAndGet);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return dialog;
    }

    /**
     * Returns the first view, parent before children, that either has the content description or
     * is a TextView with click listeners showing the text; the listener check passes over plain
     * labels with the same words.
     */
    private static View find(View root, String description, String text) {
        if (description != null && description.equals(root.getContentDescription())) return root;
        if (text != null && root.hasOnClickListeners() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), description, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Sends down, move and up events at the control's centre in the control's own coordinates,
     * with the move and up offset by dx and dy, then idles so the dialog handles the gesture.
     */
    private static void drag(View control, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        float x = control.getWidth() / 2f;
        float y = control.getHeight() / 2f;
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private ControlLayoutStore.Value stored(String id) {
        return store.load(profile, ControlLayoutStore.Orientation.PORTRAIT).get(id);
    }

    @Test
    public void dragAndSaveStoresTheNewPositionForThatOrientation() {
        ControlLayoutStore.Value before = stored("a");
        View root = open().getWindow().getDecorView();
        // Dragging up and left has to lower both stored portrait coordinates, while landscape
        // still loads its default.
        drag(find(root, "a", null), -200, -150);
        find(root, null, "Guardar").performClick();
        ControlLayoutStore.Value after = stored("a");
        assertTrue(after.x < before.x);
        assertTrue(after.y < before.y);
        assertEquals(1, saved.get());
        ControlLayoutStore.Value landscapeDefault = profile.items.stream().filter(item -> item.id.equals("a"))
                .findFirst().get().defaultValue(ControlLayoutStore.Orientation.LANDSCAPE);
        assertEquals(landscapeDefault.x, store.load(profile, ControlLayoutStore.Orientation.LANDSCAPE).get("a").x, 0f);
    }

    @Test
    public void resetGivesTheDefaultsBackAndCancelKeepsTheStore() {
        // load returns mutable values, so changing one and saving the map puts a moved, hidden b
        // into the store before the dialog opens.
        Map<String, ControlLayoutStore.Value> moved = store.load(profile, ControlLayoutStore.Orientation.PORTRAIT);
        moved.get("b").x = 0.1f;
        moved.get("b").visible = false;
        store.save(profile, ControlLayoutStore.Orientation.PORTRAIT, moved);

        View root = open().getWindow().getDecorView();
        drag(find(root, "b", null), 120, 0);
        // Cancel after a drag has to leave the stored x and visibility as they were and never call
        // the save callback.
        find(root, null, "Cancelar").performClick();
        assertEquals(0.1f, stored("b").x, 0f);
        assertFalse(stored("b").visible);
        assertEquals(0, saved.get());

        root = open().getWindow().getDecorView();
        // Reset followed by save has to bring back the portrait default, visibility included. The
        // last check makes sure the default is not itself 0.1.
        find(root, null, "Restablecer").performClick();
        find(root, null, "Guardar").performClick();
        ControlLayoutStore.Value defaults = profile.items.stream().filter(item -> item.id.equals("b")).findFirst()
                .get().defaultValue(ControlLayoutStore.Orientation.PORTRAIT);
        assertEquals(defaults.x, stored("b").x, 0.0001f);
        assertTrue(stored("b").visible);
        assertNotEquals(0.1f, stored("b").x, 0.0001f);
    }
}
