/*
 * Builds the account sign-in and registration screens and sends their forms to the account HTTP
 * API. The startup screen and the modal dialog each host one card, and renderStartupLogin and
 * renderStartupRegister redraw that card in place, passing the same callbacks along so control
 * returns to the caller through afterLogin or afterGuest. Login and registration check their input
 * on the UI thread, POST JSON on a background thread, and report back through runOnUiThread.
 * authDialogScale is shared state: both entry points compute it before any authDp, authSpace or
 * authInput call, so every size on the card follows the current screen. Account fields are
 * persisted by saveNelkanoAccountPreferences.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Abstract layer over MainActivityDriveUiFeature that overrides the account hooks; the account
 * fields it reads and writes, such as nelkanoToken, are declared higher in the hierarchy.
 */
abstract class MainActivityAccountAuthFeature extends MainActivityDriveUiFeature {
    /**
     * Picks the status line in priority order: not connected, then any stored error, then name,
     * email or a generic label. That label is joined with the API base, or with a fixed default
     * when the base is empty. For example, an empty name and the email "a@b" give "a@b · "
     * followed by the base.
     */
    @Override
    String nelkanoAccountStatus() {
        if (!hasNelkanoAccount()) return tr("Not connected", "Sin conectar");
        // A non-empty error wins while an account still counts as connected, so after
        // expireNelkanoSessionFromStreaming the expiry message is shown here in place of the name.
        if (nelkanoAccountError != null && !nelkanoAccountError.isEmpty()) return nelkanoAccountError;
        String name = nelkanoAccountName != null && !nelkanoAccountName.isEmpty()
                ? nelkanoAccountName
                : (nelkanoAccountEmail != null && !nelkanoAccountEmail.isEmpty() ? nelkanoAccountEmail : tr("Connected account", "Cuenta conectada"));
        String api = nelkanoApiBase != null && !nelkanoApiBase.isEmpty() ? nelkanoApiBase : "https://service.example";
        return name + " · " + api;
    }

    /**
     * Guest is allowed in this dialog. Logging in only refreshes settings. The guest path first
     * enters guest mode, then refreshes.
     */
    @Override
    void showNelkanoLoginDialog() {
        showNelkanoAuthDialog(true, () -> refreshSettingsScreenOrOpen(), () -> {
            enterNelkanoGuestMode();
            refreshSettingsScreenOrOpen();
        });
    }

