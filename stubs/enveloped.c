/*
 * Stand-in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.EnvelopedData,
 * on OpenSSL's CMS, DER in and out.
 * Algorithms: DESCBC des-cbc, RC2CBC rc2-cbc, TDESCBC des-ede3-cbc, AES128CBC, AES192CBC and
 * AES256CBC aes-*-cbc, SMS4CBC/SM4CBC sm4-cbc, RC4 rc4; 0, not set, encrypts with aes-256-cbc.
 * SSF33CBC and SM1CBC, and a legacy cipher whose provider won't load, are a PkiException.
 * Attributes: ATTRIBUTE_USE_RFC3278 1 (the default) agrees keys with the SHA-1 KDF of RFC 3278,
 * 0 with the SHA-256 KDF; ATTRIBUTE_USE_UKM and ATTRIBUTE_USE_SM2_Q7 can only be 0.
 * Chunked encryption and decryption hold the data until the envelope is complete.
 */
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/cms.h>
#include <openssl/err.h>
#include <openssl/provider.h>
#include <openssl/sha.h>

#include "jcrypto.h"
#include "net_belrerix_pki_EnvelopedData.h"
#include "net_belrerix_pki_Util.h"

#define DEFAULT_ALGO 6
#define ATTRIBUTE_ENC_ALGORITHM 1
#define ATTRIBUTE_HAS_CONTENT_INFO 2
#define ATTRIBUTE_USE_SM2_Q7 3
#define ATTRIBUTE_USE_RFC3278 5
#define ATTRIBUTE_USE_UKM 6
#define ATTRIBUTE_DONT_DECRYPT 7

typedef struct {
	int enc, algo, noContentInfo, rfc3278, dontDecrypt;
	/* recipients, with useKeyId in keyIds */
	Cert **recipients;
	int *keyIds, recipientCount;
	/* decryption keys: certificates bound to a private key */
	Cert **keys;
	int keyCount;
	unsigned char *pwd, *key;
	int pwdLen, keyLen;
	/* data held by the chunked calls */
	Buffer *chunks;
	/* what the last envelope made or read left */
	unsigned char *recipientInfos;
	int recipientInfosLen, contentInfo, decrypted;
	Cert *decryptedBy;
} Env;

static Cert *decryptCert;
static int usedKeyId;

static const unsigned char ENVELOPED_DATA_OID[] = { 0x06, 0x09, 0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x07, 0x03 };

/* The length of the DER TLV at p, header included, with the header's length in hdr; 0 when the
 * n bytes at p don't hold it all. */
static size_t tlvLen(const unsigned char *p, size_t n, size_t *hdr)
{
	size_t len = 0, i, k;

	if (n < 2)
		return 0;
	if (p[1] < 0x80) {
		*hdr = 2;
		len = p[1];
	} else {
		k = p[1] & 0x7f;
		if (k == 0 || k > 4 || n < 2 + k)
			return 0;
		for (i = 0; i < k; i++)
			len = len << 8 | p[2 + i];
		*hdr = 2 + k;
	}
	return *hdr + len <= n ? *hdr + len : 0;
}

/* Writes the DER header of a TLV with tag and content length len to out; returns its length. */
static size_t putHeader(unsigned char *out, int tag, size_t len)
{
	size_t k = 0, i;

	out[0] = tag;
	if (len < 0x80) {
		out[1] = len;
		return 2;
	}
	for (i = len; i > 0; i >>= 8)
		k++;
	out[1] = 0x80 | k;
	for (i = 0; i < k; i++)
		out[2 + i] = len >> (8 * (k - 1 - i));
	return 2 + k;
}

/* The EnvelopedData inside a ContentInfo, found at *ed with length *edLen; 0 on success. */
static int unwrap(const unsigned char *ci, size_t n, const unsigned char **ed, size_t *edLen)
{
	size_t hdr, len;
	const unsigned char *p = ci, *end;

	if (tlvLen(p, n, &hdr) == 0)
		return -1;
	p += hdr;
	end = ci + n;
	if ((len = tlvLen(p, end - p, &hdr)) == 0)
		return -1;
	p += len;
	if (tlvLen(p, end - p, &hdr) == 0)
		return -1;
	p += hdr;
	*ed = p;
	*edLen = tlvLen(p, end - p, &hdr);
	return *edLen == 0 ? -1 : 0;
}

