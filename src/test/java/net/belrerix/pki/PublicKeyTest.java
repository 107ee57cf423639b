/*
 * Checks PublicKey against the sample certificates in the device directory. The cases are an RSA
 * key built from its modulus and exponent, EC and SM2 keys imported through the pseudo device, the
 * SM2 Z value, and RSA encryption. Each expected value is worked out on its own with Bouncy Castle
 * or the JDK and then compared with what PublicKey reports.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class PublicKeyTest {
	/**
	 * Parses the sample certificate's DER with Bouncy Castle; its SubjectPublicKeyInfo is the
	 * reference for every key test.
	 */
	private static SubjectPublicKeyInfo spki(String label) throws Exception {
		return org.bouncycastle.asn1.x509.Certificate.getInstance(Sample.der(label, "crt")).getSubjectPublicKeyInfo();
	}

	private static PublicKey sampleRSA() throws Exception {
		RSAPublicKey rsa = RSAPublicKey.getInstance(spki("rsa").parsePublicKey());
		return PublicKey.getRSAPublicKey(rsa.getModulus(), rsa.getPublicExponent());
	}

	@Test
	public void rsaKeyFromItsNumbers() throws Exception {
		PublicKey key = sampleRSA();
		// Fields are read from the clone only after the original is freed, so the clone must not
		// depend on it.
		PublicKey clone = (PublicKey) key.clone();
		key.free();
		assertEquals(2048, clone.getBits());
		assertEquals(1, clone.getAlgorithm());
		assertEquals(RSAPublicKey.getInstance(spki("rsa").parsePublicKey()).getModulus(), clone.getModulus());
		assertEquals(BigInteger.valueOf(65537), clone.getPublicExponent());
		// encode() must produce the same SubjectPublicKeyInfo DER that the certificate holds.
		assertArrayEquals(spki("rsa").getEncoded(), clone.encode());
		clone.free();
	}

	@Test
	public void ecAndSm2KeysThroughThePseudoDevice() throws Exception {
		Device device = Device.getPseudoDevice();
		PublicKey ec = device.importPublicKey(spki("ec").getEncoded());
		PublicKey sm2 = device.importPublicKey(spki("sm2").getEncoded());
		device.free();
		// The key bit string is an uncompressed point: one prefix byte followed by 32-byte X and
		// Y, so X is bytes 1 to 32 and Y is bytes 33 to 64.
		byte[] point = spki("ec").getPublicKeyData().getBytes();
		assertEquals(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), ec.getX());
		assertEquals(new BigInteger(1, Arrays.copyOfRange(point, 33, 65)), ec.getY());
		// getECCCurve reports 1 for the sample EC key and 7 for the SM2 key.
		assertEquals(1, ec.getECCCurve());
		assertEquals(7, sm2.getECCCurve());
		assertFalse(ec.isSM2());
		assertTrue(sm2.isSM2());

		// Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)
		X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// ENTL is the length of the ID in bits as two big-endian bytes: 16 ASCII bytes times 8
		// gives 128, which is 0x00 0x80.
		z.write(new byte[] { 0, (byte) 128 });
		z.write("1234567812345678".getBytes("US-ASCII"));
		for (BigInteger n : new BigInteger[] { curve.getCurve().getA().toBigInteger(),
				curve.getCurve().getB().toBigInteger(), curve.getG().getAffineXCoord().toBigInteger(),
				curve.getG().getAffineYCoord().toBigInteger(), sm2.getX(), sm2.getY() }) {
			// Each value is left-padded to 32 bytes so that every field has the fixed width of the
			// 256-bit curve.
			z.write(BigIntegers.asUnsignedByteArray(32, n));
		}
		SM3Digest sm3 = new SM3Digest();
		sm3.update(z.toByteArray(), 0, z.size());
		byte[] expected = new byte[32];
		sm3.doFinal(expected, 0);
		// ComputeSM2Z(7) must equal the hand-built digest, and the same call on the plain EC key
		// must raise PkiException.
		assertArrayEquals(expected, sm2.ComputeSM2Z(7));
		PoolTest.expectFailure(() -> ec.ComputeSM2Z(7));
		ec.free();
		sm2.free();
	}

	@Test
	public void rsaEncryptionOpensWithThePrivateKey() throws Exception {
		PublicKey key = sampleRSA();
		// The JDK opens this ciphertext with RSA/ECB/PKCS1Padding and the sample private key,
		// which shows that mode 1 gives PKCS #1 v1.5 encryption.
		byte[] cipher = key.encrypt(1, "clear text".getBytes("UTF-8"));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE,
				KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Sample.der("rsa", "key"))));
		assertEquals("clear text", new String(rsa.doFinal(cipher), "UTF-8"));
		// Mode 4 is refused for this RSA key.
		PoolTest.expectFailure(() -> key.encrypt(4, new byte[1]));
		key.free();
	}
}
