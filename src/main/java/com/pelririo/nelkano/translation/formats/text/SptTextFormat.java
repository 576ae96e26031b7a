/*
 * Parses a NUL/CR-delimited Shift-JIS script into translatable text units and rebuilds its bytes.
 * read walks the data one command at a time, splitting arguments on NUL and commands on CR, and
 * decodes every argument strictly with windows-31j. It then matches the command name against known
 * patterns and hands argument ranges to field, which builds dialogue, name, choice, label and
 * tutorial units. Arguments that field did not claim but that contain Japanese become candidate
 * units. The first command holds only the declared count of later commands, which is checked after
 * parsing, and the returned document rebuilds the bytes from the stored argument arrays.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class SptTextFormat implements TextFormat {
    /**
     * Every argument is decoded with this charset, and its name is recorded in each unit.
     */
    private static final Charset ENCODING = Charset.forName("windows-31j");

    public String id() {
        return "nul-cr-script-sjis-v2";
    }

    // A script starts with a decimal command count followed by NUL and CR.
    public boolean recognizes(String entryPath, byte[] data) {
        int index = 0;
        // At most seven leading digits are accepted, and at least one digit must be followed by
        // NUL and then CR, so "12\0\r" passes while "\0\r" or "12\0x" does not.
        while (index < data.length && index < 7 && data[index] >= '0' && data[index] <= '9') {
            index++;
        }
        return index > 0 && index + 1 < data.length && data[index] == 0 && data[index + 1] == '\r';
    }

    public Document read(byte[] data) throws IOException {
        if (!recognizes("", data)) {
            throw new IOException("Not a NUL/CR script");
        }
        // One entry per command, each holding the raw argument bytes, kept for reconstruct.
        List<List<byte[]>> commands = new ArrayList<List<byte[]>>();
        final List<TextUnit> units = new ArrayList<TextUnit>();
        int cursor = 0;
        int totalArguments = 0;
        while (cursor < data.length) {
            // Checked before each new command, so parsing stops with an error once more than 20000
            // commands have been read.
            if (commands.size() > 20000) {
                throw new IOException("Script command limit");
            }
            List<byte[]> arguments = new ArrayList<byte[]>();
            // values and offsets run parallel to arguments, holding the decoded text and each
            // argument's start offset in data.
            List<String> values = new ArrayList<String>();
            List<Integer> offsets = new ArrayList<Integer>();
            // Arguments end with NUL; a CR after the NUL ends the command.
            while (true) {
                int start = cursor;
                int end = start;
                // Scanning stops at CR as well as at NUL, so a CR reached before the argument's
                // NUL fails the check below.
                while (end < data.length && data[end] != 0 && data[end] != '\r') {
                    end++;
                }
                if (end >= data.length || data[end] != 0) {
                    throw new IOException("Unterminated script argument");
                }
                final byte[] argument = Arrays.copyOfRange(data, start, end);
                totalArguments++;
                if (totalArguments > 100000) {
                    throw new IOException("Script total argument limit");
                }
                arguments.add(argument);
                offsets.add(start);
                // decode reports malformed or unmappable bytes as CharacterCodingException, which
                // is an IOException, so one undecodable argument fails the whole read.
                values.add(decode(argument));
                if (arguments.size() > 1024) {
                    throw new IOException("Script argument limit");
                }
                cursor = end + 1;
                // Every NUL must be followed by at least one more byte, so data that ends in a NUL
                // without the closing CR is rejected.
                if (cursor == data.length) {
                    throw new IOException("Missing script command separator");
                }
                if (data[cursor] == '\r') {
                    // Skips both the NUL and the CR; if the byte after the NUL is not CR, it
                    // starts the next argument of the same command.
                    cursor = end + 2;
                    break;
                }
            }
            // Index of this command; index 0 is the count header, which the lineNumber > 0 check
            // keeps out of text extraction.
            int lineNumber = commands.size();
            String command = values.get(0);
            // field sets this for every argument it covers, even when it then drops the text, so
            // those arguments are never also offered as candidates.
            boolean[] consumed = new boolean[arguments.size()];
            if (lineNumber > 0) {
                int count = arguments.size();
                // For a message, all arguments from index 2 on join into one dialogue unit, with
                // control codes masked.
                if (command.matches("message[01]?") && count >= 3) {
                    field(units, values, offsets, arguments, consumed, lineNumber, 2, count, TextUnit.Kind.DIALOGUE, true);
                } else if (command.matches("nameset[01]?") && count >= 3) {
                    // A four-argument nameset whose second and third arguments are equal and whose
                    // fourth is one character yields no name unit, but its Japanese arguments can
                    // still become candidates below.
                    if (count != 4 || !values.get(1).equals(values.get(2)) || values.get(3).length() != 1) {
                        field(units, values, offsets, arguments, consumed, lineNumber, 2, count, TextUnit.Kind.NAME, true);
                    }
                } else if (command.matches("scriptcall[01]?") && count >= 4 && values.get(1).equals("select")) {
                    int selectCount;
                    try {
                        selectCount = Integer.parseInt(values.get(2));
                    } catch (NumberFormatException exception) {
                        throw new IOException("Invalid select", exception);
                    }
                    // The declared choice count must match the remaining arguments.
                    if (selectCount < 0 || count != selectCount + 3) {
                        throw new IOException("Unknown select signature");
                    }
                    // Each choice gets its own unit: values scriptcall, select, 2, A, B give count
                    // 5 = 2 + 3 and units for arguments 3 and 4.
                    for (int choice = 3; choice < count; choice++) {
                        field(units, values, offsets, arguments, consumed, lineNumber, choice, choice + 1, TextUnit.Kind.CHOICE, false);
                    }
                } else if (command.startsWith("ifselect") && count == 2) {
                    field(units, values, offsets, arguments, consumed, lineNumber, 1, 2, TextUnit.Kind.CHOICE, false);
                } else if (command.equals("else") && count == 3 && values.get(1).startsWith("ifselect")) {
                    field(units, values, offsets, arguments, consumed, lineNumber, 2, 3, TextUnit.Kind.CHOICE, false);
                } else if (command.equals("mboxselect") && count >= 4 && (values.get(2).equals("H") || values.get(2).equals("V"))) {
                    for (int choice = 3; choice < count; choice++) {
                        field(units, values, offsets, arguments, consumed, lineNumber, choice, choice + 1, TextUnit.Kind.CHOICE, false);
                    }
                } else if (command.matches("actortext[01]?") && count == 3) {
                    field(units, values, offsets, arguments, consumed, lineNumber, 2, 3, TextUnit.Kind.LABEL, false);
                } else if (command.equals("gosub") && (count == 3 || count == 4) && (values.get(1).equals("SET_MSG1") || values.get(1).equals("TUTO_ON"))) {
                    // The last argument, index 2 or 3, holds the tutorial text.
                    field(units, values, offsets, arguments, consumed, lineNumber, count - 1, count, TextUnit.Kind.TUTORIAL, false);
                }
                // Remaining Japanese arguments are offered as candidates.
                for (int argument = 1; argument < count; argument++) {
                    if (!consumed[argument] && hasJapanese(values.get(argument))) {
                        byte[] oldBytes = arguments.get(argument);
                        // A candidate unit spans only this argument's bytes, with its NUL left
                        // out.
                        units.add(new TextUnit(
                                "line:" + lineNumber + ":arg:" + argument,
                                values.get(argument),
                                ENCODING.name(),
                                "opaque script argument",
                                offsets.get(argument),
                                oldBytes.length,
                                TextUnit.Kind.CANDIDATE
                        ));
                    }
                }
            }
            // The header command is stored too, so commands.size() - 1 is the number of script
            // commands.
            commands.add(arguments);
        }
        int declaredCount;
        try {
            // The header's first argument is read as a number; recognizes has already made sure it
            // consists of digits followed by NUL and CR.
            declaredCount = Integer.parseInt(new String(commands.get(0).get(0), StandardCharsets.US_ASCII));
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid script count", exception);
        }
        if (commands.get(0).size() != 1 || declaredCount != commands.size() - 1) {
            throw new IOException("Script count mismatch");
        }
        final List<TextUnit> frozen = Collections.unmodifiableList(units);
        return new Document() {
            public List<TextUnit> units() {
                return frozen;
            }

            // Every parsed byte belonged to an argument, to its NUL or to a command's CR, so
            // writing them back in order reproduces the input.
            public byte[] reconstruct() {
                ByteArrayOutputStream output = new ByteArrayOutputStream(data.length);
                for (List<byte[]> command : commands) {
                    for (byte[] argument : command) {
                        output.write(argument, 0, argument.length);
                        output.write(0);
                    }
                    output.write('\r');
                }
                return output.toByteArray();
            }
        };
    }

    /**
     * Joins arguments first to last - 1 into one unit of the given kind and marks them all as
     * consumed. With maskControls, an argument made of one capital letter plus digits, such as
     * A12, becomes {{A12}}, and text that is empty or only such a code is dropped. The unit's
     * length runs from the first argument's start to the last one's end and takes in the NULs
     * between them: arguments at offset 10 (4 bytes) and offset 15 (6 bytes) give 15 + 6 - 10 =
     * 11.
     */
    private static void field(List<TextUnit> units, List<String> values, List<Integer> offsets, List<byte[]> arguments, boolean[] consumed, int lineNumber, int first, int last, TextUnit.Kind kind, boolean maskControls) {
        StringBuilder combined = new StringBuilder();
        for (int i = first; i < last; i++) {
            consumed[i] = true;
            String value = values.get(i);
            if (maskControls && value.matches("[A-Z][0-9]+")) {
                value = "{{" + value + "}}";
            }
            combined.append(value);
        }
        String value = combined.toString();
        if (value.isEmpty() || value.matches("[A-Z][0-9]+") || value.matches("\\{\\{[A-Z][0-9]+\\}\\}")) {
            return;
        }
        // Names that look like identifiers or paths are not translatable text.
        if (kind == TextUnit.Kind.NAME && !hasJapanese(value) && value.matches("[A-Za-z0-9_./-]*[_./][A-Za-z0-9_./-]*")) {
            return;
        }
        // A single argument gives a locator like line:7:arg:2, and a range gives line:7:args:2:5,
        // whose end is exclusive.
        String locator = last == first + 1 ? ":arg:" + first : ":args:" + first + ":" + last;
        units.add(new TextUnit(
                "line:" + lineNumber + locator,
                value,
                ENCODING.name(),
                "spt-v2:" + kind.name() + " / " + values.get(0),
                offsets.get(first),
                offsets.get(last - 1) + arguments.get(last - 1).length - offsets.get(first),
                kind
        ));
    }

    static String decode(byte[] data) throws CharacterCodingException {
        // A new decoder is built on each call, and REPORT makes invalid bytes throw instead of
        // being replaced.
        return ENCODING.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
    }

    static boolean hasJapanese(String value) {
        // True when any code point is hiragana or katakana, a CJK unified ideograph, or halfwidth
        // katakana.
        return value.codePoints().anyMatch((int codePoint) -> (codePoint >= 0x3040 && codePoint <= 0x30ff) || (codePoint >= 0x4e00 && codePoint <= 0x9fff) || (codePoint >= 0xff66 && codePoint <= 0xff9d));
    }
}
