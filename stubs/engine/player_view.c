/*
 * Stand-in for libGarreTixPlayer.so, the native player engine, which is not part of this
 * repository: the natives of PlayerView and RouteCenter. It renders nothing; it keeps, per view,
 * the post-render nodes, the file system, the registered services and the route center's names,
 * and logs each call that has no other visible result.
 *
 * Each frame calls onRender(mode 0, imageID -1, state 0) on every registered node: the stand-in
 * has no images and no tracking, so no image id and no tracking state.
 */
#include "standin.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jint id;
    jobject node;
} render_node;

typedef struct {
    jint uid;
    char *name;
} route_name;

typedef struct {
    render_node *nodes;
    int nnodes, capnodes;
    jint last_node_id;
    jobject fs;
    jobject *services;
    int nservices, capservices;
    route_name *names;
    int nnames, capnames;
    jint last_uid;
    jobject center; /* set while the center takes deliveries */
} view_state;

/* Guards the contents of every view's state. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void *grow(void *items, int count, int *cap, size_t size)
{
    if (count < *cap)
        return items;
    *cap = *cap ? 2 * *cap : 8;
    return realloc(items, *cap * size);
}

static view_state *state_of(JNIEnv *env, jobject view)
{
    return standin_state(env, view, sizeof(view_state));
}

#define VIEW_METHOD(ret, name) JNIEXPORT ret JNICALL Java_cn_garretix_PlayerView_##name

VIEW_METHOD(void, onAttached)(JNIEnv *env, jobject self) { standin_log(env, "PlayerView attached"); }
VIEW_METHOD(void, onDetached)(JNIEnv *env, jobject self) { standin_log(env, "PlayerView detached"); }
VIEW_METHOD(jboolean, isContextPreserved)(JNIEnv *env, jobject self) { return JNI_TRUE; }
VIEW_METHOD(void, onResumeNative)(JNIEnv *env, jobject self) { standin_log(env, "PlayerView resume"); }
VIEW_METHOD(void, onPauseNative)(JNIEnv *env, jobject self) { standin_log(env, "PlayerView pause"); }

VIEW_METHOD(void, onSurfaceCreated)(JNIEnv *env, jobject self, jint w, jint h)
{
    standin_log(env, "PlayerView surface created %dx%d", w, h);
}

VIEW_METHOD(void, onSurfaceChanged)(JNIEnv *env, jobject self, jint w, jint h)
{
    standin_log(env, "PlayerView surface changed %dx%d", w, h);
}

VIEW_METHOD(void, onDrawFrame)(JNIEnv *env, jobject self)
{
    /* The nodes are called outside the lock, so a node may call back into the view. */
    pthread_mutex_lock(&lock);
    view_state *s = state_of(env, self);
    int count = s->nnodes;
    jobject nodes[count > 0 ? count : 1];
    for (int n = 0; n < count; n++)
        nodes[n] = (*env)->NewLocalRef(env, s->nodes[n].node);
    pthread_mutex_unlock(&lock);
    for (int n = 0; n < count; n++) {
        jclass cls = (*env)->GetObjectClass(env, nodes[n]);
        (*env)->CallVoidMethod(env, nodes[n], (*env)->GetMethodID(env, cls, "onRender", "(III)V"), 0, -1, 0);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, nodes[n]);
    }
}

VIEW_METHOD(void, onTouchDown)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat pressure)
{
    standin_log(env, "PlayerView touch down %d at %.3f, %.3f pressure %.3f", id, x, y, pressure);
}

VIEW_METHOD(void, onTouchUp)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat pressure)
{
    standin_log(env, "PlayerView touch up %d at %.3f, %.3f pressure %.3f", id, x, y, pressure);
}

VIEW_METHOD(void, onTouchCancel)(JNIEnv *env, jobject self) { standin_log(env, "PlayerView touch cancel"); }

VIEW_METHOD(void, onTouchMove)(JNIEnv *env, jobject self, jobjectArray fingers)
{
    char text[768];
    standin_format_fingers(env, fingers, text, sizeof text);
    standin_log(env, "PlayerView touch move: %s", text);
}

VIEW_METHOD(void, onFingerPan)(JNIEnv *env, jobject self, jint count, jobjectArray fingers)
{
    standin_log(env, "PlayerView pan %d fingers (%.3f, %.3f) from (%.3f, %.3f)", count,
                standin_finger_float(env, fingers, 0, "x"), standin_finger_float(env, fingers, 0, "y"),
                standin_finger_float(env, fingers, 0, "xPrevious"), standin_finger_float(env, fingers, 0, "yPrevious"));
}

