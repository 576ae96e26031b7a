/*
 * Stand-in for libps1_android, the JNI PS1 core behind com.pelririo.nelkanoandroid.Ps1Native.
 * It runs no game code: a CUE sheet loads when it and every BIN it names are readable; the
 * disc's region and id come from the SYSTEM.CNF boot line in the first data track; a frame is
 * 320x240 at 60 Hz in one plain colour; the pad mask is kept; states carry it; audio is stereo
 * 44100 Hz, one frame of silence queued per frame run; two 128 KiB memory cards are kept,
 * formatted when none is given.
 */
#include "nelkano_stub.h"
#include <ctype.h>

#define PS1_WIDTH 320
#define PS1_HEIGHT 240
#define PS1_REFRESH 60
#define PS1_COLOR ((jint) 0xFF7F8C8D)
#define PS1_CYCLES_PER_FRAME 564480
#define CARD_BYTES (128 * 1024)
#define MAX_TRACK_FILES 99

static const char STATE_MAGIC[8] = {'N', 'K', 'P', 'S', '1', 'S', 'T', '1'};

typedef struct {
    uint64_t frames;
    int32_t pad_mask[2];
} Ps1Machine;

typedef struct {
    Ps1Machine m;
    int disc_loaded;
    int boot_prepared;
    jint audio_pending;
    char first_track[4096];
    uint8_t cards[2][CARD_BYTES];
    int card_dirty[2];
} Ps1;

static void format_card(uint8_t *card) {
    int frame;
    memset(card, 0, CARD_BYTES);
    card[0] = 'M';
    card[1] = 'C';
    card[127] = 'M' ^ 'C';
    /* The 15 directory frames are free blocks: state 0xA0, next block 0xFFFF. */
    for (frame = 1; frame < 16; frame++) {
        uint8_t *entry = card + frame * 128;
        int i;
        uint8_t sum = 0;
        entry[0] = 0xA0;
        entry[8] = 0xFF;
        entry[9] = 0xFF;
        for (i = 0; i < 127; i++) sum ^= entry[i];
        entry[127] = sum;
    }
}

/*
 * Reads the cue sheet, checks that every FILE it names is readable and keeps the first one.
 * Returns the number of track files, or 0 when the sheet or a track is missing.
 */
static int parse_cue(const char *cue_path, char *first_track, size_t first_size) {
    long size = 0;
    uint8_t *text = stub_read_file(cue_path, &size);
    char dir[4096];
    const char *slash;
    char *line, *save = NULL;
    int files = 0;
    if (text == NULL) return 0;
    text = (uint8_t *) realloc(text, (size_t) size + 1);
    text[size] = 0;
    slash = strrchr(cue_path, '/');
    snprintf(dir, sizeof(dir), "%.*s", slash == NULL ? 0 : (int) (slash - cue_path + 1), cue_path);
    for (line = strtok_r((char *) text, "\r\n", &save); line != NULL; line = strtok_r(NULL, "\r\n", &save)) {
        char *start, *end, track[4096];
        FILE *file;
        while (isspace((unsigned char) *line)) line++;
        if (strncasecmp(line, "FILE", 4) != 0) continue;
        start = strchr(line, '"');
        end = start == NULL ? NULL : strchr(start + 1, '"');
        if (end == NULL) {
            files = 0;
            break;
        }
        snprintf(track, sizeof(track), "%s%.*s", start[1] == '/' ? "" : dir, (int) (end - start - 1), start + 1);
        if ((file = fopen(track, "rb")) == NULL || ++files > MAX_TRACK_FILES) {
            if (file != NULL) fclose(file);
            files = 0;
            break;
        }
        fclose(file);
        if (files == 1) snprintf(first_track, first_size, "%s", track);
    }
    free(text);
    return files;
}

