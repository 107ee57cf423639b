package net.belrerix.pki;

import java.util.Objects;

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
		return this.deviceType == deviceType && Objects.equals(this.sn, sn) && Objects.equals(this.pwd, pwd);
	}

	DevicePool getPool() {
		return pool;
	}
}
