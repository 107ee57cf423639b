/*
 * Seals a message for the sample RSA certificate, which is loaded from its DER file. It then opens
 * the message with a key pair borrowed from the pool, whose certificate becomes the opener's
 * decryption certificate. The constructor argument is true for sealing and false for opening, and
 * each native object is freed after its last use.
 */
package net.belrerix.pki;

import org.junit.Test;

/**
 * The README's example: an envelope for the sample RSA certificate, opened with its key pair.
 */
public class ReadmeExample {
	@Test
	public void run() throws Exception {
		EnvelopedData sealer = new EnvelopedData(true);
		Certificate recipient = new Certificate(Sample.der("rsa", "crt"));
		sealer.addCertificate(recipient, false);
		byte[] envelope = sealer.encrypt("Hello, envelope".getBytes("UTF-8"));
		recipient.free();
		sealer.free();

		KeyPairPool pool = KeyPairPool.getInstance(11, "SAMPLE0001", 0, 1, "rsa", "123456");
		KeyPair keypair = pool.getKeyPair();
		Certificate cert = keypair.getCertificate();
		EnvelopedData opener = new EnvelopedData(false);
		opener.addDecryptCertificate(cert);
		System.out.println("clear text: " + new String(opener.decrypt(envelope), "UTF-8"));
		opener.free();
		cert.free();
		keypair.free();
		KeyPairPool.free(pool);
	}
}
