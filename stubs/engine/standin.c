/*
 * Stand-in for the native GarreTix engine, which is not part of this repository: logging and
 * JNI helpers shared by the stand-in libraries.
 */
#include "standin.h"

#include <pthread.h>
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

void standin_keep(JNIEnv *env, jobject *slot, jobject obj)
{
    if (*slot)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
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

jfloat standin_finger_float(JNIEnv *env, jobjectArray fingers, jint index, const char *name)
{
    jobject finger = (*env)->GetObjectArrayElement(env, fingers, index);
    jclass cls = (*env)->GetObjectClass(env, finger);
    jfloat value = (*env)->GetFloatField(env, finger, (*env)->GetFieldID(env, cls, name, "F"));
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, finger);
    return value;
}

void standin_format_fingers(JNIEnv *env, jobjectArray fingers, char *out, size_t size)
{
    size_t used = 0;
    out[0] = 0;
    for (jsize n = 0; fingers && n < (*env)->GetArrayLength(env, fingers) && used < size; n++) {
        jobject finger = (*env)->GetObjectArrayElement(env, fingers, n);
        jclass cls = (*env)->GetObjectClass(env, finger);
        jint id = (*env)->GetIntField(env, finger, (*env)->GetFieldID(env, cls, "fingerId", "I"));
        used += snprintf(out + used, size - used, "%s%d (%.3f, %.3f) from (%.3f, %.3f) pressure %.3f",
                         n ? "; " : "", id, standin_finger_float(env, fingers, n, "x"),
                         standin_finger_float(env, fingers, n, "y"), standin_finger_float(env, fingers, n, "xPrevious"),
                         standin_finger_float(env, fingers, n, "yPrevious"), standin_finger_float(env, fingers, n, "pressure"));
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, finger);
    }
}

jboolean standin_snapshot(JNIEnv *env, jint width, jint height, jobject callback)
{
    if (callback == NULL)
        return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, callback);
    if (width <= 0 || height <= 0) {
        jclass error = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        jobject e = (*env)->NewObject(env, error, (*env)->GetMethodID(env, error, "<init>", "(Ljava/lang/String;)V"),
                                      (*env)->NewStringUTF(env, "snapshot of an empty view"));
        (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, cls, "onFail", "(Ljava/lang/Throwable;)V"), e);
        return JNI_FALSE;
    }
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, config,
        (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject b = (*env)->CallStaticObjectMethod(env, bitmap,
        (*env)->GetStaticMethodID(env, bitmap, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
        width, height, argb);
    (*env)->CallVoidMethod(env, b, (*env)->GetMethodID(env, bitmap, "eraseColor", "(I)V"), (jint)0xFF3366CC);
    (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, cls, "onSuccess", "(Ljava/lang/Object;)V"), b);
    return JNI_TRUE;
}

typedef struct state {
    jweak owner;
    void *block;
    struct state *next;
} state;

static state *states;
static pthread_mutex_t states_lock = PTHREAD_MUTEX_INITIALIZER;

void *standin_state(JNIEnv *env, jobject obj, size_t size)
{
    pthread_mutex_lock(&states_lock);
    state *s;
    for (s = states; s && !(*env)->IsSameObject(env, s->owner, obj); s = s->next)
        ;
    if (s == NULL) {
        s = malloc(sizeof *s);
        s->owner = (*env)->NewWeakGlobalRef(env, obj);
        s->block = calloc(1, size);
        s->next = states;
        states = s;
    }
    pthread_mutex_unlock(&states_lock);
    return s->block;
}
