/*
 * Adds or removes the FOP builder's command in the project's build spec and leaves other builders'
 * commands in place; the workspace supplies the project through setProject before configure or
 * deconfigure runs.
 */
package org.dorrator.foprocessor.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The nature FoProcessorPlugin.addFopNature adds: it puts the FOP builder into the project's build
 * spec.
 */
public class FopNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
		// If the builder is already listed, the build spec is left untouched so the builder does
		// not run twice per build.
		for (ICommand command : commands)
			if (FopBuilder.BUILDER_ID.equals(command.getBuilderName()))
				return;
		ICommand command = description.newCommand();
		command.setBuilderName(FopBuilder.BUILDER_ID);
		// Appended last, so the FOP builder runs after the builders that were already listed.
		commands.add(command);
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		project.setDescription(description, null);
	}

	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
		// Removes every command with this builder ID, duplicates included; the description is
		// written back even when nothing matched.
		commands.removeIf(command -> FopBuilder.BUILDER_ID.equals(command.getBuilderName()));
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		project.setDescription(description, null);
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
