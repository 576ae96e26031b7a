/*
 * Runs PatchImportController against a minimal host. The host offers two NDS games, answers in
 * English, accepts every candidate and records each publish. One test makes three imports: a
 * header that is not xdelta is refused, a patch picked for the wrong game is refused as not
 * matching, and the right pick publishes a patched copy.
 */
package com.pelririo.nelkanoandroid.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.ComponentActivity;

import com.pelririo.nelkano.translation.TestRoms;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PatchImportControllerTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void xdeltaPatchIsAppliedToThePickedGameAndPublished() throws Exception {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        File rom = TestRoms.nds(temp.newFile("game.nds")), other = temp.newFile("other.nds");
        // The other ROM differs from the test ROM by one flipped bit, which is enough for the
        // patch, shown at the end to fit the test ROM, to be refused for it.
        byte[] changed = Files.readAllBytes(rom.toPath());
        changed[0x8210] ^= 1;
        Files.write(other.toPath(), changed);
        File patch = temp.newFile("translation.xdelta");
        // The xdelta patch comes from a test resource and is written to a file so it can be passed
        // as a file Uri.
        try (InputStream in = getClass().getResourceAsStream("/com/pelririo/nelkano/rompatch/xdelta3-none.vcdiff")) {
            Files.write(patch.toPath(), in.readAllBytes());
        }
        List<String> published = new ArrayList<>();
        PatchImportController controller = new PatchImportController(activity, new PatchImportController.Host() {
            @Override public List<PatchImportController.Game> games() {
                return List.of(new PatchImportController.Game("Test Quest", rom), new PatchImportController.Game("Other Quest", other));
            }
            @Override public String text(String english, String spanish) { return english; }
            @Override public void validate(File candidate) {}
            @Override public void publish(PatchImportController.Game game, File patchedRom, String sha256, String label) {
                published.add(game.name + " " + patchedRom.getParentFile().getName() + " " + sha256);
            }
        });

        // The third argument carries the file's leading bytes; "PATCH" is not recognised as a
        // supported patch.
        controller.selectGame("translation.xdelta", Uri.fromFile(patch), "PATCH".getBytes());
        assertEquals("Unsupported patch. Choose an xdelta patch (.xd, .xdelta or .vcdiff).", message());

        byte[] header = Files.readAllBytes(patch.toPath());
        controller.selectGame("translation.xdelta", Uri.fromFile(patch), header);
        // Text is typed into the dialog's first EditText before position 0 is picked, which in
        // name order is Other Quest.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("other");
        pick(0);
        assertEquals("The patch does not match this ROM, or is damaged. Check the game's region and version.", message());

        controller.selectGame("translation.xdelta", Uri.fromFile(patch), header);
        pick(1); // sorted by name: "Other Quest", "Test Quest"
        assertEquals("Patched copy added to the library. The original game and its saves are preserved.", message());
        // Only the third import publishes, and its entry shows the patched ROM was put in a folder
        // named nds.
        assertEquals(1, published.size());
        assertTrue(published.get(0).startsWith("Test Quest nds "));
        // Exactly one file sits in roms/nds under the app's files folder, so the refused attempt
        // left no ROM there.
        assertEquals(1, new File(activity.getFilesDir(), "roms/nds").listFiles().length);
    }

    private static void pick(int position) {
        ListView list = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, position, position);
    }

    private static String message() throws InterruptedException {
        // Idles the main looper up to 500 times, sleeping 10 ms between tries, until the latest
        // dialog is showing a non-empty message. This catches results that show up after
        // selectGame returns.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog.isShowing() && shadowOf(dialog).getMessage() != null && shadowOf(dialog).getMessage().length() > 0) return shadowOf(dialog).getMessage().toString();
            Thread.sleep(10);
        }
        throw new AssertionError("No message");
    }

    /**
     * Depth-first search that returns the first view of the given type, checking each parent
     * before its children.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
