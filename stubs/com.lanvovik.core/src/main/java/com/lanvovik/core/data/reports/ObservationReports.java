// Stand-in for the core plug-in's observation reports: the open report views.
package com.lanvovik.core.data.reports;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ObservationReports {
	public static final String REPORT_VIEW_ID = "com.lanvovik.core.ReportTextView";

	/** Closes the open reports whose name (secondary id) matches the pattern, "*" for any. */
	public void runCloseObsReports(String pattern, IProgressMonitor monitor) {
		String regex = pattern.replace("*", ".*");
		Display.getDefault().syncExec(() -> {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				for (IWorkbenchPage page : window.getPages()) {
					for (IViewReference ref : page.getViewReferences()) {
						if (ref.getId().equals(REPORT_VIEW_ID) && String.valueOf(ref.getSecondaryId()).matches(regex)) {
							monitor.subTask(ref.getPartName());
							page.hideView(ref);
						}
					}
				}
			}
		});
	}
}
