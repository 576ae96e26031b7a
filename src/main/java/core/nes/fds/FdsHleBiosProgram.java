/*
 * Builds 6502 code through chained calls that collect bytes, label addresses and pending operand
 * fixups. Nothing is resolved until install, so a branch may name a label that is defined later.
 * install must therefore come after the last label; it patches every fixup and then writes the
 * code into the BIOS image at its origin.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tiny 6502 assembler for the synthetic BIOS: bytes from a start address, labels, relative
 * branches and absolute operands to labels, resolved when installed.
 */
final class FdsHleBiosProgram {
    private final int origin;
    private final List<Integer> bytes = new ArrayList<>();
    private final Map<String, Integer> labels = new HashMap<>();
    private final List<Fixup> fixups = new ArrayList<>();

    private FdsHleBiosProgram(int origin) {
        this.origin = origin;
    }

    static FdsHleBiosProgram at(int address) {
        return new FdsHleBiosProgram(address);
    }

    FdsHleBiosProgram label(String name) {
        // A label takes the address of the next byte to be emitted. Defining the same name twice
        // throws.
        if (labels.putIfAbsent(name, origin + bytes.size()) != null) {
            throw new IllegalStateException("Etiqueta repetida: " + name);
        }
        return this;
    }

    FdsHleBiosProgram emit(int... values) {
        for (int value : values) {
            bytes.add(value & 0xFF);
        }
        return this;
    }

    /**
     * A relative branch (BPL, BNE, BCC, ...) to a label.
     */
    FdsHleBiosProgram branch(int opcode, String target) {
        bytes.add(opcode & 0xFF);
        // The fixup records the index of the operand byte, which is the byte after the opcode. A
        // zero placeholder reserves its place.
        fixups.add(new Fixup(bytes.size(), target, true));
        bytes.add(0);
        return this;
    }

    /**
     * An instruction with a 16-bit operand that is a label's address (JMP, JSR, LDA abs, ...).
     */
    FdsHleBiosProgram absoluteLabel(int opcode, String target) {
        bytes.add(opcode & 0xFF);
        // Two zero bytes reserve space for the 16-bit address.
        fixups.add(new Fixup(bytes.size(), target, false));
        bytes.add(0);
        bytes.add(0);
        return this;
    }

    int size() {
        return bytes.size();
    }

    void install(byte[] bios) {
        int[] code = new int[bytes.size()];
        for (int index = 0; index < code.length; index++) {
            code[index] = bytes.get(index);
        }
        for (Fixup fixup : fixups) {
            Integer address = labels.get(fixup.label);
            if (address == null) {
                throw new IllegalStateException("Etiqueta sin definir: " + fixup.label);
            }
            if (fixup.relative) {
                // The offset is counted from the address after the two-byte branch. With origin
                // $FF00, a branch opcode at index 3 has its operand at index 4, so a label at
                // $FF0A gives $FF0A - $FF05 = 5.
                int offset = address - (origin + fixup.index + 1);
                if (offset < -128 || offset > 127) {
                    throw new IllegalStateException("Salto relativo fuera de rango: " + fixup.label);
                }
                code[fixup.index] = offset & 0xFF;
            } else {
                // Absolute operands are stored little-endian, with the low byte first.
                code[fixup.index] = address & 0xFF;
                code[fixup.index + 1] = (address >>> 8) & 0xFF;
            }
        }
        // Code that falls outside $E000-$FFFF makes writeBytes throw.
        FdsHleBiosWriter.writeBytes(bios, origin, code);
    }

    private record Fixup(int index, String label, boolean relative) {
    }
}
