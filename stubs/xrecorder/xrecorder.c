// Stand-in for the native xrecorder library (a device hook for call audio) that Conf loads: it hooks nothing.
#include <jni.h>

/* init succeeds, so Conf keeps its instance. */
JNIEXPORT jboolean JNICALL Java_com_solsalia_naudio_Conf_init(JNIEnv *env, jobject self)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_destroy(JNIEnv *env, jobject self)
{
}

/* The AudioRecord is left as the service set it up; there is no device route to change. */
JNIEXPORT jboolean JNICALL Java_com_solsalia_naudio_Conf_phase1(JNIEnv *env, jobject self,
        jobject context, jobject audioRecord, jint encoding, jint size)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_phase2(JNIEnv *env, jobject self)
{
}
