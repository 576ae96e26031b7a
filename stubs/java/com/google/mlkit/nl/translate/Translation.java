// Stand-in for ML Kit's Translation; see the class comment.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's on-device translation (its models are not available here). The "model"
 * is plain and deterministic: it swaps the case of every ASCII letter, so the text changes while
 * its characters, length and lines stay the same. Work runs on a background thread, like ML Kit's.
 */
public final class Translation {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mlkit-translate-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private Translation() {}

    public static Translator getClient(TranslatorOptions options) {
        if (!TranslateLanguage.getAllLanguages().contains(options.getSourceLanguage())
                || !TranslateLanguage.getAllLanguages().contains(options.getTargetLanguage())) {
            throw new IllegalArgumentException("Unsupported language");
        }
        return new Translator() {
            private volatile boolean closed;

            @Override public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                return Tasks.call(WORKER, () -> { open(); return null; });
            }

            @Override public Task<String> translate(String text) {
                return Tasks.call(WORKER, () -> {
                    open();
                    StringBuilder out = new StringBuilder(text.length());
                    for (char c : text.toCharArray()) {
                        out.append(c >= 'a' && c <= 'z' ? (char) (c - 32) : c >= 'A' && c <= 'Z' ? (char) (c + 32) : c);
                    }
                    return out.toString();
                });
            }

            private void open() {
                if (closed) throw new IllegalStateException("Translator closed");
            }

            @Override public void close() { closed = true; }
        };
    }
}
