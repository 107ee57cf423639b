/*
 * Stand-in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.PublicKey and
 * Device.importPublicKey, on OpenSSL's EVP_PKEY. A public key handle is an EVP_PKEY.
 * Numbers of the stand-in:
 *   algorithm (getPublicKeyAlgo, encrypt): 1 RSA (PKCS#1 v1.5 encryption), 4 EC (SM2 encryption)
 *   curve (getECCPublicKeyCurve): 7 SM2, 1 P-256, 0 any other curve
 *   hash algorithm of ComputeSM2Z: 7 SM3
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>
#include <openssl/rsa.h>
#include <openssl/ec.h>

#include "jcrypto.h"
#include "net_belrerix_pki_PublicKey.h"
#include "net_belrerix_pki_Device.h"

#define ALGO_RSA 1
#define ALGO_EC 4
#define CURVE_SM2 7
#define CURVE_P256 1
#define HASH_SM3 7

static EVP_PKEY *decodeKey(JNIEnv *env, jbyteArray encoded)
{
	jsize len = (*env)->GetArrayLength(env, encoded);
	unsigned char *data = fromArray(env, encoded, 0, len);
	const unsigned char *p = data;
	EVP_PKEY *pkey;

	if (data == NULL)
		return NULL;
	pkey = d2i_PUBKEY(NULL, &p, len);
	free(data);
	return pkey;
}

static jbyteArray encodeKey(JNIEnv *env, EVP_PKEY *pkey)
{
	unsigned char *der = NULL;
	int len = i2d_PUBKEY(pkey, &der);
	jbyteArray array;

	if (len < 0) {
		throwPki(env, "encode public key fail");
		return NULL;
	}
	array = toArray(env, der, len);
	OPENSSL_free(der);
	return array;
}

static int curveOf(EVP_PKEY *pkey)
{
	char name[64];

	if (!EVP_PKEY_get_utf8_string_param(pkey, OSSL_PKEY_PARAM_GROUP_NAME, name, sizeof(name), NULL))
		return 0;
	if (strcmp(name, "SM2") == 0)
		return CURVE_SM2;
	return strcmp(name, "prime256v1") == 0 ? CURVE_P256 : 0;
}

/* The unsigned big-endian bytes of a number parameter of the key, padded to size when size > 0. */
static jbyteArray numberOf(JNIEnv *env, EVP_PKEY *pkey, const char *param, int size)
{
	BIGNUM *bn = NULL;
	unsigned char *data;
	jbyteArray array;
	int len;

	if (!EVP_PKEY_get_bn_param(pkey, param, &bn))
		return NULL;
	len = size > 0 ? size : BN_num_bytes(bn);
	data = malloc(len > 0 ? len : 1);
	BN_bn2binpad(bn, data, len);
	array = toArray(env, data, len);
	free(data);
	BN_free(bn);
	return array;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_importPublicKey(JNIEnv *env, jclass cls, jlong hDevice,
		jbyteArray encoded)
{
	return J(decodeKey(env, encoded));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_PublicKey_freePublicKey(JNIEnv *env, jclass cls, jlong h)
{
	EVP_PKEY_free(H(EVP_PKEY, h));
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_export(JNIEnv *env, jclass cls, jlong h)
{
	return encodeKey(env, H(EVP_PKEY, h));
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_encode(JNIEnv *env, jclass cls, jlong h)
{
	return encodeKey(env, H(EVP_PKEY, h));
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_PublicKey_getPublicKeyBits(JNIEnv *env, jclass cls, jlong h)
{
	return EVP_PKEY_get_bits(H(EVP_PKEY, h));
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_PublicKey_getPublicKeyAlgo(JNIEnv *env, jclass cls, jlong h)
{
	EVP_PKEY *pkey = H(EVP_PKEY, h);

	if (EVP_PKEY_is_a(pkey, "RSA"))
		return ALGO_RSA;
	if (EVP_PKEY_is_a(pkey, "EC") || EVP_PKEY_is_a(pkey, "SM2"))
		return ALGO_EC;
	return 0;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_PublicKey_getECCPublicKeyCurve(JNIEnv *env, jclass cls, jlong h)
{
	return curveOf(H(EVP_PKEY, h));
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_PublicKey_dupPublicKey(JNIEnv *env, jclass cls, jlong h)
{
	EVP_PKEY *pkey = H(EVP_PKEY, h);
	return EVP_PKEY_up_ref(pkey) ? J(pkey) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_encrypt(JNIEnv *env, jclass cls, jlong h, jint algo,
		jbyteArray clear, jint offset, jint length)
{
	EVP_PKEY *pkey = H(EVP_PKEY, h);
	EVP_PKEY_CTX *ctx = NULL;
	unsigned char *in, *out = NULL;
	size_t outLen = 0;
	jbyteArray array = NULL;
	int ok = 0;

	if (!(algo == ALGO_RSA && EVP_PKEY_is_a(pkey, "RSA")) && !(algo == ALGO_EC && curveOf(pkey) == CURVE_SM2)) {
		throwPki(env, "unsupported algorithm for this key");
		return NULL;
	}
	if ((in = fromArray(env, clear, offset, length)) == NULL)
		return NULL;
	ctx = EVP_PKEY_CTX_new_from_pkey(NULL, pkey, NULL);
	if (ctx != NULL && EVP_PKEY_encrypt_init(ctx) > 0
			&& (algo != ALGO_RSA || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0)
			&& EVP_PKEY_encrypt(ctx, NULL, &outLen, in, length) > 0) {
		out = malloc(outLen);
		ok = EVP_PKEY_encrypt(ctx, out, &outLen, in, length) > 0;
	}
	if (ok)
		array = toArray(env, out, outLen);
	else
		throwPki(env, "encrypt fail");
	free(in);
	free(out);
	EVP_PKEY_CTX_free(ctx);
	return array;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_encodeRSAPublicKey(JNIEnv *env, jclass cls,
		jbyteArray modulus, jbyteArray publicExponent)
{
	jsize nLen = (*env)->GetArrayLength(env, modulus), eLen = (*env)->GetArrayLength(env, publicExponent);
	unsigned char *n = fromArray(env, modulus, 0, nLen), *e = fromArray(env, publicExponent, 0, eLen);
	BIGNUM *bnN = BN_bin2bn(n, nLen, NULL), *bnE = BN_bin2bn(e, eLen, NULL);
	OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
	OSSL_PARAM *params = NULL;
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
	EVP_PKEY *pkey = NULL;
	jbyteArray array = NULL;

	OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_N, bnN);
	OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_E, bnE);
	params = OSSL_PARAM_BLD_to_param(bld);
	if (EVP_PKEY_fromdata_init(ctx) > 0 && EVP_PKEY_fromdata(ctx, &pkey, EVP_PKEY_PUBLIC_KEY, params) > 0)
		array = encodeKey(env, pkey);
	else
		throwPki(env, "bad RSA public key");
	EVP_PKEY_free(pkey);
	EVP_PKEY_CTX_free(ctx);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(bld);
	BN_free(bnN);
	BN_free(bnE);
	free(n);
	free(e);
	return array;
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), GB/T 32918.2. */
JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_ComputeSM2Z(JNIEnv *env, jclass cls, jlong h,
		jint hashAlgo, jbyteArray id)
{
	EVP_PKEY *pkey = H(EVP_PKEY, h);
	jsize idLen = (*env)->GetArrayLength(env, id);
	unsigned char *idData, field[6][32], z[EVP_MAX_MD_SIZE], entl[2];
	BIGNUM *num[6];
	EC_GROUP *group;
	EVP_MD_CTX *md;
	unsigned int zLen = 0;
	int i;

	if (hashAlgo != HASH_SM3 || curveOf(pkey) != CURVE_SM2) {
		throwPki(env, "ComputeSM2Z needs an SM2 key and SM3");
		return NULL;
	}
	if ((idData = fromArray(env, id, 0, idLen)) == NULL)
		return NULL;
	for (i = 0; i < 6; i++)
		num[i] = BN_new();
	group = EC_GROUP_new_by_curve_name(NID_sm2);
	EC_GROUP_get_curve(group, NULL, num[0], num[1], NULL);
	EC_POINT_get_affine_coordinates(group, EC_GROUP_get0_generator(group), num[2], num[3], NULL);
	BN_free(num[4]);
	BN_free(num[5]);
	num[4] = num[5] = NULL;
	EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_EC_PUB_X, &num[4]);
	EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_EC_PUB_Y, &num[5]);
	entl[0] = (idLen * 8) >> 8;
	entl[1] = idLen * 8;
	md = EVP_MD_CTX_new();
	EVP_DigestInit_ex(md, EVP_sm3(), NULL);
	EVP_DigestUpdate(md, entl, 2);
	EVP_DigestUpdate(md, idData, idLen);
	for (i = 0; i < 6; i++) {
		BN_bn2binpad(num[i], field[i], 32);
		EVP_DigestUpdate(md, field[i], 32);
		BN_free(num[i]);
	}
	EVP_DigestFinal_ex(md, z, &zLen);
	EVP_MD_CTX_free(md);
	EC_GROUP_free(group);
	free(idData);
	return toArray(env, z, zLen);
}

static EVP_PKEY *decodeFromJava(JNIEnv *env, jbyteArray encoded)
{
	EVP_PKEY *pkey = decodeKey(env, encoded);
	if (pkey == NULL && !(*env)->ExceptionCheck(env))
		throwPki(env, "decode public key fail");
	return pkey;
}

static void setField(JNIEnv *env, jobject obj, const char *name, jbyteArray value)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "[B");
	if (field != NULL)
		(*env)->SetObjectField(env, obj, field, value);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_PublicKey_decodeRSAPublicKey(JNIEnv *env, jobject obj,
		jbyteArray encoded)
{
	EVP_PKEY *pkey = decodeFromJava(env, encoded);

	if (pkey == NULL)
		return;
	setField(env, obj, "modulus", numberOf(env, pkey, OSSL_PKEY_PARAM_RSA_N, 0));
	setField(env, obj, "publicExponent", numberOf(env, pkey, OSSL_PKEY_PARAM_RSA_E, 0));
	EVP_PKEY_free(pkey);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_PublicKey_decodeECCPublicKey(JNIEnv *env, jobject obj,
		jbyteArray encoded)
{
	EVP_PKEY *pkey = decodeFromJava(env, encoded);
	int size, curve;

	if (pkey == NULL)
		return -1;
	size = (EVP_PKEY_get_bits(pkey) + 7) / 8;
	setField(env, obj, "x", numberOf(env, pkey, OSSL_PKEY_PARAM_EC_PUB_X, size));
	setField(env, obj, "y", numberOf(env, pkey, OSSL_PKEY_PARAM_EC_PUB_Y, size));
	curve = curveOf(pkey);
	EVP_PKEY_free(pkey);
	return curve;
}