/* Pinch and rotate carry the scale and the angle in each finger's pressure. */
VIEW_METHOD(void, onTwoFingerPinch)(JNIEnv *env, jobject self, jobjectArray fingers)
{
    standin_log(env, "PlayerView pinch %.3f", standin_finger_float(env, fingers, 0, "pressure"));
}

VIEW_METHOD(void, onTwoFingerRotate)(JNIEnv *env, jobject self, jobjectArray fingers)
{
    standin_log(env, "PlayerView rotate %.3f", standin_finger_float(env, fingers, 0, "pressure"));
}

#define GESTURE_END(name, what)                                                                     \
    VIEW_METHOD(void, name)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat pressure) \
    {                                                                                               \
        standin_log(env, "PlayerView " what " end %d at %.3f, %.3f pressure %.3f", id, x, y, pressure); \
    }
GESTURE_END(onFingerPanEnd, "pan")
GESTURE_END(onTwoFingerRotateEnd, "rotate")
GESTURE_END(onTwoFingerPinchEnd, "pinch")

VIEW_METHOD(jboolean, onSnapShot)(JNIEnv *env, jobject self, jint w, jint h, jobject callback)
{
    return standin_snapshot(env, w, h, callback);
}

VIEW_METHOD(jint, onAddPostRenderCallback)(JNIEnv *env, jobject self, jobject node)
{
    pthread_mutex_lock(&lock);
    view_state *s = state_of(env, self);
    s->nodes = grow(s->nodes, s->nnodes, &s->capnodes, sizeof *s->nodes);
    jint id = ++s->last_node_id;
    s->nodes[s->nnodes++] = (render_node){ id, (*env)->NewGlobalRef(env, node) };
    pthread_mutex_unlock(&lock);
    return id;
}

