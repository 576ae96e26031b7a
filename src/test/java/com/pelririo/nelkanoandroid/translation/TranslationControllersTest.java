package com.pelririo.nelkanoandroid.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.pelririo.nelkano.translation.TestRoms;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TranslationControllersTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void gameIsAnalyzedDraftedWithGoogleExportedAndItsBuildStopsAtTheHiddenLiteral() throws Exception {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        List<String> published = new ArrayList<>();
        TranslationAnalysisController controller = new TranslationAnalysisController(activity,
                (english, spanish) -> english, (original, rom, name, sha) -> published.add(name));
        controller.open(TestRoms.nds(temp.newFile("game.nds")), "Test Quest");

        waitFor("4 texts to translate");
        click("Translate with Google");
        waitFor("Draft saved");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "4 of 4 texts processed", true));
        click("Create patch and add game");
        // NdsTranslationBuilder stops in CompanionTextFormats (hidden literal), so nothing is published.
        waitFor("Could not create the patch. Some formats, glyphs or layouts are not yet supported. Your translation is saved.");
        assertTrue(published.isEmpty());
        click("OK");

        waitFor("Export texts");
        click("Export texts");
        ShadowActivity.IntentForResult request = shadowOf((Activity) activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        File export = temp.newFile("export.json");
        shadowOf((Activity) activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
        waitFor("Export complete.");
        JSONObject json = new JSONObject(Files.readString(export.toPath()));
        assertEquals("es", json.getString("targetLanguage"));
        assertEquals("hELLO THERE, TRAVELER!", json.getJSONArray("texts").getJSONObject(0).getString("translation"));
    }

    private static void click(String label) {
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label, false);
        assertNotNull(label, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text, true) != null) return;
            Thread.sleep(10);
        }
        Dialog d = ShadowDialog.getLatestDialog(); StringBuilder b = new StringBuilder(); dump(d.getWindow().getDecorView(), b);
        throw new AssertionError("No dialog shows " + text + " showing=" + d.isShowing() + b);
    }

    private static void dump(View v, StringBuilder b) { if (v instanceof TextView) b.append(" | ").append(((TextView) v).getText()); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), b); }
    private static View find(View view, String text, boolean contains) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (contains ? shown.contains(text) : shown.equals(text)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, contains);
                if (found != null) return found;
            }
        }
        return null;
    }
}
