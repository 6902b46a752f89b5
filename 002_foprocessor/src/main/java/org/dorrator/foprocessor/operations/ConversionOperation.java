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

    public interface Listener {
	public void onFinish();

	public void onError(String msg, Throwable err);
    }

    private Collection<FileRenderSpecification> conversions;
    private IProgressMonitor monitor;
    private Listener listener;

    private volatile boolean interrupted = false;

    private InterruptableInputStream iis;

    public ConversionOperation(Collection<FileRenderSpecification> conversions,
	    IProgressMonitor monitor, Listener listener) {
	this.conversions = conversions;
	this.monitor = monitor;
	this.listener = listener;
    }

    public void setProgressMonitor(IProgressMonitor monitor) {
	this.monitor = monitor;
    }

    /**
     * Sets the flag first, then interrupts the current stream if one exists, so a file not yet
     * started is skipped and a running one is stopped.
     */
    public void setInterrupted() {
	interrupted = true;
	if (iis != null) {
	    iis.setInterrupted(true);
	}
    }

    public void run() {

	monitor.beginTask("Initializing", 3);
	monitor.worked(1);

	long totalByteSize = 0;
	for (FileRenderSpecification spec : conversions) {
	    // Missing input files add nothing to the total but are still attempted below.
	    File file = spec.getInputFile().getRawLocation().toFile();
	    if (file.exists()) {
		totalByteSize += file.length();
	    }
	}

	monitor.worked(2);
	// Restarts the monitor with byte counts as units so the metered stream can report bytes read;
	// totals above Integer.MAX_VALUE are clamped, so progress may saturate early on huge inputs.
	monitor.beginTask("Rendering",
		totalByteSize > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) totalByteSize);

	Logger logger = Logger.getLogger("org.apache.fop");

	for (FileRenderSpecification spec : conversions) {

	    // Checked only between files; a render in progress is stopped through the interruptable
	    // stream instead.
	    if (interrupted)
		break;

	    long startTime = System.nanoTime();

	    IPath inputPath = spec.getInputFile().getRawLocation();
	    IPath outputPath = spec.getOutputPath();

	    // A fresh factory per file keeps settings from leaking between renders.
	    FopFactory fopFactory = FopFactory.newInstance();

	    FOUserAgent userAgent = fopFactory.newFOUserAgent();
	    userAgent.setOutputFile(outputPath.toFile());
	    if (inputPath != null) {
		// Base URL is the input's folder, so relative references in the document resolve beside
		// it.
		userAgent.setBaseURL(inputPath.removeLastSegments(1).toFile().toURI().toString());
	    }

	    OutputStream out = null;
	    InputStream in = null;
	    File file = outputPath.toFile();

	    try {
		out = new BufferedOutputStream(new FileOutputStream(file));

		Fop driver = fopFactory.newFop(spec.getMimeType(), userAgent, out);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer(); // identity
								    // transformer

		iis = new InterruptableInputStream(new MeteredInputStream(spec.getInputFile()
			.getContents(), monitor));

		Source src = new StreamSource(iis);
		Result res = new SAXResult(driver.getDefaultHandler());

		monitor.subTask(outputPath.lastSegment());

		logger.info("Beginning render for " + outputPath.lastSegment());

		// Identity transform feeds the raw FO document into FOP's SAX handler, which writes the
		// output.
		transformer.transform(src, res);

		driver.getResults();

	    } catch (Exception e) {
		// Errors are reported per file and the loop goes on with the next spec.
		listener.onError(null, e);
	    } finally {
		try {
		    if (out != null)
			out.close();
		    if (in != null)
			in.close();

		} catch (IOException e) {
		    listener.onError(null, e);
		}
		try {
		    // Refreshes the parent folder so the workspace notices the new output file, even after
		    // a failure.
		    spec.getInputFile().getParent().refreshLocal(IResource.DEPTH_ONE,
			    new NullProgressMonitor());
		} catch (CoreException e) {
		    listener.onError(null, e);
		}

		logger.info("Parsing of document complete, stopping renderer");

		long endTime = System.nanoTime();

		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		logger.info("Total time used: " + numberFormat.format(endTime - startTime) + "ns");
	    }
	}

	monitor.done();

	// Called once after the loop, whether the run finished, failed or was interrupted.
	listener.onFinish();
    }
}
