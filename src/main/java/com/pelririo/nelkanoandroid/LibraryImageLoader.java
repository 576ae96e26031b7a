package com.pelririo.nelkanoandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Decodes card images off the main thread, downsampled to the size they are shown at, and keeps
 * the recent ones in memory. Call load and cancelRecursively on the main thread; a view shows only
 * the image it asked for last.
 */
final class LibraryImageLoader {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService DECODER = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "library-image");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /** Sized in kilobytes: an eighth of the heap. */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
    private static final Map<ImageView, Request> PENDING = new WeakHashMap<>();

    private LibraryImageLoader() {
    }

    static void load(ImageView view, File file, int widthPx, int heightPx) {
        if (view == null) return;
        cancel(view);
        if (file == null || !file.isFile()) return;
        // The file's size and time are part of the key, so a rewritten screenshot is decoded again.
        String key = file.getAbsolutePath() + '@' + file.length() + ':' + file.lastModified()
                + '#' + widthPx + 'x' + heightPx;
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        Request request = new Request();
        PENDING.put(view, request);
        request.future = DECODER.submit(() -> {
            Bitmap bitmap = decode(file, widthPx, heightPx);
            MAIN.post(() -> {
                if (bitmap != null) CACHE.put(key, bitmap);
                if (PENDING.get(view) != request) return;
                PENDING.remove(view);
                if (bitmap != null) view.setImageBitmap(bitmap);
            });
        });
    }

    /** Cancels the pending loads of this view and every view inside it. */
    static void cancelRecursively(View view) {
        if (view instanceof ImageView) {
            cancel((ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cancelRecursively(group.getChildAt(i));
            }
        }
    }

    private static void cancel(ImageView view) {
        Request request = PENDING.remove(view);
        if (request != null && request.future != null) request.future.cancel(false);
    }

    /**
     * Halves the size while both sides stay at least as large as asked, so the image is never
     * blurrier than its frame.
     */
    private static Bitmap decode(File file, int widthPx, int heightPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= Math.max(1, widthPx)
                && bounds.outHeight / (sample * 2) >= Math.max(1, heightPx)) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private static final class Request {
        Future<?> future;
    }
}
