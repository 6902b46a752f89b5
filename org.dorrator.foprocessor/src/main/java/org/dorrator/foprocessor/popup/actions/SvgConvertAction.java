/*
 * Context-menu action that renders the selected files to SVG. It passes image/svg+xml, the
 * extension "svg" and the current selection to ActionUtils.asRenderSpecs, then opens a
 * RenderProgress dialog for the jobs.
 */
package org.dorrator.foprocessor.popup.actions;

import org.dorrator.foprocessor.ui.dialogs.RenderProgress;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class SvgConvertAction implements IObjectActionDelegate {

	private IWorkbenchPart targetPart;
	private ISelection selection;

	public SvgConvertAction() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.targetPart = targetPart;
	}

	public void run(IAction action) {
		RenderProgress rp = new RenderProgress(targetPart.getSite().getShell(), ActionUtils.asRenderSpecs("image/svg+xml", "svg", selection));
		// If open blocked, beginRendering would run only after the dialog closed. targetPart must
		// be set before run.
		rp.setBlockOnOpen(false);
		rp.open();
		rp.beginRendering();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}
}
