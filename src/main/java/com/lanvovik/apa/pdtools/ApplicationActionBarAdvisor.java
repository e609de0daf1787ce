/*
 * Builds the menus and cool bar for each workbench window. The workbench calls makeActions first,
 * which creates standard actions from ActionFactory and shortlist items from
 * ContributionItemFactory and stores them in the fields. It then calls fillMenuBar and
 * fillCoolBar, which place those same objects, so a field read there is null unless makeActions
 * set it. Most of the registered actions, such as print, save, cut, copy, paste, find and close,
 * go into no menu here; registering them is what keeps their key bindings active.
 */
package com.lanvovik.apa.pdtools;

import com.lanvovik.apa.pdtools.connection.Messages;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	// Actions - allocated only in makeActions
	private ActionFactory.IWorkbenchAction iExitAction;
	private ActionFactory.IWorkbenchAction iAboutAction;
	private ActionFactory.IWorkbenchAction printAction;
	private ActionFactory.IWorkbenchAction iSaveAction;
	private ActionFactory.IWorkbenchAction showHelpAction;
	private ActionFactory.IWorkbenchAction searchHelpAction;
	private ActionFactory.IWorkbenchAction cutAction;
	private ActionFactory.IWorkbenchAction copyAction;
	private ActionFactory.IWorkbenchAction pasteAction;
	private ActionFactory.IWorkbenchAction deleteAction;
	private ActionFactory.IWorkbenchAction preferencesAction;
	private ActionFactory.IWorkbenchAction findAction;
	private ActionFactory.IWorkbenchAction saveAsAction;
	private ActionFactory.IWorkbenchAction closeAction;
	private ActionFactory.IWorkbenchAction closeAllAction;
	private ActionFactory.IWorkbenchAction selectAllAction;
	private ActionFactory.IWorkbenchAction resetPerspectiveAction;
	private ActionFactory.IWorkbenchAction savePerspectiveAction;
	/**
	 * The two shortlist fields are contribution items, not actions: each expands into a dynamic
	 * list of menu entries for the window's perspectives or views.
	 */
	private IContributionItem perspectiveList;
	private IContributionItem viewList;
	private IContributionItem connectList;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Runs once per window, before fillMenuBar and fillCoolBar, and every action is bound to this
	 * window.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		// Creates the actions and registers them.
		// Registering is needed to ensure that key bindings work.

		// Application menu items
		iExitAction = ActionFactory.QUIT.create(window);
		// Registered actions get key bindings and are disposed with the advisor.
		register(iExitAction);
		
		// print
		printAction = ActionFactory.PRINT.create(window);
		register(printAction);
		
		// save
		iSaveAction = ActionFactory.SAVE.create(window);
		register(iSaveAction);
		
		// about
		iAboutAction = ActionFactory.ABOUT.create(window);
		// Only About and the two Help actions get their labels from the Messages bundle; the other
		// actions keep the labels ActionFactory gives them.
		iAboutAction.setText(Messages.getString("ApplicationActionBarAdvisor.Action.About"));
		register(iAboutAction);
		
		// copy
		cutAction = ActionFactory.CUT.create(window);
		register(cutAction);
		copyAction = ActionFactory.COPY.create(window);
		register(copyAction);
	    pasteAction = ActionFactory.PASTE.create(window);
	    register(pasteAction);
	    deleteAction = ActionFactory.DELETE.create(window);
	    register(deleteAction);
	    preferencesAction = ActionFactory.PREFERENCES.create(window);
	    register(preferencesAction);
	    // The shortlists are not passed to register, because register takes actions and these are
	    // contribution items.
	    viewList  = ContributionItemFactory.VIEWS_SHORTLIST.create(window);
	    perspectiveList  = ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window);
	    resetPerspectiveAction  = ActionFactory.RESET_PERSPECTIVE.create(window);
	    register(resetPerspectiveAction);

	    savePerspectiveAction  = ActionFactory.SAVE_PERSPECTIVE.create(window);
	    register(savePerspectiveAction);
		
		// help
		showHelpAction = ActionFactory.HELP_CONTENTS.create(window);
	    showHelpAction.setText(Messages.getString("ApplicationActionBarAdvisor.Action.HelpContents"));
		register(showHelpAction);
	    searchHelpAction = ActionFactory.HELP_SEARCH.create(window);
	    searchHelpAction.setText(Messages.getString("ApplicationActionBarAdvisor.Action.HelpSearch"));
		register(searchHelpAction);

	    findAction = ActionFactory.FIND.create(window);
	    register(findAction);

	    saveAsAction = ActionFactory.SAVE_AS.create(window);
	    register(saveAsAction);

	    closeAction = ActionFactory.CLOSE.create(window);
	    register(closeAction);

	    closeAllAction = ActionFactory.CLOSE_ALL.create(window);
	    register(closeAllAction);

	    selectAllAction = ActionFactory.SELECT_ALL.create(window);
	    register(selectAllAction);
	}

	protected void fillMenuBar(IMenuManager menuBar) {
		
		// File menu items
		MenuManager fileMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.File"),
				IWorkbenchActionConstants.M_FILE);
		// The standard M_FILE id lets other contributions find this menu; here it holds only Exit,
		// between two separators.
		menuBar.add(fileMenu);
		
		fileMenu.add(new Separator());
		fileMenu.add(iExitAction);
		fileMenu.add(new Separator());

		MenuManager windowMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.Window"), 
				IWorkbenchActionConstants.M_WINDOW);
        // Named separators like "top" and "additions" act as group markers that contributions can
        // target by id.
        windowMenu.add(new Separator("top"));
		menuBar.add(windowMenu);

	    MenuManager openPerspectiveMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.OpenPerspective"),
	        "openPerspective");
	    // The Open Perspective and Show View submenus each contain only a shortlist item, which
	    // fills in its entries when the menu is shown.
	    openPerspectiveMenu.add(perspectiveList);
        windowMenu.add(openPerspectiveMenu);

        MenuManager viewMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.ShowView"),"showView");
        viewMenu.add(viewList);
        windowMenu.add(viewMenu);

        windowMenu.add(new Separator("additions"));
        // Save and reset perspective come after the first "additions" marker, and Preferences is
        // placed after another divider below them.
        windowMenu.add(savePerspectiveAction);
        windowMenu.add(resetPerspectiveAction);

        windowMenu.add(new Separator("additions"));
        windowMenu.add(preferencesAction);
        
        // The Help menu holds Help Contents, Help Search and About, in that order.
        MenuManager helpMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.Help"),
                IWorkbenchActionConstants.M_HELP);
        menuBar.add(helpMenu);

        helpMenu.add(showHelpAction);
        helpMenu.add(searchHelpAction);
        helpMenu.add(iAboutAction);
	}

    protected void fillCoolBar(ICoolBarManager coolBar) {
        // The toolbar starts empty; SWT.FLAT gives flat buttons and SWT.RIGHT puts text to the
        // right of images. The "main" id lets contributions attach to it.
        IToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        coolBar.add(new ToolBarContributionItem(toolbar, "main"));  //$NON-NLS-1$

    }

}
