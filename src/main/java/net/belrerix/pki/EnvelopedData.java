package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 描述：<br>
 * EnvelopedData类.<br>
 * </p>
 *
 * <p>
 * 异常说明：<br>
 * EnvelopedData为非线程安全的类对象<br>
 * </p>
 *
 */
public final class EnvelopedData implements Freeable {
	/**
	 * Native handle. 0 means not created or already released by free().
	 */
	long hEnvelopedData = 0;
	/**
	 * Clones of decryption certificates whose key pair is pooled. They are used to refresh that
	 * key pair's time after decryption and are freed in free().
	 */
	private ArrayList<Certificate> certList = new ArrayList<Certificate>();
	private Device device = null;
	/**
	 * Starts at 1. Native resources are released only when free() brings the count to exactly 0,
	 * so each addRef() needs one extra free().
	 */
	private AtomicInteger refCount = new AtomicInteger(1);

	/**
	 * 算法定义
	 */
	final public static int
	DESCBC =1,				//DES
	RC2CBC =2,				//RC2
	TDESCBC=3,				//3des
	AES128CBC=4,			//AES128
	AES192CBC=5,			//AES192
	AES256CBC=6,			//AES256
	SSF33CBC=7,				//SSF33
	SM1CBC=8,				//SM1
	SMS4CBC=9,				//SMS4
	SM4CBC=9,				//SM4
	RC4 = 10;				//RC4

	/**
	 * 属性定义
	 */
	final public static int
	ATTRIBUTE_ENC_ALGORITHM = 1,               //加密算法
	ATTRIBUTE_HAS_CONTENT_INFO   = 2,
	ATTRIBUTE_USE_SM2_Q7		  = 3,
	ATTRIBUTE_USE_RFC3278	      = 5,		//使用RFC3278填充
	ATTRIBUTE_USE_UKM			  = 6,		//使用UKM
	ATTRIBUTE_DONT_DECRYPT		  = 7;		//接收方不解密
	
	/**
	 * Instance logger. The static methods create their own because they have no instance.
	 */
	private final Logger logger=LoggerFactory.getLogger(EnvelopedData.class); 

	static {
		// Runs once when the class is initialized. If the library cannot be loaded, initialization
		// fails and none of the native methods below are usable.
		System.loadLibrary("BelrerixJCrypto");
	}

