/*
 * Stand-in for libgba_android, the JNI GBA core behind com.pelririo.nelkanoandroid.GbaNative.
 * It runs no game code: it keeps EWRAM (256 KiB at 0x02000000), IWRAM (32 KiB at 0x03000000),
 * the I/O registers, the keypad and a cartridge save; a frame is 240x160 in one plain colour;
 * states carry the RAM; audio drains silence at 32768 Hz; the link cable exchanges one 26-byte
 * 'K' record per linked frame, and a received record puts the peer's keys into SIOMULTI.
 */
#include "nelkano_stub.h"

#define GBA_WIDTH 240
#define GBA_HEIGHT 160
#define GBA_COLOR ((jint) 0xFF5B4B9A)
#define GBA_FRAME_CYCLES 280896
#define EWRAM_BASE 0x02000000
#define EWRAM_SIZE (256 * 1024)
#define IWRAM_BASE 0x03000000
#define IWRAM_SIZE (32 * 1024)
#define IO_BASE 0x04000000
#define IO_SIZE 0x400
#define REG_SIOMULTI0 0x120
#define REG_KEYINPUT 0x130
#define SAVE_SIZE (128 * 1024)
#define LINK_RECORD 26
#define LINK_OUT_MAX (LINK_RECORD * 64)

/*
 * A state is laid out as the app's migration reader (GbaStateMemorySnapshot) reads a GBA core
 * state: "GBSA" (u32 0x41534247, little-endian), version 26, two empty strings (u32 length 0),
 * then header blocks of 4, 280, 31 and 40 bytes and a 16 KiB block, then EWRAM (256 KiB) and
 * IWRAM (32 KiB). This stand-in keeps frames (u64) and keys (u32) at the start of the 280-byte
 * block and the I/O registers at the start of the 16 KiB block; 311667 bytes in all.
 */
#define STATE_MAGIC 0x41534247u
#define STATE_VERSION 26u
#define STATE_MACHINE_AT 20
#define STATE_IO_AT (20 + 280 + 31 + 40)
#define STATE_EWRAM_AT (STATE_IO_AT + 16 * 1024)
#define STATE_IWRAM_AT (STATE_EWRAM_AT + EWRAM_SIZE)
#define STATE_SIZE (STATE_IWRAM_AT + IWRAM_SIZE)

typedef struct {
    uint64_t frames;
    uint32_t keys;
    uint8_t ewram[EWRAM_SIZE];
    uint8_t iwram[IWRAM_SIZE];
    uint8_t io[IO_SIZE];
} GbaMachine;

typedef struct {
    GbaMachine m;
    int bios_loaded;
    int rom_loaded;
    uint64_t audio_drained;
    char title[13];
    uint8_t save[SAVE_SIZE];
    long save_size;
    int link_enabled;
    int player_id;
    int player_count;
    uint32_t slice_cycles;
    int pump_completed;
    uint32_t last_frame_cycles;
    uint64_t link_frames_sent;
    uint64_t link_records_in;
    uint64_t link_bytes_in;
    int64_t last_peer_frame;
    int last_peer_id;
    uint8_t out[LINK_OUT_MAX];
    int out_len;
} Gba;

static void write_keyinput(Gba *gba) {
    /* KEYINPUT is active low: a pressed button reads 0. */
    uint16_t value = (uint16_t) (~gba->m.keys & 0x3FF);
    memcpy(gba->m.io + REG_KEYINPUT, &value, 2);
}

static void reset_machine(Gba *gba) {
    memset(&gba->m, 0, sizeof(gba->m));
    write_keyinput(gba);
    gba->slice_cycles = 0;
    gba->last_frame_cycles = 0;
}

static void emit_link_record(Gba *gba) {
    uint8_t *r;
    uint16_t keys = (uint16_t) gba->m.keys;
    uint32_t cycles = GBA_FRAME_CYCLES;
    if (gba->out_len + LINK_RECORD > LINK_OUT_MAX) return;
    r = gba->out + gba->out_len;
    memset(r, 0, LINK_RECORD);
    r[0] = 'K';
    r[1] = (uint8_t) gba->player_id;
    memcpy(r + 2, &gba->m.frames, 8);
    memcpy(r + 10, &keys, 2);
    memcpy(r + 12, &cycles, 4);
    gba->out_len += LINK_RECORD;
    gba->link_frames_sent++;
}

