/*
 * Stand-in for libGarreTixPlayer.so, the native player engine, which is not part of this
 * repository: the licence check (it refuses every key), the data wrappers (GarreTixDictionary,
 * BufferVariant, ParameterList), services, and the receiving ends of the sensor and media
 * callbacks. The data and services do their real work; what has no other result is logged.
 */
#include "standin.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jboolean JNICALL Java_cn_garretix_engine_GarreTixPlayer_nativeInit(JNIEnv *env, jclass cls, jobject loader, jobject activity, jstring key)
{
    standin_log(env, "GarreTixPlayer.nativeInit: licence key refused");
    return JNI_FALSE;
}

/* ---- BufferVariant: a copy of the bytes with their type and option ---- */

typedef struct {
    jint size;
    jint type;
    jint option;
    jbyte *data;
} buffer;

JNIEXPORT jlong JNICALL Java_cn_garretix_BufferVariant_nativeCreateFromByteArray(JNIEnv *env, jobject self, jbyteArray bytes, jint size, jint type, jint option)
{
    buffer *b = calloc(1, sizeof *b);
    jint length = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    b->size = size < length ? size : length;
    b->type = type;
    b->option = option;
    b->data = malloc(b->size > 0 ? b->size : 1);
    if (b->size > 0)
        (*env)->GetByteArrayRegion(env, bytes, 0, b->size, b->data);
    return (jlong)(intptr_t)b;
}

JNIEXPORT jlong JNICALL Java_cn_garretix_BufferVariant_nativeDestroy(JNIEnv *env, jobject self, jlong ptr)
{
    buffer *b = (buffer *)(intptr_t)ptr;
    if (b) {
        free(b->data);
        free(b);
    }
    return 0;
}

/* ---- GarreTixDictionary: keys in insertion order, each with one typed value ---- */

enum { T_INT = 1, T_FLOAT, T_STRING, T_BUFFER };

typedef struct {
    char *key;
    int type;
    jint i;
    jfloat f;
    char *s;
    jobject bv; /* global reference to the BufferVariant */
} entry;

typedef struct {
    entry *items;
    int count;
    int cap;
    int cursor;
} dict;

static void clear_value(JNIEnv *env, entry *e)
{
    free(e->s);
    e->s = NULL;
    if (e->bv)
        (*env)->DeleteGlobalRef(env, e->bv);
    e->bv = NULL;
}

static entry *dict_find(dict *d, const char *key)
{
    for (int n = 0; d && n < d->count; n++)
        if (strcmp(d->items[n].key, key) == 0)
            return &d->items[n];
    return NULL;
}

/* The entry of key with its old value cleared, appended if new; a set replaces value and type. */
static entry *dict_slot(JNIEnv *env, dict *d, const char *key, int type)
{
    entry *e = dict_find(d, key);
    if (e) {
        clear_value(env, e);
    } else {
        if (d->count == d->cap) {
            d->cap = d->cap ? 2 * d->cap : 8;
            d->items = realloc(d->items, d->cap * sizeof *d->items);
        }
        e = &d->items[d->count++];
        memset(e, 0, sizeof *e);
        e->key = strdup(key);
    }
    e->type = type;
    return e;
}

static entry *dict_get(dict *d, const char *key, int type)
{
    entry *e = dict_find(d, key);
    return e && e->type == type ? e : NULL;
}

static dict *dict_of(JNIEnv *env, jobject dictionary)
{
    return (dict *)(intptr_t)standin_long_field(env, dictionary, "mNativePtr");
}

JNIEXPORT jlong JNICALL Java_cn_garretix_GarreTixDictionary_nativeCreate(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)calloc(1, sizeof(dict));
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeDestroy(JNIEnv *env, jobject self, jlong ptr)
{
    dict *d = (dict *)(intptr_t)ptr;
    if (!d)
        return;
    for (int n = 0; n < d->count; n++) {
        clear_value(env, &d->items[n]);
        free(d->items[n].key);
    }
    free(d->items);
    free(d);
}

