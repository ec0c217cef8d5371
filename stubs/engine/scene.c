/*
 * Stand-in for libGarreTix3D.so, the native 3D engine, which is not part of this repository: the
 * natives of GarreTix3DNative (the licence check, which refuses every key), Scene and
 * PlayerRecorder. It renders, runs scripts and records nothing: it counts frames, reads the
 * scripts and manifests it is given, answers messages from a script side that echoes them back,
 * and logs each call that has no other visible result. It has no camera, so a preloaded target
 * is never found or lost: onFound and onLost never come.
 */
#include "standin.h"

#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jboolean JNICALL Java_cn_garretix_engine_GarreTix3DNative_nativeInit(JNIEnv *env, jclass cls, jobject loader, jobject activity, jstring key)
{
    standin_log(env, "GarreTix3D.nativeInit: licence key refused");
    return JNI_FALSE;
}

typedef struct {
    volatile jlong frames;
    jobject receiver;
} scene_state;

static jobject translator;

#define SCENE_METHOD(ret, name) JNIEXPORT ret JNICALL Java_cn_garretix_Scene_##name

static scene_state *state_of(JNIEnv *env, jobject scene)
{
    return standin_state(env, scene, sizeof(scene_state));
}

SCENE_METHOD(jboolean, isContextPreserved)(JNIEnv *env, jobject self) { return JNI_TRUE; }
SCENE_METHOD(void, onAttached)(JNIEnv *env, jobject self) { standin_log(env, "Scene attached"); }
SCENE_METHOD(void, onResumeNative)(JNIEnv *env, jobject self) { standin_log(env, "Scene resume"); }
SCENE_METHOD(void, onDrawFrame)(JNIEnv *env, jobject self) { state_of(env, self)->frames++; }
SCENE_METHOD(void, onTouchCancel)(JNIEnv *env, jobject self) { standin_log(env, "Scene touch cancel"); }

SCENE_METHOD(void, onDetached)(JNIEnv *env, jobject self)
{
    standin_log(env, "Scene detached after %lld frames", (long long)state_of(env, self)->frames);
}

SCENE_METHOD(void, onPauseNative)(JNIEnv *env, jobject self)
{
    standin_log(env, "Scene pause after %lld frames", (long long)state_of(env, self)->frames);
}

SCENE_METHOD(void, onSurfaceCreated)(JNIEnv *env, jobject self, jint w, jint h, jboolean disableMSAA)
{
    standin_log(env, "Scene surface created %dx%d, MSAA %s", w, h, disableMSAA ? "disabled" : "enabled");
}

SCENE_METHOD(void, onSurfaceChanged)(JNIEnv *env, jobject self, jint w, jint h)
{
    standin_log(env, "Scene surface changed %dx%d", w, h);
}

SCENE_METHOD(void, onTouchDown)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat pressure)
{
    standin_log(env, "Scene touch down %d at %.3f, %.3f pressure %.3f", id, x, y, pressure);
}

SCENE_METHOD(void, onTouchUp)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat pressure)
{
    standin_log(env, "Scene touch up %d at %.3f, %.3f pressure %.3f", id, x, y, pressure);
}

SCENE_METHOD(void, onTouchMove)(JNIEnv *env, jobject self, jobjectArray fingers)
{
    char text[768];
    standin_format_fingers(env, fingers, text, sizeof text);
    standin_log(env, "Scene touch move: %s", text);
}

SCENE_METHOD(jboolean, onSnapShot)(JNIEnv *env, jobject self, jint w, jint h, jobject callback)
{
    return standin_snapshot(env, w, h, callback);
}

SCENE_METHOD(void, onSetUriTranslator)(JNIEnv *env, jclass cls, jobject t)
{
    standin_keep(env, &translator, t);
}

/* Logs what a script or manifest load was given: its content, or the local file of its uri. */
static void load(JNIEnv *env, const char *what, jstring uri, jstring content)
{
    char *name = standin_strdup(env, uri);
    if (content) {
        standin_log(env, "Scene %s %s: %d chars", what, name, (*env)->GetStringLength(env, content));
        free(name);
        return;
    }
    char *path = NULL;
    jobject t = translator ? (*env)->NewLocalRef(env, translator) : NULL;
    if (t) {
        jclass cls = (*env)->GetObjectClass(env, t);
        jstring local = (*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, cls, "tryTranslateUriPathToLocalPath",
                                                                            "(Ljava/lang/String;)Ljava/lang/String;"), uri);
        path = standin_strdup(env, local);
    }
    FILE *file = path ? fopen(path, "rb") : NULL;
    if (file) {
        long bytes = 0;
        while (fgetc(file) != EOF)
            bytes++;
        fclose(file);
        standin_log(env, "Scene %s %s from %s: %ld bytes", what, name, path, bytes);
    } else {
        standin_log(env, "Scene %s %s not found", what, name);
    }
    free(path);
    free(name);
}

SCENE_METHOD(void, onLoadJavaScript)(JNIEnv *env, jobject self, jstring uri, jstring content)
{
    load(env, "script", uri, content);
}

SCENE_METHOD(void, onLoadManifest)(JNIEnv *env, jobject self, jstring uri, jstring content)
{
    load(env, "manifest", uri, content);
}

