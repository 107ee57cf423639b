package net.belrerix.pki;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * The sample device in stubs/devices, which the test configuration points BELRERIX_DEVICE_DIR at.
 */
final class Sample {
	static final int TYPE = 11;
	static final String SN = "SAMPLE0001";
	static final String PIN = "123456";
	static final int KEYPAIR_TYPE = 1;

	/**
	 * The DER inside a PEM file of the sample key pair label: extension "crt" or "key".
	 */
	static byte[] der(String label, String extension) throws Exception {
		String pem = new String(Files.readAllBytes(Paths.get(System.getenv("BELRERIX_DEVICE_DIR"), "" + TYPE, SN,
				"" + KEYPAIR_TYPE, label + "." + extension)), "US-ASCII");
		return Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
	}
}
