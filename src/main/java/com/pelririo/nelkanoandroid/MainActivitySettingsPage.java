/*
 * Builds and refreshes the main activity's settings screens: a page with General, BIOS and
 * Controllers tabs, a full-page gamepad mapping editor, and dialogs for gamepad testing and theme
 * choice. showSettings clears the content area and rebuilds the page from settingsTabbedContent,
 * which picks one tab body from the shared settingsTab index; tab clicks change that index and
 * call showSettings again. Rows and sections carry string tags under fixed tag keys, so
 * refreshSettingsData can relabel an already built page in place through findTaggedView instead of
 * rebuilding it. Gamepad dialogs go onto a shared dialog stack when shown and come off it when
 * dismissed, and both paths reset gamepad focus state.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelririo.nelkano.module.api.SettingsContribution;
import com.pelririo.nelkano.translation.api.OpenAiCredentials;
import com.pelririo.nelkanoandroid.controls.EmulationControlsModule;
import com.pelririo.nelkanoandroid.translation.TranslationSettingsDialog;

import java.util.List;

/**
 * Overrides page hooks inherited from MainActivitySavesPage and adds the builders for the settings
 * tabs, the mapping page and their dialogs; it holds no fields of its own and works on the
 * activity state it inherits.
 */
abstract class MainActivitySettingsPage extends MainActivitySavesPage {
	/**
	 * Flips the interface language between EN and ES, stores it under "ui-language", then redraws.
	 * On the settings page the General tab (index 0) is relabelled in place, while the other tabs
	 * are rebuilt through showSettings. On any other page the whole shell is rebuilt and the
	 * current page is shown again, with home as the fallback for pages not listed.
	 */
	@Override
	void toggleLanguage() {
		uiLanguage = uiLanguage == UiLanguage.EN ? UiLanguage.ES : UiLanguage.EN;
		getPreferences(MODE_PRIVATE).edit().putString("ui-language", uiLanguage.name()).apply();
		if (currentPage == UiPage.SETTINGS) {
			updateNav();
			// A rebuild evaluates every tr() call again in the new language; the General tab
			// instead gets its tagged sections and rows rewritten by refreshSettingsData.
			if (settingsTab != 0) {
				showSettings();
			} else {
				refreshSettingsData();
			}
			return;
		}
		// setContentView replaces the whole view tree, so the current page has to be rendered
		// again into the new shell.
		setContentView(buildShell());
		if (currentPage == UiPage.LIBRARY) showLibrary();
		else if (currentPage == UiPage.SAVES) showSaves();
		else showHome();
	}

	/**
	 * Switches to the settings page and rebuilds it for the current settingsTab. Before building,
	 * it stops the loop and drops the player views (display, fps badge, auto-save indicator) and
	 * any pending button capture. Code that checks these fields for null, such as
	 * resetControlsToDefaults with display, then treats them as absent while settings are shown.
	 */
	@Override
	void showSettings() {
		// Read before currentPage is overwritten, so the transition animation gets the page being
		// left.
		UiPage previous = currentPage;
		stopLoop();
		currentPage = UiPage.SETTINGS;
		// Marks that the full-page controls editor is no longer the visible page;
		// showControlsSettings sets this back to true.
		controlsSettingsPageVisible = false;
		// -1 is the value used throughout this file for no button waiting to be remapped.
		captureGamepadButton = -1;
		refreshGamepadMappingUi = null;
		display = null;
		fpsBadge = null;
		autoSaveIndicator = null;
		clearStreamingCaptureView();
		resetUiGamepadState();
		content.removeAllViews();
		// The page is tagged so it can be told apart from the "settings.controls.page" root that
		// showControlsSettings installs.
		View settingsPage = pageRoot(tr("Settings", "Ajustes"), settingsTabbedContent());
		settingsPage.setTag("settings.page");
		content.addView(settingsPage);
		animateMainPageTransition(previous, currentPage);
		// Tagging runs after the page is built: the first TextView found inside it gets the
		// "settings.title" tag, which setPageHeadingText looks up on the next line and during
		// later refreshes.
		tagSettingsPageHeading(settingsPage);
		setPageHeadingText(tr("Settings", "Ajustes"));
		updateNav();
		// Focus is deferred until layout so that gamepad navigation starts on a view that has been
		// measured and attached.
		focusFirstGamepadAfterLayout();
	}

