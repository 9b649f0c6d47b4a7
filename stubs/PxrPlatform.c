/*
 * Stand-in for the headset platform's native library libPxrPlatform.so, which the headset supplies:
 * it implements SysActivity's two native methods by logging each call and its argument
 * (android.util.Log, tag PxrPlatform).
 */
#include "stub_log.h"

JNIEXPORT void JNICALL Java_com_brilerel_aosoperation_SysActivity_NativeBatteryChange(JNIEnv *env, jclass cls, jint percent)
{
    stub_log(env, "PxrPlatform", "NativeBatteryChange %d", percent);
}

JNIEXPORT void JNICALL Java_com_brilerel_aosoperation_SysActivity_NativeLogLevelChange(JNIEnv *env, jclass cls, jint level)
{
    stub_log(env, "PxrPlatform", "NativeLogLevelChange %d", level);
}
