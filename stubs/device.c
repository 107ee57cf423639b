/*
 * Stand-in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Device and
 * net.belrerix.pki.KeyPair. The crypto devices it drives can't be had either: a device is the
 * folder $BELRERIX_DEVICE_DIR/<type>/<sn>/, whose file pin holds the user password (password
 * type 1) and whose key pairs are <keypairType>/<label>.key (PEM private key) and
 * <keypairType>/<label>.crt (PEM certificate). The pseudo device is a device with no folder.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <openssl/pem.h>

#include "jcrypto.h"
#include "net_belrerix_pki_Device.h"
#include "net_belrerix_pki_KeyPair.h"

/* The folder of device type/sn, or NULL when there is none. */
static char *deviceDir(JNIEnv *env, jint type, jstring sn)
{
	const char *root = getenv("BELRERIX_DEVICE_DIR");
	const char *s;
	char *dir;
	struct stat st;

	if (root == NULL || sn == NULL)
		return NULL;
	s = (*env)->GetStringUTFChars(env, sn, NULL);
	dir = malloc(strlen(root) + strlen(s) + 16);
	sprintf(dir, "%s/%d/%s", root, (int) type, s);
	(*env)->ReleaseStringUTFChars(env, sn, s);
	if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
		free(dir);
		return NULL;
	}
	return dir;
}

/* Whether pwd is the user password in the pin file of dir. */
static int checkPin(JNIEnv *env, const char *dir, jstring pwd)
{
	char path[4096], pin[256];
	const char *p;
	size_t n = 0;
	int ok;
	FILE *f;

	if (dir == NULL || pwd == NULL)
		return 0;
	snprintf(path, sizeof(path), "%s/pin", dir);
	if ((f = fopen(path, "r")) == NULL)
		return 0;
	n = fread(pin, 1, sizeof(pin) - 1, f);
	fclose(f);
	while (n > 0 && (pin[n - 1] == '\n' || pin[n - 1] == '\r'))
		n--;
	pin[n] = 0;
	p = (*env)->GetStringUTFChars(env, pwd, NULL);
	ok = strcmp(p, pin) == 0;
	(*env)->ReleaseStringUTFChars(env, pwd, p);
	return ok;
}

int loadKeyPair(const char *dir, const char *type, const char *label, EVP_PKEY **pkey, X509 **x509)
{
	char path[4096];
	FILE *f;

	*pkey = NULL;
	*x509 = NULL;
	snprintf(path, sizeof(path), "%s/%s/%s.key", dir, type, label);
	if ((f = fopen(path, "r")) != NULL) {
		*pkey = PEM_read_PrivateKey(f, NULL, NULL, NULL);
		fclose(f);
	}
	snprintf(path, sizeof(path), "%s/%s/%s.crt", dir, type, label);
	if ((f = fopen(path, "r")) != NULL) {
		*x509 = PEM_read_X509(f, NULL, NULL, NULL);
		fclose(f);
	}
	if (*pkey != NULL && *x509 != NULL)
		return 0;
	EVP_PKEY_free(*pkey);
	X509_free(*x509);
	return -1;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_openDevice(JNIEnv *env, jclass cls, jint type, jstring sn,
		jint flag)
{
	char *dir = deviceDir(env, type, sn);
	Dev *dev;

	if (dir == NULL)
		return 0;
	dev = calloc(1, sizeof(Dev));
	dev->dir = dir;
	return J(dev);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_openPseudoDevice(JNIEnv *env, jclass cls)
{
	return J(calloc(1, sizeof(Dev)));
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Device_verifyPwd(JNIEnv *env, jclass cls, jlong h, jint type,
		jstring pwd)
{
	return type == 1 && checkPin(env, H(Dev, h)->dir, pwd);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_freeDevice(JNIEnv *env, jclass cls, jlong h)
{
	Dev *dev = H(Dev, h);
	free(dev->dir);
	free(dev);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_KeyPair_openKeyPair(JNIEnv *env, jclass cls, jint deviceType,
		jstring deviceSn, jint deviceFlag, jstring pwd, jint keypairType, jstring keypairLabel)
{
	char *dir = deviceDir(env, deviceType, deviceSn);
	char type[16];
	const char *label;
	KeyPairH *kp = NULL;
	EVP_PKEY *pkey;
	X509 *x509;
	int rc;

	if (!checkPin(env, dir, pwd) || keypairLabel == NULL) {
		free(dir);
		return 0;
	}
	sprintf(type, "%d", (int) keypairType);
	label = (*env)->GetStringUTFChars(env, keypairLabel, NULL);
	rc = loadKeyPair(dir, type, label, &pkey, &x509);
	(*env)->ReleaseStringUTFChars(env, keypairLabel, label);
	free(dir);
	if (rc == 0) {
		kp = malloc(sizeof(KeyPairH));
		kp->pkey = pkey;
		kp->x509 = x509;
	}
	return J(kp);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_KeyPair_getCertificate(JNIEnv *env, jclass cls, jlong h)
{
	KeyPairH *kp = H(KeyPairH, h);
	X509_up_ref(kp->x509);
	EVP_PKEY_up_ref(kp->pkey);
	return J(newCert(kp->x509, kp->pkey));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_KeyPair_freeKeyPair(JNIEnv *env, jclass cls, jlong h)
{
	KeyPairH *kp = H(KeyPairH, h);
	EVP_PKEY_free(kp->pkey);
	X509_free(kp->x509);
	free(kp);
}
