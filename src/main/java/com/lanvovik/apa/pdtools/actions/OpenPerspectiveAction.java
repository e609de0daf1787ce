/*
 * Handles an intro-page action that switches the workbench to another perspective and then puts
 * the intro in standby. The target id and a plug-in name come from the "pId" and "pluginName"
 * parameters, and each defaults to an empty string. The switch is queued with asyncExec, so the
 * standby call runs first in the same event.
 */
package com.lanvovik.apa.pdtools.actions;

import com.lanvovik.core.CorePlugin;

import java.util.Properties;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroPart;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class OpenPerspectiveAction implements IIntroAction {

    public OpenPerspectiveAction() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.intro.config.IIntroAction#run(org.eclipse.ui.intro.IIntroSite,
     *      java.util.Properties)
     */
    public final void run(IIntroSite introSite, Properties params) {
        final IWorkbenchWindow window = introSite.getWorkbenchWindow();

        IPerspectiveDescriptor perspectiveDescriptor = window.getActivePage()
            .getPerspective();

        final String perspectiveId = params.getProperty("pId", "");
        final String pluginName = params.getProperty("pluginName", "");

        // If the active perspective already has the requested id, nothing is queued and only the
        // standby step runs.
        if (perspectiveDescriptor == null
            || !perspectiveDescriptor.getId().equals(perspectiveId)) {
            // Display.getCurrent assumes this runs on the UI thread; asyncExec defers the switch
            // until later in the event loop.
            Display.getCurrent().asyncExec(new Runnable() {
				public void run() {
					try {
						IPerspectiveRegistry registry = PlatformUI
								.getWorkbench().getPerspectiveRegistry();
						IWorkbenchPage page = window.getActivePage();
						page.setPerspective(registry.findPerspectiveWithId(perspectiveId));
					} catch (Exception ex) {
						// Any exception thrown while switching is printed and logged together with
						// the pluginName parameter.
						String logMessage = "run : " + pluginName
								+ " plugin not installed, java ex " + ex;
						System.out.print(logMessage);
						CorePlugin.getDefault().log.error(logMessage);
					}
				}
			});
        }

        // set the Intro part in standby
        IIntroPart introPart = window.getWorkbench().getIntroManager().getIntro();
        // Standby is set whether or not a switch was queued.
        window.getWorkbench().getIntroManager().setIntroStandby(introPart, true);

    }
}
