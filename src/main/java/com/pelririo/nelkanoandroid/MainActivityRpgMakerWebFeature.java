/*
 * Turns queued commands from a running RGSS scene into Android playback and prepares the folders
 * that projects run from. BGM and BGS use looping MediaPlayers, ME uses one MediaPlayer and SE
 * uses a shared SoundPool. Per-channel generation counters make late asynchronous prepares release
 * themselves rather than play over newer commands. Movies play in a TextureView in the play area
 * and report back to the scene by playback id. For index.html projects it configures the WebView,
 * confines file URLs to the runtime folder, restores saved localStorage and auto-loads a save.
 * Archives are extracted into staging, inspected, moved into place and stamped so that an
 * unchanged source is reused.
 */
package com.pelririo.nelkanoandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import core.rpgmaker.RpgMakerDetector;
import core.rpgmaker.RpgMakerVersion;
import core.rpgmaker.RpgMakerVersionGroup;
import core.rpgmaker.backends.rgss.archive.RgssEncryptedProjectMounter;
import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;
import core.rpgmaker.backends.rgss.data.RgssSystemReader;
import core.rpgmaker.backends.rgss.runtime.RgssAudioCommand;
import core.rpgmaker.backends.rgss.runtime.RgssMovieCommand;
import core.rpgmaker.backends.rgss.runtime.RgssXpPlayableScene;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All playback state lives in fields inherited from the superclass. Some entry points may run off
 * the main thread, as the looper checks in the fade helpers show, so player work is posted with
 * runOnUiThread and the SoundPool maps are guarded by synchronized (this).
 */
abstract class MainActivityRpgMakerWebFeature extends MainActivityRpgMakerRenderFeature {
    /**
     * Drains every queued audio command and applies them in queue order. When the scene or root is
     * missing it returns before draining, so nothing is taken from the scene's queue.
     */
    @Override
    void applyRpgMakerRgssAudioCommands() {
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        File root = rpgMakerRgssRoot;
        if (scene == null || root == null) {
            return;
        }
        // The immediate-restore flag applies to this one drain only. It is read and cleared first,
        // so later batches take the asynchronous path, while this batch builds loop players with a
        // blocking prepare.
        boolean immediate = rpgMakerRgssAudioRestoreImmediate;
        rpgMakerRgssAudioRestoreImmediate = false;
        List<RgssAudioCommand> commands = scene.drainAudioCommands();
        for (RgssAudioCommand command : commands) {
            switch (command.kind()) {
                case PLAY_BGM -> {
                    // Cancelling the fade stops its update listener from lowering the new track
                    // and keeps its completion from running. The gain is stored so that a later
                    // fade starts from this track's volume.
                    rpgMakerRgssBgmFade = cancelRpgMakerRgssFade(rpgMakerRgssBgmFade);
                    rpgMakerRgssBgmGain = rpgMakerRgssGain(command.file());
                    if (immediate) {
                        // The synchronous path bumps the generation itself because
                        // playRpgMakerRgssLoop does not. The asynchronous call bumps it
                        // internally. Either way, any prepare still in flight for the old track
                        // sees a changed generation and releases its player.
                        rpgMakerRgssAudioGenerations.next(RpgMakerAudioGenerations.Channel.BGM);
                        rpgMakerRgssBgmPlayer = playRpgMakerRgssLoop(rpgMakerRgssBgmPlayer, "BGM", command.file());
                    } else {
                        playRpgMakerRgssLoopAsync("BGM", command.file());
                    }
                }
                // Bumping the generation before releasing the player means a track still preparing
                // asynchronously discards itself instead of starting after the stop.
                case STOP_BGM -> {
                    rpgMakerRgssBgmFade = cancelRpgMakerRgssFade(rpgMakerRgssBgmFade);
                    rpgMakerRgssAudioGenerations.next(RpgMakerAudioGenerations.Channel.BGM);
                    rpgMakerRgssBgmPlayer = releaseRpgMakerRgssPlayer(rpgMakerRgssBgmPlayer);
                }
                // Fades the current BGM player out over the given time and releases it at the end;
                // see fadeRpgMakerRgssBgm.
                case FADE_BGM -> fadeRpgMakerRgssBgm(command.durationMs());
                case PLAY_BGS -> {
                    rpgMakerRgssBgsFade = cancelRpgMakerRgssFade(rpgMakerRgssBgsFade);
                    rpgMakerRgssBgsGain = rpgMakerRgssGain(command.file());
                    if (immediate) {
                        rpgMakerRgssAudioGenerations.next(RpgMakerAudioGenerations.Channel.BGS);
                        rpgMakerRgssBgsPlayer = playRpgMakerRgssLoop(rpgMakerRgssBgsPlayer, "BGS", command.file());
                    } else {
                        playRpgMakerRgssLoopAsync("BGS", command.file());
                    }
                }
                case STOP_BGS -> {
                    rpgMakerRgssBgsFade = cancelRpgMakerRgssFade(rpgMakerRgssBgsFade);
                    rpgMakerRgssAudioGenerations.next(RpgMakerAudioGenerations.Channel.BGS);
                    rpgMakerRgssBgsPlayer = releaseRpgMakerRgssPlayer(rpgMakerRgssBgsPlayer);
                }
                case FADE_BGS -> fadeRpgMakerRgssBgs(command.durationMs());
                // ME starts a fresh one-shot that replaces whatever ME is current.
                case PLAY_ME -> playRpgMakerRgssMe(command.file());
                case STOP_ME -> {
                    rpgMakerRgssMeFade = cancelRpgMakerRgssFade(rpgMakerRgssMeFade);
                    rpgMakerRgssAudioGenerations.next(RpgMakerAudioGenerations.Channel.ME);
                    rpgMakerRgssMePlayer = releaseRpgMakerRgssPlayer(rpgMakerRgssMePlayer);
                }
                case FADE_ME -> fadeRpgMakerRgssMe(command.durationMs());
                // SE sounds overlap: they go through the SoundPool, or a throwaway MediaPlayer,
                // without replacing anything.
                case PLAY_SE -> playRpgMakerRgssOneShot("SE", command.file());
                // Command kinds without a case here are ignored.
                default -> {
                }
            }
        }
    }

    /**
     * Cancels any fade, releases the current ME at once and records its gain for later fades. The
     * new player only becomes current once its asynchronous prepare completes, so until then the
     * ME slot is empty.
     */
    void playRpgMakerRgssMe(RgssAudioFileSummary summary) {
        rpgMakerRgssMeFade = cancelRpgMakerRgssFade(rpgMakerRgssMeFade);
        rpgMakerRgssMePlayer = releaseRpgMakerRgssPlayer(rpgMakerRgssMePlayer);
        rpgMakerRgssMeGain = rpgMakerRgssGain(summary);
        playRpgMakerRgssMeAsync(summary);
    }

    /**
     * Each movie command is posted to the UI thread separately. The scene captured here is
     * compared again when the post runs, so a scene swapped in the meantime is not affected.
     */
    @Override
    void applyRpgMakerRgssMovieCommands() {
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        if (scene == null) {
            return;
        }
        List<RgssMovieCommand> commands = scene.drainMovieCommands();
        for (RgssMovieCommand command : commands) {
            runOnUiThread(() -> playRpgMakerRgssMovie(scene, command));
        }
    }

