/*
 * Turns an iNES or NES 2.0 image, from a path or a byte array, into a Cartridge. load checks the
 * "NES" magic, decodes the mapper number and the PRG/CHR sizes from the header flags, skips an
 * optional trainer, slices out the PRG and CHR bytes and picks a mirroring from flags 6.
 * createMapper then builds the mapper class for that number. Images that isFamicomDiskSystemImage
 * recognises as Disk System data are refused with their own message instead of the generic
 * bad-header one.
 */
package core.nes.cartridge;

import core.nes.mapper.AxromMapper;
import core.nes.mapper.CnromMapper;
import core.nes.mapper.Mapper;
import core.nes.mapper.Mmc1Mapper;
import core.nes.mapper.Mmc3Mapper;
import core.nes.mapper.Mmc5Mapper;
import core.nes.mapper.NromMapper;
import core.nes.mapper.UxromMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Lee imagenes iNES y NES 2.0 y crea el cartucho con su mapper.
 */
public final class CartridgeLoader {
    private static final int HEADER_SIZE = 16;
    private static final int TRAINER_SIZE = 512;
    private static final byte[] FDS_VERIFICATION = "*NINTENDO-HVC*".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    public Cartridge load(String path) throws IOException {
        return load(Files.readAllBytes(Paths.get(path)));
    }

    public Cartridge load(byte[] data) {
        if (data == null || data.length < HEADER_SIZE
                || data[0] != 'N' || data[1] != 'E' || data[2] != 'S' || data[3] != 0x1A) {
            if (isFamicomDiskSystemImage(data)) {
                throw new IllegalArgumentException("Imagen de Famicom Disk System: usa loadFds");
            }
            throw new IllegalArgumentException("Cabecera iNES invalida");
        }
        int flags6 = data[6] & 0xFF;
        int flags7 = data[7] & 0xFF;
        // NES 2.0 is marked by bits 2-3 of flags 7 being binary 10; any other value is decoded as
        // plain iNES.
        boolean nes2 = (flags7 & 0x0C) == 0x08;
        // The low nibble of the mapper number comes from the top of flags 6 and the next nibble
        // from the top of flags 7, e.g. flags6 $41 and flags7 $00 give mapper 4.
        int mapperNumber = (flags6 >>> 4) | (flags7 & 0xF0);
        int prgSize;
        int chrSize;
        if (nes2) {
            // NES 2.0 adds mapper bits 8-11 from the low nibble of byte 8.
            mapperNumber |= (data[8] & 0x0F) << 8;
            prgSize = romSize(data[4] & 0xFF, data[9] & 0x0F, 0x4000);
            chrSize = romSize(data[5] & 0xFF, (data[9] >>> 4) & 0x0F, 0x2000);
        } else {
            // Old dumps with text in bytes 12-15 carry garbage in flags 7: keep the low nibble.
            if (data[12] != 0 || data[13] != 0 || data[14] != 0 || data[15] != 0) {
                mapperNumber &= 0x0F;
            }
            prgSize = (data[4] & 0xFF) * 0x4000;
            chrSize = (data[5] & 0xFF) * 0x2000;
        }
        // Bit 2 of flags 6 marks a 512-byte trainer before the PRG data; it is skipped and not
        // kept.
        int offset = HEADER_SIZE + ((flags6 & 0x04) != 0 ? TRAINER_SIZE : 0);
        // PRG must be non-empty and fully present, e.g. two 16 KiB banks after a plain header need
        // at least 16 + 32768 bytes.
        if (prgSize == 0 || offset + prgSize > data.length) {
            throw new IllegalArgumentException("PRG ROM NES truncada");
        }
        byte[] prg = Arrays.copyOfRange(data, offset, offset + prgSize);
        offset += prgSize;
        // CHR is not checked: the copy is clipped at the end of the data, so a zero CHR count or a
        // short file gives a shorter or empty array.
        byte[] chr = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + chrSize));
        // The four-screen bit takes priority over the vertical/horizontal bit.
        Mirroring mirroring = (flags6 & 0x08) != 0 ? Mirroring.FOUR_SCREEN
                : (flags6 & 0x01) != 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
        return new Cartridge(createMapper(mapperNumber, prg, chr, mirroring), (flags6 & 0x02) != 0);
    }

    /**
     * True for a .fds image with the fwNES header or a raw side that starts with the disk info
     * block.
     */
    public static boolean isFamicomDiskSystemImage(byte[] data) {
        if (data == null || data.length < 16) {
            return false;
        }
        if (data[0] == 'F' && data[1] == 'D' && data[2] == 'S' && data[3] == 0x1A) {
            return true;
        }
        // A raw side must start with block code $01 followed directly by the verification string.
        if (data.length < 1 + FDS_VERIFICATION.length || data[0] != 0x01) {
            return false;
        }
        for (int index = 0; index < FDS_VERIFICATION.length; index++) {
            if (data[1 + index] != FDS_VERIFICATION[index]) {
                return false;
            }
        }
        return true;
    }

    private static Mapper createMapper(int number, byte[] prg, byte[] chr, Mirroring mirroring) {
        return switch (number) {
            case 0 -> new NromMapper(prg, chr, mirroring);
            case 1 -> new Mmc1Mapper(prg, chr, mirroring);
            case 2 -> new UxromMapper(prg, chr, mirroring);
            case 3 -> new CnromMapper(prg, chr, mirroring);
            case 4 -> new Mmc3Mapper(prg, chr, mirroring);
            case 5 -> new Mmc5Mapper(prg, chr, mirroring);
            case 7 -> new AxromMapper(prg, chr);
            // Mapper 119 reuses the MMC3 mapper with its extra constructor flag set.
            case 119 -> new Mmc3Mapper(prg, chr, mirroring, true);
            default -> throw new IllegalArgumentException("Mapper NES no soportado: " + number);
        };
    }

    /**
     * NES 2.0 size: with the MSB nibble $F the LSB byte is EEEEEEMM, giving 2^E * (2M + 1).
     */
    private static int romSize(int lsb, int msb, int unit) {
        // Exponent-multiplier form ignores unit, e.g. lsb $0D gives E=3, M=1, so 8 * 3 = 24 bytes.
        if (msb == 0x0F) {
            return (1 << (lsb >>> 2)) * ((lsb & 0x03) * 2 + 1);
        }
        // Plain form counts units, e.g. msb 1, lsb 0 with unit $4000 gives 256 banks of 16 KiB.
        return ((msb << 8) | lsb) * unit;
    }
}
