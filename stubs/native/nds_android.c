/*
 * Stand-in for libnds_android, the JNI NDS core behind com.pelririo.nelkanoandroid.NdsNative.
 * It runs no game code: the guest clock advances by the cycles asked for, each vblank
 * (1,120,380 ARM9 cycles) presents two 256x192 screens in one plain colour (black before the
 * first vblank), buttons and touch are kept, the backup memory is read from and written to its
 * file, states are files with the machine state, and audio drains silence at 32768 Hz.
 */
#include "nelkano_stub.h"

#define NDS_WIDTH 256
#define NDS_HEIGHT 192
#define NDS_COLOR ((jint) 0xFF3C7DBE)
#define NDS_CYCLES_PER_VBLANK 1120380LL
#define BACKUP_MAX (8 * 1024 * 1024)

static const char STATE_MAGIC[8] = {'N', 'K', 'N', 'D', 'S', 'S', 'T', '1'};

typedef struct {
    int64_t guest_cycle;
    uint32_t buttons;
    int32_t touch_x, touch_y, touch_pressed;
} NdsMachine;

typedef struct {
    NdsMachine m;
    int rom_loaded;
    uint64_t audio_drained;
    char title[13];
    int32_t rtc[6];
    int deterministic;
    int renderer_active;
    int counters_enabled, collection_enabled;
    uint64_t frames_copied_revision;
    int64_t perf_started_nanos, perf_started_cycle;
    uint8_t *backup;
    long backup_size;
} Nds;

static uint64_t revision(const Nds *nds) {
    return (uint64_t) (nds->m.guest_cycle / NDS_CYCLES_PER_VBLANK);
}

static jboolean copy_frames(JNIEnv *env, Nds *nds, jintArray top, jintArray bottom) {
    jint color = revision(nds) > 0 ? NDS_COLOR : (jint) 0xFF000000;
    if (!stub_fill_frame(env, top, NDS_WIDTH * NDS_HEIGHT, color)) return JNI_FALSE;
    if (!stub_fill_frame(env, bottom, NDS_WIDTH * NDS_HEIGHT, color)) return JNI_FALSE;
    nds->frames_copied_revision = revision(nds);
    return JNI_TRUE;
}

static Nds *new_nds(void) {
    Nds *nds = (Nds *) calloc(1, sizeof(Nds));
    if (nds == NULL) return NULL;
    nds->renderer_active = 1;
    nds->frames_copied_revision = (uint64_t) -1;
    nds->perf_started_nanos = stub_now_nanos();
    return nds;
}

#define FN(name) Java_com_pelririo_nelkanoandroid_NdsNative_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass cls, jstring cachePath) {
    return (jlong) (intptr_t) new_nds();
}

JNIEXPORT jlong JNICALL FN(createDeterministic)(JNIEnv *env, jclass cls, jstring romPath,
        jint year, jint month, jint day, jint hour, jint minute, jint second) {
    Nds *nds = new_nds();
    if (nds == NULL) return 0;
    nds->deterministic = 1;
    nds->rtc[0] = year; nds->rtc[1] = month; nds->rtc[2] = day;
    nds->rtc[3] = hour; nds->rtc[4] = minute; nds->rtc[5] = second;
    return (jlong) (intptr_t) nds;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls, jlong handle) {
    Nds *nds = HANDLE(Nds, handle);
    if (nds == NULL) return;
    free(nds->backup);
    free(nds);
}

JNIEXPORT jboolean JNICALL FN(loadBackup)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    Nds *nds = HANDLE(Nds, handle);
    long size = 0;
    uint8_t *data = stub_read_java_path(env, path, &size);
    if (data == NULL || size > BACKUP_MAX) {
        free(data);
        return JNI_FALSE;
    }
    free(nds->backup);
    nds->backup = data;
    nds->backup_size = size;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(loadRom)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    Nds *nds = HANDLE(Nds, handle);
    long size = 0;
    uint8_t *data = stub_read_java_path(env, path, &size);
    if (data == NULL) return JNI_FALSE;
    memset(nds->title, 0, sizeof(nds->title));
    /* The cartridge header starts with the 12-character game title. */
    memcpy(nds->title, data, size < 12 ? (size_t) size : 12);
    free(data);
    memset(&nds->m, 0, sizeof(nds->m));
    nds->rom_loaded = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(saveBackup)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    Nds *nds = HANDLE(Nds, handle);
    if (!nds->rom_loaded) return JNI_FALSE;
    if (nds->backup == NULL) {
        /* A game that never had a backup file gets 512 KiB of erased flash. */
        nds->backup_size = 512 * 1024;
        nds->backup = (uint8_t *) malloc((size_t) nds->backup_size);
        if (nds->backup == NULL) return JNI_FALSE;
        memset(nds->backup, 0xFF, (size_t) nds->backup_size);
    }
    return stub_write_java_path(env, path, nds->backup, nds->backup_size) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(audioSampleRateHz)(JNIEnv *env, jclass cls, jlong handle) {
    return 32768;
}

JNIEXPORT jbyteArray JNICALL FN(drainAudioPcm16)(JNIEnv *env, jclass cls, jlong handle) {
    Nds *nds = HANDLE(Nds, handle);
    return stub_silence(env, revision(nds), &nds->audio_drained, 32768);
}

