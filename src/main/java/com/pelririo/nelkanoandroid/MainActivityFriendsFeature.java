/*
 * Builds the Friends page and the profile editor, and keeps the shared friend and search state in
 * step with the server. Each network call runs on its own named thread with a fresh client, then
 * posts back through runOnUiThread, where loading flags, error strings and lists are updated and
 * the affected section is rebuilt. The friends list and the search results each live in a host
 * view that a refresh method swaps out at the same index in its parent, so a refresh only works
 * while that host is still attached. The shared friend lists are guarded by locking on the list
 * object itself, and readers take snapshot copies before they build rows. A generation counter
 * makes sure that only the newest search query updates the results.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layered on the account feature class and uses inherited state such as content, bottomNav,
 * currentPage and the nelkano* fields, so the methods here read and write that shared activity
 * state directly.
 */
abstract class MainActivityFriendsFeature extends MainActivityAccountFeature {

    @Override
    void showFriends() {
        // Tears down the previous page first. It stops the loop and drops the display, fps and
        // auto-save references, so that later updates do not reach views that are no longer on
        // screen.
        stopLoop();
        currentPage = UiPage.FRIENDS;
        display = null;
        fpsBadge = null;
        autoSaveIndicator = null;
        clearStreamingCaptureView();
        resetUiGamepadState();
        content.removeAllViews();
        bottomNav.setVisibility(View.VISIBLE);
        content.addView(pageRoot(tr("Friends", "Amigos"), friendsContent()));
        updateNav();
        // Passing true skips the five-minute freshness window, so the lists are reloaded each time
        // the page opens. If a load is already running, no second one is started.
        ensureFriendsCache(true);
    }