    void playRpgMakerRgssMovie(RgssXpPlayableScene scene, RgssMovieCommand command) {
        // A missing file or a scene that is no longer current is reported as an aborted playback
        // so the scene does not wait. The queued completion itself does nothing if the scene has
        // changed.
        if (scene != rpgMakerRgssScene || !command.file().toFile().isFile()) {
            queueRpgMakerRgssMovieCompletion(scene, command.playbackId(), true);
            return;
        }
        // Only one movie exists at a time: the previous player and view are torn down and the
        // playback id is reset before the new one is set up.
        releaseRpgMakerRgssMoviePlayer();
        TextureView view = new TextureView(this);
        view.setOpaque(true);
        rpgMakerRgssMovieView = view;
        // Callbacks that finish the movie compare against this id, so a late completion or tap
        // from a replaced movie is ignored.
        rpgMakerRgssMoviePlaybackId = command.playbackId();
        rpgMakerRgssMovieCancelable = command.cancelable();
        if (command.cancelable()) {
            // Tapping a cancelable movie ends it as aborted. Non-cancelable movies get no click
            // listener.
            view.setOnClickListener(ignored -> finishRpgMakerRgssMovie(scene, command.playbackId(), true));
        }
        FrameLayout play = rpgMakerRgssPlayArea;
        if (play != null) {
            // Insert the movie view right above the first child of the play area.
            if (view.getParent() instanceof ViewGroup existingParent) {
                existingParent.removeView(view);
            }
            // With three children the view goes to index 1, above child 0 and below the rest. In
            // an empty play area, Math.min yields index 0.
            play.addView(view, Math.min(1, play.getChildCount()), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        // The MediaPlayer is created only when the TextureView's SurfaceTexture becomes available,
        // because the player needs a Surface to draw into.
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Ignores a surface from a view or playback that has since been replaced.
                if (view != rpgMakerRgssMovieView
                        || command.playbackId() != rpgMakerRgssMoviePlaybackId) {
                    return;
                }
                try {
                    MediaPlayer player = rpgMakerRgssMoviePlayer;
                    // When a player already exists, this is a new SurfaceTexture for the same
                    // movie. The player is only rebound to it, not recreated.
                    if (player != null) {
                        Surface surface = new Surface(texture);
                        player.setSurface(surface);
                        surface.release();
                        return;
                    }
                    player = new MediaPlayer();
                    Surface surface = new Surface(texture);
                    player.setSurface(surface);
                    surface.release();
                    player.setDataSource(command.file().toString());
                    // The command volume is a percentage: 80 becomes 0.8 for both channels. It is
                    // not combined with emulatorVolume here.
                    float volume = command.volume() / 100.0f;
                    player.setVolume(volume, volume);
                    player.setOnPreparedListener(prepared -> {
                        // A prepare that completes after the movie was replaced or released frees
                        // its own player.
                        if (prepared != rpgMakerRgssMoviePlayer) {
                            prepared.release();
                            return;
                        }
                        // While the app is paused, the start is deferred and
                        // resumeRpgMakerRgssAfterLifecyclePause starts it later.
                        if (rpgMakerRgssLifecyclePaused) {
                            rpgMakerRgssMovieResumeAfterLifecyclePause = true;
                        } else {
                            prepared.start();
                        }
                    });
                    // Natural completion reports the movie as not aborted.
                    player.setOnCompletionListener(ignored -> finishRpgMakerRgssMovie(
                            scene,
                            command.playbackId(),
                            false
                    ));
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener, and the movie is finished exactly once as
                    // aborted.
                    player.setOnErrorListener((ignored, what, extra) -> {
                        Log.w(
                                "NelkanoRGSS",
                                "RGSS movie playback failed what=" + what
                                        + " extra=" + extra
                                        + " file=" + command.file()
                        );
                        showStatus("RGSS movie playback failed: " + command.file().getFileName());
                        finishRpgMakerRgssMovie(scene, command.playbackId(), true);
                        return true;
                    });
                    // The field is set before prepareAsync so that the prepared listener's
                    // identity check matches this player.
                    rpgMakerRgssMoviePlayer = player;
                    player.prepareAsync();
                } catch (Throwable e) {
                    Log.w("NelkanoRGSS", "Could not prepare RGSS movie " + command.file(), e);
                    showStatus("RGSS movie playback failed: " + command.file().getFileName());
                    finishRpgMakerRgssMovie(scene, command.playbackId(), true);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // view is destroyed.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    /**
     * Only acts for the current playback id. Release resets the id to 0, so a second finish for
     * the same movie, such as a tap after an error, is a no-op.
     */
    void finishRpgMakerRgssMovie(RgssXpPlayableScene scene, long playbackId, boolean aborted) {
        if (playbackId != rpgMakerRgssMoviePlaybackId) {
            return;
        }
        releaseRpgMakerRgssMoviePlayer();
        queueRpgMakerRgssMovieCompletion(scene, playbackId, aborted);
    }

    /**
     * Completion is not delivered immediately but added to rpgMakerRgssMovieCompletions. When the
     * runnable runs, it skips a scene that is no longer current and rethrows an IOException from
     * completeMovie as IllegalStateException.
     */
    void queueRpgMakerRgssMovieCompletion(
            RgssXpPlayableScene scene,
            long playbackId,
            boolean aborted
    ) {
        rpgMakerRgssMovieCompletions.add(() -> {
            if (scene != rpgMakerRgssScene) {
                return;
            }
            try {
                scene.completeMovie(playbackId, aborted);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The field is cleared before the player is stopped, so identity checks in the player's own
     * callbacks already see it as replaced. stop() throws in states where stopping is illegal;
     * that is ignored and release() still runs.
     */
    void releaseRpgMakerRgssMoviePlayer() {
        MediaPlayer player = rpgMakerRgssMoviePlayer;
        rpgMakerRgssMoviePlayer = null;
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable ignored) {
            }
            player.release();
        }
        TextureView view = rpgMakerRgssMovieView;
        rpgMakerRgssMovieView = null;
        if (view != null && view.getParent() instanceof ViewGroup parent) {
            parent.removeView(view);
        }
        // Resetting the id and the cancel flag leaves no movie marked as current.
        rpgMakerRgssMoviePlaybackId = 0;
        rpgMakerRgssMovieCancelable = false;
    }

    /**
     * The generation and root are captured on the calling thread. The player is built on the UI
     * thread, and the generation lets a later ME command or stop invalidate this request before it
     * is prepared.
     */
    void playRpgMakerRgssMeAsync(RgssAudioFileSummary summary) {
        long generation = rpgMakerRgssAudioGenerations.next(RpgMakerAudioGenerations.Channel.ME);
        File root = rpgMakerRgssRoot;
        runOnUiThread(() -> {
            MediaPlayer player = createRpgMakerRgssPlayerUnprepared("ME", summary, root);
            if (player == null) {
                return;
            }
            player.setLooping(false);
            player.setOnPreparedListener(prepared -> {
                // A newer ME command or a stop bumped the generation while this one was preparing,
                // so this player is dropped.
                if (generation != rpgMakerRgssAudioGenerations.current(RpgMakerAudioGenerations.Channel.ME)) {
                    prepared.release();
                    return;
                }
                rpgMakerRgssMePlayer = prepared;
                if (rpgMakerRgssLifecyclePaused) {
                    rpgMakerRgssMeResumeAfterLifecyclePause = true;
                } else {
                    prepared.start();
                }
            });
            // On natural end the slot is cleared only if it still holds this player, so a newer ME
            // is left alone. The finished player is released in either case.
            player.setOnCompletionListener(prepared -> {
                if (rpgMakerRgssMePlayer == prepared) {
                    rpgMakerRgssMeFade = cancelRpgMakerRgssFade(rpgMakerRgssMeFade);
                    rpgMakerRgssMePlayer = null;
                }
                prepared.release();
            });
            // Returning true suppresses the completion callback; the failed player is released
            // here instead.
            player.setOnErrorListener((prepared, what, extra) -> {
                prepared.release();
                return true;
            });
            try {
                // prepareAsync throws IllegalStateException when the player is in the wrong state;
                // the player is then released and nothing plays.
                player.prepareAsync();
            } catch (RuntimeException e) {
                player.release();
            }
        });
    }

    /**
     * SE files with .ogg, .wav or .mp3 extensions go to the shared SoundPool, cached by absolute
     * path. Other formats get a MediaPlayer that is prepared synchronously, started and released
     * when it completes.
     */
    @Override
    void playRpgMakerRgssOneShot(String directory, RgssAudioFileSummary summary) {
        if (summary == null || summary.isEmpty() || rpgMakerRgssRoot == null) {
            return;
        }
        File file = rgssAudioFile(rpgMakerRgssRoot, directory, summary.name());
        if (file == null) {
            return;
        }
        String lower = file.getName().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".ogg") || lower.endsWith(".wav") || lower.endsWith(".mp3")) {
            ensureRpgMakerRgssSePool();
            String path = file.getAbsolutePath();
            // Combines the file's volume with the user volume, for example volume 80 with
            // emulatorVolume 50 gives 0.8 * 50 / 100 = 0.4.
            float gain = rpgMakerRgssGain(summary) * emulatorVolume / 100.0f;
            // Locked together with the SoundPool load listener, so the sound, loaded and pending
            // maps change consistently between the two threads.
            synchronized (this) {
                Integer soundId = rpgMakerRgssSeSounds.get(path);
                if (soundId == null) {
                    // The first request for a path starts a load. The code treats a returned id of
                    // 0 as a rejected load and plays nothing.
                    int loadedId = rpgMakerRgssSePool.load(path, 1);
                    if (loadedId == 0) {
                        Log.w("NelkanoRGSS", "SoundPool rejected SE " + path);
                        return;
                    }
                    rpgMakerRgssSeSounds.put(path, loadedId);
                    // A sound cannot play until its load completes, so the gain is parked as
                    // pending. Repeated triggers before then add up: three plays at 0.5 become 1.5
                    // and play once, capped at 1.0, when loading finishes.
                    rpgMakerRgssSePending.merge(loadedId, gain, new FloatSumFunction());
                } else if (rpgMakerRgssSeLoaded.contains(soundId)) {
                    // Plays at once with priority 1, no loop and normal rate.
                    rpgMakerRgssSePool.play(soundId, gain, gain, 1, 0, 1.0f);
                } else {
                    // Known path whose load is still in progress: the gain is added to the pending
                    // total.
                    rpgMakerRgssSePending.merge(soundId, gain, new FloatSumFunction());
                }
            }
            return;
        }
        // Remaining formats, such as .mid or .wma from rgssAudioFile, use MediaPlayer.
        // createRpgMakerRgssPlayer blocks on prepare before start.
        MediaPlayer player = createRpgMakerRgssPlayer(directory, summary);
        if (player != null) {
            player.setLooping(false);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    /**
     * Creates the pool lazily on first SE use. Every later call returns immediately until
     * stopRpgMakerRgssAudio releases the pool and sets the field to null.
     */
    void ensureRpgMakerRgssSePool() {
        if (rpgMakerRgssSePool != null) {
            return;
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        rpgMakerRgssSePool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(16)
                .build();
        // Runs when a load finishes. Status 0 marks success: the id is recorded as loaded and any
        // pending gain is played once, capped at 1.0. Nothing is played while paused, when the
        // gain is zero, or when this pool has since been replaced. The pending entry is dropped in
        // all cases.
        rpgMakerRgssSePool.setOnLoadCompleteListener((pool, soundId, status) -> {
            synchronized (this) {
                if (status == 0) {
                    rpgMakerRgssSeLoaded.add(soundId);
                    Float pendingVolume = rpgMakerRgssSePending.remove(soundId);
                    if (!rpgMakerRgssLifecyclePaused
                            && pendingVolume != null
                            && pendingVolume > 0.0f
                            && rpgMakerRgssSePool == pool) {
                        pool.play(
                                soundId,
                                Math.min(1.0f, pendingVolume),
                                Math.min(1.0f, pendingVolume),
                                1,
                                0,
                                1.0f
                        );
                    }
                } else {
                    rpgMakerRgssSePending.remove(soundId);
                }
            }
        });
    }

    /**
     * Invalidating all generations first makes any asynchronous prepare still in flight release
     * itself. Fades are cancelled before players are released so no completion runs against a
     * released player.
     */
    @Override
    void stopRpgMakerRgssAudio() {
        rpgMakerRgssAudioGenerations.invalidateAll();
        rpgMakerRgssBgmFade = cancelRpgMakerRgssFade(rpgMakerRgssBgmFade);
        rpgMakerRgssBgsFade = cancelRpgMakerRgssFade(rpgMakerRgssBgsFade);
        rpgMakerRgssMeFade = cancelRpgMakerRgssFade(rpgMakerRgssMeFade);
        rpgMakerRgssBgmPlayer = releaseRpgMakerRgssPlayer(rpgMakerRgssBgmPlayer);
        rpgMakerRgssBgsPlayer = releaseRpgMakerRgssPlayer(rpgMakerRgssBgsPlayer);
        rpgMakerRgssMePlayer = releaseRpgMakerRgssPlayer(rpgMakerRgssMePlayer);
        // Releasing the pool and setting the field to null under the lock makes a late load
        // callback fail its pool identity check. The maps are cleared so a new pool starts without
        // stale ids.
        synchronized (this) {
            if (rpgMakerRgssSePool != null) {
                rpgMakerRgssSePool.release();
                rpgMakerRgssSePool = null;
            }
            rpgMakerRgssSeSounds.clear();
            rpgMakerRgssSePending.clear();
            rpgMakerRgssSeLoaded.clear();
        }
    }

    /**
     * Does nothing if already paused or if no scene is running. The paused flag is set
     * synchronously so that prepared listeners arriving meanwhile defer their start. Input queued
     * before the pause is discarded.
     */
    @Override
    void pauseRpgMakerRgssForLifecycle() {
        if (rpgMakerRgssLifecyclePaused || rpgMakerRgssScene == null) {
            return;
        }
        rpgMakerRgssLifecyclePaused = true;
        rpgMakerRgssInputQueue.clear();
        rpgMakerRgssTextInputQueue.clear();
        runOnUiThread(() -> {
            // Each flag records whether that player was actually playing, so resume restarts only
            // those and a track that had already stopped stays silent.
            rpgMakerRgssBgmResumeAfterLifecyclePause = pauseRpgMakerRgssPlayer(rpgMakerRgssBgmPlayer);
            rpgMakerRgssBgsResumeAfterLifecyclePause = pauseRpgMakerRgssPlayer(rpgMakerRgssBgsPlayer);
            rpgMakerRgssMeResumeAfterLifecyclePause = pauseRpgMakerRgssPlayer(rpgMakerRgssMePlayer);
            rpgMakerRgssMovieResumeAfterLifecyclePause =
                    pauseRpgMakerRgssPlayer(rpgMakerRgssMoviePlayer);
            if (rpgMakerRgssSePool != null) {
                rpgMakerRgssSePool.autoPause();
            }
        });
    }

    /**
     * Clears the paused flag first, then on the UI thread restarts the players whose flags were
     * set and resets every flag so a later resume does not restart them again.
     */
    @Override
    void resumeRpgMakerRgssAfterLifecyclePause() {
        if (!rpgMakerRgssLifecyclePaused) {
            return;
        }
        rpgMakerRgssLifecyclePaused = false;
        runOnUiThread(() -> {
            resumeRpgMakerRgssPlayer(rpgMakerRgssBgmPlayer, rpgMakerRgssBgmResumeAfterLifecyclePause);
            resumeRpgMakerRgssPlayer(rpgMakerRgssBgsPlayer, rpgMakerRgssBgsResumeAfterLifecyclePause);
            resumeRpgMakerRgssPlayer(rpgMakerRgssMePlayer, rpgMakerRgssMeResumeAfterLifecyclePause);
            resumeRpgMakerRgssPlayer(rpgMakerRgssMoviePlayer, rpgMakerRgssMovieResumeAfterLifecyclePause);
            rpgMakerRgssBgmResumeAfterLifecyclePause = false;
            rpgMakerRgssBgsResumeAfterLifecyclePause = false;
            rpgMakerRgssMeResumeAfterLifecyclePause = false;
            rpgMakerRgssMovieResumeAfterLifecyclePause = false;
            if (rpgMakerRgssSePool != null) {
                rpgMakerRgssSePool.autoResume();
            }
        });
    }

    /**
     * Returns true only when the player was playing and is now paused. isPlaying or pause can
     * throw IllegalStateException in invalid states, and then the result is false.
     */
    boolean pauseRpgMakerRgssPlayer(MediaPlayer player) {
        if (player == null) {
            return false;
        }
        try {
            if (!player.isPlaying()) {
                return false;
            }
            player.pause();
            return true;
        } catch (IllegalStateException ignored) {
            // The player is not in a pausable state.
        }
        return false;
    }

    void resumeRpgMakerRgssPlayer(MediaPlayer player, boolean shouldResume) {
        if (!shouldResume || player == null) {
            return;
        }
        try {
            player.start();
        } catch (IllegalStateException ignored) {
            // The player is not in a startable state.
        }
    }

    /**
     * Converts a percentage to a 0..1 gain: 150 gives 1.0, -20 gives 0.0, and a null summary gives
     * full gain 1.0.
     */
    float rpgMakerRgssGain(RgssAudioFileSummary summary) {
        if (summary == null) {
            return 1.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, summary.volume() / 100.0f));
    }

    /**
     * ValueAnimator is cancelled on the main looper, directly when already there and otherwise by
     * posting. It always returns null so callers clear their field with field = cancel(field).
     */
    ValueAnimator cancelRpgMakerRgssFade(ValueAnimator animator) {
        if (animator != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                animator.cancel();
            } else {
                runOnUiThread(animator::cancel);
            }
        }
        return null;
    }

    /**
     * Called off the main thread, it re-posts itself and returns null, so the caller's field does
     * not hold the animator started later. The callers here invoke it inside runOnUiThread, which
     * runs at once on the UI thread.
     */
    ValueAnimator startRpgMakerRgssFade(
            MediaPlayer player,
            float startGain,
            int durationMs,
            Runnable completion
    ) {
        if (player == null) {
            return null;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> startRpgMakerRgssFade(player, startGain, durationMs, completion));
            return null;
        }
        // A zero or negative duration skips the animation and runs the completion immediately,
        // which releases the player.
        if (durationMs <= 0) {
            completion.run();
            return null;
        }
        // Progress runs from 1 to 0 and scales the combined gain. For example, startGain 0.8 at
        // emulatorVolume 100 halfway through gives 0.8 * 100 / 100 * 0.5 = 0.4.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(value -> {
            float progress = (Float) value.getAnimatedValue();
            float gain = Math.max(0.0f, Math.min(1.0f, startGain * emulatorVolume / 100.0f * progress));
            try {
                player.setVolume(gain, gain);
            } catch (Exception ignored) {
                // The player may already have been released.
            }
        });
        // ValueAnimator calls onAnimationEnd after onAnimationCancel as well. Without this flag a
        // cancelled fade would still run its completion and release a player that a new command is
        // using.
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator value) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator value) {
                if (!cancelled) {
                    completion.run();
                }
            }
        });
        animator.start();
        return animator;
    }

    /**
     * The player, gain and generation are captured on the calling thread. The posted block gives
     * up if a play or stop has since changed either, and the completion releases the player only
     * if it is still the current BGM.
     */
    void fadeRpgMakerRgssBgm(int durationMs) {
        rpgMakerRgssBgmFade = cancelRpgMakerRgssFade(rpgMakerRgssBgmFade);
        MediaPlayer player = rpgMakerRgssBgmPlayer;
        float startGain = rpgMakerRgssBgmGain;
        long generation = rpgMakerRgssAudioGenerations.current(RpgMakerAudioGenerations.Channel.BGM);
        runOnUiThread(() -> {
            if (generation != rpgMakerRgssAudioGenerations.current(RpgMakerAudioGenerations.Channel.BGM)
                    || player != rpgMakerRgssBgmPlayer) {
                return;
            }
            rpgMakerRgssBgmFade = startRpgMakerRgssFade(player, startGain, durationMs, () -> {
                if (rpgMakerRgssBgmPlayer == player) {
                    rpgMakerRgssBgmPlayer = releaseRpgMakerRgssPlayer(player);
                }
                rpgMakerRgssBgmFade = null;
            });
        });
    }

    /**
     * Same sequence as fadeRpgMakerRgssBgm, applied to the BGS fields and generation.
     */
    void fadeRpgMakerRgssBgs(int durationMs) {
        rpgMakerRgssBgsFade = cancelRpgMakerRgssFade(rpgMakerRgssBgsFade);
        MediaPlayer player = rpgMakerRgssBgsPlayer;
        float startGain = rpgMakerRgssBgsGain;
        long generation = rpgMakerRgssAudioGenerations.current(RpgMakerAudioGenerations.Channel.BGS);
        runOnUiThread(() -> {
            if (generation != rpgMakerRgssAudioGenerations.current(RpgMakerAudioGenerations.Channel.BGS)
                    || player != rpgMakerRgssBgsPlayer) {
                return;
            }
            rpgMakerRgssBgsFade = startRpgMakerRgssFade(player, startGain, durationMs, () -> {
                if (rpgMakerRgssBgsPlayer == player) {
                    rpgMakerRgssBgsPlayer = releaseRpgMakerRgssPlayer(player);
                }
                rpgMakerRgssBgsFade = null;
            });
        });
    }

    /**
     * Same sequence as fadeRpgMakerRgssBgm, applied to the ME fields and generation.
     */
    void fadeRpgMakerRgssMe(int durationMs) {
        rpgMakerRgssMeFade = cancelRpgMakerRgssFade(rpgMakerRgssMeFade);
        MediaPlayer player = rpgMakerRgssMePlayer;
        float startGain = rpgMakerRgssMeGain;
        long generation = rpgMakerRgssAudioGenerations.current(RpgMakerAudioGenerations.Channel.ME);
        runOnUiThread(() -> {
            if (generation != rpgMakerRgssAudioGenerations.current(RpgMakerAudioGenerations.Channel.ME)
                    || player != rpgMakerRgssMePlayer) {
                return;
            }
            rpgMakerRgssMeFade = startRpgMakerRgssFade(player, startGain, durationMs, () -> {
                if (rpgMakerRgssMePlayer == player) {
                    rpgMakerRgssMePlayer = releaseRpgMakerRgssPlayer(player);
                }
                rpgMakerRgssMeFade = null;
            });
        });
    }

    /**
     * Resolves an audio name under root/Audio/<directory> in three passes. First the name with
     * each known extension appended, then the name as given if it already ends in one, then any
     * file whose name without extension matches case-insensitively. For example,
     * "Audio\\BGM\\Town" in directory "BGM" becomes "Town", and Town.ogg is tried first.
     */
    @Override
    File rgssAudioFile(File root, String directory, String audioName) {
        File dir = new File(new File(root, "Audio"), directory);
        if (audioName == null || audioName.isEmpty() || !dir.isDirectory()) {
            return null;
        }
        String normalized = audioName.replace('\\', '/');
        String lower = normalized.toLowerCase(Locale.ROOT);
        // Strips a leading "audio/<directory>/" only when it names this same directory, compared
        // case-insensitively.
        String prefix = "audio/" + directory.toLowerCase(Locale.ROOT) + "/";
        if (lower.startsWith(prefix)) {
            normalized = normalized.substring(prefix.length());
        }
        String[] extensions = {".ogg", ".mp3", ".wav", ".mid", ".midi", ".wma"};
        for (String extension : extensions) {
            File candidate = new File(dir, normalized + extension);
            if (candidate.isFile()) {
                return candidate;
            }
        }
        for (String extension : extensions) {
            if (normalized.toLowerCase(Locale.ROOT).endsWith(extension)) {
                File candidate = new File(dir, normalized);
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        }
        // listFiles returns null on an I/O error or when the path is not a directory.
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File candidate : files) {
            String name = candidate.getName();
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps names like ".hidden" whole rather than reducing them to an empty base
            // name.
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            if (candidate.isFile() && name.equalsIgnoreCase(normalized)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Sets up a WebView for an index.html project. JavaScript, DOM storage and file access are on,
     * file URLs may read other file URLs but not arbitrary origins, and media may autoplay without
     * a user gesture. The client is given the uptime at configuration.
     */
    @Override
    void configureRpgMakerWebView(WebView web) {
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setBackgroundColor(DesignTokens.COLOR_PLAYER_SCREEN_BG);
        web.setWebViewClient(new MainActivityState.RpgMakerWebViewClient(SystemClock.uptimeMillis()));
        web.setWebChromeClient(new WebChromeClient());
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setOnKeyListener((v, keyCode, event) -> {
            // Never consume keys here; the WebView handles them normally.
            return false;
        });
    }

    /**
     * Returning null lets the WebView load the URL normally. Only file: URLs are examined.
     * Anything outside the runtime root gets an empty 403 response, and a missing .m4a inside it
     * is served from a same-named .ogg.
     */
    @Override
    WebResourceResponse interceptRpgMakerResource(Uri url) {
        if (url == null) {
            return null;
        }
        String scheme = url.getScheme();
        if (!"file".equalsIgnoreCase(scheme)) {
            return null;
        }
        String path = url.getPath();
        if (path == null) {
            return null;
        }
        // The page's scripts read only the running game's own files.
        if (!insideRpgMakerRuntime(new File(path))) {
            return new WebResourceResponse("text/plain", null, 403, "Forbidden", null, new ByteArrayInputStream(new byte[0]));
        }
        String lower = path.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".m4a")) {
            return null;
        }
        if (new File(path).isFile()) {
            return null;
        }
        // Drops the four characters ".m4a": "/r/audio/bgm/Field.m4a" becomes
        // "/r/audio/bgm/Field.ogg".
        File fallback = new File(path.substring(0, path.length() - 4) + ".ogg");
        if (!fallback.isFile()) {
            return null;
        }
        try {
            // Opening the file can throw FileNotFoundException, an IOException, in which case the
            // WebView falls back to its normal handling.
            return new WebResourceResponse("audio/ogg", null, new FileInputStream(fallback));
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * keeps a sibling such as "/x/game2" from matching root "/x/game", and the root folder itself
     * does not count as inside. A null root or an I/O error gives false.
     */
    private boolean insideRpgMakerRuntime(File file) {
        File root = rpgMakerRuntimeRoot;
        try {
            return root != null && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Logs only when the tag is enabled at DEBUG, so the elapsed time is computed only then.
     */
    @Override
    void logRpgMakerTiming(String label, long startedAt) {
        if (!Log.isLoggable("NelkanoRPGTiming", Log.DEBUG)) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startedAt;
        Log.d("NelkanoRPGTiming", label + " +" + elapsed + "ms");
    }

    /**
     * Only records the file and clears the applied flag. maybeApplyRpgMakerWebStateRestore does
     * the work on a later call.
     */
    @Override
    void scheduleRpgMakerWebStateRestore(WebView web, File stateFile) {
        pendingRpgMakerWebStateRestore = stateFile;
        pendingRpgMakerWebStateRestoreApplied = false;
    }

    /**
     * The applied flag is set before any work and the pending file is cleared in finally, so a
     * failed restore is reported once and not retried. The state must have version 2 or higher and
     * a localStorage object; otherwise the exception message is shown as a status.
     */
    @Override
    void maybeApplyRpgMakerWebStateRestore(WebView web) {
        File stateFile = pendingRpgMakerWebStateRestore;
        if (web == null || stateFile == null || pendingRpgMakerWebStateRestoreApplied || !stateFile.isFile()) {
            return;
        }
        pendingRpgMakerWebStateRestoreApplied = true;
        try {
            String raw = new String(readFile(stateFile), StandardCharsets.UTF_8);
            JSONObject state = new JSONObject(raw);
            if (state.optInt("version", 1) < 2) {
                throw new IOException("estado RPG Maker antiguo; crea uno nuevo con esta version");
            }
            JSONObject localStorage = state.optJSONObject("localStorage");
            if (localStorage == null) {
                throw new IOException("estado RPG Maker sin localStorage");
            }
            // The savefileId stored in the state wins; without it, the id is derived from the save
            // slot that this state file belongs to.
            int savefileId = state.optInt(
                    "savefileId",
                    rpgMakerInternalSavefileId(saveSlotForStateFile(activeEntry, stateFile))
            );
            // The stored JSON is embedded as a quoted JS string and parsed in the page.
            // localStorage is replaced key by key with string values, the autoload id is stored,
            // and the page reloads on the next tick so it starts from the restored storage.
            String script = "(function(){var data=JSON.parse(" + JSONObject.quote(localStorage.toString()) + ");"
                    + "localStorage.clear();"
                    + "Object.keys(data).forEach(function(k){localStorage.setItem(k, String(data[k]));});"
                    + "localStorage.setItem('nelkano_autoload_savefile_id','" + savefileId + "');"
                    + "setTimeout(function(){location.reload();}, 0);"
                    + "})()";
            web.evaluateJavascript(script, null);
        } catch (Exception e) {
            showStatus(tr("Could not load RPG Maker state: ", "No se pudo cargar estado RPG Maker: ") + e.getMessage());
        } finally {
            pendingRpgMakerWebStateRestore = null;
        }
    }

    /**
     * Schedules in-page polling every 50 ms for up to 240 tries, about 12 seconds, until the title
     * scene is active. It then loads the stored save, refreshes, re-enters the map at the player's
     * position and switches to the map scene. The autoload key is removed on success and on
     * timeout, so a save is loaded at most once per restore.
     */
    @Override
    void maybeRunRpgMakerAutoLoad(WebView web) {
        if (web == null) {
            return;
        }
        String script =
                "(function(){"
                        + "var id=parseInt(localStorage.getItem('nelkano_autoload_savefile_id')||'0',10);"
                        + "if(!id){return 'none';}"
                        + "var tries=0;"
                        + "function go(){"
                        + "tries++;"
                        + "try{"
                        + "var sceneReady=window.Scene_Title&&SceneManager&&SceneManager._scene instanceof Scene_Title;"
                        + "if(sceneReady&&window.DataManager&&window.SceneManager&&window.Scene_Map&&DataManager.loadGame){"
                        + "var ok=DataManager.loadGame(id);"
                        + "if(ok&&window.$gameSystem&&$gameSystem.onAfterLoad){$gameSystem.onAfterLoad();}"
                        + "if(ok&&window.$gamePlayer&&window.$gameMap&&$gamePlayer.reserveTransfer){$gamePlayer.reserveTransfer($gameMap.mapId(),$gamePlayer.x,$gamePlayer.y,$gamePlayer.direction(),0);}"
                        + "if(ok&&window.$gameMap&&$gameMap.requestRefresh){$gameMap.requestRefresh();}"
                        + "localStorage.removeItem('nelkano_autoload_savefile_id');"
                        + "if(ok&&SceneManager.goto){SceneManager.goto(Scene_Map);}"
                        + " return;"
                        + "}"
                        + "}catch(e){}"
                        + "if(tries<240){setTimeout(go,50);}else{localStorage.removeItem('nelkano_autoload_savefile_id');}"
                        + "}"
                        + "setTimeout(go,50);"
                        + "return 'scheduled';"
                        + "})()";
        web.evaluateJavascript(script, value -> {
        });
    }

    /**
     * Runs at most once, and only when the content view exists and the library has an entry of
     * that type. It adds a 1x1 invisible WebView, loads an empty page and destroys it after 1500
     * ms. All exceptions are swallowed.
     */
    @Override
    void warmUpRpgMakerWebView() {
        if (rpgMakerWebViewWarmupStarted || content == null || !hasRpgMakerLibraryEntry()) {
            return;
        }
        rpgMakerWebViewWarmupStarted = true;
        try {
            WebView warmupWeb = new WebView(this);
            configureRpgMakerWebView(warmupWeb);
            warmupWeb.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    1,
                    1,
                    Gravity.TOP | Gravity.LEFT
            );
            content.addView(warmupWeb, params);
            warmupWeb.loadDataWithBaseURL(
                    "file:///",
                    "<html><body></body></html>",
                    "text/html",
                    "UTF-8",
                    null
            );
            warmupWeb.postDelayed(() -> {
                try {
                    warmupWeb.stopLoading();
                    warmupWeb.loadUrl("about:blank");
                    if (warmupWeb.getParent() instanceof ViewGroup parent) {
                        parent.removeView(warmupWeb);
                    }
                    warmupWeb.destroy();
                } catch (Exception ignored) {
                }
            }, 1500);
        } catch (Exception ignored) {
        }
    }

    /**
     * Scans the library under libraryLock and returns as soon as one entry of type RPG_MAKER is
     * found.
     */
    @Override
    boolean hasRpgMakerLibraryEntry() {
        synchronized (libraryLock) {
            for (RomEntry e : library) {
                if (e.type == RomType.RPG_MAKER) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any I/O or argument error while inspecting the archive counts as not matching.
     */
    @Override
    boolean looksLikeRpgMakerMvMzZip(File file) {
        try {
            return file != null && file.isFile() && RpgMakerArchiveSupport.inspect(file).web;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Depth-first search that returns the first folder detected as an RGSS version, checking the
     * folder itself before its children in listFiles order. Depth 0 checks only dir; each level
     * down costs one.
     */
    @Override
    File findRpgMakerRgssRoot(File dir, int depth) {
        if (dir == null || depth < 0 || !dir.isDirectory()) {
            return null;
        }
        RpgMakerVersion version = new RpgMakerDetector().detect(dir.toPath()).orElse(null);
        if (version != null && version.group() == RpgMakerVersionGroup.RGSS) {
            return dir;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (!child.isDirectory()) {
                continue;
            }
            File found = findRpgMakerRgssRoot(child, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * XP maps to System.rxdata and VX to System.rvdata; every other version falls through to
     * System.rvdata2.
     */
    @Override
    File rgssSystemFile(File root, RpgMakerVersion version) {
        String name = version == RpgMakerVersion.XP
                ? "System.rxdata"
                : version == RpgMakerVersion.VX ? "System.rvdata" : "System.rvdata2";
        return new File(new File(root, "Data"), name);
    }

    /**
     * Matches names case-insensitively. At each level all files are checked before any subfolder
     * is entered, so a shallower match wins within one branch. Across siblings, listFiles order
     * decides.
     */
    @Override
    File findFirstFile(File dir, String name, int depth) {
        if (dir == null || depth < 0 || !dir.isDirectory()) {
            return null;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (child.isFile() && child.getName().equalsIgnoreCase(name)) {
                return child;
            }
        }
        for (File child : children) {
            if (!child.isDirectory()) {
                continue;
            }
            File found = findFirstFile(child, name, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Shows a progress message, then hands the project root to RgssEncryptedProjectMounter. Any
     * IOException reaches the caller, which for prepareRpgMakerRuntimeArchive means the staging
     * folder is discarded.
     */
    @Override
    void extractRpgMakerRgssadIfPresent(File projectRoot) throws IOException {
        setDriveProgressMessage(
                tr(
                        "Extracting RPG Maker encrypted archive...",
                        "Extrayendo archivo cifrado RPG Maker..."
                )
        );
        new RgssEncryptedProjectMounter().mount(projectRoot.toPath(), 5);
    }

    /**
     * The runtime folder is named from the library entry's local data stem under the app files
     * directory.
     */
    @Override
    File prepareRpgMakerRuntime(RomEntry entry, File archive) throws IOException {
        File runtimeDir = new File(getFilesDir(), "rpgmaker-runtime/" + localDataStem(entry));
        return prepareRpgMakerRuntimeArchive(runtimeDir, archive, null);
    }

    /**
     * Passing no inspection makes extraction inspect the archive itself.
     */
    File prepareRpgMakerRuntime(String originalName, File source) throws IOException {
        return prepareRpgMakerRuntime(
                originalName,
                source,
                null
        );
    }

    /**
     * The folder name comes from the display name without its extension, run through sanitizeName,
     * for example "Quest.zip" gives the folder for "Quest".
     */
    File prepareRpgMakerRuntime(
            String originalName,
            File source,
            RpgMakerArchiveSupport.Inspection inspection
    ) throws IOException {
        File runtimeDir = new File(
                getFilesDir(),
                "rpgmaker-runtime/" + sanitizeName(stripExtension(originalName))
        );
        return prepareRpgMakerRuntimeArchive(runtimeDir, source, inspection);
    }

    /**
     * Extracts source into runtimeDir unless a marker shows this exact source was extracted
     * before. Work happens in a sibling staging folder that replaces runtimeDir only after
     * extraction and inspection succeed, and the marker is written last.
     */
    File prepareRpgMakerRuntimeArchive(
            File runtimeDir,
            File source,
            RpgMakerArchiveSupport.Inspection inspection
    ) throws IOException {
        if (source == null || !source.isFile() || source.length() == 0) {
            throw new IOException("archivo RPG Maker vacio o inaccesible");
        }
        File marker = new File(runtimeDir, ".nelkano-extracted");
        // The stamp combines name, size and modification time, for example "game.zip:2048:5000".
        // Changing any of them forces a fresh extraction.
        String stamp = source.getName() + ":" + source.length() + ":" + source.lastModified();
        if (marker.isFile()) {
            try {
                String existing = new String(readFile(marker), StandardCharsets.UTF_8).trim();
                // A matching stamp reuses the folder as is. It is still inspected, so an
                // unrecognisable folder throws rather than being returned.
                if (stamp.equals(existing)) {
                    inspectRpgMakerRuntime(runtimeDir);
                    return runtimeDir;
                }
            } catch (IOException ignore) {
                // Corrupt marker means the runtime is not trustworthy.
            }
            // A stale or unreadable marker is deleted before rebuilding, so an interrupted rebuild
            // never leaves a marker that matches.
            if (!marker.delete()) {
                throw new IOException("no se pudo invalidar el montaje RPG Maker anterior");
            }
        }
        File parent = runtimeDir.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("no se pudo crear carpeta de runtimes RPG Maker");
        }
        // Leftovers from an earlier interrupted import are removed before the staging folder is
        // recreated.
        File staging = new File(parent, runtimeDir.getName() + ".importing");
        deleteRecursively(staging);
        if (!staging.mkdirs()) {
            throw new IOException("no se pudo crear staging RPG Maker");
        }
        RpgMakerArchiveSupport.Format format = RpgMakerArchiveSupport.detect(source);
        setDriveProgressMessage(
                tr(
                        "Extracting RPG Maker " + format.label + "...",
                        "Extrayendo " + format.label + " RPG Maker..."
                )
        );
        try {
            RpgMakerArchiveSupport.ProgressListener progress = count -> setDriveProgressMessage(
                    tr(
                            "Extracting RPG Maker files: ",
                            "Extrayendo archivos RPG Maker: "
                    ) + count
            );
            // A caller that already inspected the archive passes the result so extraction can
            // reuse it.
            if (inspection == null) {
                RpgMakerArchiveSupport.extract(source, staging, progress);
            } else {
                RpgMakerArchiveSupport.extract(source, staging, inspection, progress);
            }
            // Encrypted archives are handled and the result inspected while still in staging. A
            // project that cannot be recognised throws here, before the existing runtime is
            // touched.
            extractRpgMakerRgssadIfPresent(staging);
            inspectRpgMakerRuntime(staging);
            // Promote only a complete extraction.
            deleteRecursively(runtimeDir);
            // Prefers an atomic rename. If the filesystem cannot do that, a plain move is used.
            try {
                Files.move(
                        staging.toPath(),
                        runtimeDir.toPath(),
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException atomicFailure) {
                Files.move(staging.toPath(), runtimeDir.toPath());
            }
            // The marker is written only after the move, so a crash before this point leaves no
            // marker and the next call extracts again.
            try (FileOutputStream out = new FileOutputStream(marker)) {
                out.write(stamp.getBytes(StandardCharsets.UTF_8));
            }
            return runtimeDir;
        } catch (IOException extractionFailure) {
            try {
                deleteRecursively(staging);
            } catch (IOException cleanupFailure) {
                extractionFailure.addSuppressed(cleanupFailure);
            }
            if (isNoSpaceException(extractionFailure)) {
                throw new IOException(
                        tr(
                                "Not enough space on the Android emulator to extract this RPG Maker game. The incomplete extraction was cleaned.",
                                "No queda espacio en el emulador Android para extraer este juego RPG Maker. Se limpio la extraccion incompleta."
                        ),
                        extractionFailure
                );
            }
            throw extractionFailure;
        }
    }

    /**
     * The content is copied to a local file first; that copy is deleted in finally whether
     * preparation succeeds or throws.
     */
    @Override
    File prepareRpgMakerRuntime(String originalName, Uri uri) throws IOException {
        File source = copyRom(originalName, uri);
        try {
            return prepareRpgMakerRuntime(originalName, source);
        } finally {
            deleteFileQuietly(source);
        }
    }

    /**
     * Removes the last extension: "game.zip" gives "game" and "a.b.c" gives "a.b". A leading dot
     * is kept whole, so ".zip" stays ".zip", and null becomes "game".
     */
    @Override
    String stripExtension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : (name == null ? "game" : name);
    }

    /**
     * Delegates to deletePrivateTree, passing the app files directory together with the target.
     */
    @Override
    void deleteRecursively(File file) throws IOException {
        RpgMakerArchiveSupport.deletePrivateTree(getFilesDir(), file);
    }

    /**
     * Walks the cause chain and matches known out-of-space wording case-insensitively in any
     * message.
     */
    @Override
    boolean isNoSpaceException(Throwable error) {
        Throwable current = error;
        while (current != null) {
            String message = current.getMessage();
            if (message != null) {
                String normalized = message.toLowerCase(Locale.ROOT);
                if (normalized.contains("enospc")
                        || normalized.contains("no space left on device")
                        || normalized.contains("no queda espacio")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Checks only the given header bytes. It requires at least 4 of them and a .zip file name, and
     * treats any inspection error as not matching.
     */
    @Override
    boolean looksLikeRpgMakerMvMzZip(String filename, byte[] header) {
        if (header == null || header.length < 4 || filename == null
                || !filename.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return false;
        }
        try {
            return RpgMakerZipSupport.inspect(() -> new ByteArrayInputStream(header)).web;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Any directory other than "BGM" is treated as BGS. The current player is released at once and
     * the new one is built and prepared on the UI thread, so the channel is silent until the
     * prepare completes.
     */
    void playRpgMakerRgssLoopAsync(String directory, RgssAudioFileSummary summary) {
        RpgMakerAudioGenerations.Channel channel = "BGM".equals(directory)
                ? RpgMakerAudioGenerations.Channel.BGM
                : RpgMakerAudioGenerations.Channel.BGS;
        long generation = rpgMakerRgssAudioGenerations.next(channel);
        if ("BGM".equals(directory)) {
            rpgMakerRgssBgmPlayer = releaseRpgMakerRgssPlayer(rpgMakerRgssBgmPlayer);
        } else {
            rpgMakerRgssBgsPlayer = releaseRpgMakerRgssPlayer(rpgMakerRgssBgsPlayer);
        }
        File root = rpgMakerRgssRoot;
        runOnUiThread(() -> {
            MediaPlayer player = createRpgMakerRgssPlayerUnprepared(directory, summary, root);
            if (player == null) {
                return;
            }
            player.setLooping(true);
            player.setOnPreparedListener(prepared -> {
                // A play or stop issued for this channel during the prepare changed the
                // generation, so this player is dropped.
                if (generation != rpgMakerRgssAudioGenerations.current(channel)) {
                    prepared.release();
                    return;
                }
                if ("BGM".equals(directory)) {
                    rpgMakerRgssBgmPlayer = prepared;
                } else {
                    rpgMakerRgssBgsPlayer = prepared;
                }
                // While paused, the player is stored but not started, and its resume flag makes
                // resumeRpgMakerRgssAfterLifecyclePause start it.
                if (rpgMakerRgssLifecyclePaused) {
                    if ("BGM".equals(directory)) {
                        rpgMakerRgssBgmResumeAfterLifecyclePause = true;
                    } else {
                        rpgMakerRgssBgsResumeAfterLifecyclePause = true;
                    }
                } else {
                    prepared.start();
                }
            });
            // Returning true suppresses the completion callback after the failed player is
            // released.
            player.setOnErrorListener((prepared, what, extra) -> {
                prepared.release();
                return true;
            });
            try {
                player.prepareAsync();
            } catch (RuntimeException e) {
                player.release();
            }
        });
    }

    /**
     * Blocking variant used for immediate restores. The existing player is released and the caller
     * stores the returned one. While paused, the new player is only flagged for resume instead of
     * started.
     */
    @Override
    MediaPlayer playRpgMakerRgssLoop(MediaPlayer existing, String directory, RgssAudioFileSummary summary) {
        releaseRpgMakerRgssPlayer(existing);
        MediaPlayer player = createRpgMakerRgssPlayer(directory, summary);
        if (player != null) {
            player.setLooping(true);
            if (rpgMakerRgssLifecyclePaused) {
                if ("BGM".equals(directory)) {
                    rpgMakerRgssBgmResumeAfterLifecyclePause = true;
                } else {
                    rpgMakerRgssBgsResumeAfterLifecyclePause = true;
                }
            } else {
                player.start();
            }
        }
        return player;
    }

    /**
     * Builds a player with its data source and volume set but not prepared, leaving prepare and
     * listeners to the caller. The gain multiplies two percentages: emulatorVolume 50 and volume
     * 80 give 50 * 80 / 10000 = 0.4, clamped to 0..1. Any failure is logged and yields null.
     */
    MediaPlayer createRpgMakerRgssPlayerUnprepared(
            String directory,
            RgssAudioFileSummary summary,
            File root
    ) {
        if (summary == null || summary.isEmpty() || root == null) {
            return null;
        }
        File file = rgssAudioFile(root, directory, summary.name());
        if (file == null) {
            return null;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            float gain = Math.max(0.0f, Math.min(1.0f, emulatorVolume * summary.volume() / 10000.0f));
            player.setVolume(gain, gain);
            return player;
        } catch (Exception e) {
            Log.w("NelkanoAndroid", "No se pudo preparar audio RGSS " + directory + "/" + summary.name(), e);
            return null;
        }
    }

    /**
     * Same as createRpgMakerRgssPlayerUnprepared but uses the current root and calls prepare(),
     * which blocks until the file is ready to start.
     */
    @Override
    MediaPlayer createRpgMakerRgssPlayer(String directory, RgssAudioFileSummary summary) {
        if (summary == null || summary.isEmpty() || rpgMakerRgssRoot == null) {
            return null;
        }
        File file = rgssAudioFile(rpgMakerRgssRoot, directory, summary.name());
        if (file == null) {
            return null;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            float gain = Math.max(0.0f, Math.min(1.0f, emulatorVolume * summary.volume() / 10000.0f));
            player.setVolume(gain, gain);
            player.prepare();
            return player;
        } catch (Exception e) {
            Log.w("NelkanoAndroid", "No se pudo reproducir audio RGSS " + directory + "/" + summary.name(), e);
            return null;
        }
    }

    /**
     * stop() throws when the player is idle or already released; that is ignored before release().
     * Returns null so callers clear their field in one assignment.
     */
    @Override
    MediaPlayer releaseRpgMakerRgssPlayer(MediaPlayer player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignore) {
                // Already released or not playing.
            }
            player.release();
        }
        return null;
    }

    /**
     * An index.html within five levels marks a web project, whose folder holds js and data. The
     * flavor is "MZ" when js/rmmz_core.js exists and "MV" otherwise, and the title comes from
     * data/System.json, with parse errors leaving it empty. Otherwise an RGSS project root is
     * searched; with neither, it throws.
     */
    @Override
    RpgMakerAndroidInfo inspectRpgMakerRuntime(File root) throws IOException {
        File index = findFirstFile(root, "index.html", 5);
        if (index != null && index.isFile()) {
            File wwwDir = index.getParentFile();
            File jsDir = new File(wwwDir, "js");
            String flavor = new File(jsDir, "rmmz_core.js").isFile() ? "MZ" : "MV";
            File systemJson = new File(wwwDir, "data/System.json");
            String title = "";
            if (systemJson.isFile()) {
                try {
                    JSONObject system = new JSONObject(new String(readFile(systemJson), StandardCharsets.UTF_8));
                    title = system.optString("gameTitle", "");
                } catch (Exception ignore) {
                }
            }
            return new RpgMakerAndroidInfo(index, title, flavor);
        }
        File rgssRoot = findRpgMakerRgssRoot(root, 5);
        if (rgssRoot != null) {
            // The detected version selects the system data file name via rgssSystemFile.
            RpgMakerVersion version = new RpgMakerDetector().detect(rgssRoot.toPath()).orElse(null);
            if (version == null || version.group() != RpgMakerVersionGroup.RGSS) {
                throw new IOException("proyecto RGSS no reconocido");
            }
            File systemFile = rgssSystemFile(rgssRoot, version);
            String gameTitle = "";
            if (systemFile.isFile()) {
                try {
                    // A failure to read the title leaves it empty.
                    gameTitle = new RgssSystemReader().summarize(systemFile.toPath()).gameTitle();
                } catch (Exception ignore) {
                    // The title is optional; keep the detected project usable.
                }
            }
            return RpgMakerAndroidInfo.rgss(rgssRoot, gameTitle, version);
        }
        throw new IOException("no se encontro index.html ni Data/Scripts.*data");
    }

    /**
     * Any I/O or argument error while inspecting the archive counts as not matching.
     */
    @Override
    boolean looksLikeRpgMakerRgssZip(File source) {
        try {
            return source != null && source.isFile()
                    && RpgMakerArchiveSupport.inspect(source).rgss;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Header-only counterpart of the file check: at least 4 bytes and a .zip name are required,
     * and errors count as not matching.
     */
    @Override
    boolean looksLikeRpgMakerRgssZip(String filename, byte[] header) {
        if (header == null || header.length < 4 || filename == null
                || !filename.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return false;
        }
        try {
            return RpgMakerZipSupport.inspect(() -> new ByteArrayInputStream(header)).rgss;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    List<Charset> rpgMakerZipCharsets() {
        return RpgMakerZipSupport.zipCharsets();
    }

    /**
     * Extraction uses the first charset from the list that rpgMakerZipCharsets returns.
     */
    @Override
    Charset rpgMakerZipExtractionCharset() {
        return RpgMakerZipSupport.zipCharsets().get(0);
    }

    @Override
    boolean isRpgMakerRgssZipMarker(String entryName) {
        return RpgMakerZipSupport.isRgssProjectMarker(entryName);
    }

}
