/*
 * Robolectric tests that start MainActivity from the package's launcher intent and drive it the
 * way a user would: through the login gate and into guest Home, across the tabs, importing a ROM,
 * playing it, and taking intents sent back in. They also check the compatibility probes, which
 * read a token from Settings.Global and write a JSON answer to response.json under the app's
 * external files directory. The helpers share one pattern. launch builds and sets up the activity.
 * click finds a view by its label and presses it. pick imports a file through a simulated document
 * picker. Each of them calls idle afterwards, because the activity's work is posted to the main
 * looper and does not run until the looper is advanced.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.pelririo.nelkano.module.api.EmulationSession;
import com.pelririo.nelkano.module.api.EmulationSystem;
import com.pelririo.nelkano.module.api.ModuleHost;
import com.pelririo.nelkano.module.api.NelkanoAndroidModule;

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

/** MainActivity from the launcher intent: login gate, guest Home and its tabs, import, the adb probe. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected token: it is stored in Settings.Global and sent in the intent's token extra. The
     * refused probe sends a different value of the same length.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";
    /**
     * Request id sent with every probe; the answer must echo it back in its "request" field.
     */
    private static final String REQUEST = "fedcba9876543210fedcba9876543210";

    /**
     * Gives each test a fresh directory for its ROM files. The file names matter, because the
     * library shows "pong" and the catalog reports "pong.ch8".
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void opensOnTheLoginScreenAndGuestModeLeadsHomeWhereEachTabShowsItsPage() {
        MainActivity activity = launch().get();
        // Before login the bottom navigation bar is hidden and the content shows the login screen.
        assertEquals(View.GONE, activity.bottomNav.getVisibility());
        assertNotNull(ScreenViews.find(activity.content, "Log in"));
        click(activity, "Continue as guest");
        assertEquals(UiPage.HOME, activity.currentPage);
        assertEquals(View.VISIBLE, activity.bottomNav.getVisibility());
        assertEquals(4, activity.bottomNav.getChildCount());
        // The two arrays pair by index: tab 1 opens LIBRARY, tab 2 SAVES, tab 3 SETTINGS and tab 0
        // HOME. Ending on HOME leaves the activity where the next check expects it.
        UiPage[] pages = {UiPage.LIBRARY, UiPage.SAVES, UiPage.SETTINGS, UiPage.HOME};
        int[] tabs = {1, 2, 3, 0};
        View page = activity.content.getChildAt(0);
        for (int i = 0; i < pages.length; i++) {
            activity.bottomNav.getChildAt(tabs[i]).performClick();
            idle();
            assertEquals(pages[i], activity.currentPage);
            assertEquals(1, activity.content.getChildCount());
            // The content keeps exactly one child, and each switch must replace it with a new
            // view. page remembers the previous child for this comparison.
            assertNotSame(page, activity.content.getChildAt(0));
            page = activity.content.getChildAt(0);
        }
        // "Add file" lives on Home, where pick starts its import.
        assertNotNull(ScreenViews.find(activity.content, "Add file"));
    }

    @Test
    public void aRomPickedThroughTheFileLauncherIsInTheLibraryAndSurvivesARestart() throws Exception {
        ActivityController<MainActivity> controller = launch();
        click(controller.get(), "Continue as guest");
        pick(controller.get(), chip8Rom());
        assertNotNull(ScreenViews.find(controller.get().content, "pong"));

        // recreate destroys this activity and builds a new instance, so the library must be
        // reloaded from storage. That is why controller.get() is read again.
        controller.recreate();
        idle();
        MainActivity restarted = controller.get();
        assertEquals(UiPage.HOME, restarted.currentPage);
        assertEquals(1, restarted.library.size());
        assertEquals(RomType.CHIP8, restarted.library.get(0).type);
        restarted.bottomNav.getChildAt(1).performClick();
        idle();
        assertNotNull(ScreenViews.find(restarted.content, "pong"));
    }

    @Test
    public void compatibilityActivityWritesNothingForAWrongTokenAndAnswersCatalogRunAndCleanupForTheRightOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = launch();
        click(main.get(), "Continue as guest");
        pick(main.get(), chip8Rom());
        // MainActivity is torn down first, so only CompatibilityActivity runs against the library
        // that was just imported.
        main.pause().stop().destroy();
        Settings.Global.putString(app.getContentResolver(), "nelkano_android_compat_token", TOKEN);
        File response = new File(app.getExternalFilesDir("android-compat"), "response.json");

        // A mismatched token finishes the activity and writes no file. This check runs before the
        // valid probe, so the missing file can only be caused by the refusal.
        Activity refused = probe("ffffffffffffffffffffffffffffffff");
        assertTrue(refused.isFinishing());
        assertFalse(response.exists());

        probe(TOKEN);
        // setup plus idle is enough for the catalog answer to be on disk by the time it is read.
        JSONObject answer = new JSONObject(new String(Files.readAllBytes(response.toPath()), StandardCharsets.UTF_8));
        assertEquals("catalog", answer.getString("status"));
        assertEquals(REQUEST, answer.getString("request"));
        JSONArray entries = answer.getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals("pong.ch8", entries.getJSONObject(0).getString("name"));
        // The catalog id, prefixed "chip8-", is what the run command receives as its ROM extra.
        assertTrue(entries.getJSONObject(0).getString("id").startsWith("chip8-"));

        // "run" plays the catalog's entry in the sandbox for its seconds once the window has focus.
        ActivityController<CompatibilityActivity> run = Robolectric.buildActivity(CompatibilityActivity.class,
                probeIntent(TOKEN, "run").putExtra("nelkano.compatRom", entries.getJSONObject(0).getString("id"))
                        .putExtra("nelkano.compatSeconds", 15)).setup().windowFocusChanged(true);
        // Polls while the status is still "running": at most 80 rounds of a 20 ms sleep and an
        // idle. Each idle advances the looper clock by 500 ms, so the loop covers 40 s of
        // simulated time, which exceeds the 15 seconds requested.
        for (int i = 0; i < 80 && "running".equals(status(response)); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("done", status(response));
        run.pause().stop().destroy();
        // cleanup is a separate activity launch; it overwrites the status with "cleaned".
        Robolectric.buildActivity(CompatibilityActivity.class, probeIntent(TOKEN, "cleanup")).setup();
        assertEquals("cleaned", status(response));
    }

    /**
     * Re-reads and parses the whole file on every call. It throws if the file has not been written
     * yet.
     */
    private static String status(File response) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(response.toPath()), StandardCharsets.UTF_8)).getString("status");
    }

    @Test
    public void playingAGameHandsTheSessionToTheModulesThroughTheAttachedHost() throws Exception {
        // The anonymous module writes into these holders, and it can only capture effectively
        // final locals. The one-element array stands in for a settable reference.
        List<EmulationSession> sessions = new ArrayList<>();
        ModuleHost[] attached = new ModuleHost[1];
        // The module is registered before launch, so onHostAttached fires while the activity is
        // being created.
        NelkanoApplication.modules(RuntimeEnvironment.getApplication()).register(new NelkanoAndroidModule() {
            @Override public String id() { return "recorder"; }
            @Override public void onHostAttached(ModuleHost host) { attached[0] = host; }
            @Override public void onSessionChanged(EmulationSession session) { sessions.add(session); }
        });
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // The host handed to modules must be the activity's own moduleHost instance.
        assertSame(activity.moduleHost, attached[0]);
        click(activity, "Continue as guest");
        pick(activity, chip8Rom());
        click(activity, "pong");
        click(activity, "Play");
        assertEquals(UiPage.PLAYER, activity.currentPage);
        // Several session callbacks may arrive; only the most recent one is checked.
        EmulationSession last = sessions.get(sessions.size() - 1);
        assertEquals(EmulationSystem.OTHER, last.system);
        assertTrue(last.active);
        controller.pause().stop().destroy();
        // Once the activity is destroyed, the module registry no longer holds a host.
        assertNull(NelkanoApplication.modules(activity).host());
    }

    @Test
    public void theRpgMakerReturnIntentReopensTheGbaGame() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        click(activity, "Continue as guest");
        File rom = temp.newFile("fire.gba");
        // A 512-byte all-zero file named .gba is imported, and the test asserts it becomes type
        // GBA.
        Files.write(rom.toPath(), new byte[0x200]);
        pick(activity, rom);
        RomEntry gba = activity.library.get(0);
        assertEquals(RomType.GBA, gba.type);
        // The intent is delivered to the existing instance as a new intent. The origin name and
        // path are copied from the library entry, so the activity can find that entry again. The
        // returned-state path points to an empty temp file.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(RpgMakerActivity.EXTRA_RETURN_TO_GBA, true)
                .putExtra(RpgMakerActivity.EXTRA_ORIGIN_NAME, gba.name)
                .putExtra(RpgMakerActivity.EXTRA_ORIGIN_PATH, gba.path)
                .putExtra(RpgMakerActivity.EXTRA_RETURNED_STATE_PATH, temp.newFile("returned.gbastate").getPath()));
        idle();
        assertEquals(UiPage.PLAYER, activity.currentPage);
        assertEquals(ActiveSystem.GBA, activity.activeSystem);
        // The active entry must be the library's own object, not a copy.
        assertSame(gba, activity.activeEntry);
    }

    @Test
    public void theGameBoyProbeAnswersItsCatalogCommandThroughTheActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = launch();
        click(controller.get(), "Continue as guest");
        File rom = temp.newFile("tetris.gb");
        // A 32 KiB zero buffer; the 48-value table is copied into offsets 0x104 through 0x133.
        byte[] bytes = new byte[0x8000];
        int[] logo = {0xce, 0xed, 0x66, 0x66, 0xcc, 0x0d, 0x00, 0x0b, 0x03, 0x73, 0x00, 0x83, 0x00, 0x0c, 0x00, 0x0d,
                0x00, 0x08, 0x11, 0x1f, 0x88, 0x89, 0x00, 0x0e, 0xdc, 0xcc, 0x6e, 0xe6, 0xdd, 0xdd, 0xd9, 0x99,
                0xbb, 0xbb, 0x67, 0x63, 0x6e, 0x0e, 0xec, 0xcc, 0xdd, 0xdc, 0x99, 0x9f, 0xbb, 0xb9, 0x33, 0x3e};
        for (int i = 0; i < logo.length; i++) bytes[0x104 + i] = (byte) logo[i];
        Files.write(rom.toPath(), bytes);
        pick(controller.get(), rom);
        Settings.Global.putString(app.getContentResolver(), GbCompatibilityProbe.TOKEN_SETTING, TOKEN);
        // Unlike the generic probe, this command reaches MainActivity itself as a new intent, and
        // the answer is written under "gb-compat".
        controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra("nelkano.gbCompatCommand", "catalog")
                .putExtra("nelkano.gbCompatToken", TOKEN)
                .putExtra("nelkano.gbCompatRequest", REQUEST));
        File response = new File(app.getExternalFilesDir("gb-compat"), "response.json");
        JSONObject answer = new JSONObject(new String(Files.readAllBytes(response.toPath()), StandardCharsets.UTF_8));
        assertEquals("catalog", answer.getString("status"));
        assertEquals("gb", answer.getJSONArray("entries").getJSONObject(0).getString("system"));
    }

    @Test
    public void hardwareKeysReachTheGameAsTheirOwnButtonsAndADeadAccentKeyTypesNothing() {
        MainActivity activity = launch().get();
        click(activity, "Continue as guest");
        // The entry is set directly, with no import, before the button mapping is checked: X maps
        // to 11 and Y to 12.
        activity.activeEntry = new RomEntry("g", "/roms/g.3ds", RomType.N3DS, 0L, 0L, 0L, null, 0, null, false);
        assertEquals(11, activity.gamepadButtonForKeyCode(KeyEvent.KEYCODE_BUTTON_X));
        assertEquals(12, activity.gamepadButtonForKeyCode(KeyEvent.KEYCODE_BUTTON_Y));
        // The flag is set directly, so key events are routed to the RPG Maker text handler.
        activity.rpgMakerRgssTextInputActive = true;
        // Reports a dead key: the backtick with KeyCharacterMap.COMBINING_ACCENT set. The handler
        // must not consume it.
        KeyEvent deadGrave = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE) {
            @Override
            public int getUnicodeChar() {
                return KeyCharacterMap.COMBINING_ACCENT | '`';
            }
        };
        assertFalse(activity.handleRpgMakerTextKeyEvent(deadGrave));
    }

    private static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent through the package manager, so the assertion checks that
        // the manifest's launcher entry is MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static Activity probe(String token) {
        // Always sends "catalog". The activity is returned so the caller can check isFinishing.
        Activity activity = Robolectric.buildActivity(CompatibilityActivity.class, probeIntent(token, "catalog")).setup().get();
        idle();
        return activity;
    }

    private static Intent probeIntent(String token, String command) {
        // Every probe names "chip8" as its system and carries the shared request id.
        return new Intent(RuntimeEnvironment.getApplication(), CompatibilityActivity.class)
                .putExtra("nelkano.compatToken", token)
                .putExtra("nelkano.compatRequest", REQUEST)
                .putExtra("nelkano.compatCommand", command)
                .putExtra("nelkano.compatSystem", "chip8");
    }

    private File chip8Rom() throws Exception {
        File rom = temp.newFile("pong.ch8");
        // A four-byte file is enough to be imported as CHIP8 under the .ch8 name.
        Files.write(rom.toPath(), new byte[]{0x00, (byte) 0xE0, 0x12, 0x00});
        return rom;
    }

    /** "Add file", then the document picker's answer; waits for the import thread and opens the Library. */
    private static void pick(MainActivity activity, File file) throws Exception {
        click(activity, "Add file");
        // Reads the request the activity launched, which must be an open-document request.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Delivers RESULT_OK with the file's Uri, as if the picker had returned it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The import runs on another thread, so this polls for up to 500 rounds of 10 ms until an
        // entry appears. The extra 50 ms sleep and idle let work posted after that finish before
        // size is asserted.
        for (int i = 0; i < 500 && activity.library.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        Thread.sleep(50);
        idle();
        assertEquals(1, activity.library.size());
        // Child 1 of the bar is the Library tab.
        activity.bottomNav.getChildAt(1).performClick();
        idle();
    }

    private static void click(Activity activity, String label) {
        click(activity.getWindow().getDecorView(), label);
    }

    private static void click(View root, String label) {
        // Looks under root for a clickable view with this label. The label is the failure message,
        // so a missing control is named in the failure.
        View view = ScreenViews.clickable(root, label);
        assertNotNull(label, view);
        view.performClick();
        idle();
    }

    private static void idle() {
        // Runs queued main-looper tasks and advances the clock by 500 ms, which also lets delayed
        // posts fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
