package com.lanvovik.apa.pdtools;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * An advisor for Workbench creation.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	/**
	 * Must equal Perspective.ID; it is only used when no saved window state is restored.
	 */
	private static final String PERSPECTIVE_ID = "com.lanvovik.apa.pdtools.Perspective";

	/**
	 * Called each time a new workbench window is created for this application
	 * 
	 * @param configurer
	 *            an object for configuring the new workbench window
	 */
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		// Each new window gets its own advisor instance.
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	/**
	 * Called at application startup, prior to window creation. Nothing to do here.
	 */
	public void preStartup() {

	}

	/**
	 * Returns the id of the perspective shown in the initial workbench window.
	 */
	public String getInitialWindowPerspectiveId() {

		
		return PERSPECTIVE_ID;
	}

	@Override
	public void initialize(IWorkbenchConfigurer c) {
		// Calling super first keeps the default configuration before these settings.
		super.initialize(c);

		// Save workbench state (open windows and perspectives) on startup/shutdown
		c.setSaveAndRestore(true);

		// Make help available in dialogs
		TrayDialog.setDialogHelpAvailable(true);
	}

}
