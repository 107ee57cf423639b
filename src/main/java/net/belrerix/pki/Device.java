package net.belrerix.pki;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * 密码设备<br>
 * 不用后必须调用{@link #free()}，从{@link DevicePool}借出的设备由free()归还设备池
 */
public final class Device implements Freeable {
	/**
	 * Native handle, 0 once closed.
	 */
	long hDevice;
	private long time;
	private DevicePool pool;
	private DeviceProxy proxy;
	/**
	 * Starts at 1. dup() adds one, free() takes one; at 0 the device goes back to its pool or is
	 * closed.
	 */
	private AtomicInteger refCount = new AtomicInteger(1);

	static {
		System.loadLibrary("BelrerixJCrypto");
	}

	private static native long openDevice(int type, String sn, int flag);

	private static native long openPseudoDevice();

	private static native boolean verifyPwd(long hDevice, int type, String pwd);

	private static native long importPublicKey(long hDevice, byte[] encoded);

	private static native void freeDevice(long hDevice);

	private Device(long hDevice) {
		this.hDevice = hDevice;
	}

	/**
	 * 查找设备
	 * @param type 设备类型
	 * @param sn 设备序列号
	 * @param flag 设备标志
	 * @return 找到的设备，没有则返回null
	 */
	public static Device findDevice(int type, String sn, int flag) {
		long h = openDevice(type, sn, flag);
		return h == 0 ? null : new Device(h);
	}

	/**
	 * @return 无口令的软件伪设备，无法获得时返回null
	 */
	public static Device getPseudoDevice() {
		long h = openPseudoDevice();
		return h == 0 ? null : new Device(h);
	}

	/**
	 * 校验设备口令
	 * @param type 口令类型，1为用户口令
	 * @param pwd 口令
	 * @return 口令正确返回true
	 */
	public boolean verifyPwd(int type, String pwd) {
		return verifyPwd(hDevice, type, pwd);
	}

	/**
	 * 导入公钥
	 * @param encoded DER编码的SubjectPublicKeyInfo
	 * @return 公钥，失败返回null
	 */
	public PublicKey importPublicKey(byte[] encoded) {
		long h = importPublicKey(hDevice, encoded);
		if (h == 0) {
			return null;
		}
		try {
			return new PublicKey(h);
		} catch (PkiException e) {
			PublicKey.freePublicKey(h);
			return null;
		}
	}

	void updateTime() {
		time = System.currentTimeMillis();
	}

	long getTime() {
		return time;
	}

	void setPool(DevicePool pool, DeviceProxy proxy) {
		this.pool = pool;
		this.proxy = proxy;
	}

	boolean isInPool() {
		return pool != null;
	}

	Device dup() {
		refCount.incrementAndGet();
		return this;
	}

	@Override
	public void free() {
		if (refCount.decrementAndGet() != 0) {
			return;
		}
		if (pool != null) {
			refCount.set(1);
			pool.put(proxy);
		} else {
			forceFree();
		}
	}

	void forceFree() {
		if (hDevice != 0) {
			freeDevice(hDevice);
			hDevice = 0;
		}
	}

	void log(Logger logger, boolean debug) {
		if (debug) {
			logger.debug("hDevice={},inPool={}", new Long(hDevice), new Boolean(isInPool()));
		} else {
			logger.info("hDevice={},inPool={}", new Long(hDevice), new Boolean(isInPool()));
		}
	}
}
