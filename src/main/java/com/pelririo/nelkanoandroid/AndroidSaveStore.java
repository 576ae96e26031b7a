/*
 * Keeps each key's save data as one file in a saves folder under the app's private files
 * directory, creating the folder if it is not already a directory. load returns null when the file
 * is missing and otherwise all of its bytes; save overwrites the file and ignores null data.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;

import core.gameboy.shared.save.SaveStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SaveStore de Android basado en filesystem plano. Cada juego tiene un archivo
 * .sav con el nombre de la clave (sanitizado).
 */
final class AndroidSaveStore implements SaveStore {
    final File dir;

    AndroidSaveStore(Context context) {
        this.dir = new File(context.getFilesDir(), "saves");
        if (!dir.isDirectory()) dir.mkdirs();
    }

    @Override
    public byte[] load(String key) throws IOException {
        File file = fileFor(key);
        if (!file.isFile()) return null;
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    @Override
    public void save(String key, byte[] data) throws IOException {
        if (data == null) return;
        File file = fileFor(key);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    File fileFor(String key) {
        // Each run of other characters becomes one underscore, so "My Game (v1)" maps to
        // My_Game_v1_.sav, and distinct keys such as "a b" and "a/b" share a_b.sav.
        String safe = key.replaceAll("[^A-Za-z0-9._-]+", "_");
        return new File(dir, safe + ".sav");
    }
}
