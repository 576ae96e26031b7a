/*
 * Answers two questions about a format: whether its id is in a fixed indexed set, and whether the
 * format and encoding can be written. The second question is delegated to the standard translation
 * systems.
 */
package com.pelririo.nelkano.translation;

import com.pelririo.nelkano.translation.systems.TranslationSystems;

import java.util.Arrays;

public final class PatchCapabilities {
    private PatchCapabilities() {}

    public static boolean indexed(String format) {
        // A new list is built on each call. The match is exact and case-sensitive, and null or
        // unlisted ids give false.
        return Arrays.asList(
                "nitro-bmg-v1", "count32-offset32-nul-text-v1",
                "count32-offset32-utf16-v1", "msg-keyed-offset-text-v1",
                "ntro-utf8-string-database-v1", "locale-key-value-text-v1",
                "language-attribute-xml-v1", "rotating-xor-message-v1",
                "reserved-index-fullwidth-script-v1",
                "font-mapped-text-v1",
                "lang-relative-offsets-v1",
                "utf16-language-banks-v1",
                "hash-length-stringtable-v1",
                "indexed-length32-text-v1",
                "versioned-offset16-string-bank-v1").contains(format);
    }

    public static boolean writable(String format, String encoding) {
        return TranslationSystems.standard().writable(format, encoding);
    }
}