static void finish_frame(Gba *gba) {
    gba->m.frames++;
    write_keyinput(gba);
    gba->last_frame_cycles = GBA_FRAME_CYCLES;
    if (gba->link_enabled) emit_link_record(gba);
}

static void inject(Gba *gba, const uint8_t *data, jsize size) {
    jsize i = 0;
    gba->link_bytes_in += (uint64_t) size;
    while (i < size) {
        if (data[i] == 'K' && i + LINK_RECORD <= size) {
            int peer = data[i + 1] & 3;
            uint16_t keys;
            memcpy(&gba->last_peer_frame, data + i + 2, 8);
            memcpy(&keys, data + i + 10, 2);
            memcpy(gba->m.io + REG_SIOMULTI0 + 2 * peer, &keys, 2);
            gba->last_peer_id = peer;
            gba->link_records_in++;
            i += LINK_RECORD;
        } else {
            i++;
        }
    }
}

static jbyteArray drain_out(JNIEnv *env, Gba *gba) {
    jbyteArray result;
    if (gba->out_len == 0) return NULL;
    result = stub_bytes(env, gba->out, gba->out_len);
    gba->out_len = 0;
    return result;
}

static void inject_java(JNIEnv *env, Gba *gba, jbyteArray events) {
    jsize size = 0;
    uint8_t *data = stub_copy_bytes(env, events, &size);
    if (data == NULL) return;
    if (gba->link_enabled) inject(gba, data, size);
    free(data);
}

#define FN(name) Java_com_pelririo_nelkanoandroid_GbaNative_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass cls) {
    Gba *gba = (Gba *) calloc(1, sizeof(Gba));
    if (gba == NULL) return 0;
    reset_machine(gba);
    gba->last_peer_frame = -1;
    return (jlong) (intptr_t) gba;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls, jlong handle) {
    free(HANDLE(Gba, handle));
}

JNIEXPORT jboolean JNICALL FN(loadBios)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    long size = 0;
    uint8_t *data = stub_read_java_path(env, path, &size);
    if (data == NULL) return JNI_FALSE;
    free(data);
    HANDLE(Gba, handle)->bios_loaded = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(loadRom)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    Gba *gba = HANDLE(Gba, handle);
    long size = 0;
    uint8_t *data = stub_read_java_path(env, path, &size);
    if (data == NULL) return JNI_FALSE;
    memset(gba->title, 0, sizeof(gba->title));
    /* The cartridge header keeps the 12-character game title at 0xA0. */
    if (size >= 0xAC) memcpy(gba->title, data + 0xA0, 12);
    free(data);
    gba->rom_loaded = 1;
    reset_machine(gba);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(reset)(JNIEnv *env, jclass cls, jlong handle) {
    reset_machine(HANDLE(Gba, handle));
}

JNIEXPORT jboolean JNICALL FN(copyFrameArgb)(JNIEnv *env, jclass cls, jlong handle, jintArray output) {
    return stub_fill_frame(env, output, GBA_WIDTH * GBA_HEIGHT, GBA_COLOR);
}

JNIEXPORT jintArray JNICALL FN(frameArgb)(JNIEnv *env, jclass cls, jlong handle) {
    jintArray frame = (*env)->NewIntArray(env, GBA_WIDTH * GBA_HEIGHT);
    if (frame != NULL) stub_fill_frame(env, frame, GBA_WIDTH * GBA_HEIGHT, GBA_COLOR);
    return frame;
}

JNIEXPORT jint JNICALL FN(stepFrame)(JNIEnv *env, jclass cls, jlong handle) {
    finish_frame(HANDLE(Gba, handle));
    return GBA_FRAME_CYCLES;
}

JNIEXPORT jbyteArray JNICALL FN(stepFrameLinkAware)(JNIEnv *env, jclass cls, jlong handle, jbyteArray linkIn) {
    Gba *gba = HANDLE(Gba, handle);
    inject_java(env, gba, linkIn);
    finish_frame(gba);
    return drain_out(env, gba);
}

