/*
 * Every failure path (library not loaded, a null or short answer, a linkage error) yields a Result
 * with no region and an empty serial instead of throwing.
 */
package com.pelririo.nelkanoandroid;

/** Reads the region and serial of a CUE image through the native core. */
final class Ps1DiscProbe {
    enum Region {
        JAPAN,
        USA,
        EUROPE
    }

    static final class Result {
        final Region region;
        final String serial;

        Result(Region region, String serial) {
            this.region = region;
            // A null serial is stored as an empty string, so callers never see null here.
            this.serial = serial == null ? "" : serial;
        }

        boolean hasRegion() {
            return region != null;
        }
    }

    private Ps1DiscProbe() {
    }

    static Result inspect(String cuePath) {
        if (!Ps1Native.isAvailable()) return new Result(null, "");
        try {
            String[] values = Ps1Native.inspectCue(cuePath);
            if (values == null || values.length < 2) return new Result(null, "");
            // A region string other than the three exact names gives a null region, so hasRegion
            // returns false.
            return new Result(region(values[0]), values[1]);
        } catch (LinkageError ignored) {
            return new Result(null, "");
        }
    }

    private static Region region(String value) {
        if ("JAPAN".equals(value)) return Region.JAPAN;
        if ("USA".equals(value)) return Region.USA;
        if ("EUROPE".equals(value)) return Region.EUROPE;
        return null;
    }
}
