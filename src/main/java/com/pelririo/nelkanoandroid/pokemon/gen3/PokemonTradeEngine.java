/*
 * Exchanges party records between save images in memory, or installs one incoming record into a
 * save file on disk. Bytes go through PokemonGen3Save.parse, withPartyPokemon replaces the slot,
 * and toBytes serializes the result. The disk path backs the file up first and writes through a
 * temporary file. No state is kept between calls.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class PokemonTradeEngine {
    /**
     * Holds both rewritten images plus a label for the record each side gave away; null labels
     * become empty strings.
     */
    public static final class TradeResult {
        public final byte[] localSave;
        public final byte[] remoteSave;
        public final String localSentLabel;
        public final String remoteSentLabel;

        TradeResult(byte[] localSave, byte[] remoteSave, String localSentLabel, String remoteSentLabel) {
            this.localSave = localSave;
            this.remoteSave = remoteSave;
            this.localSentLabel = localSentLabel == null ? "" : localSentLabel;
            this.remoteSentLabel = remoteSentLabel == null ? "" : remoteSentLabel;
        }
    }

    private PokemonTradeEngine() {
    }

    /**
     * Each raw record goes into the other save's slot. Labels come from the records read before
     * the swap, so localSentLabel describes what left the local save.
     */
    public static TradeResult swapPartySlots(byte[] localSaveBytes, int localSlot, byte[] remoteSaveBytes, int remoteSlot) throws Exception {
        PokemonGen3Save localSave = PokemonGen3Save.parse(localSaveBytes);
        PokemonGen3Save remoteSave = PokemonGen3Save.parse(remoteSaveBytes);
        PokemonGen3Pokemon localPokemon = localSave.partyPokemon(localSlot);
        PokemonGen3Pokemon remotePokemon = remoteSave.partyPokemon(remoteSlot);
        PokemonGen3Save newLocal = localSave.withPartyPokemon(localSlot, remotePokemon.raw);
        PokemonGen3Save newRemote = remoteSave.withPartyPokemon(remoteSlot, localPokemon.raw);
        return new TradeResult(newLocal.toBytes(), newRemote.toBytes(), localPokemon.summaryLabel(), remotePokemon.summaryLabel());
    }

    public static File applyIncomingPartyPokemon(File saveFile, int slot, byte[] pokemonRaw, File backupDir) throws Exception {
        if (saveFile == null || !saveFile.isFile()) {
            throw new IllegalArgumentException("save local no encontrado");
        }
        // Un Pokémon de equipo de Gen 3 ocupa 100 bytes.
        if (pokemonRaw == null || pokemonRaw.length != PokemonGen3Pokemon.PARTY_BYTES) {
            throw new IllegalArgumentException("pokemon remoto invalido");
        }
        PokemonGen3Save save = PokemonGen3Save.parse(readAll(saveFile)).withPartyPokemon(slot, Arrays.copyOf(pokemonRaw, pokemonRaw.length));
        // Reparsing the serialized image stops the call before any backup or write if the parser
        // rejects it.
        PokemonGen3Save.parse(save.toBytes());
        File backup = backup(saveFile, backupDir);
        // The temporary file sits beside the save, and it is read back and parsed before it
        // replaces the save.
        File temp = new File(saveFile.getParentFile(), saveFile.getName() + ".trade.tmp");
        writeAll(temp, save.toBytes());
        PokemonGen3Save.parse(readAll(temp));
        // If the rename fails, the temporary bytes are copied over the save, then the temporary
        // file is deleted or marked for deletion at exit.
        if (!temp.renameTo(saveFile)) {
            writeAll(saveFile, readAll(temp));
            if (!temp.delete()) temp.deleteOnExit();
        }
        return backup;
    }

    /**
     * Copies the save's current bytes to <name>.<yyyyMMdd-HHmmss>.bak in backupDir, creating that
     * folder if needed, or beside the save when backupDir is null.
     */
    public static File backup(File saveFile, File backupDir) throws Exception {
        if (backupDir != null && !backupDir.isDirectory() && !backupDir.mkdirs()) {
            throw new IllegalStateException("no se pudo crear carpeta de backup");
        }
        File dir = backupDir == null ? saveFile.getParentFile() : backupDir;
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File backup = new File(dir, saveFile.getName() + "." + stamp + ".bak");
        writeAll(backup, readAll(saveFile));
        return backup;
    }

    /**
     * Loops because read may return fewer bytes than asked; if the stream ends early, only the
     * bytes read are returned.
     */
    private static byte[] readAll(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file)) {
            int length = (int) file.length();
            byte[] data = new byte[length];
            int offset = 0;
            while (offset < length) {
                int read = input.read(data, offset, length - offset);
                if (read < 0) break;
                offset += read;
            }
            return offset == length ? data : Arrays.copyOf(data, offset);
        }
    }

    /**
     * A null array writes an empty file, and an existing file is truncated.
     */
    private static void writeAll(File file, byte[] data) throws Exception {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("no se pudo crear carpeta");
        }
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data == null ? new byte[0] : data);
        }
    }
}
