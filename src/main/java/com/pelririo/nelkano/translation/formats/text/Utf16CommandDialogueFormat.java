/*
 * Reads a UTF-16LE script that begins with a byte-order mark and extracts the dialogue following
 * each command line of eight comma-terminated integers. read() walks the decoded text line by line
 * as a small state machine. Between messages, markup and comment lines are skipped and a command
 * sets pendingCommand. The lines that follow, up to one ending in ']' or '］', form one DIALOGUE
 * unit. Byte offsets are derived from char positions, and the units go to
 * StructuredTextSupport.document.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utf16CommandDialogueFormat implements TextFormat {
    private static final Pattern COMMAND = Pattern.compile("(?:-?[0-9]+,){8}");
    /**
     * Matches either a run of non-newline characters or a run of newlines, so every part of the
     * text is visited in order.
     */
    private static final Pattern LINE = Pattern.compile("[^\\r\\n]+|[\\r\\n]+");

    @Override public String id() { return "utf16-command-dialogue-v1"; }

    @Override public boolean recognizes(String name, byte[] data) {
        if (data.length < 10 || data[0] != (byte) 0xff || data[1] != (byte) 0xfe) return false;
        try {
            // Only the first 2048 bytes after the mark are sampled, rounded down to an even count
            // so no two-byte code unit is split.
            String text = TextDecoding.decode(data, 2, Math.min(data.length - 2, 2048) & ~1, "UTF-16LE");
            return text.startsWith("<") && text.contains("//")
                && Pattern.compile("(?m)^(?:-?[0-9]+,){8}\\r?$").matcher(text).find();
        } catch (IOException e) { return false; }
    }

    @Override public Document read(byte[] data) throws IOException {
        if (!recognizes("", data)) throw new IOException("Not UTF16 command dialogue");
        String text = TextDecoding.decode(data, 2, data.length - 2, "UTF-16LE");
        if (!TextDecoding.printable(text)) throw new IOException("Control bytes in command dialogue");

        Matcher line = LINE.matcher(text);
        List<TextUnit> units = new ArrayList<>();
        int message = -1, messages = 0; boolean pendingCommand = false;
        while (line.find()) {
            String token = line.group().trim();
            if (token.isEmpty()) continue;
            // Between messages, markup and comment lines are skipped, but not directly after a
            // command, which must be followed by dialogue. Once a message has started these checks
            // are bypassed, so such lines become part of its text.
            if (message < 0 && (token.startsWith("<") || token.startsWith("//"))) {
                if (pendingCommand) throw new IOException("Command without dialogue");
                continue;
            }
            if (message < 0 && COMMAND.matcher(token).matches()) {
                if (pendingCommand) throw new IOException("Consecutive dialogue commands");
                pendingCommand = true; continue;
            }
            if (!pendingCommand) throw new IOException("Unexpected script statement");
            if (message < 0) message = line.start(); // includes only the text; commands remain outside
            int end = line.end();
            while (end > message && Character.isWhitespace(text.charAt(end - 1))) end--;
            // end now indexes the last non-whitespace char of the line. The trimmed token is
            // non-empty, so this char lies at or after message.
            end--;
            char last = text.charAt(end);
            if (last == ']' || last == '］') {
                // The closing bracket is excluded from the unit. The byte offset is 2 for the mark
                // plus two bytes per char: a message from char 40 up to char 45 gives offset 82
                // and length 10. A message that is only the bracket produces no unit but still
                // resets the state.
                if (end > message) {
                    units.add(new TextUnit("message:" + messages,
                        text.substring(message, end), "UTF-16LE",
                        "Bracket-ended message; eight command arguments excluded; inline markup remains opaque",
                        2 + message * 2, (end - message) * 2, TextUnit.Kind.DIALOGUE));
                    messages++;
                }
                message = -1; pendingCommand = false;
            }
            if (units.size() > 20000) throw new IOException("Command dialogue field limit");
        }
        // A command whose dialogue never closes yields a CANDIDATE unit running to the end of the
        // text. A trailing command with no dialogue is an error.
        if (pendingCommand) {
            if (message < 0) throw new IOException("Missing final dialogue");
            units.add(new TextUnit("tail:" + messages, text.substring(message), "UTF-16LE",
                "Unterminated final dialogue; manual review required", 2 + message * 2,
                (text.length() - message) * 2, TextUnit.Kind.CANDIDATE));
        }
        if (units.isEmpty()) throw new IOException("No dialogue fields");
        return StructuredTextSupport.document(data, units);
    }

    @Override public boolean hasDefinitiveSignature() { return false; }
}
