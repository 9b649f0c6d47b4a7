/*
 * Stand-in for the Unity engine's native library libunity.so: it implements
 * ControllerSensors.nativeSensorChanged by logging its arguments (android.util.Log, tag Unity).
 */
#include "stub_log.h"

JNIEXPORT void JNICALL Java_com_unity3d_player_ControllerSensors_nativeSensorChanged(JNIEnv *env, jclass cls,
        jlong handle, jint deviceId, jint sensorType, jfloat x, jfloat y, jfloat z, jlong nanoTime)
{
    stub_log(env, "Unity", "nativeSensorChanged %lld %d %d %g %g %g %lld", (long long) handle, deviceId, sensorType,
            x, y, z, (long long) nanoTime);
}
