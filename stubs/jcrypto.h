/*
 * Stand-in for the native library BelrerixJCrypto, which can't be had: shared declarations of
 * the stub, written in C on OpenSSL's libcrypto. Handles are pointers passed to Java as long.
 */
#ifndef JCRYPTO_H
#define JCRYPTO_H

#include <stdint.h>
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/x509.h>

#define H(type, h) ((type *) (intptr_t) (h))
#define J(p) ((jlong) (intptr_t) (p))

/* A certificate, with the private key bound to it when it came from a key pair. */
typedef struct {
	X509 *x509;
	EVP_PKEY *pkey;
} Cert;

/* A device: its folder, NULL for the pseudo device. */
typedef struct {
	char *dir;
} Dev;

/* A key pair loaded from a device folder. */
typedef struct {
	EVP_PKEY *pkey;
	X509 *x509;
} KeyPairH;

/* A list of certificates. */
typedef struct {
	Cert **certs;
	int count;
} Store;

/* A growable byte buffer with a read position. */
typedef struct {
	unsigned char *data;
	size_t len, cap, pos;
} Buffer;

void throwPki(JNIEnv *env, const char *msg);
jbyteArray toArray(JNIEnv *env, const unsigned char *data, int len);
/* Copies length bytes of array at offset into a malloc'd block; NULL with an exception pending. */
unsigned char *fromArray(JNIEnv *env, jbyteArray array, jint offset, jint length);
Cert *newCert(X509 *x509, EVP_PKEY *pkey);
Cert *dupCert(Cert *cert);
void freeCert(Cert *cert);
Buffer *newBuf(void);
int appendBuf(Buffer *b, const unsigned char *data, size_t len);
void freeBuf(Buffer *b);
/* Loads <dir>/<type>/<label>.key and .crt; 0 on success. */
int loadKeyPair(const char *dir, const char *type, const char *label, EVP_PKEY **pkey, X509 **x509);

#endif
