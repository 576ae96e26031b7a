/*
 * Builds the per-game page that replaces the current content: a header picture, play time, Play,
 * and, when the game's runtime policy allows manual states, a Continue button and a save-slot
 * thumbnail that opens a slot picker. The chosen slot is stored on the RomEntry along with a
 * copied picture path. Picking a slot saves the library and rebuilds the page if that entry is
 * still shown. Entries that exist only on Drive get a shorter page with one Download action. The
 * NDS translation controller is created on first use and imports each ROM it builds back into the
 * library.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelririo.nelkanoandroid.translation.TranslationAnalysisController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The page a library card opens: the game's picture, Play, Continue from a save slot, favorite,
 * Drive upload, translation for NDS games and delete. Remote Drive entries get a download page.
 */
abstract class MainActivityGameLandingPage extends MainActivityLibraryCardsPage {
    /** The save slots: 0 is the auto save, 1..5 the manual ones (as in the save-state feature). */
    private static final int LANDING_AUTO_SLOT = 0;
    /**
     * Passed to latestStatesFor every time this page looks up the game's states, both when
     * building the page and when Continue is tapped.
     */
    private static final int LANDING_SLOT_COUNT = 6;
    /**
     * The entry the local landing page is showing. The slot picker compares against it before
     * rebuilding, and a delete clears it. The remote page leaves it unchanged.
     */
    RomEntry landingEntry;
    /**
     * Null until translationController() is first called, which happens on the first Translate
     * tap.
     */
    TranslationAnalysisController translationAnalysisController;

    abstract boolean isStateFileForLogicalSlot(String name, int slot, RomEntry entry);

    abstract void downloadOneFromLibrary(RomEntry entry);

    protected abstract void openPokemonNelkanoRpgMaker();

