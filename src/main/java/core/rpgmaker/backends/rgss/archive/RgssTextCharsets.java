package core.rpgmaker.backends.rgss.archive;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Text of RGSS script sections and settings files. RPG Maker stores scripts as UTF-8, but older
 * Japanese projects and hand-edited files may be Shift_JIS (Windows-31J) or Windows-1252.
 */
public final class RgssTextCharsets {
    private static final List<Charset> FALLBACKS = List.of(
            StandardCharsets.UTF_8, Charset.forName("windows-31j"), Charset.forName("windows-1252"));

    private RgssTextCharsets() {
    }

    /**
     * Decodes with the first charset of UTF-8, Windows-31J and Windows-1252 that reads the bytes
     * without error (Windows-1252 with replacement when none does). A UTF-8 byte order mark is
     * dropped.
     */
    public static String decodeScriptSource(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        int offset = bytes.length >= 3 && (bytes[0] & 0xff) == 0xef
                && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf ? 3 : 0;
        ByteBuffer input = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
        for (Charset charset : FALLBACKS) {
            try {
                return charset.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(input.duplicate())
                        .toString();
            } catch (CharacterCodingException ignored) {
                // try the next charset
            }
        }
        return new String(bytes, offset, bytes.length - offset, FALLBACKS.get(FALLBACKS.size() - 1));
    }
}
