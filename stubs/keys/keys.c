/*
 * Stand-in for the native `keys` library behind co.ixdarix.core.utils.JniUtils (the real library
 * can't be had here). It decodes nothing and holds no value: each function hands back, as is, the
 * Base64 text that the run gives it in a Java system property:
 *   getClientEncoded   <- ixdarix.keys.client
 *   getBtCharsEncoded  <- ixdarix.keys.bt_chars   (also read by the Bluetooth stand-in,
 *                                                  stubs/bluetooth, for its notify characteristic)
 *   getMapboxPkEncoded <- ixdarix.keys.mapbox
 * A property that is not set throws IllegalStateException naming it.
 * Built by build/android.sh into target/native/libkeys.so; java.library.path points there.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) return NULL;
    jmethodID getProperty = (*env)->GetStaticMethodID(
        env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    if (getProperty == NULL) return NULL;
    jstring key = (*env)->NewStringUTF(env, name);
    if (key == NULL) return NULL;
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (value == NULL) {
        char message[128] = "system property not set: ";
        int n = 25;
        for (const char *c = name; *c != '\0' && n < (int) sizeof(message) - 1; c++) message[n++] = *c;
        message[n] = '\0';
        jclass error = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (error != NULL) (*env)->ThrowNew(env, error, message);
        return NULL;
    }
    return value;
}

JNIEXPORT jstring JNICALL
Java_co_ixdarix_core_utils_JniUtils_getClientEncoded(JNIEnv *env, jobject self) {
    (void) self;
    return property(env, "ixdarix.keys.client");
}

JNIEXPORT jstring JNICALL
Java_co_ixdarix_core_utils_JniUtils_getBtCharsEncoded(JNIEnv *env, jobject self) {
    (void) self;
    return property(env, "ixdarix.keys.bt_chars");
}

JNIEXPORT jstring JNICALL
Java_co_ixdarix_core_utils_JniUtils_getMapboxPkEncoded(JNIEnv *env, jobject self) {
    (void) self;
    return property(env, "ixdarix.keys.mapbox");
}