VIEW_METHOD(void, onRemovePostRenderCallback)(JNIEnv *env, jobject self, jint id)
{
    pthread_mutex_lock(&lock);
    view_state *s = state_of(env, self);
    for (int n = 0; n < s->nnodes; n++) {
        if (s->nodes[n].id == id) {
            (*env)->DeleteGlobalRef(env, s->nodes[n].node);
            memmove(&s->nodes[n], &s->nodes[n + 1], (s->nnodes - n - 1) * sizeof *s->nodes);
            s->nnodes--;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

VIEW_METHOD(void, setFileSystemImpl)(JNIEnv *env, jobject self, jobject fs)
{
    pthread_mutex_lock(&lock);
    standin_keep(env, &state_of(env, self)->fs, fs);
    pthread_mutex_unlock(&lock);
}

VIEW_METHOD(void, onLoadPackage)(JNIEnv *env, jobject self, jstring file, jobject callback)
{
    pthread_mutex_lock(&lock);
    jobject fs = (*env)->NewLocalRef(env, state_of(env, self)->fs);
    pthread_mutex_unlock(&lock);
    char *name = standin_strdup(env, file);
    if (fs) {
        jclass cls = (*env)->GetObjectClass(env, fs);
        jboolean exists = (*env)->CallBooleanMethod(env, fs,
            (*env)->GetMethodID(env, cls, "fileExist", "(Ljava/lang/String;)Z"), file);
        if (exists) {
            jstring absolute = (*env)->CallObjectMethod(env, fs,
                (*env)->GetMethodID(env, cls, "convertUserToAbsolute", "(Ljava/lang/String;)Ljava/lang/String;"), file);
            char *path = standin_strdup(env, absolute);
            standin_log(env, "PlayerView package loaded: %s at %s", name, path);
            free(path);
        } else {
            standin_log(env, "PlayerView package not found: %s", name);
        }
    } else {
        standin_log(env, "PlayerView package not found: %s (no file system)", name);
    }
    free(name);
    if (callback) {
        jclass cls = (*env)->GetObjectClass(env, callback);
        (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, cls, "onFinish", "()V"));
    }
}

VIEW_METHOD(void, onUnloadPackage)(JNIEnv *env, jobject self, jstring file)
{
    char *name = standin_strdup(env, file);
    standin_log(env, "PlayerView package unloaded: %s", name);
    free(name);
}

static void log_service(JNIEnv *env, const char *what, jobject service)
{
    jclass cls = (*env)->GetObjectClass(env, service);
    jint id = (*env)->CallIntMethod(env, service, (*env)->GetMethodID(env, cls, "getServiceId", "()I"));
    jstring type = (*env)->CallObjectMethod(env, service,
        (*env)->GetMethodID(env, cls, "getServiceType", "()Ljava/lang/String;"));
    char *text = standin_strdup(env, type);
    standin_log(env, "PlayerView service %s: id %d type %s", what, id, text ? text : "");
    free(text);
}

VIEW_METHOD(void, onRegisterService)(JNIEnv *env, jobject self, jobject service)
{
    pthread_mutex_lock(&lock);
    view_state *s = state_of(env, self);
    s->services = grow(s->services, s->nservices, &s->capservices, sizeof *s->services);
    s->services[s->nservices++] = (*env)->NewGlobalRef(env, service);
    pthread_mutex_unlock(&lock);
    log_service(env, "registered", service);
}

VIEW_METHOD(void, onUnregisterService)(JNIEnv *env, jobject self, jobject service)
{
    int found = 0;
    pthread_mutex_lock(&lock);
    view_state *s = state_of(env, self);
    for (int n = 0; n < s->nservices && !found; n++) {
        if ((*env)->IsSameObject(env, s->services[n], service)) {
            (*env)->DeleteGlobalRef(env, s->services[n]);
            s->services[n] = s->services[--s->nservices];
            found = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    log_service(env, found ? "unregistered" : "not registered", service);
}

/* ---- RouteCenter: a registry per view of names and uids, from 1 ---- */

#define CENTER_METHOD(ret, name) JNIEXPORT ret JNICALL Java_cn_garretix_RouteCenter_##name

static route_name *find_uid(view_state *s, jint uid)
{
    for (int n = 0; n < s->nnames; n++)
        if (s->names[n].uid == uid)
            return &s->names[n];
    return NULL;
}

static jint uid_of(view_state *s, const char *name)
{
    for (int n = 0; name && n < s->nnames; n++)
        if (strcmp(s->names[n].name, name) == 0)
            return s->names[n].uid;
    return 0;
}

CENTER_METHOD(jint, nativeObtainUid)(JNIEnv *env, jobject self, jobject view, jstring name)
{
    char *text = standin_strdup(env, name);
    jint uid = 0;
    pthread_mutex_lock(&lock);
    view_state *s = state_of(env, view);
    if (text && *text && !uid_of(s, text)) {
        s->names = grow(s->names, s->nnames, &s->capnames, sizeof *s->names);
        uid = ++s->last_uid;
        s->names[s->nnames++] = (route_name){ uid, text };
        text = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(text);
    return uid;
}

CENTER_METHOD(jint, nativeQueryUidFromName)(JNIEnv *env, jobject self, jobject view, jstring name)
{
    char *text = standin_strdup(env, name);
    pthread_mutex_lock(&lock);
    jint uid = uid_of(state_of(env, view), text);
    pthread_mutex_unlock(&lock);
    free(text);
    return uid;
}

CENTER_METHOD(jstring, nativeQueryNameFromUid)(JNIEnv *env, jobject self, jobject view, jint uid)
{
    pthread_mutex_lock(&lock);
    route_name *r = find_uid(state_of(env, view), uid);
    jstring name = (*env)->NewStringUTF(env, r ? r->name : "");
    pthread_mutex_unlock(&lock);
    return name;
}

CENTER_METHOD(void, nativeReleaseUid)(JNIEnv *env, jobject self, jobject view, jint uid)
{
    pthread_mutex_lock(&lock);
    view_state *s = state_of(env, view);
    route_name *r = find_uid(s, uid);
    if (r) {
        free(r->name);
        *r = s->names[--s->nnames];
    }
    pthread_mutex_unlock(&lock);
}

CENTER_METHOD(void, nativeSetCallback)(JNIEnv *env, jobject self, jobject view)
{
    pthread_mutex_lock(&lock);
    standin_keep(env, &state_of(env, view)->center, self);
    pthread_mutex_unlock(&lock);
    standin_log(env, "RouteCenter delivers to its view");
}

CENTER_METHOD(void, nativeRemoveCallback)(JNIEnv *env, jobject self, jobject view)
{
    pthread_mutex_lock(&lock);
    standin_keep(env, &state_of(env, view)->center, NULL);
    pthread_mutex_unlock(&lock);
    standin_log(env, "RouteCenter delivery stopped");
}

CENTER_METHOD(void, nativeDispatchMessage)(JNIEnv *env, jobject self, jobject view, jobject msg)
{
    jclass cls = (*env)->GetObjectClass(env, msg);
    jint dst = (*env)->GetIntField(env, msg, (*env)->GetFieldID(env, cls, "dstId", "I"));
    pthread_mutex_lock(&lock);
    view_state *s = state_of(env, view);
    jobject center = find_uid(s, dst) ? (*env)->NewLocalRef(env, s->center) : NULL;
    pthread_mutex_unlock(&lock);
    if (center == NULL) {
        standin_log(env, "RouteCenter dropped a message to uid %d", dst);
        return;
    }
    jclass centerClass = (*env)->GetObjectClass(env, center);
    (*env)->CallVoidMethod(env, center, (*env)->GetMethodID(env, centerClass, "postMessageOnbehalfRouteCenter",
                                                          "(Lcn/garretix/RouteCenter$MessageNative;)V"), msg);
}
