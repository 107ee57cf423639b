package net.belrerix.pki;

/**
 * 证书库，可交给{@link EnvelopedData#addStore(CertStore)}<br>
 * 不用后必须调用{@link #free()}
 */
public final class CertStore implements Freeable {
	/**
	 * Native handle owned by this object, 0 after free.
	 */
	long hStore;

	static {
		System.loadLibrary("BelrerixJCrypto");
	}

	private static native long newCertStore();

	private static native void addCertificate(long hStore, long hCert) throws PkiException;

	private static native void freeCertStore(long hStore);

	public CertStore() throws PkiException {
		hStore = newCertStore();
		if (hStore == 0) {
			throw new PkiException("new CertStore fail");
		}
	}

	/**
	 * 添加证书，证书库保存其副本
	 * @param cert 证书
	 * @throws PkiException
	 */
	public void addCertificate(Certificate cert) throws PkiException {
		addCertificate(hStore, cert.hCert);
	}

	@Override
	public void free() {
		if (hStore != 0) {
			freeCertStore(hStore);
			hStore = 0;
		}
	}
}
