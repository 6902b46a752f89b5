package org.dorrator.io.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that another thread can stop: once interrupted, every read fails with an
 * IOException, so whatever is parsing the stream gives up.
 */
public class InterruptableInputStream extends FilterInputStream {

	/**
	 * Volatile so a flag set by another thread is seen by the thread doing the reads.
	 */
	private volatile boolean interrupted = false;

	public InterruptableInputStream(InputStream in) {
		super(in);
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	public int read() throws IOException {
		checkInterrupted();
		return super.read();
	}

	/**
	 * FilterInputStream.read(byte[]) delegates here, so it is checked as well.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		checkInterrupted();
		return super.read(b, off, len);
	}

	private void checkInterrupted() throws IOException {
		if (interrupted)
			throw new IOException("Rendering interrupted");
	}
}
