/*
 * Stores a single credential string that callers can check for, read, save and delete.
 */
package com.pelririo.nelkano.translation.api;

import java.io.IOException;

public interface TranslationCredentials {
    boolean isConfigured();

    String read() throws IOException;

    void save(String value) throws IOException;

    void delete() throws IOException;
}