	private static native long newEnvelopedData(boolean enc);
	static native void freeEnvelopedData(long hEnvelopedData);
	private static native void setEncryptAlgorithm(long hEnvelopedData, int algo);
	private static native int getEncryptAlgorithm(long hEnvelopedData);
	private static native void addCertificate(long hEnvelopedData, long hCert, boolean useKeyId);
	private static native void setNoContentInfo(long hEnvelopedData);
	private static native byte[] encrypt(long hEnvelopedData, byte[] clear, int offset, int length);
	private static native byte[] encryptInit(long hEnvelopedData);
	private static native byte[] encryptUpdate(long hEnvelopedData, byte[] clear, int offset, int length);
	private static native byte[] encryptFinal(long hEnvelopedData);
	private static native void addDecryptCertificate(long hEnvelopedData, long hCert);
	private static native void addStore(long hEnvelopedData, long hStore);
	private static native byte[] decrypt(long hEnvelopedData, byte[] env, int offset, int length);
	private static native void decryptInit(long hEnvelopedData);
	private static native byte[] decryptUpdate(long hEnvelopedData, byte[] env, int offset, int length);
	private static native void decryptFinal(long hEnvelopedData);
	private static native boolean setPwd(long hEnvelopedData, byte[] pwd);
	private static native long getDecryptCertificate(long hEnvelopedData);
	private static native boolean isContentInfo(long hEnvelopedData);
	private static native void setDevice(long hEnvelopedData, long hDevice);
	private static native void setKey(long hEnvelopedData, byte[] key);
	private static native long encryptToStream(long hEnvelopedData,long hCallb);
	private static native void setIntegerAttribute(long hEnvelopedData,int attrId,int value);
	private static native byte[]  getRecipientInfosEncode(long hEnvelopedData);
	private static native long newEnvelopedDataDecryptHandle();
	private static native void decryptPostCheck(long hEnvelopedData);
	private static native long newEnvelopedDataEncryptHandle();
	private static native void setDecryptCert(long hCert);

	
	/**
	 *  创建EnvelopedData
	 *<br>
	 * 描述：<br>
	 * 创建EnvelopedData<br>
	 * 该函数创建EnvelopedData<br>
	 *<br>
	 *<br>
	 * @see #free
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param bEnc 布尔类型，true-表示用于加密；false-表示用于解密<br>
	 *<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #free
	 */
	public EnvelopedData(boolean bEnc) throws PkiException {
		logger.debug("Enter EnvelopedData (boolean enc),enc={}",
				new Boolean(bEnc));
		// bEnc selects an encrypting or a decrypting native object.
		this.hEnvelopedData = newEnvelopedData(bEnc);
		
		// A 0 handle means native creation failed. It is reported as JniException, a PkiException
		// subclass.
		if (this.hEnvelopedData == 0) {
			logger.debug("Leave EnvelopedData (boolean enc),newEnvelopedData return 0");
			throw new JniException("New EnvelopedData Fail");
		}
		
		logger.debug("Leave EnvelopedData (boolean enc),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
	}
	/**
	 *  释放EnvelopedData对象空间
	 *<br>
	 * 描述：<br>
	 * 释放EnvelopedData对象空间<br>
	 * 该函数释放由EnvelopedData占据的内存<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 */
	public void free() {
		logger.debug("Enter free()");
		// Each addRef() must be matched by one free(). Only the call that reaches 0 gets to the
		// cleanup below.
		int i=this.refCount.decrementAndGet();
		
		logger.debug("refCount={}", new Integer(i));
		
		if(i!=0){
			logger.debug("Leave free()");
			return;
		}

		if (this.hEnvelopedData != 0) {
			logger.debug("hEnvelopedData={}", new Long(this.hEnvelopedData));
			freeEnvelopedData(this.hEnvelopedData);
			// Zeroed so the released handle is not passed to native code again.
			this.hEnvelopedData = 0;
		}
		// Releases the certificate clones taken in addDecryptCertificate.
		for(i=0;i<this.certList.size();i++){
			Certificate cert=this.certList.get(i);
			cert.free();
		}
		this.certList.clear();
		if(this.device!=null){
			// Releases the device duplicate kept by setDevice.
			this.device.free();
			this.device=null;
		}
		
		logger.debug("Leave free()");
	}
	
	/**
	 *  引用+1
	 *<br>
	 * 描述：<br>
	 * 引用+1
	 *<br>
	 *<br>
	 *<br>
	 */
	void addRef() {
		this.refCount.addAndGet(1);
	}
	
	/**
	 * Wraps a handle created elsewhere. The field initializer still sets the reference count to 1,
	 * so a single free() releases it.
	 */
	EnvelopedData(long hEnvelopedData){
		this.hEnvelopedData=hEnvelopedData;
	}


	/**
	 *  设置加密数据使用的算法
	 *<br>
	 * 描述：<br>
	 * 设置加密数据使用的算法<br>
	 * 设置加密数据使用的算法<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 * 算法必须在encrypt之前设置，否则按默认方式加密<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param algorithm 算法，如下表：
	 *<br>
	 * <pre><b>算法</b>        <b>描述</b></pre>
	 * <pre>DESCBC          单DES-CBC加密算法，密钥长度8字节</pre>
	 * <pre>TDESCBC         3DES-CBC加密算法，密钥长度24字节</pre>
	 * <pre>AES128CBC       AES-CBC加密算法，密钥长度16字节</pre>
	 * <pre>AES192CBC       AES-CBC加密算法，密钥长度24字节</pre>
	 * <pre>AES256CBC       AES-CBC加密算法，密钥长度32字节</pre>
	 * <pre>RC2CBC          RC2算法，密钥长度16字节</pre>
	 * <pre>SSF33CBC        SSF33算法，密钥长度16字节</pre>
	 * <pre>SMS4CBC         SMS4算法，密钥长度16字节</pre>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #encrypt
	 */
	public void setEncryptAlgorithm(int algorithm) throws PkiException {
		logger.debug(
				"Enter setEncryptAlgorithm(int algo),hEnvelopedData={},algo={}",
				new Long(this.hEnvelopedData), new Integer(algorithm));
		setEncryptAlgorithm(this.hEnvelopedData, algorithm);
		logger.debug("Leave setEncryptAlgorithm(int algo)");
	}
	
	/**
	 *  获取当前设置的加密算法
	 *<br>
	 * 描述：<br>
	 * 获取当前设置的加密算法<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return int  算法，如下表：<br>
	 * 0        未设置，表示按默认方式加密<br>
	 * DESCBC          单DES-CBC加密算法，密钥长度8字节<br>
	 * TDESCBC         3DES-CBC加密算法，密钥长度24字节<br>
	 * AES128CBC       AES-CBC加密算法，密钥长度16字节<br>
	 * AES192CBC       AES-CBC加密算法，密钥长度24字节<br>
	 * AES256CBC       AES-CBC加密算法，密钥长度32字节<br>
	 * RC2CBC          RC2算法，密钥长度16字节<br>
	 * SSF33CBC        SSF33算法，密钥长度16字节<br>
	 * SMS4CBC         SMS4算法，密钥长度16字节<br>
	 *<br>
	 *<br>
	 * @see #encrypt
	 */
	public int getEncryptAlgorithm() {
		logger.debug("Enter getEncryptAlgorithm(),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		int ret= getEncryptAlgorithm(this.hEnvelopedData);
		logger.debug("Leave getEncryptAlgorithm(),return {}",new Integer(ret));
		return ret;
	}

	/**
	 *  向EnvelopedData添加接收方证书
	 *<br>
	 * 描述：<br>
	 * 向EnvelopedData添加接收方证书<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #encrypt
	 *<br>
	 *<br>
	 * 备注：<br>
	 * 用户一个EnvelopedData对象只能向同一个证书添加一次<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param cert  接收方证书<br>
	 *<br>
	 * @param useKeyId  使用keyIdentifier标识接收方证书<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #addDecryptCertificate
	 */
	public void addCertificate(Certificate cert,boolean useKeyId) throws PkiException {
		logger.debug(
				"Enter addCertificate(Certificate cert,boolean useKeyId),hEnvelopedData={},useKeyId={}",
				new Long(this.hEnvelopedData),new Boolean(useKeyId));
		if (cert != null) {
			cert.log(this.logger);
		}
		addCertificate(this.hEnvelopedData, cert.hCert,useKeyId);
		logger.debug("Leave addCertificate(Certificate cert,boolean useKeyId),hCert={}",
				new Long(cert.hCert));
	}
	/**
	 *  设置加密数据没有ContentInfo
	 *<br>
	 * 描述：<br>
	 * 设置加密数据没有ContentInfo<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return void  <br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #encrypt
	 */
	public void setNoContentInfo() throws PkiException {
		logger.debug("Enter setNoContentInfo(),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		setNoContentInfo(this.hEnvelopedData);
		logger.debug("Leave setNoContentInfo()");
	}
	/**
	 *  加密数据
	 *<br>
	 * 描述：<br>
	 * 加密数据<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 * 这里只是普通的加数据,不会进行签名运算<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param clear  待加密的数据<br>
	 *<br>
	 * @return byte[]  加密的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #decrypt
	 */
	public byte[] encrypt(byte[] clear) throws PkiException {
		return encrypt(clear, 0, clear.length);
	}
	/**
	 *  加密数据
	 *<br>
	 * 描述：<br>
	 * 加密数据<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 * 这里只是普通的加数据,不会进行签名运算<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param clear  待加密的数据<br>
	 *<br>
	 * @param off  待加密的数据在数组中的偏移量<br>
	 *<br>
	 * @param len  待加密的数据的实际长度<br>
	 *<br>
	 * @return byte[]  加密的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #decrypt
	 */
	public byte[] encrypt(byte[] clear, int off, int len) throws PkiException {
		logger.debug("Enter encrypt(byte[] data,int offset,int length),hEnvelopedData={},offset={},length={}",
				new Object[]{new Long(this.hEnvelopedData),new Integer(off), new Integer(len)});
		byte[] ret=encrypt(this.hEnvelopedData, clear, off, len);
		// Refreshes the pooled device's timestamp so its liveTime counts from this use. Otherwise
		// DeviceProxy could treat a busy device as expired on its next borrow.
		if (this.device != null)
			this.device.updateTime();
		logger.debug("Leave encrypt(byte[] data,int offset,int length)");
		return ret;
	}
	
	/**
	 *  编码输入流并构造EnvelopedData结构的输入流
	 *<br>
	 * 描述：<br>
	 * 编码输入流并构造EnvelopedData结构的输入流<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #encrypt
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param stream 待加密的数据流<br>
	 *<br>
	 * @return InputStream  编码后的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 * @throws IOException 当输入流读写错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 */
	public InputStream encryptToStream(InputStream stream)
			throws PkiException, IOException {
		logger.debug("Enter encryptToStream(InputStream stream),hEnvelopedData={}",new Long(this.hEnvelopedData));
		MemoryInputStream m = new MemoryInputStream(stream);
		// hb stays 0 if the native call throws, so the finally block frees only a buffer that
		// native code actually returned.
		long hb=0;
		try {
			hb = encryptToStream(this.hEnvelopedData, m.buffer());
			InputStream ret = new MemoryInputStream(hb);
			logger.debug("Leave encryptToStream(InputStream stream)");
			return ret;
		} finally {
			if (hb != 0) {
				// The native result buffer is released on both the success and the failure paths,
				// after the returned stream has been built from it.
				Util.freeBuffer(hb);
			}
			// The wrapper around the caller's input stream is closed in every case.
			m.close();
		}
	}
	/**
	 *  开始分块加密
	 *<br>
	 * 描述：<br>
	 * 开始分块加密<br>
	 * 该函数用于分块加密操作<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #encryptUpdate
	 * @see #encryptFinal
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return byte[]  加密后的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #encryptFinal
	 */
	public byte[] encryptInit() throws PkiException {
		logger.debug("Enter encryptInit(),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		// init, update and final each return a part of the output. Only encryptFinal refreshes the
		// device time, as the one-shot encrypt does.
		byte[] ret= encryptInit(this.hEnvelopedData);
		logger.debug("Leave encryptInit()");
		return ret;
	}
	/**
	 *  分块加密
	 *<br>
	 * 描述：<br>
	 * 分块加密<br>
	 * 分块加密，用于加密大量数据。<br>
	 *<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #encryptInit
	 * @see #encryptFinal
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param data 需要分块加密的数据<br>
	 *<br>
	 * @return byte[]  加密后的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #encryptFinal
	 */
	public byte[] encryptUpdate(byte[] data) throws PkiException {
		return encryptUpdate(data, 0, data.length);
	}
	/**
	 *  分块加密
	 *<br>
	 * 描述：<br>
	 * 分块加密<br>
	 * 分块加密，用于加密大量数据。<br>
	 *<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #encryptInit
	 * @see #encryptFinal
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param data 需要分块加密的数据<br>
	 *<br>
	 * @param offset 需要分块加密的数据在缓冲区中的起始偏移量<br>
	 *<br>
	 * @param len 实际需要完成加密运算的数据长度<br>
	 *<br>
	 * @return byte[]  加密后的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #encryptFinal
	 */
	public byte[] encryptUpdate(byte[] data, int offset, int len) throws PkiException {
		logger.debug("Enter encryptUpdate(byte[] data,int offset,int length),hEnvelopedData={},offset={},length={}",
				new Object[]{new Long(this.hEnvelopedData),new Integer(offset),new Integer(len)});
		// No device time refresh happens here. For chunked encryption, encryptFinal does it.
		byte[] ret= encryptUpdate(this.hEnvelopedData, data, offset, len);
		logger.debug("Leave encryptUpdate(byte[] data,int offset,int length)");
		return ret;
	}
	/**
	 *  结束分块加密
	 *<br>
	 * 描述：<br>
	 * 结束分块加密<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #encryptInit
	 * @see #encryptUpdate
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return byte[]  加密后的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #encryptInit
	 */
	  public byte[] encryptFinal() throws PkiException {
		logger.debug("Enter encryptFinal(),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		byte[] ret=encryptFinal(this.hEnvelopedData);
		if (this.device != null)
			this.device.updateTime();
		logger.debug("Leave encryptFinal()");
		return ret;
	}
	/**
	 *  设置解密用的证书
	 *<br>
	 * 描述：<br>
	 * 设置解密用的证书<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #setDevice
	 * @see #decrypt
	 *<br>
	 *<br>
	 * 备注：<br>
	 * 该函数用于设置解密用的证书。<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param cert  解密用的证书，需要有私钥<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #setDevice
	 */
	public void addDecryptCertificate(Certificate cert) throws PkiException {
		logger.debug("Enter addDecryptCertificate(Certificate cert),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		if (cert != null) {
			cert.log(this.logger);
		}
		addDecryptCertificate(this.hEnvelopedData, cert.hCert);
		// Only certificates whose key pair sits in a pool are cloned and tracked, so that
		// decryption can later refresh that key pair's time. Other certificates are not kept.
		if (cert.keypair != null && cert.keypair.isInPool()) {
			try {
				certList.add((Certificate) cert.clone());
			} catch (CloneNotSupportedException e) {
				// should never be here
			}
		}
		logger.debug("Leave addDecryptCertificate(Certificate cert),hCert={}",
				new Long(cert.hCert));
	}
	
	/**
	 *  设置构造用的证书链
	 *<br>
	 * 描述：<br>
	 * 设置构造用的证书链<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #decrypt
	 *<br>
	 *<br>
	 * 备注：<br>
	 * 该函数用于设置构造用的证书链。<br>
	 *<br>
	 *<br>
	 * @param store 证书链存储区<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #setDevice
	 */
	public void addStore(CertStore store) throws PkiException {
		logger.debug("Enter addStore(CertStore store),hEnvelopedData={},hStore={}", 
				new Long(this.hEnvelopedData), new Long(store.hStore));
		addStore(this.hEnvelopedData, store.hStore);
		logger.debug("Leave addStore(CertStore store)");
	}

	/**
	 *  解密数据
	 *<br>
	 * 描述：<br>
	 * 解密数据<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #encrypt
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param env 待解密的加密数据<br>
	 *<br>
	 * @return byte[]  解密后的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #encrypt
	 */
	public byte[] decrypt(byte[] env) throws PkiException {
		return decrypt(env, 0, env.length);
	}

	/**
	 *  解密数据
	 *<br>
	 * 描述：<br>
	 * 解密数据<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #encrypt
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param env 待解密的加密数据<br>
	 *<br>
	 * @param off 待解密加密数据在数组中的偏移量<br>
	 *<br>
	 * @param len 待解密加密数据的实际长度<br>
	 *<br>
	 * @return byte[]  解密后的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #encrypt
	 */
	public byte[] decrypt(byte[] env, int off, int len)
			throws PkiException {
		logger.debug("Enter decrypt(byte[] env,int offset,int length),hEnvelopedData={},offset={},length={}",
				new Object[]{new Long(this.hEnvelopedData),new Integer(off), new Integer(len)});
		byte[] ret=decrypt(this.hEnvelopedData, env, off, len);
		// Refreshes the pooled key pair and device after each decrypt so they are not seen as
		// expired while in use.
		updateKeyPairTime();
		if (this.device != null)
			this.device.updateTime();
		logger.debug("Leave decrypt(byte[] env,int offset,int length)");
		return ret;
	}

	/**
	 *  开始分块解密
	 *<br>
	 * 描述：<br>
	 * 开始分块解密<br>
	 * 该函数用于分块解密操作<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #decryptUpdate
	 * @see #decryptFinal
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #decryptFinal
	 */
	public void decryptInit() throws PkiException {
		logger.debug("Enter decryptInit(),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		decryptInit(this.hEnvelopedData);
		logger.debug("Leave decryptInit()");
	}

	/**
	 *  分块解密
	 *<br>
	 * 描述：<br>
	 * 分块解密<br>
	 * 分块解密，用于解密大量数据。<br>
	 *<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #decryptInit
	 * @see #decryptFinal
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param env 需要分块解密的数据<br>
	 *<br>
	 * @return byte[]  解密后的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #decryptFinal
	 */
	public byte[] decryptUpdate(byte[] env) throws PkiException {
		return decryptUpdate(env, 0, env.length);
	}

	/**
	 *  分块解密
	 *<br>
	 * 描述：<br>
	 * 分块解密<br>
	 * 分块解密，用于解密大量数据。<br>
	 *<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #decryptInit
	 * @see #decryptFinal
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param env 需要分块解密的数据<br>
	 *<br>
	 * @param offset 需要分块解密的数据在缓冲区中的起始偏移量<br>
	 *<br>
	 * @param len 实际需要完成解密运算的数据长度<br>
	 *<br>
	 * @return byte[]  解密后的数据<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #decryptFinal
	 */
	public byte[] decryptUpdate(byte[] env, int offset, int len)
			throws PkiException {
		logger.debug("Enter decryptUpdate(byte[] env,int offset,int length),hEnvelopedData={},offset={},length={}",
				new Object[]{new Long(this.hEnvelopedData),new Integer(offset), new Integer(len)});
		// decryptUpdate refreshes no timestamps. decryptFinal does.
		byte[] ret=decryptUpdate(this.hEnvelopedData, env, offset, len);
		logger.debug("Leave decryptUpdate(byte[] env,int offset,int length)");
		return ret;
	}

	/**
	 *  结束分块解密
	 *<br>
	 * 描述：<br>
	 * 结束分块解密<br>
	 *<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #decryptInit
	 * @see #decryptUpdate
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #decryptInit
	 */
	public void decryptFinal() throws PkiException {
		logger.debug("Enter decryptFinal(),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		decryptFinal(this.hEnvelopedData);
		updateKeyPairTime();
		if (this.device != null) {
			this.device.updateTime();
		}
		logger.debug("Leave decryptFinal()");
	}

	/**
	 *  保护信封数据
	 *<br>
	 * 描述：<br>
	 * 保护信封数据<br>
	 * 可以用密码来保护信封数据<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param pwd 保护密码<br>
	 *<br>
	 * @return boolean  操作结果，true-成功；false-失败<br>
	 *<br>
	 * @see #encrypt
	 */
	public boolean setPwd(String pwd) {
		logger.debug("Enter setPwd(String pwd),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		byte[] octs;
		try {
			// A null pwd raises NullPointerException here. Since it is caught, the method returns
			// false instead of throwing.
			octs = pwd.getBytes("UTF-8");
		} catch (Exception e) {
			this.logger.warn("setPwd(String pwd) catch exception", e);
			
			logger.debug("Leave setPwd(String pwd),return false");
			return false;
		}
		boolean ret= setPwd(this.hEnvelopedData, octs);
		logger.debug("Leave setPwd(String pwd),return {}", new Boolean(ret));
		return ret;
	}

	/**
	 *  直接设置密钥
	 *<br>
	 * 描述：<br>
	 * 直接设置密钥<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 * 可用于加解密。<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param key 密钥<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #decrypt
	 */
	public void setKey(byte[] key) throws PkiException {
		logger.debug("Enter void setKey(byte[] key),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		setKey(this.hEnvelopedData, key);
		logger.debug("Leave void setKey(byte[] key)");
	}

	/**
	 *  设置解密设备
	 *<br>
	 * 描述：<br>
	 * 设置解密设备<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param device 设备<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #decrypt
	 */
	public void setDevice(Device device) throws PkiException {
		logger.debug("Enter setDevice(Device device),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		if (device != null) {
			device.log(this.logger, true);
		}
		setDevice(this.hEnvelopedData, device.hDevice);
		// Only pooled devices are kept. The previously kept one is released first, so at most one
		// duplicate is held, and free() releases it.
		if (device.isInPool()) {
			if (this.device != null)
				this.device.free();
			this.device = device.dup();
		}
		logger.debug("Leave setDevice(Device device),hDevice={}",
				new Long(device.hDevice));
	}

	/**
	 *  解密用的证书
	 *<br>
	 * 描述：<br>
	 * 解密用的证书<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #setPwd
	 * @see #addDecryptCertificate
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return Certificate  返回的解密用证书，没有则返回null<br>
	 *<br>
	 * @see #encrypt
	 */
	public Certificate getDecryptCertificate() {
		logger.debug("Enter getDecryptCertificate(),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		// A 0 from native code means there is no decryption certificate, reported as null.
		long hCert=getDecryptCertificate(this.hEnvelopedData);
		if(hCert==0L){
			logger.debug("Leave getDecryptCertificate(),return null");
			return null;
		}
		try {
			// The caller gets a new Certificate object and frees it, as updateKeyPairTime does.
			Certificate cert=new Certificate(hCert);
			logger.debug("Leave getDecryptCertificate(),hCert={}",new Long(hCert));

			if (cert != null) {
				cert.log(this.logger);
			}

			return cert;
		} catch (Exception e) {
			this.logger.warn("getDecryptCertificate() catch exception", e);
			logger.debug("Leave getDecryptCertificate(),return null");
			return null;
		} 
	}

	/**
	 *  是否包含ContentInfo
	 *<br>
	 * 描述：<br>
	 * 是否包含ContentInfo<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #setPwd
	 * @see #addDecryptCertificate
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return boolean  返回是否包含ContentInfo<br>
	 *<br>
	 * @see #decrypt
	 */
	
	public boolean isContentInfo() {
		logger.debug("Enter isContentInfo(),hEnvelopedData={}",
				new Long(this.hEnvelopedData));
		boolean ret= isContentInfo(this.hEnvelopedData);
		logger.debug("Leave isContentInfo(),return {}", new Boolean(ret));
		return ret;
	}

	private void updateKeyPairTime() {
		// With no pooled certificate added there is nothing to refresh, and the native lookup is
		// skipped.
		if (this.certList.size() == 0)
			return;

		Certificate signCert = null;
		
		signCert=this.getDecryptCertificate();
		if(signCert==null){
			return ;
		}
		
		// The encoding is copied before the certificate is freed, so the comparison below does not
		// read from the freed object.
		byte[] signCertEncode = signCert.derEncode().clone();
		signCert.free();
		signCert=null;

		for (int i = 0; i < this.certList.size(); i++) {
			Certificate cert = this.certList.get(i);
			byte[] certEncode = cert.derEncode();

			// Entries are matched by identical DER encoding. Each matching entry refreshes its key
			// pair's time.
			if (Arrays.equals(signCertEncode, certEncode)) {
				cert.keypair.updateTime();
			}
		}
	}
	
	/**
	 *  设置int类型属性
	 *<br>
	 * 描述：<br>
	 * 设置int类型属性<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #setPwd
	 * @see #addCertificate
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @param attrId 属性标识<br>
	 *如下表：
	 *<br>
	 * <pre>  <b>标识</b>            <b>描述</b></pre>
	 * <pre>ATTRIBUTE_ENC_ALGORITHM  加密算法</pre>
	 * <pre>ATTRIBUTE_HAS_CONTENT_INFO 是否有ContentInfo</pre>
	 * <pre>ATTRIBUTE_USE_SM2_Q7       使用SM2 Q7</pre>
	 * <pre>ATTRIBUTE_USE_RFC3278	          使用RFC3278填充数据</pre>
	 * <pre>ATTRIBUTE_USE_UKM	          使用UKM</pre>
	 * 
	 * @param value 属性值
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 */
	public void setIntegerAttribute(int attrId,int value) throws PkiException
	{
		logger.debug("Enter setIntegerAttribute(int atrrId,int value),atrrId={},value={}",new Integer(attrId),new Integer(value));
		setIntegerAttribute(this.hEnvelopedData,attrId,value);
		logger.debug("Leave setNoContentInfo(int atrrId,int value)");
	}
	
	/**
	 *  设置不解密
	 *<br>
	 * 描述：<br>
	 * 设置ATTRIBUTE_DONT_DECRYPT属性，使接收方不对加密的数据进行解密
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #getRecipientInfosEncode
	 *<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 */
	public void dontDecrypt() throws PkiException
	{
		logger.debug("Enter dontDecrypt()");
		// Same as setIntegerAttribute(ATTRIBUTE_DONT_DECRYPT, 1).
		setIntegerAttribute(this.hEnvelopedData,EnvelopedData.ATTRIBUTE_DONT_DECRYPT,1);
		logger.debug("Leave dontDecrypt()");
	}
	
	/**
	 *  提取RecipientInfos数据
	 *<br>
	 * 描述：<br>
	 * 提取RecipientInfos数据<br>
	 * 该函数用于提取RecipientInfos数据。<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return byte[]  RecipientInfos结构编码，如果提取失败，则返回null<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 */
	public byte[] getRecipientInfosEncode() throws PkiException
	{
		logger.debug("Enter getRecipientInfosEncode()");
		// Failure yields null rather than an exception, so callers must check the result.
		byte[] data = getRecipientInfosEncode(this.hEnvelopedData);
		if(data == null)
		{
			logger.debug("Leave dontDecrypt(),return null");
		}
		else
		{
			logger.debug("Leave dontDecrypt(),success");
		}
		return data;
	}
	
	/**
	 *  创建用于解密的EnvelopedData<br>
	 *<br>
	 * 描述：<br>
	 * 创建用于解密的EnvelopedData<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #getRecipientInfosEncode
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return EnvelopedData  
	 *           EnvelopedData对象<br>
	 *           如果创建失败，将返回null<br>
	 *<br>
	 */
	public static EnvelopedData newEnvelopedDataDecryptObject()
	{
		Logger logger=LoggerFactory.getLogger(EnvelopedData.class); 
		
		logger.debug("Enter newEnvelopedDataDecryptObject()");
		
		// Unlike the public constructor, a 0 handle gives null here rather than an exception.
		long hEnvelopedData=newEnvelopedDataDecryptHandle();
		
		if(hEnvelopedData==0L){
			logger.debug("Leave newEnvelopedDataDecryptObject() fail,newEnvelopedDataDecryptHandle return NULL");
			return null;
		}
		
		try {
			EnvelopedData envelopedData=new EnvelopedData(hEnvelopedData);
			logger.debug("Leave newEnvelopedDataDecryptObject() success,handle={}", new Long(hEnvelopedData));
		    return envelopedData;
		} catch (Exception e) {
			// If wrapping fails, the native handle is freed here so it is not leaked.
			EnvelopedData.freeEnvelopedData(hEnvelopedData);
			logger.debug("Leave newEnvelopedDataDecryptObject() fail,new EnvelopedData throw exception",e);
			return null;
		}
	}
	
	/**
	 *  解密后检查<br>
	 *<br>
	 * 描述：<br>
	 * 解密后检查<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #getRecipientInfosEncode
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return void
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 *<br>
	 */
	public void decryptPostCheck() throws PkiException
	{
		logger.debug("Enter decryptPostCheck()");
		decryptPostCheck(this.hEnvelopedData);
		logger.debug("Leave decryptPostCheck()");
	}

	/**
	 * 创建用于加密的EnvelopedData
	 *<br>
	 * 描述：<br>
	 * 创建用于加密的EnvelopedData<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #getRecipientInfosEncode
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return EnvelopedData <br>
	 *           EnvelopedData对象<br>
	 *           如果创建失败，将返回null<br>
	 *<br>
	 */
	public static EnvelopedData newEnvelopedDataEncryptObject()
	{
		Logger logger=LoggerFactory.getLogger(EnvelopedData.class); 
		
		logger.debug("Enter newEnvelopedDataEncryptObject()");
		
		long hEnvelopedData=newEnvelopedDataEncryptHandle();
		
		if(hEnvelopedData==0L){
			logger.debug("Leave newEnvelopedDataEncryptObject() fail,newEnvelopedDataEncryptHandle return NULL");
			return null;
		}
		
		try {
			EnvelopedData envelopedData=new EnvelopedData(hEnvelopedData);
			logger.debug("Leave newEnvelopedDataEncryptObject() success,handle={}", new Long(hEnvelopedData));
		    return envelopedData;
		} catch (Exception e) {
			// Same cleanup as in newEnvelopedDataDecryptObject.
			EnvelopedData.freeEnvelopedData(hEnvelopedData);
			logger.debug("Leave newEnvelopedDataEncryptObject() fail,new EnvelopedData throw exception",e);
			return null;
		}
	}

	/**
	 * 判断加密时是否使用了SubjectKeyIdentifier标识接收方<br>
	 *<br>
	 * 描述：<br>
	 * 判断加密时是否使用了SubjectKeyIdentifier标识接收方<br>
	 *<br>
	 *<br>
	 * @see #EnvelopedData
	 * @see #getRecipientInfosEncode
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @return boolean <br>
	 *           true-表示使用了SubjectKeyIdentifier<br>
	 *           false-表示未使用SubjectKeyIdentifier<br>
	 *<br>
	 */
	public static native boolean isUseSubjectKeyIdentifier();
	
	/**
	 * 设置用于解密会话密钥的证书<br>
	 *<br>
	 * 描述：<br>
	 * 设置用于解密会话密钥的证书<br>
	 *<br>
	 *<br>
	 * @param cert <br>
	 *           解密会话密钥的证书<br>
	 *<br>
	 * @see #EnvelopedData
	 *<br>
	 *<br>
	 * 备注：<br>
	 *<br>
	 *<br>
	 *<br>
	 *<br>
	 * @throws PkiException 当系统错误则抛出该异常
	 */
	public static void setDecryptCert(Certificate cert) throws PkiException
	{
		Logger logger=LoggerFactory.getLogger(EnvelopedData.class); 
		
		logger.debug("Enter setDecryptCert(Certificate cert)");
		
		// The certificate is only logged when debug logging is enabled.
		if(logger.isDebugEnabled() && cert != null){
			cert.log(logger);
		}
		
		// Static method: only the certificate handle is passed, never an EnvelopedData handle.
		EnvelopedData.setDecryptCert(cert.hCert);
		logger.debug("Leave setDecryptCert(Certificate cert)");
	}
		
}
