package com.pelririo.nelkano.translation.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonWriter;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TranslationBuildService;
import com.pelririo.nelkano.translation.draft.DraftEntry;
import com.pelririo.nelkano.translation.draft.DraftStore;
import com.pelririo.nelkano.translation.draft.DraftTranslationJob;
import com.pelririo.nelkano.translation.draft.ProtectedText;
import com.pelririo.nelkano.translation.draft.TranslationStageStore;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DraftDatabase implements DraftStore, TranslationStageStore, AutoCloseable {
    private static final String WHERE = "sha=? AND source=? AND target=? AND provider=? AND resource=? AND textid=?";
    private final SQLiteDatabase db;
    private final String sha, source, target, provider;

    public DraftDatabase(File cacheRoot, String sha, String source, String target, String provider) {
        this.sha = sha;
        this.source = source;
        this.target = target;
        this.provider = provider;
        db = SQLiteDatabase.openOrCreateDatabase(new File(cacheRoot, "translations.sqlite"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS drafts (sha TEXT NOT NULL, source TEXT NOT NULL, target TEXT NOT NULL, provider TEXT NOT NULL, resource TEXT NOT NULL, textid TEXT NOT NULL, original TEXT NOT NULL, translation TEXT, status TEXT NOT NULL, reviewed INTEGER NOT NULL DEFAULT 0, updated INTEGER NOT NULL, PRIMARY KEY(sha,source,target,provider,resource,textid))");
        db.execSQL("CREATE TABLE IF NOT EXISTS translation_stages (sha TEXT NOT NULL, source TEXT NOT NULL, target TEXT NOT NULL, provider TEXT NOT NULL, resource TEXT NOT NULL, textid TEXT NOT NULL, stage TEXT NOT NULL, original TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(sha,source,target,provider,resource,textid,stage))");
    }

    @Override
    public String readStage(DraftEntry entry, String stage) throws IOException {
        String[] args = Arrays.copyOf(args(entry), 7);
        args[6] = stage;
        try (Cursor cursor = db.query("translation_stages", new String[]{"original", "value"}, WHERE + " AND stage=?", args, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            if (!entry.original.equals(cursor.getString(0)))
                throw new IOException("Stage source identity mismatch");
            return cursor.getString(1);
        }
    }

    @Override
    public void saveStage(DraftEntry entry, String stage, String value) throws IOException {
        ContentValues values = new ContentValues();
        values.put("sha", sha);
        values.put("source", source);
        values.put("target", target);
        values.put("provider", provider);
        values.put("resource", entry.resourceId);
        values.put("textid", entry.textId);
        values.put("original", entry.original);
        values.put("stage", stage);
        values.put("value", value);
        if (db.insertWithOnConflict("translation_stages", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0L)
            throw new IOException("Cannot save translation stage");
    }

    private String[] args(DraftEntry entry) {
        return new String[]{sha, source, target, provider, entry.resourceId, entry.textId};
    }

    @Override
    public boolean contains(DraftEntry entry) throws IOException {
        try (Cursor cursor = db.query("drafts", new String[]{"original", "translation", "status", "reviewed"}, WHERE, args(entry), null, null, null)) {
            if (!cursor.moveToFirst()) return false;
            if (!cursor.getString(0).equals(entry.original))
                throw new IOException("Source text changed for existing identity");
            // Unreviewed placeholder rows for safe binary templates are treated as missing so they get retranslated
            return cursor.isNull(1) && cursor.getInt(3) == 0 && cursor.getString(2).equals("review-controls-or-length") && DraftTranslationJob.binaryTemplate(entry) && DraftTranslationJob.safeEntry(entry) ? false : true;
        }
    }

    @Override
    public void save(DraftEntry entry, String draft, String status) throws IOException {
        ContentValues values = new ContentValues();
        values.put("sha", sha);
        values.put("source", source);
        values.put("target", target);
        values.put("provider", provider);
        values.put("resource", entry.resourceId);
        values.put("textid", entry.textId);
        values.put("original", entry.original);
        values.put("translation", draft);
        values.put("status", status);
        values.put("reviewed", 0);
        values.put("updated", System.currentTimeMillis());
        if (DraftTranslationJob.binaryTemplate(entry) && DraftTranslationJob.safeEntry(entry)) {
            ContentValues update = new ContentValues();
            update.put("translation", draft);
            update.put("status", status);
            update.put("updated", System.currentTimeMillis());
            if (db.update("drafts", update, WHERE + " AND translation IS NULL AND reviewed=0 AND status='review-controls-or-length'", args(entry)) == 1)
                return;
        }
        db.insertOrThrow("drafts", null, values);
    }

    @Override
    public String translation(DraftEntry entry) throws IOException {
        try (Cursor cursor = db.query("drafts", new String[]{"original", "translation", "status", "reviewed"}, WHERE, args(entry), null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            if (!cursor.getString(0).equals(entry.original))
                throw new IOException("Source text changed");
            return cursor.getString(2).equals("machine-draft") || cursor.getInt(3) != 0 ? cursor.getString(1) : null;
        }
    }

    public void upgradeTemplates(java.util.List<DraftEntry> entries) throws IOException {
        db.execSQL("CREATE TABLE IF NOT EXISTS draft_migrations (sha TEXT, source TEXT, target TEXT, provider TEXT, revision INTEGER, PRIMARY KEY(sha,source,target,provider,revision))");
        String job = sha;
        String sourceLocale = source;
        String targetLocale = target;
        String machine = provider;
        String[] migrationArgs = {job, sourceLocale, targetLocale, machine};
        // Skip when revision 2 of the migration already ran for this job
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM draft_migrations WHERE sha=? AND source=? AND target=? AND provider=? AND revision=2", migrationArgs)) {
            if (cursor.moveToFirst()) return;
        }
        db.beginTransaction();
        try {
            for (DraftEntry entry : entries)
                if (DraftTranslationJob.script(entry) && ProtectedText.safe(entry.original))
                    db.delete("drafts", WHERE + " AND reviewed=0 AND status='review-controls-or-length' AND translation IS NULL", args(entry));
            ContentValues marker = new ContentValues();
            marker.put("sha", sha);
            marker.put("source", source);
            marker.put("target", target);
            marker.put("provider", provider);
            marker.put("revision", 2);
            db.insertOrThrow("draft_migrations", null, marker);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int count() {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM drafts WHERE sha=? AND source=? AND target=? AND provider=?", new String[]{sha, source, target, provider})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    public void restart() {
        db.beginTransaction();
        try {
            db.delete("drafts", "sha=? AND source=? AND target=? AND provider=? AND reviewed=0", new String[]{sha, source, target, provider});
            clearStages();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteTranslation() {
        db.beginTransaction();
        try {
            db.delete("drafts", "sha=? AND source=? AND target=? AND provider=?", new String[]{sha, source, target, provider});
            clearStages();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void clearStages() {
        db.delete("translation_stages", "sha=? AND source=? AND target=? AND provider=?", new String[]{sha, source, target, provider});
    }

    public void retryFailedReview() {
        db.beginTransaction();
        try {
            db.delete("drafts", "sha=? AND source=? AND target=? AND provider=? AND reviewed=0 AND status='review-invalid-result'", new String[]{sha, source, target, provider});
            db.delete("translation_stages", "sha=? AND source=? AND target=? AND provider=? AND stage LIKE 'repair-%'", new String[]{sha, source, target, provider});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean hasUntranslated(List<DraftEntry> entries) {
        Set<String> required = new HashSet<>();
        for (DraftEntry entry : entries)
            if (DraftTranslationJob.eligible(entry, source, target))
                required.add(entry.resourceId + "\u0000" + entry.textId);
        try (Cursor cursor = db.rawQuery("SELECT resource,textid FROM drafts WHERE sha=? AND source=? AND target=? AND provider=? AND reviewed=0 AND status<>?", new String[]{sha, source, target, provider, "machine-draft"})) {
            while (cursor.moveToNext())
                if (required.contains(cursor.getString(0) + "\u0000" + cursor.getString(1))) return true;
        }
        return false;
    }

    public List<TranslationBuildService.Text> buildTexts(List<DraftEntry> catalog) throws IOException {
        List<TranslationBuildService.Text> texts = new ArrayList<>();
        Map<String, DraftEntry> entries = new HashMap<>();
        for (DraftEntry entry : catalog)
            entries.put(entry.resourceId + "\u0000" + entry.textId, entry);
        try (Cursor cursor = db.query("drafts", new String[]{"resource", "textid", "original", "translation"}, "sha=? AND source=? AND target=? AND provider=? AND translation IS NOT NULL AND (status=? OR reviewed=1)", new String[]{sha, source, target, provider, "machine-draft"}, null, null, "resource,textid")) {
            while (cursor.moveToNext()) {
                DraftEntry entry = entries.get(cursor.getString(0) + "\u0000" + cursor.getString(1));
                if (entry == null) continue;
                if (!entry.original.equals(cursor.getString(2)))
                    throw new IOException("Draft/catalog mismatch");
                if (texts.size() >= 150000) throw new IOException("Draft size limit");
                texts.add(new TranslationBuildService.Text(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), entry.kind));
            }
        }
        return texts;
    }

    public String preview() {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = db.query("drafts", new String[]{"original", "translation", "status"}, "sha=? AND source=? AND target=? AND provider=? AND translation IS NOT NULL", new String[]{sha, source, target, provider}, null, null, "updated ASC", "5")) {
            while (cursor.moveToNext())
                out.append("\n\n").append(shortText(cursor.getString(0))).append("\n→ ").append(shortText(cursor.getString(1)));
        }
        return out.toString();
    }

    private String shortText(String value) {
        return value.length() > 260 ? value.substring(0, 260) + "…" : value;
    }

    public void export(AnalysisCatalog catalog, Writer output, TaskMonitor monitor, String attribution) throws IOException {
        JsonWriter writer = new JsonWriter(output);
        writer.beginObject().name("schemaVersion").value(1L).name("phase").value("machine-draft").name("canGenerateTranslationPatch").value(false).name("sourceSha256").value(sha).name("sourceLanguage").value(source).name("targetLanguage").value(target).name("provider").value(provider).name("attribution").value(attribution).name("texts").beginArray();
        for (DraftEntry entry : catalog.entries) {
            monitor.check();
            writer.beginObject().name("resourceId").value(entry.resourceId).name("id").value(entry.textId).name("original").value(entry.original).name("context").value(entry.context).name("kind").value(entry.kind);
            try (Cursor cursor = db.query("drafts", new String[]{"translation", "status", "reviewed"}, WHERE, args(entry), null, null, null)) {
                if (cursor.moveToFirst()) {
                    writer.name("translation").value(cursor.isNull(0) ? null : cursor.getString(0))
                            .name("status").value(cursor.getString(1))
                            .name("reviewed").value(cursor.getInt(2) != 0);
                } else {
                    writer.name("translation").nullValue()
                            .name("status").value(DraftTranslationJob.eligible(entry, source, target) ? "pending" : "review-selection")
                            .name("reviewed").value(false);
                }
            }
            writer.endObject();
        }
        writer.endArray().endObject();
        writer.flush();
    }

    @Override
    public void close() {
        db.close();
    }
}
