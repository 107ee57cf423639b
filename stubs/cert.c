/*
 * Stand-in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Certificate
 * and net.belrerix.pki.CertStore. A certificate handle holds an X509 and, when it came from a key
 * pair, the private key bound to it; a store is a list of certificate handles.
 */
#include <stdlib.h>

#include "jcrypto.h"
#include "net_belrerix_pki_Certificate.h"
#include "net_belrerix_pki_CertStore.h"

Cert *newCert(X509 *x509, EVP_PKEY *pkey)
{
	Cert *cert = malloc(sizeof(Cert));
	cert->x509 = x509;
	cert->pkey = pkey;
	return cert;
}

Cert *dupCert(Cert *cert)
{
	X509_up_ref(cert->x509);
	if (cert->pkey != NULL)
		EVP_PKEY_up_ref(cert->pkey);
	return newCert(cert->x509, cert->pkey);
}

void freeCert(Cert *cert)
{
	X509_free(cert->x509);
	EVP_PKEY_free(cert->pkey);
	free(cert);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Certificate_decodeCertificate(JNIEnv *env, jclass cls,
		jbyteArray encoded)
{
	jsize len = (*env)->GetArrayLength(env, encoded);
	unsigned char *data = fromArray(env, encoded, 0, len);
	const unsigned char *p = data;
	X509 *x509;

	if (data == NULL)
		return 0;
	x509 = d2i_X509(NULL, &p, len);
	free(data);
	return x509 == NULL ? 0 : J(newCert(x509, NULL));
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Certificate_encodeCertificate(JNIEnv *env, jclass cls,
		jlong h)
{
	unsigned char *der = NULL;
	int len = i2d_X509(H(Cert, h)->x509, &der);
	jbyteArray array;

	if (len < 0)
		return NULL;
	array = toArray(env, der, len);
	OPENSSL_free(der);
	return array;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Certificate_dupCertificate(JNIEnv *env, jclass cls, jlong h)
{
	return J(dupCert(H(Cert, h)));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Certificate_freeCertificate(JNIEnv *env, jclass cls, jlong h)
{
	freeCert(H(Cert, h));
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertStore_newCertStore(JNIEnv *env, jclass cls)
{
	return J(calloc(1, sizeof(Store)));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertStore_addCertificate(JNIEnv *env, jclass cls, jlong h,
		jlong hCert)
{
	Store *store = H(Store, h);
	Cert **certs = realloc(store->certs, (store->count + 1) * sizeof(Cert *));

	if (certs == NULL) {
		throwPki(env, "out of memory");
		return;
	}
	store->certs = certs;
	store->certs[store->count++] = dupCert(H(Cert, hCert));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertStore_freeCertStore(JNIEnv *env, jclass cls, jlong h)
{
	Store *store = H(Store, h);
	while (store->count > 0)
		freeCert(store->certs[--store->count]);
	free(store->certs);
	free(store);
}