JNIEXPORT jbyteArray JNICALL FN(stepLinkSlice)(JNIEnv *env, jclass cls, jlong handle, jbyteArray linkIn,
        jint cycles, jboolean retainRemainder) {
    Gba *gba = HANDLE(Gba, handle);
    inject_java(env, gba, linkIn);
    if (cycles > 0) gba->slice_cycles += (uint32_t) cycles;
    if (gba->slice_cycles >= GBA_FRAME_CYCLES) {
        uint32_t remainder = gba->slice_cycles - GBA_FRAME_CYCLES;
        finish_frame(gba);
        gba->pump_completed = 1;
        gba->slice_cycles = remainder;
    }
    /* The frame's last slice keeps the remainder for the next frame and reports this frame. */
    if (retainRemainder) {
        gba->last_frame_cycles = gba->pump_completed ? GBA_FRAME_CYCLES : gba->slice_cycles;
        gba->pump_completed = 0;
    }
    return drain_out(env, gba);
}

JNIEXPORT jbyteArray JNICALL FN(saveState)(JNIEnv *env, jclass cls, jlong handle) {
    GbaMachine *m = &HANDLE(Gba, handle)->m;
    uint8_t *blob = (uint8_t *) calloc(1, STATE_SIZE);
    uint32_t magic = STATE_MAGIC, version = STATE_VERSION;
    jbyteArray result;
    if (blob == NULL) return NULL;
    memcpy(blob, &magic, 4);
    memcpy(blob + 4, &version, 4);
    memcpy(blob + STATE_MACHINE_AT, &m->frames, 8);
    memcpy(blob + STATE_MACHINE_AT + 8, &m->keys, 4);
    memcpy(blob + STATE_IO_AT, m->io, IO_SIZE);
    memcpy(blob + STATE_EWRAM_AT, m->ewram, EWRAM_SIZE);
    memcpy(blob + STATE_IWRAM_AT, m->iwram, IWRAM_SIZE);
    result = stub_bytes(env, blob, (jsize) STATE_SIZE);
    free(blob);
    return result;
}

