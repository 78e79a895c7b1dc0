/*
 * Stand-in for libsnappy-jni, the push SDK's compressor library (com.meizu.push.compress.SnappyCompressor).
 * Its two natives hand the bytes on to Debian's libsnappy (raw snappy blocks); null comes back on bad input.
 */
#include <jni.h>
#include <stdlib.h>
#include <snappy-c.h>

static jbyteArray to_array(JNIEnv *env, const char *data, size_t len) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) data);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_meizu_push_compress_SnappyCompressor_compress(JNIEnv *env, jclass cls, jbyteArray input, jlong length) {
    if (input == NULL || length < 0 || length > (*env)->GetArrayLength(env, input)) return NULL;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    size_t outLen = snappy_max_compressed_length((size_t) length);
    char *out = malloc(outLen ? outLen : 1);
    jbyteArray result = NULL;
    if (out != NULL && snappy_compress((const char *) in, (size_t) length, out, &outLen) == SNAPPY_OK) {
        result = to_array(env, out, outLen);
    }
    free(out);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_meizu_push_compress_SnappyCompressor_uncompress(JNIEnv *env, jclass cls, jbyteArray input, jlong length) {
    if (input == NULL || length < 0 || length > (*env)->GetArrayLength(env, input)) return NULL;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    size_t outLen = 0;
    jbyteArray result = NULL;
    if (snappy_uncompressed_length((const char *) in, (size_t) length, &outLen) == SNAPPY_OK) {
        char *out = malloc(outLen ? outLen : 1);
        if (out != NULL && snappy_uncompress((const char *) in, (size_t) length, out, &outLen) == SNAPPY_OK) {
            result = to_array(env, out, outLen);
        }
        free(out);
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    return result;
}