/* Finds "cdrom:\SLUS_123.45" in the first 4 MiB of the data track; fills the id "SLUS-12345". */
static int read_disc_id(const char *track, char *id, size_t id_size) {
    FILE *file = fopen(track, "rb");
    uint8_t *data;
    size_t size, i;
    int found = 0;
    if (file == NULL) return 0;
    data = (uint8_t *) malloc(4 * 1024 * 1024);
    size = data == NULL ? 0 : fread(data, 1, 4 * 1024 * 1024, file);
    fclose(file);
    for (i = 0; i + 20 < size && !found; i++) {
        if (strncasecmp((const char *) data + i, "cdrom:", 6) == 0) {
            size_t p = i + 6, n = 0;
            char out[16];
            while (p < size && (data[p] == '\\' || data[p] == '/')) p++;
            while (p < size && n + 1 < sizeof(out) && (isalnum(data[p]) || data[p] == '_' || data[p] == '.')) {
                if (isalnum(data[p])) out[n++] = (char) toupper(data[p]);
                if (n == 4) out[n++] = '-';
                p++;
            }
            out[n] = 0;
            if (n >= 9) {
                snprintf(id, id_size, "%s", out);
                found = 1;
            }
        }
    }
    free(data);
    return found;
}

static const char *region_of(const char *id) {
    static const char *usa[] = {"SLUS", "SCUS", "PAPX", NULL};
    static const char *europe[] = {"SLES", "SCES", "SCED", NULL};
    static const char *japan[] = {"SLPS", "SCPS", "SLPM", "SCPM", "SIPS", NULL};
    int i;
    for (i = 0; usa[i] != NULL; i++) if (strncmp(id, usa[i], 4) == 0) return "USA";
    for (i = 0; europe[i] != NULL; i++) if (strncmp(id, europe[i], 4) == 0) return "EUROPE";
    for (i = 0; japan[i] != NULL; i++) if (strncmp(id, japan[i], 4) == 0) return "JAPAN";
    return "";
}

#define FN(name) Java_com_pelririo_nelkanoandroid_Ps1Native_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass cls) {
    Ps1 *ps1 = (Ps1 *) calloc(1, sizeof(Ps1));
    if (ps1 == NULL) return 0;
    format_card(ps1->cards[0]);
    format_card(ps1->cards[1]);
    return (jlong) (intptr_t) ps1;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls, jlong handle) {
    free(HANDLE(Ps1, handle));
}

JNIEXPORT jboolean JNICALL FN(loadCue)(JNIEnv *env, jclass cls, jlong handle, jstring cuePath) {
    Ps1 *ps1 = HANDLE(Ps1, handle);
    char *path = stub_path(env, cuePath);
    int files = path == NULL ? 0 : parse_cue(path, ps1->first_track, sizeof(ps1->first_track));
    free(path);
    ps1->disc_loaded = files > 0;
    memset(&ps1->m, 0, sizeof(ps1->m));
    return files > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(prepareNoBiosDiscBoot)(JNIEnv *env, jclass cls, jlong handle) {
    Ps1 *ps1 = HANDLE(Ps1, handle);
    ps1->boot_prepared = ps1->disc_loaded;
    return ps1->boot_prepared ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL FN(inspectCue)(JNIEnv *env, jclass cls, jstring cuePath) {
    char track[4096], id[32];
    char *path = stub_path(env, cuePath);
    int files = path == NULL ? 0 : parse_cue(path, track, sizeof(track));
    jobjectArray result;
    free(path);
    if (files == 0 || !read_disc_id(track, id, sizeof(id))) return NULL;
    result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    if (result == NULL) return NULL;
    (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, region_of(id)));
    (*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, id));
    return result;
}

JNIEXPORT void JNICALL FN(setControllerPressedMask)(JNIEnv *env, jclass cls, jlong handle, jint port, jint mask) {
    if (port >= 0 && port < 2) HANDLE(Ps1, handle)->m.pad_mask[port] = mask;
}

JNIEXPORT jint JNICALL FN(runFrame)(JNIEnv *env, jclass cls, jlong handle) {
    Ps1 *ps1 = HANDLE(Ps1, handle);
    if (!ps1->boot_prepared) return 0;
    ps1->m.frames++;
    /* One frame of stereo silence is queued, at most eight frames' worth. */
    ps1->audio_pending = ps1->audio_pending + 1470 > 8 * 1470 ? 8 * 1470 : ps1->audio_pending + 1470;
    return PS1_CYCLES_PER_FRAME;
}

