/*
 * Exercises EnvelopedData end to end against the sample device, covering these cases. Envelopes
 * sealed to certificate recipients are opened with pooled key pairs. One-shot, chunked and
 * streamed processing are compared. Password and symmetric-key envelopes are tested, along with
 * decryption through a device, a store or the static certificate, and the recipient-info-only
 * mode. Pools for the labels rsa and ec are made once per class and freed at the end.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EnvelopedDataTest {
	/**
	 * The 5000 bytes are filled with (byte)(i*7), so index 40 holds 280 mod 256 = 24.
	 */
	private static final byte[] CLEAR = new byte[5000];
	private static KeyPairPool rsaPool, ecPool;

	@BeforeClass
	public static void pools() throws Exception {
		for (int i = 0; i < CLEAR.length; i++) {
			CLEAR[i] = (byte) (i * 7);
		}
		rsaPool = KeyPairPool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.KEYPAIR_TYPE, "rsa", Sample.PIN);
		ecPool = KeyPairPool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.KEYPAIR_TYPE, "ec", Sample.PIN);
	}

	@AfterClass
	public static void freePools() {
		KeyPairPool.free(rsaPool);
		KeyPairPool.free(ecPool);
	}

	/**
	 * Seals CLEAR with AES-256-CBC to both sample certificates, naming each recipient by subject
	 * key identifier when useKeyId is true.
	 */
	private static byte[] seal(boolean useKeyId) throws Exception {
		EnvelopedData env = new EnvelopedData(true);
		env.setEncryptAlgorithm(EnvelopedData.AES256CBC);
		for (String label : new String[] { "rsa", "ec" }) {
			Certificate cert = new Certificate(Sample.der(label, "crt"));
			env.addCertificate(cert, useKeyId);
			cert.free();
		}
		byte[] sealed = env.encrypt(CLEAR);
		env.free();
		return sealed;
	}

	/** Opens with the key pair of pool, checking getDecryptCertificate. */
	private static void open(byte[] sealed, KeyPairPool pool, String label) throws Exception {
		KeyPair keypair = pool.getKeyPair();
		Certificate cert = keypair.getCertificate();
		EnvelopedData env = new EnvelopedData(false);
		// KeyPair.free hands a pooled key pair back to its pool, and this finally does so even
		// when an assertion fails.
		try {
			env.addDecryptCertificate(cert);
			assertArrayEquals(CLEAR, env.decrypt(sealed));
			// The envelope reports which recipient certificate opened it, and its DER must equal
			// the sample file for this label.
			Certificate by = env.getDecryptCertificate();
			assertArrayEquals(Sample.der(label, "crt"), by.derEncode());
			by.free();
		} finally {
			env.free();
			cert.free();
			keypair.free();
		}
	}

	@Test
	public void certificateRecipientsOpenWithTheirKeyPairs() throws Exception {
		for (boolean useKeyId : new boolean[] { false, true }) {
			byte[] sealed = seal(useKeyId);
			open(sealed, rsaPool, "rsa");
			// The static flag is expected to match how the sealed envelope named its recipients.
			assertEquals(useKeyId, EnvelopedData.isUseSubjectKeyIdentifier());
			open(sealed, ecPool, "ec");
			assertEquals(useKeyId, EnvelopedData.isUseSubjectKeyIdentifier());
		}
		// An envelope sealed to the rsa certificate alone must not open with the ec key pair.
		EnvelopedData env = new EnvelopedData(true);
		Certificate cert = new Certificate(Sample.der("rsa", "crt"));
		env.addCertificate(cert, false);
		byte[] sealed = env.encrypt(CLEAR);
		env.free();
		cert.free();
		PoolTest.expectFailure(() -> {
			open(sealed, ecPool, "ec");
			return null;
		});
	}

	@Test
	public void chunksAndStreamsGiveTheOneShotResult() throws Exception {
		EnvelopedData env = new EnvelopedData(true);
		env.setPwd("secret");
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		// The init, update and final outputs, concatenated, form one envelope; the clear text is
		// split at byte 1000.
		sealed.write(env.encryptInit());
		sealed.write(env.encryptUpdate(CLEAR, 0, 1000));
		sealed.write(env.encryptUpdate(CLEAR, 1000, CLEAR.length - 1000));
		sealed.write(env.encryptFinal());
		byte[] streamed = readAll(env.encryptToStream(new ByteArrayInputStream(CLEAR)));
		env.free();

		EnvelopedData dec = new EnvelopedData(false);
		dec.setPwd("secret");
		assertArrayEquals(CLEAR, dec.decrypt(streamed));
		byte[] data = sealed.toByteArray();
		dec.decryptInit();
		ByteArrayOutputStream clear = new ByteArrayOutputStream();
		// The sealed bytes are fed in 700-byte slices; a 5062-byte envelope, for example, would
		// give seven full slices and one of 162 bytes.
		for (int i = 0; i < data.length; i += 700) {
			clear.write(dec.decryptUpdate(data, i, Math.min(700, data.length - i)));
		}
		dec.decryptFinal();
		assertArrayEquals(CLEAR, clear.toByteArray());
		// Reinitialising and feeding only the first 100 bytes leaves the envelope truncated, so
		// decryptFinal must fail.
		dec.decryptInit();
		dec.decryptUpdate(data, 0, 100);
		PoolTest.expectFailure(() -> {
			dec.decryptFinal();
			return null;
		});
		dec.free();
	}

	@Test
	public void passwordAndKeyEnvelopesOpenWithTheSameSecretOnly() throws Exception {
		byte[] key = new byte[16];
		for (boolean contentInfo : new boolean[] { true, false }) {
			EnvelopedData env = new EnvelopedData(true);
			env.setPwd("secret");
			// With both a password and a key set, one envelope is sealed, and this loop shows that
			// either secret opens it.
			env.setKey(key);
			env.setIntegerAttribute(EnvelopedData.ATTRIBUTE_HAS_CONTENT_INFO, contentInfo ? 1 : 0);
			byte[] sealed = env.encrypt(CLEAR);
			env.free();
			// Secret 0 is the right password, 1 a wrong one, 2 the right key and 3 a different
			// key; even values must decrypt and odd ones must throw PkiException.
			for (int secret = 0; secret < 4; secret++) {
				EnvelopedData dec = new EnvelopedData(false);
				if (secret < 2) {
					dec.setPwd(secret == 0 ? "secret" : "other");
				} else {
					dec.setKey(secret == 2 ? key : new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
				}
				try {
					assertArrayEquals(CLEAR, dec.decrypt(sealed));
					assertEquals(contentInfo, dec.isContentInfo());
					// An assertion failure here is an Error, not a PkiException, so the catch
					// below cannot hide a wrong success.
					assertTrue(secret % 2 == 0);
				} catch (PkiException e) {
					assertTrue(secret % 2 == 1);
				}
				dec.free();
			}
		}
	}

	@Test
	public void devicesStoresAndTheStaticCertificateDecrypt() throws Exception {
		byte[] sealed = seal(false);
		// The property limits this device type's pool to one device and is cleared once
		// getInstance has built the pool.
		System.setProperty("net.belrerix.pki.devicepool.max." + Sample.TYPE, "1");
		DevicePool devices = DevicePool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.PIN);
		System.clearProperty("net.belrerix.pki.devicepool.max." + Sample.TYPE);
		Device device = devices.getDevice();
		EnvelopedData env = new EnvelopedData(false);
		env.setDevice(device);
		// After the caller frees its handle, the envelope still holds the pool's only device, as
		// the null from getDevice(100) shows until env.free.
		device.free();
		assertArrayEquals(CLEAR, env.decrypt(sealed));
		assertNull(devices.getDevice(100));
		env.free();
		device = devices.getDevice(100);
		assertNotNull(device);
		device.free();
		DevicePool.free(devices);

		KeyPair keypair = ecPool.getKeyPair();
		Certificate cert = keypair.getCertificate();
		// A store holding the ec certificate, which is bound to its key pair, is enough to decrypt
		// through addStore.
		CertStore store = new CertStore();
		store.addCertificate(cert);
		env = new EnvelopedData(false);
		env.addStore(store);
		assertArrayEquals(CLEAR, env.decrypt(sealed));
		env.free();
		store.free();

		EnvelopedData.setDecryptCert(cert);
		env = EnvelopedData.newEnvelopedDataDecryptObject();
		assertArrayEquals(CLEAR, env.decrypt(sealed));
		env.free();
		cert.free();
		keypair.free();
	}

	@Test
	public void dontDecryptKeepsRecipientInfosOnly() throws Exception {
		byte[] sealed = seal(false);
		EnvelopedData env = new EnvelopedData(false);
		// With dontDecrypt, decrypt returns null but still keeps the recipient infos, a DER SET
		// whose tag byte is 0x31.
		env.dontDecrypt();
		assertNull(env.decrypt(sealed));
		byte[] recipientInfos = env.getRecipientInfosEncode();
		assertEquals(0x31, recipientInfos[0]);
		// decryptPostCheck must fail after dontDecrypt, but passes after a real decryption, which
		// gives the same recipient infos.
		PoolTest.expectFailure(() -> {
			env.decryptPostCheck();
			return null;
		});
		env.free();
		KeyPair keypair = rsaPool.getKeyPair();
		Certificate cert = keypair.getCertificate();
		EnvelopedData dec = new EnvelopedData(false);
		dec.addDecryptCertificate(cert);
		dec.decrypt(sealed);
		dec.decryptPostCheck();
		assertArrayEquals(recipientInfos, dec.getRecipientInfosEncode());
		dec.free();
		cert.free();
		keypair.free();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		// Reads up to 1000 bytes at a time until read returns -1.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
