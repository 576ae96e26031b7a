/*
 * Shared helpers of the native core stand-ins (stubs/native/). The real GBA, NDS, 3DS, PS1 and
 * Mega Drive cores are whole emulators and are not rebuilt; each stand-in keeps a plain machine
 * state behind a handle so that the app's own Java code runs on it.
 */
#ifndef NELKANO_STUB_H
#define NELKANO_STUB_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define HANDLE(T, h) ((T *) (intptr_t) (h))

/* Reads a whole file; returns NULL for a missing, unreadable or empty file. */
static inline uint8_t *stub_read_file(const char *path, long *size_out) {
    FILE *file;
    long size;
    uint8_t *data;
    if (path == NULL || (file = fopen(path, "rb")) == NULL) return NULL;
    if (fseek(file, 0, SEEK_END) != 0 || (size = ftell(file)) <= 0 || fseek(file, 0, SEEK_SET) != 0) {
        fclose(file);
        return NULL;
    }
    data = (uint8_t *) malloc((size_t) size);
    if (data != NULL && fread(data, 1, (size_t) size, file) != (size_t) size) {
        free(data);
        data = NULL;
    }
    fclose(file);
    if (data != NULL && size_out != NULL) *size_out = size;
    return data;
}

static inline int stub_write_file(const char *path, const uint8_t *data, long size) {
    FILE *file;
    int ok;
    if (path == NULL || (file = fopen(path, "wb")) == NULL) return 0;
    ok = fwrite(data, 1, (size_t) size, file) == (size_t) size;
    return fclose(file) == 0 && ok;
}

/* Reads a Java string path into a heap copy; the caller frees it. */
static inline char *stub_path(JNIEnv *env, jstring value) {
    const char *chars;
    char *copy;
    if (value == NULL) return NULL;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return NULL;
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static inline uint8_t *stub_read_java_path(JNIEnv *env, jstring value, long *size_out) {
    char *path = stub_path(env, value);
    uint8_t *data = stub_read_file(path, size_out);
    free(path);
    return data;
}

static inline int stub_write_java_path(JNIEnv *env, jstring value, const uint8_t *data, long size) {
    char *path = stub_path(env, value);
    int ok = stub_write_file(path, data, size);
    free(path);
    return ok;
}

static inline jbyteArray stub_bytes(JNIEnv *env, const void *data, jsize size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    if (array != NULL && size > 0) (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) data);
    return array;
}

/* Copies a Java byte array to the heap; NULL for null. */
static inline uint8_t *stub_copy_bytes(JNIEnv *env, jbyteArray array, jsize *size_out) {
    jsize size;
    uint8_t *data;
    if (array == NULL) return NULL;
    size = (*env)->GetArrayLength(env, array);
    data = (uint8_t *) malloc(size > 0 ? (size_t) size : 1);
    if (data != NULL && size > 0) (*env)->GetByteArrayRegion(env, array, 0, size, (jbyte *) data);
    *size_out = size;
    return data;
}

/* Fills the first `pixels` entries of an int[] with one colour; false when it is too small. */
static inline jboolean stub_fill_frame(JNIEnv *env, jintArray output, jsize pixels, jint argb) {
    jint *data;
    jsize i;
    if (output == NULL || (*env)->GetArrayLength(env, output) < pixels) return JNI_FALSE;
    data = (*env)->GetIntArrayElements(env, output, NULL);
    if (data == NULL) return JNI_FALSE;
    for (i = 0; i < pixels; i++) data[i] = argb;
    (*env)->ReleaseIntArrayElements(env, output, data, 0);
    return JNI_TRUE;
}

/* Silence for the frames run since the last drain: rate/60 stereo int16 frames for each (at most 8). */
static inline jbyteArray stub_silence(JNIEnv *env, uint64_t frames, uint64_t *drained, int rate) {
    uint64_t count = frames > *drained ? frames - *drained : 0;
    *drained = frames;
    return (*env)->NewByteArray(env, (jsize) ((count > 8 ? 8 : count) * (uint64_t) (rate / 60) * 4));
}

static inline int64_t stub_now_nanos(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (int64_t) now.tv_sec * 1000000000LL + now.tv_nsec;
}

/* State blobs: 8-byte magic, 4-byte payload length, then the payload. */
static inline uint8_t *stub_state_pack(const char magic[8], const void *payload, uint32_t size, uint32_t *out_size) {
    uint8_t *blob = (uint8_t *) malloc(12u + size);
    if (blob == NULL) return NULL;
    memcpy(blob, magic, 8);
    memcpy(blob + 8, &size, 4);
    memcpy(blob + 12, payload, size);
    *out_size = 12u + size;
    return blob;
}

/* Returns the payload when the blob has the magic and exactly the expected payload size. */
static inline const uint8_t *stub_state_unpack(const char magic[8], const uint8_t *blob, long blob_size, uint32_t expected) {
    uint32_t size;
    if (blob == NULL || blob_size != (long) (12u + expected) || memcmp(blob, magic, 8) != 0) return NULL;
    memcpy(&size, blob + 8, 4);
    return size == expected ? blob + 12 : NULL;
}

#endif