    @Override
    void showGameLanding(RomEntry rom) {
        // A null entry leaves the current page in place.
        if (rom == null) return;
        // Set before building, so a picker opened from this page sees itself as the one shown.
        landingEntry = rom;
        clearPageForLanding();

        LinearLayout wrap = vertical();
        wrap.setPadding(dp(24), dp(14), dp(24), dp(20));

        ImageView hero = new ImageView(this);
        hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.setAdjustViewBounds(true);
        setLandingHeroImage(hero, rom);
        // A width of -1 is MATCH_PARENT. The height is fixed at 180dp, and CENTER_CROP trims the
        // picture to fit.
        wrap.addView(hero, new LinearLayout.LayoutParams(-1, dp(180)));
        addVerticalGap(wrap, 10);

        TextView system = mutedText(systemLabel(rom));
        wrap.addView(system);
        // The line appears when either value is known. For example, playMillis 0 with lastPlayedAt
        // set gives "Played 0 min · " followed by the relative time.
        if (rom.playMillis > 0 || rom.lastPlayedAt > 0) {
            wrap.addView(mutedText(tr("Played ", "Jugado ") + formatDuration(rom.playMillis)
                    + (rom.lastPlayedAt > 0 ? " · " + relativeTime(rom.lastPlayedAt) : "")));
        }
        addVerticalGap(wrap, 12);

        // When the policy forbids manual states, saves stays empty, so neither Continue nor the
        // slot button is added.
        boolean manualStates = GameRuntimePolicy.forEntry(rom).manualStateOperationsAllowed();
        List<SaveStateInfo> saves = manualStates ? latestStatesFor(rom, LANDING_SLOT_COUNT)
                : new ArrayList<>();
        SaveStateInfo selected = selectedLandingState(rom, saves);

        LinearLayout actions = horizontal();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView play = pillAction(tr("Play", "Jugar"), v -> launchRom(rom, null));
        // Width 0 with weight 1 lets Play and Continue share the row evenly, or Play fills it
        // alone.
        actions.addView(play, new LinearLayout.LayoutParams(0, dp(46), 1));
        if (manualStates && selected != null) {
            TextView resume = pillAction(tr("Continue", "Continuar"), v -> {
                // The state is resolved again at tap time rather than reusing selected, so a slot
                // picked or a state written since the page was built is the one launched. If
                // nothing remains, the game starts fresh with a null state.
                SaveStateInfo state = selectedLandingState(rom, latestStatesFor(rom, LANDING_SLOT_COUNT));
                launchRom(rom, state == null ? null : state.file);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
            params.leftMargin = dp(10);
            actions.addView(resume, params);
        }
        wrap.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        addVerticalGap(wrap, 12);

        LinearLayout tools = horizontal();
        tools.setGravity(Gravity.CENTER_VERTICAL);
        // The slot button needs at least one state to preview and list.
        if (manualStates && !saves.isEmpty()) {
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout slot = saveSlotImageButton(rom, preview, saves);
            tools.addView(slot, new LinearLayout.LayoutParams(dp(96), dp(60)));
            addHorizontalGap(tools);
        }
        tools.addView(favoriteButton(rom), new LinearLayout.LayoutParams(dp(40), dp(40)));
        addHorizontalGap(tools);
        tools.addView(pillAction(tr("Upload to Drive", "Subir a Drive"), v -> uploadOneToGoogleDrive(rom)),
                new LinearLayout.LayoutParams(-2, dp(40)));
        addHorizontalGap(tools);
        tools.addView(pillAction(tr("Saves from Drive", "Partidas de Drive"), v -> downloadOneFromLibrary(rom)),
                new LinearLayout.LayoutParams(-2, dp(40)));
        // Translate is offered only for NDS entries whose path is an existing file.
        if (rom.type == RomType.NDS && new File(rom.path).isFile()) {
            addHorizontalGap(tools);
            tools.addView(pillAction(tr("Translate", "Traducir"), v -> translationController().open(
                    new File(rom.path), rom.displayName())), new LinearLayout.LayoutParams(-2, dp(40)));
        }
        addHorizontalGap(tools);
        tools.addView(deleteButton(v -> confirmDeleteFromLanding(rom)), new LinearLayout.LayoutParams(dp(40), dp(40)));
        wrap.addView(tools, new LinearLayout.LayoutParams(-1, -2));

        content.addView(pageRoot(rom.displayName(), wrap));
        updateNav();
        // Focus waits for layout so gamepad navigation lands on a laid-out view.
        focusFirstGamepadAfterLayout();
    }

    /** Stops the player and drops the previous page's views, as the other pages do. */
    private void clearPageForLanding() {
        stopLoop();
        display = null;
        fpsBadge = null;
        autoSaveIndicator = null;
        clearStreamingCaptureView();
        resetUiGamepadState();
        content.removeAllViews();
        // The navigation bar is made visible again in case the previous page hid it.
        bottomNav.setVisibility(View.VISIBLE);
    }

    private void addHorizontalGap(LinearLayout row) {
        // An 8dp-wide, 1px-high empty view used as a spacer between row items.
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
    }

    /** The selected manual slot when it still has a state, else the newest state. */
    private SaveStateInfo selectedLandingState(RomEntry rom, List<SaveStateInfo> saves) {
        int slot = selectedSaveStateSlotForEntry(rom);
        // Slot 0, the auto save, counts as no selection here. Selecting it therefore falls back to
        // saves.get(0), the same as when slot 3 is selected but its state file is gone.
        if (slot > 0) {
            SaveStateInfo state = slotStateFor(rom, slot);
            if (state != null) return state;
        }
        return saves.isEmpty() ? null : saves.get(0);
    }

    /**
     * Asks for confirmation before deleting. Cancel only dismisses the dialog.
     */
    private void confirmDeleteFromLanding(RomEntry rom) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = vertical();
        root.setPadding(dp(18), dp(16), dp(18), dp(16));
        root.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));
        root.addView(text(tr("Delete ", "Eliminar ") + rom.displayName() + "?", DesignTokens.COLOR_TEXT, 16,
                DesignTokens.FONT_BOLD));
        root.addView(mutedText(tr("The game, its save and its states are removed from this device.",
                "Se eliminan de este dispositivo el juego, su partida y sus estados.")));
        LinearLayout buttons = horizontal();
        buttons.addView(pillAction(tr("Cancel", "Cancelar"), v -> dialog.dismiss()), new LinearLayout.LayoutParams(0, dp(42), 1));
        addHorizontalGap(buttons);
        buttons.addView(pillAction(tr("Delete", "Eliminar"), v -> {
            dialog.dismiss();
            // Cleared before the delete, so a picker still open for this entry will not rebuild a
            // page for a removed game.
            landingEntry = null;
            deleteLibraryEntry(rom);
        }), new LinearLayout.LayoutParams(0, dp(42), 1));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(root);
        dialog.show();
    }

    TranslationAnalysisController translationController() {
        if (translationAnalysisController == null) {
            // The store callback puts the built ROM under newName + ".nds" in a unique library
            // file. It then posts the import and status message to the UI thread.
            translationAnalysisController = new TranslationAnalysisController(this, this::tr,
                    (originalGame, builtRom, newName, sha) -> {
                        String name = newName + ".nds";
                        File target = uniqueRomFile(name);
                        migrateLegacyFile(builtRom, target);
                        // If the stored file is missing after migration, an IOException is handed
                        // back to the controller and nothing is imported.
                        if (!target.isFile()) throw new IOException("cannot store " + name);
                        runOnUiThread(() -> {
                            // The size and time come from the stored copy, not from the built
                            // file.
                            importRomFromCopiedFile(name, target, RomType.NDS, target.length(), target.lastModified());
                            showStatus(tr("Added ", "Añadido ") + newName);
                        });
                    });
        }
        return translationAnalysisController;
    }

    @Override
    void showRemoteGameLanding(RemoteDriveEntry entry) {
        // A null entry leaves the current page unchanged.
        if (entry == null) return;
        clearPageForLanding();
        LinearLayout wrap = vertical();
        wrap.setPadding(dp(24), dp(14), dp(24), dp(20));
        wrap.addView(mutedText(systemLabel(entry)));
        wrap.addView(mutedText(tr("In Google Drive. Download it to play.", "En Google Drive. Descárgalo para jugar.")));
        if (entry.playMillis > 0) wrap.addView(mutedText(tr("Played ", "Jugado ") + formatDuration(entry.playMillis)));
        addVerticalGap(wrap, 12);
        wrap.addView(pillAction(tr("Download", "Descargar"), v -> {
            downloadOneFromGoogleDrive(entry);
            // Returns to the library right after the download is started.
            showLibrary();
        }), new LinearLayout.LayoutParams(-1, dp(46)));
        String title = entry.name;
        // The title drops only the last extension, and only when the dot is not the first
        // character. "Game.v2.gba" becomes "Game.v2", while ".gba" stays whole.
        int dot = title.lastIndexOf('.');
        content.addView(pageRoot(dot > 0 ? title.substring(0, dot) : title, wrap));
        updateNav();
        focusFirstGamepadAfterLayout();
    }

    /** A dialog of the game's states; picking one selects its slot and shows its picture. */
    @Override
    void showLandingSaveSlotPicker(RomEntry currentRom, List<SaveStateInfo> saves, ImageView screenshotView,
                                   FrameLayout saveSlot) {
        // With no states there is nothing to choose, so the picker is not shown.
        if (currentRom == null || saves == null || saves.isEmpty()) return;
        // The policy is checked again here, since this entry point is an override that other
        // callers can reach.
        if (!GameRuntimePolicy.forEntry(currentRom).manualStateOperationsAllowed()) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = vertical();
        root.setPadding(dp(18), dp(16), dp(18), dp(16));
        root.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));
        root.addView(text(tr("Choose a save", "Elige una partida"), DesignTokens.COLOR_TEXT, 16, DesignTokens.FONT_BOLD));
        for (SaveStateInfo save : saves) {
            // The slot is derived from the state file, which links each row back to its slot
            // number.
            int slot = saveSlotForStateFile(currentRom, save.file);
            LinearLayout row = horizontal();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));
            row.setFocusable(true);
            row.setClickable(true);
            ImageView shot = new ImageView(this);
            shot.setScaleType(ImageView.ScaleType.CENTER_CROP);
            updateSaveSlotPreview(shot, currentRom, save);
            row.addView(shot, new LinearLayout.LayoutParams(dp(76), dp(48)));
            // Slot 0 is labelled as the auto save; every other slot shows its number.
            String label = slot == LANDING_AUTO_SLOT ? tr("Auto save", "Autoguardado") : "Slot " + slot;
            TextView caption = text(label + " · " + relativeTime(save.file.lastModified()), DesignTokens.COLOR_TEXT, 14,
                    DesignTokens.FONT_REGULAR);
            caption.setPadding(dp(12), 0, 0, 0);
            row.addView(caption, new LinearLayout.LayoutParams(0, -2, 1));
            row.setOnClickListener(v -> {
                dialog.dismiss();
                currentRom.selectedSaveStateSlot = slot;
                // The screenshot is copied into the picture store. A failed copy leaves the stored
                // image path null.
                File copied = copySelectedSlotImageToStore(currentRom, save.screenshot());
                currentRom.selectedSaveStateImagePath = copied == null ? null : copied.getAbsolutePath();
                // Saved before the views are refreshed, so the selection persists even if the page
                // is not rebuilt.
                saveLibrary();
                updateSaveSlotPreview(screenshotView, currentRom, save);
                configureSaveSlotButton(saveSlot, currentRom);
                // The whole page is rebuilt only when this entry is still shown, so that Continue
                // also follows the new slot.
                if (landingEntry == currentRom) showGameLanding(currentRom);
            });
            root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        dialog.setContentView(root);
        dialog.show();
    }

    @Override
    void updateSaveSlotPreview(ImageView image, RomEntry rom, SaveStateInfo save) {
        if (image == null) return;
        File shot = save == null ? null : save.screenshot();
        // Falls back from the state's screenshot, to the cover, to a plain surface colour;
        // decodeFile returns null when a file cannot be decoded.
        Bitmap bitmap = shot != null && shot.isFile() ? BitmapFactory.decodeFile(shot.getAbsolutePath()) : null;
        if (bitmap == null && rom != null && rom.coverPath != null && !rom.coverPath.isEmpty()) {
            bitmap = BitmapFactory.decodeFile(rom.coverPath);
        }
        if (bitmap == null) {
            image.setImageDrawable(null);
            image.setBackgroundColor(DesignTokens.COLOR_SURFACE);
        } else {
            image.setImageBitmap(bitmap);
        }
    }

    /** The slot button's caption: the selected slot, or "Saves" while none is selected. */
    @Override
    void configureSaveSlotButton(FrameLayout frame, RomEntry rom) {
        if (frame == null) return;
        TextView caption = null;
        // Reuses the frame's last TextView child as the caption, so repeated calls update one
        // label instead of stacking new ones.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof TextView) caption = (TextView) frame.getChildAt(i);
        }
        if (caption == null) {
            caption = text("", DesignTokens.COLOR_TEXT, 12, DesignTokens.FONT_BOLD);
            caption.setGravity(Gravity.CENTER);
            // The caption sits at the bottom over a semi-transparent black band (alpha 0x99) so it
            // stays readable over the screenshot.
            caption.setBackgroundColor(0x99000000);
            frame.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        }
        int slot = selectedSaveStateSlotForEntry(rom);
        // Only manual slots show a number. Slot 0, or no selection, shows "Saves".
        caption.setText(slot > 0 ? "Slot " + slot : tr("Saves", "Partidas"));
        // The content description mirrors the caption for accessibility services.
        frame.setContentDescription(caption.getText());
    }

    @Override
    FrameLayout saveSlotImageButton(RomEntry entry, ImageView preview, List slots) {
        FrameLayout frame = new FrameLayout(this);
        frame.setFocusable(true);
        frame.setClickable(true);
        frame.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_OVERLAY_BUTTON_BG, 8));
        frame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // The list is raw in the override's signature, so callers must pass SaveStateInfo items or
        // later reads will fail with a ClassCastException.
        @SuppressWarnings("unchecked")
        List<SaveStateInfo> states = (List<SaveStateInfo>) slots;
        updateSaveSlotPreview(preview, entry, selectedLandingState(entry, states));
        configureSaveSlotButton(frame, entry);
        // The picker receives the list captured when the button was built, not a fresh lookup.
        frame.setOnClickListener(v -> showLandingSaveSlotPicker(entry, states, preview, frame));
        return frame;
    }

    /** True when the picture chosen for the game's selected slot is still stored. */
    @Override
    boolean hasPersistedSaveImage(RomEntry entry) {
        // Relies on selectedSaveSlotImageCached returning null when no stored picture exists.
        return selectedSaveSlotImageCached(entry) != null;
    }
}
