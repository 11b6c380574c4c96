/*
 * Stand-in for the native engine libMidland: it implements the natives of
 * it.dravelia.midland.PttWrapper by handing every call to the Java stand-in of the engine and its
 * server, it.dravelia.midland.server.Server (stubs/java), which answers through
 * PttWrapper.onUpdate. Built by gcc during the Maven build (pom.xml, gcc-midland).
 */
#include <jni.h>

static jclass engine; /* it.dravelia.midland.server.Server */
static jmethodID startMethod, setMethod, levelMethod, idleMethod;

/* Looks the Java engine up on the calling thread: FindClass then uses the loader of PttWrapper. */
JNIEXPORT void JNICALL Java_it_dravelia_midland_PttWrapper_InitJniEngine(JNIEnv *env, jobject self) {
    if (engine == NULL) {
        jclass cls = (*env)->FindClass(env, "it/dravelia/midland/server/Server");
        if (cls == NULL) return; /* NoClassDefFoundError pending */
        engine = (*env)->NewGlobalRef(env, cls);
        (*env)->DeleteLocalRef(env, cls);
        startMethod = (*env)->GetStaticMethodID(env, engine, "start", "(Lit/dravelia/midland/PttUpdateListener;)V");
        setMethod = (*env)->GetStaticMethodID(env, engine, "set", "(IIILjava/lang/String;)V");
        levelMethod = (*env)->GetStaticMethodID(env, engine, "audioLevel", "()F");
        idleMethod = (*env)->GetStaticMethodID(env, engine, "idle", "()V");
    }
    (*env)->CallStaticVoidMethod(env, engine, startMethod, self);
}

JNIEXPORT void JNICALL Java_it_dravelia_midland_PttWrapper_Set(JNIEnv *env, jobject self,
        jint command, jint param1, jint param2, jstring param3) {
    (void)self;
    if (engine != NULL) (*env)->CallStaticVoidMethod(env, engine, setMethod, command, param1, param2, param3);
}

JNIEXPORT jfloat JNICALL Java_it_dravelia_midland_PttWrapper_GetAudioLevel(JNIEnv *env, jobject self) {
    (void)self;
    return engine != NULL ? (*env)->CallStaticFloatMethod(env, engine, levelMethod) : 0;
}

JNIEXPORT void JNICALL Java_it_dravelia_midland_PttWrapper_Idle(JNIEnv *env, jobject self) {
    (void)self;
    if (engine != NULL) (*env)->CallStaticVoidMethod(env, engine, idleMethod);
}
