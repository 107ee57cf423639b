package net.belrerix.pki;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 根据设备关键参数、密钥对标签、私钥口令来标识一个密钥对，提供密钥对池功能<br>
 * 线程安全，不可继承
 */
public final class KeyPairPool {
	/**
	 * Shared by every pool and guarded by the class lock, because getInstance and free are the
	 * only users and both are static synchronized.
	 */
	private static ArrayList<KeyPairPoolInfo> list = new ArrayList<KeyPairPoolInfo>();
	/**
	 * Holds the idle proxies. Its capacity is max and exactly max proxies are created, so it
	 * starts full.
	 */
	private BlockingQueue<KeyPairProxy> queue;

	private int min, max;
	private long liveTime;

	/**
	 * 根据密钥对(keypairType, keypairLabel)初始化一个密钥对池，如果已经建立，则直接返回密钥对池引用，密钥对池不在使用后<br>
	 * 必须调用{@link #free(KeyPairPool)}方法
	 * @param deviceType 设备类型
	 * @param deviceSn 设备序列号
	 * @param deviceFlag 设备标志，见{@link Device#getDeviceFlags() Device.getDeviceFlags()}
	 * @param keypairType 密钥对类型
	 * @param keypairLabel 密钥对标签
	 * @param pwd 私钥访问口令，不可为NULL或空
	 * @return 如果成功，返回密钥对池
	 * @throws PkiException
	 */
	public static synchronized KeyPairPool getInstance(int deviceType, String deviceSn, int deviceFlag,
			int keypairType, String keypairLabel, String pwd) throws PkiException {
		// deviceFlag is not part of the match, so a later call with another flag gets the pool
		// built with the first flag.
		for (int i = 0; i < list.size(); i++) {
			KeyPairPoolInfo info = list.get(i);
			if (info.match(deviceType, deviceSn, keypairType, keypairLabel, pwd)) {
				return info.getPool();
			}
		}
		KeyPairPool pool;
		try {
			// Runs under the class lock, so the min eager keypair loads block every other
			// getInstance and free.
			pool = new KeyPairPool(deviceType, deviceSn, deviceFlag, keypairType, keypairLabel, pwd);
		} catch (InterruptedException e) {
			throw new PkiException(e);
		}
		KeyPairPoolInfo info = new KeyPairPoolInfo(deviceType, deviceSn, keypairType, keypairLabel, pwd,
				pool);
		list.add(info);
		return pool;
	}

	/**
	 * 如果调用{@link #getInstance(int, String, int, int, String, String) getInstance()}建立了密钥对池，则<br>
	 * 不在使用后必须调用此方法
	 * @param pool 密钥对池
	 */
	public static synchronized void free(KeyPairPool pool) {
		// Pools are matched by reference. Freeing an unknown or already freed pool does nothing.
		for (int i = 0; i < list.size(); i++) {
			KeyPairPoolInfo info = list.get(i);
			if (info.getPool() == pool) {
				// Only proxies sitting in the queue are freed. A proxy taken by getKeyPair is not
				// in the queue at this point.
				Iterator<KeyPairProxy> it = pool.queue.iterator();
				while (it.hasNext()) {
					KeyPairProxy proxy = it.next();
					proxy.free();
				}
				pool.queue.clear();
				list.remove(i);
				return;
			}
		}
	}

	private KeyPairPool(int deviceType, String deviceSn, int deviceFlag, int keypairType, String keypairLabel,
			String pwd) throws PkiException, InterruptedException {
		if (pwd == null || pwd.length() == 0) {
			throw new PkiException("no pwd");
		}

		// Must run before the queue is built, since max sets its capacity.
		getPoolNumber(deviceType);
		getLiveTime(deviceType);

		// the first min proxies load their keypair now, the rest lazily
		queue = new ArrayBlockingQueue<KeyPairProxy>(max);
		int i;
		for (i = 0; i < min; i++) {
			KeyPairProxy proxy = new KeyPairProxy(deviceType, deviceSn, deviceFlag, keypairType, keypairLabel,
					pwd, liveTime, this);
			// An eager load makes a bad pwd or a missing keypair fail construction instead of the
			// first getKeyPair; the keypairs loaded so far are freed first.
			try {
				proxy.getKeyPair();
			} catch (PkiException e) {
				for (KeyPairProxy loaded : queue) {
					loaded.free();
				}
				throw e;
			}
			queue.put(proxy);
		}
		for (; i < max; i++) {
			KeyPairProxy proxy = new KeyPairProxy(deviceType, deviceSn, deviceFlag, keypairType, keypairLabel,
					pwd, liveTime, this);
			queue.put(proxy);
		}
	}

