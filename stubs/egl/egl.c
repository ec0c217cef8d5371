/*
 * Stand-in for the GPU's EGL driver, which Robolectric lacks: the natives of
 * com.google.android.gles_jni.EGLImpl and GLImpl, given to the test JVM as -agentpath: so that
 * HotSpot finds them for the application class loader that loads those classes. It draws
 * nothing: a display with a small table of configs, matched like a driver, pbuffer surfaces,
 * contexts current per thread, and a swap that waits about 16 ms, as a 60 Hz display does.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

#define EGL_SUCCESS 0x3000
#define EGL_BAD_ATTRIBUTE 0x3004
#define EGL_BAD_CONFIG 0x3005
#define EGL_NONE 0x3038
#define EGL_DONT_CARE (-1)
#define EGL_CONFIG_ID 0x3028
#define EGL_CONTEXT_CLIENT_VERSION 0x3098

/* Attribute names this display knows; any other name makes eglChooseConfig fail. */
enum { BUFFER_SIZE, ALPHA, BLUE, GREEN, RED, DEPTH, STENCIL, CONFIG_ID, SAMPLES, SAMPLE_BUFFERS,
       SURFACE_TYPE, RENDERABLE_TYPE, NATTRIBS };
static const jint names[NATTRIBS] = { 0x3020, 0x3021, 0x3022, 0x3023, 0x3024, 0x3025, 0x3026, 0x3028,
                                      0x3031, 0x3032, 0x3033, 0x3040 };

/* Surface types pbuffer and window; renderable as OpenGL ES 1 and 2. Non-MSAA configs first,
 * each without alpha before with it. */
static const jint configs[][NATTRIBS] = {
    /* size  a  b  g  r  depth stencil id samples buffers surface renderable */
    { 24, 0, 8, 8, 8, 24, 8, 1, 0, 0, 0x5, 0x5 },
    { 32, 8, 8, 8, 8, 24, 8, 2, 0, 0, 0x5, 0x5 },
    { 16, 0, 5, 6, 5, 16, 0, 3, 0, 0, 0x5, 0x5 },
    { 24, 0, 8, 8, 8, 24, 8, 4, 4, 1, 0x5, 0x5 },
    { 32, 8, 8, 8, 8, 24, 8, 5, 4, 1, 0x5, 0x5 },
};
#define NCONFIGS ((int)(sizeof configs / sizeof configs[0]))

typedef struct {
    jint config_id;
} context;

static __thread jint error = EGL_SUCCESS;
static __thread jlong current_context;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    return 0;
}

static jboolean fail(jint code)
{
    error = code;
    return JNI_FALSE;
}

static int attrib_index(jint name)
{
    for (int n = 0; n < NATTRIBS; n++)
        if (names[n] == name)
            return n;
    return -1;
}

