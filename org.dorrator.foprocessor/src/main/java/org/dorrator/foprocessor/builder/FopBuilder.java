/*
 * Collects one render specification for each file whose persistent property decodes to one. On a
 * full build, or when no delta is available, it walks the whole project; otherwise it looks only
 * at resources that were added or whose content changed. All collected specs go to a single
 * ConversionOperation whose run is called directly on the build thread. Its listener sends each
 * error to the plug-in log and ignores completion.
 */
package org.dorrator.foprocessor.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dorrator.foprocessor.FoProcessorPlugin;
import org.dorrator.foprocessor.core.FileRenderSpecification;
import org.dorrator.foprocessor.operations.ConversionOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Renders, on each build, the changed files (all files on a full build) whose persistent property
 * holds a render specification. Errors go to the plug-in's log.
 */
public class FopBuilder extends IncrementalProjectBuilder {

	public static final String BUILDER_ID = FoProcessorPlugin.PLUGIN_ID + ".fopBuilder";

	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		final List<FileRenderSpecification> specs = new ArrayList<FileRenderSpecification>();
		// getDelta gives null when the platform has no earlier build state for the project, for
		// example on the first build, so that case takes the full walk as well.
		IResourceDelta delta = kind == FULL_BUILD ? null : getDelta(getProject());
		if (delta == null) {
			getProject().accept(resource -> {
				addSpec(resource, specs);
				// Returning true descends into every member, so files in nested folders are
				// reached.
				return true;
			});
		} else {
			delta.accept(child -> {
				// Only additions and content changes count; removed resources and deltas flagged
				// for other changes, such as markers, add no spec.
				if (child.getKind() == IResourceDelta.ADDED || (child.getFlags() & IResourceDelta.CONTENT) != 0)
					addSpec(child.getResource(), specs);
				return true;
			});
		}
		if (!specs.isEmpty())
			new ConversionOperation(specs, monitor, new ConversionOperation.Listener() {
				public void onFinish() {
				}

				public void onError(String message, Throwable e) {
					// When the message is null the throwable's own text is logged in its place.
					FoProcessorPlugin.getDefault().getLog()
							.log(new Status(IStatus.ERROR, FoProcessorPlugin.PLUGIN_ID, message != null ? message : e.toString(), e));
				}
			}).run();
		// Null asks for no deltas from other projects on the next build.
		return null;
	}

	/**
	 * Folders and projects pass through; for a file, fromString turns the stored text into a spec
	 * bound to that file, and a null result adds nothing.
	 */
	private static void addSpec(IResource resource, List<FileRenderSpecification> specs) throws CoreException {
		if (resource.getType() != IResource.FILE)
			return;
		IFile file = (IFile) resource;
		FileRenderSpecification spec = FileRenderSpecification.fromString(file,
				file.getPersistentProperty(FoProcessorPlugin.RENDER_SPEC_PROPERTY));
		if (spec != null)
			specs.add(spec);
	}
}
