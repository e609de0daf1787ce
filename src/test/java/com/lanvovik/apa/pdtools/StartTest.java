/*
 * Checks the running workbench from the test thread: the window's menus and labels, the default
 * perspective's views and model tags, which preference pages are pruned, the login delay default,
 * how views are hidden outside the program's perspective, and OpenPerspectiveAction run from the
 * intro. UI calls go through TestApplication.ui so they run on the display thread, and a failure
 * comes out as an AssertionError from check or equal. TestApplication runs these methods in name
 * order in one window, so a test that switches perspective ends on Perspective.ID, which
 * testPerspectiveLayout and testWindowOpensOnPerspectiveWithMenus expect later.
 */
package com.lanvovik.apa.pdtools;

import static com.lanvovik.apa.pdtools.TestApplication.*;

import com.lanvovik.apa.pdtools.actions.OpenPerspectiveAction;
import com.lanvovik.apa.pdtools.connection.Messages;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;

/**
 * Needed because the menu test casts to the internal WorkbenchWindow to reach its MenuManager.
 */
@SuppressWarnings("restriction")
public class StartTest {
	/**
	 * Used as a second perspective to switch to, and as the perspective shortcut that the layout
	 * must offer.
	 */
	static final String RESOURCE = "org.eclipse.ui.resourcePerspective";

	/**
	 * Each pair maps a menu id to the suffix of its Messages key, for example M_FILE to
	 * "ApplicationActionBarAdvisor.Menu.File". No action or submenu label inside these menus may
	 * contain '!', and the item id is the failure message.
	 */
	public void testWindowOpensOnPerspectiveWithMenus() {
		ui(() -> {
			equal(Perspective.ID, window().getActivePage().getPerspective().getId());
			MenuManager bar = ((WorkbenchWindow) window()).getMenuManager();
			String[][] menus = { { IWorkbenchActionConstants.M_FILE, "File" }, { IWorkbenchActionConstants.M_WINDOW, "Window" },
					{ IWorkbenchActionConstants.M_HELP, "Help" } };
			for (String[] menu : menus) {
				// A menu missing from the bar gives null here, and the next call then throws
				// NullPointerException, which still counts as a failure.
				MenuManager m = (MenuManager) bar.find(menu[0]);
				equal(Messages.getString("ApplicationActionBarAdvisor.Menu." + menu[1]), m.getMenuText());
				for (IContributionItem item : m.getItems()) {
					if (item instanceof ActionContributionItem) {
						check(!((ActionContributionItem) item).getAction().getText().contains("!"), item.getId());
					} else if (item instanceof MenuManager) {
						check(!((MenuManager) item).getMenuText().contains("!"), item.getId());
					}
				}
			}
			check(((MenuManager) bar.find(IWorkbenchActionConstants.M_FILE)).find(ActionFactory.QUIT.getId()) != null, "Exit");
			// Compared literally rather than through Messages, so the label must keep its '&'
			// mnemonic.
			equal("&Help Contents", ((ActionContributionItem) ((MenuManager) bar.find(IWorkbenchActionConstants.M_HELP))
					.find(ActionFactory.HELP_CONTENTS.getId())).getAction().getText());
		});
	}

	/**
	 * Uses both APIs: view references on the page for presence, and the e4 model elements of the
	 * active perspective for the NO_CLOSE and NO_MOVE tags.
	 */
	public void testPerspectiveLayout() {
		ui(() -> {
			IWorkbenchPage page = window().getActivePage();
			for (String v : new String[] { "StcTreeView", "ObservationsView", "StcPropertiesView", "ObservationView", "ReportsView" }) {
				// Ids are "com.lanvovik.core." plus the short name, for example
				// "com.lanvovik.core.StcTreeView".
				check(page.findViewReference("com.lanvovik.core." + v) != null, v);
			}
			EModelService models = window().getService(EModelService.class);
			MWindow w = window().getService(MWindow.class);
			MUIElement observations = models.find("com.lanvovik.core.ObservationsView", models.getActivePerspective(w));
			check(observations.getTags().contains(IPresentationEngine.NO_CLOSE), "Observations closeable");
			MUIElement reports = models.find("com.lanvovik.core.ReportsView", models.getActivePerspective(w));
			check(reports.getTags().contains(IPresentationEngine.NO_MOVE), "Reports movable");
			// Only needs to exist in the model as a placeholder, not as an open view reference.
			check(models.find("com.lanvovik.core.ReportTextView", models.getActivePerspective(w)) != null, "Report placeholder");
			check(Arrays.asList(page.getShowViewShortcuts()).contains("com.lanvovik.core.ObservationView"), "shortcuts");
			check(Arrays.asList(page.getPerspectiveShortcuts()).contains(RESOURCE), "perspective shortcut");
		});
	}