static jlong long_field(JNIEnv *env, jobject obj, const char *name)
{
    if (obj == NULL)
        return 0;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jlong value = (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, name, "J"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

/* The table row of an EGLConfigImpl, whose handle is its config id; NULL for none. */
static const jint *config_of(JNIEnv *env, jobject config)
{
    jlong id = long_field(env, config, "mEGLConfig");
    return id >= 1 && id <= NCONFIGS ? configs[id - 1] : NULL;
}

static int matches(const jint *config, const jint *attrib, jsize length)
{
    for (jsize n = 0; n + 1 < length && attrib[n] != EGL_NONE; n += 2)
        if (attrib[n] == EGL_CONFIG_ID && attrib[n + 1] != EGL_DONT_CARE)
            return config[CONFIG_ID] == attrib[n + 1]; /* a config id alone decides */
    for (jsize n = 0; n + 1 < length && attrib[n] != EGL_NONE; n += 2) {
        int a = attrib_index(attrib[n]);
        jint want = attrib[n + 1];
        if (want == EGL_DONT_CARE)
            continue;
        if (a == SURFACE_TYPE || a == RENDERABLE_TYPE) {
            if ((config[a] & want) != want)
                return 0;
        } else if (a != CONFIG_ID && config[a] < want) {
            return 0;
        }
    }
    return 1;
}

#define EGL_METHOD(ret, name) JNIEXPORT ret JNICALL Java_com_google_android_gles_1jni_EGLImpl_##name

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass cls) {}

EGL_METHOD(void, _1nativeClassInit)(JNIEnv *env, jclass cls) {}

EGL_METHOD(jlong, _1eglGetDisplay)(JNIEnv *env, jobject self, jobject native_display)
{
    return 1;
}

EGL_METHOD(jboolean, eglInitialize)(JNIEnv *env, jobject self, jobject display, jintArray major_minor)
{
    if (major_minor != NULL && (*env)->GetArrayLength(env, major_minor) >= 2) {
        jint version[2] = { 1, 4 };
        (*env)->SetIntArrayRegion(env, major_minor, 0, 2, version);
    }
    return JNI_TRUE;
}

EGL_METHOD(jboolean, eglChooseConfig)(JNIEnv *env, jobject self, jobject display, jintArray attrib_list,
                                      jobjectArray out, jint config_size, jintArray num_config)
{
    jsize length = attrib_list ? (*env)->GetArrayLength(env, attrib_list) : 0;
    jint *attrib = attrib_list ? (*env)->GetIntArrayElements(env, attrib_list, NULL) : NULL;
    jint found = 0;
    int bad = 0;
    for (jsize n = 0; n + 1 < length && attrib[n] != EGL_NONE; n += 2)
        bad |= attrib_index(attrib[n]) < 0;
    jclass impl = (*env)->FindClass(env, "com/google/android/gles_jni/EGLConfigImpl");
    jmethodID init = (*env)->GetMethodID(env, impl, "<init>", "(J)V");
    for (int c = 0; !bad && c < NCONFIGS; c++) {
        if (!matches(configs[c], attrib, length))
            continue;
        if (out != NULL) {
            if (found >= config_size)
                break;
            jobject config = (*env)->NewObject(env, impl, init, (jlong)configs[c][CONFIG_ID]);
            (*env)->SetObjectArrayElement(env, out, found, config);
            (*env)->DeleteLocalRef(env, config);
        }
        found++;
    }
    if (attrib)
        (*env)->ReleaseIntArrayElements(env, attrib_list, attrib, JNI_ABORT);
    if (num_config != NULL)
        (*env)->SetIntArrayRegion(env, num_config, 0, 1, &found);
    return bad ? fail(EGL_BAD_ATTRIBUTE) : JNI_TRUE;
}

EGL_METHOD(jboolean, eglGetConfigAttrib)(JNIEnv *env, jobject self, jobject display, jobject config,
                                         jint attribute, jintArray value)
{
    const jint *row = config_of(env, config);
    int a = attrib_index(attribute);
    if (row == NULL)
        return fail(EGL_BAD_CONFIG);
    if (a < 0)
        return fail(EGL_BAD_ATTRIBUTE);
    (*env)->SetIntArrayRegion(env, value, 0, 1, &row[a]);
    return JNI_TRUE;
}

EGL_METHOD(jlong, _1eglCreateContext)(JNIEnv *env, jobject self, jobject display, jobject config,
                                      jobject share_context, jintArray attrib_list)
{
    const jint *row = config_of(env, config);
    if (row == NULL)
        return fail(EGL_BAD_CONFIG);
    context *c = malloc(sizeof *c);
    c->config_id = row[CONFIG_ID];
    return (jlong)(intptr_t)c;
}

EGL_METHOD(jboolean, eglQueryContext)(JNIEnv *env, jobject self, jobject display, jobject ctx,
                                      jint attribute, jintArray value)
{
    context *c = (context *)(intptr_t)long_field(env, ctx, "mEGLContext");
    jint answer;
    if (c == NULL)
        return fail(EGL_BAD_ATTRIBUTE);
    if (attribute == EGL_CONFIG_ID)
        answer = c->config_id;
    else if (attribute == EGL_CONTEXT_CLIENT_VERSION)
        answer = 2;
    else
        return fail(EGL_BAD_ATTRIBUTE);
    (*env)->SetIntArrayRegion(env, value, 0, 1, &answer);
    return JNI_TRUE;
}

EGL_METHOD(jlong, _1eglGetCurrentContext)(JNIEnv *env, jobject self)
{
    return current_context;
}

/* The stand-in device has no window system: every surface is a pbuffer that holds nothing. */
EGL_METHOD(jlong, _1eglCreatePbufferSurface)(JNIEnv *env, jobject self, jobject display, jobject config,
                                             jintArray attrib_list)
{
    if (config_of(env, config) == NULL)
        return fail(EGL_BAD_CONFIG);
    return (jlong)(intptr_t)malloc(1);
}

EGL_METHOD(jboolean, eglMakeCurrent)(JNIEnv *env, jobject self, jobject display, jobject draw, jobject read,
                                     jobject ctx)
{
    current_context = long_field(env, ctx, "mEGLContext");
    return JNI_TRUE;
}

EGL_METHOD(jboolean, eglSwapBuffers)(JNIEnv *env, jobject self, jobject display, jobject surface)
{
    usleep(16000);
    return JNI_TRUE;
}

EGL_METHOD(jboolean, eglDestroySurface)(JNIEnv *env, jobject self, jobject display, jobject surface)
{
    free((void *)(intptr_t)long_field(env, surface, "mEGLSurface"));
    return JNI_TRUE;
}

EGL_METHOD(jboolean, eglDestroyContext)(JNIEnv *env, jobject self, jobject display, jobject ctx)
{
    jlong c = long_field(env, ctx, "mEGLContext");
    if (c == current_context)
        current_context = 0;
    free((void *)(intptr_t)c);
    return JNI_TRUE;
}

EGL_METHOD(jboolean, eglTerminate)(JNIEnv *env, jobject self, jobject display)
{
    return JNI_TRUE;
}

EGL_METHOD(jint, eglGetError)(JNIEnv *env, jobject self)
{
    jint last = error;
    error = EGL_SUCCESS;
    return last;
}
