/*
 * Eclipse UI bundle activator for the APA PD Tools integration, keeping connection state in public
 * fields of a singleton that other code reaches through getDefault. start sets the singleton,
 * trims the core preference pages, seeds the login delay preference and registers the PD Tools
 * connection category. stop clears the host, sends SHUTDOWN for a remote data source, closes the
 * socket and session, and switches the core to a local connection. getDefault returns this
 * instance only between start and stop.
 */
package com.lanvovik.apa.pdtools;

import com.lanvovik.apa.pdtools.connection.IApaConnection;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.connection.ZosConnect;
import com.ibm.cics.core.comm.AbstractConnectable;
import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.pdtools.common.component.jhost.comms.HostDetails;
import com.ibm.pdtools.common.component.jhost.comms.IHowIsGoing;
import com.ibm.pdtools.common.component.jhost.comms.NonBlockingSocketIO;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator: start registers the connectable for PD Tools connections, and stop shuts down
 * the session and points the core plugin back at a local connection.
 */
public class ApaPdtoolsPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.lanvovik.apa.pdtools";
	/**
	 * Set in start and cleared near the end of stop; getDefault returns null outside that window.
	 */
	private static ApaPdtoolsPlugin plugin;
	public static final String P_LOGINDELAYMS = "loginDelayMs";
	/**
	 * Written to the preference node only when the stored value is absent or empty.
	 */
	public String loginDelayMsDefault = "2000";
	public static String PDTOOLS_CATEGORY =
			"com.ibm.pdtools.comms.cics.category";
	public NonBlockingSocketIO nbsio;
	public HostDetails aHost
	= null;
	public IProgressMonitor monitor;
	public IHowIsGoing howIsGoing;
	public String connectHostInProgress = "";
	public String chgConnectionname = "";
	public String chgServername = "";
	public String chgPortname = "";

	@SuppressWarnings("deprecation")
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		
		String logstr = "***** "
				+ Platform.getResourceString(getBundle(), "%Plugin.name")
				+ " *****";
		System.out.println(logstr);
		CorePlugin.getDefault().logInfo(logstr);
		CorePlugin.getDefault().log.info(logstr);
		hideApaPreferences();
		setApaPdtoolsPreferences();
		
		// Binds the PD Tools category to a connectable whose connection type is IApaConnection, so
		// connections in that category are typed as APA connections.
		ConnectionsPlugin
		.getDefault()
		.getConnectionService()
		.setConnectable(PDTOOLS_CATEGORY,
				new AbstractConnectable() {

					public Class<? extends IConnection> getConnectionType() {
						return IApaConnection.class;
					}
				});
		
		System.gc();
	}

	public void stop(BundleContext context) throws Exception {

		if (getDefault().aHost != null) {
			getDefault().aHost = null;
		}
		// Lexical comparison ignoring case: "remote", or any value sorting at or after it such as
		// "Remote", sends SHUTDOWN naming that data source, while "local" sorts before it and
		// skips the call.
		if (CorePlugin.getDefault().getPreferenceStore()
				.getString("dataSource")
				.compareToIgnoreCase("remote") >= 0) {
			CorePlugin
					.getDefault()
					.session
					.doCmdResp("SHUTDOWN",
							CorePlugin.getDefault().getPreferenceStore()
									.getString("dataSource"));
		}
		// Both calls share one try, so if closing the socket throws, endSession is skipped and the
		// error is only printed.
		try {
			if (getDefault().nbsio != null)
				getDefault().nbsio.closeConnection();
			CorePlugin.getDefault().session.endSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ZosConnect zosConnect = new ZosConnect();
		zosConnect.setConnectLocal();
		String logstr = "***** "
				+ Platform.getResourceString(getBundle(), "%Plugin.name")
				+ " Stopped *****";
		System.out.println(logstr);
		CorePlugin.getDefault().logInfo(logstr);
		CorePlugin.getDefault().log.info(logstr);

		try {
			// The singleton is cleared before super.stop, and any exception from super.stop is
			// swallowed.
			plugin = null;
			super.stop(context);
		} catch (Exception e) {

		}

	}

	public static ApaPdtoolsPlugin getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}


	/**
	 * Removes the Connections page under the core page and the Appearance page under General; any
	 * exception, such as a missing node, is swallowed so start goes on.
	 */
	public void hideApaPreferences() {
		PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();
		IPreferenceNode nd;
		try {
			IPreferenceNode connNode = preferenceManager.find("CorePreferencePage");
				if (connNode!= null) {
					nd = connNode.remove("ConnectionsPreferencePage");
			}
		 nd = connNode.findSubNode("GeneralPreferencePage");
		 nd = nd.remove("AppearancePreferencePage");	
		}
		catch( Exception e ) {}
	}
	
	private void setApaPdtoolsPreferences() {
		IEclipsePreferences pref = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
		try {
			// flush persists the seeded default to instance scope; failures are ignored.
			if (pref.get(P_LOGINDELAYMS, "").length() <= 0) {
				pref.put(P_LOGINDELAYMS, loginDelayMsDefault);
				pref.flush();
			}
		} catch (Exception e) {
		}
	}

}