/* Keeps the RecipientInfos of the EnvelopedData ed. */
static void keepRecipientInfos(Env *e, const unsigned char *ed, size_t n)
{
	size_t hdr, len;
	const unsigned char *p = ed, *end = ed + n;

	OPENSSL_free(e->recipientInfos);
	e->recipientInfos = NULL;
	if (tlvLen(p, n, &hdr) == 0)
		return;
	p += hdr;
	if ((len = tlvLen(p, end - p, &hdr)) == 0)
		return;
	p += len;
	if (p < end && *p == 0xA0 && (len = tlvLen(p, end - p, &hdr)) != 0)
		p += len;
	if ((len = tlvLen(p, end - p, &hdr)) == 0)
		return;
	e->recipientInfos = OPENSSL_memdup(p, len);
	e->recipientInfosLen = len;
}

static const EVP_CIPHER *cipherOf(JNIEnv *env, int algo)
{
	static const char *names[] = { NULL, "DES-CBC", "RC2-CBC", "DES-EDE3-CBC", "AES-128-CBC", "AES-192-CBC",
			"AES-256-CBC", NULL, NULL, "SM4-CBC", "RC4" };
	const EVP_CIPHER *cipher = NULL;
	EVP_CIPHER *fetched;

	if (algo > 0 && algo <= 10 && names[algo] != NULL) {
		if (algo <= 3 || algo == 10)
			OSSL_PROVIDER_try_load(NULL, "legacy", 1);
		cipher = EVP_get_cipherbyname(names[algo]);
		if ((fetched = EVP_CIPHER_fetch(NULL, names[algo], NULL)) == NULL)
			cipher = NULL;
		EVP_CIPHER_free(fetched);
	}
	ERR_clear_error();
	if (cipher == NULL)
		throwPki(env, "unsupported encrypt algorithm");
	return cipher;
}

static void addTo(Cert ***list, int *count, Cert *cert)
{
	*list = realloc(*list, (*count + 1) * sizeof(Cert *));
	(*list)[(*count)++] = cert;
}

static void setBytes(unsigned char **field, int *fieldLen, JNIEnv *env, jbyteArray value)
{
	jsize len = (*env)->GetArrayLength(env, value);
	unsigned char *data = fromArray(env, value, 0, len);

	if (data == NULL)
		return;
	OPENSSL_clear_free(*field, *fieldLen);
	*field = OPENSSL_memdup(data, len);
	*fieldLen = len;
	OPENSSL_cleanse(data, len);
	free(data);
}

