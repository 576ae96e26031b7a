package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToneGenerator;

/** Each Java core plays from the library through MainActivity, as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayJavaCoresTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;

    /** Leaving the app stops the emulation thread. */
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void chip8() throws Exception {
        // CLS, ST=60 (the buzzer), I=font(0), draw it; wait for a key in V1, draw its digit at (8,0).
        MainActivity activity = play("maze.ch8", words(0x00E0, 0x603C, 0xF018, 0x6000, 0xF029, 0xD005,
                0xF10A, 0xF129, 0x6208, 0xD205, 0x1214));
        assertEquals(ActiveSystem.CHIP8, activity.activeSystem);
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > 0);
        int before = nonBlack(activity);
        saveState(activity);
        tap(activity, "5");
        waitFor(() -> nonBlack(activity) > before);
        loadState(activity);
        waitFor(() -> nonBlack(activity) == before);
    }

    @Test
    public void gameBoyFromAZip() throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("quest.gb"));
            out.write(gameBoyRom(0x00));
        }
        assertEquals("Game Boy", playReactRestoreAndKeepBattery("quest.zip", zip.toByteArray(), activity -> tap(activity, "A"),
                ActiveSystem.GAME_BOY, true).currentSystemName);
    }

    /** The player's Auto action presses A over and over in the normal player, until it is switched off. */
    @Test
    public void autoFiresAUntilSwitchedOff() throws Exception {
        MainActivity activity = play("quest.gb", gameBoyRom(0x00));
        assertFalse(activity.playerFullscreen);
        saveState(activity);
        int[] before = shown(activity);
        tap(activity, "Auto");
        waitFor(() -> !Arrays.equals(shown(activity), before));
        tap(activity, "Auto");
        loadState(activity);
        long frame = activity.frameCounter;
        waitFor(() -> activity.frameCounter > frame + 30);
        assertTrue(Arrays.equals(shown(activity), before));
    }

    @Test
    public void gameBoyColor() throws Exception {
        assertEquals("Game Boy Color", playReactRestoreAndKeepBattery("quest.gbc", gameBoyRom(0x80), activity -> tap(activity, "A"),
                ActiveSystem.GAME_BOY, true).currentSystemName);
    }

    /**
     * MBC1 with battery RAM: writes 0x42 to cartridge RAM, then shows colour 0 white (BGP and CGB
     * palette 0) until A has been seen pressed, light (grey or red) from then on.
     */
    private static byte[] gameBoyRom(int cgbFlag) {
        return core.gameboy.GbRom.build(0x03, 0, 0x02, cgbFlag,
                0x3E, 0x0A, 0xEA, 0x00, 0x00, 0x3E, 0x42, 0xEA, 0x00, 0xA0,
                0x06, 0x00, 0x0E, 0xFF, 0x1E, 0x7F,
                0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00, 0xF0, 0x00, 0xE6, 0x01, 0x20, 0x06,
                0x06, 0x01, 0x0E, 0x1F, 0x1E, 0x00,
                0x78, 0xE0, 0x47, 0x3E, 0x80, 0xE0, 0x68, 0x79, 0xE0, 0x69, 0x7B, 0xE0, 0x69, 0x18, 0xDF);
    }

    @Test
    public void nes() throws Exception {
        core.nes.TestRoms rom = core.nes.TestRoms.nrom().at(0x8000).emit(nesProgram(0x8000));
        rom.at(0xFFFA).emit(0x00, 0x80, 0x00, 0x80, 0x00, 0x80);
        // A gamepad plays in fullscreen.
        playReactRestoreAndKeepBattery("quest.nes", rom.ines(0, 0x03, new byte[0x2000]), activity -> {
            tap(activity, "Pantalla completa");
            assertTrue(activity.playerFullscreen);
            gamepad(activity, KeyEvent.KEYCODE_BUTTON_A);
            gamepad(activity, KeyEvent.KEYCODE_BUTTON_MODE);
            assertFalse(activity.playerFullscreen);
            // The on-screen controls hide while the gamepad is used and come back at a touch.
            touch(activity, activity.display);
        }, ActiveSystem.NES, true);
    }

    @Test
    public void famicomDiskSystem() throws Exception {
        // Side A: boot files up to id 1, the program at $6000 and the vectors at $DFF6.
        java.io.ByteArrayOutputStream disk = new java.io.ByteArrayOutputStream();
        byte[] header = new byte[56];
        header[0] = 0x01;
        System.arraycopy("*NINTENDO-HVC*".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, header, 1, 14);
        header[25] = 1;
        disk.writeBytes(header);
        disk.writeBytes(new byte[] {0x02, 2});
        int[] program = nesProgram(0x6000);
        int[][] files = {program, {0x00, 0x60, 0x00, 0x60, 0x00, 0x60, 0x00, 0x60, 0x00, 0x60}};
        int[] addresses = {0x6000, 0xDFF6};
        for (int file = 0; file < 2; file++) {
            disk.writeBytes(new byte[] {0x03, (byte) file, (byte) file, 'F', 'I', 'L', 'E', ' ', ' ', ' ', (byte) ('0' + file),
                    (byte) addresses[file], (byte) (addresses[file] >>> 8), (byte) files[file].length, 0, 0, 0x04});
            for (int value : files[file]) disk.write(value);
        }
        // The disk is the Disk System's save medium: there is no battery RAM.
        playReactRestoreAndKeepBattery("quest.fds", disk.toByteArray(), activity -> tap(activity, "A"),
                ActiveSystem.FAMICOM, false);
    }

    /**
     * At base: waits two vblanks, sets the backdrop to colour 0x12, writes 0x42 to $6000 (the
     * battery RAM of a cartridge), shows the background and reads pad 1 until A is pressed;
     * then turns the backdrop to 0x16 for good.
     */
    private static int[] nesProgram(int base) {
        int end = base + 0x5A;
        return new int[] {0x78, 0xD8, 0xA2, 0xFF, 0x9A, 0x2C, 0x02, 0x20, 0x10, 0xFB, 0x2C, 0x02, 0x20, 0x10, 0xFB,
            0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0xA9, 0x12, 0x8D, 0x07, 0x20,
            0xA9, 0x42, 0x8D, 0x00, 0x60, 0xA9, 0x0A, 0x8D, 0x01, 0x20,
            0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D, 0x16, 0x40, 0xAD, 0x16, 0x40, 0x29, 0x01, 0xF0, 0xEF,
            0xA9, 0x00, 0x8D, 0x01, 0x20, 0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20,
            0xA9, 0x16, 0x8D, 0x07, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0x8D, 0x06, 0x20, 0xA9, 0x0A, 0x8D, 0x01, 0x20,
            0x4C, end & 0xFF, end >>> 8};
    }

    @Test
    public void masterSystem() throws Exception {
        playReactRestoreAndKeepBattery("quest.sms", segaRom(0x01, new int[] {0x06}, new int[] {0x03}),
                activity -> tap(activity, "1"), ActiveSystem.MASTER_SYSTEM, true);
    }

    @Test
    public void gameGear() throws Exception {
        playReactRestoreAndKeepBattery("quest.gg", segaRom(0x02, new int[] {0x5A, 0x03}, new int[] {0x0F, 0x00}),
                activity -> tap(activity, "1"), ActiveSystem.GAME_GEAR, true);
    }

    /**
     * One 16 KB bank. At 0x80 (as the core tests do): display on, every name-table cell tile 1
     * (all pixels colour 1), colour 1 written to CRAM at cramAddress; then 0x42 into cartridge RAM
     * and, once button 1 is seen down, the pressed colour; halted.
     */
    private static byte[] segaRom(int cramAddress, int[] colour, int[] pressed) {
        int[] start = {0xF3, 0x31, 0xF0, 0xDF, 0xED, 0x56, 0xC3, 0x80, 0x00};
        int[] setup = {0x3E, 0x40, 0xD3, 0xBF, 0x3E, 0x81, 0xD3, 0xBF,
            0x3E, 0xFF, 0xD3, 0xBF, 0x3E, 0x82, 0xD3, 0xBF,
            0x3E, 0x20, 0xD3, 0xBF, 0x3E, 0x40, 0xD3, 0xBF, 0x06, 0x08,
            0x3E, 0xFF, 0xD3, 0xBE, 0xAF, 0xD3, 0xBE, 0xD3, 0xBE, 0xD3, 0xBE, 0x10, 0xF3,
            0x3E, 0x00, 0xD3, 0xBF, 0x3E, 0x78, 0xD3, 0xBF, 0x01, 0x80, 0x03,
            0x3E, 0x01, 0xD3, 0xBE, 0xAF, 0xD3, 0xBE, 0x0B, 0x78, 0xB1, 0x20, 0xF4,
            0x3E, 0xFF, 0xD3, 0xBF, 0x3E, 0x85, 0xD3, 0xBF,
            0x3E, 0x00, 0xD3, 0xBF, 0x3E, 0x7F, 0xD3, 0xBF, 0x3E, 0xD0, 0xD3, 0xBE};
        byte[] rom = new byte[0x4000];
        int at = 0;
        for (int value : start) rom[at++] = (byte) value;
        at = 0x80;
        for (int value : setup) rom[at++] = (byte) value;
        for (int[] colours : new int[][] {colour, pressed}) {
            for (int value : new int[] {0x3E, cramAddress, 0xD3, 0xBF, 0x3E, 0xC0, 0xD3, 0xBF}) rom[at++] = (byte) value;
            for (int value : colours) for (int op : new int[] {0x3E, value, 0xD3, 0xBE}) rom[at++] = (byte) op;
            if (colours == pressed) break;
            for (int value : new int[] {0x3E, 0x08, 0x32, 0xFC, 0xFF, 0x3E, 0x42, 0x32, 0x00, 0x80,
                0xDB, 0xDC, 0xCB, 0x67, 0x20, 0xFA}) rom[at++] = (byte) value;
        }
        for (int value : new int[] {0x76, 0x18, 0xFD}) rom[at++] = (byte) value;
        return rom;
    }

    @Test
    public void neoGeoPocket() throws Exception {
        assertEquals("Neo Geo Pocket", playReactRestoreAndKeepBattery("quest.ngp", neoGeoPocketRom(false),
                activity -> tap(activity, "A"), ActiveSystem.NEO_GEO_POCKET, true).currentSystemName);
    }

    @Test
    public void neoGeoPocketColor() throws Exception {
        assertEquals("Neo Geo Pocket Color", playReactRestoreAndKeepBattery("quest.ngc", neoGeoPocketRom(true),
                activity -> tap(activity, "A"), ActiveSystem.NEO_GEO_POCKET, true).currentSystemName);
    }

    /**
     * Header as the core tests build it, code at 0x200040: background colour 0 (white on the
     * mono machine, red on the colour one), 0x42 flashed into save block 3 through the BIOS
     * calls, then background colour 1 once A is seen down.
     */
    private static byte[] neoGeoPocketRom(boolean color) {
        byte[] rom = new byte[0x10000];
        byte[] license = " LICENSED BY SNK CORPORATION".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(license, 0, rom, 0, license.length);
        rom[0x1C] = 0x40;
        rom[0x1E] = 0x20;
        rom[0x23] = (byte) (color ? 0x10 : 0x00);
        int[] code = {0xF1, 0xE0, 0x83, 0x02, 0x0F, 0x00, 0xF1, 0xE2, 0x83, 0x02, 0xF0, 0x00, 0xF1, 0x18, 0x81, 0x00, 0x80,
            0xF1, 0x00, 0x40, 0x00, 0x42, 0x17, 0x03, 0x21, 0x00, 0x22, 0x03, 0x20, 0x08, 0xF9,
            0x21, 0x00, 0x31, 0x01, 0x00, 0x42, 0x00, 0xC0, 0, 0, 0x43, 0x00, 0x40, 0, 0,
            0xE2, 0x18, 0xFE, 0xFF, 0x24, 0xB4, 0xE8, 0x17, 0x00,
            0xC1, 0x82, 0x6F, 0x21, 0xC9, 0xCC, 0x10, 0x66, 0xF7, 0xF1, 0x18, 0x81, 0x00, 0x81, 0x68, 0xFE};
        for (int i = 0; i < code.length; i++) rom[0x40 + i] = (byte) code[i];
        return rom;
    }

    // ---------------- the user's path

    /**
     * Plays the ROM with audio listened to; saves a state, presses the on-screen button and sees
     * the screen change, loads the state and sees it as it was; leaves and finds 0x42 in the
     * battery save (when it has battery RAM). The ROM must show a still picture that the button
     * changes for good.
     */
    private MainActivity playReactRestoreAndKeepBattery(String name, byte[] rom, Consumer<MainActivity> press,
            ActiveSystem system, boolean battery) throws Exception {
        long[] audioBytes = new long[1];
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> audioBytes[0] += data.length;
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            MainActivity activity = play(name, rom);
            assertEquals(system, activity.activeSystem);
            waitFor(() -> audioBytes[0] > 0);
            saveState(activity);
            int[] before = shown(activity);
            press.accept(activity);
            waitFor(() -> !Arrays.equals(shown(activity), before));
            loadState(activity);
            waitFor(() -> Arrays.equals(shown(activity), before));
            RomEntry entry = activity.activeEntry;
            activity.getOnBackPressedDispatcher().onBackPressed();
            idle();
            assertEquals(UiPage.LIBRARY, activity.currentPage);
            if (battery) {
                byte[] save = Files.readAllBytes(activity.saveFileForSync(entry).toPath());
                assertTrue(new String(save, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(0x42) >= 0);
            }
            return activity;
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    private MainActivity play(String name, byte[] bytes) throws Exception {
        File rom = new File(temp.getRoot(), name);
        Files.write(rom.toPath(), bytes);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        MainActivity activity = controller.get();
        click(activity, "Continue as guest");
        click(activity, "Add file");
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rom)));
        waitFor(() -> !activity.library.isEmpty());
        activity.bottomNav.getChildAt(1).performClick();
        idle();
        String title = name.substring(0, name.lastIndexOf('.'));
        click(activity, title);
        click(activity, "Play");
        assertEquals(UiPage.PLAYER, activity.currentPage);
        waitFor(() -> activity.frameCounter > 5 && nonBlack(activity) > 0);
        return activity;
    }

    /** The player's Save action, slot 1; then the state file is there. */
    private static void saveState(MainActivity activity) throws Exception {
        tap(activity, "Guardar");
        idleFor(200);
        clickInDialog("Slot 1");
        waitFor(() -> activity.availableSaveStateSlots(activity.activeEntry).contains(1));
    }

    /** The player's Load action, slot 1: the game starts again from the state. */
    private static void loadState(MainActivity activity) throws Exception {
        long generation = activity.emulationLaunchGeneration;
        tap(activity, "Cargar");
        clickInDialog("Slot 1");
        waitFor(() -> activity.emulationLaunchGeneration > generation && activity.frameCounter > 5);
    }

    private static void clickInDialog(String label) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        View view = ScreenViews.clickable(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        idle();
    }

    /** Presses and lets go of the on-screen control with this label, like a finger would. */
    private static void tap(MainActivity activity, String label) {
        View control = described(activity.content, label);
        assertNotNull(label, control);
        touch(activity, control);
    }

    private static void touch(MainActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        hold();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static View described(View view, String label) {
        return ScreenViews.first(view, candidate -> {
            CharSequence shown = candidate instanceof TextView ? ((TextView) candidate).getText() : candidate.getContentDescription();
            return candidate.isShown() && label.contentEquals(shown == null ? "" : shown);
        });
    }

    private static void gamepad(MainActivity activity, int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
            assertTrue(activity.dispatchKeyEvent(event));
            if (action == KeyEvent.ACTION_DOWN) hold();
        }
        idle();
    }

    /** The player's display as it draws itself: the game's frame scaled, on black. */
    private static int[] shown(MainActivity activity) {
        View display = activity.display;
        Bitmap bitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static int nonBlack(MainActivity activity) {
        int[] pixels = shown(activity);
        return activity.countNonBlack(pixels, pixels.length);
    }

    private static byte[] words(int... words) {
        byte[] bytes = new byte[words.length * 2];
        for (int n = 0; n < words.length; n++) {
            bytes[n * 2] = (byte) (words[n] >>> 8);
            bytes[n * 2 + 1] = (byte) words[n];
        }
        return bytes;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void click(Activity activity, String label) {
        View view = ScreenViews.clickable(activity.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        idle();
    }

    /** Held for some frames of the emulation thread. */
    private static void hold() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void idle() {
        idleFor(50);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