	/**
	 * Runs off the display thread because it only reads the preference manager. Paths join page
	 * ids with '/', so the General page must remain while its Appearance child and the Connections
	 * sibling are gone.
	 */
	public void testCorePreferencePagesHidden() {
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		check(pm.find("CorePreferencePage/GeneralPreferencePage") != null, "General page kept");
		check(pm.find("CorePreferencePage/ConnectionsPreferencePage") == null, "Connections page");
		check(pm.find("CorePreferencePage/GeneralPreferencePage/AppearancePreferencePage") == null, "Appearance page");
		check(pm.find("com.lanvovik.core.preferences.ConnectionsPreferencePage") == null, "Connection Manager page");
	}

	/**
	 * Calls the plug-in's private setApaPdtoolsPreferences by reflection twice: a saved 5000 must
	 * survive it, and an empty value must be reset to 2000, the value the first check expects
	 * after startup.
	 */
	public void testLoginDelayDefaultKeptWhenSet() throws Exception {
		IEclipsePreferences pref = InstanceScope.INSTANCE.getNode(ApaPdtoolsPlugin.PLUGIN_ID);
		equal("2000", pref.get(ApaPdtoolsPlugin.P_LOGINDELAYMS, ""));
		Method set = ApaPdtoolsPlugin.class.getDeclaredMethod("setApaPdtoolsPreferences");
		set.setAccessible(true);
		pref.put(ApaPdtoolsPlugin.P_LOGINDELAYMS, "5000");
		set.invoke(ApaPdtoolsPlugin.getDefault());
		equal("5000", pref.get(ApaPdtoolsPlugin.P_LOGINDELAYMS, ""));
		pref.put(ApaPdtoolsPlugin.P_LOGINDELAYMS, "");
		set.invoke(ApaPdtoolsPlugin.getDefault());
		equal("2000", pref.get(ApaPdtoolsPlugin.P_LOGINDELAYMS, ""));
	}

	/**
	 * Looks up the perspective and sets it on the active page in a single display-thread call.
	 */
	static void perspective(String id) {
		ui(() -> window().getActivePage().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id)));
	}

	/**
	 * The view is only checked after leaving Resource and coming back, and StcTreeView must still
	 * be in the program's layout at the end.
	 */
	public void testLanvovikViewsHiddenOutsideItsPerspective() {
		perspective(RESOURCE);
		ui(() -> window().getActivePage().showView("com.lanvovik.core.ObservationsSearchView"));
		perspective(Perspective.ID);
		perspective(RESOURCE);
		check(ui(() -> window().getActivePage().findViewReference("com.lanvovik.core.ObservationsSearchView")) == null, "hidden");
		perspective(Perspective.ID);
		check(ui(() -> window().getActivePage().findViewReference("com.lanvovik.core.StcTreeView")) != null, "layout kept");
	}

	/**
	 * Runs the action the way the intro would, with the perspective id in the "pId" property, and
	 * requires it to leave the intro in standby. It waits half a second and then closes the intro,
	 * so later tests find no intro open.
	 */
	static void openPerspectiveAction(String pId) throws InterruptedException {
		IIntroManager intros = PlatformUI.getWorkbench().getIntroManager();
		// false opens the intro at full size rather than in standby, so the standby check shows
		// the action's effect.
		IIntroPart intro = ui(() -> intros.showIntro(window(), false));
		Properties params = new Properties();
		params.setProperty("pId", pId);
		ui(() -> new OpenPerspectiveAction().run(intro.getIntroSite(), params));
		check(ui(() -> intros.isIntroStandby(intro)), "standby");
		Thread.sleep(500);
		ui(() -> intros.closeIntro(intro));
	}

	public void testOpenPerspectiveActionSwitchesPerspective() throws Exception {
		perspective(RESOURCE);
		openPerspectiveAction(Perspective.ID);
		equal(Perspective.ID, ui(() -> window().getActivePage().getPerspective().getId()));
	}

	/**
	 * An id with no registered perspective must leave Resource active. The test then restores the
	 * program's perspective for the tests that follow.
	 */
	public void testOpenPerspectiveActionWithMissingPerspective() throws Exception {
		perspective(RESOURCE);
		openPerspectiveAction("com.example.missing.Perspective");
		equal(RESOURCE, ui(() -> window().getActivePage().getPerspective().getId()));
		perspective(Perspective.ID);
	}
}
