/*
 * Wraps an on-device ML Kit translator as a translation provider. prepare must run before
 * translate: it checks both languages against ML Kit's list, creates one translator client and
 * waits up to 600 seconds for its model download, which requires Wi-Fi. translate reuses that
 * client with a 60-second limit per text. close releases it, so later translate calls fail until
 * prepare runs again. Both waits go through await, which lets the monitor stop work between polls.
 */
package com.pelririo.nelkano.translation.android;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.draft.TranslationProvider;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class MlKitTranslationProvider implements TranslationProvider {
    public static final String ID = "google-mlkit-17.0.3-local-v1";
    public static final String ATTRIBUTION = "Automatic translations powered by Google Translate (ML Kit on-device). Not human reviewed.";
    private Translator translator;

    public static List<String> languages() {
        return TranslateLanguage.getAllLanguages();
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void prepare(String source, String target, TaskMonitor monitor) throws IOException {
        // Rejects an unsupported pair before any client is created or model downloaded.
        if (!languages().contains(source) || !languages().contains(target))
            throw new IOException("Unsupported language");
        translator = Translation.getClient(new TranslatorOptions.Builder()
                .setSourceLanguage(source)
                .setTargetLanguage(target)
                .build());
        await(translator.downloadModelIfNeeded(new DownloadConditions.Builder()
                .requireWifi()
                .build()), monitor, 600);
    }

    @Override
    public String translate(String text, String target, TaskMonitor monitor) throws IOException {
        // Reading the field once keeps the null check and the call on the same reference even if
        // close clears the field in between.
        Translator translator = this.translator;
        if (translator == null) throw new IOException("Models not prepared");
        return await(translator.translate(text), monitor, 60);
    }

    // Polls the task in short slices so the monitor can cancel or pause it
    private static <T> T await(Task<T> task, TaskMonitor monitor, int timeoutSeconds) throws IOException {
        // For a 60-second limit the deadline is now plus 60000 ms on the monotonic clock, so
        // wall-clock changes don't shorten or stretch it.
        long deadline = SystemClock.elapsedRealtime() + timeoutSeconds * 1000L;
        while (true) {
            monitor.check();
            try {
                return Tasks.await(task, 250L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException error) {
                // A 250 ms poll timing out is normal; only passing the deadline is an error.
                if (SystemClock.elapsedRealtime() > deadline)
                    throw new IOException("Translation/model download timed out", error);
            } catch (InterruptedException error) {
                // Restores the interrupt flag for callers, and the InterruptedIOException lets
                // them tell a pause from a failure.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Paused");
            } catch (ExecutionException error) {
                throw new IOException("ML Kit failed", error.getCause());
            }
        }
    }

    @Override
    public void close() {
        Translator translator = this.translator;
        if (translator != null) {
            translator.close();
            // Clearing the field makes a second close harmless.
            this.translator = null;
        }
    }
}
