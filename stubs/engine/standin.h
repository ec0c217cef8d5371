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

/* Reads a long field of obj by name, 0 for a null object. */
jlong standin_long_field(JNIEnv *env, jobject obj, const char *name);

#endif
