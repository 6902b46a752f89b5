/*
 * Exercises the plug-in on mocked workspace files that are backed by real files in a temporary
 * folder. ActionUtils makes text/plain specifications, ConversionOperation renders them, and a
 * Recorder counts each finish and error. The tests cover a plain render, a malformed file that
 * must not stop the next one, an interrupt fired from the progress monitor, and a dialog cancelled
 * as rendering begins. They also cover the auto-build property round trip, and stored
 * specifications whose decoding must refuse other serialized classes.
 */
package org.dorrator.foprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.dorrator.foprocessor.core.Base64;
import org.dorrator.foprocessor.core.FileRenderSpecification;
import org.dorrator.foprocessor.operations.ConversionOperation;
import org.dorrator.foprocessor.popup.actions.ActionUtils;
import org.dorrator.foprocessor.ui.dialogs.RenderProgress;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.ui.console.ConsoleColorProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.Policy;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

public class RenderTest {

	/**
	 * A one-page XSL-FO document whose only text is Hello FOP; the tests look for that string in
	 * the output, and removing the closing root tag makes the document malformed.
	 */
	private static final String DOC = "<?xml version=\"1.0\"?>\n"
			+ "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
			+ "<fo:simple-page-master master-name=\"p\" page-height=\"10cm\" page-width=\"10cm\"><fo:region-body/>"
			+ "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"p\">"
			+ "<fo:flow flow-name=\"xsl-region-body\"><fo:block>Hello FOP</fo:block></fo:flow></fo:page-sequence></fo:root>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Records what the operation reports. */
	static class Recorder implements ConversionOperation.Listener {
		/**
		 * Gets one entry for each onError call; the message is dropped and only the throwable is
		 * kept.
		 */
		List<Throwable> errors = new ArrayList<Throwable>();
		/**
		 * The tests expect one onFinish for each run, even when a file failed or the run was
		 * interrupted.
		 */
		int finished;

		public void onFinish() {
			finished++;
		}

		public void onError(String message, Throwable e) {
			errors.add(e);
		}
	}

	/** A workspace file over a real file in the temporary folder. */
	private IFile workspaceFile(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		IFile iFile = mock(IFile.class);
		// Both locations point at the real file, so output ends up in the temporary folder, where
		// output() reads it back.
		when(iFile.getLocation()).thenReturn(new Path(file.getPath()));
		when(iFile.getRawLocation()).thenReturn(new Path(file.getPath()));
		// An answer rather than a fixed stream gives each call a fresh stream, so the file can be
		// read more than once.
		when(iFile.getContents()).thenAnswer(invocation -> new FileInputStream(file));
		// An empty mock parent, so any call on it returns Mockito defaults.
		when(iFile.getParent()).thenReturn(mock(IContainer.class));
		return iFile;
	}

	private List<FileRenderSpecification> textSpecs(IFile... files) {
		// The extension is given without a dot; doc.fo becomes doc.txt in the tests below.
		return ActionUtils.asRenderSpecs("text/plain", "txt", new StructuredSelection(files));
	}

	private String output(String name) throws IOException {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
	}

	@Test
	public void rendersSelectedFileBesideIt() throws Exception {
		List<FileRenderSpecification> specs = textSpecs(workspaceFile("doc.fo", DOC));
		Recorder recorder = new Recorder();
		new ConversionOperation(specs, new NullProgressMonitor(), recorder).run();

		assertEquals("text/plain", specs.get(0).getMimeType());
		assertTrue(recorder.errors.isEmpty());
		assertEquals(1, recorder.finished);
		assertTrue(output("doc.txt").contains("Hello FOP"));
	}

	@Test
	public void badFileIsReportedAndTheNextStillRenders() throws Exception {
		// Without its closing root tag the XML is unfinished, so rendering this file fails.
		IFile bad = workspaceFile("bad.fo", DOC.replace("</fo:root>", ""));
		Recorder recorder = new Recorder();
		new ConversionOperation(textSpecs(bad, workspaceFile("good.fo", DOC)), new NullProgressMonitor(), recorder).run();

		// The error comes from bad.fo, a single finish covers the whole run, and good.txt still
		// holds the text.
		assertEquals(1, recorder.errors.size());
		assertEquals(1, recorder.finished);
		assertTrue(output("good.txt").contains("Hello FOP"));
	}

	@Test
	public void interruptStopsTheRenderInProgressAndTheRest() throws Exception {
		Recorder recorder = new Recorder();
		// A mock, so that subTask can be intercepted below; its other calls do nothing.
		IProgressMonitor monitor = mock(IProgressMonitor.class);
		ConversionOperation op = new ConversionOperation(
				textSpecs(workspaceFile("first.fo", DOC), workspaceFile("second.fo", DOC)), monitor, recorder);
		// subTask comes once the input stream is open and before FOP reads it.
		doAnswer(invocation -> {
			op.setInterrupted();
			return null;
		}).when(monitor).subTask("first.txt");
		op.run();

		// The interrupted render gives one error, the second file is never started, and onFinish
		// still comes once.
		assertEquals(1, recorder.errors.size());
		assertEquals(1, recorder.finished);
		// first.txt may exist, but it must not hold the rendered text.
		assertFalse(output("first.txt").contains("Hello FOP"));
		assertFalse(new File(folder.getRoot(), "second.txt").exists());
	}

