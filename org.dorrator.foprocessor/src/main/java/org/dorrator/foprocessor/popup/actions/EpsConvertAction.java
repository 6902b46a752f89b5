/*
 * Context-menu action that renders the selected files to EPS. It passes the MIME type
 * application/postscript, the extension "eps" and the current selection to
 * ActionUtils.asRenderSpecs, then shows a RenderProgress dialog.
 */
package org.dorrator.foprocessor.popup.actions;

import org.dorrator.foprocessor.ui.dialogs.RenderProgress;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class EpsConvertAction implements IObjectActionDelegate {

	private IWorkbenchPart targetPart;
	private ISelection selection;

	public EpsConvertAction() {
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
		RenderProgress rp = new RenderProgress(targetPart.getSite().getShell(), ActionUtils.asRenderSpecs("application/postscript", "eps", selection));
		// Open returns at once, so beginRendering runs while the dialog is visible. targetPart
		// must already have been set by setActivePart.
		rp.setBlockOnOpen(false);
		rp.open();
		rp.beginRendering();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}
}
