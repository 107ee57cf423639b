package net.belrerix.pki;

/**
 * One registry row of {@link DevicePool}: the key that a pool is found by, and the pool.
 */
final class DevicePoolInfo {
	private int deviceType;
	private String sn;
	private String pwd;
	private DevicePool pool;

	DevicePoolInfo(int deviceType, String sn, String pwd, DevicePool pool) {
		this.deviceType = deviceType;
		this.sn = sn;
		this.pwd = pwd;
		this.pool = pool;
	}

	boolean match(int deviceType, String sn, String pwd) {
		return this.deviceType == deviceType && equals(this.sn, sn) && equals(this.pwd, pwd);
	}

	static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	DevicePool getPool() {
		return pool;
	}
}
