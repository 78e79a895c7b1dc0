/*
 * Stand-in for libcrypto_framwork, the push SDK's cipher library (com.meizu.push.crypto.crypto_framwork).
 * Not the real algorithms (unknown): a plain reversible stream cipher. The keyed variants (1, 2, 3) draw their
 * byte stream from the key the caller passes (the auth token, CryptoManager.setKey); the keyless one from no key.
 * Encrypt and decrypt are the same XOR, so a frame written by one side is read back by the other.
 */
#include <jni.h>
#include <stdint.h>

static jbyteArray run(JNIEnv *env, int variant, jbyteArray key, jlong keySize, jbyteArray input, jlong size) {
    if (input == NULL || size < 0 || size > (*env)->GetArrayLength(env, input)) return NULL;
    if (key != NULL && (keySize < 0 || keySize > (*env)->GetArrayLength(env, key))) return NULL;
    uint64_t state = 1469598103934665603ULL ^ (uint64_t) variant;     /* FNV-1a over the key bytes */
    if (key != NULL) {
        jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
        for (jlong i = 0; i < keySize; i++) {
            state ^= (uint8_t) k[i];
            state *= 1099511628211ULL;
        }
        (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    }
    if (state == 0) state = 1;
    jbyteArray out = (*env)->NewByteArray(env, (jsize) size);
    if (out == NULL) return NULL;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    for (jlong i = 0; i < size; i++) {                                /* xorshift64 byte stream */
        state ^= state << 13;
        state ^= state >> 7;
        state ^= state << 17;
        buf[i] = (jbyte) (in[i] ^ (uint8_t) (state >> 24));
    }
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    return out;
}

#define KEYED(N) \
JNIEXPORT jbyteArray JNICALL Java_com_meizu_push_crypto_crypto_1framwork_CRYPTO##N##_1encrypt(JNIEnv *env, jclass c, jbyteArray key, jlong ks, jbyteArray in, jlong s) { return run(env, N, key, ks, in, s); } \
JNIEXPORT jbyteArray JNICALL Java_com_meizu_push_crypto_crypto_1framwork_CRYPTO##N##_1decrypt(JNIEnv *env, jclass c, jbyteArray key, jlong ks, jbyteArray in, jlong s) { return run(env, N, key, ks, in, s); }
KEYED(1)
KEYED(2)
KEYED(3)

JNIEXPORT jbyteArray JNICALL Java_com_meizu_push_crypto_crypto_1framwork_CRYPTO_1encrypt_1without_1key(JNIEnv *env, jclass c, jbyteArray in, jlong s) { return run(env, 0, NULL, 0, in, s); }
JNIEXPORT jbyteArray JNICALL Java_com_meizu_push_crypto_crypto_1framwork_CRYPTO_1decrypt_1without_1key(JNIEnv *env, jclass c, jbyteArray in, jlong s) { return run(env, 0, NULL, 0, in, s); }
