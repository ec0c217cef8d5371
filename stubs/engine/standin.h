/*
 * Stand-in for the native GarreTix engine, which is not part of this repository: helpers shared
 * by the stand-in libraries libGarreTix.so, libGarreTixPlayer.so and libGarreTix3D.so.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <stdint.h>

/* Writes one line with android.util.Log under the tag GarreTixStandIn. */
void standin_log(JNIEnv *env, const char *fmt, ...) __attribute__((format(printf, 2, 3)));

/* A malloc'ed copy of a Java string, or NULL for null. */
char *standin_strdup(JNIEnv *env, jstring s);

/* Replaces the global reference in *slot with one to obj, or with NULL for null. */
void standin_keep(JNIEnv *env, jobject *slot, jobject obj);

/* Reads a long field of obj by name, 0 for a null object. */
jlong standin_long_field(JNIEnv *env, jobject obj, const char *name);

/* A zeroed block of size bytes that belongs to obj (a view), made at its first call and kept. */
void *standin_state(JNIEnv *env, jobject obj, size_t size);

/* Writes "id (x, y) from (xPrevious, yPrevious) pressure p" for each TouchMoveFinger, joined by "; ". */
void standin_format_fingers(JNIEnv *env, jobjectArray fingers, char *out, size_t size);

/* Reads a float field of a TouchMoveFinger. */
jfloat standin_finger_float(JNIEnv *env, jobjectArray fingers, jint index, const char *name);

/* A snapshot of a renderer that draws nothing: an ARGB_8888 bitmap of the size in one plain
 * colour to callback.onSuccess; a size of 0 goes to callback.onFail. */
jboolean standin_snapshot(JNIEnv *env, jint width, jint height, jobject callback);

#endif
