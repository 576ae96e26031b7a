/*
 * Keeps pairing data in private SharedPreferences: a lazily created installation id, a
 * receiver-enabled switch, the last receiver connected to, and a secret and a name for each peer
 * under "secret." and "name." followed by the peer id. The set of paired peers is found by
 * scanning for the secret prefix. Writes use apply(), so they reach memory at once and disk later.
 */
package com.pelririo.nelkano.secondscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PairingStore {
    private static final String PREFS = "nelkano-second-screen-pairings";
    private static final String LAST_RECEIVER_ID = "last-receiver-id";
    private static final String RECEIVER_ENABLED = "receiver-enabled";
    private final SharedPreferences preferences;

    PairingStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String installationId() {
        // Created once from 18 random bytes (36 hex characters) and reused afterwards; an empty
        // stored value is replaced with a new one.
        String existing = preferences.getString("installation-id", null);
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }
        String created = PairingCrypto.randomToken(18);
        preferences.edit().putString("installation-id", created).apply();
        return created;
    }

    String deviceName() {
        // A null model becomes "Android"; otherwise surrounding spaces are trimmed.
        String model = Build.MODEL == null ? "Android" : Build.MODEL.trim();
        return "Nelkano - " + model;
    }

    boolean receiverEnabled() {
        return preferences.getBoolean(RECEIVER_ENABLED, false);
    }

    void setReceiverEnabled(boolean enabled) {
        preferences.edit().putBoolean(RECEIVER_ENABLED, enabled).apply();
    }

    String secretForPeer(String peerId) {
        return preferences.getString("secret." + peerId, null);
    }

    String nameForPeer(String peerId) {
        // Falls back to the id itself when no name was stored.
        return preferences.getString("name." + peerId, peerId);
    }

    void remember(String peerId, String peerName, String secret) {
        preferences.edit()
                .putString("secret." + peerId, secret)
                .putString("name." + peerId, peerName == null ? peerId : peerName)
                .apply();
    }

    void rememberLastReceiver(String receiverId) {
        if (receiverId == null || receiverId.isEmpty()) {
            return;
        }
        preferences.edit().putString(LAST_RECEIVER_ID, receiverId).apply();
    }

    String lastReceiverId() {
        return preferences.getString(LAST_RECEIVER_ID, null);
    }

    void forget(String peerId) {
        SharedPreferences.Editor editor = preferences.edit()
                .remove("secret." + peerId)
                .remove("name." + peerId);
        // The last-receiver entry is removed only when it points at the peer being forgotten.
        if (peerId != null && peerId.equals(lastReceiverId())) {
            editor.remove(LAST_RECEIVER_ID);
        }
        editor.apply();
    }

    List<String> rememberedPeerIds() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only secret keys count as peers, so "secret.ab12" yields "ab12", and a stored name
            // without a secret is not listed.
            if (entry.getKey().startsWith("secret.")) {
                result.add(entry.getKey().substring("secret.".length()));
            }
        }
        return result;
    }
}
