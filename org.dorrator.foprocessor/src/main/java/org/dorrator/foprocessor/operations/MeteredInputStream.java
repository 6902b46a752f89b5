package org.dorrator.foprocessor.operations;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports each read's byte count to the monitor, whose task ConversionOperation sizes in input
 * bytes.
 */
public class MeteredInputStream extends FilterInputStream {

	/**
	 * Bytes passed over through skip go straight to the wrapped stream and are not reported.
	 */
	private IProgressMonitor monitor;

	public MeteredInputStream(InputStream in, IProgressMonitor monitor) {
		super(in);
		this.monitor = monitor;
	}

	public int read() throws IOException {
		int b = super.read();
		if (b != -1)
			monitor.worked(1);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		// Only positive counts are reported, so -1 at end of stream and a zero-length read add no
		// work.
		if (count > 0)
			monitor.worked(count);
		return count;
	}
}
