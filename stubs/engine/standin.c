/*
 * Stand-in for the native GarreTix engine, which is not part of this repository: logging and
 * JNI helpers shared by the stand-in libraries.
 */
#include "standin.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jclass log_class;
static jmethodID log_i;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    /* Found through the class loader that loads the library, so under Robolectric it is the
     * sandbox's Log and ShadowLog collects the lines. */
    jclass cls = (*env)->FindClass(env, "android/util/Log");
    if (cls == NULL)
        return JNI_ERR;
    log_class = (*env)->NewGlobalRef(env, cls);
    log_i = (*env)->GetStaticMethodID(env, cls, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    return JNI_VERSION_1_6;
}

void standin_log(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jstring tag = (*env)->NewStringUTF(env, "GarreTixStandIn");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log_class, log_i, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
}

char *standin_strdup(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

jlong standin_long_field(JNIEnv *env, jobject obj, const char *name)
{
    if (obj == NULL)
        return 0;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "J");
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->GetLongField(env, obj, field);
}
