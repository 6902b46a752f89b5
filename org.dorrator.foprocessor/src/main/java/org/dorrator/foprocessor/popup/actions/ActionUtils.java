package org.dorrator.foprocessor.popup.actions;

import java.util.ArrayList;
import java.util.List;

import org.dorrator.foprocessor.core.FileRenderSpecification;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Shared by the convert actions: turns the Project Explorer's selection into render
 * specifications.
 */
public class ActionUtils {

	/**
	 * One specification per selected file, written beside it with the given extension. Elements
	 * that are not files, and selections that are not structured, add nothing.
	 */
	public static List<FileRenderSpecification> asRenderSpecs(String mimeType, String extension,
			ISelection selection) {
		List<FileRenderSpecification> specs = new ArrayList<FileRenderSpecification>();
		if (!(selection instanceof IStructuredSelection))
			return specs;
		for (Object element : ((IStructuredSelection) selection).toList()) {
			// An element that is already an IFile is returned as it is. Otherwise its adapters are
			// asked, so explorer items that wrap a file also count.
			IFile file = Adapters.adapt(element, IFile.class);
			if (file == null)
				continue;
			FileRenderSpecification spec = new FileRenderSpecification();
			spec.setInputFile(file);
			spec.setMimeType(mimeType);
			// The output lands beside the input on disk, with the last extension replaced.
			spec.setOutputPath(FileRenderSpecification.computeOutputFile(file, extension));
			specs.add(spec);
		}
		return specs;
	}
}
