/*
 * Immutable value for one script: its position, id, name, recorded size and raw source bytes, with
 * text decoded on demand through RgssTextCharsets. The byte array is copied on the way in and on
 * the way out, and equality compares every stored value including the byte contents.
 */
package core.rpgmaker.backends.rgss.archive;

import java.util.Arrays;

/** One script entry of an RGSS script archive. */
public final class RgssScriptEntry {

    private final int index;
    private final int id;
    private final String name;
    /**
     * Stored as passed; the external-script readers pass the uncompressed length here.
     */
    private final int compressedSize;
    private final byte[] sourceBytes;

    public RgssScriptEntry(int index, int id, String name, int compressedSize, byte[] sourceBytes) {
        this.index = index;
        this.id = id;
        this.name = name;
        this.compressedSize = compressedSize;
        this.sourceBytes = sourceBytes.clone();
    }

    public int index() {
        return index;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int compressedSize() {
        return compressedSize;
    }

    public int sourceSize() {
        return sourceBytes.length;
    }

    public byte[] sourceBytes() {
        return sourceBytes.clone();
    }

    public String sourceText() {
        return RgssTextCharsets.decodeScriptSource(sourceBytes);
    }

    /**
     * Cuts the text to at most maxCharacters UTF-16 chars; a negative limit yields an empty
     * string.
     */
    public String sourcePreview(int maxCharacters) {
        String text = sourceText();
        if (text.length() <= maxCharacters) {
            return text;
        }
        return text.substring(0, Math.max(0, maxCharacters));
    }

    @Override
    public String toString() {
        return "RgssScriptEntry{index=" + index + ", id=" + id + ", name='" + name
                + "', compressedSize=" + compressedSize + ", sourceSize=" + sourceBytes.length + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RgssScriptEntry)) {
            return false;
        }
        RgssScriptEntry that = (RgssScriptEntry) o;
        return index == that.index
                && id == that.id
                && compressedSize == that.compressedSize
                && name.equals(that.name)
                && Arrays.equals(sourceBytes, that.sourceBytes);
    }

    @Override
    public int hashCode() {
        // Mixes every field that equals compares, with the bytes hashed by content, so equal
        // entries hash alike.
        int result = index;
        result = 31 * result + id;
        result = 31 * result + name.hashCode();
        result = 31 * result + compressedSize;
        result = 31 * result + Arrays.hashCode(sourceBytes);
        return result;
    }
}
