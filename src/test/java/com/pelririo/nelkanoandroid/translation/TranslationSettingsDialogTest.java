package com.pelririo.nelkanoandroid.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import nelkano.stubs.AndroidKeyStoreProvider;
import com.pelririo.nelkano.translation.api.OpenAiCredentials;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TranslationSettingsDialogTest {
    private static final String KEY = "sk-proj_0123456789abcdef-XYZ";

    @Test
    public void keyDialogSavesAndRemovesTheKey() throws Exception {
        AndroidKeyStoreProvider.install();
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        OpenAiCredentials credentials = new OpenAiCredentials(activity);
        AtomicInteger changed = new AtomicInteger();

        TranslationSettingsDialog.show(activity, (english, spanish) -> english, changed::incrementAndGet);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class, null);
        input.setText("sk-short");
        find(dialog.getWindow().getDecorView(), TextView.class, "Save").performClick();
        assertNotNull(input.getError());
        assertFalse(credentials.isConfigured());

        input.setText(KEY);
        find(dialog.getWindow().getDecorView(), TextView.class, "Save").performClick();
        waitFor(() -> changed.get() == 1);
        assertEquals(KEY, credentials.read());
        assertFalse(dialog.isShowing());

        TranslationSettingsDialog.show(activity, (english, spanish) -> english, changed::incrementAndGet);
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), TextView.class, "Remove key").performClick();
        waitFor(() -> changed.get() == 2);
        assertFalse(credentials.isConfigured());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
