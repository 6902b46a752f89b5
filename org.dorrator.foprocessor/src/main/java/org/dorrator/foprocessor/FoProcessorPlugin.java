/*
 * Keeps the bundle's single instance between start and stop, and holds the two switches for FOP
 * processing. The first is a file's persistent property, which carries the render specification as
 * text from FileRenderSpecification.toString. The second is the project nature under NATURE_ID.
 * setAutoBuild and isAutoBuild write and test the property, and addFopNature appends the nature ID
 * to the project description.
 */
package org.dorrator.foprocessor;

import org.dorrator.foprocessor.core.FileRenderSpecification;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. A file renders in the build cycle while its persistent property holds
 * its render specification.
 */
public class FoProcessorPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.dorrator.foprocessor";

	public static final String NATURE_ID = PLUGIN_ID + ".fopNature";

	public static final QualifiedName RENDER_SPEC_PROPERTY = new QualifiedName(PLUGIN_ID, "renderSpecification");

	/**
	 * Set in start and cleared in stop, so getDefault gives null before the bundle starts and
	 * after it stops.
	 */
	private static FoProcessorPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static FoProcessorPlugin getDefault() {
		return plugin;
	}

	/**
	 * The path is relative to the plug-in's icons folder.
	 */
	public ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + path);
	}

	public boolean isAutoBuild(IFile file) throws CoreException {
		// Only the property's presence counts here; the stored text is not decoded, so any
		// non-null value reads as auto-build.
		return file.getPersistentProperty(RENDER_SPEC_PROPERTY) != null;
	}

	public void setAutoBuild(IFile file, boolean autoBuild, FileRenderSpecification spec) throws CoreException {
		// Turning off writes null, which removes the property; the ternary then never passes spec
		// to toString, so spec may be null in that case.
		file.setPersistentProperty(RENDER_SPEC_PROPERTY, autoBuild ? FileRenderSpecification.toString(spec) : null);
	}

	public void addFopNature(IProject project) throws CoreException {
		IProjectDescription description = project.getDescription();
		// Returning early keeps the nature ID from being listed twice in the description.
		if (description.hasNature(NATURE_ID))
			return;
		String[] natures = description.getNatureIds();
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = NATURE_ID;
		description.setNatureIds(newNatures);
		// Writing the description back with the new ID is what makes the workspace add and
		// configure the nature; the null monitor means no progress is reported.
		project.setDescription(description, null);
	}
}