JNIEXPORT jboolean JNICALL FN(saveState)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    Nds *nds = HANDLE(Nds, handle);
    uint32_t size = 0;
    uint8_t *blob;
    int ok;
    if (!nds->rom_loaded) return JNI_FALSE;
    blob = stub_state_pack(STATE_MAGIC, &nds->m, sizeof(NdsMachine), &size);
    ok = blob != NULL && stub_write_java_path(env, path, blob, size);
    free(blob);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(loadState)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    Nds *nds = HANDLE(Nds, handle);
    long size = 0;
    uint8_t *blob = stub_read_java_path(env, path, &size);
    const uint8_t *payload = stub_state_unpack(STATE_MAGIC, blob, size, sizeof(NdsMachine));
    if (payload != NULL) memcpy(&nds->m, payload, sizeof(NdsMachine));
    free(blob);
    return payload != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(reset)(JNIEnv *env, jclass cls, jlong handle) {
    Nds *nds = HANDLE(Nds, handle);
    memset(&nds->m, 0, sizeof(nds->m));
    nds->frames_copied_revision = (uint64_t) -1;
}

JNIEXPORT void JNICALL FN(setTouch)(JNIEnv *env, jclass cls, jlong handle, jint x, jint y, jboolean pressed) {
    Nds *nds = HANDLE(Nds, handle);
    nds->m.touch_x = x;
    nds->m.touch_y = y;
    nds->m.touch_pressed = pressed ? 1 : 0;
}

JNIEXPORT void JNICALL FN(setButton)(JNIEnv *env, jclass cls, jlong handle, jint button, jboolean pressed) {
    Nds *nds = HANDLE(Nds, handle);
    if (button < 0 || button > 31) return;
    if (pressed) nds->m.buttons |= 1u << button;
    else nds->m.buttons &= ~(1u << button);
}

JNIEXPORT void JNICALL FN(setPerformanceCountersEnabled)(JNIEnv *env, jclass cls, jlong handle, jboolean enabled) {
    HANDLE(Nds, handle)->counters_enabled = enabled ? 1 : 0;
}

JNIEXPORT void JNICALL FN(setRendererActive)(JNIEnv *env, jclass cls, jlong handle, jboolean active) {
    HANDLE(Nds, handle)->renderer_active = active ? 1 : 0;
}

JNIEXPORT void JNICALL FN(setPerformanceCollectionEnabled)(JNIEnv *env, jclass cls, jlong handle, jboolean enabled) {
    HANDLE(Nds, handle)->collection_enabled = enabled ? 1 : 0;
}

JNIEXPORT jlong JNICALL FN(stepVideoCycles)(JNIEnv *env, jclass cls, jlong handle, jint cycles, jlong budgetNanos) {
    Nds *nds = HANDLE(Nds, handle);
    if (!nds->rom_loaded || cycles <= 0) return 0;
    nds->m.guest_cycle += cycles;
    return cycles;
}

JNIEXPORT void JNICALL FN(resetPerformance)(JNIEnv *env, jclass cls, jlong handle) {
    Nds *nds = HANDLE(Nds, handle);
    nds->perf_started_nanos = stub_now_nanos();
    nds->perf_started_cycle = nds->m.guest_cycle;
}

static double speed_percent(const Nds *nds) {
    int64_t elapsed = stub_now_nanos() - nds->perf_started_nanos;
    double guest_nanos = (double) (nds->m.guest_cycle - nds->perf_started_cycle) * 1e9 / 67027964.0;
    return elapsed > 0 ? guest_nanos * 100.0 / (double) elapsed : 0.0;
}

JNIEXPORT jdouble JNICALL FN(recentSpeedPercent)(JNIEnv *env, jclass cls, jlong handle) {
    return speed_percent(HANDLE(Nds, handle));
}

JNIEXPORT jstring JNICALL FN(performanceSummary)(JNIEnv *env, jclass cls, jlong handle) {
    char text[120];
    snprintf(text, sizeof(text), "stand-in nds speed=%.1f%%", speed_percent(HANDLE(Nds, handle)));
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL FN(debugSummary)(JNIEnv *env, jclass cls, jlong handle) {
    Nds *nds = HANDLE(Nds, handle);
    char text[200];
    snprintf(text, sizeof(text),
            "stand-in nds rom=%s cycle=%lld vblanks=%llu buttons=0x%08x touch=%d,%d,%d renderer=%d",
            nds->title, (long long) nds->m.guest_cycle, (unsigned long long) revision(nds),
            nds->m.buttons, nds->m.touch_x, nds->m.touch_y, nds->m.touch_pressed, nds->renderer_active);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jlong JNICALL FN(guestCycle)(JNIEnv *env, jclass cls, jlong handle) {
    return HANDLE(Nds, handle)->m.guest_cycle;
}

JNIEXPORT jint JNICALL FN(debugFaultFlags)(JNIEnv *env, jclass cls, jlong handle) {
    return 0;
}

JNIEXPORT jboolean JNICALL FN(copyFramesArgb)(JNIEnv *env, jclass cls, jlong handle, jintArray top, jintArray bottom) {
    return copy_frames(env, HANDLE(Nds, handle), top, bottom);
}

JNIEXPORT jboolean JNICALL FN(copyFramesArgbIfChanged)(JNIEnv *env, jclass cls, jlong handle, jintArray top, jintArray bottom) {
    Nds *nds = HANDLE(Nds, handle);
    if (nds->frames_copied_revision == revision(nds)) return JNI_FALSE;
    return copy_frames(env, nds, top, bottom);
}
