package com.lanvovik.apa.pdtools;

import com.lanvovik.apa.pdtools.connection.ApaConnectionChangeListener;
import com.lanvovik.apa.pdtools.connection.ApaConnectionRequestListener;
import com.ibm.pdtools.common.component.core.comms.ConnectionUtilities;

import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;

/**
 * Hooks this plug-in into PD Tools connection events and keeps views whose ids contain "lanvovik"
 * out of any perspective whose id does not.
 */
public class ApaPdtoolsStartup implements IStartup {

    @Override
    public void earlyStartup() {
        // IBM PD Tools startup
        // add connection request listener to PD Tools
		ConnectionUtilities.
			addPDConnectionRequestListener2(new ApaConnectionRequestListener());
		
		// add connection change listener to PD Tools plug-in
		ConnectionUtilities.
			addPDConnectionChangeListener(new ApaConnectionChangeListener());

		// remove the Connection Manager preference page
		postStartup();
        
        // Eclipse runs earlyStartup off the UI thread, so window access is queued onto the display
        // thread.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                final IWorkbenchWindow workbenchWindow = PlatformUI
                        .getWorkbench().getActiveWorkbenchWindow();
                // Only the window active at this point gets the listener; if none is active,
                // nothing is attached.
                if (workbenchWindow != null) {
                    workbenchWindow.addPerspectiveListener(new PerspectiveAdapter() {
                                public void perspectiveActivated(IWorkbenchPage page,
                                                IPerspectiveDescriptor perspectiveDescriptor) {
                                	// The perspective id test is case-sensitive, while view ids
                                	// are lowercased before their test.
                                	if (perspectiveDescriptor.getId().indexOf("lanvovik") > -1)	{
                                	} else {
                                		// outside a lanvovik perspective, hide all lanvovik views
                                		for (int i = page.getViewReferences().length-1; i>=0; i--) {
                                			// Counting down and re-reading the references each
                                			// pass keeps lower indexes valid if hidden views drop
                                			// out of the array.
                                			try	{
                                    			String vid = page.getViewReferences()[i].getId().toLowerCase();
                                    			if (vid.contains("lanvovik")) {
                                        			page.hideView(page.getViewReferences()[i]);
                                    			}
                                			} catch (Exception ex) {}	// ignore views that cannot be hidden
                                		}
                                	}
                                };
                            });
                }
            }
        });
    }
    
    /**
     * Runs during earlyStartup; removing by id also drops the node's child pages.
     */
    public void postStartup() {
        // get the PreferenceManager for the Workbench
        PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
        String pd_connection_id_main = "com.lanvovik.core.preferences.ConnectionsPreferencePage";
        
        // remove the node for pd_connection_id_main and its children
        pm.remove(pd_connection_id_main);
    }
}
