/*
 * Stand-in for libGarreTix.so, the native engine behind cn.garretix.Engine, which is not part of
 * this repository. The licence check stays in force: every key is refused.
 */
#include "standin.h"

JNIEXPORT jboolean JNICALL Java_cn_garretix_Engine_nativeInit(JNIEnv *env, jclass cls, jobject loader, jobject activity, jstring key)
{
    standin_log(env, "Engine.nativeInit: licence key refused");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_cn_garretix_Engine_setRotation(JNIEnv *env, jclass cls, jint degrees)
{
    standin_log(env, "Engine.setRotation %d", degrees);
}