JNIEXPORT jboolean JNICALL FN(copyVideoInfo)(JNIEnv *env, jclass cls, jlong handle, jintArray destination) {
    jint info[3] = {PS1_WIDTH, PS1_HEIGHT, PS1_REFRESH};
    if (destination == NULL || (*env)->GetArrayLength(env, destination) < 3 || HANDLE(Ps1, handle)->m.frames == 0)
        return JNI_FALSE;
    (*env)->SetIntArrayRegion(env, destination, 0, 3, info);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(copyFrameArgb)(JNIEnv *env, jclass cls, jlong handle, jintArray destination) {
    if (HANDLE(Ps1, handle)->m.frames == 0) return JNI_FALSE;
    return stub_fill_frame(env, destination, PS1_WIDTH * PS1_HEIGHT, PS1_COLOR);
}

JNIEXPORT jint JNICALL FN(audioSamplesAvailable)(JNIEnv *env, jclass cls, jlong handle) {
    return HANDLE(Ps1, handle)->audio_pending;
}

JNIEXPORT jint JNICALL FN(audioChannelCount)(JNIEnv *env, jclass cls, jlong handle) {
    return 2;
}

JNIEXPORT jint JNICALL FN(audioSampleRateHz)(JNIEnv *env, jclass cls, jlong handle) {
    return 44100;
}

JNIEXPORT jint JNICALL FN(copyAudioPcm16)(JNIEnv *env, jclass cls, jlong handle, jshortArray destination, jint sampleCount) {
    static const jshort silence[8 * 1470];
    Ps1 *ps1 = HANDLE(Ps1, handle);
    jint count = sampleCount < ps1->audio_pending ? sampleCount : ps1->audio_pending;
    if (destination == NULL || count <= 0 || (*env)->GetArrayLength(env, destination) < count) return 0;
    (*env)->SetShortArrayRegion(env, destination, 0, count, silence);
    ps1->audio_pending -= count;
    return count;
}

JNIEXPORT jbyteArray JNICALL FN(saveState)(JNIEnv *env, jclass cls, jlong handle) {
    uint32_t size = 0;
    uint8_t *blob = stub_state_pack(STATE_MAGIC, &HANDLE(Ps1, handle)->m, sizeof(Ps1Machine), &size);
    jbyteArray result;
    if (blob == NULL) return NULL;
    result = stub_bytes(env, blob, (jsize) size);
    free(blob);
    return result;
}

JNIEXPORT jboolean JNICALL FN(loadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) {
    jsize size = 0;
    uint8_t *blob = stub_copy_bytes(env, state, &size);
    const uint8_t *payload = stub_state_unpack(STATE_MAGIC, blob, size, sizeof(Ps1Machine));
    if (payload != NULL) memcpy(&HANDLE(Ps1, handle)->m, payload, sizeof(Ps1Machine));
    free(blob);
    return payload != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(canSaveState)(JNIEnv *env, jclass cls, jlong handle) {
    return HANDLE(Ps1, handle)->boot_prepared ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(importMemoryCard)(JNIEnv *env, jclass cls, jlong handle, jint slot, jbyteArray card) {
    Ps1 *ps1 = HANDLE(Ps1, handle);
    if (slot < 0 || slot > 1 || card == NULL || (*env)->GetArrayLength(env, card) != CARD_BYTES) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, card, 0, CARD_BYTES, (jbyte *) ps1->cards[slot]);
    ps1->card_dirty[slot] = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(memoryCardDirty)(JNIEnv *env, jclass cls, jlong handle, jint slot) {
    return slot >= 0 && slot < 2 && HANDLE(Ps1, handle)->card_dirty[slot] ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL FN(exportMemoryCard)(JNIEnv *env, jclass cls, jlong handle, jint slot) {
    if (slot < 0 || slot > 1) return NULL;
    return stub_bytes(env, HANDLE(Ps1, handle)->cards[slot], CARD_BYTES);
}

JNIEXPORT void JNICALL FN(markMemoryCardPersisted)(JNIEnv *env, jclass cls, jlong handle, jint slot) {
    if (slot >= 0 && slot < 2) HANDLE(Ps1, handle)->card_dirty[slot] = 0;
}

JNIEXPORT jstring JNICALL FN(debugSummary)(JNIEnv *env, jclass cls, jlong handle) {
    Ps1 *ps1 = HANDLE(Ps1, handle);
    char text[200];
    snprintf(text, sizeof(text), "stand-in ps1 disc=%d frames=%llu pad=0x%04x",
            ps1->disc_loaded, (unsigned long long) ps1->m.frames, ps1->m.pad_mask[0]);
    return (*env)->NewStringUTF(env, text);
}
