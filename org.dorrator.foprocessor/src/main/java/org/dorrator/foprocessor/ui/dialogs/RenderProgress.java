/*
 * A modal dialog that renders a list of files and shows progress plus the FOP log output in a
 * colored console. When the dialog is opened, createContents releases a latch that beginRendering
 * waits on. beginRendering then hooks a log handler onto the "org.apache.fop" logger and starts a
 * ConversionOperation in a forked ModalContext, with this dialog as its listener. All widget
 * updates from worker threads go through asyncExec: console text through append, and the progress
 * bar and caption through the inner ProgressMonitor. onFinish enables OK, okPressed saves the
 * auto-build choice for each input file, and close removes the log handler.
 */
package org.dorrator.foprocessor.ui.dialogs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.dorrator.foprocessor.FoProcessorPlugin;
import org.dorrator.foprocessor.core.FileRenderSpecification;
import org.dorrator.foprocessor.operations.ConversionOperation;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.console.ConsoleColorProvider;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog that displays the progress of rendering.
 * 
 */
public class RenderProgress extends TitleAreaDialog implements
		IRunnableContext, ConversionOperation.Listener {
	/**
	 * Created lazily by getImage and disposed in close.
	 */
	private Image image = null;
	private ITextViewer console;
	/**
	 * Backs the console viewer; append only changes it inside runnables posted to the UI thread.
	 */
	private Document document;
	private ProgressBar progressBar;
	private Label consoleTitle;
	private ConsoleColorProvider colorProvider = new ConsoleColorProvider();
	/**
	 * Released once in createContents, so that beginRendering only touches widgets such as
	 * consoleTitle after they exist.
	 */
	private CountDownLatch createSignal = new CountDownLatch(1);
	/**
	 * Button id looked up in beginRendering and onFinish; both skip it when getButton returns
	 * null.
	 */
	private final int RUN_BACKGROUND_ID = 3141;

	private List<FileRenderSpecification> renderSpecs;
	/**
	 * Volatile because cancelPressed writes it on the UI thread and the forked runnable reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;

	public RenderProgress(Shell parentShell,
			List<FileRenderSpecification> renderSpecs) {
		super(parentShell);
		setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE
				| SWT.RESIZE);
		this.renderSpecs = renderSpecs;
	}

	/**
	 * 
	 * Returns the initial size of the dialog.
	 * 
	 * @return the initial size of the dialog
	 */
	protected Point getInitialSize() {
		// The hints of 460 by 500 are passed to the shell's computeSize, which returns the
		// starting size.
		return getShell().computeSize(460, 500, true);
	}

	/*
	 * (non-Javadoc) Overrides method in Window.
	 */
	protected Control createContents(Composite parent) {
		Control result = super.createContents(parent);
		/*
		 * Managed to get past createContents. Count down the "signal" so that
		 * the backround thread which waits on it may resume.
		 */
		createSignal.countDown();
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse
	 * .swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}

	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);

		setTitleImage(getImage());
		setTitle("Rendering");
		setMessage("Rendering documents.");

		Composite pageContainer = new Composite(compositeParent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());

		document = new Document();

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		pageContainer.setLayout(layout);

		progressCaption = new Label(pageContainer, SWT.NONE);
		progressCaption.setText("Progress:");
		progressCaption.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		progressBar = new ProgressBar(pageContainer, SWT.SMOOTH
				| SWT.HORIZONTAL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 10;
		progressBar.setLayoutData(gd);

		consoleTitle = new Label(pageContainer, SWT.NONE);
		consoleTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		console = new TextViewer(pageContainer, SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL);

		console.getTextWidget().setFont(
				JFaceResources.getFont("org.eclipse.debug.ui.consoleFont"));
		console.getTextWidget().setLayoutData(new GridData(GridData.FILL_BOTH));
		console.setDocument(document);

		btnBuildAutomatically = new Button(pageContainer, SWT.CHECK);
		btnBuildAutomatically
				.setText("Integrate rendering for this document into the build cycle.");
		// The box starts checked only when every input file already has auto-build on. The first
		// file that is off, or any CoreException, clears it and stops the loop. For example, with
		// three files where the second is off, the third is never queried. An empty list leaves it
		// checked.
		boolean buildSelVal = true;
		for (FileRenderSpecification spec : renderSpecs) {
			try {
				if (!FoProcessorPlugin.getDefault().isAutoBuild(
						spec.getInputFile())) {
					buildSelVal = false;
					break;
				}
			} catch (CoreException e) {
				buildSelVal = false;
				break;
			}
		}
		btnBuildAutomatically.setSelection(buildSelVal);

		Label separator = new Label(compositeParent, SWT.HORIZONTAL
				| SWT.SEPARATOR);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText("Apache FOP 0.94");
		return compositeParent;
	}

	public Image getImage() {
		if (image == null) {
			image = FoProcessorPlugin.getDefault().getImageDescriptor(
					"full/wizban/RenderProgress.gif").createImage();
		}

		return image;
	}

	public void setConsoleTitle() {
		SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
		consoleTitle.setText(new StringBuilder(
				"XSL-FO Rendering [Powered by Apache FOP] (")
				.append(df.format(new Date())).append(")").toString());
	}

	public void beginRendering() {
		/*
		 * Wait in a background thread until the UI is created
		 */
		try {
			// Blocks until createContents has run on the UI thread, so this method is meant to be
			// called from another thread.
			createSignal.await();
		} catch (InterruptedException e) {
			// An interrupted wait is only written to the console, and rendering still goes ahead.
			error(null, e);
		}

		// The handler is added to the FOP logger for this dialog and removed again in close.
		logHandler = new LogHandler();
		Logger.getLogger("org.apache.fop").addHandler(logHandler);

		setConsoleTitle();

		// OK stays disabled until onFinish re-enables it, so the auto-build choice can only be
		// saved once the run has ended.
		Button okButton = this.getButton(IDialogConstants.OK_ID);
		if (okButton != null)
			okButton.setEnabled(false);
		Button cnButton = this.getButton(IDialogConstants.CANCEL_ID);
		if (cnButton != null)
			cnButton.setEnabled(true);

		Button bkgButton = this.getButton(RUN_BACKGROUND_ID);
		if (bkgButton != null)
			bkgButton.setEnabled(true);

		// Passing this as the listener routes onFinish and onError from the operation back to this
		// dialog.
		conversionOp = new ConversionOperation(renderSpecs, null, this);

		IRunnableWithProgress runnable = new IRunnableWithProgress() {

			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// The monitor is attached before run so that the operation reports to the dialog's
				// ProgressMonitor. The cancelled check skips the whole run if Cancel was pressed
				// before the worker started.
				conversionOp.setProgressMonitor(monitor);
				if (!cancelled)
					conversionOp.run();
			}
		};
		try {
			// Passing true for fork runs the runnable off the UI thread; exceptions from it are
			// written to the console.
			run(true, true, runnable);
		} catch (Exception e) {
			error(null, e);
		}
	}

	public boolean close() {
		getImage().dispose();
		// Detaches the handler so later FOP logging no longer writes into this closed dialog.
		Logger.getLogger("org.apache.fop").removeHandler(logHandler);
		return super.close();
	}

	public void cancelPressed() {
		// The flag is set first so that a runnable that has not yet started skips the run;
		// setInterrupted signals an operation that is already running.
		cancelled = true;
		if (conversionOp != null)
			conversionOp.setInterrupted();
		super.cancelPressed();
	}

	public void okPressed() {
		// For each spec, the project's FOP nature is added only when the box is checked, and then
		// the auto-build setting is stored. A CoreException shows an error dialog for that spec,
		// and the loop continues with the next one.
		boolean buildValue = btnBuildAutomatically.getSelection();
		for (FileRenderSpecification spec : renderSpecs) {
			IProject project = spec.getInputFile().getProject();
			try {
				if (buildValue)
					FoProcessorPlugin.getDefault().addFopNature(project);
				FoProcessorPlugin.getDefault().setAutoBuild(spec.getInputFile(),
						buildValue, spec);
			} catch (CoreException e) {
				ErrorDialog.openError(getShell(), "Rendering", null, e.getStatus());
			}
		}
		super.okPressed();
	}

	public void run(boolean fork, boolean cancelable,
			IRunnableWithProgress runnable) throws InvocationTargetException,
			InterruptedException {
		// A fresh ProgressMonitor is made for each run. The cancelable argument is not used.
		ProgressMonitor monitor = new ProgressMonitor();
		ModalContext.run(runnable, fork, monitor, getShell().getDisplay());
	}

	private static final String nl = System.getProperty("line.separator");

	private Label progressCaption;

	private Button btnAlwaysBackground;

	private Button btnBuildAutomatically;

	private ConversionOperation conversionOp;

	private Handler logHandler;

	/**
	 * Prints the full stack trace into an in-memory buffer and decodes it with the platform
	 * default charset.
	 */
	private String toString(Throwable t) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos);
		t.printStackTrace(ps);
		ps.close();
		return new String(bos.toByteArray());
	}

	/**
	 * A null string is ignored. The insert runs on the UI thread in the order runnables were
	 * posted, so lines keep their sequence.
	 */
	private void append(final String s, final Color color) {
		if (s == null)
			return;

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					StyleRange styleRange = new StyleRange();
					// The start is read before inserting, so the style covers exactly the new text
					// and its line separator. For example, with a length of 10, s "abc" and nl
					// "\n", the range starts at 10 with length 4.
					styleRange.start = document.getLength();
					styleRange.length = s.length() + nl.length();
					styleRange.foreground = color;
					document.replace(document.getLength(), 0, s);
					document.replace(document.getLength(), 0, nl);

					// The text widget may already be gone when the posted runnable runs.
					if (console.getTextWidget() != null)
						console.getTextWidget().setStyleRange(styleRange);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void error(String msg) {
		append(msg, colorProvider
				.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
	}

	/**
	 * The message and the stack trace are posted as two separate lines, both in the error color.
	 */
	public void error(String msg, Throwable throwable) {
		append(msg, colorProvider
				.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
		append(toString(throwable), colorProvider
				.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
	}

	public void fatalError(String msg) {
		append(msg, colorProvider
				.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
	}

	public void fatalError(String msg, Throwable throwable) {
		append(msg, colorProvider
				.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
		append(toString(throwable), colorProvider
				.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
	}

	/**
	 * Copies FOP log records into the console; close and flush do nothing because nothing is
	 * buffered here.
	 */
	public class LogHandler extends Handler {

		public void close() throws SecurityException {

		}

		public void flush() {

		}

		public void publish(LogRecord record) {
			Color color = null;
			// Levels up to INFO use the output color, and higher ones use the error color. For
			// example, FINE (500) is shown as output, while WARNING (900) is shown in the error
			// color. getMessage is the raw message, so any parameters are not filled in.
			if (record.getLevel().intValue() <= Level.INFO.intValue())
				color = colorProvider
						.getColor(IDebugUIConstants.ID_STANDARD_OUTPUT_STREAM);
			else
				color = colorProvider
						.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM);
			RenderProgress.this.append(record.getMessage(), color);
			if (record.getThrown() != null)
				RenderProgress.this.append(
						RenderProgress.this.toString(record.getThrown()), color);
		}

	}

	/**
	 * Every widget change is posted with asyncExec, and each posted runnable first checks for
	 * disposal because the dialog may close before it runs.
	 */
	public class ProgressMonitor implements IProgressMonitor {

		/**
		 * Volatile because beginTask's UI runnable and setTaskName on the caller's thread both
		 * write it, and the posted runnables read it.
		 */
		private volatile String name;
		private boolean canceled;

		public void beginTask(final String name, final int totalWork) {
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					// The dialog may have closed on Cancel before a posted update runs.
					if (progressBar.isDisposed())
						return;
					progressBar.setMinimum(0);
					progressBar.setSelection(0);
					// The bar is reset to a range of 0 to totalWork, and the name is stored only
					// after the caption has been updated on the UI thread.
					progressBar.setMaximum(totalWork);
					progressCaption.setText("Progress: " + name);
					ProgressMonitor.this.name = name;
				}
			});
		}

		public void done() {
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					if (progressBar.isDisposed())
						return;
					progressBar.setSelection(progressBar.getMaximum());
					progressCaption.setText("Progress: Done");
				}
			});
		}

		public void internalWorked(double work) {
			// Fractional work is rounded per call. For example, 0.6 adds 1, while 0.4 adds 0, so
			// repeated units below 0.5 never move the bar.
			worked((int) Math.round(work));
		}

		public boolean isCanceled() {
			return canceled;
		}

		public void setCanceled(boolean value) {
			canceled = value;
			if (value)
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						if (progressCaption.isDisposed())
							return;
						progressCaption.setText("Progress: " + name
								+ "... Requesting cancellation");
					}
				});
		}

		public void setTaskName(String name) {
			// Only stores the name. The caption changes on the next subTask or setCanceled.
			this.name = name;
		}

		public void subTask(final String name) {
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					if (progressCaption.isDisposed())
						return;
					progressCaption.setText("Progress: "
							+ ProgressMonitor.this.name + "... " + name);
				}
			});

		}

		public void worked(final int work) {
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					if (progressBar.isDisposed())
						return;
					// Adds the reported delta to the current selection rather than setting an
					// absolute position.
					progressBar.setSelection(progressBar.getSelection() + work);
				}
			});
		}

	}

	/**
	 * Called by the operation when it ends. On the UI thread it enables and focuses OK and
	 * disables Cancel and the background button, where those buttons exist.
	 */
	public void onFinish() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				Button okButton = RenderProgress.this
						.getButton(IDialogConstants.OK_ID);
				if (okButton != null) {
					okButton.setEnabled(true);
					okButton.setFocus();
				}
				Button cnButton = RenderProgress.this
						.getButton(IDialogConstants.CANCEL_ID);
				if (cnButton != null)
					cnButton.setEnabled(false);

				Button bkgButton = RenderProgress.this
						.getButton(RUN_BACKGROUND_ID);
				if (bkgButton != null)
					bkgButton.setEnabled(false);
			}
		});
	}

	/**
	 * Operation errors go to the console in the error color.
	 */
	public void onError(String msg, Throwable throwable) {
		error(msg, throwable);
	}
}
