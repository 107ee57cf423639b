/*
 * Tests DevicePool and KeyPairPool against the sample device. Each pool lends at most a set number
 * of objects, and a timed borrow gives null when none is free. A freed object is lent again unless
 * its live time has run out. System properties named prefix + setting + "." + device type set min,
 * max and live time, and the @After hook clears them so that every test starts from the defaults.
 * A wrong PIN, an unknown serial or a label with no key pair must raise PkiException.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class PoolTest {
	/**
	 * Full key example: net.belrerix.pki.devicepool.max.11 for the sample type 11.
	 */
	private static final String PROPERTY = "net.belrerix.pki.devicepool.";

	@After
	public void clearProperties() {
		System.clearProperty(PROPERTY + "min." + Sample.TYPE);
		System.clearProperty(PROPERTY + "max." + Sample.TYPE);
		System.clearProperty(PROPERTY + "livetime." + Sample.TYPE);
		System.clearProperty("net.belrerix.pki.keypairpool.max." + Sample.TYPE);
	}

	@Test
	public void devicePoolLendsAtMostMaxDevices() throws Exception {
		System.setProperty(PROPERTY + "max." + Sample.TYPE, "2");
		DevicePool pool = DevicePool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.PIN);
		try {
			// Asking again with the same type, serial and PIN gives the same pool, even though the
			// third argument differs.
			assertSame(pool, DevicePool.getInstance(Sample.TYPE, Sample.SN, 1, Sample.PIN));
			Device first = pool.getDevice();
			Device second = pool.getDevice(100);
			assertNotNull(second);
			// With max 2 and both devices out, the timed borrow waits 100 and returns null instead
			// of blocking.
			assertNull(pool.getDevice(100));
			second.free();
			// Freeing a device returns it to the pool, and the next borrow gets that same object
			// back.
			assertSame(second, pool.getDevice(100));
			first.free();
			second.free();
		} finally {
			DevicePool.free(pool);
		}
	}

	@Test
	public void devicePoolPropertiesSetMinAndLiveTime() throws Exception {
		// min above max raises max, and a live time of 0 opens the device anew on each borrow
		System.setProperty(PROPERTY + "min." + Sample.TYPE, "3");
		System.setProperty(PROPERTY + "max." + Sample.TYPE, "1");
		System.setProperty(PROPERTY + "livetime." + Sample.TYPE, "0");
		DevicePool pool = DevicePool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.PIN);
		// Three borrows succeed and the fourth times out, which matches the raised max of 3.
		Device[] devices = { pool.getDevice(100), pool.getDevice(100), pool.getDevice(100) };
		assertNull(pool.getDevice(100));
		for (Device device : devices) {
			device.free();
		}
		// With live time 0, none of the three freed devices is lent again, so this borrow gets a
		// new object.
		Device again = pool.getDevice();
		for (Device device : devices) {
			assertNotSame(device, again);
		}
		again.free();
		DevicePool.free(pool);
		// a negative live time keeps the device
		System.setProperty(PROPERTY + "livetime." + Sample.TYPE, "-1");
		System.setProperty(PROPERTY + "min." + Sample.TYPE, "1");
		pool = DevicePool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.PIN);
		again = pool.getDevice();
		again.free();
		assertSame(again, pool.getDevice());
		again.free();
		DevicePool.free(pool);
	}

	@Test
	public void poolsRefuseWrongPasswordsAndMissingKeyPairs() throws Exception {
		expectFailure(() -> DevicePool.getInstance(Sample.TYPE, Sample.SN, 0, "654321"));
		expectFailure(() -> DevicePool.getInstance(Sample.TYPE, "NOSUCHSN", 0, Sample.PIN));
		// Key pair pools check the PIN as well, and on the sample device the label "none" has no
		// key pair.
		expectFailure(() -> KeyPairPool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.KEYPAIR_TYPE, "rsa", "654321"));
		expectFailure(() -> KeyPairPool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.KEYPAIR_TYPE, "none", Sample.PIN));
	}

	@Test
	public void keyPairPoolLendsKeyPairsWithTheirCertificate() throws Exception {
		System.setProperty("net.belrerix.pki.keypairpool.max." + Sample.TYPE, "1");
		KeyPairPool pool = KeyPairPool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.KEYPAIR_TYPE, "rsa", Sample.PIN);
		try {
			assertSame(pool, KeyPairPool.getInstance(Sample.TYPE, Sample.SN, 0, Sample.KEYPAIR_TYPE, "rsa", Sample.PIN));
			KeyPair keypair = pool.getKeyPair();
			Certificate cert = keypair.getCertificate();
			assertArrayEquals(Sample.der("rsa", "crt"), cert.derEncode());
			cert.free();
			keypair.free();
			// With max 1 the freed key pair comes back, and while it is out a second timed borrow
			// gets null.
			assertSame(keypair, pool.getKeyPair(100));
			assertNull(pool.getKeyPair(100));
			keypair.free();
		} finally {
			KeyPairPool.free(pool);
		}
	}

	/**
	 * Lets a lambda that returns a value and throws checked exceptions be passed to expectFailure.
	 */
	interface Call {
		Object run() throws Exception;
	}

	/**
	 * Fails the test unless the call throws PkiException; any other exception propagates to JUnit
	 * and fails it too.
	 */
	static void expectFailure(Call call) throws Exception {
		try {
			call.run();
			fail("no PkiException");
		} catch (PkiException expected) {
		}
	}
}
