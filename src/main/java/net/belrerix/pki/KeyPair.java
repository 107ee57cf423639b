/*
 * Wraps a native key-pair handle found on a device by device type, serial, flag, password,
 * key-pair type and label, and hands out the certificate stored with it. When setPool has attached
 * a pool, free returns the key pair to that pool; otherwise free, like forceFree, closes the
 * native handle.
 */
package net.belrerix.pki;

/**
 * 设备上的密钥对<br>
 * 不用后必须调用{@link #free()}，从{@link KeyPairPool}借出的密钥对由free()归还密钥对池
 */
public final class KeyPair implements Freeable {
	/**
	 * Native handle, 0 once closed.
	 */
	long hKeyPair;
	private long time;
	private KeyPairPool pool;
	private KeyPairProxy proxy;

	static {
		System.loadLibrary("BelrerixJCrypto");
	}

	private static native long openKeyPair(int deviceType, String deviceSn, int deviceFlag, String pwd,
			int keypairType, String keypairLabel);

	private static native long getCertificate(long hKeyPair);

	private static native void freeKeyPair(long hKeyPair);

	private KeyPair(long hKeyPair) {
		this.hKeyPair = hKeyPair;
	}

	/**
	 * 查找密钥对
	 * @return 找到的密钥对，没有此密钥对或口令错误返回null
	 */
	public static KeyPair findKeyPair(int deviceType, String deviceSn, int deviceFlag, String pwd,
			int keypairType, String keypairLabel) {
		long h = openKeyPair(deviceType, deviceSn, deviceFlag, pwd, keypairType, keypairLabel);
		// A zero handle covers both a missing key pair and a wrong password, so callers get null
		// for either.
		return h == 0 ? null : new KeyPair(h);
	}

	/**
	 * 与密钥对一起保存的证书，其本地句柄绑定了私钥，可用于{@link EnvelopedData#addDecryptCertificate(Certificate)}
	 * @return 证书，不用后必须调用{@link Certificate#free()}
	 * @throws PkiException
	 */
	public Certificate getCertificate() throws PkiException {
		long hCert = getCertificate(hKeyPair);
		if (hCert == 0) {
			throw new PkiException("keypair has no certificate");
		}
		Certificate cert = new Certificate(hCert);
		// The certificate keeps a reference to this key pair, and a clone of it copies that
		// reference.
		cert.keypair = this;
		return cert;
	}

	void updateTime() {
		time = System.currentTimeMillis();
	}

	long getTime() {
		return time;
	}

	void setPool(KeyPairPool pool, KeyPairProxy proxy) {
		this.pool = pool;
		this.proxy = proxy;
	}

	boolean isInPool() {
		return pool != null;
	}

	@Override
	public void free() {
		// Unlike Device there is no reference count here: each free of a pooled key pair puts it
		// back at once.
		if (pool != null) {
			pool.put(proxy);
		} else {
			forceFree();
		}
	}

	void forceFree() {
		// Zeroing the handle makes a second forceFree do nothing.
		if (hKeyPair != 0) {
			freeKeyPair(hKeyPair);
			hKeyPair = 0;
		}
	}
}
