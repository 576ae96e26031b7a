/*
 * Persists one server session id per scope and account so that session can be closed later. The
 * store key is built once from the trimmed, lowercased scope and account id, and remember stores
 * or clears the id under it. close and closeRemembered call a Closer, then forget the id only if
 * it is still the stored one.
 */
package com.pelririo.nelkanoandroid;

import android.content.SharedPreferences;

import java.util.Locale;

final class NelkanoServerSessionLease {
    static final String GBA_CABLE = "gba-cable";
    static final String ONLINE_LAYER = "online-layer";

    interface Store {
        String get(String key);

        void put(String key, String value);

        void remove(String key);
    }

    interface Closer {
        void close(String sessionId) throws Exception;
    }

    private final Store store;
    private final String key;

    NelkanoServerSessionLease(Store store, String scope, String accountId) {
        if (store == null) {
            throw new IllegalArgumentException("missing session lease store");
        }
        this.store = store;
        // Example: scope " GBA-Cable " and account "Ab12" give the key
        // nelkano-server-session.gba-cable.ab12, so ids differing only in case share one lease.
        this.key = "nelkano-server-session."
                + safe(scope).toLowerCase(Locale.ROOT) + '.'
                + safe(accountId).toLowerCase(Locale.ROOT);
    }

    static NelkanoServerSessionLease forPreferences(
            SharedPreferences preferences,
            String scope,
            String accountId) {
        return new NelkanoServerSessionLease(
                new Store() {
                    @Override
                    public String get(String key) {
                        return preferences.getString(key, "");
                    }

                    @Override
                    public void put(String key, String value) {
                        // apply() updates the preferences at once but writes to disk
                        // asynchronously.
                        preferences.edit().putString(key, value).apply();
                    }

                    @Override
                    public void remove(String key) {
                        preferences.edit().remove(key).apply();
                    }
                },
                scope,
                accountId);
    }

    /**
     * A null or blank id removes the key instead of storing an empty value.
     */
    void remember(String sessionId) {
        final String safe = safe(sessionId);
        if (safe.isEmpty()) {
            store.remove(key);
        } else {
            store.put(key, safe);
        }
    }

    String remembered() {
        return safe(store.get(key));
    }

    boolean closeRemembered(Closer closer) throws Exception {
        final String sessionId = remembered();
        // Returns false only when nothing is remembered; otherwise true once close returns.
        if (sessionId.isEmpty()) return false;
        close(sessionId, closer);
        return true;
    }

    void close(String sessionId, Closer closer) throws Exception {
        final String safe = safe(sessionId);
        if (safe.isEmpty() || closer == null) return;
        // If the closer throws, the exception propagates before the removal below, so the lease
        // survives for a retry.
        closer.close(safe);
        // Only a matching id is forgotten, so closing some other session leaves the remembered one
        // in place.
        if (safe.equals(remembered())) {
            store.remove(key);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
