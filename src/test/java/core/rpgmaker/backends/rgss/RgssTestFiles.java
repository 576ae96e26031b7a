/*
 * Produces RPG Maker test inputs, in memory or on disk: Ruby Marshal byte streams for script and
 * system data, a minimal XP project tree, and an RGSSAD archive with its rolling XOR key. The
 * public builders emit the Marshal type tags themselves and share the private fixnum, string and
 * symbol encoders. rgssad writes its lengths through intLe.
 */
package core.rpgmaker.backends.rgss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.Deflater;

/** Writes the RPG Maker files the tests read: Marshal data, XP project folders, RGSSAD archives. */
public final class RgssTestFiles {
    private RgssTestFiles() {
    }

    /** Scripts.rxdata: Marshal [[id, name, zlib(source)], ...]; each section is {id, name, source}. */
    public static byte[] scripts(String[]... sections) {
        // Starts with the Marshal version bytes 4.8, then an outer array holding one three-element
        // array per section.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(4);
        out.write(8);
        out.write('[');
        fixnum(out, sections.length);
        for (String[] section : sections) {
            out.write('[');
            fixnum(out, 3);
            out.write('i');
            fixnum(out, Integer.parseInt(section[0]));
            string(out, section[1].getBytes(StandardCharsets.UTF_8));
            // Script source is zlib-compressed and stored as a raw string, while the name goes in
            // uncompressed.
            string(out, deflate(section[2].getBytes(StandardCharsets.UTF_8)));
        }
        return out.toByteArray();
    }

    /** System data: an RPG::System object with a UTF-8 @game_title (or none when null). */
    public static byte[] system(String title) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(4);
        out.write(8);
        out.write('o');
        symbol(out, "RPG::System");
        // The object carries one instance variable (@magic_number), or two when a title is added.
        fixnum(out, title == null ? 1 : 2);
        symbol(out, "@magic_number");
        out.write('i');
        fixnum(out, 1234);
        if (title != null) {
            symbol(out, "@game_title");
            // The 'I' wrapper adds one instance variable, E set to true, which marks the string as
            // UTF-8 in Marshal.
            out.write('I');
            string(out, title.getBytes(StandardCharsets.UTF_8));
            fixnum(out, 1);
            symbol(out, "E");
            out.write('T');
        }
        return out.toByteArray();
    }

    /** An XP project folder: Game.ini, Data/Scripts.rxdata with a Main section and a blank one, a BGM file. */
    public static Path xpProject(Path root, String title) throws IOException {
        Files.createDirectories(root.resolve("Data"));
        Files.createDirectories(root.resolve("Audio/BGM"));
        Files.writeString(root.resolve("Game.ini"), "[Game]\r\nLibrary=RGSS104E.dll\r\nScripts=Data\\Scripts.rxdata\r\nTitle=" + title + "\r\n");
        Files.write(root.resolve("Data/Scripts.rxdata"), scripts(
                new String[] {"1", "Scene_Title", "class Scene_Title\n  def main\n  end\nend\n"},
                new String[] {"2", "Main", "begin\n  $scene = Scene_Title.new\n  $scene.main while $scene\nend\n"},
                new String[] {"3", "", ""}));
        // Only the four Ogg magic bytes, enough for the file to exist.
        Files.write(root.resolve("Audio/BGM/Title.ogg"), new byte[] {'O', 'g', 'g', 'S'});
        return root;
    }

    /** An RGSSAD version 1 archive (Game.rgssad) holding the given files. */
    public static byte[] rgssad(Map<String, byte[]> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RGSSAD\0".getBytes(StandardCharsets.US_ASCII));
        out.write(1);
        // After each length field and each name byte, the key becomes key * 7 + 3, with int
        // overflow wrapping.
        int key = 0xDEADCAFE;
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Entries follow the map's iteration order, with slashes turned into backslashes.
            byte[] name = file.getKey().replace('/', '\\').getBytes(StandardCharsets.UTF_8);
            intLe(out, name.length ^ key);
            key = key * 7 + 3;
            for (byte b : name) {
                out.write(b ^ (key & 0xff));
                key = key * 7 + 3;
            }
            byte[] data = file.getValue();
            intLe(out, data.length ^ key);
            key = key * 7 + 3;
            // Data is masked with a copy of the key. The main key does not advance over file data,
            // so the next entry's name length continues from the value after this data length.
            int fileKey = key;
            for (int i = 0; i < data.length; i++) {
                // Byte i is XORed with byte i % 4 of fileKey, low byte first, and fileKey advances
                // after every fourth byte. For i = 5 the shift is 8, applied to the second
                // fileKey. write keeps only the low 8 bits.
                out.write(data[i] ^ (fileKey >>> (8 * (i % 4))));
                if (i % 4 == 3) {
                    fileKey = fileKey * 7 + 3;
                }
            }
        }
        return out.toByteArray();
    }

    private static void intLe(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >>> 8);
        out.write(value >>> 16);
        out.write(value >>> 24);
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] buffer = new byte[data.length + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        // Trims the buffer to the bytes the single deflate call wrote.
        return java.util.Arrays.copyOf(buffer, length);
    }

    private static void symbol(ByteArrayOutputStream out, String name) {
        out.write(':');
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        fixnum(out, bytes.length);
        out.writeBytes(bytes);
    }

    private static void string(ByteArrayOutputStream out, byte[] bytes) {
        out.write('"');
        fixnum(out, bytes.length);
        out.writeBytes(bytes);
    }

    private static void fixnum(ByteArrayOutputStream out, int value) {
        // Marshal fixnum: 0 is one zero byte, and 1 to 122 add 5, so 3 becomes 8. Values up to 255
        // are byte 1 then the value. Anything else is byte 2 then two little-endian bytes.
        if (value == 0) {
            out.write(0);
        } else if (value > 0 && value < 123) {
            out.write(value + 5);
        } else if (value > 0 && value < 256) {
            out.write(1);
            out.write(value);
        } else {
            out.write(2);
            out.write(value);
            out.write(value >>> 8);
        }
    }
}
