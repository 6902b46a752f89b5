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
 * Progress dialog capable of showing log and progress information to the user.
 * 
 */
public class RenderProgress extends TitleAreaDialog implements IRunnableContext,
		ConversionOperation.Listener {

	private Image image = null;

	private ITextViewer console;
	private Document document;

	private ProgressBar progressBar;

	private Label consoleTitle;

	private ConsoleColorProvider colorProvider = new ConsoleColorProvider();

	private CountDownLatch createSignal = new CountDownLatch(1);

	private final int RUN_BACKGROUND_ID = 3141;

	private List<FileRenderSpecification> renderSpecs;

	private volatile boolean cancelled;

	public RenderProgress(Shell parentShell, List<FileRenderSpecification> renderSpecs) {
		super(parentShell);
		setShellStyle(SWT.TITLE | SWT.RESIZE | SWT.BORDER | SWT.APPLICATION_MODAL);
		this.renderSpecs = renderSpecs;
	}

	@Override
	protected Point getInitialSize() {
		return getShell().computeSize(460, 500, true);
	}

	/**
	 * Releases beginRendering, which blocks until the widgets exist.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Control result = super.createContents(parent);
		createSignal.countDown();
		return result;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);

		// Dialog window image should be set here
		setTitleImage(getImage());

		setTitle("Rendering");
		setMessage("Rendering documents.");

		Composite pageContainer = new Composite(compositeParent,
				SWT.NONE);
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

		console = new TextViewer(pageContainer, SWT.BORDER |
				SWT.V_SCROLL | SWT.H_SCROLL);
		console.getTextWidget().setFont(
				JFaceResources.getFont("org.eclipse.debug.ui.consoleFont"));
		console.getTextWidget()
				.setLayoutData(new GridData(GridData.FILL_BOTH));
		console.setDocument(document);

		btnBuildAutomatically = new Button(pageContainer, SWT.CHECK);
		btnBuildAutomatically
				.setText("Integrate rendering for this document into the build cycle.");

		boolean buildSelVal = true;

		// The checkbox starts checked only if every input is already auto-built; one false or a
		// lookup error clears it.
		for (FileRenderSpecification spec : renderSpecs) {
			try {
				if (!FoProcessorPlugin.getDefault().isAutoBuild(spec.getInputFile())) {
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
			image = FoProcessorPlugin.getDefault()
					.getImageDescriptor("full/wizban/RenderProgress.gif")
					.createImage();
		}
		return image;
	}

	public void setConsoleTitle() {
		SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
		consoleTitle.setText("XSL-FO Rendering [Powered by Apache FOP] ("
				+ df.format(new Date()) + ")");
	}

	public void beginRendering() {

		try {
			// Waits for createContents so the console, buttons and progress bar exist before use.
			createSignal.await();
		} catch (InterruptedException e) {
			error(null, e);
		}

		Handler lh = new LogHandler();
		Logger.getLogger("org.apache.fop").addHandler(lh);

		setConsoleTitle();

		Button okButton = getButton(OK);
		if (okButton != null) {
			okButton.setEnabled(false);
		}
		Button cnButton = getButton(CANCEL);
		if (cnButton != null) {
			cnButton.setEnabled(true);
		}
		Button bkgButton = getButton(RUN_BACKGROUND_ID);
		if (bkgButton != null) {
			bkgButton.setEnabled(true);
		}

		// The monitor is null here and is set inside the runnable before run is called.
		conversionOp = new ConversionOperation(renderSpecs, null, this);

		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {

				conversionOp.setProgressMonitor(monitor);

				// Skips the work if cancel was pressed before the runnable started.
				if (!cancelled) {
					conversionOp.run();
				}

			}
		};

		try {
			// Forks the work off the UI thread; all widget updates from it go through asyncExec.
			run(true, true, runnable);
		} catch (Exception e) {
			error(null, e);
		}
	}

	/**
	 * Disposes the title image; getImage creates it first if it was never made.
	 */
	public boolean close() {
		getImage().dispose();
		return super.close();
	}

	/**
	 * Flags cancellation and interrupts the running conversion before closing the dialog.
	 */
	public void cancelPressed() {
		cancelled = true;
		if (conversionOp != null) {
			conversionOp.setInterrupted();
		}
		super.cancelPressed();
	}

	public void okPressed() {
		boolean buildValue = btnBuildAutomatically.getSelection();
		for (FileRenderSpecification spec : renderSpecs) {
			IProject project = spec.getInputFile().getProject();
			try {
				if (buildValue) {
					FoProcessorPlugin.getDefault().addFopNature(project);
				}
				// Called for every spec, so unchecking also switches auto build off; the nature is
				// only added, never removed.
				FoProcessorPlugin.getDefault().setAutoBuild(spec.getInputFile(), buildValue, spec);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		super.okPressed();
	}

	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		ProgressMonitor monitor = new ProgressMonitor();
		ModalContext.run(runnable, fork, monitor, getShell().getDisplay());
	}

	private static final String nl = System.getProperty("line.separator");

	public class LogHandler extends Handler {
		public void publish(LogRecord record) {

			Color color = null;
			// Records at INFO or below use the standard output colour, everything above the error
			// colour.
			if (record.getLevel().intValue() <= Level.INFO.intValue()) {
				color = colorProvider.getColor(IDebugUIConstants.ID_STANDARD_OUTPUT_STREAM);
			} else {
				color = colorProvider.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM);
			}

			append(record.getMessage(), color);
			if (record.getThrown() != null) {
				append(RenderProgress.this.toString(record.getThrown()), color);
			}

		}

		public void flush() {
		}

		public void close() throws SecurityException {
		}

	}

	private String toString(Throwable t) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos);
		t.printStackTrace(ps);
		ps.close();
		return new String(bos.toByteArray());
	}

	private void append(final String s, final Color color) {
		if (s == null)
			return;
		// Posted to the UI thread, since log records and errors arrive from the worker thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					StyleRange styleRange = new StyleRange();
					// The style covers the text plus the trailing line separator, both appended at
					// the current end.
					styleRange.start = document.getLength();
					styleRange.length = s.length() + nl.length();
					styleRange.foreground = color;
					document.replace(document.getLength(), 0, s);
					document.replace(document.getLength(), 0, nl);
					if (console.getTextWidget() != null) {
						console.getTextWidget().setStyleRange(styleRange);
					}
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void error(String message) {
		append(message,
				colorProvider.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
	}

	public void error(String message, Throwable throwable) {
		append(message,
				colorProvider.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
		append(toString(throwable),
				colorProvider.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
	}

	public void fatalError(String message) {
		append(message,
				colorProvider.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
	}

	public void fatalError(String message, Throwable throwable) {
		append(message,
				colorProvider.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
		append(toString(throwable),
				colorProvider.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM));
	}

	/**
	 * Monitor for the worker thread; every widget change is posted to the UI thread. The name
	 * field is read there and written from both threads.
	 */
	public class ProgressMonitor implements IProgressMonitor {
		private String name;

		private boolean canceled;

		@Override
		public void beginTask(final String name, final int totalWork) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					progressBar.setMinimum(0);
					progressBar.setSelection(0);
					progressBar.setMaximum(totalWork);
					progressCaption.setText("Progress: " + name);
					RenderProgress.ProgressMonitor.this.name = name;
				}
			});
		}

		@Override
		public void done() {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					progressBar.setSelection(progressBar.getMaximum());
					progressCaption.setText("Progress: Done");
				}
			});
		}

		@Override
		public void internalWorked(double work) {
			// Fractional work is rounded to whole units, so many small increments may be lost.
			worked((int) Math.round(work));
		}

		@Override
		public boolean isCanceled() {
			return canceled;
		}

		@Override
		public void setCanceled(boolean value) {
			canceled = value;
			if (value) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						progressCaption.setText("Progress: " + name + "... Requesting cancellation");
					}
				});
			}
		}

		@Override
		public void setTaskName(String name) {
			this.name = name;
		}

		@Override
		public void subTask(final String name) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					progressCaption.setText("Progress: " + ProgressMonitor.this.name + "... " + name);
				}
			});
		}

		@Override
		public void worked(final int work) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Adds to the current selection rather than setting it, so units reported by
					// the caller accumulate.
					progressBar.setSelection(progressBar.getSelection() + work);
				}
			});
		}

	}

	private Label progressCaption;

	private Button btnAlwaysBackground;

	private Button btnBuildAutomatically;

	private ConversionOperation conversionOp;

	/**
	 * Enables OK so the build choice can be saved, and disables cancel and background once the run
	 * ends.
	 */
	@Override
	public void onFinish() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				Button okButton = getButton(OK);
				if (okButton != null) {
					okButton.setEnabled(true);
					okButton.setFocus();
				}
				Button cnButton = getButton(CANCEL);
				if (cnButton != null) {
					cnButton.setEnabled(false);
				}
				Button bkgButton = getButton(RUN_BACKGROUND_ID);
				if (bkgButton != null) {
					bkgButton.setEnabled(false);
				}
			}
		});
	}

	@Override
	public void onError(String msg, Throwable throwable) {
		error(msg, throwable);
	}
}