JNIEXPORT jint JNICALL Java_cn_garretix_GarreTixDictionary_nativeSize(JNIEnv *env, jclass cls, jlong ptr)
{
    return ((dict *)(intptr_t)ptr)->count;
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeLoopReset(JNIEnv *env, jclass cls, jlong ptr)
{
    ((dict *)(intptr_t)ptr)->cursor = 0;
}

JNIEXPORT jstring JNICALL Java_cn_garretix_GarreTixDictionary_nativeLoopNextKey(JNIEnv *env, jclass cls, jlong ptr)
{
    dict *d = (dict *)(intptr_t)ptr;
    if (d->cursor >= d->count)
        return NULL;
    return (*env)->NewStringUTF(env, d->items[d->cursor++].key);
}

/* Runs body with k, the key as a C string, and d, the dictionary. */
#define WITH_KEY(body)                                              \
    dict *d = (dict *)(intptr_t)ptr;                                \
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);      \
    body;                                                           \
    (*env)->ReleaseStringUTFChars(env, key, k);

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeSetInt32(JNIEnv *env, jclass cls, jlong ptr, jstring key, jint v)
{
    WITH_KEY(dict_slot(env, d, k, T_INT)->i = v)
}

JNIEXPORT jint JNICALL Java_cn_garretix_GarreTixDictionary_nativeGetInt32(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
    WITH_KEY(entry *e = dict_get(d, k, T_INT))
    return e ? e->i : 0;
}

