/*
 * Keeps one pooled keypair for a fixed device, label and password, loading it on first use and
 * reloading it when its live time runs out; free drops it so the next request loads afresh.
 */
package net.belrerix.pki;

final class KeyPairProxy {
	private int deviceType;
	private String deviceSn;
	private int keypairType;
	private String keypairLabel;
	private String pwd;
	private int deviceFlag;
	private long liveTime;
	private KeyPairPool pool;

	private KeyPair keypair;

	KeyPairProxy(int deviceType, String deviceSn, int deviceFlag, int keypairType, String keypairLabel,
			String pwd, long liveTime, KeyPairPool pool) {
		this.deviceType = deviceType;
		this.deviceSn = deviceSn;
		this.deviceFlag = deviceFlag;
		this.keypairType = keypairType;
		this.keypairLabel = keypairLabel;
		this.pool = pool;
		this.pwd = pwd;
		this.liveTime = liveTime;
		keypair = null;
	}

	KeyPair getKeyPair() throws PkiException {
		if (mustReNewKeyPair()) {
			// The replacement is found before the old keypair is freed, so a failed lookup throws
			// and leaves the current one in place.
			KeyPair newKeypair = newKeyPair();
			free();
			keypair = newKeypair;
		}
		return keypair;
	}

	/**
	 * Zero reloads on every call and negative never expires; with liveTime 1200000, a keypair
	 * stamped at t reloads once now passes t+1200000.
	 */
	private boolean mustReNewKeyPair() {
		if (keypair == null) {
			return true;
		}

		if (liveTime == 0) {
			return true;
		}

		if (liveTime < 0) {
			return false;
		}

		long now = System.currentTimeMillis();
		if (keypair.getTime() + liveTime < now) {
			return true;
		}

		return false;
	}

	private KeyPair newKeyPair() throws PkiException {
		KeyPair keypair = KeyPair.findKeyPair(deviceType, deviceSn, deviceFlag, pwd, keypairType, keypairLabel);
		if (keypair == null) {
			throw new PkiException("no such keypair or bad pwd");
		}
		keypair.updateTime();
		keypair.setPool(pool, this);
		return keypair;
	}

	void free() {
		if (keypair != null) {
			keypair.forceFree();
		}
		keypair = null;
	}
}