SCENE_METHOD(void, onSetMessageReceiver)(JNIEnv *env, jobject self, jobject receiver)
{
    standin_keep(env, &state_of(env, self)->receiver, receiver);
}

/* The script side sends each message straight back to the receiver. */
SCENE_METHOD(void, onSendMessage)(JNIEnv *env, jobject self, jstring name, jobjectArray params)
{
    char *text = standin_strdup(env, name);
    jsize count = params ? (*env)->GetArrayLength(env, params) : 0;
    jobject receiver = state_of(env, self)->receiver;
    standin_log(env, "Scene message %s with %d params%s", text, count, receiver ? "" : ", no receiver");
    free(text);
    if (receiver) {
        jclass cls = (*env)->GetObjectClass(env, receiver);
        (*env)->CallVoidMethod(env, receiver, (*env)->GetMethodID(env, cls, "receiveMessage",
                                                                  "(Ljava/lang/String;[Ljava/lang/String;)V"), name, params);
    }
}

/* A target loads when its descriptor is not empty. */
SCENE_METHOD(void, onPreLoadTarget)(JNIEnv *env, jobject self, jstring desc, jobject callback)
{
    jboolean loaded = desc && (*env)->GetStringLength(env, desc) > 0;
    standin_log(env, "Scene target %s", loaded ? "loaded" : "refused: empty descriptor");
    jclass cls = (*env)->GetObjectClass(env, callback);
    (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, cls, "onLoad", "(Z)V"), loaded);
}

SCENE_METHOD(void, onSetupCloud)(JNIEnv *env, jobject self, jstring server, jstring key, jstring secret)
{
    char *text = standin_strdup(env, server);
    standin_log(env, "Scene cloud server %s", text);
    free(text);
}

/*
 * PlayerRecorder. Status codes given to requestPermissions' functor: 0 granted (the stand-in
 * grants). Status codes given to open's functor: 0 opened, 1 started and 2 stopped, these two with
 * the configuration's OutputFilePath as the message.
 */
typedef struct {
    jobject conf;
    jobject callback; /* open's functor, until close */
} recorder;

#define RECORDER_METHOD(ret, name) JNIEXPORT ret JNICALL Java_cn_garretix_PlayerRecorder_##name

static recorder *recorder_of(JNIEnv *env, jobject self)
{
    return (recorder *)(intptr_t)standin_long_field(env, self, "cdata_");
}

static void answer(JNIEnv *env, jobject functor, jint status, jstring message)
{
    jclass cls = (*env)->GetObjectClass(env, functor);
    (*env)->CallVoidMethod(env, functor, (*env)->GetMethodID(env, cls, "invoke", "(ILjava/lang/String;)V"), status, message);
}

RECORDER_METHOD(jlong, createRecorder)(JNIEnv *env, jclass cls, jobject scene, jobject conf)
{
    recorder *r = calloc(1, sizeof *r);
    r->conf = (*env)->NewGlobalRef(env, conf);
    return (jlong)(intptr_t)r;
}

RECORDER_METHOD(void, dtor)(JNIEnv *env, jobject self)
{
    recorder *r = recorder_of(env, self);
    if (r == NULL)
        return;
    standin_keep(env, &r->conf, NULL);
    standin_keep(env, &r->callback, NULL);
    free(r);
    standin_log(env, "PlayerRecorder released");
}

RECORDER_METHOD(jboolean, isAvailable)(JNIEnv *env, jclass cls) { return JNI_TRUE; }

RECORDER_METHOD(void, requestPermissions)(JNIEnv *env, jobject self, jobject callback)
{
    answer(env, callback, 0, (*env)->NewStringUTF(env, "granted"));
}

RECORDER_METHOD(jboolean, open)(JNIEnv *env, jobject self, jobject callback)
{
    standin_keep(env, &recorder_of(env, self)->callback, callback);
    answer(env, callback, 0, (*env)->NewStringUTF(env, "opened"));
    return JNI_TRUE;
}

/* Reports status with the output path through open's functor; logged when the recorder is closed. */
static void report(JNIEnv *env, jobject self, jint status, const char *what)
{
    recorder *r = recorder_of(env, self);
    jclass cls = (*env)->GetObjectClass(env, r->conf);
    jstring path = (*env)->GetObjectField(env, r->conf, (*env)->GetFieldID(env, cls, "OutputFilePath", "Ljava/lang/String;"));
    char *text = standin_strdup(env, path);
    standin_log(env, "PlayerRecorder %s %s%s", what, text ? text : "", r->callback ? "" : ", not open");
    free(text);
    if (r->callback)
        answer(env, r->callback, status, path);
}

RECORDER_METHOD(void, start)(JNIEnv *env, jobject self) { report(env, self, 1, "started"); }
RECORDER_METHOD(void, stop)(JNIEnv *env, jobject self) { report(env, self, 2, "stopped"); }

RECORDER_METHOD(void, close)(JNIEnv *env, jobject self)
{
    standin_keep(env, &recorder_of(env, self)->callback, NULL);
    standin_log(env, "PlayerRecorder closed");
}