JNIEXPORT jboolean JNICALL Java_cn_garretix_GarreTixDictionary_nativeIsInt32(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
    WITH_KEY(entry *e = dict_get(d, k, T_INT))
    return e != NULL;
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeSetFloat(JNIEnv *env, jclass cls, jlong ptr, jstring key, jfloat v)
{
    WITH_KEY(dict_slot(env, d, k, T_FLOAT)->f = v)
}

JNIEXPORT jfloat JNICALL Java_cn_garretix_GarreTixDictionary_nativeGetFloat(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
    WITH_KEY(entry *e = dict_get(d, k, T_FLOAT))
    return e ? e->f : 0.0f;
}

JNIEXPORT jboolean JNICALL Java_cn_garretix_GarreTixDictionary_nativeIsFloat(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
    WITH_KEY(entry *e = dict_get(d, k, T_FLOAT))
    return e != NULL;
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeSetString(JNIEnv *env, jclass cls, jlong ptr, jstring key, jstring v)
{
    WITH_KEY(dict_slot(env, d, k, T_STRING)->s = standin_strdup(env, v))
}

JNIEXPORT jstring JNICALL Java_cn_garretix_GarreTixDictionary_nativeGetString(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
    WITH_KEY(entry *e = dict_get(d, k, T_STRING))
    return e && e->s ? (*env)->NewStringUTF(env, e->s) : NULL;
}

JNIEXPORT jboolean JNICALL Java_cn_garretix_GarreTixDictionary_nativeIsString(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
    WITH_KEY(entry *e = dict_get(d, k, T_STRING))
    return e != NULL;
}

JNIEXPORT void JNICALL Java_cn_garretix_GarreTixDictionary_nativeSetBufferVariant(JNIEnv *env, jclass cls, jlong ptr, jstring key, jobject v)
{
    WITH_KEY(dict_slot(env, d, k, T_BUFFER)->bv = v ? (*env)->NewGlobalRef(env, v) : NULL)
}

JNIEXPORT jobject JNICALL Java_cn_garretix_GarreTixDictionary_nativeGetBufferVariant(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
    WITH_KEY(entry *e = dict_get(d, k, T_BUFFER))
    return e && e->bv ? (*env)->NewLocalRef(env, e->bv) : NULL;
}

JNIEXPORT jboolean JNICALL Java_cn_garretix_GarreTixDictionary_nativeIsBufferVariant(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
    WITH_KEY(entry *e = dict_get(d, k, T_BUFFER))
    return e != NULL;
}

/* ---- ParameterList: lists addressed by id, from 1; a released id is given out again ---- */

typedef struct {
    int type;
    jint i;
    jfloat f;
    char *s;
    jbyte *bytes;
    jint length;
} param;

typedef struct {
    param *items;
    int count;
    int cap;
} plist;

static plist **lists;
static int nlists;
static pthread_mutex_t lists_lock = PTHREAD_MUTEX_INITIALIZER;

static plist *list_of(jint id)
{
    return id >= 1 && id <= nlists ? lists[id - 1] : NULL;
}

static param *list_push(jint id, int type)
{
    plist *l = list_of(id);
    if (!l)
        return NULL;
    if (l->count == l->cap) {
        l->cap = l->cap ? 2 * l->cap : 8;
        l->items = realloc(l->items, l->cap * sizeof *l->items);
    }
    param *p = &l->items[l->count++];
    memset(p, 0, sizeof *p);
    p->type = type;
    return p;
}

static param *list_get(jint id, jint idx, int type)
{
    plist *l = list_of(id);
    if (!l || idx < 0 || idx >= l->count || l->items[idx].type != type)
        return NULL;
    return &l->items[idx];
}

JNIEXPORT jint JNICALL Java_cn_garretix_ParameterList_create(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lists_lock);
    int n = 0;
    while (n < nlists && lists[n])
        n++;
    if (n == nlists)
        lists = realloc(lists, ++nlists * sizeof *lists);
    lists[n] = calloc(1, sizeof(plist));
    pthread_mutex_unlock(&lists_lock);
    return n + 1;
}

JNIEXPORT void JNICALL Java_cn_garretix_ParameterList_release(JNIEnv *env, jclass cls, jint id)
{
    pthread_mutex_lock(&lists_lock);
    plist *l = list_of(id);
    if (l) {
        for (int n = 0; n < l->count; n++) {
            free(l->items[n].s);
            free(l->items[n].bytes);
        }
        free(l->items);
        free(l);
        lists[id - 1] = NULL;
    }
    pthread_mutex_unlock(&lists_lock);
}

JNIEXPORT jint JNICALL Java_cn_garretix_ParameterList_getNumParameters(JNIEnv *env, jclass cls, jint id)
{
    plist *l = list_of(id);
    return l ? l->count : 0;
}

JNIEXPORT void JNICALL Java_cn_garretix_ParameterList_pushInt32(JNIEnv *env, jclass cls, jint id, jint value)
{
    param *p = list_push(id, T_INT);
    if (p)
        p->i = value;
}

JNIEXPORT jint JNICALL Java_cn_garretix_ParameterList_getInt32(JNIEnv *env, jclass cls, jint id, jint idx)
{
    param *p = list_get(id, idx, T_INT);
    return p ? p->i : 0;
}

JNIEXPORT void JNICALL Java_cn_garretix_ParameterList_pushFloat(JNIEnv *env, jclass cls, jint id, jfloat value)
{
    param *p = list_push(id, T_FLOAT);
    if (p)
        p->f = value;
}

JNIEXPORT jfloat JNICALL Java_cn_garretix_ParameterList_getFloat(JNIEnv *env, jclass cls, jint id, jint idx)
{
    param *p = list_get(id, idx, T_FLOAT);
    return p ? p->f : 0.0f;
}

JNIEXPORT void JNICALL Java_cn_garretix_ParameterList_pushString(JNIEnv *env, jclass cls, jint id, jstring value)
{
    param *p = list_push(id, T_STRING);
    if (p)
        p->s = standin_strdup(env, value);
}

JNIEXPORT jstring JNICALL Java_cn_garretix_ParameterList_getString(JNIEnv *env, jclass cls, jint id, jint idx)
{
    param *p = list_get(id, idx, T_STRING);
    return p && p->s ? (*env)->NewStringUTF(env, p->s) : NULL;
}

JNIEXPORT void JNICALL Java_cn_garretix_ParameterList_pushBytes(JNIEnv *env, jclass cls, jint id, jbyteArray value, jint size)
{
    param *p = list_push(id, T_BUFFER);
    if (!p)
        return;
    jint length = value ? (*env)->GetArrayLength(env, value) : 0;
    p->length = size < length ? (size > 0 ? size : 0) : length;
    p->bytes = malloc(p->length > 0 ? p->length : 1);
    if (p->length > 0)
        (*env)->GetByteArrayRegion(env, value, 0, p->length, p->bytes);
}

JNIEXPORT jbyteArray JNICALL Java_cn_garretix_ParameterList_getBytes(JNIEnv *env, jclass cls, jint id, jint idx)
{
    param *p = list_get(id, idx, T_BUFFER);
    if (!p)
        return NULL;
    jbyteArray array = (*env)->NewByteArray(env, p->length);
    (*env)->SetByteArrayRegion(env, array, 0, p->length, p->bytes);
    return array;
}

/* ---- Service and StreamService: command ids and keys as in Service.java and StreamService.java ---- */

typedef struct {
    jint id;
    int stream;
    char *type;
    char *desc;
    int running;
    jint camera_type;
    jint orientation;
    jint frame_bytes, frame_format, frame_width, frame_height;
} service;

static jint next_service_id = 1;

static jlong service_new(int stream)
{
    service *s = calloc(1, sizeof *s);
    s->id = __sync_fetch_and_add(&next_service_id, 1);
    s->stream = stream;
    s->type = strdup("");
    s->desc = strdup("");
    return (jlong)(intptr_t)s;
}

static void service_free(jlong ptr)
{
    service *s = (service *)(intptr_t)ptr;
    if (s) {
        free(s->type);
        free(s->desc);
        free(s);
    }
}

JNIEXPORT jlong JNICALL Java_cn_garretix_Service_nativeInit(JNIEnv *env, jobject self)
{
    return service_new(0);
}

JNIEXPORT jlong JNICALL Java_cn_garretix_StreamService_nativeInit(JNIEnv *env, jobject self)
{
    return service_new(1);
}

JNIEXPORT void JNICALL Java_cn_garretix_Service_nativeDispose(JNIEnv *env, jobject self, jlong ptr)
{
    service_free(ptr);
}

JNIEXPORT void JNICALL Java_cn_garretix_StreamService_nativeDispose(JNIEnv *env, jobject self, jlong ptr)
{
    service_free(ptr);
}

/* Replaces *field with the string param key; false when it is absent. */
static int take_string(dict *params, const char *key, char **field)
{
    entry *e = dict_get(params, key, T_STRING);
    if (!e)
        return 0;
    free(*field);
    *field = strdup(e->s ? e->s : "");
    return 1;
}

static int take_int(dict *params, const char *key, jint *field)
{
    entry *e = dict_get(params, key, T_INT);
    if (e)
        *field = e->i;
    return e != NULL;
}

JNIEXPORT jboolean JNICALL Java_cn_garretix_Service_nativeCommand(JNIEnv *env, jobject self, jint command, jobject params, jobject results)
{
    service *s = (service *)(intptr_t)standin_long_field(env, self, "nativePtr");
    dict *p = dict_of(env, params), *r = dict_of(env, results);
    if (!s || !p || !r)
        return JNI_FALSE;
    switch (command) {
    case 1806281: dict_slot(env, r, "id", T_INT)->i = s->id; return JNI_TRUE;
    case 1806282: dict_slot(env, r, "type", T_STRING)->s = strdup(s->type); return JNI_TRUE;
    case 1807041: return take_string(p, "type", &s->type);
    case 1806283: dict_slot(env, r, "desc", T_STRING)->s = strdup(s->desc); return JNI_TRUE;
    case 1806284: return take_string(p, "desc", &s->desc);
    }
    if (!s->stream)
        return JNI_FALSE;
    switch (command) {
    case 1806285:
        s->running = 1;
        standin_log(env, "StreamService %d start", s->id);
        return JNI_TRUE;
    case 1806286:
        s->running = 0;
        standin_log(env, "StreamService %d stop", s->id);
        return JNI_TRUE;
    case 1806287: {
        entry *image = dict_get(p, "image", T_BUFFER);
        buffer *b = image ? (buffer *)(intptr_t)standin_long_field(env, image->bv, "mNativePtr") : NULL;
        if (!b || !take_int(p, "pixelFormat", &s->frame_format) || !take_int(p, "width", &s->frame_width)
            || !take_int(p, "height", &s->frame_height))
            return JNI_FALSE;
        s->frame_bytes = b->size;
        standin_log(env, "StreamService %d frame %d bytes, pixelFormat %d, %dx%d, %s", s->id, s->frame_bytes,
                    s->frame_format, s->frame_width, s->frame_height, s->running ? "running" : "stopped");
        return JNI_TRUE;
    }
    case 1806291: dict_slot(env, r, "cameraType", T_INT)->i = s->camera_type; return JNI_TRUE;
    case 1806292: return take_int(p, "cameraType", &s->camera_type);
    case 1806293: dict_slot(env, r, "orientation", T_INT)->i = s->orientation; return JNI_TRUE;
    case 1806294: return take_int(p, "orientation", &s->orientation);
    }
    return JNI_FALSE;
}

/* ---- receiving ends of the sensor and media callbacks ---- */

JNIEXPORT void JNICALL Java_cn_garretix_player_AttitudeSensor_00024NativeOnUpdated_invoke(JNIEnv *env, jobject self, jfloat w, jfloat x, jfloat y, jfloat z, jlong timestamp)
{
    standin_log(env, "AttitudeSensor ptr %lld: w %.3f x %.3f y %.3f z %.3f timestamp %lld",
                (long long)standin_long_field(env, self, "ptr"), w, x, y, z, (long long)timestamp);
}

JNIEXPORT void JNICALL Java_allano_plugin_sdl_MediaPlayerOnCompletionListener_onCompletion(JNIEnv *env, jobject self, jobject mp)
{
    standin_log(env, "MediaPlayer completion, func %lld", (long long)standin_long_field(env, self, "func"));
}
