/*
 * Checks that bytes written to a MemoryOutputStream come back from the MemoryInputStream it hands
 * out, through single-byte reads, offset reads, skip and end of stream. It also checks that a
 * MemoryInputStream built from another MemoryInputStream copies all its bytes while the source
 * still reports them all as available.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MemoryStreamTest {
	@Test
	public void bytesWrittenComeBackThroughEveryReadCall() throws Exception {
		MemoryOutputStream out = new MemoryOutputStream();
		out.write(0xFF);
		// Offset 1 skips the leading 9, so bytes 1 to 6 follow the 0xFF and the stream holds seven
		// bytes.
		out.write(new byte[] { 9, 1, 2, 3, 4, 5, 6 }, 1, 6);
		MemoryInputStream in = out.toInputStream();
		assertEquals(7, in.available());
		assertEquals(0xFF, in.read());
		byte[] two = new byte[4];
		// The two bytes land in slots 1 and 2, and both ends of the array stay zero.
		assertEquals(2, in.read(two, 1, 2));
		assertArrayEquals(new byte[] { 0, 1, 2, 0 }, two);
		// Skipping 3 and 4 leaves only 5 and 6, so the next read asks for four bytes and gets 2.
		assertEquals(2, in.skip(2));
		assertEquals(2, in.read(two, 0, 4));
		assertEquals(5, two[0]);
		assertEquals(6, two[1]);
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(two, 0, 4));
		// At the end of the stream, read gives -1 and skip gives 0 rather than throwing.
		assertEquals(0, in.skip(3));
		in.close();
	}

	@Test
	public void inputStreamCopiesAnOrdinaryStream() throws Exception {
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		MemoryInputStream in = new MemoryInputStream(new ByteArrayInputStream(data));
		MemoryInputStream copy = new MemoryInputStream(in);
		byte[] back = new byte[data.length];
		int n = 0;
		// A read may return fewer bytes than asked for, so the loop keeps reading until the array
		// is full.
		while (n < back.length) {
			n += copy.read(back, n, back.length - n);
		}
		assertArrayEquals(data, back);
		assertEquals(data.length, in.available());
		copy.free();
		in.free();
	}
}
