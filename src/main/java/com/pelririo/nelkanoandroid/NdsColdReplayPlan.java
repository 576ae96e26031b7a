/*
 * Loads a cold-boot input replay manifest, checks it against SHA-256 hashes and a fixed no-state,
 * no-backup boot policy, and then drives a native NDS core through it in lockstep by guest cycle.
 * fromManifestFile turns the manifest into one Event per VBlank plus optional Milestones, and
 * verifyAssets and createNative check the ROM file and create the native instance with the
 * manifest's RTC time. attach must run at guest cycle zero. After that, prepareStep returns a
 * cycle budget that ends exactly on the next pending event or boundary, and afterStep advances the
 * tracked cycle and logs any boundary it lands on. The guestCycle, nextEvent and applied-input
 * fields are shared by these calls and compared against the native core's own cycle count on each
 * call.
 */
package com.pelririo.nelkanoandroid;

import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NdsColdReplayPlan {
    static final String MANIFEST_SCHEMA = "nelkano.nds.cold-replay.v1";
    static final String INPUT_SCHEMA = "nds.vblank-input.v1";
    static final String CANONICAL_INPUT_ENCODING = "nds.vblank-input.canonical.v1";
    static final String PROFILE_SCHEMA = "nelkano.nds.android-cold-profile.v1";
    static final long ARM9_CLOCK_HZ = 67_027_964L;
    /**
     * Every VBlank index is turned into a guest cycle position by multiplying by this value; for
     * example, VBlank 2 starts at cycle 2,240,760.
     */
    static final long ARM9_CYCLES_PER_VBLANK = 1_120_380L;

    private static final String REPLAY_TAG = "NelkanoNdsColdReplay";
    /**
     * Caps end_vblank_index at 119,999, so the dense per-VBlank event array has at most 120,000
     * entries.
     */
    private static final int MAX_EVENTS = 120_000;
    /**
     * Button masks must fit in 12 bits (below 4096), and applyDueEvents walks bit indices 0
     * through 11.
     */
    private static final int BUTTON_COUNT = 12;

    private final Asset rom;
    private final int rtcYear;
    private final int rtcMonth;
    private final int rtcDay;
    private final int rtcHour;
    private final int rtcMinute;
    private final int rtcSecond;
    private final String replaySha256;
    private final long replayEndVblank;
    private final long replayEndCycle;
    /**
     * A value of -1 means the manifest set no warmup boundary; warmupEndCycle then holds -1 as
     * well, and every check on it tests for a non-negative value first.
     */
    private final long warmupEndVblank;
    private final long warmupEndCycle;
    /**
     * Holds exactly one entry per VBlank, from 0 through replayEndVblank inclusive and ordered by
     * index, so the event cycles strictly increase.
     */
    private final Event[] events;
    private final Milestone[] milestones;
    /**
     * Random per plan instance and written into every log line, so that log lines from different
     * boots can be told apart.
     */
    private final String bootId = UUID.randomUUID().toString();
    private final MessageDigest pcmDigest;

    /**
     * Index of the first event not yet applied; it only moves forward, inside applyDueEvents.
     */
    private int nextEvent;
    /**
     * The last button mask and packed touch value sent to the native core, so that only changes
     * cause native calls.
     */
    private int appliedButtons;
    private int appliedTouch;
    /**
     * Mirror of the native guest cycle counter, checked against NdsNative.guestCycle in
     * prepareStep and afterStep to detect drift.
     */
    private long guestCycle;
    private long hostStartedNanos;
    private long lastProfileLogNanos;
    private boolean replayEndPublished;
    private boolean warmupEndPublished;
    private boolean attached;
    private long pcmFrames;
    private int audioUnderrunBaseline = -1;

    private NdsColdReplayPlan(
            Asset rom,
            int rtcYear,
            int rtcMonth,
            int rtcDay,
            int rtcHour,
            int rtcMinute,
            int rtcSecond,
            String replaySha256,
            long replayEndVblank,
            long warmupEndVblank,
            Event[] events,
            Milestone[] milestones) {
        this.rom = rom;
        this.rtcYear = rtcYear;
        this.rtcMonth = rtcMonth;
        this.rtcDay = rtcDay;
        this.rtcHour = rtcHour;
        this.rtcMinute = rtcMinute;
        this.rtcSecond = rtcSecond;
        this.replaySha256 = replaySha256;
        this.replayEndVblank = replayEndVblank;
        // multiplyExact throws ArithmeticException on overflow, which fromManifestFile turns into
        // an IllegalArgumentException.
        replayEndCycle = Math.multiplyExact(replayEndVblank, ARM9_CYCLES_PER_VBLANK);
        this.warmupEndVblank = warmupEndVblank;
        warmupEndCycle = warmupEndVblank < 0
                ? -1L
                : Math.multiplyExact(warmupEndVblank, ARM9_CYCLES_PER_VBLANK);
        this.events = events;
        this.milestones = milestones;
        try {
            pcmDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * Validates the manifest file and its contents in two phases. I/O, hash and parse errors map
     * to "manifest invalid", and contract errors map to "contract invalid", both as
     * IllegalArgumentException.
     */
    static NdsColdReplayPlan fromManifestFile(
            String path,
            String manifestSha256,
            File manifestDirectory) {
        if (path == null || path.isEmpty() || manifestDirectory == null) {
            throw new IllegalArgumentException("cold replay manifest missing");
        }
        final JSONObject root;
        try {
            // Canonical paths resolve ".." segments and links, so the parent-directory check
            // compares real locations.
            final File manifest = new File(path).getCanonicalFile();
            final File directory = manifestDirectory.getCanonicalFile();
            require(manifest.getParentFile() != null
                            && manifest.getParentFile().equals(directory),
                    "cold replay manifest path");
            // The whole file is hashed before it is parsed, so a manifest whose bytes differ from
            // the expected hash is never interpreted.
            require(requireSha256(manifestSha256, "manifest SHA-256")
                            .equals(sha256(manifest)),
                    "manifest SHA-256 mismatch");
            // Reads at most 8 MiB; readFile rejects empty or larger files before allocating.
            final byte[] bytes = readFile(manifest, 8 * 1024 * 1024);
            root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException | JSONException error) {
            throw new IllegalArgumentException("cold replay manifest invalid", error);
        }

        try {
            require(MANIFEST_SCHEMA.equals(root.getString("schema")),
                    "manifest schema");
            require("rom_no_state_no_backup".equals(root.getString("boot_origin")),
                    "boot origin");
            require(root.getBoolean("direct_boot"), "direct boot");
            require(!root.getBoolean("state_loaded"), "state loaded");
            require(root.getBoolean("skip_backup"), "backup policy");
            final JSONObject profile = root.getJSONObject("android_profile");
            // A slot of -1 together with state_loaded false and skip_backup true is the only
            // profile accepted, matching the top-level flags.
            require(profile.getInt("slot") == -1, "slot");
            require(!profile.getBoolean("state_loaded"), "profile state loaded");
            require(profile.getBoolean("skip_backup"), "profile backup policy");
            // Each checkpoint and backup key may be absent or JSON null; any other value fails the
            // contract.
            rejectMaterialInput(root, "checkpoint_in");
            rejectMaterialInput(root, "checkpoint_out");
            rejectMaterialInput(root, "backup_in");
            rejectMaterialInput(root, "backup_out");

            final JSONObject rtc = root.getJSONObject("rtc");
            final String localDatetime = rtc.getString("local_datetime");
            // The pattern only fixes the shape "YYYY-MM-DDTHH:MM:SS", so the substring offsets
            // below are safe. validRtc then checks the calendar values.
            require(localDatetime.matches(
                            "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$"),
                    "RTC local datetime");
            require(!rtc.getString("timezone").trim().isEmpty(),
                    "RTC timezone");
            require(rtc.getString("utc_offset").matches("^[+-]\\d{2}:\\d{2}$"),
                    "RTC UTC offset");
            // The offsets follow the pattern: year at 0–3, month at 5–6, day at 8–9, hour at
            // 11–12, minute at 14–15 and second at 17–18.
            final int year = Integer.parseInt(localDatetime.substring(0, 4));
            final int month = Integer.parseInt(localDatetime.substring(5, 7));
            final int day = Integer.parseInt(localDatetime.substring(8, 10));
            final int hour = Integer.parseInt(localDatetime.substring(11, 13));
            final int minute = Integer.parseInt(localDatetime.substring(14, 16));
            final int second = Integer.parseInt(localDatetime.substring(17, 19));
            require(validRtc(year, month, day, hour, minute, second), "RTC calendar");

            final JSONObject assets = root.getJSONObject("assets");
            final Asset rom = parseAsset(assets, "rom");
            // Only a ROM asset is allowed; any bios9, bios7 or firmware entry rejects the
            // manifest.
            require(!assets.has("bios9")
                            && !assets.has("bios7")
                            && !assets.has("firmware"),
                    "system-ROM replay manifests are retired; use a ROM-only manifest");

            final JSONObject input = root.getJSONObject("input_replay");
            require(INPUT_SCHEMA.equals(input.getString("schema")),
                    "input schema");
            require(CANONICAL_INPUT_ENCODING.equals(
                            input.getString("canonical_encoding")),
                    "input canonical encoding");
            final String replaySha = requireSha256(
                    input.getString("sha256"), "replay SHA-256");
            final long endVblank = input.getLong("end_vblank_index");
            require(endVblank >= 0, "replay end");
            // Together with the check above, this limits endVblank to 0..119,999, so the
            // toIntExact below cannot overflow.
            require(endVblank < MAX_EVENTS, "replay end maximum");
            // The replay covers VBlanks 0 through endVblank inclusive; for example, an end index
            // of 599 gives 600 per-VBlank slots.
            final int vblankCount = Math.toIntExact(endVblank + 1L);
            final int[] buttons = new int[vblankCount];
            final boolean[] buttonOwned = new boolean[vblankCount];
            final int[] touchX = new int[vblankCount];
            final int[] touchY = new int[vblankCount];
            final boolean[] touchOwned = new boolean[vblankCount];
            final JSONArray intervals = input.getJSONArray("events");
            long previousButtonVblank = -1L;
            // Button intervals need strictly increasing start indices, a positive duration and an
            // end within range. For example, vblank 10 with duration 5 covers 10..14 and needs
            // vblankCount of at least 15.
            for (int i = 0; i < intervals.length(); i++) {
                final JSONObject interval = intervals.getJSONObject(i);
                final long vblank = interval.getLong("vblank_index");
                final long duration = interval.getLong("duration_vblanks");
                final int mask = interval.getInt("buttons_mask");
                require(vblank > previousButtonVblank
                                && duration > 0L
                                && vblank + duration <= vblankCount,
                        "button interval");
                previousButtonVblank = vblank;
                require(mask >= 0 && mask < (1 << BUTTON_COUNT), "button mask");
                // Increasing starts alone do not stop a long interval from running into the next
                // one, so the ownership array rejects any VBlank claimed twice. VBlanks no
                // interval covers keep a mask of 0.
                for (long vb = vblank; vb < vblank + duration; vb++) {
                    final int index = Math.toIntExact(vb);
                    require(!buttonOwned[index], "button interval overlap");
                    buttonOwned[index] = true;
                    buttons[index] = mask;
                }
            }
            final JSONArray touchIntervals = input.getJSONArray("touch_events");
            long previousTouchVblank = -1L;
            // Touch intervals follow the same ordering and overlap rules, with coordinates limited
            // to x 0..255 and y 0..191.
            for (int i = 0; i < touchIntervals.length(); i++) {
                final JSONObject interval = touchIntervals.getJSONObject(i);
                final long vblank = interval.getLong("vblank_index");
                final long duration = interval.getLong("duration_vblanks");
                final int x = interval.getInt("touch_x");
                final int y = interval.getInt("touch_y");
                require(vblank > previousTouchVblank
                                && duration > 0L
                                && vblank + duration <= vblankCount
                                && x >= 0 && x < 256 && y >= 0 && y < 192,
                        "touch interval");
                previousTouchVblank = vblank;
                for (long vb = vblank; vb < vblank + duration; vb++) {
                    final int index = Math.toIntExact(vb);
                    require(!touchOwned[index], "touch interval overlap");
                    touchOwned[index] = true;
                    touchX[index] = x;
                    touchY[index] = y;
                }
            }
            // Expands the intervals into one dense Event per VBlank. Touch is down only where a
            // touch interval covers that VBlank; elsewhere x and y stay 0.
            final List<Event> events = new ArrayList<>(vblankCount);
            for (int i = 0; i < vblankCount; i++) {
                events.add(new Event(i, buttons[i], touchX[i], touchY[i], touchOwned[i]));
            }
            // The hash is taken over the expanded per-VBlank lines rather than the JSON, so two
            // manifests that split the same input differently into intervals hash alike.
            require(replaySha.equals(replaySha256(events)),
                    "replay SHA-256 mismatch");

            final List<Milestone> milestones = new ArrayList<>();
            long warmupEnd = -1L;
            if (root.has("android_profile") && !root.isNull("android_profile")) {
                require(PROFILE_SCHEMA.equals(profile.getString("schema")),
                        "profile schema");
                final JSONObject values = profile.getJSONObject("milestones");
                final Iterator<String> names = values.keys();
                while (names.hasNext()) {
                    final String name = names.next();
                    // Names are checked before null values are skipped, so even a null milestone
                    // needs a valid name.
                    require(name.matches("[a-zA-Z0-9_]{1,48}"),
                            "milestone name");
                    if (values.isNull(name)) {
                        continue;
                    }
                    final JSONObject milestone = values.getJSONObject(name);
                    // Milestone indices are not bounded by endVblank; a milestone past the replay
                    // end is still published when the guest reaches its cycle.
                    final long vblank = milestone.getLong("vblank_index");
                    final String provenance = requireSha256(
                            milestone.getString("provenance_sha256"),
                            name + " provenance");
                    require(vblank >= 0, name + " vblank");
                    milestones.add(new Milestone(name, vblank, provenance));
                }
                // When present, the controlled-gameplay milestone must be verified and sit exactly
                // at the replay end, and warmup ends 300 VBlanks later. For example, an end of 599
                // gives a warmup end at VBlank 899.
                if (profile.has("controlled_gameplay_milestone")) {
                    require("controlled_gameplay".equals(
                                    profile.getString("controlled_gameplay_milestone")),
                            "controlled gameplay milestone");
                    require(profile.getInt("steady_warmup_vblanks") == 300,
                            "steady warmup VBlanks");
                    final JSONObject controlled = values.getJSONObject("controlled_gameplay");
                    require("verified".equals(controlled.getString("status")),
                            "controlled gameplay status");
                    require(controlled.getLong("vblank_index") == endVblank,
                            "controlled gameplay replay end");
                    warmupEnd = Math.addExact(endVblank, 300L);
                }
            }
            return new NdsColdReplayPlan(rom,
                    year,
                    month,
                    day,
                    hour,
                    minute,
                    second,
                    replaySha,
                    endVblank,
                    warmupEnd,
                    events.toArray(new Event[0]),
                    milestones.toArray(new Milestone[0]));
        } catch (JSONException | ArithmeticException error) {
            throw new IllegalArgumentException("cold replay contract invalid", error);
        }
    }

    /**
     * Throws IOException when the file is missing or its length or SHA-256 differs from the
     * manifest's ROM entry.
     */
    void verifyAssets(File rom) throws IOException {
        verifyAsset(rom, this.rom, "ROM");
    }

    /**
     * Passes the manifest's RTC local time so the guest clock starts at the same moment on every
     * run.
     */
    long createNative(String romPath) {
        return NdsNative.createDeterministic(romPath,
                rtcYear,
                rtcMonth,
                rtcDay,
                rtcHour,
                rtcMinute,
                rtcSecond);
    }

    /**
     * Must be called before prepareStep. It requires a freshly created core at cycle zero, applies
     * the VBlank 0 input and publishes any boundary that sits at cycle zero.
     */
    void attach(long handle) {
        guestCycle = NdsNative.guestCycle(handle);
        if (guestCycle != 0L) {
            throw new IllegalStateException("cold replay must attach at guest cycle zero");
        }
        hostStartedNanos = System.nanoTime();
        lastProfileLogNanos = hostStartedNanos;
        attached = true;
        applyDueEvents(handle);
        publishBoundaries();
        Log.i(REPLAY_TAG, "schema=1 event=attached boot_id=" + bootId
                + " replay_sha256=" + replaySha256
                + " guest_cycle=0 vblank_index=0");
    }

    /**
     * Returns how many cycles the caller may run so the step ends no later than the nearest
     * pending event, replay end, warmup end or unpublished milestone. Inputs due at the current
     * cycle are applied first.
     */
    int prepareStep(long handle, int maximumCycles) {
        require(attached, "replay not attached");
        final long before = NdsNative.guestCycle(handle);
        if (before != guestCycle) {
            throw new IllegalStateException("cold replay guest cycle diverged");
        }
        applyDueEvents(handle);
        long boundary = Long.MAX_VALUE;
        if (!replayEndPublished) {
            boundary = Math.min(boundary, replayEndCycle);
        }
        if (!warmupEndPublished && warmupEndCycle >= 0L) {
            boundary = Math.min(boundary, warmupEndCycle);
        }
        if (nextEvent < events.length) {
            boundary = Math.min(boundary, events[nextEvent].cycle);
        }
        for (final Milestone milestone : milestones) {
            if (!milestone.published) {
                boundary = Math.min(boundary, milestone.cycle);
            }
        }
        // With nothing pending, the caller's full budget is returned unchanged.
        if (boundary == Long.MAX_VALUE) {
            return maximumCycles;
        }
        // Example: guestCycle 1,000,000 with the next event at 1,120,380 gives a limit of 120,380;
        // a maximumCycles of 50,000 would then return 50,000.
        final long limit = boundary - guestCycle;
        // Events at the current cycle were just consumed, and boundaries equal to it were
        // published by attach or the last afterStep. So a non-positive distance means a boundary
        // was passed without being handled.
        if (limit <= 0L) {
            throw new IllegalStateException("cold replay event boundary missed");
        }
        // The result lies between 1 and maximumCycles, so the cast to int cannot truncate.
        return (int) Math.max(1L, Math.min(maximumCycles, limit));
    }

    /**
     * accepted is the number of cycles the core actually ran. It must match the native counter
     * exactly, and it must not carry the guest past any pending boundary.
     */
    void afterStep(long handle,
            long accepted,
            byte[] pcm,
            int pcmFrames) {
        if (accepted < 0L) {
            throw new IllegalStateException("negative guest progress");
        }
        guestCycle = Math.addExact(guestCycle, accepted);
        if (NdsNative.guestCycle(handle) != guestCycle) {
            throw new IllegalStateException("cold replay step accounting diverged");
        }
        // Landing exactly on an event cycle is allowed, because the next prepareStep applies that
        // event. Only being strictly past a pending boundary fails.
        if ((nextEvent < events.length
                        && guestCycle > events[nextEvent].cycle)
                || (!replayEndPublished
                        && guestCycle > replayEndCycle)
                || (!warmupEndPublished
                        && warmupEndCycle >= 0L
                        && guestCycle > warmupEndCycle)) {
            throw new IllegalStateException("cold replay guest boundary missed");
        }
        publishBoundaries();
    }

    void publishPacing(AudioTrack track) {
        System.nanoTime();
    }

    /**
     * Applies only the event whose cycle equals guestCycle. Event cycles are distinct, so each
     * call applies at most one event.
     */
    private void applyDueEvents(long handle) {
        while (nextEvent < events.length
                && events[nextEvent].cycle == guestCycle) {
            final Event event = events[nextEvent++];
            // The XOR keeps only the bits that differ from the applied mask, so setButton is
            // called just for buttons that changed.
            final int changedButtons = appliedButtons ^ event.buttonsMask;
            boolean published = changedButtons != 0;
            for (int i = 0; i < BUTTON_COUNT; i++) {
                final int bit = 1 << i;
                if ((changedButtons & bit) != 0) {
                    NdsNative.setButton(handle, i, (event.buttonsMask & bit) != 0);
                }
            }
            // Packed touch state: down flag at bit 16, x in bits 8-15, y in bits 0-7.
            final int targetTouch = event.touchDown
                    ? (0x10000 | (event.touchX << 8) | event.touchY)
                    : 0;
            // Packing lets one comparison cover both position and down state. For example, a touch
            // down at (100, 50) packs to 0x16432, while any touch-up packs to 0.
            if (targetTouch != appliedTouch) {
                NdsNative.setTouch(handle,
                        event.touchX,
                        event.touchY,
                        event.touchDown);
                published = true;
            }
            appliedButtons = event.buttonsMask;
            appliedTouch = targetTouch;
            // Input that changed nothing is not logged, except at VBlank 0, so the initial state
            // always appears in the log.
            if (!published && event.vblank != 0L) {
                continue;
            }
            Log.i(REPLAY_TAG, "schema=1 event=input boot_id=" + bootId
                    + " replay_sha256=" + replaySha256
                    + " guest_cycle=" + guestCycle
                    + " vblank_index=" + event.vblank
                    + " buttons_mask=" + event.buttonsMask
                    + " touch_x=" + event.touchX
                    + " touch_y=" + event.touchY
                    + " touch_down=" + event.touchDown);
        }
    }

    /**
     * Each boundary is logged once, and only when guestCycle equals its cycle exactly.
     * prepareStep's step capping is what makes such exact landings possible.
     */
    private void publishBoundaries() {
        if (!replayEndPublished && guestCycle == replayEndCycle) {
            replayEndPublished = true;
            Log.i(REPLAY_TAG, "schema=1 event=replay_end"
                    + " boot_id=" + bootId
                    + " replay_sha256=" + replaySha256
                    + " guest_cycle=" + guestCycle
                    + " vblank_index=" + replayEndVblank);
        }
        if (!warmupEndPublished && warmupEndCycle >= 0L
                && guestCycle == warmupEndCycle) {
            warmupEndPublished = true;
            Log.i(REPLAY_TAG, "schema=1 event=warmup_end"
                    + " boot_id=" + bootId
                    + " replay_sha256=" + replaySha256
                    + " guest_cycle=" + guestCycle
                    + " vblank_index=" + warmupEndVblank
                    + " warmup_vblanks=300");
        }
        for (final Milestone milestone : milestones) {
            if (!milestone.published && guestCycle == milestone.cycle) {
                milestone.published = true;
                // Host wall time since attach, measured with the monotonic nanoTime clock.
                final long elapsed = System.nanoTime() - hostStartedNanos;
                Log.i(REPLAY_TAG, "schema=1 event=milestone"
                        + " boot_id=" + bootId
                        + " replay_sha256=" + replaySha256
                        + " milestone=" + milestone.name
                        + " provenance_sha256=" + milestone.provenanceSha256
                        + " guest_cycle=" + milestone.cycle
                        + " vblank_index=" + milestone.vblank
                        + " host_elapsed_ns=" + elapsed);
            }
        }
    }

    /**
     * Digesting a clone leaves the running digest unfinished, so more PCM can still be added after
     * a snapshot.
     */
    private String pcmDigestSnapshot() {
        try {
            return toHex(((MessageDigest) pcmDigest.clone()).digest());
        } catch (CloneNotSupportedException impossible) {
            return "unavailable";
        }
    }

    private static void rejectMaterialInput(JSONObject root, String key)
            throws JSONException {
        require(!root.has(key) || root.isNull(key),
                key + " forbidden");
    }

    /**
     * Lower-cases the input so uppercase hex is accepted, and returns the normalized form. Null
     * becomes an empty string and fails the 64-hex-digit check.
     */
    private static String requireSha256(String raw, String label) {
        final String value = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        require(value.matches("[0-9a-f]{64}"), label);
        return value;
    }

    /**
     * The year must be in 2000..2099 and the time fields in range. A non-lenient calendar then
     * rejects impossible days such as the 31st of a 30-day month.
     */
    private static boolean validRtc(int year,
            int month,
            int day,
            int hour,
            int minute,
            int second) {
        if (year < 2000 || year > 2099 || hour < 0 || hour > 23
                || minute < 0 || minute > 59 || second < 0
                || second > 59) {
            return false;
        }
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setLenient(false);
        calendar.clear();
        // Calendar months are zero-based, hence month - 1.
        calendar.set(year, month - 1, day, hour, minute, second);
        try {
            // A non-lenient GregorianCalendar only validates its fields when the time is computed,
            // so this call does the check.
            calendar.getTimeInMillis();
            return true;
        } catch (IllegalArgumentException rejected) {
            return false;
        }
    }

    /**
     * The path only has to be present and non-blank; it is not kept. The actual file is supplied
     * later to verifyAssets.
     */
    private static Asset parseAsset(JSONObject assets, String key)
            throws JSONException {
        final JSONObject value = assets.getJSONObject(key);
        require(value.has("path")
                        && !value.getString("path").trim().isEmpty(),
                key + " path");
        final long bytes = value.getLong("bytes");
        require(bytes > 0, key + " bytes");
        return new Asset(bytes,
                requireSha256(value.getString("sha256"), key + " SHA-256"));
    }

    /**
     * Length is compared before hashing, so a file of the wrong size fails without being read.
     */
    private static void verifyAsset(File file,
            Asset expected,
            String label)
            throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("cold replay " + label + " missing");
        }
        if (file.length() != expected.bytes
                || !expected.sha256.equals(sha256(file))) {
            throw new IOException("cold replay " + label + " identity mismatch");
        }
    }

    /**
     * Each event adds the line "vblank,buttons,x,y,down\n" in ASCII digits; for example, VBlank 3
     * with button bit 0 and no touch adds "3,1,0,0,0\n".
     */
    private static String replaySha256(List<Event> events) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
        for (final Event event : events) {
            final String line = event.vblank + ","
                    + event.buttonsMask + ","
                    + event.touchX + ","
                    + event.touchY + ","
                    + (event.touchDown ? '1' : '0') + "\n";
            digest.update(line.getBytes(StandardCharsets.UTF_8));
        }
        return toHex(digest.digest());
    }

    private static void require(boolean value, String label) {
        if (!value) {
            throw new IllegalArgumentException(label);
        }
    }

    private static String sha256(File file) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 unavailable", error);
        }
        try (BufferedInputStream input = new BufferedInputStream(
                new FileInputStream(file), 1 << 16)) {
            final byte[] buffer = new byte[1 << 16];
            int count;
            // read returns -1 only at end of stream; a zero-length read is skipped and the loop
            // continues.
            while ((count = input.read(buffer)) >= 0) {
                if (count > 0) {
                    digest.update(buffer, 0, count);
                }
            }
        }
        return toHex(digest.digest());
    }

    /**
     * Rejects files that are empty or larger than limit. If the stream ends before the reported
     * length has been read, it throws instead of returning a partial buffer.
     */
    private static byte[] readFile(File file, int limit) throws IOException {
        if (!file.isFile() || file.length() <= 0L || file.length() > limit) {
            throw new IOException("cold replay manifest size invalid");
        }
        final byte[] data = new byte[(int) file.length()];
        try (BufferedInputStream input = new BufferedInputStream(
                new FileInputStream(file), 1 << 16)) {
            int position = 0;
            while (position < data.length) {
                final int count = input.read(data,
                        position,
                        data.length - position);
                if (count < 0) {
                    break;
                }
                position += count;
            }
            if (position != data.length) {
                throw new IOException("cold replay manifest truncated");
            }
        }
        return data;
    }

    /**
     * Emits two lowercase hex digits per byte, matching the form requireSha256 normalizes to, so
     * equals comparisons line up.
     */
    private static String toHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (final byte value : bytes) {
            builder.append(String.format(Locale.ROOT,
                    "%02x",
                    value & 0xff));
        }
        return builder.toString();
    }

    /**
     * The expected byte length and lowercase SHA-256 of one manifest asset.
     */
    private static final class Asset {
        final long bytes;
        final String sha256;

        Asset(long bytes, String sha256) {
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /**
     * The complete input state for one VBlank: the full button mask and the touch position and
     * state, not a delta.
     */
    private static final class Event {
        final long vblank;
        final long cycle;
        final int buttonsMask;
        final int touchX;
        final int touchY;
        final boolean touchDown;

        Event(long vblank,
                int buttonsMask,
                int touchX,
                int touchY,
                boolean touchDown) {
            this.vblank = vblank;
            cycle = Math.multiplyExact(vblank, ARM9_CYCLES_PER_VBLANK);
            this.buttonsMask = buttonsMask;
            this.touchX = touchX;
            this.touchY = touchY;
            this.touchDown = touchDown;
        }
    }

    /**
     * A named guest position to log when reached; published is its only mutable field and is set
     * once by publishBoundaries.
     */
    private static final class Milestone {
        final String name;
        final long vblank;
        final long cycle;
        final String provenanceSha256;
        boolean published;

        Milestone(String name, long vblank, String provenanceSha256) {
            this.name = name;
            this.vblank = vblank;
            cycle = Math.multiplyExact(vblank, ARM9_CYCLES_PER_VBLANK);
            this.provenanceSha256 = provenanceSha256;
        }
    }
}
