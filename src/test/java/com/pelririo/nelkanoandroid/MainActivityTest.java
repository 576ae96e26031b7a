package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A5: MainActivity from the launcher intent: login gate, guest Home and its tabs, import, the adb probe. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";
    private static final String REQUEST = "fedcba9876543210fedcba9876543210";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void opensOnTheLoginScreenAndGuestModeLeadsHomeWhereEachTabShowsItsPage() {
        MainActivity activity = launch().get();
        assertEquals(View.GONE, activity.bottomNav.getVisibility());
        assertNotNull(find(activity.content, "Log in"));
        click(activity, "Continue as guest");
        assertEquals(UiPage.HOME, activity.currentPage);
        assertEquals(View.VISIBLE, activity.bottomNav.getVisibility());
        assertEquals(4, activity.bottomNav.getChildCount());
        UiPage[] pages = {UiPage.LIBRARY, UiPage.SAVES, UiPage.SETTINGS, UiPage.HOME};
        int[] tabs = {1, 2, 3, 0};
        for (int i = 0; i < pages.length; i++) {
            activity.bottomNav.getChildAt(tabs[i]).performClick();
            idle();
            assertEquals(pages[i], activity.currentPage);
            assertEquals(1, activity.content.getChildCount());
        }
        assertNotNull(find(activity.content, "Add file"));
    }

    @Test
    public void aRomPickedThroughTheFileLauncherIsInTheLibraryAndSurvivesARestart() throws Exception {
        ActivityController<MainActivity> controller = launch();
        click(controller.get(), "Continue as guest");
        pick(controller.get(), chip8Rom());
        controller.get().bottomNav.getChildAt(1).performClick();
        idle();
        assertNotNull(find(controller.get().content, "pong"));

        controller.recreate();
        idle();
        MainActivity restarted = controller.get();
        assertEquals(UiPage.HOME, restarted.currentPage);
        assertEquals(1, restarted.library.size());
        assertEquals(RomType.CHIP8, restarted.library.get(0).type);
        restarted.bottomNav.getChildAt(1).performClick();
        idle();
        assertNotNull(find(restarted.content, "pong"));
    }

    @Test
    public void compatibilityActivityWritesNothingForAWrongTokenAndAnswersCatalogForTheRightOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = launch();
        click(main.get(), "Continue as guest");
        pick(main.get(), chip8Rom());
        main.pause().stop().destroy();
        Settings.Global.putString(app.getContentResolver(), "nelkano_android_compat_token", TOKEN);
        File response = new File(app.getExternalFilesDir("android-compat"), "response.json");

        Activity refused = probe("ffffffffffffffffffffffffffffffff");
        assertTrue(refused.isFinishing());
        assertFalse(response.exists());

        probe(TOKEN);
        JSONObject answer = new JSONObject(new String(Files.readAllBytes(response.toPath()), StandardCharsets.UTF_8));
        assertEquals("catalog", answer.getString("status"));
        assertEquals(REQUEST, answer.getString("request"));
        JSONArray entries = answer.getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals("pong.ch8", entries.getJSONObject(0).getString("name"));
        assertTrue(entries.getJSONObject(0).getString("id").startsWith("chip8-"));
    }

    private static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static Activity probe(String token) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CompatibilityActivity.class)
                .putExtra("nelkano.compatToken", token)
                .putExtra("nelkano.compatRequest", REQUEST)
                .putExtra("nelkano.compatCommand", "catalog")
                .putExtra("nelkano.compatSystem", "chip8");
        Activity activity = Robolectric.buildActivity(CompatibilityActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private File chip8Rom() throws Exception {
        File rom = temp.newFile("pong.ch8");
        Files.write(rom.toPath(), new byte[]{0x00, (byte) 0xE0, 0x12, 0x00});
        return rom;
    }

    /** "Add file", then the document picker's answer; waits for the import thread. */
    private static void pick(MainActivity activity, File file) throws Exception {
        click(activity, "Add file");
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        for (int i = 0; i < 500 && activity.library.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        Thread.sleep(50);
        idle();
        assertEquals(1, activity.library.size());
    }

    private static void click(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        assertNotNull(label, view);
        view.performClick();
        idle();
    }

    private static View find(View view, String label) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
