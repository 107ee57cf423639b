/*
 * Collects written bytes in a native buffer handle. Single bytes go through the array write, and
 * write failures surface as IOException. toInputStream hands the data to a new MemoryInputStream
 * copy, then frees this buffer and sets the handle to zero.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 封装了一个内存流，实现{@link OutputStream}抽象类，所有写入流的数据都在内存中，不用后必须调用{@link #free()}释放资源<br>
 * 可以调用{@link #toInputStream()}转换为{@link MemoryInputStream MemoryInputStream}
 */
public class MemoryOutputStream extends OutputStream implements Freeable {
	private long buffer = 0;

	/**
	 * Adopts the given handle as is, with no allocation or zero check, so a later free releases
	 * that handle.
	 */
	MemoryOutputStream(long buffer) throws PkiException {
		this.buffer = buffer;
	}

	/**
	 * 构造一个内存流
	 * @throws PkiException
	 */
	public MemoryOutputStream() throws PkiException {
		buffer = Util.newBuffer();
		if (buffer == 0) {
			throw new PkiException("new buffer fail");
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
	public void write(byte b[], int off, int len) throws IOException {
		try {
			Util.writeDataToBuffer(buffer, b, off, len);
		} catch (PkiException e) {
			throw new IOException("writeDataToBuffer fail");
		}
	}

	@Override
	public void write(int b) throws IOException {
		byte[] data = new byte[1];
		data[0] = (byte) b;
		write(data, 0, 1);
	}

	/**
	 * Nothing is buffered on the Java side, so there is nothing to flush.
	 */
	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IOException {
		free();
	}

	/**
	 * 返回内部缓冲区
	 * @return 返回内部缓冲区
	 */
	public long buffer() {
		return buffer;
	}

	/**
	 * 返回一个独立的{@link MemoryInputStream MemoryInputStream}，本内存流的缓冲区随之释放
	 */
	public MemoryInputStream toInputStream() throws PkiException {
		MemoryInputStream stream = new MemoryInputStream(buffer);
		Util.freeBuffer(buffer);
		buffer = 0;
		return stream;
	}
}
