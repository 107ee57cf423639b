/*
 * Stand-in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Util, a
 * growable byte buffer with a read position, and the helpers that the other stub files share.
 */
#include <stdlib.h>
#include <string.h>

#include "jcrypto.h"
#include "net_belrerix_pki_Util.h"

void throwPki(JNIEnv *env, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "net/belrerix/pki/PkiException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

jbyteArray toArray(JNIEnv *env, const unsigned char *data, int len)
{
	jbyteArray array = (*env)->NewByteArray(env, len);
	if (array != NULL)
		(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
	return array;
}

unsigned char *fromArray(JNIEnv *env, jbyteArray array, jint offset, jint length)
{
	unsigned char *data = malloc(length > 0 ? length : 1);
	(*env)->GetByteArrayRegion(env, array, offset, length, (jbyte *) data);
	if ((*env)->ExceptionCheck(env)) {
		free(data);
		return NULL;
	}
	return data;
}

Buffer *newBuf(void)
{
	return calloc(1, sizeof(Buffer));
}

int appendBuf(Buffer *b, const unsigned char *data, size_t len)
{
	if (b->len + len > b->cap) {
		size_t cap = (b->len + len) * 2;
		unsigned char *p = realloc(b->data, cap);
		if (p == NULL)
			return -1;
		b->data = p;
		b->cap = cap;
	}
	memcpy(b->data + b->len, data, len);
	b->len += len;
	return 0;
}

void freeBuf(Buffer *b)
{
	if (b != NULL) {
		free(b->data);
		free(b);
	}
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Util_newBuffer(JNIEnv *env, jclass cls)
{
	return J(newBuf());
}

static jlong copyOf(const unsigned char *data, size_t len)
{
	Buffer *b = newBuf();
	if (b != NULL && appendBuf(b, data, len) != 0) {
		free(b);
		b = NULL;
	}
	return J(b);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Util_dupBuffer(JNIEnv *env, jclass cls, jlong h)
{
	Buffer *b = H(Buffer, h);
	return copyOf(b->data + b->pos, b->len - b->pos);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Util_createBuffer(JNIEnv *env, jclass cls, jlong data, jint length)
{
	return copyOf(H(unsigned char, data), length);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Util_freeBuffer(JNIEnv *env, jclass cls, jlong h)
{
	freeBuf(H(Buffer, h));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Util_writeDataToBuffer(JNIEnv *env, jclass cls, jlong h,
		jbyteArray data, jint offset, jint length)
{
	unsigned char *p = fromArray(env, data, offset, length);
	if (p == NULL)
		return;
	if (appendBuf(H(Buffer, h), p, length) != 0)
		throwPki(env, "out of memory");
	free(p);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Util_readDataFromBuffer(JNIEnv *env, jclass cls, jlong h,
		jbyteArray data, jint offset, jint length)
{
	Buffer *b = H(Buffer, h);
	size_t n = b->len - b->pos;
	if (length == 0)
		return 0;
	if (n == 0)
		return -1;
	if (n > (size_t) length)
		n = length;
	(*env)->SetByteArrayRegion(env, data, offset, n, (const jbyte *) b->data + b->pos);
	if ((*env)->ExceptionCheck(env))
		return -1;
	b->pos += n;
	return n;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Util_getAvailableLengthFromBuffer(JNIEnv *env, jclass cls, jlong h)
{
	Buffer *b = H(Buffer, h);
	return b->len - b->pos;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Util_skipLengthFromBuffer(JNIEnv *env, jclass cls, jlong h, jint length)
{
	Buffer *b = H(Buffer, h);
	size_t n = b->len - b->pos;
	if (length <= 0)
		return 0;
	if (n > (size_t) length)
		n = length;
	b->pos += n;
	return n;
}