JNIEXPORT jboolean JNICALL FN(loadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) {
    GbaMachine *m = &HANDLE(Gba, handle)->m;
    jsize size = 0;
    uint8_t *blob = stub_copy_bytes(env, state, &size);
    uint32_t head[4] = {0, 0, 1, 1};
    int ok = blob != NULL && size == STATE_SIZE;
    if (ok) memcpy(head, blob, 16);
    ok = ok && head[0] == STATE_MAGIC && head[1] == STATE_VERSION && head[2] == 0 && head[3] == 0;
    if (ok) {
        memcpy(&m->frames, blob + STATE_MACHINE_AT, 8);
        memcpy(&m->keys, blob + STATE_MACHINE_AT + 8, 4);
        memcpy(m->io, blob + STATE_IO_AT, IO_SIZE);
        memcpy(m->ewram, blob + STATE_EWRAM_AT, EWRAM_SIZE);
        memcpy(m->iwram, blob + STATE_IWRAM_AT, IWRAM_SIZE);
    }
    free(blob);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(isStateSaveSafe)(JNIEnv *env, jclass cls, jlong handle) {
    return HANDLE(Gba, handle)->rom_loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL FN(drainAudioPcm16)(JNIEnv *env, jclass cls, jlong handle) {
    return stub_silence(env, HANDLE(Gba, handle)->m.frames, &HANDLE(Gba, handle)->audio_drained, 32768);
}

JNIEXPORT jint JNICALL FN(audioSampleRateHz)(JNIEnv *env, jclass cls, jlong handle) {
    return 32768;
}

JNIEXPORT jboolean JNICALL FN(loadSave)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    Gba *gba = HANDLE(Gba, handle);
    long size = 0;
    uint8_t *data = stub_read_java_path(env, path, &size);
    if (data == NULL) return JNI_FALSE;
    gba->save_size = size < SAVE_SIZE ? size : SAVE_SIZE;
    memcpy(gba->save, data, (size_t) gba->save_size);
    free(data);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(saveSave)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    Gba *gba = HANDLE(Gba, handle);
    /* A cartridge never loaded from a file is written as 64 KiB of flash. */
    long size = gba->save_size > 0 ? gba->save_size : 64 * 1024;
    if (!gba->rom_loaded) return JNI_FALSE;
    if (gba->save_size == 0) memset(gba->save, 0xFF, (size_t) size);
    return stub_write_java_path(env, path, gba->save, size) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(debugSummary)(JNIEnv *env, jclass cls, jlong handle) {
    Gba *gba = HANDLE(Gba, handle);
    char text[160];
    snprintf(text, sizeof(text), "stand-in gba rom=%s bios=%d frames=%llu keys=0x%03x",
            gba->title, gba->bios_loaded, (unsigned long long) gba->m.frames, gba->m.keys);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL FN(getTraces)(JNIEnv *env, jclass cls, jlong handle) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL FN(debugLinkSummary)(JNIEnv *env, jclass cls, jlong handle) {
    Gba *gba = HANDLE(Gba, handle);
    uint16_t peer_keys = 0;
    char text[200];
    memcpy(&peer_keys, gba->m.io + REG_SIOMULTI0 + 2 * gba->last_peer_id, 2);
    snprintf(text, sizeof(text),
            "link=%s player=%d/%d sent_records=%llu received_records=%llu received_bytes=%llu "
            "peer=%d peer_frame=%lld peer_keys=0x%03x",
            gba->link_enabled ? "on" : "off", gba->player_id, gba->player_count,
            (unsigned long long) gba->link_frames_sent, (unsigned long long) gba->link_records_in,
            (unsigned long long) gba->link_bytes_in, gba->last_peer_id,
            (long long) gba->last_peer_frame, peer_keys);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL FN(linkFrameCycles)(JNIEnv *env, jclass cls, jlong handle) {
    return (jint) HANDLE(Gba, handle)->last_frame_cycles;
}

JNIEXPORT void JNICALL FN(enableLink)(JNIEnv *env, jclass cls, jlong handle, jint playerId, jint playerCount) {
    Gba *gba = HANDLE(Gba, handle);
    gba->link_enabled = 1;
    gba->player_id = playerId;
    gba->player_count = playerCount;
    gba->out_len = 0;
}

JNIEXPORT void JNICALL FN(disableLink)(JNIEnv *env, jclass cls, jlong handle) {
    Gba *gba = HANDLE(Gba, handle);
    gba->link_enabled = 0;
    gba->out_len = 0;
}

JNIEXPORT void JNICALL FN(injectLinkEvents)(JNIEnv *env, jclass cls, jlong handle, jbyteArray events) {
    inject_java(env, HANDLE(Gba, handle), events);
}

JNIEXPORT jbyteArray JNICALL FN(drainLinkEvents)(JNIEnv *env, jclass cls, jlong handle) {
    return drain_out(env, HANDLE(Gba, handle));
}

JNIEXPORT void JNICALL FN(setButton)(JNIEnv *env, jclass cls, jlong handle, jint button, jboolean pressed) {
    Gba *gba = HANDLE(Gba, handle);
    if (button < 0 || button > 9) return;
    if (pressed) gba->m.keys |= 1u << button;
    else gba->m.keys &= ~(1u << button);
    write_keyinput(gba);
}

JNIEXPORT jbyteArray JNICALL FN(readMemory)(JNIEnv *env, jclass cls, jlong handle, jint address, jint length) {
    GbaMachine *m = &HANDLE(Gba, handle)->m;
    uint32_t start = (uint32_t) address;
    if (length < 0) return NULL;
    if (start >= EWRAM_BASE && start + (uint32_t) length <= EWRAM_BASE + EWRAM_SIZE)
        return stub_bytes(env, m->ewram + (start - EWRAM_BASE), length);
    if (start >= IWRAM_BASE && start + (uint32_t) length <= IWRAM_BASE + IWRAM_SIZE)
        return stub_bytes(env, m->iwram + (start - IWRAM_BASE), length);
    if (start >= IO_BASE && start + (uint32_t) length <= IO_BASE + IO_SIZE)
        return stub_bytes(env, m->io + (start - IO_BASE), length);
    return NULL;
}
