/*
 * An immutable record of one extracted string: its id, original text, encoding, context, byte
 * offset and length in the source, kind, and a language hint.
 */
package com.pelririo.nelkano.translation;

public final class TextUnit {
    public enum Kind { DIALOGUE, NAME, CHOICE, LABEL, TUTORIAL, CANDIDATE }

    public final String id;
    public final String original;
    public final String encoding;
    public final String context;
    public final int offset;
    public final int byteLength;
    public final Kind kind;
    public final String languageHint;

    public TextUnit(String id, String original, String encoding, String context,
                    int offset, int byteLength, Kind kind) {
        // Uses "und", the BCP 47 tag for an undetermined language, as the hint.
        this(id, original, encoding, context, offset, byteLength, kind, "und");
    }

    public TextUnit(String id, String original, String encoding, String context,
                    int offset, int byteLength, Kind kind, String languageHint) {
        this.id = id; this.original = original; this.encoding = encoding; this.context = context;
        this.offset = offset; this.byteLength = byteLength; this.kind = kind;
        this.languageHint = languageHint;
    }
}