	@Test
	public void cancelledDialogTakesNoLateUpdatesAndLeavesTheFopLogger() throws Exception {
		Display display = Display.getDefault();
		List<IStatus> eventLoopErrors = new ArrayList<IStatus>();
		// Errors that the JFace event loop logs go to this list instead, so the final assert can
		// show them.
		Policy.setLog(eventLoopErrors::add);
		Logger fopLogger = Logger.getLogger("org.apache.fop");
		// The handler count before the dialog, so the test can check that the dialog leaves FOP's
		// logger with no extra handler.
		int handlers = fopLogger.getHandlers().length;
		FoProcessorPlugin plugin = mock(FoProcessorPlugin.class);
		when(plugin.getImageDescriptor(any())).thenReturn(ImageDescriptor.getMissingImageDescriptor());
		// Inside the try block, getDefault returns the mock plug-in, whose icon lookups give the
		// missing-image descriptor without a running bundle; ConsoleColorProvider constructions
		// become mocks.
		try (MockedStatic<FoProcessorPlugin> statics = mockStatic(FoProcessorPlugin.class);
				MockedConstruction<ConsoleColorProvider> colors = mockConstruction(ConsoleColorProvider.class)) {
			statics.when(FoProcessorPlugin::getDefault).thenReturn(plugin);
			// As the convert actions do; Cancel is the first event the dialog's loop takes.
			RenderProgress dialog = new RenderProgress(new Shell(display), textSpecs(workspaceFile("doc.fo", DOC)));
			// Non-blocking, so open returns and the test drives the event loop itself.
			dialog.setBlockOnOpen(false);
			dialog.open();
			// asyncExec only queues the cancel; it runs when the loop below dispatches, after
			// beginRendering has been called.
			display.asyncExec(dialog::cancelPressed);
			dialog.beginRendering();
			// Dispatches until no event is left, so any update that arrives after the cancel runs
			// and can fail into eventLoopErrors.
			while (display.readAndDispatch())
				;
		}
		// The list is the assertion message, so a failure shows what the loop caught.
		assertTrue(eventLoopErrors.toString(), eventLoopErrors.isEmpty());
		assertEquals(handlers, fopLogger.getHandlers().length);
	}

	@Test
	public void autoBuildKeepsTheSpecificationForTheBuilderUntilTurnedOff() throws Exception {
		IFile file = workspaceFile("doc.fo", DOC);
		Map<QualifiedName, String> properties = new HashMap<QualifiedName, String>();
		// The setter and getter stubs share one map, so the mocked file keeps persistent
		// properties as a real file would.
		doAnswer(invocation -> properties.put(invocation.getArgument(0), invocation.getArgument(1))).when(file)
				.setPersistentProperty(any(), any());
		when(file.getPersistentProperty(any())).thenAnswer(invocation -> properties.get(invocation.getArgument(0)));
		// Created directly and never started; setAutoBuild and isAutoBuild only touch the file.
		FoProcessorPlugin plugin = new FoProcessorPlugin();
		FileRenderSpecification spec = textSpecs(file).get(0);

		plugin.setAutoBuild(file, true, spec);
		assertTrue(plugin.isAutoBuild(file));
		String stored = file.getPersistentProperty(FoProcessorPlugin.RENDER_SPEC_PROPERTY);
		assertEquals(spec.getOutputPath(), FileRenderSpecification.fromString(file, stored).getOutputPath());
		// Switching off stores null, so the map lookup gives null and isAutoBuild reads false.
		plugin.setAutoBuild(file, false, spec);
		assertFalse(plugin.isAutoBuild(file));
	}

	/** Marks whether a stream got as far as building it. */
	static class Foreign implements Serializable {
		/**
		 * Becomes true only if deserialization reaches this class's readObject.
		 */
		static boolean read;

		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	@Test
	public void specificationRoundTripRefusesForeignClasses() throws Exception {
		IFile file = workspaceFile("doc.fo", DOC);
		FileRenderSpecification spec = textSpecs(file).get(0);
		// fromString binds the decoded spec to the file it is given, which back.getInputFile must
		// equal.
		FileRenderSpecification back = FileRenderSpecification.fromString(file, FileRenderSpecification.toString(spec));
		assertEquals(spec.getOutputPath(), back.getOutputPath());
		assertEquals("text/plain", back.getMimeType());
		assertEquals(file, back.getInputFile());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new Foreign());
		out.close();
		// Valid Base64 of a valid Java serialization stream, but of another class; fromString must
		// return null.
		assertNull(FileRenderSpecification.fromString(file, Base64.byteArrayToBase64(bytes.toByteArray())));
		// The class must be refused before its readObject runs, not merely rejected after it was
		// built.
		assertFalse(Foreign.read);
		// Text that the Base64 decoder rejects also gives null rather than an exception.
		assertNull(FileRenderSpecification.fromString(file, "not Base64!"));
	}
}
