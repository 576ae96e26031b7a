/*
 * Runs one prepared NDS test project through drafting with MlKitTranslationProvider and then
 * OpenAiTranslationProvider, JSON export, and an Android build. The project directory and the
 * AnalysisCatalog read from it are shared by every stage, and each provider writes to its own
 * DraftDatabase keyed by source SHA, languages and provider ID. The OpenAI stage runs twice
 * against one database, so the second run can pick up the work the first run stored before its
 * quota error. The build is expected to fail inside CompanionTextFormats and leave no nds output
 * folder behind.
 */
package com.pelririo.nelkano.translation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import nelkano.stubs.AndroidKeyStoreProvider;
import nelkano.stubs.OpenAiResponsesServer;
import com.pelririo.nelkano.translation.BankTranslationQuality;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TestRoms;
import com.pelririo.nelkano.translation.TranslationAnalyzer;
import com.pelririo.nelkano.translation.TranslationBuildService;
import com.pelririo.nelkano.translation.api.OpenAiCredentials;
import com.pelririo.nelkano.translation.api.OpenAiTranslationException;
import com.pelririo.nelkano.translation.api.OpenAiTranslationProvider;
import com.pelririo.nelkano.translation.draft.AutomaticTranslationPlan;
import com.pelririo.nelkano.translation.draft.DraftTranslationJob;
import com.pelririo.nelkano.translation.project.TranslationProjectService;
import com.pelririo.nelkano.translation.systems.TranslationSystems;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application whose files directory and stored credentials the test uses.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTranslationTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void projectIsDraftedByBothProvidersExportedAndBuiltAsFarAsTheHiddenLiteral() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ROM and the projects folder live in the TemporaryFolder, so each run starts from an
        // empty project tree.
        File rom = TestRoms.nds(temp.newFile("game.nds"));
        // The project's directory later serves as the root for DraftDatabase, source.rom and the
        // builder.
        File project = new TranslationProjectService(TranslationAnalyzer.standard())
                .prepare(rom, temp.newFolder("projects"), TaskMonitor.NONE).directory;
        AnalysisCatalog catalog = AnalysisCatalog.readProject(project, TaskMonitor.NONE);
        // Four writable entries is the figure each later count of 4 relies on: drafted entries,
        // built texts and exported texts.
        assertEquals(4, catalog.writableEntries.size());
        // The plan picks a source language that ML Kit supports for the "es" target, and the
        // assertion below requires it to be "en".
        AutomaticTranslationPlan plan = AutomaticTranslationPlan.select(catalog.writableEntries,
                MlKitTranslationProvider.languages(), "es");
        assertEquals("en", plan.source);

        // ML Kit stand-in: every text becomes a machine draft that differs from its original.
        try (DraftDatabase drafts = new DraftDatabase(project, catalog.sourceSha, "en", "es", MlKitTranslationProvider.ID);
             MlKitTranslationProvider mlKit = new MlKitTranslationProvider()) {
            // The job returns how many entries it drafted, so 4 means none were skipped.
            assertEquals(4, DraftTranslationJob.run(catalog.writableEntries, "en", "es", mlKit, drafts, 100, TaskMonitor.NONE));
            // buildTexts turns the stored drafts into build texts, one per writable entry here.
            List<TranslationBuildService.Text> texts = drafts.buildTexts(catalog.writableEntries);
            assertEquals(4, texts.size());
            assertTrue(texts.stream().anyMatch(t -> t.translation.equals("wHERE IS THE CASTLE?")));
        }

        // OpenAI stand-in through the host mapping: one request of credit runs out in the review.
        AndroidKeyStoreProvider.install();
        // The key is saved only after the key store provider above is installed, and each OpenAI
        // provider reads it back through a new OpenAiCredentials(app).
        String key = "sk-test-0123456789abcdefXYZ";
        new OpenAiCredentials(app).save(key);
        try (OpenAiResponsesServer server = new OpenAiResponsesServer();
             DraftDatabase drafts = new DraftDatabase(project, catalog.sourceSha, "en", "es", OpenAiTranslationProvider.ID)) {
            server.account(key, 1);
            // The quality object combines the NDS system chosen for the project's source.rom with
            // the catalog's full entry list. It is given to both OpenAI providers together with
            // the drafts database.
            BankTranslationQuality quality = new BankTranslationQuality(TranslationSystems.standard()
                    .select(new File(project, "source.rom"), TaskMonitor.NONE)
                    .quality(new File(project, "source.rom"), catalog.sourceSha, TaskMonitor.NONE), catalog.entries);
            // The provider is opened inside the lambda, so try-with-resources closes it before the
            // exception from run reaches assertThrows.
            OpenAiTranslationException quota = assertThrows(OpenAiTranslationException.class, () -> {
                try (OpenAiTranslationProvider ai = new OpenAiTranslationProvider(new OpenAiCredentials(app), "Test", drafts, quality)) {
                    DraftTranslationJob.run(catalog.writableEntries, "en", "es", ai, drafts, 100, TaskMonitor.NONE);
                }
            });
            // A QUOTA reason shows that the run stopped because of the account's allowance and not
            // some other API failure.
            assertEquals(OpenAiTranslationException.Reason.QUOTA, quota.reason);
            // Topped up: the stored translate stage is reused, so three more requests finish it.
            server.account(key, 3);
            // A new provider over the same drafts database can see the stage the failed run
            // stored.
            try (OpenAiTranslationProvider ai = new OpenAiTranslationProvider(new OpenAiCredentials(app), "Test", drafts, quality)) {
                assertEquals(4, DraftTranslationJob.run(catalog.writableEntries, "en", "es", ai, drafts, 100, TaskMonitor.NONE));
            }
            StringWriter json = new StringWriter();
            // The export writes a JSON object with a "texts" array into the StringWriter and tags
            // it with the OpenAI attribution.
            drafts.export(catalog, json, TaskMonitor.NONE, OpenAiTranslationProvider.ATTRIBUTION);
            JSONArray exported = new JSONObject(json.toString()).getJSONArray("texts");
            assertEquals(4, exported.length());
            for (int i = 0; i < exported.length(); i++) {
                assertEquals("machine-draft", exported.getJSONObject(i).getString("status"));
            }
            // The first exported text is the one whose machine draft is checked here by exact
            // value.
            assertEquals("hELLO THERE, TRAVELER!", exported.getJSONObject(0).getString("translation"));
            // No writable entry remains without a translation in this provider's drafts.
            assertFalse(drafts.hasUntranslated(catalog.writableEntries));
        }

        // The build reaches the NDS builder, whose companion loader stops at a hidden literal.
        File roms = new File(app.getFilesDir(), "roms");
        // The provider ID tells the builder which drafts database to build from, and roms under
        // the app's files directory is the output root.
        IllegalArgumentException hidden = assertThrows(IllegalArgumentException.class, () -> new AndroidTranslationBuilder()
                .build(project, catalog, "en", "es", OpenAiTranslationProvider.ID, roms, TaskMonitor.NONE));
        // Requiring CompanionTextFormats in the stack trace pins the failure to that loader and
        // not to an earlier build step.
        assertTrue(List.of(hidden.getStackTrace()).stream().map(StackTraceElement::getClassName)
                .collect(Collectors.toList()).contains("com.pelririo.nelkano.translation.formats.text.CompanionTextFormats"));
        // A failed build must not leave an nds folder under the output root.
        assertFalse(new File(roms, "nds").exists());
    }
}
