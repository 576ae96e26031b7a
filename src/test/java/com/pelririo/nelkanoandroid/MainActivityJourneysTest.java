/*
 * Robolectric end-to-end tests that drive MainActivity only through clicks, document-picker
 * results and key events, then check the activity's fields, files on disk and what stub servers
 * received. Each test launches a fresh activity and relies on the helpers at the bottom. find,
 * click and clickIcon locate views by label or drawable, looking in the newest showing dialog
 * before the page. The click, press and choose helpers follow each action with idle(), which
 * advances the main looper by 200 ms so that posted work runs. Background work is awaited with
 * waitFor, which alternates short real sleeps with idle() until a condition holds. Test files come
 * from the TemporaryFolder rule: gameBoyRom and ndsGame build small images, and pick feeds them
 * through the picker.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import nelkano.stubs.NelkanoGameServer;
import nelkano.stubs.StubHttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TestRoms;
import com.pelririo.nelkano.translation.patch.CheckedVcdiffWriter;

import com.sun.net.httpserver.HttpsServer;

/** Drive sync, saves, settings, translation, patches and error reports, through MainActivity as a user works. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJourneysTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aGameGoesUpToDriveComesBackIntoAnEmptyLibraryAndIsDeletedThere() throws Exception {
        File driveDir = temp.newFolder("drive");
        Object drive = hostDrive("start", driveDir);
        try {
            MainActivity activity = launchLoggedIn("drive@mail.example");
            pick(activity, gameBoyRom("zelda.gb"));
            click(activity, "zelda");
            click(activity, "Play");
            assertEquals(UiPage.PLAYER, activity.currentPage);
            clickIcon(activity, R.drawable.ic_player_settings);
            click(activity, "Save");
            click(activity, "Slot 1");
            // Saving finishes off the main thread; the slot counts as written once the entry's
            // state folder holds any file.
            waitFor(() -> activity.stateDirFor(activity.library.get(0)).list().length > 0);
            // Child 3 of the bottom bar is the page with the Google Drive, Language and Delete
            // cloud data entries; 1 opens the Library and 2 the Saves page, as the later steps use
            // them.
            activity.bottomNav.getChildAt(3).performClick();
            idle();
            click(activity, "Google Drive");
            // Connecting is done once a Drive folder id is known and the progress overlay has
            // hidden again.
            waitFor(() -> !activity.googleDriveFolderId.isEmpty() && activity.driveProgressOverlay.getVisibility() == View.GONE);
            // The landing page lists states from the Saves page's index, which that page refreshes.
            activity.bottomNav.getChildAt(2).performClick();
            waitFor(() -> find(activity, "S1 · Just now") != null);
            activity.bottomNav.getChildAt(1).performClick();
            idle();
            click(activity, "zelda");
            click(activity, "Saves");
            click(activity, "Slot 1");
            click(activity, "Upload to Drive");
            // The upload is done once the activity's list of remotely held games is non-empty.
            waitFor(() -> !activity.remoteDriveLibrary.isEmpty());
            // names joins each meta file's name with its content, so this check passes whether the
            // ROM, save and cover markers appear in file names or in metadata text.
            String stored = names(driveDir);
            assertTrue(stored, stored.contains("zelda--") && stored.contains(".sav") && stored.contains("--cover."));

            click(activity, "zelda");
            clickIcon(activity, R.drawable.ic_close);
            click(activity, "Delete");
            // Deleting locally empties the library, yet the Library page still lists zelda through
            // remoteDriveLibrary, and that is the entry the next steps open.
            assertTrue(activity.library.isEmpty());
            activity.bottomNav.getChildAt(1).performClick();
            idle();
            click(activity, "zelda");
            assertNotNull(find(activity, "In Google Drive. Download it to play."));
            click(activity, "Download");
            // The overlay is checked right after the click, so the download is seen in progress
            // before waitFor lets it finish.
            assertEquals(View.VISIBLE, activity.driveProgressOverlay.getVisibility());
            // The download must bring back the game with its states, its battery save and a valid
            // cover, as the three checks below confirm.
            waitFor(() -> activity.library.size() == 1 && activity.driveProgressOverlay.getVisibility() == View.GONE);
            RomEntry back = activity.library.get(0);
            assertTrue(activity.stateDirFor(back).list().length > 0);
            assertTrue(activity.saveFileForSync(back).isFile());
            assertTrue(activity.hasValidCoverPath(back));

            activity.bottomNav.getChildAt(3).performClick();
            idle();
            click(activity, "Delete cloud data");
            click(activity, "Delete");
            waitFor(() -> !names(driveDir).contains("zelda"));

            drive.getClass().getMethod("stop").invoke(drive);
            drive = StubHttpsServer.start("127.0.0.3", 443, exchange -> {
                byte[] body = "{\"error\":{\"code\":503,\"message\":\"Backend Error\"}}".getBytes();
                exchange.sendResponseHeaders(503, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            click(activity, "Upload all to Google Drive");
            // The failure must reach the activity's Drive log first; then the overlay must still
            // hide, so a failed task ends its progress display.
            waitFor(() -> activity.readDriveLog().contains("HTTP 503"));
            waitFor(() -> activity.driveProgressOverlay.getVisibility() == View.GONE);
            click(activity, "Drive Log");
            // texts prefixes every shown TextView with '|', so a dialog whose first text is the
            // title Drive Log yields a string starting with |Drive Log|.
            String log = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(log, log.startsWith("|Drive Log|") && log.contains("[runDriveTask] HTTP 503: {\"error\""));
        } finally {
            if (drive instanceof HttpsServer) ((HttpsServer) drive).stop(0);
            else drive.getClass().getMethod("stop").invoke(drive);
        }
    }

    @Test
    public void anErrorReportWithItsStateReachesTheGameServer() throws Exception {
        // Saves slot 2 in the player, then files a report from the player settings and checks the
        // stub game server's copy: the system, the slot number and a non-zero state size.
        MainActivity activity = launchLoggedIn("report@mail.example");
        pick(activity, gameBoyRom("tetris.gb"));
        click(activity, "tetris");
        click(activity, "Play");
        clickIcon(activity, R.drawable.ic_player_settings);
        click(activity, "Save");
        click(activity, "Slot 2");
        waitFor(() -> activity.stateDirFor(activity.activeEntry).list().length > 0);
        clickIcon(activity, R.drawable.ic_player_settings);
        click(activity, "Report an error");
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Fields of the report form are found by their hint text, so these strings must match the
        // form's hints exactly.
        type(form, "Short summary", "Blocks freeze");
        type(form, "Explain the exact actions after loading the state", "Load slot 2 and press A");
        // The consent line is ticked by its label; click climbs to the nearest clickable ancestor
        // when the label itself is not clickable.
        click(activity, "I agree to send this save-state and technical device data for debugging.");
        click(activity, "Send report");
        NelkanoGameServer server = NelkanoGameServer.ensureStarted();
        // The report is matched by its summary text, because the server instance is shared and may
        // also hold other tests' reports.
        waitFor(() -> server.errorReports().stream().anyMatch(r -> r.toString().contains("Blocks freeze")));
        org.json.JSONObject report = server.errorReports().stream()
                .filter(r -> r.toString().contains("Blocks freeze")).findFirst().get();
        assertEquals("GAME_BOY", report.getJSONObject("metadata").getString("system"));
        assertEquals(2, report.getJSONObject("metadata").getInt("slot"));
        assertTrue(report.getInt("stateBytes") > 0);
    }

    @Test
    public void theSavesPageListsFiltersSortsOpensAndDeletesTheStatesOfTwoGames() throws Exception {
        // Three saves of two games are made in this time order: beta S1, alpha S1, beta S2.
        MainActivity activity = launchAsGuest();
        pick(activity, gameBoyRom("beta.gb"));
        pick(activity, gameBoyRom("alpha.gb"));
        playAndSave(activity, "beta", 1);
        playAndSave(activity, "alpha", 1);
        playAndSave(activity, "beta", 2);
        activity.bottomNav.getChildAt(2).performClick();
        // S2 · Just now appears only once the Saves page has indexed the last save.
        waitFor(() -> find(activity, "S2 · Just now") != null);
        clickIcon(activity, R.drawable.ic_sort_down);
        // Descending order puts the newest first: beta S2 was saved last and beta S1 first.
        assertEquals("beta S2 alpha S1 beta S1", states(activity));
        click(activity, "ABC");
        // ABC sorts by game name; the order of beta's two slots is not pinned, so only a pattern
        // is checked.
        assertTrue(states(activity), states(activity).matches("alpha S1 beta S\\d beta S\\d"));
        clickIcon(activity, R.drawable.ic_sort_up);
        // Ascending order is the reverse of the time order: oldest first.
        assertEquals("beta S1 alpha S1 beta S2", states(activity));

        click(activity, "All games");
        // Filtering to beta keeps its two states in the ascending order chosen above.
        click(activity, "beta");
        assertEquals("beta S1 beta S2", states(activity));
        // clickIcon takes the first matching delete icon, which in this order belongs to beta S1;
        // the S2 left afterwards shows which state went.
        clickIcon(activity, R.drawable.ic_delete);
        click(activity, "Delete");
        waitFor(() -> states(activity).equals("beta S2"));
        // On disk, exactly one .gbstate file remains in the filtered game's state folder.
        assertEquals(1, activity.stateDirFor(activity.savesFilterEntry).list((dir, name) -> name.endsWith(".gbstate")).length);

        // Tapping the remaining state's game opens the player on beta.gb.
        click(activity, "beta");
        assertEquals(UiPage.PLAYER, activity.currentPage);
        assertEquals("beta.gb", activity.activeEntry.name);
    }

    @Test
    public void settingsChangeLanguageAndThemeImportABiosRemapAButtonForPlayAndOpenTheControlEditor() throws Exception {
        MainActivity activity = launchAsGuest();
        activity.bottomNav.getChildAt(3).performClick();
        idle();
        // Language switches the interface to Spanish (Idioma, Biblioteca); tapping the Spanish
        // entry switches it back to English.
        click(activity, "Language");
        assertNotNull(find(activity, "Idioma"));
        assertNotNull(find(activity, "Biblioteca"));
        click(activity, "Idioma");
        assertNotNull(find(activity, "Library"));

        // DesignTokens colors are static and change with the theme, so the dark value is read
        // before switching.
        int darkBackground = DesignTokens.COLOR_APP_BG;
        click(activity, "Theme");
        click(activity, "Light");
        assertTrue(DesignTokens.COLOR_APP_BG != darkBackground);
        // The window's status bar takes the new background color.
        assertEquals(DesignTokens.COLOR_APP_BG, activity.getWindow().getStatusBarColor());
        assertNotNull(find(activity, "Light"));
        click(activity, "Theme");
        click(activity, "Dark");
        // Back on Dark, the token returns to the value read before.
        assertEquals(darkBackground, DesignTokens.COLOR_APP_BG);

        click(activity, "BIOS");
        click(activity, "Add 3DS system files");
        File keys = new File(temp.newFolder("bios"), "aes_keys.txt");
        // A one-line keys file is the picker's answer; afterwards the BIOS page must list 3DS AES
        // keys as installed.
        Files.write(keys.toPath(), "slot0x25KeyX=00112233445566778899AABBCCDDEEFF\n".getBytes());
        // The request that the Add button started is answered with RESULT_OK and the file's URI,
        // as the document picker would answer it.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(keys)));
        idle();
        assertNotNull(find(activity, "3DS AES keys"));
        assertNotNull(find(activity, "Installed"));

        click(activity, "Controllers");
        click(activity, "Control editor");
        assertNotNull(find(activity, "Mostrar/Ocultar"));
        click(activity, "Cancelar");
        click(activity, "Button mapping");
        // Selecting A, then pressing and releasing gamepad button C, binds C to A.
        click(activity, "A");
        press(activity, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.ACTION_DOWN);
        press(activity, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.ACTION_UP);

        pick(activity, gameBoyRom("mario.gb"));
        click(activity, "mario");
        click(activity, "Play");
        clickIcon(activity, R.drawable.button_fullscreen);
        press(activity, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.ACTION_DOWN);
        // While C is held, gamepadKeyMask has only the GBA_BUTTON_A bit set; releasing C clears
        // the mask to 0.
        assertEquals(1 << MainActivityState.GBA_BUTTON_A, activity.gamepadKeyMask);
        press(activity, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.ACTION_UP);
        assertEquals(0, activity.gamepadKeyMask);
    }

    @Test
    public void anXdeltaPatchPickedThroughAddFileMakesAPatchedGameAndRefusesAnotherRom() throws Exception {
        MainActivity activity = launchAsGuest();
        File rom = ndsGame("quest.nds");
        byte[] bytes = Files.readAllBytes(rom.toPath());
        File other = temp.newFile("other.nds"), spanish = temp.newFile("spanish.nds"), patch = temp.newFile("spanish.xdelta");
        // Flipping bit 0 of the byte at 0x8210 makes other.nds differ from quest.nds by one bit;
        // the second flip restores the original before the Spanish text goes in.
        bytes[0x8210] ^= 1;
        Files.write(other.toPath(), bytes);
        bytes[0x8210] ^= 1;
        // The 14 bytes of the Spanish string at 0x8018 form the target image; the .xdelta file is
        // the VCDIFF delta from quest.nds to it.
        System.arraycopy("Hola, viajero!".getBytes(), 0, bytes, 0x8018, 14);
        Files.write(spanish.toPath(), bytes);
        CheckedVcdiffWriter.write(rom, spanish, patch, TaskMonitor.NONE);
        pick(activity, rom);
        pick(activity, other);

        // Add file with a patch opens a dialog listing library games; pickPatch waits for a dialog
        // that is new rather than the earlier one.
        pickPatch(activity, patch);
        chooseGame("other.nds");
        // Applied to other.nds, the patch is refused and the library keeps its two games.
        waitFor(() -> dialogMessage().startsWith("The patch does not match this ROM"));
        assertEquals(2, activity.library.size());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        pickPatch(activity, patch);
        chooseGame("quest.nds");
        // On quest.nds, a third entry appears, labelled quest [spanish] after the patch file's
        // name.
        waitFor(() -> activity.library.size() == 3);
        assertEquals("Patched copy added to the library. The original game and its saves are preserved.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertNotNull(find(activity, "quest [spanish]"));
    }

    @Test
    public void anNdsGameIsTranslatedFromItsLandingPageAsFarAsTheHiddenLiteralAllows() throws Exception {
        MainActivity activity = launchAsGuest();
        pick(activity, ndsGame("quest.nds"));
        click(activity, "quest");
        click(activity, "Translate");
        // The dialog first counts the image's texts; the count for TestRoms.nds is 4.
        waitForText(activity, "4 texts to translate");
        click(activity, "Translate with Google");
        // Pause must be hit while Preparing languages is still shown, so clickAsSoonAsShown runs
        // one looper task at a time instead of idling past that moment.
        clickAsSoonAsShown("Preparing languages", "Pause");
        // Pausing leaves the run incomplete; Continue resumes it until the draft is saved with all
        // 4 texts processed.
        waitForText(activity, "Translation incomplete");
        click(activity, "Continue");
        waitForText(activity, "Draft saved");
        assertNotNull(findContaining(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "4 of 4 texts processed"));

        click(activity, "Create patch and add game");
        // NdsTranslationBuilder stops in CompanionTextFormats at its hidden literal: no game is added.
        waitForText(activity, "Could not create the patch.");
        assertEquals(1, activity.library.size());
        click(activity, "OK");
        waitForText(activity, "Export texts");
        click(activity, "Export texts");
        // getNext removes the export request from the queue so it is answered once; its action
        // must be CREATE_DOCUMENT.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File export = temp.newFile("quest-es.json");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
        waitForText(activity, "Export complete.");
        org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(export.toPath()), java.nio.charset.StandardCharsets.UTF_8));
        // The export is JSON whose texts array holds each translation; the first one is checked.
        assertEquals("hELLO THERE, TRAVELER!", json.getJSONArray("texts").getJSONObject(0).getString("translation"));
    }

    // ---- the user's hands ----

    /** Names of the files the Drive stand-in keeps. */
    private static String names(File driveDir) {
        StringBuilder out = new StringBuilder();
        File[] meta = new File(driveDir, "meta").listFiles();
        // A missing meta folder counts as having no files; each output line is a file name
        // followed directly by that file's content.
        for (File file : meta == null ? new File[0] : meta) out.append(file.getName()).append(read(file)).append('\n');
        return out.toString();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException gone) {
            // A file that disappears between listing and reading counts as empty.
            return "";
        }
    }

    /** The Drive stand-in runs in the JVM's own class loader: in Robolectric's sandbox org.json's exception is Android's checked one. */
    private static Object hostDrive(String method, File dir) throws Exception {
        // Loads the class by name in the system class loader and calls its static method that
        // takes a File; the receiver is null because that method is static.
        return Class.forName("nelkano.stubs.DriveStandIn", true, ClassLoader.getSystemClassLoader())
                .getMethod(method, File.class).invoke(null, dir);
    }

    private static MainActivity launchAsGuest() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        click(activity, "Continue as guest");
        return activity;
    }

    /** Library → game → Play → emulator settings → Save → the slot, then back to the Library. */
    private static void playAndSave(MainActivity activity, String game, int slot) throws Exception {
        activity.bottomNav.getChildAt(1).performClick();
        idle();
        click(activity, game);
        click(activity, "Play");
        clickIcon(activity, R.drawable.ic_player_settings);
        click(activity, "Save");
        // The slot file's path is known before the click, so waitFor can watch for the file to
        // appear.
        File state = new File(activity.stateDirFor(activity.activeEntry), "slot-" + slot + ".gbstate");
        click(activity, "Slot " + slot);
        waitFor(state::isFile);
        // A short gap between saves keeps their times apart, which the time-ordered assertions on
        // the Saves page depend on.
        Thread.sleep(20);
    }

    /** The save states the Saves page shows, in order: "game S<slot>" each. */
    private static String states(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        // texts yields |a|b|..., so splitting on | gives an empty first element, and the loop
        // starts at 1.
        String[] texts = texts(activity.content).split("\\|");
        for (int i = 1; i < texts.length; i++) {
            // For each line of the form S<digit> · ..., the game name is the text before it, or
            // the one before that when an empty text sits between; only the line's first two
            // characters are kept. Example: |beta||S2 · Just now gives beta S2.
            if (texts[i].matches("S\\d · .*")) out.append(out.length() == 0 ? "" : " ").append(texts[i - 1].isEmpty() ? texts[i - 2] : texts[i - 1]).append(' ').append(texts[i], 0, 2);
        }
        return out.toString();
    }

    private MainActivity launchLoggedIn(String email) throws Exception {
        // The account is added to the stub game server before the login page is filled in.
        NelkanoGameServer.ensureStarted().addUser("Ana", email, "secret-ana");
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        EditText[] fields = new EditText[2];
        // The first two EditTexts on the page, in layout order, are taken as the email and
        // password fields.
        collectEdits(activity.content, fields, new int[1]);
        fields[0].setText(email);
        fields[1].setText("secret-ana");
        click(activity, "Log in");
        // Login is done once the activity holds an account and then once the bottom bar is
        // visible.
        waitFor(activity::hasNelkanoAccount);
        waitFor(() -> activity.bottomNav.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void type(View root, String hint, String value) {
        // Every EditText in the tree whose hint equals the given text gets the value, not only the
        // first one.
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) ((EditText) root).setText(value);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) type(((ViewGroup) root).getChildAt(i), hint, value);
        }
    }

    /** A key of a plugged-in gamepad. */
    private static void press(Activity activity, int keyCode, int action) {
        // Down and event times are 0, with no repeat or meta state, device id 1, and the gamepad
        // source, so the activity receives it as a controller key.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
        idle();
    }

    private static void collectEdits(View view, EditText[] out, int[] count) {
        // The one-element array is a counter shared across the recursion; once out is full,
        // further EditTexts are ignored.
        if (view instanceof EditText && count[0] < out.length) out[count[0]++] = (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEdits(((ViewGroup) view).getChildAt(i), out, count);
        }
    }

    /** The translation tests' NDS image, with the ARM7 fields a library import looks for. */
    private File ndsGame(String name) throws Exception {
        // TestRoms.nds writes its image into the new file; the bytes are changed here and written
        // back to the same path.
        byte[] rom = Files.readAllBytes(TestRoms.nds(temp.newFile(name)).toPath());
        rom[0x31] = 0x40; // ARM7 at 0x4000, 0x100 bytes: the ARM9's
        rom[0x3d] = 0x01;
        // After 0x31 and 0x3d change, the header checksum is recomputed: CRC-16 with reflected
        // polynomial 0xa001, starting at 0xffff, over bytes 0 to 0x15d, stored low byte first at
        // 0x15e and 0x15f.
        int crc = 0xffff;
        for (int i = 0; i < 0x15e; i++) {
            crc ^= rom[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
        }
        rom[0x15e] = (byte) crc;
        rom[0x15f] = (byte) (crc >>> 8);
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), rom);
        return file;
    }

    private File gameBoyRom(String name) throws Exception {
        File rom = temp.newFile(name);
        // A 32 KB image (0x8000 bytes), all zero apart from the header fields set below.
        byte[] bytes = new byte[0x8000];
        int[] logo = {0xce, 0xed, 0x66, 0x66, 0xcc, 0x0d, 0x00, 0x0b, 0x03, 0x73, 0x00, 0x83, 0x00, 0x0c, 0x00, 0x0d,
                0x00, 0x08, 0x11, 0x1f, 0x88, 0x89, 0x00, 0x0e, 0xdc, 0xcc, 0x6e, 0xe6, 0xdd, 0xdd, 0xd9, 0x99,
                0xbb, 0xbb, 0x67, 0x63, 0x6e, 0x0e, 0xec, 0xcc, 0xdd, 0xdc, 0x99, 0x9f, 0xbb, 0xb9, 0x33, 0x3e};
        // The logo table is copied byte by byte to 0x104.
        for (int i = 0; i < logo.length; i++) bytes[0x104 + i] = (byte) logo[i];
        byte[] title = name.toUpperCase().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // The upper-cased file name becomes the title at 0x134, cut to 11 bytes: zelda.gb gives
        // ZELDA.GB, which is 8 bytes.
        System.arraycopy(title, 0, bytes, 0x134, Math.min(title.length, 11));
        bytes[0x100] = 0x18; // jr -2: the game spins
        bytes[0x101] = (byte) 0xfe;
        bytes[0x147] = 0x03; // MBC1 + RAM + battery
        bytes[0x149] = 0x02; // 8 KB of cartridge RAM
        Files.write(rom.toPath(), bytes);
        return rom;
    }

    /** "Add file", then the document picker's answer; waits for the import and opens the Library. */
    private static void pick(MainActivity activity, File file) throws Exception {
        // The size before the import lets the wait detect the new entry; if no entry is added,
        // waitFor fails on its timeout.
        int before = activity.library.size();
        activity.bottomNav.getChildAt(1).performClick();
        idle();
        click(activity, "Add file");
        // The request is peeked, not removed, and checked to be an OPEN_DOCUMENT picker before it
        // is answered with the file's URI.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> activity.library.size() > before);
        // The Library tab is opened again so the page shows the imported game.
        activity.bottomNav.getChildAt(1).performClick();
        idle();
    }

    private static void pickPatch(MainActivity activity, File patch) throws InterruptedException {
        // Remembers the newest alert dialog before the pick; the wait ends once a different dialog
        // is the latest.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Add file is clicked on whatever page is currently open.
        click(activity, "Add file");
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(patch)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    }

    /** The game of that name in the patch dialog's list. */
    private static void chooseGame(String name) {
        android.widget.ListView list = findType(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every list row whose item equals the name is clicked; performItemClick gets no view,
            // only the position and id.
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        idle();
    }

    private static <T extends View> T findType(View view, Class<T> type) {
        return type.cast(ScreenViews.first(view, type::isInstance));
    }

    private static String dialogMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog, or one already dismissed, gives an empty message, so startsWith checks simply
        // keep waiting.
        CharSequence message = dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    private static void click(Activity activity, String label) {
        View view = find(activity, label);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        // On failure, the message lists every shown text in the window.
        assertNotNull(label + " among " + texts(activity.getWindow().getDecorView()), view);
        view.performClick();
        idle();
    }

    private static void clickIcon(Activity activity, int drawable) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The showing dialog is searched first, then the activity's window.
        View view = dialog != null && dialog.isShowing() ? findIcon(dialog.getWindow().getDecorView(), drawable) : null;
        if (view == null) view = findIcon(activity.getWindow().getDecorView(), drawable);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        assertNotNull("icon " + drawable, view);
        view.performClick();
        idle();
    }

    private static View findIcon(View view, int drawable) {
        // An icon matches when it is shown and its drawable was created from the given resource
        // id, as Robolectric's drawable shadow records it.
        return ScreenViews.first(view, shown -> shown.isShown() && shown instanceof ImageView && ((ImageView) shown).getDrawable() != null
                && shadowOf(((ImageView) shown).getDrawable()).getCreatedFromResId() == drawable);
    }

    /** The last view showing the label, in the newest dialog first, then on the page, then anywhere. */
    private static View find(Activity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The search order is the showing dialog, then MainActivity's content area, then the whole
        // window.
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
        if (found == null && activity instanceof MainActivity) found = find(((MainActivity) activity).content, label);
        return found != null ? found : find(activity.getWindow().getDecorView(), label);
    }

    private static View find(View view, String label) {
        // A hidden view, and so its whole subtree, never matches.
        if (!view.isShown()) return null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // A view matches when its text equals the label or starts with the label plus " ·" (as in
        // S1 · Just now), or when its content description equals the label; String.valueOf turns a
        // missing description into "null".
        View found = text != null && (text.equals(label) || text.startsWith(label + " ·"))
                || label.contentEquals(String.valueOf(view.getContentDescription())) ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), label);
                // Later matches overwrite earlier ones, so the last match in depth-first order
                // wins.
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Each shown TextView adds '|' and its text, in depth-first order.
        if (view instanceof TextView && view.isShown()) out.append('|').append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static View findContaining(View view, String text) {
        return ScreenViews.first(view, shown -> shown instanceof TextView && ((TextView) shown).getText().toString().contains(text));
    }

    private static void waitForText(Activity activity, String text) throws InterruptedException {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog counts, and only while it is showing; on timeout, the failure
            // message is that dialog's texts.
            return dialog != null && dialog.isShowing() && findContaining(dialog.getWindow().getDecorView(), text) != null;
        }, () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /** Runs the main looper one task at a time and clicks the label the moment a dialog shows it beside the text. */
    private static void clickAsSoonAsShown(String text, String label) throws InterruptedException {
        // Up to 2000 rounds: click once the dialog shows both the text and the label; otherwise
        // run one main-looper task, or sleep 5 ms when the looper is empty so that background work
        // can post more.
        for (int i = 0; i < 2000; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() && findContaining(dialog.getWindow().getDecorView(), text) != null
                    ? find(dialog.getWindow().getDecorView(), label) : null;
            if (view != null) {
                view.performClick();
                idle();
                return;
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The error names the label that never appeared.
        throw new AssertionError(label);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, () -> "");
    }

    private static void waitFor(BooleanSupplier condition, java.util.function.Supplier<String> shown) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep plus idle(), leaving early once the condition holds;
        // the assertion then checks the condition one last time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(shown.get(), condition.getAsBoolean());
    }

    private static void idle() {
        // Advances the paused main looper's clock by 200 ms and runs everything that falls due in
        // that time, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
