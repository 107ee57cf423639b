package net.belrerix.pki;

/**
 * 本地内存缓冲区，{@link MemoryInputStream}、{@link MemoryOutputStream}和{@link EnvelopedData}使用
 */
final class Util {
	static {
		System.loadLibrary("BelrerixJCrypto");
	}

	private Util() {
	}

	static native long newBuffer();

	/**
	 * A new buffer holding a copy of the unread bytes.
	 */
	static native long dupBuffer(long buffer);

	/**
	 * A new buffer holding a copy of length bytes at the native address data.
	 */
	static native long createBuffer(long data, int length);

	static native void freeBuffer(long buffer);

	static native void writeDataToBuffer(long buffer, byte[] data, int offset, int length) throws PkiException;

	/**
	 * Returns the count of bytes read, -1 at the end.
	 */
	static native int readDataFromBuffer(long buffer, byte[] data, int offset, int length);

	static native int getAvailableLengthFromBuffer(long buffer);

	static native int skipLengthFromBuffer(long buffer, int length);
}