    /**
     * Replaces the whole content area with the login card. It stops the loop and drops the
     * display, badge and indicator references so nothing keeps drawing into views that are about
     * to be removed.
     */
    @Override
    void showNelkanoStartupScreen() {
        stopLoop();
        currentPage = UiPage.HOME;
        display = null;
        fpsBadge = null;
        autoSaveIndicator = null;
        clearStreamingCaptureView();
        resetUiGamepadState();
        if (bottomNav != null) bottomNav.setVisibility(View.GONE);
        // Must run before the authDp calls below and inside renderStartupLogin, because they all
        // multiply by this scale.
        authDialogScale = authScaleForDialog();

        content.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        // With fillViewport the frame fills the screen, so the card stays centred when it fits and
        // scrolls on short screens.
        scroll.setFillViewport(true);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(DesignTokens.COLOR_APP_BG);
        layout.setPadding(dp(16), dp(16), dp(16), dp(16));
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        scroll.addView(layout);
        LinearLayout column = vertical();
        column.setBackgroundColor(DesignTokens.COLOR_APP_BG);
        column.setGravity(Gravity.CENTER);
        column.setPadding(authDp(14), authDp(12), authDp(14), authDp(12));
        LinearLayout card = vertical();
        card.setPadding(authDp(18), authDp(14), authDp(18), authDp(14));
        card.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));

        // No dialog exists here, so these wrappers only change guest mode and go home. The
        // renderStartupLogin call gets null for the dialog, which makes its dismiss steps no-ops.
        Runnable afterLogin = () -> {
            setNelkanoGuestMode(false);
            showHome();
        };
        Runnable afterGuest = () -> {
            enterNelkanoGuestMode();
            showHome();
        };
        renderStartupLogin(null, card, true, afterLogin, afterGuest);
        column.addView(card, new LinearLayout.LayoutParams(-1, -2));
        // The width is the smaller of 620 scaled dp and the screen width minus the 16 dp padding
        // on each side. For example, if dp(620) is 1628 px and the scale is 0.58, authDp gives 944
        // px, which beats a 1080-px screen's 996 px.
        FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(
                Math.min(authDp(620), getResources().getDisplayMetrics().widthPixels - dp(32)),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        centerLp.gravity = Gravity.CENTER;
        layout.addView(column, centerLp);
        content.addView(scroll);
        // Moves gamepad focus to the first control once layout has placed the new views.
        focusFirstGamepadAfterLayout();
    }

    /**
     * The dialog ignores outside taps. Each wrapper dismisses it only if it is still showing, then
     * runs the caller's callback if that callback is not null. The login path also dismisses
     * inside renderStartupLogin, and the isShowing check keeps the second dismiss from acting.
     */
    @Override
    void showNelkanoAuthDialog(boolean allowGuest, Runnable onConnected, Runnable onGuest) {
        authDialogScale = authScaleForDialog();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        Runnable afterLogin = () -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (onConnected != null) onConnected.run();
        };
        Runnable afterGuest = () -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (onGuest != null) onGuest.run();
        };

        FrameLayout root = new FrameLayout(this);
        LinearLayout layout = vertical();
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(authDp(14), authDp(12), authDp(14), authDp(12));
        layout.setBackgroundColor(DesignTokens.COLOR_APP_BG);
        LinearLayout card = vertical();
        card.setPadding(authDp(18), authDp(14), authDp(18), authDp(14));
        card.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));
        // The dialog and wrappers are passed in so that the login and register links can redraw
        // this same card without losing the callbacks.
        renderStartupLogin(dialog, card, allowGuest, afterLogin, afterGuest);
        layout.addView(card, new LinearLayout.LayoutParams(-1, -2));
        root.addView(layout, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(authDp(36), authDp(36), Gravity.TOP | Gravity.RIGHT);
        closeLp.setMargins(0, authDp(12), authDp(12), 0);
        // Closing this way dismisses the dialog without running onConnected or onGuest.
        root.addView(iconButton(R.drawable.ic_close, v -> dialog.dismiss()), closeLp);
        dialog.setContentView(root);
        attachGamepadDialog(dialog, root, null);
        dialog.show();
        // The window is fetched and sized after show().
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // authDp grows with its argument, so the max always yields authDp(560). The dialog is
            // therefore 560 scaled dp, shrunk to the screen minus 24 scaled dp. At scale 1 and
            // density 2 that is min(1120, width - 48) px.
            int width = Math.min(screenWidth - authDp(24), Math.max(authDp(320), authDp(560)));
            int height = Math.min(screenHeight - authDp(24), Math.max(authDp(320), authDp(560)));
            window.setLayout(width, height);
        }
    }

    /**
     * Compares the screen in dp to a 760 by 700 dp reference and keeps the tighter ratio, clamped
     * to 0.58..1. A 411 by 891 dp phone gives min(0.54, 1.27), clamped to 0.58. A 1280 by 800
     * tablet gives 1. Missing or non-positive metrics give 1.
     */
    @Override
    float authScaleForDialog() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        if (m == null || m.widthPixels <= 0 || m.heightPixels <= 0 || m.density <= 0f) return 1f;
        float widthDp = m.widthPixels / m.density;
        float heightDp = m.heightPixels / m.density;
        return Math.max(0.58f, Math.min(1f, Math.min(widthDp / 760f, heightDp / 700f)));
    }

    /**
     * Scales the density-converted value and never returns less than 1 px, so small sizes never
     * collapse to zero. For example, 44 dp at 88 px and scale 0.58 gives round(51.04) = 51.
     */
    @Override
    int authDp(int dp) {
        return Math.max(1, Math.round(dp(dp) * authDialogScale));
    }

    /**
     * Scales a raw pixel count with no density conversion, for example authSpace(8) at scale 0.58
     * gives round(4.64) = 5 px.
     */
    @Override
    int authSpace(int basePx) {
        return Math.max(1, Math.round(basePx * authDialogScale));
    }

    /**
     * Null becomes an empty string and returns false. Matching is a case-insensitive substring
     * test under Locale.ROOT, with both accented and unaccented Spanish phrases, so a message such
     * as "HTTP 401" also counts.
     */
    @Override
    boolean isNelkanoAuthFailure(String message) {
        String clean = String.valueOf(message == null ? "" : message).toLowerCase(Locale.ROOT);
        return clean.contains("token no valido")
                || clean.contains("token no válido")
                || clean.contains("caducado")
                || clean.contains("unauthorized")
                || clean.contains("401");
    }

    /**
     * Clears only the token and keeps name and email, so the login form opens prefilled. The error
     * is saved and shown, and nelkanoAccountStatus then displays it.
     */
    @Override
    void expireNelkanoSessionFromStreaming() {
        nelkanoToken = "";
        nelkanoAccountError = tr("Session expired. Log in again.", "Sesion caducada. Inicia sesion otra vez.");
        saveNelkanoAccountPreferences();
        showStatus(nelkanoAccountError);
    }

    /**
     * Empties the card and rebuilds the login form. The email field is prefilled from the stored
     * email. Field heights use authDp, while gaps use authSpace.
     */
    @Override
    void renderStartupLogin(Dialog dialog, LinearLayout card, boolean allowGuest, Runnable afterLogin, Runnable afterGuest) {
        card.removeAllViews();
        int fieldH = authDp(44);
        int checkH = authDp(34);
        int buttonH = authDp(44);
        int linkH = authDp(28);
        int gapS = authSpace(8);
        int gapM = authSpace(12);
        EditText email = authInput("tu@email.com", false);
        email.setText(nelkanoAccountEmail == null ? "" : nelkanoAccountEmail);
        EditText password = authInput("********", true);
        CheckBox remember = new CheckBox(this);
        remember.setText(tr("Remember me", "Recordarme"));
        remember.setTextColor(DesignTokens.COLOR_TEXT_MUTED);
        remember.setTextSize(14 * authDialogScale);
        remember.setTypeface(DesignTokens.FONT_BOLD);

        card.addView(authLabel(tr("Email", "Correo electronico")));
        email.setMinimumHeight(fieldH);
        card.addView(email, new LinearLayout.LayoutParams(-1, fieldH));
        card.addView(authLabel(tr("Password", "Contrasena")));
        password.setMinimumHeight(fieldH);
        card.addView(password, new LinearLayout.LayoutParams(-1, fieldH));
        addVerticalGap(card, gapS);
        card.addView(remember, new LinearLayout.LayoutParams(-1, checkH));
        addVerticalGap(card, gapS);
        card.addView(pillAction(tr("Log in", "Iniciar Sesion"), v ->
                loginNelkanoAccount(nelkanoApiBase, email.getText().toString(), password.getText().toString(), () -> {
                    if (dialog != null) dialog.dismiss();
                    setNelkanoGuestMode(false);
                    if (afterLogin != null) afterLogin.run();
                })), new LinearLayout.LayoutParams(-1, buttonH));
        addVerticalGap(card, gapM);
        divider(card);
        addVerticalGap(card, gapS);
        card.addView(authLink(tr("No account yet? Register", "No tienes una cuenta? Registrate"), v ->
                renderStartupRegister(dialog, card, allowGuest, afterLogin, afterGuest)), new LinearLayout.LayoutParams(-1, linkH));
        // When afterGuest is given it runs and returns, leaving dismissal to it. Without one, the
        // link only closes the dialog.
        if (allowGuest) {
            card.addView(authActionLinkWhite(tr("Continue as guest", "Continuar como invitado"), v -> {
                if (afterGuest != null) {
                    afterGuest.run();
                    return;
                }
                if (dialog != null) dialog.dismiss();
            }), new LinearLayout.LayoutParams(-1, linkH));
        }
    }

    /**
     * Same card-swapping form for registration. Name and email share one row, and password and
     * confirmation share another. Each column has 0 width and weight 1, so the two halves are
     * equal, and only the right column gets a left margin.
     */
    @Override
    void renderStartupRegister(Dialog dialog, LinearLayout card, boolean allowGuest, Runnable afterLogin, Runnable afterGuest) {
        card.removeAllViews();
        int fieldH = authDp(42);
        int checkH = authDp(34);
        int buttonH = authDp(44);
        int linkH = authDp(28);
        // This column gap is density-scaled through authDp, while gapS and gapM below are raw
        // pixels scaled by authSpace.
        int gap = authDp(8);
        int gapS = authSpace(8);
        int gapM = authSpace(12);
        EditText name = authInput(tr("Your name", "Tu nombre"), false);
        EditText email = authInput("tu@email.com", false);
        EditText password = authInput("********", true);
        EditText confirm = authInput("********", true);
        CheckBox terms = new CheckBox(this);
        terms.setText(tr("I accept the terms and conditions", "Acepto los terminos y condiciones"));
        terms.setTextColor(DesignTokens.COLOR_TEXT_MUTED);
        terms.setTextSize(14 * authDialogScale);
        terms.setTypeface(DesignTokens.FONT_BOLD);

        LinearLayout topRow = horizontal();
        LinearLayout.LayoutParams leftName = new LinearLayout.LayoutParams(0, -2, 1);
        LinearLayout.LayoutParams rightEmail = new LinearLayout.LayoutParams(0, -2, 1);
        rightEmail.setMargins(gap, 0, 0, 0);
        LinearLayout nameCol = vertical();
        nameCol.addView(authLabel(tr("Name", "Nombre")));
        name.setMinimumHeight(fieldH);
        nameCol.addView(name, new LinearLayout.LayoutParams(-1, fieldH));
        LinearLayout emailCol = vertical();
        emailCol.addView(authLabel("Email"));
        email.setMinimumHeight(fieldH);
        emailCol.addView(email, new LinearLayout.LayoutParams(-1, fieldH));
        topRow.addView(nameCol, leftName);
        topRow.addView(emailCol, rightEmail);
        card.addView(topRow);

        LinearLayout passwordRow = horizontal();
        LinearLayout passwordCol = vertical();
        passwordCol.addView(authLabel(tr("Password", "Contrasena")));
        password.setMinimumHeight(fieldH);
        passwordCol.addView(password, new LinearLayout.LayoutParams(-1, fieldH));
        LinearLayout confirmCol = vertical();
        confirmCol.addView(authLabel(tr("Confirm", "Confirmar")));
        confirm.setMinimumHeight(fieldH);
        confirmCol.addView(confirm, new LinearLayout.LayoutParams(-1, fieldH));
        passwordRow.addView(passwordCol, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rightConfirm = new LinearLayout.LayoutParams(0, -2, 1);
        rightConfirm.setMargins(gap, 0, 0, 0);
        passwordRow.addView(confirmCol, rightConfirm);
        card.addView(passwordRow);
        addVerticalGap(card, gapS);
        card.addView(terms, new LinearLayout.LayoutParams(-1, checkH));
        addVerticalGap(card, gapS);
        // Input is checked inside registerNelkanoAccount. After success and the account-created
        // dialog, its callback redraws this card as the login form.
        card.addView(pillAction(tr("Create account", "Crear Cuenta"), v ->
                registerNelkanoAccount(nelkanoApiBase, name.getText().toString(), email.getText().toString(), password.getText().toString(), confirm.getText().toString(), terms.isChecked(), () ->
                        renderStartupLogin(dialog, card, allowGuest, afterLogin, afterGuest))), new LinearLayout.LayoutParams(-1, buttonH));
        addVerticalGap(card, gapM);
        divider(card);
        addVerticalGap(card, gapS);
        card.addView(authLink(tr("Already have an account? Log in", "Ya tienes una cuenta? Inicia sesion"), v ->
                renderStartupLogin(dialog, card, allowGuest, afterLogin, afterGuest)), new LinearLayout.LayoutParams(-1, linkH));
        if (allowGuest) {
            card.addView(authActionLinkWhite(tr("Continue as guest", "Continuar como invitado"), v -> {
                if (afterGuest != null) {
                    afterGuest.run();
                    return;
                }
                if (dialog != null) dialog.dismiss();
            }), new LinearLayout.LayoutParams(-1, linkH));
        }
    }

    /**
     * Empties the parent and adds a 58 scaled dp logo, a centred title and a subtitle. The title's
     * 24f size is replaced by 22 times the scale.
     */
    @Override
    void renderNelkanoAuthBrand(LinearLayout parent, String subtitleText) {
        parent.removeAllViews();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.nelkano_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_CARD_BG, 12));
        parent.addView(logo, new LinearLayout.LayoutParams(authDp(58), authDp(58)));
        addVerticalGap(parent, authSpace(8));
        TextView title = text("Nelkano", -1, 24f, DesignTokens.FONT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(22 * authDialogScale);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-2, -2);
        titleLp.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(title, titleLp);
        TextView subtitle = mutedText(subtitleText);
        subtitle.setTextSize(13 * authDialogScale);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(-2, -2);
        subtitleLp.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(subtitle, subtitleLp);
    }

    /**
     * Uses the primary colour and is made gamepad-focusable so controller navigation can reach the
     * link.
     */
    @Override
    TextView authLink(String label, View.OnClickListener listener) {
        TextView link = text(label, DesignTokens.COLOR_PRIMARY, 14f, DesignTokens.FONT_BOLD);
        link.setGravity(Gravity.CENTER);
        link.setOnClickListener(listener);
        gamepadFocusable(link);
        return link;
    }

    @Override
    TextView authActionLink(String label, int color, View.OnClickListener listener) {
        TextView link = text(label, color, 14f, DesignTokens.FONT_BOLD);
        link.setGravity(Gravity.CENTER);
        link.setOnClickListener(listener);
        gamepadFocusable(link);
        return link;
    }

    /**
     * The colour int -1 is 0xFFFFFFFF, opaque white.
     */
    @Override
    TextView authActionLinkWhite(String label, View.OnClickListener listener) {
        return authActionLink(label, -1, listener);
    }

    /**
     * Unlike authLabel, this padding uses plain dp and does not follow authDialogScale.
     */
    @Override
    TextView label(String value) {
        TextView t = mutedText(value);
        t.setPadding(0, dp(10), 0, dp(4));
        return t;
    }

    @Override
    TextView authLabel(String value) {
        TextView t = mutedText(value);
        t.setPadding(0, authDp(8), 0, authDp(3));
        return t;
    }

    /**
     * This overload uses refreshing the settings screen as the success step.
     */
    @Override
    void loginNelkanoAccount(String apiBase, String email, String password) {
        loginNelkanoAccount(apiBase, email, password, this::refreshSettingsScreenOrOpen);
    }

    /**
     * The email is trimmed and the password is used as typed. An empty email or password stops
     * before any thread starts. The request is a JSON POST with 12-second connect and read
     * timeouts.
     */
    @Override
    void loginNelkanoAccount(String apiBase, String email, String password, Runnable onLoggedIn) {
        String base = normalizeNelkanoApiBase(apiBase);
        String cleanEmail = email == null ? "" : email.trim();
        if (cleanEmail.isEmpty() || password == null || password.isEmpty()) {
            showStatus(tr("Enter email and password.", "Indica email y contraseña."));
            return;
        }
        showStatus(tr("Connecting Nelkano account...", "Conectando cuenta Nelkano..."));
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", cleanEmail);
                body.put("password", password);
                HttpURLConnection conn = (HttpURLConnection) new URL(base + "/api/nelkano/auth/login").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) { out.write(bytes); }
                int code = conn.getResponseCode();
                // A 2xx response is read from the input stream and anything else from the error
                // stream. An empty body parses as "{}", so every optString falls back. A non-2xx
                // code throws the server's "message" or "HTTP " plus the code, for example "HTTP
                // 401".
                String raw = readFully(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
                JSONObject root = new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
                if (code < 200 || code >= 300) throw new IOException(root.optString("message", "HTTP " + code));
                JSONObject user = root.optJSONObject("user");
                // Fields are assigned before the empty-token check. In that case the exception
                // skips saving and the callback, and only the error status is shown.
                nelkanoApiBase = base;
                nelkanoToken = sanitizeNelkanoToken(root.optString("token", ""));
                nelkanoAccountName = user == null ? "" : user.optString("name", "");
                nelkanoAccountEmail = user == null ? cleanEmail : user.optString("email", cleanEmail);
                nelkanoAccountError = "";
                if (nelkanoToken.isEmpty()) throw new IOException("Token vacio");
                setNelkanoGuestMode(false);
                saveNelkanoAccountPreferences();
                // Status, activity sync and the caller's callback run on the UI thread, in that
                // order, after the preferences have been saved.
                runOnUiThread(() -> {
                    showStatus(tr("Nelkano account connected.", "Cuenta Nelkano conectada."));
                    syncNelkanoActivity(true);
                    if (onLoggedIn != null) onLoggedIn.run();
                });
            } catch (Exception error) {
                // Any failure, whether network, JSON or the thrown IOException, reaches the user
                // as a status with the exception's message.
                runOnUiThread(() -> showStatus(tr("Could not log in to Nelkano: ", "No se pudo iniciar sesión en Nelkano: ") + error.getMessage()));
            }
        }).start();
    }

    /**
     * Each of these must hold: name at least 2 characters after trimming, non-empty email,
     * password at least 8 characters, password equal to confirm (a null confirm fails), and terms
     * accepted. For example, "Al" with matching 8-character passwords passes. Every failure shows
     * the same message.
     */
    @Override
    void registerNelkanoAccount(String apiBase, String name, String email, String password, String confirm, boolean acceptedTerms, Runnable onRegistered) {
        String base = normalizeNelkanoApiBase(apiBase);
        String cleanName = name == null ? "" : name.trim();
        String cleanEmail = email == null ? "" : email.trim();
        if (cleanName.length() < 2 || cleanEmail.isEmpty() || password == null || password.length() < 8 || !password.equals(confirm) || !acceptedTerms) {
            showStatus(tr("Complete the form and accept the terms.", "Completa el formulario y acepta los terminos."));
            return;
        }
        showStatus(tr("Creating Nelkano account...", "Creando cuenta Nelkano..."));
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("name", cleanName);
                body.put("email", cleanEmail);
                body.put("password", password);
                // Both the password and its confirmation are sent, along with the terms flag.
                body.put("password_confirm", confirm);
                body.put("terms", acceptedTerms);
                HttpURLConnection conn = (HttpURLConnection) new URL(base + "/api/nelkano/auth/register").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) { out.write(bytes); }
                int code = conn.getResponseCode();
                String raw = readFully(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
                JSONObject root = new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
                if (code < 200 || code >= 300) throw new IOException(root.optString("message", "HTTP " + code));
                // Registration stores no token and changes no account fields. The server's message
                // is shown, or a default if it sends none, and onRegistered runs only once the
                // dialog's action is chosen.
                runOnUiThread(() -> {
                    showStatus(root.optString("message", tr("Account created. Check your email.", "Cuenta creada. Revisa tu correo.")));
                    showNelkanoAccountCreatedDialog(onRegistered);
                });
            } catch (Exception error) {
                runOnUiThread(() -> showStatus(tr("Could not create account: ", "No se pudo crear la cuenta: ") + error.getMessage()));
            }
        }).start();
    }

    /**
     * Shows a single-action themed dialog whose action runs onConfirmed.
     */
    void showNelkanoAccountCreatedDialog(Runnable onConfirmed) {
        showThemedActionDialog(
                tr("Account created", "Cuenta creada"),
                tr("Congratulations, your account has been created successfully.\nActivate your account from the link we sent by email.",
                        "Enhorabuena, su cuenta se ha creado correctamente.\nActive su cuenta desde el enlace que le hemos enviado por correo."),
                modalAction(tr("OK", "Aceptar"), true, onConfirmed)
        );
    }

    /**
     * Clears identity, error and guest mode, resets the activity counters to -1 and empties the
     * per-item play times. The API base is kept, then saved, and local account metadata is cleared
     * before the settings screen refreshes.
     */
    @Override
    void logoutNelkanoAccount() {
        nelkanoToken = "";
        nelkanoAccountName = "";
        nelkanoAccountEmail = "";
        nelkanoAccountError = "";
        setNelkanoGuestMode(false);
        nelkanoActivityRecent = -1;
        nelkanoActivityTotalPlayMs = -1L;
        nelkanoActivityPlatforms = -1;
        nelkanoItemPlayMillis.clear();
        saveNelkanoAccountPreferences();
        clearLocalAccountMetadata();
        showStatus(tr("Nelkano account disconnected.", "Cuenta Nelkano desconectada."));
        refreshSettingsScreenOrOpen();
    }

    /**
     * Null strings are stored as empty and the token goes through sanitizeNelkanoToken. apply()
     * writes asynchronously to this activity's private preferences.
     */
    @Override
    void saveNelkanoAccountPreferences() {
        getPreferences(MODE_PRIVATE).edit()
                .putString("nelkano-api-base", nelkanoApiBase == null ? "" : nelkanoApiBase)
                .putString("nelkano-token", sanitizeNelkanoToken(nelkanoToken))
                .putString("nelkano-account-name", nelkanoAccountName == null ? "" : nelkanoAccountName)
                .putString("nelkano-account-email", nelkanoAccountEmail == null ? "" : nelkanoAccountEmail)
                .putBoolean("nelkano-guest-mode", nelkanoGuestMode)
                .apply();
    }

    /**
     * Builds a single-line field with scaled text and padding. Clearing the tint list keeps the
     * theme from tinting the custom fill, and the password flag switches the input type to masked
     * text.
     */
    @Override
    EditText authInput(String hint, boolean password) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextColor(DesignTokens.COLOR_TEXT);
        input.setHintTextColor(DesignTokens.COLOR_TEXT_MUTED);
        input.setTextSize(16 * authDialogScale);
        input.setPadding(authDp(14), 0, authDp(14), 0);
        input.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8));
        input.setBackgroundTintList(null);
        if (password) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return input;
    }

}