	/**
	 * Stacks the tab bar over the selected tab body. The body gets height 0 with weight 1, so it
	 * fills whatever the 52dp bar leaves. Index 1 selects BIOS, 2 selects controllers, and any
	 * other value, including 0, falls back to the General body.
	 */
	View settingsTabbedContent() {
		LinearLayout root = vertical();
		root.addView(settingsTabBar(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
		View page;
		if (settingsTab == 1) page = biosSettingsContent();
		else if (settingsTab == 2) page = controllerSettingsContent();
		else page = settingsContent();
		root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	/**
	 * The tabs sit in a horizontal scroller because the row is wider than some screens. It
	 * measures 24 + 124 + 8 + 124 + 8 + 124 + 24 = 436dp (padding, three fixed tabs and two 8dp
	 * margins), so it scrolls sideways instead of squeezing the tabs.
	 */
	View settingsTabBar() {
		HorizontalScrollView scroller = new HorizontalScrollView(this);
		scroller.setHorizontalScrollBarEnabled(false);
		LinearLayout row = horizontal();
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(24), dp(8), dp(24), dp(6));
		row.addView(settingsTab(tr("General", "General"), 0), new LinearLayout.LayoutParams(dp(124), dp(38)));
		LinearLayout.LayoutParams bios = new LinearLayout.LayoutParams(dp(124), dp(38));
		bios.setMargins(dp(8), 0, 0, 0);
		row.addView(settingsTab("BIOS", 1), bios);
		LinearLayout.LayoutParams controllers = new LinearLayout.LayoutParams(dp(124), dp(38));
		controllers.setMargins(dp(8), 0, 0, 0);
		row.addView(settingsTab(tr("Controllers", "Mandos"), 2), controllers);
		scroller.addView(row);
		return scroller;
	}

	/**
	 * The active tab gets primary-coloured text and the selected card background with a primary
	 * border. Clicking the tab that is already active does nothing; any other index is stored and
	 * the whole settings page is rebuilt around it.
	 */
	View settingsTab(String label, int index) {
		boolean active = settingsTab == index;
		TextView tab = text(label, active ? DesignTokens.COLOR_PRIMARY : DesignTokens.COLOR_TEXT_MUTED, 14, DesignTokens.FONT_BOLD);
		tab.setGravity(Gravity.CENTER);
		tab.setBackground(DesignTokens.stroke(this, active ? DesignTokens.COLOR_CARD_SELECTED_BG : DesignTokens.COLOR_CARD_BG, 6, active ? DesignTokens.COLOR_PRIMARY : DesignTokens.COLOR_BORDER));
		tab.setOnClickListener(v -> {
			if (settingsTab != index) {
				settingsTab = index;
				showSettings();
			}
		});
		gamepadFocusable(tab);
		return tab;
	}

	// ── Controllers tab ──────────────────────────────────────────────────────

	View controllerSettingsContent() {
		// Three rows: the on-screen control editor, the physical button mapping page, and the
		// gamepad test dialog. The gamepad row's value comes from gamepadStatusLabel once, when
		// the tab is built, so it shows the device state at that moment.
		LinearLayout root = vertical();
		root.addView(settingSection(tr("ON-SCREEN CONTROLS", "CONTROLES EN PANTALLA"), "settings.section.on-screen-controls"));
		View controlEditor = settingRow("GP",
				tr("Control editor", "Editor de controles"),
				tr("Move, resize or hide controls for each console and orientation", "Mueve, escala u oculta controles por consola y orientacion"),
				tr("Open", "Abrir"),
				"settings.row.control-editor");
		controlEditor.setOnClickListener(v -> showControlLayoutEditor());
		gamepadFocusable(controlEditor);
		root.addView(controlEditor);
		root.addView(settingSection(tr("PHYSICAL GAMEPAD", "MANDO FISICO"), "settings.section.physical-gamepad"));
		View mapping = settingRow("GP",
				tr("Button mapping", "Asignacion de botones"),
				tr("Assign buttons and save controller profiles", "Asigna botones y guarda perfiles de mando"),
				tr("View", "Ver"),
				"settings.row.controls");
		// Opens a full page that replaces the settings content, not a dialog; its back button
		// returns here through showSettings.
		mapping.setOnClickListener(v -> showControlsSettings());
		gamepadFocusable(mapping);
		root.addView(mapping);
		View gamepad = settingRow("BT",
				tr("Gamepad", "Mando"),
				tr("Check buttons, D-pad and analog sticks", "Comprueba botones, cruceta y sticks analogicos"),
				gamepadStatusLabel(),
				"settings.row.gamepad-test");
		gamepad.setOnClickListener(v -> showGamepadSettings());
		gamepadFocusable(gamepad);
		root.addView(gamepad);
		return AndroidSettingsBodyChrome.build(this, root);
	}

	/**
	 * Creates the controls module on first use and reuses the same instance afterwards. It is
	 * backed by the same activity preferences that the rest of this file reads and writes.
	 */
	EmulationControlsModule controlsModule() {
		if (emulationControlsModule == null) {
			emulationControlsModule = new EmulationControlsModule(this, getPreferences(MODE_PRIVATE));
		}
		return emulationControlsModule;
	}

	/**
	 * Edits the layout of the running system; when activeSystem is null or NONE, the Game Boy
	 * layout is opened instead. The callback only shows a status message after the editor saves.
	 */
	void showControlLayoutEditor() {
		String system = activeSystem != null && activeSystem != ActiveSystem.NONE
				? activeSystem.name()
				: ActiveSystem.GAME_BOY.name();
		controlsModule().showEditor(system, () -> showStatus(tr("Control layout saved", "Diseno de controles guardado")));
	}

	// ── BIOS tab ─────────────────────────────────────────────────────────────

	View biosSettingsContent() {
		// Two switch rows write the 3DS renderer preferences as soon as they are toggled, and an
		// import row starts the system-file request. These are followed by one read-only row for
		// each system file type that is currently installed.
		LinearLayout root = vertical();
		root.addView(settingSection("NINTENDO 3DS", "settings.section.n3ds-bios"));
		root.addView(settingSwitchRow("3DS",
				tr("Experimental multicore renderer", "Render multinucleo experimental"),
				tr("Render compatible graphics with three CPU workers; unsupported draws stay serial",
						"Renderiza graficos compatibles con tres hilos; los dibujos no compatibles siguen en serie"),
				N3dsPerformancePreferences.multicoreRenderEnabled(this),
				"settings.row.n3ds-multicore-render",
				(button, isOn) -> N3dsPerformancePreferences.setMulticoreRenderEnabled(this, isOn)));
		root.addView(settingSwitchRow("3DS",
				tr("Experimental Vulkan renderer", "Renderer Vulkan experimental"),
				tr("Uses the GPU for compatible PICA draws; restart the game after changing it",
						"Usa la GPU para dibujos PICA compatibles; reinicia el juego tras cambiarlo"),
				N3dsPerformancePreferences.vulkanRenderEnabled(this),
				"settings.row.n3ds-vulkan-render",
				(button, isOn) -> N3dsPerformancePreferences.setVulkanRenderEnabled(this, isOn)));
		View installSystemFiles = settingRow("+",
				tr("Add 3DS system files", "Anadir archivos de sistema 3DS"),
				tr("Choose BOOT9, BOOT11, AES keys and optional support files",
						"Selecciona BOOT9, BOOT11, claves AES y archivos opcionales"),
				tr("Add", "Anadir"),
				"settings.row.n3ds-system-files-import");
		installSystemFiles.setOnClickListener(v -> requestN3dsSystemFiles());
		gamepadFocusable(installSystemFiles);
		root.addView(installSystemFiles);
		// Types that are not installed are skipped, so the list shows only files that are present.
		// Each row's tag is built from the type's storageName, which keeps tags distinct as long
		// as storage names are.
		for (N3dsSystemFilesManager.Type type : N3dsSystemFilesManager.Type.values()) {
			if (!N3dsSystemFilesManager.isInstalled(this, type)) continue;
			root.addView(settingRow("3DS", type.label,
					tr(type.required ? "Required" : "Optional", type.required ? "Obligatorio" : "Opcional"),
					tr("Installed", "Instalado"),
					"settings.row.n3ds-system-file-" + type.storageName));
		}
		return AndroidSettingsBodyChrome.build(this, root);
	}

	// ── General tab ──────────────────────────────────────────────────────────

	@Override
	View settingsContent() {
		// With uiLanguage set, every label goes through tr(). When it is null, the second branch
		// below builds the same sections with fixed Spanish text and no language row.
		if (uiLanguage != null) {
			LinearLayout root = vertical();
		root.addView(settingSection(tr("APPEARANCE", "APARIENCIA"), "settings.section.appearance"));
		View theme = settingRow("TH", tr("Theme", "Tema"), themeModeSubtitle(), themeModeLabel(), "settings.row.theme");
		theme.setOnClickListener(v -> showThemeModeSelector());
		gamepadFocusable(theme);
		root.addView(theme);
		// Clicking toggles between the two languages through toggleLanguage; the value text is not
		// passed through tr() because each language name is shown in its own language.
		View language = settingRow("langButton", tr("Language", "Idioma"), tr("Interface language", "Idioma de la interfaz"), uiLanguage == UiLanguage.EN ? "English" : "Español", "settings.row.language");
		language.setOnClickListener(v -> toggleLanguage());
		gamepadFocusable(language);
		root.addView(language);
		root.addView(settingSection(tr("EMULATION", "EMULACIÓN"), "settings.section.emulation"));
		// The value reflects autoSaveEnabled at build time; toggleAutoSave flips it and then
		// relabels this row through refreshSettingsData.
		View autosaves = settingRow("A", tr("Auto saves", "Autoguardados"), tr("Autosave is overwritten every minute while playing", "Autoguardado se sobrescribe cada minuto jugando"), autoSaveEnabled ? tr("Yes", "Sí") : "No", "settings.row.autosaves");
		autosaves.setOnClickListener(v -> toggleAutoSave());
		gamepadFocusable(autosaves);
		root.addView(autosaves);
		addTranslationSettings(root);
		root.addView(settingSection("NELKANO", "settings.section.nelkano"));
		// Both login flags are read at build time for the labels. The click handler reads the
		// login state again, because the row can be relabelled in place.
		boolean loginIsTemporary = shouldShowStartupNelkanoLogin();
		boolean loginSaved = hasNelkanoAccount();
		// Shows "Login" when a startup login would still be offered, and "Close session"
		// otherwise.
		View nelkano = settingRow("N", tr("Nelkano account", "Cuenta Nelkano"), nelkanoAccountStatus(), loginIsTemporary ? tr("Login", "Login") : tr("Close session", "Cerrar sesión"), "settings.row.nelkano");
		nelkano.setOnClickListener(v -> {
			if (shouldShowStartupNelkanoLogin()) showNelkanoLoginDialog();
			else logoutNelkanoAccount();
		});
		gamepadFocusable(nelkano);
		root.addView(nelkano);
		root.addView(settingSection("DRIVE / SYNC", "settings.section.drive"));
		// A null or empty googleDriveFolderId counts as not connected. The same test picks the
		// labels of the login, upload and download rows and the action of this row's click.
		View googleAuth = settingRow("G", "Google Drive", googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? tr("OAuth not connected", "Sin login OAuth") : tr("OAuth connected", "OAuth conectado"), googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? tr("Login", "Login") : tr("Close session", "Cerrar sesión"), "settings.row.google-login");
		googleAuth.setOnClickListener(v -> {
			if (googleDriveFolderId == null || googleDriveFolderId.isEmpty()) connectGoogleDrive();
			else logoutGoogleDrive();
		});
		gamepadFocusable(googleAuth);
		root.addView(googleAuth);
		View googleUpload = settingRow("GU", tr("Upload all to Google Drive", "Subir todo a Google Drive"), tr("Drive API · Nelkano Sync folder", "Drive API · carpeta Nelkano Sync"), googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? tr("No login", "Sin login") : tr("Connected", "Conectado"), "settings.row.google-upload");
		googleUpload.setOnClickListener(v -> uploadToGoogleDrive());
		gamepadFocusable(googleUpload);
		root.addView(googleUpload);
		View googleDownload = settingRow("GD", tr("Download all from Google Drive", "Bajar todo de Google Drive"), tr("Drive API · import from Nelkano Sync", "Drive API · importa desde Nelkano Sync"), googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? tr("No login", "Sin login") : tr("Connected", "Conectado"), "settings.row.google-download");
		googleDownload.setOnClickListener(v -> downloadFromGoogleDrive());
		gamepadFocusable(googleDownload);
		root.addView(googleDownload);
		// Delete has no connected state in its label, so its text is the same whether or not Drive
		// is connected.
		View googleDelete = settingRow("DEL", tr("Delete cloud data", "Eliminar datos en la nube"), tr("Deletes only Nelkano Sync in Drive; local data is kept", "Borra solo Nelkano Sync en Drive; local se conserva"), tr("Delete", "Eliminar"), "settings.row.google-delete");
		googleDelete.setOnClickListener(v -> deleteGoogleDriveCloudData());
		gamepadFocusable(googleDelete);
		root.addView(googleDelete);
		View googleLog = settingRow("LOG", tr("Drive Log", "Log de Drive"), tr("Errors of Drive sync", "Errores de la sync de Drive"), tr("View", "Ver"), "settings.row.google-log");
		googleLog.setOnClickListener(v -> showDriveErrorLog());
		// The log row's visibility is set only here. applyDriveSettingsVisibility does not include
		// its tag, so a later refresh leaves it as built.
		googleLog.setVisibility(loginSaved ? View.VISIBLE : View.GONE);
		root.addView(gamepadFocusable(googleLog));
		// Runs on the local root rather than content because this tree is not attached yet;
		// showSettings adds it to content only after settingsTabbedContent returns.
		applyDriveSettingsVisibilityOnRoot(root, loginSaved);
		// Module rows come last, after the Drive section, in the order the module registry returns
		// them.
		addModuleSettingsContributions(root);
		return AndroidSettingsBodyChrome.build(this, root);
		}
		// Fallback when uiLanguage is null: the same rows with fixed Spanish labels, minus the
		// language row.
		LinearLayout root = vertical();
		root.addView(settingSection("APARIENCIA", "settings.section.appearance"));
		View theme = settingRow("TH", "Tema", themeModeSubtitle(), themeModeLabel(), "settings.row.theme");
		theme.setOnClickListener(v -> showThemeModeSelector());
		gamepadFocusable(theme);
		root.addView(theme);
		root.addView(settingSection("EMULACIÓN", "settings.section.emulation"));
		View autosaves = settingRow("A", "Autoguardados", "Autoguardado se sobrescribe cada minuto jugando", autoSaveEnabled ? "Sí" : "No", "settings.row.autosaves");
		autosaves.setOnClickListener(v -> toggleAutoSave());
		gamepadFocusable(autosaves);
		root.addView(autosaves);
		addTranslationSettings(root);
		root.addView(settingSection("NELKANO", "settings.section.nelkano"));
		boolean loginIsTemporary = shouldShowStartupNelkanoLogin();
		boolean loginSaved = hasNelkanoAccount();
		View nelkano = settingRow("N", "Cuenta Nelkano", nelkanoAccountStatus(), loginIsTemporary ? "Login" : "Cerrar sesión", "settings.row.nelkano");
		nelkano.setOnClickListener(v -> {
			if (shouldShowStartupNelkanoLogin()) showNelkanoLoginDialog();
			else logoutNelkanoAccount();
		});
		gamepadFocusable(nelkano);
		root.addView(nelkano);
		root.addView(settingSection("DRIVE / SYNC", "settings.section.drive"));
		View googleAuth = settingRow("G", "Google Drive", googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? "Sin login OAuth" : "OAuth conectado", googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? "Login" : "Cerrar sesión", "settings.row.google-login");
		googleAuth.setOnClickListener(v -> {
			if (googleDriveFolderId == null || googleDriveFolderId.isEmpty()) connectGoogleDrive();
			else logoutGoogleDrive();
		});
		gamepadFocusable(googleAuth);
		root.addView(googleAuth);
		View googleUpload = settingRow("GU", "Subir todo a Google Drive", "Drive API · carpeta Nelkano Sync", googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? "Sin login" : "Conectado", "settings.row.google-upload");
		googleUpload.setOnClickListener(v -> uploadToGoogleDrive());
		gamepadFocusable(googleUpload);
		root.addView(googleUpload);
		View googleDownload = settingRow("GD", "Bajar todo de Google Drive", "Drive API · importa desde Nelkano Sync", googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? "Sin login" : "Conectado", "settings.row.google-download");
		googleDownload.setOnClickListener(v -> downloadFromGoogleDrive());
		gamepadFocusable(googleDownload);
		root.addView(googleDownload);
		View googleDelete = settingRow("DEL", "Eliminar datos en la nube", "Borra solo Nelkano Sync en Drive; local se conserva", "Eliminar", "settings.row.google-delete");
		googleDelete.setOnClickListener(v -> deleteGoogleDriveCloudData());
		gamepadFocusable(googleDelete);
		root.addView(googleDelete);
		View googleLog = settingRow("LOG", "Log de Drive", "Errores de la sync de Drive", "Ver", "settings.row.google-log");
		googleLog.setOnClickListener(v -> showDriveErrorLog());
		googleLog.setVisibility(loginSaved ? View.VISIBLE : View.GONE);
		root.addView(gamepadFocusable(googleLog));
		applyDriveSettingsVisibilityOnRoot(root, loginSaved);
		addModuleSettingsContributions(root);
		return AndroidSettingsBodyChrome.build(this, root);
	}

	/**
	 * The dialog receives tr as its text function and refreshSettingsData as a callback, so the
	 * status value of this row is rewritten after the dialog changes the stored key.
	 */
	void addTranslationSettings(LinearLayout root) {
		root.addView(settingSection(tr("TRANSLATION", "TRADUCCIÓN"), "settings.section.translation"));
		View translationApi = settingRow("langButton", "OpenAI · ChatGPT", tr("API key for translation", "Clave API para traducción"), translationApiStatus(), "settings.row.translation-api");
		translationApi.setOnClickListener(v -> TranslationSettingsDialog.show(this, this::tr, this::refreshSettingsData));
		gamepadFocusable(translationApi);
		root.addView(translationApi);
	}

	/**
	 * Builds a new credentials reader on each call, so the label always reflects what is stored at
	 * that moment rather than a cached state.
	 */
	String translationApiStatus() {
		return new OpenAiCredentials(this).isConfigured() ? tr("Saved", "Guardada") : tr("Set up", "Configurar");
	}

	/**
	 * Adds rows contributed by optional modules that implement SettingsContribution.
	 * The host does not know any module-specific ids; it only consumes the interface.
	 */
	void addModuleSettingsContributions(LinearLayout root) {
		// Holds the last section header that was emitted. Consecutive contributions with the same
		// section share one header, while a section that comes back later gets a new one: sections
		// A, A, B, A produce the headers A, B, A.
		String currentSection = null;
		for (SettingsContribution contribution : NelkanoApplication.modules(this).settingsContributions()) {
			if (contribution == null) continue;
			// A null or empty section falls into the shared "MODULES" group, under whichever
			// language tr() selects.
			String section = contribution.section == null || contribution.section.isEmpty() ? tr("MODULES", "MODULOS") : contribution.section;
			if (!section.equals(currentSection)) {
				// The header tag uses the id of the first contribution in each run, so it stays
				// unique as long as contribution ids are unique.
				root.addView(settingSection(section, "settings.section.module." + contribution.id));
				currentSection = section;
			}
			// contribution.value is read once here; the row keeps that text until the page is
			// rebuilt, because refreshSettingsData has no module tags to update.
			View row = settingRow(contribution.iconLabel,
					contribution.title,
					contribution.subtitle,
					contribution.value(this),
					"settings.row.module." + contribution.id);
			row.setOnClickListener(v -> contribution.perform(this));
			gamepadFocusable(row);
			root.addView(row);
		}
	}

	/**
	 * Opens a test dialog with fixed help rows, a live text line, a visual pad preview and
	 * on-screen buttons that simulate presses. gamepadTestValue points at the live text only while
	 * the dialog exists; the cleanup passed to attachGamepadDialog sets it back to null on
	 * dismiss.
	 */
	@Override
	void showGamepadSettings() {
		if (uiLanguage != null) {
			AndroidSettingsDialogChrome.DialogView dialog = AndroidSettingsDialogChrome.build(this, titleText(tr("Bluetooth Gamepad", "Mando Bluetooth")));
			LinearLayout panel = dialog.panel;
			panel.addView(settingRow("BT", tr("Bluetooth Gamepad", "Mando Bluetooth"), tr("Android Gamepad, Joystick and D-pad", "Android Gamepad, Joystick y D-pad"), gamepadStatusLabel()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
			panel.addView(settingRow("DP", tr("Movement", "Movimiento"), tr("D-pad or left stick = movement", "D-pad o stick izquierdo = movimiento"), ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
			panel.addView(settingRow("AB", tr("Buttons", "Botones"), tr("A/B = A/B buttons", "A/B = botones A/B"), ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
			panel.addView(settingRow("ST", "Start / Select", tr("Start = Start · Select = Select", "Start = Start · Select = Select"), ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
			panel.addView(settingRow("LR", "L / R", tr("Triggers = L/R", "Triggers = L/R"), ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
			panel.addView(settingRow("FS", tr("Fullscreen", "Pantalla completa"), tr("Press Home or move the stick", "Pulsa Home o mueve el stick"), ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
			gamepadTestValue = mutedText(tr("No input detected", "Sin entrada detectada"));
			panel.addView(gamepadTestValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(30)));
			panel.addView(simulatedGamepadPad(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(128)));
			panel.addView(simulatedGamepadButtons(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
			attachGamepadDialog(dialog.dialog, dialog.scroll, () -> gamepadTestValue = null);
			AndroidSettingsDialogChrome.show(this, dialog.dialog);
			return;
		}
		// Fallback when uiLanguage is null: the same dialog with fixed Spanish labels.
		AndroidSettingsDialogChrome.DialogView dialog = AndroidSettingsDialogChrome.build(this, titleText("Mando Bluetooth"));
		LinearLayout panel = dialog.panel;
		panel.addView(settingRow("BT", "Mando Bluetooth", "Android Gamepad, Joystick y D-pad", gamepadStatusLabel()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
		panel.addView(settingRow("DP", "Movimiento", "D-pad o stick izquierdo = movimiento", ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
		panel.addView(settingRow("AB", "Botones", "A/B = botones A/B", ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
		panel.addView(settingRow("ST", "Start / Select", "Start = Start · Select = Select", ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
		panel.addView(settingRow("FS", "Pantalla completa", "Pulsa Home o mueve el stick", ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76)));
		gamepadTestValue = mutedText("Sin entrada detectada");
		panel.addView(gamepadTestValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(30)));
		panel.addView(simulatedGamepadPad(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(128)));
		panel.addView(simulatedGamepadButtons(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
		attachGamepadDialog(dialog.dialog, dialog.scroll, () -> gamepadTestValue = null);
		AndroidSettingsDialogChrome.show(this, dialog.dialog);
	}

	/**
	 * Replaces the settings content with the mapping editor: a back bar, one tab per emulated
	 * system, and the mapping panel for the selected system. The stored "gamepad-mapping-system"
	 * key is read with the current key as its default and resolved through
	 * AndroidGamepadMappingSystems.system before it is matched.
	 */
	@Override
	void showControlsSettings() {
		stopLoop();
		currentPage = UiPage.SETTINGS;
		controlsSettingsPageVisible = true;
		captureGamepadButton = -1;
		refreshGamepadMappingUi = null;
		resetUiGamepadState();
		content.removeAllViews();
		LinearLayout page = vertical();
		page.setBackgroundColor(DesignTokens.COLOR_SURFACE);
		LinearLayout top = horizontal();
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.setPadding(dp(16), 0, dp(24), 0);
		// Going back calls showSettings, which clears controlsSettingsPageVisible again and
		// rebuilds the tab that was open.
		View back = iconButton(R.drawable.ic_player_back, v -> showSettings());
		gamepadFocusable(back);
		top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
		TextView screenTitle = titleText(tr("Controls", "Controles"));
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		titleParams.setMargins(dp(12), 0, 0, 0);
		top.addView(screenTitle, titleParams);
		page.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(62)));
		UiPrimitives.divider(this, page);
		LinearLayout body = vertical();
		body.addView(settingSection(tr("EMULATOR", "EMULADOR")));
		List<AndroidGamepadMappingSystems.SystemOption> systems = AndroidGamepadMappingSystems.systems();
		String selectedKey = AndroidGamepadMappingSystems.system(getPreferences(MODE_PRIVATE).getString("gamepad-mapping-system", gamepadMappingSystemKey)).key;
		int selectedIndex = 0;
		// Finds the index of the resolved key; if no option matches, the first system stays
		// selected, and if keys repeat, the last match wins.
		for (int i = 0; i < systems.size(); i++) {
			if (systems.get(i).key.equals(selectedKey)) selectedIndex = i;
		}
		HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
		tabsScroll.setHorizontalScrollBarEnabled(false);
		LinearLayout systemTabs = horizontal();
		systemTabs.setGravity(Gravity.CENTER_VERTICAL);
		tabsScroll.addView(systemTabs, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		body.addView(tabsScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
		body.addView(settingSection(tr("BUTTON ASSIGNMENT", "ASIGNACION DE BOTONES")));
		LinearLayout mappingSection = vertical();
		body.addView(mappingSection, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		AndroidGamepadMappingSystems.SystemOption active = systems.get(selectedIndex);
		// The key must be set before the tabs are rendered, because renderGamepadSystemTabs marks
		// a tab as selected by comparing it with gamepadMappingSystemKey.
		gamepadMappingSystemKey = active.key;
		// Rendering the rows also installs refreshGamepadMappingUi for the new panel, replacing
		// the null stored at the top of this method.
		renderGamepadMappingRows(mappingSection, active);
		renderGamepadSystemTabs(systemTabs, systems, mappingSection);
		page.addView(AndroidSettingsBodyChrome.build(this, body), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		page.setTag("settings.controls.page");
		content.addView(page);
		setPageHeadingText(tr("Controls", "Controles"));
		updateNav();
		focusFirstGamepadAfterLayout();
	}

	/**
	 * Rebuilds every tab chip from scratch. Clicking a chip stores and persists the new key,
	 * clears any pending capture, renders that system's rows, and then rebuilds the chips so that
	 * the selection highlight moves. Clicking the chip that is already selected returns at once.
	 */
	void renderGamepadSystemTabs(LinearLayout tabs, List<AndroidGamepadMappingSystems.SystemOption> systems, LinearLayout mappingSection) {
		tabs.removeAllViews();
		for (AndroidGamepadMappingSystems.SystemOption option : systems) {
			boolean selected = option.key.equals(gamepadMappingSystemKey);
			TextView tab = text(option.shortLabel, selected ? Color.WHITE : DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(dp(12), 0, dp(12), 0);
			tab.setBackground(selected ? DesignTokens.fill(this, DesignTokens.COLOR_PRIMARY, 18) : DesignTokens.stroke(this, DesignTokens.COLOR_CARD_BG, 18, DesignTokens.COLOR_BORDER));
			tab.setOnClickListener(v -> {
				if (option.key.equals(gamepadMappingSystemKey)) return;
				gamepadMappingSystemKey = option.key;
				getPreferences(MODE_PRIVATE).edit().putString("gamepad-mapping-system", option.key).apply();
				captureGamepadButton = -1;
				renderGamepadMappingRows(mappingSection, option);
				renderGamepadSystemTabs(tabs, systems, mappingSection);
			});
			gamepadFocusable(tab);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(32));
			params.setMargins(dp(3), dp(4), dp(3), dp(4));
			tabs.addView(tab, params);
		}
	}

	/**
	 * Empties the container and builds a fresh mapping panel for the system's targets.
	 * refreshGamepadMappingUi captures that panel, its labels, targets and callbacks, so later
	 * refreshes repopulate the same panel in place instead of rebuilding the container.
	 */
	void renderGamepadMappingRows(LinearLayout container, AndroidGamepadMappingSystems.SystemOption system) {
		container.removeAllViews();
		AndroidGamepadMappingPanel.Labels labels = new AndroidGamepadMappingPanel.Labels(
				tr("Save profile", "Guardar configuración"),
				tr("Load profile", "Cargar configuración"),
				tr("Restore defaults", "Restaurar valores por defecto"));
		AndroidGamepadMappingPanel.Callbacks callbacks = gamepadMappingCallbacks();
		LinearLayout panel = AndroidGamepadMappingPanel.build(this, labels, system.targets, callbacks);
		refreshGamepadMappingUi = () -> AndroidGamepadMappingPanel.populate(this, panel, labels, system.targets, callbacks);
		container.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adapter that lets the shared mapping panel create its buttons and rows and run profile
	 * actions through this activity's methods.
	 */
	AndroidGamepadMappingPanel.Callbacks gamepadMappingCallbacks() {
		return new AndroidGamepadMappingPanel.Callbacks() {
			@Override public View actionButton(String label, View.OnClickListener listener) {
				return MainActivitySettingsPage.this.pillAction(label, listener);
			}
			@Override public View mappingRow(AndroidGamepadMappingSystems.Target target) {
				return MainActivitySettingsPage.this.mappingRow(target);
			}
			@Override public void saveProfile() {
				MainActivitySettingsPage.this.saveAndroidGamepadProfile();
			}
			@Override public void loadProfile() {
				MainActivitySettingsPage.this.loadAndroidGamepadProfile();
			}
			// After restoring, any pending capture is cleared and the panel is repopulated, if one
			// is on screen, so the rows show the default values.
			@Override public void restoreDefaults() {
				MainActivitySettingsPage.this.resetControlsToDefaults();
				MainActivitySettingsPage.this.captureGamepadButton = -1;
				if (MainActivitySettingsPage.this.refreshGamepadMappingUi != null) MainActivitySettingsPage.this.refreshGamepadMappingUi.run();
			}
		};
	}

	/**
	 * Besides clearing the gamepad map, this turns stretch-to-fill off in both the field and the
	 * "player-display-stretch-to-fill" preference, and applies it at once when a player display
	 * exists.
	 */
	void resetControlsToDefaults() {
		playerDisplayStretchToFill = false;
		getPreferences(MODE_PRIVATE).edit().putBoolean("player-display-stretch-to-fill", false).apply();
		if (display != null) display.setStretchToFill(playerDisplayStretchToFill);
		resetAndroidGamepadMap();
		showStatus(tr("Controls restored to defaults", "Controles restaurados a valores por defecto"));
	}

	/**
	 * Removes the children at the listed indices, highest first, so that each removal leaves the
	 * lower indices unchanged. Indices past the end are skipped: with 10 children, 12, 11 and 10
	 * are skipped, then 9, 7, 6, 5, 4 and 3 are removed in turn, leaving 4 children.
	 */
	@Override
	void trimGamepadSettingsPanel(LinearLayout panel) {
		for (int index : new int[]{12, 11, 10, 9, 7, 6, 5, 4, 3}) {
			if (panel.getChildCount() > index) panel.removeViewAt(index);
		}
	}

	/**
	 * Clicking a row stores its button in captureGamepadButton, shows a waiting message with the
	 * action name, and repopulates the panel so the rows are redrawn while the capture is pending.
	 */
	View mappingRow(AndroidGamepadMappingSystems.Target target) {
		final int button = target.button;
		final String actionLabel = mappingTargetLabel(target);
		View row = settingRow(target.icon, actionLabel, mappingSubtitle(button), mappingValue(button));
		row.setOnClickListener(v -> {
			captureGamepadButton = button;
			updateGamepadTestValue(tr("Waiting for input for ", "Esperando entrada para ") + actionLabel);
			if (refreshGamepadMappingUi != null) refreshGamepadMappingUi.run();
		});
		gamepadFocusable(row);
		return row;
	}

	/**
	 * Translates only the five Spanish labels listed here; any other target label is returned
	 * unchanged in both languages.
	 */
	String mappingTargetLabel(AndroidGamepadMappingSystems.Target target) {
		if ("Arriba".equals(target.label)) return tr("Up", "Arriba");
		if ("Abajo".equals(target.label)) return tr("Down", "Abajo");
		if ("Izquierda".equals(target.label)) return tr("Left", "Izquierda");
		if ("Derecha".equals(target.label)) return tr("Right", "Derecha");
		if ("Pantalla completa".equals(target.label)) return tr("Fullscreen", "Pantalla completa");
		return target.label;
	}

	/**
	 * The four directional buttons share the "DP" icon and the home button uses "FS"; every other
	 * button shows its own name.
	 */
	@Override
	String mappingIcon(int button) {
		if (button == GBA_BUTTON_UP || button == GBA_BUTTON_DOWN || button == GBA_BUTTON_LEFT || button == GBA_BUTTON_RIGHT) return "DP";
		if (button == GAMEPAD_BUTTON_HOME) return "FS";
		return buttonName(button);
	}

	/**
	 * Uses the label of the first target in the current mapping system whose button matches. A
	 * button outside that system falls back to "Fullscreen" for home, or to its raw button name.
	 */
	@Override
	String mappingTitle(int button) {
		for (AndroidGamepadMappingSystems.Target target : AndroidGamepadMappingSystems.system(gamepadMappingSystemKey).targets) {
			if (target.button == button) return mappingTargetLabel(target);
		}
		if (button == GAMEPAD_BUTTON_HOME) return tr("Fullscreen", "Pantalla completa");
		return buttonName(button);
	}

	/**
	 * The subtitle does not depend on the button, so every row shows the same "Tap to remap" hint.
	 */
	@Override
	String mappingSubtitle(int button) {
		mutedText(tr("Press the physical button or direction now", "Pulsa ahora el botón o dirección física"));
		return tr("Tap to remap", "Toca para reasignar");
	}

	/**
	 * A missing or empty token means no custom binding, and the row shows "Auto".
	 */
	@Override
	String mappingValue(int button) {
		String token = androidGamepadMap.get(button);
		return token == null || token.isEmpty() ? tr("Auto", "Auto") : androidGamepadTokenLabel(token);
	}

	/**
	 * Turns stored binding tokens into short labels. "KEY:96" becomes "BUTTON_A" through
	 * keyCodeToString with the "KEYCODE_" prefix removed. "AXIS:0:POS" becomes "X +", and any
	 * third part other than "POS" gives "-". Malformed numbers, or axis tokens that do not have
	 * exactly three parts, fall through and return the raw token.
	 */
	@Override
	String androidGamepadTokenLabel(String token) {
		if (token.startsWith("KEY:")) {
			try {
				return KeyEvent.keyCodeToString(Integer.parseInt(token.substring(4))).replace("KEYCODE_", "");
			} catch (Exception ignored) {
			}
		}
		if (token.startsWith("AXIS:")) {
			String[] parts = token.split(":");
			if (parts.length == 3) {
				try {
					return axisName(Integer.parseInt(parts[1])) + " " + ("POS".equals(parts[2]) ? "+" : "-");
				} catch (Exception ignored) {
				}
			}
		}
		return token;
	}

	/**
	 * Names the stick, hat and trigger axes that gamepads commonly report; any other axis is shown
	 * as "Axis " followed by its number.
	 */
	@Override
	String axisName(int axis) {
		if (axis == MotionEvent.AXIS_X) return "X";
		if (axis == MotionEvent.AXIS_Y) return "Y";
		if (axis == MotionEvent.AXIS_HAT_X) return "HAT X";
		if (axis == MotionEvent.AXIS_HAT_Y) return "HAT Y";
		if (axis == MotionEvent.AXIS_RX) return "RX";
		if (axis == MotionEvent.AXIS_RY) return "RY";
		if (axis == MotionEvent.AXIS_Z) return "Z";
		if (axis == MotionEvent.AXIS_RZ) return "RZ";
		return "Axis " + axis;
	}

	/**
	 * Routes gamepad keys and motion into a dialog and keeps the shared dialog stack in order. On
	 * show, the dialog is pushed unless it is already on top, so showing it again does not stack
	 * it twice. On dismiss it is popped; if a dialog below it is still showing, focus returns
	 * there, and otherwise the mapping capture and refresh hook are cleared as well. The cleanup
	 * runs last, after the stack has been updated.
	 */
	@Override
	void attachGamepadDialog(Dialog dialog, View content, Runnable cleanup) {
		dialog.setOnKeyListener((d, keyCode, event) -> handleGamepadKeyEvent(event));
		// Lets the scroll content hold focus in touch mode, since Android sends joystick motion
		// events to the focused view.
		content.setFocusableInTouchMode(true);
		content.setOnGenericMotionListener((v, event) -> handleGamepadMotionEvent(event));
		GamepadDialogEntry entry = new GamepadDialogEntry(dialog, content, cleanup);
		dialog.setOnShowListener(d -> {
			if (topGamepadDialog() != dialog) {
				gamepadDialogStack.addLast(entry);
			}
			Window window = dialog.getWindow();
			if (window != null) {
				// The decor view also listens, so motion is handled when focus sits outside the
				// scroll content.
				window.getDecorView().setOnGenericMotionListener((v, event) -> handleGamepadMotionEvent(event));
			}
			resetUiGamepadState();
			focusFirstGamepadAfterLayout();
		});
		dialog.setOnDismissListener(d -> {
			popGamepadDialogEntry(dialog);
			if (!gamepadDialogStack.isEmpty() && topGamepadDialog().isShowing()) {
				resetUiGamepadState();
				focusFirstGamepadAfterLayout();
			} else {
				captureGamepadButton = -1;
				refreshGamepadMappingUi = null;
				resetUiGamepadState();
				focusFirstGamepadAfterLayout();
			}
			if (cleanup != null) cleanup.run();
		});
	}

	/**
	 * The preview and the simulated buttons are built by AndroidGamepadPreview; only the button
	 * factory here ties them to this activity.
	 */
	View simulatedGamepadPad() {
		return AndroidGamepadPreview.pad(this, tr("Visual gamepad preview", "Vista previa visual del mando"));
	}

	View simulatedGamepadButtons() {
		return AndroidGamepadPreview.buttons(this, this::simButton);
	}

	/**
	 * On-screen buttons that feed the same path as a physical gamepad: ACTION_DOWN presses the
	 * button, while up, pointer-up and cancel release it, each also updating the test line. Every
	 * event is consumed, because returning true for ACTION_DOWN is what keeps the rest of the
	 * gesture coming to this view.
	 */
	TextView simButton(String label, int button) {
		TextView b = controlButton(label);
		b.setOnTouchListener((v, e) -> {
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
				updateGamepadTestValue(tr(buttonName(button) + " simulated press", buttonName(button) + " simulado pulsado"));
				applyExternalGamepadButton(button, true);
				v.setPressed(true);
				return true;
			}
			if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_POINTER_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				updateGamepadTestValue(tr(buttonName(button) + " simulated release", buttonName(button) + " simulado soltado"));
				applyExternalGamepadButton(button, false);
				v.setPressed(false);
				return true;
			}
			return true;
		});
		return b;
	}

	/**
	 * Reports "Yes" if any non-virtual input device carries the complete gamepad or joystick
	 * source bits. The full mask is compared because SOURCE_GAMEPAD (0x401) shares its class bit
	 * with SOURCE_KEYBOARD (0x101); a keyboard masks to 0x1, not 0x401, so it does not count.
	 */
	@Override
	String gamepadStatusLabel() {
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			if (device == null || device.isVirtual()) continue;
			int sources = device.getSources();
			if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
					(sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) return tr("Yes", "Sí");
		}
		return tr("No", "No");
	}

	/**
	 * Flips auto-save, stores it under "auto-save-enabled", and then relabels the settings rows if
	 * that page is open.
	 */
	@Override
	void toggleAutoSave() {
		autoSaveEnabled = !autoSaveEnabled;
		getPreferences(MODE_PRIVATE).edit().putBoolean("auto-save-enabled", autoSaveEnabled).apply();
		refreshSettingsScreenOrOpen();
	}

	/**
	 * Runs on the UI thread and refreshes only while the settings page is current; on any other
	 * page it does nothing.
	 */
	@Override
	void refreshSettingsScreenOrOpen() {
		runOnUiThread(() -> {
			if (currentPage == UiPage.SETTINGS) refreshSettingsData();
		});
	}

	/**
	 * Sections built without a tag cannot be found by refreshSettingsData, so their text stays as
	 * built.
	 */
	TextView settingSection(String label) {
		return settingSection(label, null);
	}

	TextView settingSection(String label, String tag) {
		return AndroidSettingsRows.section(this, label, tag);
	}

	String themeModeSubtitle() {
		return tr("Theme mode", "Modo de tema");
	}

	/**
	 * A null themeMode is shown as DARK; the label is Spanish when the UI language is ES and
	 * English otherwise.
	 */
	String themeModeLabel() {
		return (themeMode == null ? DesignTokens.ThemeMode.DARK : themeMode).label(uiLanguage == UiLanguage.ES);
	}

	String themeModeLabel(DesignTokens.ThemeMode mode) {
		return (mode == null ? DesignTokens.ThemeMode.DARK : mode).label(uiLanguage == UiLanguage.ES);
	}

	String themeModeDescription(DesignTokens.ThemeMode mode) {
		return (mode == null ? DesignTokens.ThemeMode.DARK : mode).description(uiLanguage == UiLanguage.ES);
	}

	/**
	 * Compact dialog with one 72dp row per selectable mode and 8dp gaps between rows. It is
	 * registered with the gamepad dialog stack without a cleanup and shown with 520 as both size
	 * arguments.
	 */
	void showThemeModeSelector() {
		AndroidSettingsDialogChrome.DialogView dialog = AndroidSettingsDialogChrome.buildCompact(this, titleText(tr("Theme", "Tema")));
		LinearLayout panel = dialog.panel;
		for (DesignTokens.ThemeMode mode : DesignTokens.ThemeMode.selectableModes()) {
			View row = themeModeOptionRow(dialog.dialog, mode);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72));
			params.setMargins(0, 0, 0, dp(8));
			panel.addView(row, params);
		}
		attachGamepadDialog(dialog.dialog, dialog.scroll, null);
		AndroidSettingsDialogChrome.show(this, dialog.dialog, 520, 520);
	}

	/**
	 * A row is marked selected when its mode equals themeMode, with null treated as DARK, so
	 * exactly one of the selectable modes is highlighted when DARK is among them. Clicking
	 * dismisses the dialog and then applies the chosen mode.
	 */
	View themeModeOptionRow(Dialog dialog, DesignTokens.ThemeMode mode) {
		boolean selected = (themeMode == null ? DesignTokens.ThemeMode.DARK : themeMode) == mode;
		DesignTokens.ThemePalette palette = DesignTokens.paletteFor(mode);
		LinearLayout row = horizontal();
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(14), 0, dp(14), 0);
		row.setBackground(DesignTokens.stroke(this, selected ? DesignTokens.COLOR_CARD_SELECTED_BG : DesignTokens.COLOR_CARD_BG, 8, selected ? DesignTokens.COLOR_PRIMARY : DesignTokens.COLOR_BORDER));
		row.addView(themeModePreview(palette), new LinearLayout.LayoutParams(dp(48), dp(44)));
		LinearLayout labels = vertical();
		labels.setPadding(dp(14), 0, 0, 0);
		labels.addView(text(themeModeLabel(mode), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD));
		labels.addView(text(themeModeDescription(mode), DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_BOLD));
		row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		if (selected) row.addView(text(tr("Selected", "Activo"), DesignTokens.COLOR_PRIMARY, 13, DesignTokens.FONT_BOLD));
		row.setOnClickListener(v -> {
			dialog.dismiss();
			selectThemeMode(mode);
		});
		gamepadFocusable(row);
		return row;
	}

	/**
	 * Draws a pill (radius 999) in the palette's surface and border colours, holding one 10x26dp
	 * swatch with 1dp side margins for each preview colour.
	 */
	View themeModePreview(DesignTokens.ThemePalette palette) {
		LinearLayout preview = horizontal();
		preview.setGravity(Gravity.CENTER);
		preview.setPadding(dp(4), dp(4), dp(4), dp(4));
		preview.setBackground(DesignTokens.stroke(this, palette.surface, 999, palette.border));
		for (int color : palette.previewColors()) {
			View swatch = new View(this);
			swatch.setBackground(DesignTokens.fill(this, color, 999));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(10), dp(26));
			params.setMargins(dp(1), 0, dp(1), 0);
			preview.addView(swatch, params);
		}
		return preview;
	}

	/**
	 * Relabels the tagged General-tab sections and rows in place and shows or hides the Drive rows
	 * according to the account state. It returns at once before any content exists. Inside the
	 * UI-thread block the page is checked again, because a posted call can run after the user has
	 * left settings. Tags that are not on screen are skipped silently by the setters.
	 */
	@Override
	void refreshSettingsData() {
		if (content == null) return;
		runOnUiThread(() -> {
			if (currentPage != UiPage.SETTINGS) return;
			setPageHeadingText(tr("Settings", "Ajustes"));
			setSettingSectionText("settings.section.appearance", tr("APPEARANCE", "APARIENCIA"));
			setSettingSectionText("settings.section.emulation", tr("EMULATION", "EMULACIÓN"));
			setSettingSectionText("settings.section.translation", tr("TRANSLATION", "TRADUCCIÓN"));
			setSettingRowText("settings.row.translation-api", "OpenAI · ChatGPT", tr("API key for translation", "Clave API para traducción"), translationApiStatus());
			setSettingSectionText("settings.section.nelkano", "NELKANO");
			setSettingSectionText("settings.section.drive", "DRIVE / SYNC");
			boolean loginIsTemporary = shouldShowStartupNelkanoLogin();
			String language = uiLanguage == UiLanguage.EN ? "English" : "Español";
			setSettingRowText("settings.row.theme", tr("Theme", "Tema"), themeModeSubtitle(), themeModeLabel());
			setSettingRowText("settings.row.language", tr("Language", "Idioma"), tr("Interface language", "Idioma de la interfaz"), language);
			setSettingRowText("settings.row.controls", tr("Controls", "Controles"), tr("Gamepad mapping and fullscreen", "Mapeo de mando y pantalla completa"), tr("View", "Ver"));
			setSettingRowText("settings.row.autosaves", tr("Auto saves", "Autoguardados"), tr("Autosave is overwritten every minute while playing", "Autoguardado se sobrescribe cada minuto jugando"), autoSaveEnabled ? tr("Yes", "Sí") : "No");
			setSettingRowText("settings.row.nelkano", tr("Nelkano account", "Cuenta Nelkano"), nelkanoAccountStatus(), loginIsTemporary ? tr("Login", "Login") : tr("Close session", "Cerrar sesión"));
			applyDriveSettingsVisibility(hasNelkanoAccount());
			setSettingRowText("settings.row.google-login", "Google Drive", googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? tr("OAuth not connected", "Sin login OAuth") : tr("OAuth connected", "OAuth conectado"), googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? tr("Login", "Login") : tr("Close session", "Cerrar sesión"));
			setSettingRowText("settings.row.google-upload", tr("Upload all to Google Drive", "Subir todo a Google Drive"), tr("Drive API · Nelkano Sync folder", "Drive API · carpeta Nelkano Sync"), googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? tr("No login", "Sin login") : tr("Connected", "Conectado"));
			setSettingRowText("settings.row.google-download", tr("Download all from Google Drive", "Bajar todo de Google Drive"), tr("Drive API · import from Nelkano Sync", "Drive API · importa desde Nelkano Sync"), googleDriveFolderId == null || googleDriveFolderId.isEmpty() ? tr("No login", "Sin login") : tr("Connected", "Conectado"));
			setSettingRowText("settings.row.google-delete", tr("Delete cloud data", "Eliminar datos en la nube"), tr("Deletes only Nelkano Sync in Drive; local data is kept", "Borra solo Nelkano Sync en Drive; local se conserva"), tr("Delete", "Eliminar"));
		});
	}

	/**
	 * Looks the section up in the whole content tree under the key used for section and title
	 * text; it is a no-op when that section is not on screen.
	 */
	@Override
	void setSettingSectionText(String tag, String label) {
		TextView section = textViewForTag(tag, 2131755266);
		if (section != null) section.setText(label);
	}

	void applyDriveSettingsVisibility(boolean visible) {
		applyDriveSettingsVisibilityOnRoot(content, visible);
	}

	/**
	 * Shows or hides the Drive header and its four action rows together; the log row is left
	 * alone. It takes an explicit root so that it also works on a tree that is not attached to
	 * content yet.
	 */
	void applyDriveSettingsVisibilityOnRoot(View root, boolean visible) {
		setViewVisibility(findTaggedView(root, 2131755266, "settings.section.drive"), visible);
		setViewVisibility(findTaggedView(root, 2131755264, "settings.row.google-login"), visible);
		setViewVisibility(findTaggedView(root, 2131755264, "settings.row.google-upload"), visible);
		setViewVisibility(findTaggedView(root, 2131755264, "settings.row.google-download"), visible);
		setViewVisibility(findTaggedView(root, 2131755264, "settings.row.google-delete"), visible);
	}

	void setViewVisibility(View view, boolean visible) {
		if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Finds the row by its tag under the row key, then finds its title, subtitle and value views
	 * inside that row under three other keys that carry the same tag. Missing views are skipped,
	 * and a null value leaves the current value text unchanged.
	 */
	@Override
	void setSettingRowText(String tag, String title, String subtitle, String value) {
		View row = rowForSettingKey(tag);
		if (row == null) return;
		TextView titleView = textViewForTag(row, 2131755266, tag);
		TextView subtitleView = textViewForTag(row, 2131755267, tag);
		TextView valueView = textViewForTag(row, 2131755268, tag);
		if (titleView != null) titleView.setText(title);
		if (subtitleView != null) subtitleView.setText(subtitle);
		if (value != null && valueView != null) valueView.setText(value);
	}

	/**
	 * Searches the whole content tree; the (root, tagKey, tag) overload below restricts the search
	 * to one subtree.
	 */
	@Override
	TextView textViewForTag(String tag, int tagKey) {
		View found = findTaggedView(content, tagKey, tag);
		return found instanceof TextView ? (TextView) found : null;
	}

	@Override
	View rowForSettingKey(String tag) {
		return findTaggedView(content, 2131755264, tag);
	}

	@Override
	TextView textViewForTag(View root, int tagKey, String tag) {
		View found = findTaggedView(root, tagKey, tag);
		return found instanceof TextView ? (TextView) found : null;
	}

	@Override
	View findTaggedView(int tagKey, String tag) {
		return findTaggedView(content, tagKey, tag);
	}

	/**
	 * Depth-first, pre-order search that returns the first view whose tag under tagKey equals tag;
	 * a view is checked before its children. A null tag matches the first view that has no tag
	 * under that key, which is usually the root itself.
	 */
	@Override
	View findTaggedView(View view, int tagKey, String tag) {
		if (view == null) return null;
		Object value = view.getTag(tagKey);
		if (tag == null ? value == null : tag.equals(value)) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View found = findTaggedView(group.getChildAt(i), tagKey, tag);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Override
	void setPageHeadingText(String value) {
		TextView heading = textViewForTag("settings.title", 2131755266);
		if (heading != null) heading.setText(value);
	}

	/**
	 * Marks the first TextView in the page as its heading, so that setPageHeadingText can find it
	 * again after the language changes.
	 */
	@Override
	void tagSettingsPageHeading(View page) {
		if (page == null) return;
		TextView heading = firstTextViewDescendant(page);
		if (heading != null) heading.setTag(2131755266, "settings.title");
	}

	/**
	 * Depth-first search that returns the first TextView, including subclasses such as Button. A
	 * matching view is returned without searching inside it, and non-group views that are not
	 * TextViews end that branch.
	 */
	@Override
	TextView firstTextViewDescendant(View view) {
		if (view == null) return null;
		if (view instanceof TextView) return (TextView) view;
		if (!(view instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView child = firstTextViewDescendant(group.getChildAt(i));
			if (child != null) return child;
		}
		return null;
	}

}
