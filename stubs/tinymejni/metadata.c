/*
 * Stand-in for the native reasoner core (library tinymejni), which cannot be had.
 * The natives of ReasonerMetadata: the stand-in names itself.
 */
#include <sys/resource.h>

#include "tinyme.h"
#include "it_garlevia_sisinflab_tinyme_ReasonerMetadata.h"

JNIEXPORT jstring JNICALL Java_it_garlevia_sisinflab_tinyme_ReasonerMetadata_nGetName(JNIEnv *env, jclass k) {
    return (*env)->NewStringUTF(env, "tinymejni stand-in");
}

JNIEXPORT jstring JNICALL Java_it_garlevia_sisinflab_tinyme_ReasonerMetadata_nGetDescription(JNIEnv *env, jclass k) {
    return (*env)->NewStringUTF(env, "Stand-in for the native reasoner core: structural reasoning and matchmaking "
                                     "over small description-logic descriptions");
}

JNIEXPORT jstring JNICALL Java_it_garlevia_sisinflab_tinyme_ReasonerMetadata_nGetVersion(JNIEnv *env, jclass k) {
    return (*env)->NewStringUTF(env, "0.1.0");
}

JNIEXPORT jstring JNICALL Java_it_garlevia_sisinflab_tinyme_ReasonerMetadata_nGetVendorName(JNIEnv *env, jclass k) {
    return (*env)->NewStringUTF(env, "tinymejni stand-in");
}

JNIEXPORT jstring JNICALL Java_it_garlevia_sisinflab_tinyme_ReasonerMetadata_nGetVendorOrganization(JNIEnv *env, jclass k) {
    return (*env)->NewStringUTF(env, "this project (stubs/tinymejni)");
}

JNIEXPORT jstring JNICALL Java_it_garlevia_sisinflab_tinyme_ReasonerMetadata_nGetVendorURL(JNIEnv *env, jclass k) {
    return (*env)->NewStringUTF(env, "stubs/tinymejni");
}

JNIEXPORT jlong JNICALL Java_it_garlevia_sisinflab_tinyme_ReasonerMetadata_nGetMaxRSS(JNIEnv *env, jclass k) {
    struct rusage usage;
    getrusage(RUSAGE_SELF, &usage);
    return (jlong) usage.ru_maxrss * 1024;
}
