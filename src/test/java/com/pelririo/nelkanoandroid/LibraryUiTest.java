/*
 * Builds library views with AndroidLibraryResults and a Renderer that returns plain TextViews
 * labelled "card" or "row" plus the entry name. Laying out the result and collecting its texts
 * therefore shows which factory each mode used and how many items were bound. The other tests
 * check that LibraryStore keeps only the last write and that LibraryImageLoader downsamples and
 * can cancel, with results delivered by pumping the main looper. They also check GamepadPolicy's
 * action mapping, CommonButton indexes and LibraryPerformanceSupport.stableLong.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.input.CommonButton;
import shared.input.GamepadPolicy;
import shared.input.UiAction;

/** The library list in each view mode, the library file writer, images and gamepad actions. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUiTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void libraryShowsOneCardPerEntryInEachModeAndAPlaceholderForNone() {
        Context context = RuntimeEnvironment.getApplication();
        List<RomEntry> entries = Arrays.asList(entry("a.gb", 1), entry("b.gb", 2), entry("c.gb", 3));
        Renderer renderer = new Renderer(context);
        for (LibraryViewMode mode : LibraryViewMode.values()) {
            View recycler = AndroidLibraryResults.build(context, mode, 2, entries, null, null, renderer);
            // The mode name is the failure message, so a broken mode is named in the report.
            assertEquals(mode.name(), 3, laidOutTexts(recycler).size());
            // LIST goes through the row factory and every other mode through the card factory.
            assertTrue(laidOutTexts(recycler).get(0).startsWith(mode == LibraryViewMode.LIST ? "row" : "card"));
        }
        TextView empty = new TextView(context);
        empty.setText("empty");
        // With both lists empty, only the given placeholder view appears.
        View recycler = AndroidLibraryResults.build(context, LibraryViewMode.COMPACT, 3,
                Collections.emptyList(), Collections.emptyList(), empty, renderer);
        assertEquals(Collections.singletonList("empty"), laidOutTexts(recycler));
        // Another mode needs a new view; the same mode refreshes in place.
        assertFalse(AndroidLibraryResults.update(recycler, LibraryViewMode.LIST, 3, entries, null, empty, renderer));
        assertTrue(AndroidLibraryResults.update(recycler, LibraryViewMode.COMPACT, 3, entries, null, empty, renderer));
    }

    @Test
    public void libraryStoreKeepsTheNewestTextOfTheLibraryFile() throws Exception {
        File file = new File(temp.getRoot(), "files/desktop-library.tsv");
        LibraryStore store = new LibraryStore();
        // Two writes before one flush: the file must end up with the second text only.
        store.write(file, "old\n");
        store.write(file, "Zelda\t/roms/zelda.gb\tGAME_BOY\n");
        assertTrue(store.flush(5_000));
        assertEquals("Zelda\t/roms/zelda.gb\tGAME_BOY\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // After the flush no ".tmp" file is left next to the library file.
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void imagesAreDownsampledOffTheMainThreadAndCancelledLoadsShowNothing() throws Exception {
        File png = temp.newFile("shot.png");
        // With a 256x192 source and a 60x40 request, the expected 64x48 is each side divided by 4;
        // dividing by 8 would give 32x24, which is smaller than the request.
        Bitmap source = Bitmap.createBitmap(256, 192, Bitmap.Config.ARGB_8888);
        try (FileOutputStream output = new FileOutputStream(png)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        Context context = RuntimeEnvironment.getApplication();
        ImageView shown = new ImageView(context);
        ImageView cancelled = new ImageView(context);
        FrameLayout card = new FrameLayout(context);
        card.addView(cancelled);
        LibraryImageLoader.load(shown, png, 60, 40);
        LibraryImageLoader.load(cancelled, png, 60, 40);
        // Only cancelled sits inside card, so shown keeps loading.
        LibraryImageLoader.cancelRecursively(card);
        long deadline = System.currentTimeMillis() + 5_000;
        // Results reach the views only when the main looper is idled, and the loop gives up after
        // 5 seconds.
        while (shown.getDrawable() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        // A cancelled load must leave its view without a drawable.
        assertSame(null, cancelled.getDrawable());
    }

    @Test
    public void gamepadButtonsMapToPageActionsInGbaOrder() {
        assertEquals(UiAction.CLICK, GamepadPolicy.uiAction(CommonButton.A));
        assertEquals(UiAction.BACK, GamepadPolicy.uiAction(CommonButton.B));
        assertEquals(UiAction.MOVE_LEFT, GamepadPolicy.uiAction(CommonButton.LEFT));
        assertEquals(UiAction.NEXT_SECTION, GamepadPolicy.uiAction(CommonButton.R));
        assertEquals(UiAction.FULLSCREEN, GamepadPolicy.uiAction(CommonButton.HOME));
        // START has no page action.
        assertEquals(UiAction.NONE, GamepadPolicy.uiAction(CommonButton.START));
        List<CommonButton> gbaOrder = Arrays.asList(CommonButton.A, CommonButton.B, CommonButton.SELECT,
                CommonButton.START, CommonButton.RIGHT, CommonButton.LEFT, CommonButton.UP, CommonButton.DOWN,
                CommonButton.R, CommonButton.L);
        // Each of the ten buttons' index equals its position in this list, 0 to 9.
        for (int i = 0; i < gbaOrder.size(); i++) assertEquals(i, gbaOrder.get(i).index);
        int home = CommonButton.HOME.index;
        // HOME passes only at 10, 15 or 32 and above; for example, 12 fails the second test and 20
        // fails the third.
        assertTrue(home > 9 && (home < 11 || home > 14) && (home < 16 || home > 31));
        // Different keys must give different stable IDs.
        assertNotEquals(LibraryPerformanceSupport.stableLong("local:a"), LibraryPerformanceSupport.stableLong("local:b"));
    }

    /**
     * An exact 1080x1920 measure and layout lets the view create its items before the texts are
     * collected.
     */
    private static List<String> laidOutTexts(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Every TextView counts, visible or not, so the placeholder and the item labels are all
        // collected.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static RomEntry entry(String name, long addedAt) {
        // Only name, path and addedAt vary; the path is "/roms/" plus the name.
        return new RomEntry(name, "/roms/" + name, RomType.GAME_BOY, addedAt, 0L, 0L, null, 0, null, false);
    }

    /**
     * Labels each view with its kind and name so the tests can tell cards from rows.
     */
    private static final class Renderer implements AndroidLibraryResults.Renderer {
        private final Context context;

        Renderer(Context context) {
            this.context = context;
        }

        private View text(String value) {
            TextView view = new TextView(context);
            view.setText(value);
            return view;
        }

        @Override public View createLibraryCard(RomEntry entry, int art) {
            return text("card " + entry.name);
        }

        @Override public View createLibraryListRow(RomEntry entry, int art) {
            return text("row " + entry.name);
        }

        @Override public View createRemoteLibraryCard(RemoteDriveEntry remote, int art) {
            return text("card " + remote.name);
        }

        @Override public View createRemoteLibraryListRow(RemoteDriveEntry remote, int art) {
            return text("row " + remote.name);
        }

        /**
         * Local items are identified by path and remote ones by their ID.
         */
        @Override public String localStableId(RomEntry entry) {
            return entry.path;
        }

        @Override public String remoteStableId(RemoteDriveEntry remote) {
            return remote.id;
        }
    }
}
