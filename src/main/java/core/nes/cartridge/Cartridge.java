package core.nes.cartridge;

import core.nes.mapper.Mapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Cartucho insertado: su mapper y si una bateria conserva la PRG RAM.
 */
public final class Cartridge {
    private final Mapper mapper;
    private final boolean battery;

    public Cartridge(Mapper mapper, boolean battery) {
        if (mapper == null) {
            throw new IllegalArgumentException("Mapper NES requerido");
        }
        this.mapper = mapper;
        this.battery = battery;
    }

    public Mapper mapper() {
        return mapper;
    }

    public boolean hasBattery() {
        return battery;
    }

    /**
     * The mapper as the given type, or null when it is not one.
     */
    public <T> T mapperAs(Class<T> type) {
        return type.isInstance(mapper) ? type.cast(mapper) : null;
    }

    public int cpuRead(int address) {
        return mapper.cpuRead(address);
    }

    public void cpuWrite(int address, int value) {
        mapper.cpuWrite(address, value);
    }

    /**
     * A copy of the battery-backed RAM; empty without a battery.
     */
    public byte[] saveRam() {
        byte[] ram = mapper.prgRam();
        return battery && ram != null ? ram.clone() : new byte[0];
    }

    /**
     * Copies as much of data as fits into the work RAM.
     */
    public void loadRam(byte[] data) {
        byte[] ram = mapper.prgRam();
        if (ram == null || data == null) {
            return;
        }
        System.arraycopy(data, 0, ram, 0, Math.min(ram.length, data.length));
    }

    public void reset() {
        mapper.reset();
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
                out.writeObject(mapper);
            }
            return buffer.toByteArray();
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo guardar el mapper NES", ex);
        }
    }

    /**
     * Copies the saved mapper's fields into the inserted mapper, so every holder of the mapper
     * (PPU, bus, APU expansion sound) sees the restored state.
     */
    public void loadState(byte[] data) {
        Object saved;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("core.nes.**;java.lang.*;java.util.*;!*"));
            saved = in.readObject();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Estado de mapper NES invalido", ex);
        }
        if (saved.getClass() != mapper.getClass()) {
            throw new IllegalArgumentException("El estado es de otro mapper NES");
        }
        try {
            for (Class<?> type = mapper.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(mapper, field.get(saved));
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("No se pudo restaurar el mapper NES", ex);
        }
    }
}
