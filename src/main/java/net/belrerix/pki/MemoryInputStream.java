/*
 * Wraps a native buffer handle as an InputStream. Each constructor fills a buffer of its own, by
 * duplicating another handle, wrapping raw data or draining a stream. Reads, skip and available
 * then go through Util against that handle until free or close releases it and sets it to zero.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

/**
 * 封装了一个内存流，实现{@link InputStream}抽象类，不用时必须调用{@link #free()}释放资源
 */
public class MemoryInputStream extends InputStream implements Freeable {
	private long buffer = 0;

	/**
	 * 将buffer中的数据拷贝到内存流中
	 * @param buffer 内存缓冲区
	 * @throws PkiException
	 */
	public MemoryInputStream(long buffer) throws PkiException {
		this.buffer = Util.dupBuffer(buffer);
		if (this.buffer == 0) {
			throw new PkiException("dupBuffer fail");
		}
	}

	MemoryInputStream(long data, int length) throws PkiException {
		buffer = Util.createBuffer(data, length);
		if (buffer == 0) {
			throw new PkiException("create buffer fail");
		}
	}

	/**
	 * 将stream中数据取出到内存流中
	 * @param stream 输入流
	 * @throws PkiException
	 * @throws IOException
	 */
	public MemoryInputStream(InputStream stream) throws PkiException, IOException {
		// Another MemoryInputStream is duplicated by its handle rather than drained with read, so
		// the source stream is not consumed.
		if (stream instanceof MemoryInputStream) {
			MemoryInputStream mem = (MemoryInputStream) stream;
			this.buffer = Util.dupBuffer(mem.buffer());
			if (this.buffer == 0) {
				throw new PkiException("dupBuffer fail");
			}
			return;
		}
		byte[] data = new byte[8192];
		buffer = Util.newBuffer();
		if (buffer == 0) {
			throw new PkiException("alloc buffer fail");
		}
		// On a failed read or write the half-filled buffer is freed before rethrowing; a normal
		// end of stream (read returns -1) keeps it.
		try {
			while (true) {
				int len = stream.read(data);
				if (len == -1) {
					return;
				}
				Util.writeDataToBuffer(buffer, data, 0, len);
			}
		} catch (PkiException e) {
			Util.freeBuffer(buffer);
			throw e;
		} catch (IOException e) {
			Util.freeBuffer(buffer);
			throw e;
		}
	}

	@Override
	public void free() {
		if (buffer != 0) {
			Util.freeBuffer(buffer);
			buffer = 0;
		}
	}

	@Override
	public int read() throws IOException {
		byte[] data = new byte[1];

		int len = Util.readDataFromBuffer(buffer, data, 0, 1);
		if (len == -1) {
			return -1;
		}

		return data[0] & 0xff;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}

		return Util.readDataFromBuffer(buffer, b, off, len);
	}

	@Override
	public void close() throws IOException {
		free();
	}

	@Override
	public int available() throws IOException {
		return Util.getAvailableLengthFromBuffer(buffer);
	}

	@Override
	public long skip(long n) throws IOException {
		if (n == 0) {
			return 0;
		}
		// Counts of Integer.MAX_VALUE and above, or Integer.MIN_VALUE and below, skip nothing and
		// return 0, since the native call takes an int; other negative counts are passed through.
		if (n >= Integer.MAX_VALUE) {
			return 0;
		}
		if (n <= Integer.MIN_VALUE) {
			return 0;
		}
		return Util.skipLengthFromBuffer(buffer, (int) n);
	}

	/**
	 * 返回内部缓冲区
	 * @return 返回内部缓冲区
	 */
	public long buffer() {
		return buffer;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