    /**
     * Builds the page body from the sign-in state. Signed out, it shows only a login prompt and
     * returns early, leaving both host fields untouched. Signed in, it stacks the profile button,
     * the search box, the search results host and the friends list host.
     */
    View friendsContent() {
        LinearLayout wrap = vertical();
        wrap.setPadding(dp(24), dp(14), dp(24), dp(20));

        if (!hasNelkanoAccount()) {
            TextView msg = mutedText(tr("Sign in to manage friends.", "Inicia sesion para gestionar amigos."));
            msg.setGravity(Gravity.CENTER);
            wrap.addView(msg, new LinearLayout.LayoutParams(-1, dp(90)));
            wrap.addView(pillAction(tr("Log in", "Iniciar sesion"), v -> showNelkanoLoginDialog()), new LinearLayout.LayoutParams(-1, dp(46)));
            return wrap;
        }

        wrap.addView(pillAction(tr("Edit profile", "Editar perfil"), v -> showFriendsProfileEditor()), new LinearLayout.LayoutParams(-1, dp(42)));
        addVerticalGap(wrap, 10);

        LinearLayout searchRow = horizontal();
        EditText search = friendSearchInput();
        // Width 0 with weight 1 lets the search field fill the whole row.
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(40), 1));
        wrap.addView(searchRow, new LinearLayout.LayoutParams(-1, dp(44)));

        // Each host is kept in a field so the refresh methods can find it later and replace it in
        // place when new data arrives.
        friendsSearchResultsHost = friendSearchResultsView();
        wrap.addView(friendsSearchResultsHost, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each text change schedules a debounced search. Null text is treated as empty, and text
        // shorter than two characters clears the results instead of searching.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                scheduleFriendSearch(s == null ? "" : s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        friendsResultsHost = friendsResultsView();
        // Height 0 with weight 1 lets the scrolling friends list take all the vertical space left
        // below the search block.
        wrap.addView(friendsResultsHost, new LinearLayout.LayoutParams(-1, 0, 1));
        return wrap;
    }

    /**
     * Shows a loading placeholder, then fetches the profile on a worker thread and swaps in the
     * real editor when the response arrives. If the user has left the page by then, the response
     * is dropped because the placeholder is no longer attached. On failure only a status message
     * appears, and the loading text stays on screen.
     */
    private void showFriendsProfileEditor() {
        content.removeAllViews();
        bottomNav.setVisibility(View.VISIBLE);
        LinearLayout loading = vertical();
        loading.setPadding(dp(24), dp(18), dp(24), dp(20));
        loading.addView(mutedText(tr("Loading profile...", "Cargando perfil...")), new LinearLayout.LayoutParams(-1, dp(48)));
        content.addView(pageRoot(tr("Profile", "Perfil"), profileHeaderTools(), loading));
        updateNav();
        // Clears any image picked earlier, so a previous selection is not uploaded with the next
        // save unless the user picks again.
        nelkanoProfileAvatarBase64 = "";
        nelkanoProfileAvatarMime = "";
        nelkanoProfileAvatarName = "";

        new Thread(() -> {
            try {
                JSONObject payload = client().profile();
                JSONObject profile = payload.optJSONObject("profile");
                runOnUiThread(() -> {
                    if (loading.isAttachedToWindow()) {
                        showFriendsProfileEditor(profile == null ? new JSONObject() : profile);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(e.getMessage()));
            }
        }, "nelkano-profile-load").start();
    }

    private View profileHeaderTools() {
        return pillAction(tr("Back", "Volver"), v -> showFriends());
    }

    /**
     * Builds the editor with fields filled from the profile. Missing values fall back to the
     * account name, an empty status and the default color "#a414ff". The Save button reads the
     * field values at click time, not when the editor is built.
     */
    private void showFriendsProfileEditor(JSONObject profile) {
        content.removeAllViews();
        LinearLayout wrap = vertical();
        wrap.setPadding(dp(24), dp(14), dp(24), dp(20));

        // Holder so the preview can be swapped in place after saving.
        final View[] preview = new View[]{ profilePreview(profile) };
        wrap.addView(preview[0], new LinearLayout.LayoutParams(-1, dp(88)));
        addVerticalGap(wrap, 12);

        wrap.addView(text(tr("Visible username", "Usuario visible"), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD), new LinearLayout.LayoutParams(-1, dp(28)));
        EditText name = profileTextInput(tr("Visible username", "Usuario visible"));
        name.setText(profile.optString("displayName", nelkanoAccountName));
        wrap.addView(name, new LinearLayout.LayoutParams(-1, dp(44)));
        addVerticalGap(wrap, 12);

        wrap.addView(text(tr("Status", "Estado"), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD), new LinearLayout.LayoutParams(-1, dp(28)));
        EditText status = profileTextInput(tr("Status", "Estado"));
        status.setText(profile.optString("statusText", ""));
        wrap.addView(status, new LinearLayout.LayoutParams(-1, dp(44)));
        addVerticalGap(wrap, 12);

        wrap.addView(text(tr("Avatar color", "Color del avatar"), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD), new LinearLayout.LayoutParams(-1, dp(28)));
        Spinner colorSpinner = new Spinner(this);
        colorSpinner.setAdapter(darkSpinnerAdapter(DesignTokens.AVATAR_COLOR_LABELS));
        colorSpinner.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8));
        String currentColor = profile.optString("avatarColor", "#a414ff");
        // Compares the stored color with the palette values, ignoring case, so "#A414FF" matches
        // "#a414ff". If nothing matches, the spinner keeps its default first entry.
        for (int i = 0; i < DesignTokens.AVATAR_COLOR_VALUES.length; i++) {
            if (DesignTokens.AVATAR_COLOR_VALUES[i].equalsIgnoreCase(currentColor)) {
                colorSpinner.setSelection(i);
                break;
            }
        }
        wrap.addView(colorSpinner, new LinearLayout.LayoutParams(-1, dp(44)));
        addVerticalGap(wrap, 12);

        wrap.addView(text(tr("Profile image", "Imagen de perfil"), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD), new LinearLayout.LayoutParams(-1, dp(28)));
        TextView image = pillAction(tr("Select image", "Seleccionar imagen"),
                v -> {
                    // The launcher may be null, and then the tap does nothing. A picked file
                    // arrives later in onProfileAvatarSelected.
                    if (openProfileAvatar != null) {
                        openProfileAvatar.launch(new String[]{"image/png", "image/jpeg", "image/webp"});
                    }
                });
        // Kept in a shared field so onProfileAvatarSelected can write the chosen file name onto
        // this button.
        nelkanoProfileAvatarLabel = image;
        // The label changes to "Change image" only when the profile already has an avatar URL.
        if (!profile.optString("avatarUrl", "").isEmpty()) {
            image.setText(tr("Change image", "Cambiar imagen"));
        }
        wrap.addView(image, new LinearLayout.LayoutParams(-1, dp(44)));
        addVerticalGap(wrap, 16);

        wrap.addView(pillAction(tr("Save profile", "Guardar perfil"),
                v -> saveFriendsProfile(name, status, DesignTokens.AVATAR_COLOR_VALUES[colorSpinner.getSelectedItemPosition()], preview)),
                new LinearLayout.LayoutParams(-1, dp(46)));

        content.addView(pageRoot(tr("Profile", "Perfil"), profileHeaderTools(), wrap));
        updateNav();
    }

    /**
     * Wraps the profile in a NelkanoFriend so the same avatar and name/status rendering used for
     * friend rows draws the preview. Absent fields fall back to the account name, empty strings or
     * the default color.
     */
    private View profilePreview(JSONObject profile) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_CARD_BG, 8, DesignTokens.COLOR_BORDER));

        NelkanoFriend preview = new NelkanoFriend(
                profile.optInt("uid", 0),
                0,
                profile.optString("displayName", nelkanoAccountName),
                "",
                "",
                profile.optString("displayName", nelkanoAccountName),
                profile.optString("statusText", ""),
                profile.optString("avatarUrl", ""),
                profile.optString("avatarColor", "#a414ff"),
                profile.optString("initial", ""));

        // A size of 56 is above 48, so an avatar made of an initial uses the larger 18 sp text in
        // friendAvatarView.
        row.addView(friendAvatarView(preview, 56), new LinearLayout.LayoutParams(dp(56), dp(56)));
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(12), 1));
        LinearLayout text = vertical();
        text.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = text(preview.displayName(), DesignTokens.COLOR_TEXT, 18, DesignTokens.FONT_BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name, new LinearLayout.LayoutParams(-1, dp(28)));
        TextView status = text(preview.visibleStatus(), DesignTokens.COLOR_TEXT_MUTED, 13, DesignTokens.FONT_REGULAR);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(status, new LinearLayout.LayoutParams(-1, dp(22)));
        row.addView(text, new LinearLayout.LayoutParams(0, dp(56), 1));
        return row;
    }

    /**
     * Creates a single-line text field that reports no autofill type and saves no instance state.
     * Because of this, the values set from the profile are not replaced by restored view state or
     * autofill suggestions.
     */
    private EditText profileTextInput(String hint) {
        EditText input = new EditText(this) {
            @Override
            public int getAutofillType() {
                return View.AUTOFILL_TYPE_NONE;
            }
        };
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextColor(DesignTokens.COLOR_TEXT);
        input.setHintTextColor(DesignTokens.COLOR_TEXT_MUTED);
        // Text size and padding use the auth dialog's scale (authDialogScale and authDp), so these
        // fields match the size of the login inputs.
        input.setTextSize(16 * authDialogScale);
        input.setPadding(authDp(14), 0, authDp(14), 0);
        input.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8));
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setSaveEnabled(false);
        input.setSaveFromParentEnabled(false);
        if (isAndroidEmulator()) {
            // Keep the soft keyboard hidden on emulators.
            input.setShowSoftInputOnFocus(false);
            input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });
        }
        // Removing the background tint keeps the rounded fill drawn in its own color instead of
        // tinted by the theme.
        input.setBackgroundTintList(null);
        // The autofill exclusion APIs exist only from API 26. On older versions, only the
        // getAutofillType override applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            input.setAutofillHints();
        }
        return input;
    }

    /**
     * Trims both fields and rejects a display name shorter than two characters; for example, "  a
     * " becomes "a" and is refused. The avatar fields are added only when a new image was picked,
     * with "image/jpeg" as the fallback MIME type. The color is the value captured when Save was
     * tapped.
     */
    private void saveFriendsProfile(EditText name, EditText status, String avatarColor, View[] preview) {
        String displayName = name.getText().toString().trim();
        String statusText = status.getText().toString().trim();
        if (displayName.length() < 2) {
            showStatus(tr("Use at least 2 characters.", "Usa al menos 2 caracteres."));
            return;
        }
        // Clears focus and closes the keyboard before the request, so the status messages are not
        // hidden behind it.
        hideInputForProfileEditor(name);
        hideInputForProfileEditor(status);
        showStatus(tr("Saving profile...", "Guardando perfil..."));
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("displayName", displayName);
                body.put("statusText", statusText);
                body.put("avatarColor", avatarColor);
                if (nelkanoProfileAvatarBase64 != null && !nelkanoProfileAvatarBase64.isEmpty()) {
                    body.put("avatarBase64", nelkanoProfileAvatarBase64);
                    body.put("avatarMime", nelkanoProfileAvatarMime == null || nelkanoProfileAvatarMime.isEmpty()
                            ? "image/jpeg"
                            : nelkanoProfileAvatarMime);
                }
                JSONObject result = client().updateProfile(body);
                JSONObject savedProfile = result.optJSONObject("profile");
                // Clears cached avatar bitmaps so a changed avatar is downloaded again rather than
                // served from memory.
                nelkanoFriendAvatarCache.clear();
                // Zero counts as "never loaded", so the next unforced ensureFriendsCache call
                // reloads the lists instead of waiting out the five-minute window.
                nelkanoFriendsLoadedAtMs = 0;
                runOnUiThread(() -> {
                    // The account name and preferences are updated on the UI thread, and only
                    // after the server accepted the change.
                    nelkanoAccountName = displayName;
                    saveNelkanoAccountPreferences();
                    showStatus(tr("Profile saved.", "Perfil guardado."));
                    refreshProfilePreview(preview, savedProfile, displayName, statusText, avatarColor);
                });
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(e.getMessage()));
            }
        }, "nelkano-profile-save").start();
    }

    /**
     * Rebuilds the preview from the saved profile and fills in any missing field from the
     * submitted values. This way the preview shows what was entered even when the server returns a
     * partial or null profile. The old view is replaced at the same index with the same layout
     * params. If the old view is already detached, nothing changes.
     */
    private void refreshProfilePreview(View[] preview, JSONObject savedProfile, String displayName, String statusText, String avatarColor) {
        if (preview == null || preview.length == 0 || preview[0] == null) {
            return;
        }
        JSONObject previewProfile = savedProfile == null ? new JSONObject() : savedProfile;
        try {
            if (!previewProfile.has("displayName")) previewProfile.put("displayName", displayName);
            if (!previewProfile.has("statusText")) previewProfile.put("statusText", statusText);
            if (!previewProfile.has("avatarColor")) previewProfile.put("avatarColor", avatarColor);
            // The initial is the first character of the name in upper case; for example, "zed"
            // gives "Z". It is set only when the server sent no initial.
            if (!previewProfile.has("initial") && !displayName.isEmpty()) {
                previewProfile.put("initial", displayName.substring(0, 1).toUpperCase(Locale.US));
            }
        } catch (Exception ignored) {
        }
        View oldView = preview[0];
        ViewGroup parent = (ViewGroup) oldView.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(oldView);
        if (index < 0) {
            return;
        }
        View newView = profilePreview(previewProfile);
        ViewGroup.LayoutParams params = oldView.getLayoutParams();
        parent.removeView(oldView);
        parent.addView(newView, index, params);
        // Updating the holder lets a second save in the same editor find and replace this new
        // view.
        preview[0] = newView;
    }

    /**
     * Clears focus first, then asks the input method to hide the keyboard for this field's window.
     */
    private void hideInputForProfileEditor(EditText input) {
        if (input == null) {
            return;
        }
        input.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * Reads the picked image on a worker thread and keeps it as Base64 until the next profile save
     * sends it. A null uri, as when the picker is cancelled, does nothing. Any read error becomes
     * a status message, and the previous selection is left in place.
     */
    @Override
    void onProfileAvatarSelected(Uri uri) {
        if (uri == null) {
            return;
        }
        new Thread(() -> {
            try {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) {
                        throw new IllegalStateException(tr("Could not open image.", "No se pudo abrir la imagen."));
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    int read;
                    // The size check runs before each write. A file of exactly 4,194,304 bytes is
                    // accepted, and one more byte is rejected without reading the rest.
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        if (total > 4 * 1024 * 1024) {
                            throw new IllegalStateException(tr("Image is too large.", "La imagen es demasiado grande."));
                        }
                        bytes.write(buffer, 0, read);
                    }
                    // Uses the type reported by the content resolver, and falls back to
                    // "image/jpeg" when it is blank.
                    String mime = getContentResolver().getType(uri);
                    if (mime == null || mime.trim().isEmpty()) {
                        mime = "image/jpeg";
                    }
                    // NO_WRAP produces a single line without breaks. A 4,194,304-byte file becomes
                    // 4 × 1,398,102 = 5,592,408 characters.
                    String encoded = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                    String name = uri.getLastPathSegment() == null ? tr("Image selected", "Imagen seleccionada") : uri.getLastPathSegment();
                    // Copies into new locals because mime is reassigned above, and lambdas can
                    // only capture effectively final variables.
                    String finalMime = mime;
                    String finalName = name;
                    runOnUiThread(() -> {
                        // The shared avatar fields are written on the UI thread, where
                        // saveFriendsProfile reads them.
                        nelkanoProfileAvatarBase64 = encoded;
                        nelkanoProfileAvatarMime = finalMime;
                        nelkanoProfileAvatarName = finalName;
                        if (nelkanoProfileAvatarLabel != null) {
                            nelkanoProfileAvatarLabel.setText(tr("Selected: ", "Seleccionada: ") + finalName);
                        }
                        showStatus(tr("Image selected.", "Imagen seleccionada."));
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(e.getMessage()));
            }
        }, "nelkano-profile-avatar").start();
    }

    /**
     * Builds the search box like the profile inputs. It also overrides autofill() to ignore any
     * value, marks the field as a filter without suggestions, and passes extra private IME options
     * to the input method.
     */
    private EditText friendSearchInput() {
        EditText input = new EditText(this) {
            @Override
            public int getAutofillType() {
                return View.AUTOFILL_TYPE_NONE;
            }

            @Override
            public void autofill(AutofillValue value) {
            }
        };
        input.setSingleLine(true);
        input.setHint(tr("Search user", "Buscar usuario"));
        input.setTextColor(DesignTokens.COLOR_TEXT);
        input.setHintTextColor(DesignTokens.COLOR_TEXT_MUTED);
        input.setTextSize(16 * authDialogScale);
        input.setPadding(authDp(14), 0, authDp(14), 0);
        input.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8));
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_FILTER
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setPrivateImeOptions("com.google.android.inputmethod.latin.noMicrophoneKey;disableAutofill=true");
        input.setSaveEnabled(false);
        input.setSaveFromParentEnabled(false);
        // Focusable in touch mode, so a tap gives it focus right away.
        input.setFocusableInTouchMode(true);
        if (isAndroidEmulator()) {
            // Keep the soft keyboard hidden on emulators.
            input.setShowSoftInputOnFocus(false);
            input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });
        }
        input.setBackgroundTintList(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            input.setAutofillHints();
        }
        return input;
    }

    /**
     * Lower-cases the build fingerprint, model and product, and returns true if any of them
     * contains one of the listed substrings. A null property counts as empty. Locale.US keeps the
     * lower-casing the same whatever the device's default locale.
     */
    private boolean isAndroidEmulator() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.US);
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US);
        String product = Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase(Locale.US);
        return fingerprint.contains("generic")
                || fingerprint.contains("emulator")
                || model.contains("emulator")
                || model.contains("sdk_gphone")
                || product.contains("sdk")
                || product.contains("emulator");
    }

    /**
     * Builds the search section from the shared search state, checking in this order: query
     * length, loading, error, empty result, then rows. A query under two characters returns a bare
     * layout without padding, so the section takes up no space.
     */
    private View friendSearchResultsView() {
        LinearLayout results = vertical();
        String query = nelkanoFriendSearchQuery == null ? "" : nelkanoFriendSearchQuery.trim();
        if (query.length() < 2) {
            return results;
        }

        results.setPadding(0, dp(10), 0, dp(4));
        results.addView(text(tr("Search results", "Resultados"), DesignTokens.COLOR_TEXT_MUTED, 14, DesignTokens.FONT_BOLD), new LinearLayout.LayoutParams(-1, dp(28)));
        if (nelkanoFriendSearchLoading) {
            results.addView(mutedText(tr("Searching...", "Buscando...")), new LinearLayout.LayoutParams(-1, dp(34)));
            return results;
        }
        String error = nelkanoFriendSearchError == null ? "" : nelkanoFriendSearchError;
        if (!error.isEmpty()) {
            results.addView(mutedText(error), new LinearLayout.LayoutParams(-1, dp(36)));
            return results;
        }

        // Copies the results under the list's lock and builds rows from the copy.
        List<NelkanoFriend> users = snapshot(nelkanoFriendSearchResults);
        if (users.isEmpty()) {
            results.addView(mutedText(tr("No active user found.", "No se encontro ningun usuario activo.")), new LinearLayout.LayoutParams(-1, dp(36)));
            return results;
        }

        for (NelkanoFriend friend : users) {
            // Search hits use "invite" mode, so each row gets an Add button that calls
            // inviteFriend.
            results.addView(friendRow(friend, "invite"), new LinearLayout.LayoutParams(-1, dp(72)));
            addVerticalGap(results, 8);
        }
        return results;
    }

    /**
     * Rebuilds the search section and swaps it in at the host's index with the same layout params,
     * then records the new view as the host. It does nothing when another page is showing or the
     * host is detached.
     */
    private void refreshFriendSearchResults() {
        if (currentPage != UiPage.FRIENDS || friendsSearchResultsHost == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) friendsSearchResultsHost.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(friendsSearchResultsHost);
        if (index < 0) {
            return;
        }
        View replacement = friendSearchResultsView();
        ViewGroup.LayoutParams params = friendsSearchResultsHost.getLayoutParams();
        parent.removeView(friendsSearchResultsHost);
        parent.addView(replacement, index, params);
        friendsSearchResultsHost = replacement;
    }

    /**
     * Builds the scrollable friends list. The loading and error notes are added above the three
     * sections rather than replacing them, so the previous lists stay visible during a reload or
     * after a failed one.
     */
    private View friendsResultsView() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout wrap = vertical();
        wrap.setPadding(0, dp(12), 0, dp(18));

        if (nelkanoFriendsLoading) {
            wrap.addView(mutedText(tr("Loading friends...", "Cargando amigos...")), new LinearLayout.LayoutParams(-1, dp(34)));
            addVerticalGap(wrap, 8);
        }
        String error = nelkanoFriendsError == null ? "" : nelkanoFriendsError;
        if (!error.isEmpty()) {
            wrap.addView(mutedText(error), new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            addVerticalGap(wrap, 8);
        }

        // The mode string decides each section's buttons: friends get Remove, incoming requests
        // get Reject/Accept, and outgoing requests get Cancel.
        addFriendSection(wrap, tr("Friends", "Amigos"), snapshot(nelkanoFriends), "remove");
        addFriendSection(wrap, tr("Pending received", "Solicitudes recibidas"), snapshot(nelkanoFriendRequestsIn), "accept");
        addFriendSection(wrap, tr("Pending sent", "Solicitudes enviadas"), snapshot(nelkanoFriendRequestsOut), "cancel");
        scroll.addView(wrap);
        return scroll;
    }

    /**
     * Uses the same in-place swap as refreshFriendSearchResults, but for the friends list host.
     * The host field must be updated so the next refresh finds the view that is now attached.
     */
    private void refreshFriendsResults() {
        if (currentPage != UiPage.FRIENDS || friendsResultsHost == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) friendsResultsHost.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(friendsResultsHost);
        if (index < 0) {
            return;
        }
        View replacement = friendsResultsView();
        ViewGroup.LayoutParams params = friendsResultsHost.getLayoutParams();
        parent.removeView(friendsResultsHost);
        parent.addView(replacement, index, params);
        friendsResultsHost = replacement;
    }

    /**
     * Always adds the title. An empty list adds a "Nothing here." note instead of rows.
     */
    private void addFriendSection(LinearLayout wrap, String title, List<NelkanoFriend> users, String mode) {
        wrap.addView(text(title, DesignTokens.COLOR_TEXT_MUTED, 14, DesignTokens.FONT_BOLD), new LinearLayout.LayoutParams(-1, dp(28)));
        if (users.isEmpty()) {
            wrap.addView(mutedText(tr("Nothing here.", "Nada aqui.")), new LinearLayout.LayoutParams(-1, dp(36)));
            addVerticalGap(wrap, 8);
            return;
        }
        for (NelkanoFriend friend : users) {
            wrap.addView(friendRow(friend, mode), new LinearLayout.LayoutParams(-1, dp(72)));
            addVerticalGap(wrap, 8);
        }
    }

    /**
     * Draws the avatar, the name and status (each cut to one line), and the action buttons.
     * "accept" mode gives a 150 dp pair of Reject and Accept. Any other mode gives one 96 dp
     * button labelled Remove for "remove", Add for "invite", and Cancel otherwise.
     */
    private View friendRow(NelkanoFriend friend, String mode) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_CARD_BG, 8, DesignTokens.COLOR_BORDER));
        row.addView(friendAvatarView(friend), new LinearLayout.LayoutParams(dp(48), dp(48)));
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        LinearLayout text = vertical();
        text.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = text(friend.displayName(), DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name, new LinearLayout.LayoutParams(-1, dp(22)));
        TextView status = text(friend.visibleStatus(), DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_REGULAR);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(status, new LinearLayout.LayoutParams(-1, dp(20)));
        row.addView(text, new LinearLayout.LayoutParams(0, dp(48), 1));

        if ("accept".equals(mode)) {
            LinearLayout actions = horizontal();
            TextView reject = friendActionButton(tr("Reject", "Rechazar"));
            reject.setOnClickListener(v -> runFriendAction(friend, "reject"));
            actions.addView(reject, new LinearLayout.LayoutParams(0, dp(38), 1));
            actions.addView(new View(this), new LinearLayout.LayoutParams(dp(6), 1));
            TextView accept = friendActionButton(tr("Accept", "Aceptar"));
            accept.setOnClickListener(v -> runFriendAction(friend, "accept"));
            actions.addView(accept, new LinearLayout.LayoutParams(0, dp(38), 1));
            row.addView(actions, new LinearLayout.LayoutParams(dp(150), dp(38)));
        } else {
            String label = "remove".equals(mode)
                    ? tr("Remove", "Eliminar")
                    : ("invite".equals(mode) ? tr("Add", "Anadir") : tr("Cancel", "Cancelar"));
            TextView action = friendActionButton(label);
            // "invite" sends a new request through inviteFriend. Every other mode is passed
            // unchanged to runFriendAction, which maps it to an endpoint.
            action.setOnClickListener(v -> {
                if ("invite".equals(mode)) {
                    inviteFriend(friend);
                } else {
                    runFriendAction(friend, mode);
                }
            });
            row.addView(action, new LinearLayout.LayoutParams(dp(96), dp(38)));
        }
        return row;
    }

    private TextView friendActionButton(String label) {
        TextView button = text(label, DesignTokens.COLOR_PRIMARY, 13, DesignTokens.FONT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_SECONDARY_BG, 8));
        // Registered with gamepadFocusable so the button is part of the controller focus handling.
        gamepadFocusable(button);
        return button;
    }

    private View friendAvatarView(NelkanoFriend friend) {
        return friendAvatarView(friend, 48);
    }

    /**
     * When the avatar URL resolves to something non-empty, the image sits in a frame whose
     * background is the colored fallback circle. That circle shows while the bitmap loads or if
     * loading fails. A cached bitmap is used right away; otherwise a download starts. Without a
     * URL, the friend's initial is drawn on the same circle.
     */
    private View friendAvatarView(NelkanoFriend friend, int dpSize) {
        String avatarUrl = absoluteFriendAvatarUrl(friend.avatarUrl);
        if (!avatarUrl.isEmpty()) {
            FrameLayout holder = new FrameLayout(this);
            holder.setBackground(avatarFallbackDrawable(friend));
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap cached = nelkanoFriendAvatarCache.get(avatarUrl);
            if (cached != null) {
                image.setImageBitmap(cached);
            } else {
                loadFriendAvatar(avatarUrl, image);
            }
            holder.addView(image, new FrameLayout.LayoutParams(dp(dpSize), dp(dpSize), Gravity.CENTER));
            return holder;
        }
        // Sizes above 48 dp get 18 sp text; the default 48 dp avatar gets 16 sp.
        TextView avatar = text(friend.avatarInitial(), DesignTokens.COLOR_TEXT, dpSize > 48 ? 18 : 16, DesignTokens.FONT_BOLD);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(avatarFallbackDrawable(friend));
        return avatar;
    }

    /**
     * Turns the friend's color string into an oval fill through DesignTokens.avatarColor, with a 1
     * dp border stroke.
     */
    private GradientDrawable avatarFallbackDrawable(NelkanoFriend friend) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(DesignTokens.avatarColor(friend.avatarColor));
        drawable.setStroke(dp(1), DesignTokens.COLOR_BORDER);
        return drawable;
    }

    /**
     * Starts one thread per uncached avatar, with 5-second connect and read timeouts. A successful
     * decode is cached under the absolute URL before it is shown, so later rows reuse it. Any
     * failure is ignored and the fallback circle stays.
     */
    private void loadFriendAvatar(String url, ImageView image) {
        new Thread(() -> {
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(url).openConnection();
                http.setConnectTimeout(5000);
                http.setReadTimeout(5000);
                try (InputStream input = http.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap != null) {
                        nelkanoFriendAvatarCache.put(url, bitmap);
                        runOnUiThread(() -> image.setImageBitmap(bitmap));
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }
        }, "nelkano-friend-avatar").start();
    }

    /**
     * Leaves empty and http(s) paths as they are. Other paths are joined to the trimmed API base
     * after removing trailing slashes. For example, base "base//" with "/a.png" or "a.png" gives
     * "base/a.png". With no base, the relative path is returned unchanged.
     */
    private String absoluteFriendAvatarUrl(String path) {
        String clean = path == null ? "" : path.trim();
        if (clean.isEmpty() || clean.startsWith("http://") || clean.startsWith("https://")) {
            return clean;
        }
        String base = nelkanoApiBase == null || nelkanoApiBase.trim().isEmpty() ? "" : nelkanoApiBase.trim();
        while (base.endsWith("/") && base.length() > 1) {
            base = base.substring(0, base.length() - 1);
        }
        if (base.isEmpty()) {
            return clean;
        }
        return clean.startsWith("/") ? base + clean : base + "/" + clean;
    }

    /**
     * Maps the mode to an endpoint: "accept" and "remove" have their own, and anything else,
     * including "reject" and "cancel", posts to the reject endpoint. On success it forces a
     * friends reload so all three sections show the new state; on failure it shows only the status
     * message.
     */
    private void runFriendAction(NelkanoFriend friend, String mode) {
        if (friend == null) {
            return;
        }
        String path = "accept".equals(mode)
                ? "/api/nelkano/friends/accept"
                : ("remove".equals(mode) ? "/api/nelkano/friends/remove" : "/api/nelkano/friends/reject");
        // Prefers the positive friendship id and otherwise sends the user id. For example,
        // friendshipId 0 and uid 42 sends 42.
        int friendshipId = friend.friendshipId > 0 ? friend.friendshipId : friend.uid;
        showStatus(tr("Updating friends...", "Actualizando amigos..."));
        new Thread(() -> {
            try {
                client().friendAction(path, friendshipId);
                runOnUiThread(() -> ensureFriendsCache(true));
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(e.getMessage()));
            }
        }, "nelkano-friend-action").start();
    }

    /**
     * Updates the query and clears the error right away. A query under two characters ends the
     * search at once: results are cleared under their lock and the section goes empty. Otherwise
     * "Searching..." shows, and after 350 ms the search runs only if no newer keystroke has raised
     * the generation. For example, typing "ab" then "abc" within 350 ms searches only "abc".
     */
    private void scheduleFriendSearch(String query) {
        String clean = query == null ? "" : query.trim();
        // The generation counter debounces typing: only the latest query is searched.
        int generation = ++nelkanoFriendSearchGeneration;
        nelkanoFriendSearchQuery = clean;
        nelkanoFriendSearchError = "";
        if (clean.length() < 2) {
            nelkanoFriendSearchLoading = false;
            synchronized (nelkanoFriendSearchResults) {
                nelkanoFriendSearchResults.clear();
            }
            refreshFriendSearchResults();
            return;
        }
        nelkanoFriendSearchLoading = true;
        refreshFriendSearchResults();
        content.postDelayed(() -> {
            if (generation == nelkanoFriendSearchGeneration) {
                runFriendSearch(clean, false);
            }
        }, 350);
    }

    /**
     * Raises the generation again, so an older request still running is ignored when it returns.
     * Users without a positive uid are left out. When autoInvite is set, a request goes to the
     * first raw entry of the response on the worker thread, before the generation check.
     */
    private void runFriendSearch(String query, boolean autoInvite) {
        String clean = query == null ? "" : query.trim();
        if (clean.length() < 2) {
            showStatus(tr("Write a user name or email.", "Escribe un nombre o email."));
            return;
        }
        int generation = ++nelkanoFriendSearchGeneration;
        nelkanoFriendSearchQuery = clean;
        nelkanoFriendSearchLoading = true;
        nelkanoFriendSearchError = "";
        refreshFriendSearchResults();
        new Thread(() -> {
            try {
                JSONObject result = client().searchFriends(clean);
                JSONArray users = result.optJSONArray("users");
                JSONObject autoUser = users != null && users.length() > 0 ? users.optJSONObject(0) : null;
                List<NelkanoFriend> found = new ArrayList<>();
                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        NelkanoFriend friend = NelkanoFriend.fromJson(users.optJSONObject(i));
                        if (friend.uid > 0) {
                            found.add(friend);
                        }
                    }
                }
                if (autoInvite && autoUser != null) {
                    client().friendAction("/api/nelkano/friends/request", autoUser.optInt("uid", 0));
                }
                runOnUiThread(() -> {
                    // A newer search started after this one, so this response is stale and dropped
                    // before it touches shared state.
                    if (generation != nelkanoFriendSearchGeneration) {
                        return;
                    }
                    // Replaced under the same lock that snapshot takes, so the section builder
                    // never copies a half-filled list.
                    synchronized (nelkanoFriendSearchResults) {
                        nelkanoFriendSearchResults.clear();
                        nelkanoFriendSearchResults.addAll(found);
                    }
                    nelkanoFriendSearchLoading = false;
                    nelkanoFriendSearchError = "";
                    refreshFriendSearchResults();
                    if (autoInvite) {
                        if (autoUser == null) {
                            showStatus(tr("No active user found.", "No se encontro ningun usuario activo."));
                        } else {
                            showStatus(tr("Friend request sent.", "Solicitud enviada."));
                            ensureFriendsCache(true);
                        }
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != nelkanoFriendSearchGeneration) {
                        return;
                    }
                    nelkanoFriendSearchLoading = false;
                    // Falls back to a fixed message when the exception has none, so the error
                    // section is never blank.
                    nelkanoFriendSearchError = e.getMessage() == null ? tr("Search failed.", "No se pudo buscar.") : e.getMessage();
                    refreshFriendSearchResults();
                    showStatus(nelkanoFriendSearchError);
                });
            }
        }, "nelkano-friend-search").start();
    }

    /**
     * Ignores a null friend or one without a positive uid. After a successful request it forces a
     * reload so the user appears under pending sent.
     */
    private void inviteFriend(NelkanoFriend friend) {
        if (friend == null || friend.uid <= 0) {
            return;
        }
        showStatus(tr("Sending friend request...", "Enviando solicitud..."));
        new Thread(() -> {
            try {
                client().friendAction("/api/nelkano/friends/request", friend.uid);
                runOnUiThread(() -> {
                    showStatus(tr("Friend request sent.", "Solicitud enviada."));
                    ensureFriendsCache(true);
                });
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(e.getMessage()));
            }
        }, "nelkano-friend-invite").start();
    }

    /**
     * Reloads the three friend lists from the server unless the cache is fresh or a load is
     * already running. Without an account it does nothing. For example, after a load at time T, an
     * unforced call at T + 299,999 ms returns early and one at T + 300,000 ms reloads.
     */
    void ensureFriendsCache(boolean force) {
        if (!hasNelkanoAccount()) {
            return;
        }
        long age = System.currentTimeMillis() - nelkanoFriendsLoadedAtMs;
        // Reload when forced, never loaded, or older than five minutes.
        if (!force && nelkanoFriendsLoadedAtMs > 0 && age < 300000) {
            return;
        }
        // Allows only one load at a time. A forced call that arrives during a load is dropped, not
        // queued, and the running load's result is shown.
        if (nelkanoFriendsLoading) {
            return;
        }
        // Set before the thread starts and followed by a refresh, so "Loading friends..." appears
        // at once.
        nelkanoFriendsLoading = true;
        if (currentPage == UiPage.FRIENDS) {
            refreshFriendsResults();
        }
        new Thread(() -> {
            try {
                JSONObject result = client().friends();
                // Each list is replaced under its own lock, the same lock snapshot takes.
                synchronized (nelkanoFriends) {
                    NelkanoMultiplayerClient.copyArray(result.optJSONArray("friends"), nelkanoFriends);
                }
                synchronized (nelkanoFriendRequestsIn) {
                    NelkanoMultiplayerClient.copyArray(result.optJSONArray("incoming"), nelkanoFriendRequestsIn);
                }
                synchronized (nelkanoFriendRequestsOut) {
                    NelkanoMultiplayerClient.copyArray(result.optJSONArray("outgoing"), nelkanoFriendRequestsOut);
                }
                // The timestamp and error are set only on success. After a failure, the old lists
                // and timestamp remain, and the error note shows above them.
                nelkanoFriendsLoadedAtMs = System.currentTimeMillis();
                nelkanoFriendsError = "";
                runOnUiThread(() -> {
                    // The flag is cleared on the UI thread, where it is set and checked.
                    nelkanoFriendsLoading = false;
                    if (currentPage == UiPage.FRIENDS) {
                        refreshFriendsResults();
                    }
                });
            } catch (Exception e) {
                nelkanoFriendsError = e.getMessage() == null ? "Friends sync failed" : e.getMessage();
                runOnUiThread(() -> {
                    nelkanoFriendsLoading = false;
                    if (currentPage == UiPage.FRIENDS) {
                        refreshFriendsResults();
                    }
                });
            }
        }, "nelkano-friends").start();
    }

    /**
     * Styles both the closed spinner row and each drop-down row through styleSpinnerText. The cast
     * to TextView works because both platform layouts are a single TextView.
     */
    final ArrayAdapter<String> darkSpinnerAdapter(List<String> values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                styleSpinnerText(view);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                styleSpinnerText(view);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Same as the List overload, for a plain array of labels.
     */
    final ArrayAdapter<String> darkSpinnerAdapter(String[] values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                styleSpinnerText(view);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                styleSpinnerText(view);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Uses a fixed 16 sp size, not scaled by authDialogScale, and paints the input background
     * behind the text.
     */
    private void styleSpinnerText(TextView view) {
        view.setTextColor(DesignTokens.COLOR_TEXT);
        view.setTextSize(16);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setBackgroundColor(DesignTokens.COLOR_INPUT_BG);
    }

    /**
     * Creates a new client on every call from the current base, token and device id, so a changed
     * token or base applies to the next request.
     */
    final NelkanoMultiplayerClient client() {
        return new NelkanoMultiplayerClient(normalizeNelkanoApiBase(nelkanoApiBase), nelkanoToken, androidDeviceId());
    }

    /**
     * Copies under the list's own lock, which the writers also take, so callers can iterate the
     * copy without holding it.
     */
    static List<NelkanoFriend> snapshot(List<NelkanoFriend> source) {
        synchronized (source) {
            return new ArrayList<>(source);
        }
    }

    /**
     * Collects display names in list order. It iterates without locking, so pass it a snapshot
     * when the list is shared.
     */
    static List<String> friendLabels(List<NelkanoFriend> friends) {
        List<String> labels = new ArrayList<>();
        for (NelkanoFriend friend : friends) {
            labels.add(friend.displayName());
        }
        return labels;
    }
}
