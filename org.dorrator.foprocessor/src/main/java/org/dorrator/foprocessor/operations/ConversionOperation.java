/*
 * Renders a batch of render specifications with Apache FOP, one after another, on the thread that
 * calls run. Each input is read through a metering stream that advances the progress monitor. It
 * is then passed through an identity XSLT transform into FOP's SAX handler, which writes the
 * output file. After each job the parent folder is refreshed. Errors go to the listener and the
 * loop moves on to the next job, and onFinish is called once at the end. setInterrupted may be
 * called from another thread. It sets a volatile flag that is checked before each job and is also
 * passed to the stream being read.
 */
package org.dorrator.foprocessor.operations;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.dorrator.foprocessor.core.FileRenderSpecification;
import org.dorrator.io.util.InterruptableInputStream;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ConversionOperation {

	private Collection<FileRenderSpecification> conversions;
	private IProgressMonitor monitor;
	private Listener listener;
	/**
	 * Volatile, so a value set by another thread is seen by the loop in run.
	 */
	private volatile boolean interrupted = false;
	/**
	 * Holds the input stream of the job being rendered, so setInterrupted can stop a read already
	 * in progress.
	 */
	private volatile InterruptableInputStream iis;

	public ConversionOperation(Collection<FileRenderSpecification> conversions, IProgressMonitor monitor,
			Listener listener) {
		this.conversions = conversions;
		this.monitor = monitor;
		this.listener = listener;
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public void setInterrupted() {
		interrupted = true;
		if (iis != null)
			iis.setInterrupted(true);
	}

	/**
	 * Initialization uses a 3-unit task. The rendering task is then sized in input bytes, so
	 * metering ticks add up to the total. Input files that do not exist add nothing to the total.
	 */
	public void run() {
		monitor.beginTask("Initializing", 3);
		monitor.worked(1);
		long totalByteSize = 0;
		for (FileRenderSpecification spec : conversions) {
			File file = spec.getInputFile().getRawLocation().toFile();
			if (file.exists())
				totalByteSize += file.length();
		}
		monitor.worked(2);
		// The total is clamped to int range, e.g. 3,000,000,000 bytes becomes Integer.MAX_VALUE.
		monitor.beginTask("Rendering", totalByteSize > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) totalByteSize);

		Logger logger = Logger.getLogger("org.apache.fop");

		for (FileRenderSpecification spec : conversions) {
			// Checked only between jobs; onFinish is still called after breaking out.
			if (interrupted)
				break;
			long startTime = System.nanoTime();
			IPath inputPath = spec.getInputFile().getRawLocation();
			IPath outputPath = spec.getOutputPath();

			// Each job gets a fresh FopFactory and user agent.
			FopFactory fopFactory = FopFactory.newInstance();
			FOUserAgent userAgent = fopFactory.newFOUserAgent();
			userAgent.setOutputFile(outputPath.toFile());
			if (inputPath != null) {
				// Sets the input's folder as FOP's base URL, so relative references in the
				// document resolve beside it.
				userAgent.setBaseURL(inputPath.removeLastSegments(1).toFile().toURI().toString());
			}
			OutputStream out = null;
			InputStream in = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(outputPath.toFile()));
				Fop driver = fopFactory.newFop(spec.getMimeType(), userAgent, out);
				// Get a new instance of a transformer
				TransformerFactory factory = TransformerFactory.newInstance();
				// A transformer made with no stylesheet is an identity transform: it passes the
				// input unchanged to FOP's handler.
				Transformer transformer = factory.newTransformer();
				// The metering wrapper advances the monitor as bytes are read. The interruptable
				// wrapper is kept in a field so setInterrupted can reach it, and takes an interrupt
				// that came before it was made.
				iis = new InterruptableInputStream(new MeteredInputStream(spec.getInputFile().getContents(), monitor));
				iis.setInterrupted(interrupted);
				in = iis;
				Source src = new StreamSource(iis);
				Result res = new SAXResult(driver.getDefaultHandler());
				monitor.subTask(outputPath.lastSegment());
				logger.info("Beginning render for " + outputPath.lastSegment());
				transformer.transform(src, res);
				driver.getResults();
			} catch (Exception e) {
				// Reported with a null message; the loop still goes on to the next job.
				listener.onError(null, e);
			} finally {
				try {
					// The nested finally closes the input even when closing the output throws.
					try {
						if (out != null)
							out.close();
					} finally {
						if (in != null)
							in.close();
					}
				} catch (IOException e) {
					listener.onError(null, e);
				}
				try {
					// Refreshes the parent folder so the workspace sees the new output file; a
					// refresh failure is only reported.
					spec.getInputFile().getParent().refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
				} catch (CoreException e) {
					listener.onError(null, e);
				}
				logger.info("Parsing of document complete, stopping renderer");
				long endTime = System.nanoTime();
				NumberFormat numberFormat = NumberFormat.getIntegerInstance();
				logger.info("Total time used: " + numberFormat.format(endTime - startTime) + "ns");
			}
		}
		// Runs after every job, including after an interrupt or errors.
		monitor.done();
		listener.onFinish();
	}

	public static interface Listener {
		void onFinish();

		void onError(String message, Throwable e);
	}
}
