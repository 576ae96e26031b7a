/*
 * Runs one RPG Maker project in a dedicated process and shows only the player on a black
 * background. The launch intent carries the project path, an optional name and state file, and
 * optional GBA origin data. These are resolved against the shared library and the migration
 * session before launchRom starts the core. A startup overlay reports progress or errors from any
 * thread. Every way out, whether back, a new intent, library navigation, returning to the GBA
 * activity or destruction, saves the play session and then kills the process, with the terminating
 * flag making that happen once.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.io.File;

/**
 * Activity hosting an RPG Maker project in its own process. Leaving it
 * ends the process.
 */
public final class RpgMakerActivity extends MainActivityCommonUi {

    /**
     * Preferences file name shared with the main activity, so this process reads and writes the
     * same settings.
     */
    private static final String MAIN_PREFERENCES_NAME = "MainActivity";

    /**
     * Activity.getPreferences would otherwise use a file keyed by this class; redirecting it keeps
     * settings shared between both activities.
     */
    @Override
    public SharedPreferences getPreferences(int mode) {
        return getSharedPreferences(MAIN_PREFERENCES_NAME, mode);
    }

    private static final String EXTRA_NAME = "nelkano.rpgmaker.name";
    private static final String EXTRA_PATH = "nelkano.rpgmaker.path";
    private static final String EXTRA_STATE_PATH = "nelkano.rpgmaker.statePath";
    /**
     * The origin extras are package-visible because the main activity builds and reads the same
     * keys when handing a GBA session across and back.
     */
    static final String EXTRA_ORIGIN_NAME = "nelkano.rpgmaker.originName";
    static final String EXTRA_ORIGIN_PATH = "nelkano.rpgmaker.originPath";
    static final String EXTRA_ORIGIN_STATE_PATH = "nelkano.rpgmaker.originStatePath";
    static final String EXTRA_ORIGIN_FAMILY = "nelkano.rpgmaker.originFamily";
    static final String EXTRA_RETURN_TO_GBA = "nelkano.rpgmaker.returnToGba";
    static final String EXTRA_RETURNED_STATE_PATH = "nelkano.rpgmaker.returnedStatePath";

    /**
     * Set once by finishRpgMakerProcess; afterwards overlay updates are dropped, stopLoop skips
     * the base teardown and onDestroy skips a second save.
     */
    private boolean terminating;
    private View startupOverlay;
    private ProgressBar startupSpinner;
    private TextView startupStatus;

