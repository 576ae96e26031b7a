/*
 * Stand-in for libn3ds_android, the JNI 3DS core behind com.pelririo.nelkanoandroid.N3dsNative.
 * It runs no game code: system files and the game must be readable, each frame counts the ARM11
 * cycles of one 60 Hz frame and gives a 400x240 top and a 320x240 bottom screen in one plain
 * colour, buttons (shown in the display timing snapshot) and touch are kept, states are files
 * (also through the two-phase snapshot), audio drains silence at 32728 Hz. There is no Vulkan
 * device here: a surface is accepted but presentVulkan reports failure, so the CPU copy is the
 * only picture. No Mii or keyboard request is ever pending.
 */
#include "nelkano_stub.h"
#include <sys/stat.h>

#define TOP_WIDTH 400
#define BOTTOM_WIDTH 320
#define SCREEN_HEIGHT 240
#define N3DS_COLOR ((jint) 0xFFC0392B)
#define ARM11_CYCLES_PER_FRAME 4468531

static const char STATE_MAGIC[8] = {'N', 'K', 'N', '3', 'D', 'S', 'T', '1'};

typedef struct {
    uint64_t frames;
    uint32_t buttons;
    int32_t touch_x, touch_y, touch_pressed;
} N3dsMachine;

typedef struct {
    N3dsMachine m;
    int renderer_mode, threading_mode, raster_workers;
    int system_loaded, rom_loaded;
    uint64_t audio_drained;
    int jit_requested, vulkan_requested, surface_bound;
    int fps_meter_enabled;
    uint64_t fps_window_frames;
    int64_t fps_window_started;
    double fps;
    int64_t perf_started_nanos;
    uint64_t perf_started_frames;
    char last_error[160];
} N3ds;

typedef struct {
    uint8_t *blob;
    uint32_t size;
    char *path;
    int persisted;
} N3dsSnapshot;

static void set_error(N3ds *n3ds, const char *message) {
    snprintf(n3ds->last_error, sizeof(n3ds->last_error), "%s", message);
}

static int load_state_file(JNIEnv *env, N3ds *n3ds, jstring path) {
    long size = 0;
    uint8_t *blob = stub_read_java_path(env, path, &size);
    const uint8_t *payload = stub_state_unpack(STATE_MAGIC, blob, size, sizeof(N3dsMachine));
    if (payload != NULL) memcpy(&n3ds->m, payload, sizeof(N3dsMachine));
    else set_error(n3ds, "state file missing or not a 3DS state");
    free(blob);
    return payload != NULL;
}

#define FN(name) Java_com_pelririo_nelkanoandroid_N3dsNative_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass cls, jstring dataPath, jint rendererMode,
        jint threadingMode, jint rasterWorkers, jboolean activateRecommendedProfile) {
    N3ds *n3ds = (N3ds *) calloc(1, sizeof(N3ds));
    if (n3ds == NULL) return 0;
    n3ds->renderer_mode = rendererMode;
    n3ds->threading_mode = threadingMode;
    n3ds->raster_workers = rasterWorkers;
    n3ds->perf_started_nanos = n3ds->fps_window_started = stub_now_nanos();
    return (jlong) (intptr_t) n3ds;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls, jlong handle) {
    free(HANDLE(N3ds, handle));
}

JNIEXPORT jboolean JNICALL FN(loadRom)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    long size = 0;
    uint8_t *data = stub_read_java_path(env, path, &size);
    if (data == NULL) {
        set_error(n3ds, "game file missing or unreadable");
        return JNI_FALSE;
    }
    free(data);
    memset(&n3ds->m, 0, sizeof(n3ds->m));
    n3ds->rom_loaded = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(loadSystemFiles)(JNIEnv *env, jclass cls, jlong handle, jstring directory) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    struct stat info;
    char *path = stub_path(env, directory);
    int ok = path != NULL && stat(path, &info) == 0 && S_ISDIR(info.st_mode);
    free(path);
    if (!ok) set_error(n3ds, "system files directory missing");
    n3ds->system_loaded = ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(loadRomWithState)(JNIEnv *env, jclass cls, jlong handle, jstring content, jstring state) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    if (!FN(loadRom)(env, cls, handle, content)) return JNI_FALSE;
    if (!load_state_file(env, n3ds, state)) {
        n3ds->rom_loaded = 0;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(saveState)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    uint32_t size = 0;
    uint8_t *blob;
    int ok;
    if (!n3ds->rom_loaded) return JNI_FALSE;
    blob = stub_state_pack(STATE_MAGIC, &n3ds->m, sizeof(N3dsMachine), &size);
    ok = blob != NULL && stub_write_java_path(env, path, blob, size);
    free(blob);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(loadState)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    return load_state_file(env, HANDLE(N3ds, handle), path) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(runFrame)(JNIEnv *env, jclass cls, jlong handle) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    int64_t now;
    if (!n3ds->rom_loaded) {
        set_error(n3ds, "no game loaded");
        return 0;
    }
    n3ds->m.frames++;
    n3ds->fps_window_frames++;
    now = stub_now_nanos();
    if (now - n3ds->fps_window_started >= 1000000000LL) {
        n3ds->fps = (double) n3ds->fps_window_frames * 1e9 / (double) (now - n3ds->fps_window_started);
        n3ds->fps_window_frames = 0;
        n3ds->fps_window_started = now;
    }
    return ARM11_CYCLES_PER_FRAME;
}

