package net.belrerix.pki;

import org.slf4j.Logger;

/**
 * 证书<br>
 * 不用后必须调用{@link #free()}
 */
public final class Certificate implements Cloneable, Freeable {
	/**
	 * Native handle owned by this object, 0 after free.
	 */
	long hCert;
	/**
	 * The key pair whose private key the handle is bound to, or null.
	 */
	KeyPair keypair;

	static {
		System.loadLibrary("BelrerixJCrypto");
	}

	private static native long decodeCertificate(byte[] encoded);

	private static native byte[] encodeCertificate(long hCert);

	private static native long dupCertificate(long hCert);

	private static native void freeCertificate(long hCert);

	/**
	 * Takes ownership of the handle.
	 */
	Certificate(long hCert) {
		this.hCert = hCert;
	}

	/**
	 * 由DER编码构造证书
	 * @param encoded DER编码
	 * @throws PkiException
	 */
	public Certificate(byte[] encoded) throws PkiException {
		hCert = decodeCertificate(encoded);
		if (hCert == 0) {
			throw new PkiException("decode certificate fail");
		}
	}

	/**
	 * @return 证书的DER编码
	 */
	public byte[] derEncode() {
		return encodeCertificate(hCert);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		long h = dupCertificate(hCert);
		if (h == 0) {
			throw new CloneNotSupportedException("dupCertificate fail");
		}
		Certificate cert = new Certificate(h);
		cert.keypair = keypair;
		return cert;
	}

	@Override
	public void free() {
		if (hCert != 0) {
			freeCertificate(hCert);
			hCert = 0;
		}
	}

	void log(Logger logger) {
		logger.debug("hCert={}", new Long(hCert));
	}
}