    /**
     * Origin extras are written only when the migration has both an origin entry and an origin
     * state, which matches the two values restoreOriginMigration requires on arrival.
     */
    static Intent intentFor(Context context, RomEntry entry, File initialState,
                            NelkanoAndroidMigrationSession migration) {
        Intent intent = new Intent(context, RpgMakerActivity.class);
        intent.putExtra(EXTRA_NAME, entry.name);
        intent.putExtra(EXTRA_PATH, entry.path);
        if (initialState != null)
            intent.putExtra(EXTRA_STATE_PATH, initialState.getAbsolutePath());
        if (migration != null && migration.originEntry != null && migration.originState != null) {
            intent.putExtra(EXTRA_ORIGIN_NAME, migration.originEntry.name);
            intent.putExtra(EXTRA_ORIGIN_PATH, migration.originEntry.path);
            intent.putExtra(EXTRA_ORIGIN_STATE_PATH, migration.originState.getAbsolutePath());
            intent.putExtra(EXTRA_ORIGIN_FAMILY, migration.originFamily);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back never returns to an earlier screen here; it always ends the dedicated process.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishRpgMakerProcess();
            }
        });

        // This process shows only the player, on a black background.
        bottomNav.setVisibility(View.GONE);
        // Inherited library content is discarded so only the player view built by showPlayerScreen
        // remains.
        content.removeAllViews();
        content.setBackgroundColor(Color.BLACK);

        launchRequestedProject();
    }

    /**
     * A second launch reaching this running instance ends the process instead of switching
     * projects in place.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finishRpgMakerProcess();
    }

    /**
     * Reuses the library's RPG Maker entry with the exact same path so play time lands on it.
     * Otherwise it builds a fresh entry whose name falls back to the file name: a path of
     * "/games/Foo" with no name extra gives "Foo".
     */
    private void launchRequestedProject() {
        Intent intent = getIntent();
        String path = intent == null ? null : intent.getStringExtra(EXTRA_PATH);
        String name = intent == null ? null : intent.getStringExtra(EXTRA_NAME);
        if (path == null || path.trim().isEmpty()) {
            showRpgMakerStartupError("No se pudo abrir RPG Maker: falta la ruta del proyecto");
            return;
        }
        Log.i("NelkanoRGSSBoot", "activity-launch path=" + path);

        RomEntry existing = null;
        synchronized (libraryLock) {
            for (RomEntry candidate : library) {
                if (candidate.type == RomType.RPG_MAKER && path.equals(candidate.path)) {
                    existing = candidate;
                    break;
                }
            }
        }
        RomEntry entry = existing != null ? existing : new RomEntry(
                name == null || name.trim().isEmpty() ? new File(path).getName() : name,
                path, RomType.RPG_MAKER, System.currentTimeMillis(),
                0, 0, null, -1, null, false);
        // intent is non-null here, because a null intent leaves path null and returns early.
        String statePath = intent.getStringExtra(EXTRA_STATE_PATH);
        File initialState = statePath == null || statePath.trim().isEmpty() ? null
                : new File(statePath);

        // The migration session must be filled before launchRom so the running project can find
        // its GBA origin.
        restoreOriginMigration(intent);
        activeEntry = entry;
        synchronized (coreLock) { activeSystem = ActiveSystem.RPG_MAKER; }
        currentRomName = entry.displayName();
        currentSystemName = "RPG Maker XP";
        playerFullscreen = false;
        showPlayerScreen();
        // The overlay appears before launchRom so the user sees progress while the project loads.
        showRpgMakerStartupStatus("Preparando RPG Maker...");
        launchRom(entry, initialState);
    }

    /**
     * Callable from any thread; the overlay is only touched on the UI thread.
     */
    @Override
    void showRpgMakerStartupStatus(String message) {
        runOnUiThread(() -> setRpgMakerStartupStatus(message, true));
    }

    @Override
    void clearRpgMakerStartupStatus() {
        runOnUiThread(() -> {
            if (startupOverlay != null)
                startupOverlay.setVisibility(View.GONE);
        });
    }

    @Override
    void showRpgMakerStartupError(String message) {
        runOnUiThread(() -> setRpgMakerStartupStatus(
                message == null || message.trim().isEmpty()
                        ? "No se pudo abrir RPG Maker." : message, false));
    }

    /**
     * Builds the spinner and label once and reuses them. Each call detaches the overlay and
     * re-adds it as the last child of the play area, so it draws above the player even if that
     * area was rebuilt. A false loading hides the spinner, which is how errors look different from
     * progress.
     */
    private void setRpgMakerStartupStatus(String message, boolean loading) {
        // Nothing is drawn once the process is shutting down or before the player screen exists.
        if (terminating || rpgMakerRgssPlayArea == null)
            return;
        if (startupStatus == null) {
            LinearLayout overlay = new LinearLayout(this);
            overlay.setOrientation(LinearLayout.VERTICAL);
            overlay.setGravity(Gravity.CENTER);
            ProgressBar spinner = new ProgressBar(this);
            overlay.addView(spinner, new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView status = new TextView(this);
            status.setTextColor(Color.WHITE);
            status.setGravity(Gravity.CENTER);
            status.setTextSize(16);
            status.setPadding(0, dp(16), 0, 0);
            overlay.addView(status, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            startupSpinner = spinner;
            startupStatus = status;
            startupOverlay = overlay;
        }
        if (startupOverlay.getParent() instanceof ViewGroup)
            ((ViewGroup) startupOverlay.getParent()).removeView(startupOverlay);
        rpgMakerRgssPlayArea.addView(startupOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        startupOverlay.setVisibility(View.VISIBLE);
        startupSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
        startupStatus.setText(message == null || message.trim().isEmpty()
                ? "Preparando RPG Maker..." : message);
    }

    /**
     * Rebuilds the GBA origin from intent extras, and both the origin path and the origin state
     * path must be non-blank. It prefers the library's GBA entry for that path and otherwise makes
     * a transient one named from the extra or the file name. The family extra may be null.
     */
    private void restoreOriginMigration(Intent intent) {
        String originPath = intent.getStringExtra(EXTRA_ORIGIN_PATH);
        String originState = intent.getStringExtra(EXTRA_ORIGIN_STATE_PATH);
        if (originPath == null || originPath.trim().isEmpty()
                || originState == null || originState.trim().isEmpty()) {
            return;
        }
        RomEntry origin = null;
        synchronized (libraryLock) {
            for (RomEntry candidate : library) {
                if (candidate.type == RomType.GBA && originPath.equals(candidate.path)) { origin = candidate; break; }
            }
        }
        if (origin == null) {
            origin = new RomEntry(
                    intent.getStringExtra(EXTRA_ORIGIN_NAME) == null || intent.getStringExtra(EXTRA_ORIGIN_NAME).trim().isEmpty()
                            ? new File(originPath).getName() : intent.getStringExtra(EXTRA_ORIGIN_NAME),
                    originPath, RomType.GBA, System.currentTimeMillis(), 0, 0, null, -1, null, false);
        }
        nelkanoMigrationSession.originEntry = origin;
        nelkanoMigrationSession.originState = new File(originState);
        nelkanoMigrationSession.originFamily = intent.getStringExtra(EXTRA_ORIGIN_FAMILY);
    }

    /** Switch from the RPG Maker process back to the main GBA activity. */
    void returnToMainGba(RomEntry gbaEntry, File savedGbaState) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_RETURN_TO_GBA, true);
        intent.putExtra(EXTRA_ORIGIN_NAME, gbaEntry.name);
        intent.putExtra(EXTRA_ORIGIN_PATH, gbaEntry.path);
        intent.putExtra(EXTRA_RETURNED_STATE_PATH, savedGbaState.getAbsolutePath());
        startActivity(intent);
        finishRpgMakerProcess();
    }

    /**
     * There is nothing to go back to inside this process, so leaving the player ends it.
     */
    @Override
    void leavePlayerScreen() {
        finishRpgMakerProcess();
    }

    /**
     * No login screen is shown in the dedicated process.
     */
    @Override
    void ensureStartupLoginScreen() {
    }

    @Override
    boolean isDedicatedRpgMakerProcess() {
        return true;
    }

    @Override
    void showLibrary() {
        finishRpgMakerProcess();
    }

    /**
     * While terminating, only the loop flags are cleared; the process is about to be killed, so
     * the base teardown is skipped.
     */
    @Override
    void stopLoop() {
        if (terminating) {
            alive = false;
            running = false;
            return;
        }
        super.stopLoop();
    }

    /**
     * The session is saved while terminating is still false, then the flag is raised before finish
     * so onDestroy and stopLoop take their shortcut. overridePendingTransition(0, 0) suppresses
     * the exit animation before the kill.
     */
    private void finishRpgMakerProcess() {
        if (terminating)
            return;
        // Persistir la sesión de juego antes de matar el proceso.
        persistPlaySessionBeforeExit();
        terminating = true;
        finish();
        overridePendingTransition(0, 0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Requires an active entry and a positive start time. Zeroing activePlayStartedAt makes a
     * repeat call a no-op. An activity event is queued only for signed-in users and sessions of at
     * least 5000 ms, so a 3000 ms session adds play time but no event.
     */
    private void persistPlaySessionBeforeExit() {
        RomEntry entry = activeEntry;
        if (entry == null || activePlayStartedAt <= 0) return;
        try {
            tickPlayTime();
            long endedAt = System.currentTimeMillis();
            long startedAt = activePlayStartedAt;
            if (hasNelkanoAccount()) {
                long durationMs = Math.max(0, endedAt - startedAt);
                if (durationMs >= 5_000)
                    enqueueActivityEvent(entry, startedAt, endedAt, durationMs);
            }
            activePlayStartedAt = 0;
            saveLibrary();
            libraryStore.flush(1_000);
        } catch (RuntimeException exception) {
            Log.w("NelkanoRGSS", "Could not persist RPG Maker play session", exception);
        }
    }

    @Override
    protected void onDestroy() {
        // Covers destruction by the system rather than through finishRpgMakerProcess, where the
        // session has not been saved yet.
        if (!terminating) persistPlaySessionBeforeExit();
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }
}
