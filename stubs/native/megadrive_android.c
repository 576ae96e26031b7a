/*
 * Stand-in for libmegadrive_android, the JNI Mega Drive core behind
 * com.pelririo.nelkanoandroid.MegaDriveNative. It runs no game code: the ROM must be readable,
 * its header tells whether the cartridge has battery RAM ("RA" at 0x1B0, 64 KiB kept here) and
 * whether it is a 50 Hz European cartridge (region "E" only); a frame is 320x224 in one plain
 * colour; the pad is kept and carried by states; audio drains silence at 44100 Hz.
 */
#include "nelkano_stub.h"

#define MD_WIDTH 320
#define MD_HEIGHT 224
#define MD_COLOR ((jint) 0xFF2E8B57)
#define SRAM_SIZE (64 * 1024)

static const char STATE_MAGIC[8] = {'N', 'K', 'M', 'D', 'R', 'S', 'T', '1'};

typedef struct {
    uint64_t frames;
    uint32_t buttons;
    uint8_t sram[SRAM_SIZE];
} MdMachine;

typedef struct {
    MdMachine m;
    int rom_loaded;
    uint64_t audio_drained;
    int has_sram;
    int pal;
    char title[49];
} MegaDrive;

static void inspect_header(MegaDrive *md, const uint8_t *rom, long size) {
    int i;
    memset(md->title, 0, sizeof(md->title));
    md->has_sram = size > 0x1B1 && rom[0x1B0] == 'R' && rom[0x1B1] == 'A';
    /* The region field at 0x1F0: a cartridge marked only for Europe runs at 50 Hz. */
    md->pal = size > 0x1F0 && rom[0x1F0] == 'E' && (size <= 0x1F1 || rom[0x1F1] == ' ');
    if (size >= 0x150) memcpy(md->title, rom + 0x120, 48);
    for (i = 47; i >= 0 && (md->title[i] == ' ' || md->title[i] == 0); i--) md->title[i] = 0;
    memset(&md->m, 0, sizeof(md->m));
    memset(md->m.sram, 0xFF, SRAM_SIZE);
    md->rom_loaded = 1;
}

#define FN(name) Java_com_pelririo_nelkanoandroid_MegaDriveNative_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(MegaDrive));
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls, jlong handle) {
    free(HANDLE(MegaDrive, handle));
}

JNIEXPORT jboolean JNICALL FN(loadRom)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    long size = 0;
    uint8_t *rom = stub_read_java_path(env, path, &size);
    if (rom == NULL) return JNI_FALSE;
    inspect_header(HANDLE(MegaDrive, handle), rom, size);
    free(rom);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(loadRomBytes)(JNIEnv *env, jclass cls, jlong handle, jbyteArray romBytes, jstring path) {
    jsize size = 0;
    uint8_t *rom = stub_copy_bytes(env, romBytes, &size);
    if (rom == NULL || size <= 0) {
        free(rom);
        return JNI_FALSE;
    }
    inspect_header(HANDLE(MegaDrive, handle), rom, size);
    free(rom);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(loadSave)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    MegaDrive *md = HANDLE(MegaDrive, handle);
    long size = 0;
    uint8_t *data;
    if (!md->has_sram || (data = stub_read_java_path(env, path, &size)) == NULL) return JNI_FALSE;
    memcpy(md->m.sram, data, (size_t) (size < SRAM_SIZE ? size : SRAM_SIZE));
    free(data);
    return JNI_TRUE;
}

/* Fails for a cartridge without battery RAM. */
JNIEXPORT jboolean JNICALL FN(saveSave)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    MegaDrive *md = HANDLE(MegaDrive, handle);
    if (!md->rom_loaded || !md->has_sram) return JNI_FALSE;
    return stub_write_java_path(env, path, md->m.sram, SRAM_SIZE) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(reset)(JNIEnv *env, jclass cls, jlong handle) {
    MegaDrive *md = HANDLE(MegaDrive, handle);
    md->m.frames = 0;
    md->m.buttons = 0;
}

JNIEXPORT jint JNICALL FN(stepFrame)(JNIEnv *env, jclass cls, jlong handle) {
    MegaDrive *md = HANDLE(MegaDrive, handle);
    if (!md->rom_loaded) return 0;
    md->m.frames++;
    /* 68000 cycles in one frame: 7.67 MHz (NTSC) or 7.60 MHz (PAL). */
    return md->pal ? 152009 : 127841;
}

JNIEXPORT void JNICALL FN(setButton)(JNIEnv *env, jclass cls, jlong handle, jint button, jboolean pressed) {
    MegaDrive *md = HANDLE(MegaDrive, handle);
    if (button < 0 || button > 31) return;
    if (pressed) md->m.buttons |= 1u << button;
    else md->m.buttons &= ~(1u << button);
}

JNIEXPORT jboolean JNICALL FN(copyFrameArgb)(JNIEnv *env, jclass cls, jlong handle, jintArray output) {
    if (!HANDLE(MegaDrive, handle)->rom_loaded) return JNI_FALSE;
    return stub_fill_frame(env, output, MD_WIDTH * MD_HEIGHT, MD_COLOR);
}

JNIEXPORT jbyteArray JNICALL FN(drainAudioPcm16)(JNIEnv *env, jclass cls, jlong handle) {
    MegaDrive *md = HANDLE(MegaDrive, handle);
    return stub_silence(env, md->m.frames, &md->audio_drained, 44100);
}

JNIEXPORT jstring JNICALL FN(debugSummary)(JNIEnv *env, jclass cls, jlong handle) {
    MegaDrive *md = HANDLE(MegaDrive, handle);
    char text[200];
    snprintf(text, sizeof(text), "stand-in megadrive rom=%s sram=%d pal=%d frames=%llu buttons=0x%04x",
            md->title, md->has_sram, md->pal, (unsigned long long) md->m.frames, md->m.buttons);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL FN(videoRefreshRateHz)(JNIEnv *env, jclass cls, jlong handle) {
    return HANDLE(MegaDrive, handle)->pal ? 50 : 60;
}

JNIEXPORT jint JNICALL FN(audioSampleRateHz)(JNIEnv *env, jclass cls, jlong handle) {
    return 44100;
}

JNIEXPORT jboolean JNICALL FN(loadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray stateBytes) {
    jsize size = 0;
    uint8_t *blob = stub_copy_bytes(env, stateBytes, &size);
    const uint8_t *payload = stub_state_unpack(STATE_MAGIC, blob, size, sizeof(MdMachine));
    if (payload != NULL) memcpy(&HANDLE(MegaDrive, handle)->m, payload, sizeof(MdMachine));
    free(blob);
    return payload != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL FN(saveState)(JNIEnv *env, jclass cls, jlong handle) {
    uint32_t size = 0;
    uint8_t *blob = stub_state_pack(STATE_MAGIC, &HANDLE(MegaDrive, handle)->m, sizeof(MdMachine), &size);
    jbyteArray result;
    if (blob == NULL) return NULL;
    result = stub_bytes(env, blob, (jsize) size);
    free(blob);
    return result;
}
