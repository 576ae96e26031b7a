/*
 * Drives MainActivity under Robolectric as a user would: it continues as guest, imports files
 * through a simulated document-picker result, opens the card and taps Play. It then polls the
 * running core's text summary for a rising frame count, holds an on-screen button until the
 * summary shows it, and saves and loads slot 1. Two shadows fill in device behaviour: one counts
 * the PCM written to AudioTrack, the other gives SurfaceView a real Surface. The static current
 * activity is set by start and playRpgMaker and read by idle, which runs the main looper and draws
 * that activity's display after each step. Every wait goes through waitUntil, which polls up to
 * 500 times and then asserts.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import core.rpgmaker.backends.rgss.RgssTestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** GBA, NDS, 3DS, PS1, Mega Drive and RPG Maker games play from the library through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeSystemsPlayTest.CountingAudioTrack.class, NativeSystemsPlayTest.DisplaySurfaceView.class})
public class NativeSystemsPlayTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    // The activity whose display idle draws; it is replaced each time an activity is started.
    private static MainActivityCommonUi current;

    @Test
    public void gbaPlaysFromTheLibrary() throws Exception {
        MainActivity activity = start();
        pick(activity, rom("fire.gba", 0x200));
        playsAndKeepsAState(activity, "fire", ActiveSystem.GBA, 0xFF5B4B9A, "A",
                core(activity, () -> activity.gbaHandle, GbaNative::debugSummary), "keys=0x001");
    }

    @Test
    public void megaDrivePlaysFromTheLibrary() throws Exception {
        MainActivity activity = start();
        byte[] bytes = new byte[0x400];
        // Places the text at offset 0x100, where Mega Drive headers carry their system name.
        System.arraycopy("SEGA MEGA DRIVE ".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0x100, 16);
        pick(activity, rom("sonic.md", bytes));
        playsAndKeepsAState(activity, "sonic", ActiveSystem.MEGADRIVE, 0xFF2E8B57, "A",
                core(activity, () -> activity.megaDriveHandle, MegaDriveNative::debugSummary), "buttons=0x0001");
    }

    @Test
    public void ndsPlaysFromTheLibrary() throws Exception {
        MainActivity activity = start();
        ByteBuffer header = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN);
        header.put("POKEMON".getBytes(StandardCharsets.US_ASCII));
        // The title goes at offset 0, and the ARM9 and ARM7 code offsets and sizes at 0x20/0x2C
        // and 0x30/0x3C. Each range ends inside the 0x400-byte file: 0x200 + 0x100 and 0x300 +
        // 0x100 = 0x400.
        header.putInt(0x20, 0x200).putInt(0x2c, 0x100).putInt(0x30, 0x300).putInt(0x3c, 0x100);
        pick(activity, rom("pearl.nds", header.array()));
        playsAndKeepsAState(activity, "pearl", ActiveSystem.NDS, 0xFF3C7DBE, "A",
                core(activity, () -> activity.ndsHandle, NdsNative::debugSummary), "buttons=0x00000001");
    }

    @Test
    public void n3dsPlaysOnceItsSystemFilesAreAddedInSettings() throws Exception {
        MainActivity activity = start();
        // Bottom navigation item 3 leads to the BIOS settings, where the three system files are
        // added through the picker.
        activity.bottomNav.getChildAt(3).performClick();
        idle();
        click(activity, "BIOS");
        click(activity, "Add 3DS system files");
        answer(activity, rom("boot9.bin", 65_536), rom("boot11.bin", 65_536), rom("aes_keys.txt", 16));
        waitUntil(() -> N3dsSystemFilesManager.requiredInstalled(activity));
        byte[] bytes = new byte[0x400];
        // "NCSD" at 0x100 is the 3DS image header magic.
        System.arraycopy("NCSD".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0x100, 4);
        pick(activity, rom("zelda.3ds", bytes));
        playsAndKeepsAState(activity, "zelda", ActiveSystem.N3DS, null, "A",
                core(activity, () -> activity.n3dsHandle,
                        handle -> N3dsNative.displayTimingSnapshot(handle).replace("\"frames\":", "frames=")), "\"buttons\":1}");
    }

    @Test
    public void ps1DiscPickedAsCueAndBinPlays() throws Exception {
        // The host machine's ABI: the PS1 core is built for ARM64 and x86_64 devices.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS",
                new String[] {System.getProperty("os.arch").contains("aarch64") ? "arm64-v8a" : "x86_64"});
        MainActivity activity = start();
        File bin = rom("crash.bin", "BOOT = cdrom:\\SCUS_944.26;1\r\nTCB = 4".getBytes(StandardCharsets.US_ASCII));
        File cue = rom("crash.cue", "FILE \"crash.bin\" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n"
                .getBytes(StandardCharsets.US_ASCII));
        // Cue and bin are picked together, and the library count of 1 shows they became a single
        // entry; its identity comes from the BOOT serial SCUS_944.26.
        pick(activity, cue, bin);
        assertEquals(1, activity.library.size());
        assertEquals("ps1-scus-94426", activity.library.get(0).identity);
        playsAndKeepsAState(activity, "crash", ActiveSystem.PS1, 0xFF7F8C8D, "CROSS",
                core(activity,
                () -> activity.ps1Session == null ? 0L : ReflectionHelpers.<Long>getField(activity.ps1Session, "handle"),
                Ps1Native::debugSummary), "pad=0x4000");
    }

    @Test
    public void rpgMakerMvZipIsExtractedAndOpensInTheWebViewOfItsOwnActivity() throws Exception {
        MainActivity activity = start();
        byte[] picture = new byte[8192];
        // A fixed seed makes the same picture bytes on every run.
        new java.util.Random(1).nextBytes(picture);
        // Larger than the 4 KB the import reads to tell a file's kind.
        pick(activity, zip("quest.zip", "www/index.html", "<html></html>", "www/js/rpg_core.js", "",
                "www/data/System.json", "{\"gameTitle\":\"Quest\"}",
                "www/img/pictures/Title.png", new String(picture, StandardCharsets.ISO_8859_1)));
        assertEquals(1, activity.library.size());
        File project = new File(activity.library.get(0).path);
        assertTrue(new File(project, "www/index.html").isFile());
        RpgMakerActivity game = playRpgMaker(activity, "quest");
        waitUntil(() -> game.rpgMakerWebView != null);
        assertEquals(new File(project, "www/index.html").toURI().toString(),
                shadowOf(game.rpgMakerWebView).getLastLoadedUrl());
        assertEquals("RPG Maker MV", game.currentSystemName);
        // The page reads its own game's files, and no other file the app can reach.
        assertEquals(null, game.interceptRpgMakerResource(Uri.fromFile(new File(project, "www/data/System.json"))));
        assertEquals(403, game.interceptRpgMakerResource(
                Uri.fromFile(new File(activity.getFilesDir(), "accounts.db"))).getStatusCode());
    }

    @Test
    public void rpgMakerVxProjectIsRefusedWithTheAppsMessage() throws Exception {
        MainActivity activity = start();
        pick(activity, zip("ace.zip", "Ace/Data/Scripts.rvdata2", "x", "Ace/Game.ini", "[Game]\r\n"));
        RpgMakerActivity game = playRpgMaker(activity, "ace");
        waitUntil(game::isFinishing);
        // A VX Ace project makes the activity show this toast and finish.
        assertEquals("RGSS Android solo tiene renderer XP por ahora: RPG Maker VX Ace", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rpgMakerXpProjectPlaysThroughTheRgssRuntime() throws Exception {
        MainActivity activity = start();
        pick(activity, zip("hero.zip", RgssTestFiles.xpProject(temp.newFolder("Hero").toPath(), "Hero").toFile()));
        // The RPG Maker layout offers Save and Load in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        RpgMakerActivity game = playRpgMaker(activity, "hero");
        waitUntil(() -> game.rpgMakerRgssScene != null);
        ClassLoader loader = getClass().getClassLoader();
        String bridge = "core.rpgmaker.backends.rgss.runtime.RgssCrubyNativeBridge";
        // Joins the runtime's diagnostics with the scene signature evaluated in Ruby; frames reads
        // the frame count from the front, and the hero's position ends the string.
        Supplier<String> ruby = () -> ReflectionHelpers.callStaticMethod(loader, bridge, "diagnostics")
                + " " + ReflectionHelpers.callStaticMethod(loader, bridge, "evaluate",
                        ReflectionHelpers.ClassParameter.from(String.class, "NelkanoRgssCheckpoint.scene_signature"),
                        ReflectionHelpers.ClassParameter.from(String.class, "test"));
        long first = frames(ruby);
        waitUntil(() -> frames(ruby) > first + 3);
        pressUntil(game, "Derecha", () -> !ruby.get().endsWith("@0,0"));
        // Keeps the text from the last space on, space included, as the position at the time of
        // saving.
        String saved = ruby.get().substring(ruby.get().lastIndexOf(' '));
        // Moved on after the save, the hero is back where it was once slot 1 is loaded.
        savesAndLoadsSlot1(game, ruby, () -> pressUntil(game, "Derecha", () -> !ruby.get().endsWith(saved)));
        waitUntil(() -> ruby.get().endsWith(saved));
    }

    /** Play on an RPG Maker card starts RpgMakerActivity in its own process; Android then creates it. */
    private static RpgMakerActivity playRpgMaker(MainActivity activity, String card) {
        click(activity, card);
        click(activity, "Play");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RpgMakerActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the activity from the started intent, as Android would in the other process, and
        // makes it current so idle draws its display.
        ActivityController<RpgMakerActivity> controller = Robolectric.buildActivity(RpgMakerActivity.class, intent).setup();
        current = controller.get();
        showWindow(controller);
        return controller.get();
    }

    /** A ZIP of the folder's files under its name. */
    private File zip(String name, File folder) throws Exception {
        List<String> entries = new ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
            // Each regular file adds a name/content pair; the name is prefixed with the folder's
            // own name and has backslashes turned into slashes, so Windows paths also give ZIP
            // names.
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator) {
                entries.add(folder.getName() + "/" + folder.toPath().relativize(file).toString().replace('\\', '/'));
                // ISO-8859-1 maps each byte 0–255 to one char and back, so binary files survive
                // the trip through String into the ZIP.
                entries.add(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
            }
        }
        return zip(name, entries.toArray(new String[0]));
    }

    private File zip(String name, String... entries) throws Exception {
        File file = temp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name/content pairs, so the array is read two at a time.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Taps the card and Play, sees frames advance and audio reach the track, holds a button until
     * the core has it, saves slot 1 and loads it back, which winds the core's frame count back.
     */
    private static void playsAndKeepsAState(MainActivity activity, String card, ActiveSystem system, Integer colour,
                                            String button, Supplier<String> core, String pressed) {
        // The counter is reset so the audio check only sees samples written by this game.
        CountingAudioTrack.samples.set(0);
        play(activity, card);
        assertEquals(system, activity.activeSystem);
        long first = frames(core);
        waitUntil(() -> frames(core) > first + 3 && CountingAudioTrack.samples.get() > 0);
        // The player's display presents the core's frame (3DS presents to its Vulkan surface instead).
        if (colour != null) waitUntil(() -> presented(activity.display) == colour);
        pressUntil(activity, button, () -> core.get().contains(pressed));
        savesAndLoadsSlot1(activity, core, () -> { });
    }

    /** Holds the on-screen button until the game has it. */
    private static void pressUntil(MainActivityCommonUi activity, String button, BooleanSupplier pressed) {
        View pad = findDescribed(activity.getWindow().getDecorView(), button);
        touch(pad, MotionEvent.ACTION_DOWN);
        waitUntil(pressed);
        touch(pad, MotionEvent.ACTION_UP);
    }

    /** Saves slot 1, plays on, loads slot 1: the game's frame count goes back. */
    private static void savesAndLoadsSlot1(MainActivityCommonUi activity, Supplier<String> core, Runnable afterSave) {
        clickDescribed(activity, "Guardar");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Slot 1");
        long saved = frames(core);
        // The slot file's directory and extension come from the activity itself, so the check
        // follows whatever the app uses for this entry.
        File state = new File(activity.stateDirFor(activity.activeEntry), "slot-1." + activity.stateExtension(activity.activeEntry));
        waitUntil(state::isFile);
        afterSave.run();
        // Playing more than 20 frames past the save gives the load something to wind back.
        waitUntil(() -> frames(core) > saved + 20);
        clickDescribed(activity, "Cargar");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Slot 1");
        // frames >= 0 requires a running game (-1 means none), and a count below saved + 20 shows
        // the load took the core back.
        waitUntil(() -> frames(core) >= 0 && frames(core) < saved + 20);
    }

    /** The middle pixel of the frame the display drew last. */
    private static int presented(GameBoyDisplayView display) {
        Bitmap[] frames = ReflectionHelpers.getField(display, "frameBitmaps");
        // The display keeps several bitmaps, and frontBitmapIndex names the one drawn last.
        Bitmap frame = frames[ReflectionHelpers.<Integer>getField(display, "frontBitmapIndex")];
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    /** The running core's summary, read under the app's core lock as the app reads it; "" between games. */
    private static Supplier<String> core(MainActivity activity, LongSupplier handle, LongFunction<String> summary) {
        return () -> {
            // Both reads of the handle happen inside one hold of the lock, so the summary is taken
            // from the same handle that was checked against 0.
            synchronized (activity.coreLock) {
                return handle.getAsLong() == 0L ? "" : summary.apply(handle.getAsLong());
            }
        };
    }

    /** The frame count in the core's summary, -1 while no game runs. */
    private static long frames(Supplier<String> core) {
        // Matches "frame=", "frames=" or "vblanks=" and takes the first hit; "vblanks=57" gives
        // 57.
        Matcher matcher = Pattern.compile("(frames?|vblanks)=(\\d+)").matcher(core.get());
        return matcher.find() ? Long.parseLong(matcher.group(2)) : -1L;
    }

    private File rom(String name, int size) throws Exception {
        return rom(name, new byte[size]);
    }

    private File rom(String name, byte[] bytes) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A SurfaceView's surface as the device's compositor gives it (Robolectric leaves both out). */
    @Implements(SurfaceView.class)
    public static class DisplaySurfaceView extends ShadowSurfaceView {
        @RealObject SurfaceView view;
        private Surface surface;
        /**
         * The surface frame follows the view's current size.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, view.getWidth(), view.getHeight());
            }

            @Override
            public Surface getSurface() {
                // The Surface is made once, on first request, and the same one is returned
                // afterwards.
                if (surface == null) surface = new Surface(new SurfaceTexture(0));
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Counts the PCM the app writes to its AudioTrack (Robolectric keeps no short writes). */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        static final AtomicLong samples = new AtomicLong();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Short writes count one sample per element and report all of them written.
            samples.addAndGet(size);
            return size;
        }

        @Implementation
        @Override
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            // Byte writes carry 16-bit PCM, so two bytes count as one sample; the write itself is
            // left to the base shadow.
            samples.addAndGet(size / 2);
            return super.native_write_byte(data, offset, size, format, blocking);
        }
    }

    private static MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        // Started with the package's launch intent, as a tap on the app icon would start it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        current = controller.get();
        showWindow(controller);
        click(controller.get(), "Continue as guest");
        return controller.get();
    }

    /** "Add file", then the document picker's answer; waits for the import thread and opens the Library. */
    private static void pick(MainActivity activity, File... files) throws Exception {
        int before = activity.library.size();
        // Bottom navigation item 0 holds "Add file", and item 1 opens the Library afterwards.
        activity.bottomNav.getChildAt(0).performClick();
        idle();
        click(activity, "Add file");
        answer(activity, files);
        // The import runs off the main thread, so this waits until the library has grown.
        waitUntil(() -> activity.library.size() > before);
        activity.bottomNav.getChildAt(1).performClick();
        idle();
    }

    /** The window manager's part: the activity's window is visible and has the focus. */
    private static void showWindow(ActivityController<?> controller) {
        Object attachInfo = ReflectionHelpers.getField(controller.get().getWindow().getDecorView(), "mAttachInfo");
        // Robolectric leaves the window invisible; without this flag set and window focus given,
        // the views would not act as shown on screen.
        ReflectionHelpers.setField(attachInfo, "mWindowVisibility", View.VISIBLE);
        controller.windowFocusChanged(true);
        idle();
    }

    /** The document picker's answer to the request the app just started. */
    private static void answer(MainActivity activity, File... files) {
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The first file is the result's data; with more than one, every file, the first included,
        // also goes into the ClipData, as the picker returns a multiple selection.
        Intent result = new Intent().setData(Uri.fromFile(files[0]));
        if (files.length > 1) {
            ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
            result.setClipData(clip);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    /** Taps the card, then Play on the game's landing page. */
    private static void play(MainActivity activity, String card) {
        click(activity, card);
        click(activity, "Play");
        waitUntil(() -> activity.currentPage == UiPage.PLAYER);
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Each try sleeps 10 ms of real time and then idles the looper, so background threads and
        // the main thread both get to run; at most 500 tries.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void click(Activity activity, String label) {
        click(activity.getWindow().getDecorView(), label);
    }

    private static void click(View root, String label) {
        View view = ScreenViews.clickable(root, label);
        assertNotNull(label, view);
        view.performClick();
        idle();
    }

    /** A touch at the middle of the view, delivered to the control that handles it. */
    private static void touch(View view, int action) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Climbs to the nearest clickable ancestor, adding each view's left and top to put the
        // point in that ancestor's coordinates; a 40-wide view at left 10 gives x = 20 + 10 = 30.
        for (; !view.isClickable() && view.getParent() instanceof View; view = (View) view.getParent()) {
            x += view.getLeft();
            y += view.getTop();
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void clickDescribed(Activity activity, String description) {
        View view = findDescribed(activity.getWindow().getDecorView(), description);
        assertNotNull(description, view);
        view.performClick();
        idle();
    }

    private static View findDescribed(View view, String description) {
        return ScreenViews.first(view, shown -> shown.isShown()
                && description.contentEquals(shown.getContentDescription() == null ? "" : shown.getContentDescription()));
    }

    /** Runs the main looper and draws the screen, as the device's display does. */
    private static void idle() {
        // Moves the main looper's clock forward 200 ms and runs everything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View display = current == null ? null : current.display;
        if (display != null && display.isShown() && display.getWidth() > 0) {
            // Draws the display into a scratch bitmap, the step a real screen would take, so the
            // view's drawing code runs.
            display.draw(new Canvas(Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }
}