	/**
	 * Example: min 5 and max 3 give max 5. min 0 and max -1 give min 1 and max 10.
	 */
	private void getPoolNumber(int deviceType) {
		min = getPoolMinNumber(deviceType);
		if (min <= 0) {
			min = 1;
		}
		max = getPoolMaxNumber(deviceType);
		if (max <= 0) {
			max = 10;
		}
		if (max < min) {
			max = min;
		}
	}

	/**
	 * The key ends with the device type, e.g. "net.belrerix.pki.keypairpool.min.2". Unparsable values
	 * fall back to 1.
	 */
	private int getPoolMinNumber(int deviceType) {
		try {
			StringBuilder sb = new StringBuilder("net.belrerix.pki.keypairpool.min.");
			sb.append(deviceType);
			String key = sb.toString();
			String value = System.getProperty(key);
			if (value == null) {
				return 1;
			} else {
				return Integer.valueOf(value);
			}
		} catch (Throwable t) {
			return 1;
		}
	}

	private int getPoolMaxNumber(int deviceType) {
		try {
			StringBuilder sb = new StringBuilder("net.belrerix.pki.keypairpool.max.");
			sb.append(deviceType);
			String key = sb.toString();
			String value = System.getProperty(key);
			if (value == null) {
				return 10;
			} else {
				return Integer.valueOf(value);
			}
		} catch (Throwable t) {
			return 10;
		}
	}

	/**
	 * A value of "60" gives 60000 ms. 0 reloads on every take and a negative value never expires.
	 */
	private void getLiveTime(int deviceType) {
		try {
			StringBuilder sb = new StringBuilder("net.belrerix.pki.keypairpool.livetime.");
			sb.append(deviceType);
			String key = sb.toString();
			String value = System.getProperty(key);
			if (value == null) {
				liveTime = getDefaultLiveTime(deviceType);
			} else {
				// property is in seconds
				liveTime = Long.valueOf(value) * 1000;
			}
		} catch (Throwable t) {
			liveTime = getDefaultLiveTime(deviceType);
		}
	}

	/**
	 * Results are 1200000 ms for 103 and the default, 12000000 ms for 102, and never expiring (-1)
	 * for 0 and 11.
	 */
	private long getDefaultLiveTime(int deviceType) {
		if (deviceType == 103) {
			return 20 * 60 * 1000;
		}
		if (deviceType == 102) {
			return 200 * 60 * 1000;
		}
		if (deviceType == 0 || deviceType == 11) {
			return -1;
		}
		return 20 * 60 * 1000;
	}

	/**
	 * 从密钥对池中获得一个密钥对，如果池中的所有密钥对都不可用，该方法会一直等待到可用为止
	 * @return 从密钥对池中获得的密钥对,见{@link KeyPair}
	 * @throws PkiException
	 */
	public KeyPair getKeyPair() throws PkiException {
		KeyPairProxy proxy;
		try {
			// The proxy stays out of the queue until put is called with it.
			proxy = queue.take();
		} catch (InterruptedException e) {
			throw new PkiException(e);
		}
		try {
			return proxy.getKeyPair();
		} catch (PkiException e) {
			// The failed proxy is cleared and returned so the pool does not shrink. The next taker
			// retries the load.
			proxy.free();
			put(proxy);
			throw e;
		}
	}

	/**
	 * 同{@link #getKeyPair() getKeyPair()}方法，但是有超时功能
	 * @param timeout 时长，毫秒
	 * @return 如果超时前得到密钥对，返回，否则返回null
	 * @throws InterruptedException 如果超时前等待中途被中断
	 * @throws PkiException
	 */
	public KeyPair getKeyPair(long timeout) throws PkiException, InterruptedException {
		// Returns null on timeout and does not retry.
		KeyPairProxy proxy = queue.poll(timeout, TimeUnit.MILLISECONDS);
		if (proxy == null) {
			return null;
		}
		try {
			return proxy.getKeyPair();
		} catch (PkiException e) {
			proxy.free();
			put(proxy);
			throw e;
		}
	}

	void put(KeyPairProxy proxy) {
		// A proxy already queued is ignored, so returning it twice cannot fill two slots.
		if (queue.contains(proxy)) {
			return;
		}
		while (true) {
			try {
				queue.put(proxy);
				return;
			} catch (InterruptedException e) {}
		}
	}
}
