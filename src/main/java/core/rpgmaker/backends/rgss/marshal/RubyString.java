package core.rpgmaker.backends.rgss.marshal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** A Ruby String: its raw bytes and the encoding its instance variables name. */
public final class RubyString {
    private final byte[] bytes;
    private Charset charset;

    RubyString(byte[] bytes) {
        this.bytes = bytes;
    }

    void setEncodingIvar(String name, Object value) {
        // "E" true means UTF-8 and false US-ASCII; "encoding" names any other encoding.
        if ("E".equals(name)) {
            charset = Boolean.TRUE.equals(value) ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII;
        } else if ("encoding".equals(name) && value instanceof RubyString) {
            try {
                charset = Charset.forName(((RubyString) value).text());
            } catch (RuntimeException ignored) {
                charset = null;
            }
        }
    }

    public byte[] bytes() {
        return bytes.clone();
    }

    /** The encoding of the string, or null for a binary string (RGSS1 writes all text so). */
    public Charset charset() {
        return charset;
    }

    /** Text in the string's own encoding; strings without one are read as UTF-8. */
    public String text() {
        return new String(bytes, charset == null ? StandardCharsets.UTF_8 : charset);
    }

    @Override
    public String toString() {
        return text();
    }
}
