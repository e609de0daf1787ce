/*
 * Lays out the application's perspective the first time it opens. createInitialLayout stores the
 * page layout in a field and then runs the helpers in order; they all read that field, so they
 * depend on its being set first. The editor area is hidden, an observations view fills most of the
 * window, a tree view with properties below it sits on its left, and a tabbed folder and two
 * placeholders are arranged around them.
 */
package com.lanvovik.apa.pdtools;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 *  Initial perspective/window layout
 */
public class Perspective implements IPerspectiveFactory {
    public static final String ID =
        "com.lanvovik.apa.pdtools.Perspective";
    /**
     * Set by createInitialLayout and read by every add* helper.
     */
    private IPageLayout factory;
    boolean initialSetup = false;
    
    
    public Perspective() {
        super();
    }
    
    public void createInitialLayout(IPageLayout factory) {
        this.factory = factory;
        addViews();
        addNewWizardShortcuts();
        addPerspectiveShortcuts();
        addViewShortcuts();
    }
    
    private void addPerspectiveShortcuts() {
    	factory.addPerspectiveShortcut("org.eclipse.ui.resourcePerspective");
    }
    
    /**
     * Adds the views and placeholders of the initial layout.
     */
    private void addViews() {
        // The hidden editor area still serves as the reference part for the first view.
        factory.setEditorAreaVisible(false);

        // Each ratio sets the share of the reference part's space kept by the left or upper side,
        // so at .95 the observations view takes 95% and the hidden editor 5%.
        factory.addView(
			"com.lanvovik.core.ObservationsView", IPageLayout.TOP, .95f, factory.getEditorArea());

        factory.addView(
            "com.lanvovik.core.StcTreeView", IPageLayout.LEFT, 
            .2f, "com.lanvovik.core.ObservationsView");
        
        // Place properties at 0.5
        factory.addView("com.lanvovik.core.StcPropertiesView", 
            IPageLayout.BOTTOM, 0.5f, 
			"com.lanvovik.core.StcTreeView");

        // The "bottom" folder stacks the observation and reports views as tabs. At .4 the
        // observations view keeps the upper 40% and the folder takes the lower 60%.
        IFolderLayout bottom = factory.createFolder("bottom", IPageLayout.BOTTOM, 
        	.4f, "com.lanvovik.core.ObservationsView"); 
        bottom.addView("com.lanvovik.core.ObservationView");
        bottom.addView("com.lanvovik.core.ReportsView");
        // A placeholder only reserves a position; the view appears there once it is opened.
        factory.addPlaceholder("com.lanvovik.core.ReportTextView",
        	IPageLayout.RIGHT, 0.27f, "com.lanvovik.core.ReportsView");
        // Place search at 0.78
        factory.addPlaceholder("com.lanvovik.core.ObservationsSearchView",
        	IPageLayout.RIGHT, 0.78f, "com.lanvovik.core.ObservationsView");
        
        // The observations view cannot be closed, and the reports view cannot be moved.
        factory.getViewLayout("com.lanvovik.core.ObservationsView").setCloseable(false);
        factory.getViewLayout("com.lanvovik.core.ReportsView").setMoveable(false);
    }

    /**
     *  These are the wizards that appear in File->New
     */
    private void addNewWizardShortcuts() {
    	// If you want to add something here...create factory.addNewWizardShortCut("id");
    }

    /**
     * Add the Show View shortcuts.
     */
    private void addViewShortcuts() {
        // These entries appear directly in the Show View menu for this perspective.
        factory.addShowViewShortcut("com.lanvovik.core.StcTreeView");
        factory.addShowViewShortcut("com.lanvovik.core.ReportsView");
        factory.addShowViewShortcut("com.lanvovik.core.ObservationView");
    }
}