JNIEXPORT void JNICALL FN(reset)(JNIEnv *env, jclass cls, jlong handle) {
    memset(&HANDLE(N3ds, handle)->m, 0, sizeof(N3dsMachine));
}

JNIEXPORT void JNICALL FN(resetPerformance)(JNIEnv *env, jclass cls, jlong handle) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    n3ds->perf_started_nanos = stub_now_nanos();
    n3ds->perf_started_frames = n3ds->m.frames;
}

JNIEXPORT void JNICALL FN(setButton)(JNIEnv *env, jclass cls, jlong handle, jint button, jboolean pressed) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    if (button < 0 || button > 31) return;
    if (pressed) n3ds->m.buttons |= 1u << button;
    else n3ds->m.buttons &= ~(1u << button);
}

JNIEXPORT void JNICALL FN(setTouch)(JNIEnv *env, jclass cls, jlong handle, jint x, jint y, jboolean pressed) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    n3ds->m.touch_x = x;
    n3ds->m.touch_y = y;
    n3ds->m.touch_pressed = pressed ? 1 : 0;
}

/* [status, top fps, bottom fps]: status 0 while the meter is off, 1 before a full second, 2 with rates. */
JNIEXPORT jdoubleArray JNICALL FN(fpsMeterSnapshot)(JNIEnv *env, jclass cls, jlong handle) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    jdouble values[3];
    jdoubleArray result = (*env)->NewDoubleArray(env, 3);
    values[0] = !n3ds->fps_meter_enabled ? 0 : (n3ds->fps > 0 ? 2 : 1);
    values[1] = n3ds->fps;
    values[2] = n3ds->fps;
    if (result != NULL) (*env)->SetDoubleArrayRegion(env, result, 0, 3, values);
    return result;
}

static double capacity_percent(const N3ds *n3ds) {
    int64_t elapsed = stub_now_nanos() - n3ds->perf_started_nanos;
    double guest = (double) (n3ds->m.frames - n3ds->perf_started_frames) * 1e9 / 60.0;
    return elapsed > 0 ? guest * 100.0 / (double) elapsed : 0.0;
}

JNIEXPORT jdouble JNICALL FN(recentCapacityPercent)(JNIEnv *env, jclass cls, jlong handle) {
    return capacity_percent(HANDLE(N3ds, handle));
}

JNIEXPORT jstring JNICALL FN(performanceSummary)(JNIEnv *env, jclass cls, jlong handle) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    unsigned long long frames = (unsigned long long) n3ds->m.frames;
    char text[640];
    snprintf(text, sizeof(text),
            "stand-in capacity=%.1f%% n3ds_device_ticks=%llu arm11_jit_translation_cache_clears=0 "
            "arm11_jit_mapping_generation_changes=0 arm11_jit_page_table_rebuilds=0 "
            "gsp_top_shared_frame_deliveries=%llu gsp_bottom_shared_frame_deliveries=%llu "
            "gsp_top_ipc_frame_deliveries=0 gsp_bottom_ipc_frame_deliveries=0 "
            "pica_vk_rendered_top_frames=0 pica_vk_rendered_bottom_frames=0 "
            "pica_vk_rendered_frame_repeats=0 pica_vk_rendered_frame_unproven=0",
            capacity_percent(n3ds), frames * ARM11_CYCLES_PER_FRAME, frames, frames);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL FN(displayTimingSnapshot)(JNIEnv *env, jclass cls, jlong handle) {
    char text[160];
    snprintf(text, sizeof(text), "{\"frames\":%llu,\"presented\":0,\"refresh_hz\":60,\"buttons\":%u}",
            (unsigned long long) HANDLE(N3ds, handle)->m.frames, HANDLE(N3ds, handle)->m.buttons);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL FN(setFpsMeterEnabled)(JNIEnv *env, jclass cls, jlong handle, jboolean enabled) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    n3ds->fps_meter_enabled = enabled ? 1 : 0;
    n3ds->fps = 0;
    n3ds->fps_window_frames = 0;
    n3ds->fps_window_started = stub_now_nanos();
}

