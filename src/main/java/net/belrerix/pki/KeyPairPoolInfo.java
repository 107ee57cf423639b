/*
 * Holds the lookup key and the pool for one registered key-pair pool; match tells whether a
 * request names the same device type, serial, key-pair type, label and password.
 */
package net.belrerix.pki;

import java.util.Objects;

/**
 * One registry row of {@link KeyPairPool}: the key that a pool is found by, and the pool.
 */
final class KeyPairPoolInfo {
	private int deviceType;
	private String deviceSn;
	private int keypairType;
	private String keypairLabel;
	private String pwd;
	private KeyPairPool pool;

	KeyPairPoolInfo(int deviceType, String deviceSn, int keypairType, String keypairLabel, String pwd,
			KeyPairPool pool) {
		this.deviceType = deviceType;
		this.deviceSn = deviceSn;
		this.keypairType = keypairType;
		this.keypairLabel = keypairLabel;
		this.pwd = pwd;
		this.pool = pool;
	}

	boolean match(int deviceType, String deviceSn, int keypairType, String keypairLabel, String pwd) {
		// Strings compare with Objects.equals, so two nulls match; no device flag is stored, so it
		// takes no part in the key.
		return this.deviceType == deviceType && this.keypairType == keypairType
				&& Objects.equals(this.deviceSn, deviceSn)
				&& Objects.equals(this.keypairLabel, keypairLabel) && Objects.equals(this.pwd, pwd);
	}

	KeyPairPool getPool() {
		return pool;
	}
}