static jlong newEnv(int enc)
{
	Env *e = calloc(1, sizeof(Env));
	e->enc = enc;
	e->rfc3278 = 1;
	e->chunks = newBuf();
	return J(e);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_EnvelopedData_newEnvelopedData(JNIEnv *env, jclass cls, jboolean enc)
{
	return newEnv(enc);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_EnvelopedData_newEnvelopedDataEncryptHandle(JNIEnv *env, jclass cls)
{
	return newEnv(1);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_EnvelopedData_newEnvelopedDataDecryptHandle(JNIEnv *env, jclass cls)
{
	return newEnv(0);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_freeEnvelopedData(JNIEnv *env, jclass cls, jlong h)
{
	Env *e = H(Env, h);
	int i;

	for (i = 0; i < e->recipientCount; i++)
		freeCert(e->recipients[i]);
	for (i = 0; i < e->keyCount; i++)
		freeCert(e->keys[i]);
	free(e->recipients);
	free(e->keyIds);
	free(e->keys);
	OPENSSL_clear_free(e->pwd, e->pwdLen);
	OPENSSL_clear_free(e->key, e->keyLen);
	freeBuf(e->chunks);
	OPENSSL_free(e->recipientInfos);
	if (e->decryptedBy != NULL)
		freeCert(e->decryptedBy);
	free(e);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setEncryptAlgorithm(JNIEnv *env, jclass cls, jlong h,
		jint algo)
{
	if (algo == 0 || cipherOf(env, algo) != NULL)
		H(Env, h)->algo = algo;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_EnvelopedData_getEncryptAlgorithm(JNIEnv *env, jclass cls, jlong h)
{
	return H(Env, h)->algo;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_addCertificate(JNIEnv *env, jclass cls, jlong h,
		jlong hCert, jboolean useKeyId)
{
	Env *e = H(Env, h);
	int count = e->recipientCount;

	addTo(&e->recipients, &e->recipientCount, dupCert(H(Cert, hCert)));
	e->keyIds = realloc(e->keyIds, e->recipientCount * sizeof(int));
	e->keyIds[count] = useKeyId;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setNoContentInfo(JNIEnv *env, jclass cls, jlong h)
{
	H(Env, h)->noContentInfo = 1;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_EnvelopedData_setPwd(JNIEnv *env, jclass cls, jlong h,
		jbyteArray pwd)
{
	Env *e = H(Env, h);
	setBytes(&e->pwd, &e->pwdLen, env, pwd);
	return e->pwd != NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setKey(JNIEnv *env, jclass cls, jlong h, jbyteArray key)
{
	Env *e = H(Env, h);
	setBytes(&e->key, &e->keyLen, env, key);
}

/* The envelope of len bytes at data, as the handle is set up to make it, in a new buffer; NULL
 * with an exception pending. */
static Buffer *envelope(JNIEnv *env, Env *e, const unsigned char *data, int len)
{
	const EVP_CIPHER *cipher;
	CMS_ContentInfo *cms = NULL;
	CMS_RecipientInfo *ri;
	BIO *in = NULL;
	unsigned char *der = NULL, id[SHA_DIGEST_LENGTH];
	const unsigned char *ed;
	size_t edLen;
	int i, derLen = -1, ok;
	Buffer *out = NULL;

	if (!e->enc) {
		throwPki(env, "not an encrypting handle");
		return NULL;
	}
	if ((cipher = cipherOf(env, e->algo ? e->algo : DEFAULT_ALGO)) == NULL)
		return NULL;
	ok = (cms = CMS_EnvelopedData_create(cipher)) != NULL;
	for (i = 0; ok && i < e->recipientCount; i++) {
		ri = CMS_add1_recipient_cert(cms, e->recipients[i]->x509, e->keyIds[i] ? CMS_USE_KEYID : 0);
		ok = ri != NULL;
		if (ok && !e->rfc3278 && CMS_RecipientInfo_type(ri) == CMS_RECIPINFO_AGREE)
			ok = EVP_PKEY_CTX_set_ecdh_kdf_md(CMS_RecipientInfo_get0_pkey_ctx(ri), EVP_sha256()) > 0;
	}
	if (ok && e->pwd != NULL)
		ok = CMS_add0_recipient_password(cms, -1, NID_undef, NID_undef, OPENSSL_memdup(e->pwd, e->pwdLen),
				e->pwdLen, NULL) != NULL;
	if (ok && e->key != NULL) {
		SHA1(e->key, e->keyLen, id);
		ok = CMS_add0_recipient_key(cms, NID_undef, OPENSSL_memdup(e->key, e->keyLen), e->keyLen,
				OPENSSL_memdup(id, 8), 8, NULL, NULL, NULL) != NULL;
	}
	if (ok) {
		in = BIO_new_mem_buf(data, len);
		CMS_set_detached(cms, 0);
		ok = CMS_final(cms, in, NULL, CMS_BINARY) > 0 && (derLen = i2d_CMS_ContentInfo(cms, &der)) > 0
				&& unwrap(der, derLen, &ed, &edLen) == 0;
	}
	if (ok) {
		keepRecipientInfos(e, ed, edLen);
		out = newBuf();
		appendBuf(out, e->noContentInfo ? ed : der, e->noContentInfo ? edLen : (size_t) derLen);
	} else {
		throwPki(env, "encrypt fail");
	}
	ERR_clear_error();
	OPENSSL_free(der);
	BIO_free(in);
	CMS_ContentInfo_free(cms);
	return out;
}

/* The bytes of buffer b, which is freed, as a Java array; NULL for no buffer. */
static jbyteArray toArrayAndFree(JNIEnv *env, Buffer *b)
{
	jbyteArray array = b == NULL ? NULL : toArray(env, b->data, b->len);
	freeBuf(b);
	return array;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encrypt(JNIEnv *env, jclass cls, jlong h,
		jbyteArray clear, jint offset, jint length)
{
	unsigned char *data = fromArray(env, clear, offset, length);
	jbyteArray array = NULL;

	if (data != NULL)
		array = toArrayAndFree(env, envelope(env, H(Env, h), data, length));
	free(data);
	return array;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encryptInit(JNIEnv *env, jclass cls, jlong h)
{
	H(Env, h)->chunks->len = 0;
	return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encryptUpdate(JNIEnv *env, jclass cls, jlong h,
		jbyteArray clear, jint offset, jint length)
{
	Java_net_belrerix_pki_Util_writeDataToBuffer(env, cls, J(H(Env, h)->chunks), clear, offset, length);
	return (*env)->ExceptionCheck(env) ? NULL : (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encryptFinal(JNIEnv *env, jclass cls, jlong h)
{
	Env *e = H(Env, h);
	jbyteArray array = toArrayAndFree(env, envelope(env, e, e->chunks->data, e->chunks->len));
	e->chunks->len = 0;
	return array;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_EnvelopedData_encryptToStream(JNIEnv *env, jclass cls, jlong h,
		jlong hBuffer)
{
	Buffer *in = H(Buffer, hBuffer);
	return J(envelope(env, H(Env, h), in->data + in->pos, in->len - in->pos));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_addDecryptCertificate(JNIEnv *env, jclass cls, jlong h,
		jlong hCert)
{
	Env *e = H(Env, h);
	addTo(&e->keys, &e->keyCount, dupCert(H(Cert, hCert)));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_addStore(JNIEnv *env, jclass cls, jlong h, jlong hStore)
{
	Env *e = H(Env, h);
	Store *store = H(Store, hStore);
	int i;

	for (i = 0; i < store->count; i++)
		if (store->certs[i]->pkey != NULL)
			addTo(&e->keys, &e->keyCount, dupCert(store->certs[i]));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setDevice(JNIEnv *env, jclass cls, jlong h, jlong hDevice)
{
	Env *e = H(Env, h);
	const char *dir = H(Dev, hDevice)->dir;
	char path[4096], *dot;
	DIR *types, *labels;
	struct dirent *type, *label;
	EVP_PKEY *pkey;
	X509 *x509;

	if (dir == NULL || (types = opendir(dir)) == NULL)
		return;
	while ((type = readdir(types)) != NULL) {
		snprintf(path, sizeof(path), "%s/%s", dir, type->d_name);
		if (type->d_name[0] == '.' || (labels = opendir(path)) == NULL)
			continue;
		while ((label = readdir(labels)) != NULL) {
			dot = strrchr(label->d_name, '.');
			if (dot == NULL || strcmp(dot, ".key") != 0)
				continue;
			*dot = 0;
			if (loadKeyPair(dir, type->d_name, label->d_name, &pkey, &x509) == 0)
				addTo(&e->keys, &e->keyCount, newCert(x509, pkey));
		}
		closedir(labels);
	}
	closedir(types);
}

/* Whether the recipient of cms that x509 matches names it by subject key identifier. */
static int namedByKeyId(CMS_ContentInfo *cms, X509 *x509)
{
	STACK_OF(CMS_RecipientInfo) *ris = CMS_get0_RecipientInfos(cms);
	STACK_OF(CMS_RecipientEncryptedKey) *reks;
	CMS_RecipientInfo *ri;
	CMS_RecipientEncryptedKey *rek;
	ASN1_OCTET_STRING *keyId = NULL;
	int i, j;

	for (i = 0; i < sk_CMS_RecipientInfo_num(ris); i++) {
		ri = sk_CMS_RecipientInfo_value(ris, i);
		if (CMS_RecipientInfo_type(ri) == CMS_RECIPINFO_TRANS && CMS_RecipientInfo_ktri_cert_cmp(ri, x509) == 0) {
			CMS_RecipientInfo_ktri_get0_signer_id(ri, &keyId, NULL, NULL);
			return keyId != NULL;
		}
		if (CMS_RecipientInfo_type(ri) != CMS_RECIPINFO_AGREE)
			continue;
		reks = CMS_RecipientInfo_kari_get0_reks(ri);
		for (j = 0; j < sk_CMS_RecipientEncryptedKey_num(reks); j++) {
			rek = sk_CMS_RecipientEncryptedKey_value(reks, j);
			if (CMS_RecipientEncryptedKey_cert_cmp(rek, x509) == 0) {
				CMS_RecipientEncryptedKey_get0_id(rek, &keyId, NULL, NULL, NULL, NULL);
				return keyId != NULL;
			}
		}
	}
	return 0;
}

/* Reads the envelope of n bytes at data and, unless the handle doesn't decrypt, decrypts it. */
static jbyteArray openEnvelope(JNIEnv *env, Env *e, const unsigned char *data, size_t n)
{
	unsigned char *ci = NULL, *p;
	const unsigned char *in, *ed;
	size_t hdr, len = tlvLen(data, n, &hdr), edLen;
	CMS_ContentInfo *cms = NULL;
	Cert *by = NULL;
	BIO *out = NULL;
	BUF_MEM *mem;
	jbyteArray array = NULL;
	int i, ok;

	if (e->enc) {
		throwPki(env, "not a decrypting handle");
		return NULL;
	}
	e->decrypted = 0;
	e->contentInfo = len > hdr && data[hdr] == 0x06;
	if (e->contentInfo) {
		ci = OPENSSL_memdup(data, len);
	} else if (len != 0) {
		/* wraps a bare EnvelopedData in a ContentInfo */
		edLen = len + putHeader((unsigned char[8]) { 0 }, 0xA0, len);
		ci = OPENSSL_malloc(edLen + sizeof(ENVELOPED_DATA_OID) + 16);
		p = ci + putHeader(ci, 0x30, edLen + sizeof(ENVELOPED_DATA_OID));
		memcpy(p, ENVELOPED_DATA_OID, sizeof(ENVELOPED_DATA_OID));
		p += sizeof(ENVELOPED_DATA_OID);
		p += putHeader(p, 0xA0, len);
		memcpy(p, data, len);
		len = p + len - ci;
	}
	in = ci;
	ok = ci != NULL && (cms = d2i_CMS_ContentInfo(NULL, &in, len)) != NULL
			&& OBJ_obj2nid(CMS_get0_type(cms)) == NID_pkcs7_enveloped && unwrap(ci, len, &ed, &edLen) == 0;
	if (!ok) {
		throwPki(env, "bad envelope");
		goto end;
	}
	keepRecipientInfos(e, ed, edLen);
	if (e->dontDecrypt)
		goto end;
	ok = e->pwd != NULL && CMS_decrypt_set1_password(cms, e->pwd, e->pwdLen) > 0;
	if (!ok && e->key != NULL)
		ok = CMS_decrypt_set1_key(cms, e->key, e->keyLen, NULL, 0) > 0;
	for (i = 0; !ok && i <= e->keyCount; i++) {
		by = i < e->keyCount ? e->keys[i] : decryptCert;
		ok = by != NULL && by->pkey != NULL && CMS_decrypt_set1_pkey_and_peer(cms, by->pkey, by->x509, NULL) > 0;
		ERR_clear_error();
	}
	out = BIO_new(BIO_s_mem());
	if (!ok || CMS_decrypt(cms, NULL, NULL, NULL, out, CMS_BINARY) <= 0) {
		throwPki(env, "no key opens the envelope");
		goto end;
	}
	if (e->decryptedBy != NULL)
		freeCert(e->decryptedBy);
	e->decryptedBy = i > 0 ? dupCert(by) : NULL;
	usedKeyId = i > 0 && namedByKeyId(cms, by->x509);
	e->decrypted = 1;
	BIO_get_mem_ptr(out, &mem);
	array = toArray(env, (unsigned char *) mem->data, mem->length);
end:
	ERR_clear_error();
	BIO_free(out);
	CMS_ContentInfo_free(cms);
	OPENSSL_free(ci);
	return array;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_decrypt(JNIEnv *env, jclass cls, jlong h,
		jbyteArray envData, jint offset, jint length)
{
	unsigned char *data = fromArray(env, envData, offset, length);
	jbyteArray array = NULL;

	if (data != NULL)
		array = openEnvelope(env, H(Env, h), data, length);
	free(data);
	return array;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_decryptInit(JNIEnv *env, jclass cls, jlong h)
{
	H(Env, h)->chunks->len = 0;
	H(Env, h)->decrypted = 0;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_decryptUpdate(JNIEnv *env, jclass cls, jlong h,
		jbyteArray envData, jint offset, jint length)
{
	Env *e = H(Env, h);
	size_t hdr;

	Java_net_belrerix_pki_Util_writeDataToBuffer(env, cls, J(e->chunks), envData, offset, length);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	if (tlvLen(e->chunks->data, e->chunks->len, &hdr) == 0)
		return (*env)->NewByteArray(env, 0);
	return openEnvelope(env, e, e->chunks->data, e->chunks->len);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_decryptFinal(JNIEnv *env, jclass cls, jlong h)
{
	Env *e = H(Env, h);

	e->chunks->len = 0;
	if (!e->decrypted)
		throwPki(env, "envelope not complete");
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_EnvelopedData_getDecryptCertificate(JNIEnv *env, jclass cls, jlong h)
{
	Env *e = H(Env, h);
	return e->decryptedBy == NULL ? 0 : J(dupCert(e->decryptedBy));
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_EnvelopedData_isContentInfo(JNIEnv *env, jclass cls, jlong h)
{
	return H(Env, h)->contentInfo;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setIntegerAttribute(JNIEnv *env, jclass cls, jlong h,
		jint attrId, jint value)
{
	Env *e = H(Env, h);

	switch (attrId) {
	case ATTRIBUTE_ENC_ALGORITHM:
		Java_net_belrerix_pki_EnvelopedData_setEncryptAlgorithm(env, cls, h, value);
		break;
	case ATTRIBUTE_HAS_CONTENT_INFO:
		e->noContentInfo = !value;
		break;
	case ATTRIBUTE_USE_RFC3278:
		e->rfc3278 = value;
		break;
	case ATTRIBUTE_DONT_DECRYPT:
		e->dontDecrypt = value;
		break;
	case ATTRIBUTE_USE_UKM:
		if (value)
			throwPki(env, "ATTRIBUTE_USE_UKM can't be honoured");
		break;
	case ATTRIBUTE_USE_SM2_Q7:
		if (value)
			throwPki(env, "ATTRIBUTE_USE_SM2_Q7 can't be honoured");
		break;
	default:
		throwPki(env, "unknown attribute");
	}
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_getRecipientInfosEncode(JNIEnv *env, jclass cls,
		jlong h)
{
	Env *e = H(Env, h);
	return e->recipientInfos == NULL ? NULL : toArray(env, e->recipientInfos, e->recipientInfosLen);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_decryptPostCheck(JNIEnv *env, jclass cls, jlong h)
{
	if (!H(Env, h)->decrypted)
		throwPki(env, "envelope not decrypted");
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_EnvelopedData_isUseSubjectKeyIdentifier(JNIEnv *env, jclass cls)
{
	return usedKeyId;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setDecryptCert(JNIEnv *env, jclass cls, jlong hCert)
{
	if (decryptCert != NULL)
		freeCert(decryptCert);
	decryptCert = dupCert(H(Cert, hCert));
}
