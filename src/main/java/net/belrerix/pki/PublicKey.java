/*
 * Wraps a native public key handle. The constructor reads bits, algorithm and the exported bytes
 * once, and for the RSA or ECC algorithm codes decodes them natively into modulus and exponent or
 * x, y and curve, which the BigInteger getters return. Encryption, encode, the SM2 Z value and
 * clone call native code with the live handle, while free, also run from finalize, releases it
 * once. getRSAPublicKey builds a key from integers by importing it through a pseudo device.
 */
package net.belrerix.pki;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公钥<br>
 * 不用后必须调用{@link #free()}
 */
public final class PublicKey implements Cloneable, Freeable {
	/**
	 * Native handle shared with the package; it is zero after free, which turns a later free into
	 * a no-op.
	 */
	long hPublicKey;

	private int bits;
	private int algo;
	private byte[] modulus;
	private byte[] publicExponent;
	private byte[] encode;
	private byte[] x;
	private byte[] y;
	private int curve;

	private final Logger logger = LoggerFactory.getLogger(PublicKey.class);

	static {
		// Loads the native library once, when the class is initialised; every native method below
		// depends on it.
		System.loadLibrary("BelrerixJCrypto");
	}

	static native void freePublicKey(long hPublicKey);

	private static native byte[] export(long hPublicKey);

	private static native int getPublicKeyBits(long hPublicKey);

	private static native int getPublicKeyAlgo(long hPublicKey);

	private static native int getECCPublicKeyCurve(long hPublicKey);

	private static native long dupPublicKey(long hPublicKey);

	private static native byte[] encrypt(long hPublicKey, int algo, byte[] clear, int offset, int length);

	private static native byte[] encode(long hPublicKey);

	private static native byte[] encodeRSAPublicKey(byte[] modulus, byte[] publicExponent);

	static native byte[] ComputeSM2Z(long hPublicKey, int hashAlgo, byte[] id);

	private native void decodeRSAPublicKey(byte[] encoded);

	private native int decodeECCPublicKey(byte[] encoded);

	PublicKey(long hPublicKey) throws PkiException {
		this.hPublicKey = hPublicKey;

		bits = getPublicKeyBits(hPublicKey);
		algo = getPublicKeyAlgo(hPublicKey);
		encode = export(hPublicKey);
		// -1 marks a non-ECC key for getECCCurve, and it stays -1 unless the ECC branch runs.
		curve = -1;

		// RSA algorithms fill modulus/publicExponent, ECC algorithms fill x/y and the curve
		if (algo == 1 || algo == 17 || algo == 33) {
			decodeRSAPublicKey(encode);
		} else if (algo == 4 || algo == 20 || algo == 36) {
			curve = decodeECCPublicKey(encode);
		}
	}

	/**
	 * 释放公钥资源，如果需要可以调用多次
	 */
	@Override
	public void free() {
		logger.debug("Enter free()");

		if (hPublicKey != 0) {
			logger.debug("hPublicKey={}", new Long(hPublicKey));
			freePublicKey(hPublicKey);
			hPublicKey = 0;
		}

		logger.debug("Leave free()");
	}

	/**
	 * 返回公钥导出数据的副本
	 */
	public byte[] export() {
		logger.debug("Enter export(),hPublicKey={}", new Long(hPublicKey));

		// A copy is returned so callers cannot change the bytes cached at construction; unlike
		// encode(), nothing here uses the native handle, so it still works after free.
		byte[] data = new byte[encode.length];
		System.arraycopy(encode, 0, data, 0, encode.length);

		logger.debug("Leave export()");

		return data;
	}

	/**
	 * 编码输出公钥
	 * @return 被编码好的公钥
	 */
	public byte[] encode() {
		logger.debug("Enter encode(),hPublicKey={}", new Long(hPublicKey));

		// Asks native code on each call with the current handle, rather than using the cached
		// export.
		byte[] data = encode(hPublicKey);

		logger.debug("Leave encode()");

		return data;
	}

	/**
	 * @return 返回本公钥的长度
	 */
	public int getBits() {
		logger.debug("Enter getBits(),hPublicKey={}", new Long(hPublicKey));

		logger.debug("Leave getBits(),return {}", new Integer(bits));

		return bits;
	}

	/**
	 * 返回算法类型
	 * @return 算法类型
	 */
	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm(),hPublicKey={}", new Long(hPublicKey));

		logger.debug("Leave getAlgorithm(),return {}", new Integer(algo));

		return algo;
	}

	/**
	 * 返回椭圆曲线类型，如果不是ECC的公钥，返回-1
	 * @return 椭圆曲线类型
	 */
	public int getECCCurve() {
		logger.debug("Enter getECCCurve(),hPublicKey={}", new Long(hPublicKey));

		logger.debug("Leave getECCCurve(),return {}", new Integer(curve));

		return curve;
	}

	/**
	 * @return 如果是SM2公钥，返回true
	 */
	public boolean isSM2() {
		if (algo == 4) {
			// The curve is queried natively here instead of using the cached curve field, and only
			// algorithm 4 with curve 7 counts as SM2; the ECC codes 20 and 36 give false.
			int curve = getECCPublicKeyCurve(hPublicKey);
			if (curve == 7) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		logger.debug("Enter clone(),hPublicKey={}", new Long(hPublicKey));

		// Gives the clone its own native handle, which the clone's own free releases.
		long newPublicKey = dupPublicKey(hPublicKey);
		if (newPublicKey == 0) {
			logger.debug("Leave clone(),dupPublicKey Fail");
			throw new CloneNotSupportedException("dupPublicKey fail");
		}

		try {
			PublicKey pubkey = new PublicKey(newPublicKey);

			logger.debug("Leave clone(),new hPublicKey={}", new Long(newPublicKey));

			return pubkey;
		} catch (Exception e) {
			logger.error("clone() catch exception", e);

			// If building the wrapper fails, the duplicated handle is released here, since no
			// object owns it yet.
			freePublicKey(newPublicKey);

			throw new CloneNotSupportedException("new PublicKey fail");
		}
	}

	/**
	 * 公钥加密
	 * @param algo 算法
	 * @param clear 需要加密的数据
	 * @return 如果加密成功，返回加密后的数据
	 * @throws PkiException
	 */
	public byte[] encrypt(int algo, byte[] clear) throws PkiException {
		// A null clear throws NullPointerException at clear.length before any native call.
		return encrypt(algo, clear, 0, clear.length);
	}

	/**
	 * 公钥加密
	 * @param algo 算法
	 * @param clear 需要加密的数据
	 * @return 如果加密成功，返回加密后的数据
	 * @throws PkiException
	 */
	public byte[] encrypt(int algo, byte[] clear, int offset, int length) throws PkiException {
		logger.debug("Enter encrypt(int algo, byte[] clear,int offset,int length),hPublicKey={},algo={},offset={},length={}",
				new Object[] { new Long(hPublicKey), new Integer(algo), new Integer(offset), new Integer(length) });

		byte[] cipher = encrypt(hPublicKey, algo, clear, offset, length);

		logger.debug("Leave encrypt(int algo, byte[] clear,int offset,int length)");

		return cipher;
	}

	/**
	 * 计算SM2算法Z的值
	 * @param hashAlgo 参与运算的HASH算法
	 * @param id 用户ID
	 * @return 计算好的Z
	 * @throws PkiException
	 */
	public byte[] ComputeSM2Z(int hashAlgo, byte[] id) throws PkiException {
		logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hPublicKey={},hashAlgo={}",
				new Long(hPublicKey), new Integer(hashAlgo));

		byte[] z = ComputeSM2Z(hPublicKey, hashAlgo, id);

		logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");

		return z;
	}

	/**
	 * 计算SM2算法Z的值，使用默认ID：1234567812345678
	 * @param hashAlgo 参与运算的HASH算法
	 * @return 计算好的Z
	 * @throws PkiException
	 */
	public byte[] ComputeSM2Z(int hashAlgo) throws PkiException {
		byte[] id = new byte[16];

		id[0] = '1';
		id[1] = '2';
		id[2] = '3';
		id[3] = '4';
		id[4] = '5';
		id[5] = '6';
		id[6] = '7';
		id[7] = '8';
		id[8] = '1';
		id[9] = '2';
		id[10] = '3';
		id[11] = '4';
		id[12] = '5';
		id[13] = '6';
		id[14] = '7';
		id[15] = '8';

		return ComputeSM2Z(hashAlgo, id);
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// super.finalize runs in finally even if free throws, and the zero check in free keeps
			// a key its owner already freed from being released twice.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * 根据RSA公钥模和公钥指数构造一个RSA公钥
	 * @param modulus RSA公钥模
	 * @param publicExponent RSA公钥指数
	 * @return 构造出的RSA公钥，无法获得伪设备时返回null
	 */
	public static PublicKey getRSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		// toByteArray gives two's-complement bytes, which may carry a leading zero byte for
		// positive values; this encoding runs before the pseudo device is fetched, so it happens
		// even when null is returned.
		byte[] encodePubKey = encodeRSAPublicKey(modulus.toByteArray(), publicExponent.toByteArray());

		Device device = Device.getPseudoDevice();
		if (device == null) {
			return null;
		}

		// The imported key is returned, while the pseudo device is freed in finally on both
		// success and failure.
		try {
			return device.importPublicKey(encodePubKey);
		} finally {
			device.free();
		}
	}

	/**
	 * 返回RSA公钥模，不是RSA公钥时返回null
	 * @return 返回RSA公钥模
	 */
	public BigInteger getModulus() {
		if (modulus == null) {
			return null;
		}

		// Signum 1 reads the stored bytes as unsigned big-endian, so a top byte of 0x80 or more
		// still gives a positive value.
		return new BigInteger(1, modulus);
	}

	/**
	 * 返回RSA公钥指数，不是RSA公钥时返回null
	 * @return 返回RSA公钥指数
	 */
	public BigInteger getPublicExponent() {
		if (publicExponent == null) {
			return null;
		}

		return new BigInteger(1, publicExponent);
	}

	/**
	 * 返回椭圆曲线公钥X坐标，不是椭圆曲线公钥时返回null
	 * @return 返回椭圆曲线公钥X坐标
	 */
	public BigInteger getX() {
		if (x == null) {
			return null;
		}

		return new BigInteger(1, x);
	}

	/**
	 * 返回椭圆曲线公钥Y坐标，不是椭圆曲线公钥时返回null
	 * @return 返回椭圆曲线公钥Y坐标
	 */
	public BigInteger getY() {
		if (y == null) {
			return null;
		}

		return new BigInteger(1, y);
	}
}
