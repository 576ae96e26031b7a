package core.gameboy.shared.cartridge;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * A ROM image and what its header at 0x0100-0x014F says about it. The header is read once in the
 * constructor; a ROM shorter than the header reads as zeros there.
 */
public final class Cartridge implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The boot logo every licensed cartridge carries at 0x0104.
     */
    private static final int[] LOGO = {
        0xCE, 0xED, 0x66, 0x66, 0xCC, 0x0D, 0x00, 0x0B, 0x03, 0x73, 0x00, 0x83,
        0x00, 0x0C, 0x00, 0x0D, 0x00, 0x08, 0x11, 0x1F, 0x88, 0x89, 0x00, 0x0E,
        0xDC, 0xCC, 0x6E, 0xE6, 0xDD, 0xDD, 0xD9, 0x99, 0xBB, 0xBB, 0x67, 0x63,
        0x6E, 0x0E, 0xEC, 0xCC, 0xDD, 0xDC, 0x99, 0x9F, 0xBB, 0xB9, 0x33, 0x3E
    };

    private final byte[] rom;
    private final String title;
    private final String licensee;
    private final int cartridgeType;
    private final int cgbFlag;
    private final boolean sgb;
    private final boolean headerChecksumOk;
    private final int headerRomLength;
    private final int ramSizeBytes;
    private final boolean sachenMmc1;
    private final boolean wisdomTree;
    private final boolean sintax;
    private final int unlicensedBoard;
    private final boolean mbc1Multicart;
    private final String stableId;

    public Cartridge(byte[] romData) {
        this.rom = romData == null ? new byte[0] : Arrays.copyOf(romData, romData.length);
        this.cartridgeType = header(0x147);
        this.cgbFlag = header(0x143);
        this.title = parseTitle();
        int oldLicensee = header(0x14B);
        this.licensee = oldLicensee == 0x33
            ? new String(new byte[] {(byte) header(0x144), (byte) header(0x145)}, StandardCharsets.US_ASCII).trim()
            : String.format("%02X", oldLicensee);
        // SGB functions need both the SGB flag and the new licensee code marker.
        this.sgb = header(0x146) == 0x03 && oldLicensee == 0x33;
        int checksum = 0;
        for (int address = 0x134; address <= 0x14C; address++) {
            checksum = checksum - header(address) - 1;
        }
        this.headerChecksumOk = (checksum & 0xFF) == header(0x14D);
        int romSizeCode = header(0x148);
        this.headerRomLength = romSizeCode <= 8 ? 0x8000 << romSizeCode : 0;
        this.ramSizeBytes = switch (header(0x149)) {
            case 0x01 -> 0x800;
            case 0x02 -> 0x2000;
            case 0x03 -> 0x8000;
            case 0x04 -> 0x20000;
            case 0x05 -> 0x10000;
            default -> 0;
        };
        // Sachen MMC1 boards scramble the header addresses, so the logo is only found through
        // the unscrambled reading.
        this.sachenMmc1 = !logoAt(0x104, false) && logoAt(0x104, true);
        this.wisdomTree = (cartridgeType == 0x00 || cartridgeType == 0xC0) && rom.length > 0x8000
            && (containsText("WISDOM TREE") || containsText("WISDOM\0TREE"));
        this.sintax = containsText("SINTAX") || containsText("Sintax");
        this.unlicensedBoard = detectUnlicensedBoard();
        this.mbc1Multicart = hasMbc1CompatibleBanking() && rom.length == 0x100000 && logoAt(0x10 * 0x4000 + 0x104, false)
            && logoAt(0x20 * 0x4000 + 0x104, false);
        CRC32 crc = new CRC32();
        crc.update(rom);
        String safeTitle = title.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
        this.stableId = (safeTitle.isEmpty() ? "gameboy" : safeTitle.toLowerCase(Locale.ROOT))
            + "-" + String.format("%08x", crc.getValue());
    }

    /**
     * Sachen MMC1 header reads swap address bits 0 and 6, and bits 1 and 4. The mapping is its own
     * inverse.
     */
    public static int sachenHeaderAddress(int address) {
        int unscrambled = address & ~0x53;
        unscrambled |= (address & 0x40) >> 6;
        unscrambled |= (address & 0x10) >> 3;
        unscrambled |= (address & 0x02) << 3;
        unscrambled |= (address & 0x01) << 6;
        return unscrambled;
    }

    /**
     * Offsets past the end of the image read as 0xFF, like an open bus.
     */
    public int readRom(int offset) {
        if (offset < 0 || offset >= rom.length) {
            return 0xFF;
        }
        return rom[offset] & 0xFF;
    }

    public int getRomLength() {
        return rom.length;
    }

    public int getHeaderRomLength() {
        return headerRomLength;
    }

    /**
     * 16 KiB banks the image really holds; a partial last bank counts as a bank.
     */
    public int getMappedRomBankCount() {
        return Math.max(1, (rom.length + 0x3FFF) / 0x4000);
    }

    public int getRamSizeBytes() {
        return ramSizeBytes;
    }

    /**
     * 8 KiB banks; a 2 KiB RAM still counts as one bank.
     */
    public int getRamBankCount() {
        return (ramSizeBytes + 0x1FFF) / 0x2000;
    }

    public int getCartridgeType() {
        return cartridgeType;
    }

    public String getCartridgeTypeName() {
        if (sachenMmc1) {
            return "Sachen MMC1";
        }
        if (wisdomTree) {
            return "Wisdom Tree";
        }
        if (sintax) {
            return "Sintax";
        }
        switch (unlicensedBoard) {
            case 1: return "NT (unlicensed)";
            case 2: return "Unlicensed (bank at 0x2000)";
            case 3: return "Lasama (unlicensed)";
            default: break;
        }
        return switch (cartridgeType) {
            case 0x00 -> "ROM ONLY";
            case 0x01 -> mbc1Multicart ? "MBC1 multicart" : "MBC1";
            case 0x02 -> "MBC1+RAM";
            case 0x03 -> "MBC1+RAM+BATTERY";
            case 0x05 -> "MBC2";
            case 0x06 -> "MBC2+BATTERY";
            case 0x08 -> "ROM+RAM";
            case 0x09 -> "ROM+RAM+BATTERY";
            case 0x0B -> "MMM01";
            case 0x0C -> "MMM01+RAM";
            case 0x0D -> "MMM01+RAM+BATTERY";
            case 0x0F -> "MBC3+TIMER+BATTERY";
            case 0x10 -> "MBC3+TIMER+RAM+BATTERY";
            case 0x11 -> "MBC3";
            case 0x12 -> "MBC3+RAM";
            case 0x13 -> "MBC3+RAM+BATTERY";
            case 0x19 -> "MBC5";
            case 0x1A -> "MBC5+RAM";
            case 0x1B -> "MBC5+RAM+BATTERY";
            case 0x1C -> "MBC5+RUMBLE";
            case 0x1D -> "MBC5+RUMBLE+RAM";
            case 0x1E -> "MBC5+RUMBLE+RAM+BATTERY";
            case 0x20 -> "MBC6";
            case 0x22 -> "MBC7+SENSOR+RUMBLE+RAM+BATTERY";
            case 0xFC -> "POCKET CAMERA";
            case 0xFD -> "BANDAI TAMA5";
            case 0xFE -> "HuC3";
            case 0xFF -> "HuC1+RAM+BATTERY";
            default -> "UNKNOWN";
        };
    }

    public String getTitle() {
        return title;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getStableId() {
        return stableId;
    }

    /**
     * 0x80 marks a title that also runs on the original machine, 0xC0 a Color-only title.
     */
    public boolean isCgb() {
        return cgbFlag == 0x80 || cgbFlag == 0xC0;
    }

    public boolean isSgb() {
        return sgb;
    }

    public boolean isHeaderChecksumOk() {
        return headerChecksumOk;
    }

    public boolean hasBattery() {
        return switch (cartridgeType) {
            case 0x03, 0x06, 0x09, 0x0D, 0x0F, 0x10, 0x13, 0x1B, 0x1E, 0x22, 0xFC, 0xFE, 0xFF -> true;
            default -> false;
        };
    }

    public boolean hasRtc() {
        return cartridgeType == 0x0F || cartridgeType == 0x10;
    }

    public boolean hasMbc1CompatibleBanking() {
        return cartridgeType >= 0x01 && cartridgeType <= 0x03;
    }

    public boolean isMbc1Multicart() {
        return mbc1Multicart;
    }

    public boolean hasMbc2() {
        return cartridgeType == 0x05 || cartridgeType == 0x06;
    }

    public boolean hasMbc3() {
        return cartridgeType >= 0x0F && cartridgeType <= 0x13;
    }

    public boolean hasMbc5() {
        return cartridgeType >= 0x19 && cartridgeType <= 0x1E;
    }

    public boolean hasMbc7() {
        return cartridgeType == 0x22;
    }

    public boolean hasHuc1() {
        return cartridgeType == 0xFF;
    }

    public boolean hasHuc3() {
        return cartridgeType == 0xFE;
    }

    public boolean hasTama5() {
        return cartridgeType == 0xFD;
    }

    public boolean hasGameBoyCamera() {
        return cartridgeType == 0xFC;
    }

    public boolean hasSachenMmc1() {
        return sachenMmc1;
    }

    public boolean hasWisdomTree() {
        return wisdomTree;
    }

    public boolean hasSintax() {
        return sintax;
    }

    /**
     * 0 none, 1 NT, 2 a single bank register at 0x2000, 3 Lasama.
     */
    public int getUnlicensedBoard() {
        return unlicensedBoard;
    }

    /**
     * Unlicensed boards carry no header code of their own, so their menus give them away: Lasama
     * code stores to 0x2080, NT code to the 0x5001-0x5003 registers. A ROM-only header on an image
     * larger than 32 KiB can only reach its banks through a plain register at 0x2000.
     */
    private int detectUnlicensedBoard() {
        if (sachenMmc1 || wisdomTree || sintax || rom.length <= 0x8000 || cartridgeType > 0x03) {
            return 0;
        }
        if (containsText("LASAMA") || containsCode(0xEA, 0x80, 0x20)) {
            return 3;
        }
        if (containsCode(0xEA, 0x01, 0x50) || containsCode(0xEA, 0x02, 0x50) || containsCode(0xEA, 0x03, 0x50)) {
            return 1;
        }
        return cartridgeType == 0x00 ? 2 : 0;
    }

    private String parseTitle() {
        // Color titles give the last title bytes to the manufacturer code and the CGB flag.
        int end = isCgb() ? 0x143 : 0x144;
        StringBuilder builder = new StringBuilder();
        for (int address = 0x134; address < end; address++) {
            int value = header(address);
            if (value == 0) {
                break;
            }
            builder.append(value >= 0x20 && value < 0x7F ? (char) value : '?');
        }
        return builder.toString().trim();
    }

    private boolean logoAt(int start, boolean sachenScrambled) {
        for (int i = 0; i < LOGO.length; i++) {
            int address = start + i;
            if (sachenScrambled) {
                address = (address & ~0xFF) | sachenHeaderAddress(address & 0xFF);
            }
            if (readRom(address) != LOGO[i]) {
                return false;
            }
        }
        return true;
    }

    private boolean containsText(String text) {
        return contains(text.getBytes(StandardCharsets.US_ASCII));
    }

    private boolean containsCode(int... code) {
        byte[] needle = new byte[code.length];
        for (int i = 0; i < code.length; i++) {
            needle[i] = (byte) code[i];
        }
        return contains(needle);
    }

    /**
     * Searches the fixed first bank only.
     */
    private boolean contains(byte[] needle) {
        int limit = Math.min(rom.length, 0x4000) - needle.length;
        outer:
        for (int i = 0; i <= limit; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (rom[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    private int header(int address) {
        return address < rom.length ? rom[address] & 0xFF : 0;
    }
}