JNIEXPORT jlong JNICALL FN(captureStateSnapshot)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    N3ds *n3ds = HANDLE(N3ds, handle);
    N3dsSnapshot *snapshot;
    if (!n3ds->rom_loaded || (snapshot = (N3dsSnapshot *) calloc(1, sizeof(N3dsSnapshot))) == NULL) return 0;
    snapshot->blob = stub_state_pack(STATE_MAGIC, &n3ds->m, sizeof(N3dsMachine), &snapshot->size);
    snapshot->path = stub_path(env, path);
    if (snapshot->blob == NULL || snapshot->path == NULL) {
        free(snapshot->blob);
        free(snapshot->path);
        free(snapshot);
        return 0;
    }
    return (jlong) (intptr_t) snapshot;
}

/* Receives the snapshot id from captureStateSnapshot and writes its file. */
JNIEXPORT jboolean JNICALL FN(persistStateSnapshot)(JNIEnv *env, jclass cls, jlong snapshotId) {
    N3dsSnapshot *snapshot = HANDLE(N3dsSnapshot, snapshotId);
    if (snapshot == NULL) return JNI_FALSE;
    snapshot->persisted = stub_write_file(snapshot->path, snapshot->blob, snapshot->size);
    return snapshot->persisted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(finishStateSnapshot)(JNIEnv *env, jclass cls, jlong handle, jlong snapshotId) {
    N3dsSnapshot *snapshot = HANDLE(N3dsSnapshot, snapshotId);
    int persisted;
    if (snapshot == NULL) return JNI_FALSE;
    persisted = snapshot->persisted;
    free(snapshot->blob);
    free(snapshot->path);
    free(snapshot);
    return persisted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL FN(drainAudioPcm16)(JNIEnv *env, jclass cls, jlong handle) {
    return stub_silence(env, HANDLE(N3ds, handle)->m.frames, &HANDLE(N3ds, handle)->audio_drained, 32728);
}

JNIEXPORT jint JNICALL FN(audioSampleRateHz)(JNIEnv *env, jclass cls, jlong handle) {
    return 32728;
}

JNIEXPORT jstring JNICALL FN(lastError)(JNIEnv *env, jclass cls, jlong handle) {
    return (*env)->NewStringUTF(env, HANDLE(N3ds, handle)->last_error);
}

JNIEXPORT jboolean JNICALL FN(setProfileArm11JitRequested)(JNIEnv *env, jclass cls, jlong handle, jboolean requested) {
    HANDLE(N3ds, handle)->jit_requested = requested ? 1 : 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(setProfileDirectVulkanRequested)(JNIEnv *env, jclass cls, jlong handle, jboolean requested) {
    HANDLE(N3ds, handle)->vulkan_requested = requested ? 1 : 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(setVulkanSurface)(JNIEnv *env, jclass cls, jlong handle, jobject surface) {
    HANDLE(N3ds, handle)->surface_bound = surface != NULL;
    return surface != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(presentVulkan)(JNIEnv *env, jclass cls, jlong handle, jboolean portrait) {
    set_error(HANDLE(N3ds, handle), "no Vulkan device in the stand-in core");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(clearVulkanSurface)(JNIEnv *env, jclass cls, jlong handle) {
    HANDLE(N3ds, handle)->surface_bound = 0;
}

JNIEXPORT jboolean JNICALL FN(copyFramesArgb)(JNIEnv *env, jclass cls, jlong handle, jintArray top, jintArray bottom) {
    if (!HANDLE(N3ds, handle)->rom_loaded) return JNI_FALSE;
    if (!stub_fill_frame(env, top, TOP_WIDTH * SCREEN_HEIGHT, N3DS_COLOR)) return JNI_FALSE;
    return stub_fill_frame(env, bottom, BOTTOM_WIDTH * SCREEN_HEIGHT, N3DS_COLOR);
}

JNIEXPORT jobjectArray JNICALL FN(miiRequest)(JNIEnv *env, jclass cls, jlong handle) {
    return NULL;
}

JNIEXPORT jobjectArray JNICALL FN(keyboardRequest)(JNIEnv *env, jclass cls, jlong handle) {
    return NULL;
}

JNIEXPORT jstring JNICALL FN(submitMii)(JNIEnv *env, jclass cls, jlong handle, jlong requestId, jint button) {
    return (*env)->NewStringUTF(env, "no Mii request is pending");
}

JNIEXPORT jstring JNICALL FN(submitKeyboard)(JNIEnv *env, jclass cls, jlong handle, jlong requestId, jint button, jstring text) {
    return (*env)->NewStringUTF(env, "no keyboard request is pending");
}
