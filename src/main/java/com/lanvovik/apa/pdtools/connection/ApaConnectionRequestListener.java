/*
 * Turns requests to connect or disconnect an APA host into a live session. connect(hostId,
 * configs) goes on only when the APA config is listed, then connect(hostId) tears down the prior
 * host with forceCancelZos, marks the host as in progress and connected, and runs pdToolsConnect
 * on the UI thread. pdToolsConnect opens the socket inside a progress dialog and wires its streams
 * into the shared CorePlugin session. It then logs the server properties, sets the logon fields
 * and logs on, then either loads models or disconnects on failure. State is shared through the
 * plugin singletons, the preference keys activeConnectionId, coreConnected and stcRefresh, and
 * activeHost.
 */
package com.lanvovik.apa.pdtools.connection;

import com.lanvovik.apa.pdtools.ApaPdtoolsPlugin;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.connection.ZosConnect;
import com.lanvovik.core.internal.Constants;
import com.ibm.pdtools.common.component.core.comms.ConnectionUtilities;
import com.ibm.pdtools.common.component.core.util.PDUtils;
import com.ibm.pdtools.common.component.jhost.comms.AuthDetails;
import com.ibm.pdtools.common.component.jhost.comms.HostDetails;
import com.ibm.pdtools.common.component.jhost.comms.IPDToolsConnectionRequestListener2;
import com.ibm.pdtools.common.component.jhost.comms.TheHost;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ApaConnectionRequestListener implements IPDToolsConnectionRequestListener2 {

	/**
	 * Set by pdToolsConnect and read by logServerProperties, setLogonVars and the dialog runnable,
	 * so those must run only after pdToolsConnect has assigned it.
	 */
	private HostDetails activeHost;
	Constants constants = new Constants();
	ApaConnectionExtension connextension;
	ZosConnect zosconnect = new ZosConnect();
	public static final String APA_CONNECTION_CONFIG = "APA";

	private int delayMs = 0;
	/**
	 * The pattern has no grouping separator or decimals, so port 8080 formats as "8080".
	 */
	DecimalFormat portdecfmt = new DecimalFormat("#####");

	public ApaConnectionRequestListener() {
		connextension = new ApaConnectionExtension();
	}
	
	
	@Override
	public void connect(String hostId, List<String> configs) {
		boolean apaConfigured = false;
		// The match ignores case, so "apa" counts; an empty list leaves apaConfigured false and
		// nothing happens.
		for (int i = 0; i < configs.size(); i++) {
			if (configs.get(i).equalsIgnoreCase(APA_CONNECTION_CONFIG)) {
				apaConfigured = true;
				break;
			}
		}
		if(!apaConfigured)
		{
			return;
		}
		connect(hostId);
	}

	/**
	 * connect - connects to the given host unless it is already connected
	 * or a connection to it is already in progress.
	 * @param hostId identifies the host connection
	 */
	public void connect(String hostId) {
		// Nothing to do if this host is already connected
		if (zosconnect.getAHostById(hostId) != null) {
			return;
		}
		
		// Terminate the previously active connection first
		String priorhost = CorePlugin.getDefault().getPreferenceStore().getString("activeConnectionId");
		forceCancelZos(priorhost);
		// An empty marker means no connect is pending, so this host claims it; if a different host
		// holds it, the marker is left alone and this connect still goes ahead, and only a repeat
		// request for the same host stops here.
		if(ApaPdtoolsPlugin.getDefault().connectHostInProgress.length() <= 0){
			ApaPdtoolsPlugin.getDefault().connectHostInProgress = hostId;
		}
		else
		{
			if(ApaPdtoolsPlugin.getDefault().connectHostInProgress.equals(hostId)){
				return;		
			}
		}
		
		// The host is recorded as connected before logon succeeds; the failure paths remove it
		// again through disconnect.
		CorePlugin.getDefault().connectedHosts.add(hostId);	
		
		String logstr = "connect:  ADFz Connect Request "+hostId;
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);

				
		// syncExec blocks the caller until pdToolsConnect, including its modal progress dialog,
		// has finished on the UI thread.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				pdToolsConnect(hostId);
			}
		});
	}

	public void disconnect(String hostId) {
			
		// Both lookups must find the host, the ZosConnect one and the configured-host one, or the
		// call is a no-op.
		HostDetails discHost = getHostById(hostId);
		if (zosconnect.getAHostById(hostId) == null) {
			return;
		} else if (discHost == null) {		
			return;
		}
		String logstr = "disconnect:  ADFz Disconnect Request "+hostId;
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		// Clearing the in-progress marker lets a later connect for this same host go ahead.
		ApaPdtoolsPlugin.getDefault().connectHostInProgress = "";

		CorePlugin.getDefault().connectedHosts.remove(hostId);		
		connextension.disconnectZosJob();
	}

	/**
	 * getHostById - returns the configured host with the given id, or null
	 */
	
	public HostDetails getHostById(String hostId) {
		
		// Walks the configured hosts in order and returns the first whose id equals hostId.
		Iterator hosts = ConnectionUtilities.getSystemInformation().iterator();

		while (hosts.hasNext()) {
			HostDetails host = (HostDetails) hosts.next();

			if (host.getHostID().equals(hostId)) {
				return host;
			}
		}

		return null;
	}

	public void pdToolsConnect(String hostId) {
		activeHost = getHostById(hostId);
		
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell());
		try {
	
			// With fork true the runnable runs off the UI thread, which is why every dialog and
			// workbench lookup inside it goes through Display.syncExec; cancelable true lets the
			// user cancel through the monitor.
			dialog.run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						String logstr = "pdToolsConnect:  Establishing ADFz/APA Connection, connecting to APA:"+activeHost.getHostname()+":"+activeHost.getPortNumber();
						System.out.println("ApaConnectionRequestListener - "+logstr);
						
						CorePlugin.getDefault().log.info(logstr);
		
						// The adapter is kept on the plugin so that setLogonVars can pass the same
						// progress reporter to getLogin.
						ApaPdtoolsPlugin.getDefault().howIsGoing = PDUtils.convertIprogressToIHowIsGoing(monitor);
						ApaPdtoolsPlugin.getDefault().nbsio = ConnectionUtilities
								.newConnection(activeHost, APA_CONNECTION_CONFIG, null, ApaPdtoolsPlugin.getDefault().howIsGoing);
						CorePlugin.getDefault().session.socket = ApaPdtoolsPlugin.getDefault().nbsio.getSocket();
						
						CorePlugin.getDefault().session.inputstream = CorePlugin.getDefault().session.socket.getInputStream();
						CorePlugin.getDefault().session.outputstream = CorePlugin.getDefault().session.socket.getOutputStream();
											
						// The response buffer is four times the socket receive buffer, e.g. a
						// 65536-byte receive buffer gives a 262144-byte array.
						int socketBufferSize = CorePlugin.getDefault().session.socket.getReceiveBufferSize() * 4;
						CorePlugin.getDefault().session.responseArray = new byte[socketBufferSize];
						
						logServerProperties();
						
						//Save active connection id
						CorePlugin.getDefault().getPreferenceStore().setValue("activeConnectionId", activeHost.getHostID());
						
						ApaPdtoolsPlugin.getDefault().monitor = monitor;
						// coreConnected stays false until logon returns code 0.
						CorePlugin.getDefault().getPreferenceStore().setValue("coreConnected", false);

						// Must come before logonZos, because it fills the address, port and SSL
						// fields that logon reads from zosconnect.
						setLogonVars();

						zosconnect.logonZos();
						
						// A zero connrc is the only success case; any other value shows errmsg and
						// disconnects, which also clears the in-progress marker when both host
						// lookups succeed.
						if (zosconnect.connrc == 0) {
							ApaPdtoolsPlugin.getDefault().connectHostInProgress = "";
							
							CorePlugin.getDefault().getPreferenceStore().setValue("coreConnected", true);

							zosconnect.loadModelsJob();
						} else {
							//Display zosconnect errors if any then disconnect
							Display.getDefault().syncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
											Messages.getString("ApaConnection.MessageDialog.errorTitle.ConnectionFailed"), zosconnect.errmsg); //$NON-NLS-1$
								}
							});
							logstr = "pdToolsConnect:  APA Connection Error Reason :  "+zosconnect.connrsn+", Message :  "+zosconnect.errmsg;
							System.out.println("ApaConnectionRequestListener - "+logstr);
							CorePlugin.getDefault().log.error(logstr);
							
							//Disconnect APA
							disconnect(activeHost.getHostID());
						}
						
					} catch (Exception e) {
						//Display generic error message then disconnect
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
										Messages.getString("ApaConnection.MessageDialog.errorTitle.ConnectionFailed"), //$NON-NLS-1$
										"Error establishing connection to APA server, reference log for details\n"+zosconnect.errmsg); //$NON-NLS-1$
							}
						});
						
						String logstr = "pdToolsConnect:  Connection Exception :  "+e.getMessage();
						System.out.println("ApaConnectionRequestListener - "+logstr);
						CorePlugin.getDefault().log.error(logstr);
						
						//Disconnect APA
						disconnect(activeHost.getHostID());
						
						// Rethrowing ends the runnable before the stcRefresh step, and dialog.run
						// passes the exception out to the handler below, which only logs it.
						throw new InvocationTargetException(e);
					}

					// The active window is only known on the UI thread, so the check runs there.
					// With no active window stcRefresh is not set.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
							if (null != workbenchWindow) {
								IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

								if (workbenchPage != null) {
									// stcRefresh is set only when the active perspective id
									// contains that substring.
									if (workbenchPage.getPerspective().getId().contains("lanvovik")) {
										CorePlugin.getDefault().getPreferenceStore().setValue("stcRefresh", true);
									}
								}
							}
						}
					});
		
				}
			});
		} catch (InvocationTargetException e) {
			String logstr = "pdToolsConnect: InvocationTargetException :  "+e;
			System.out.println("ApaConnectionRequestListener - "+logstr);
			CorePlugin.getDefault().log.error(logstr);
		} catch (InterruptedException e) {
			String logstr = "pdToolsConnect: InterruptedException :  "+e;
			System.out.println("ApaConnectionRequestListener - "+logstr);
			CorePlugin.getDefault().log.error(logstr);
		}
	}

	/**
	 * setLogonVars - sets the logon user id and host address details
	 */
	private void setLogonVars() {
		// Get logon user id
		try {
			// On a login lookup failure the error is logged and tsoid is cleared, so no user id of
			// an earlier host is used. The address, port and SSL fields are still set.
			TheHost host = new TheHost(activeHost);
			AuthDetails auth = ConnectionUtilities.getLogin(host, ApaPdtoolsPlugin.getDefault().howIsGoing);
			CorePlugin.getDefault().tsoid = auth.getUsername();
		} catch (Exception e) {
			String logstr = "setLogonVars: Exception retrieving ADFz AuthDetails :  "+e;
			System.out.println("ApaConnectionRequestListener - "+logstr);
			CorePlugin.getDefault().log.error(logstr);
			CorePlugin.getDefault().tsoid = "";
		}

		// These three fields are set even when the login lookup above failed.
		zosconnect.shostAddress = activeHost.getHostname();
		// The shared Constants formatter turns the port into text, e.g. 8080 becomes "8080".
		zosconnect.scpuPort = constants.portdecfmt.format(activeHost.getPortNumber());
		zosconnect.sslConnect = activeHost.isSecured();
	}
	
	/**
	 * forceCancelZos - terminates the current connection
	 */

	public void forceCancelZos(String hostId) {
				
		// Runs on the UI thread and blocks the caller until the shutdown and close steps are done.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				String logstr = "Forcing Termination of ADFz/APA Connection";
				System.out.println("ApaConnectionRequestListener - "+logstr);
				CorePlugin.getDefault().log.debug(logstr);

				//Send SHUTDOWN over an open remote connection
				if (CorePlugin.getDefault().getPreferenceStore().getString("dataSource").compareToIgnoreCase("remote") >= 0 &&
						ApaPdtoolsPlugin.getDefault().nbsio != null &&
						!ApaPdtoolsPlugin.getDefault().nbsio.isClosed()) {
					CorePlugin.getDefault().session.doCmdResp("SHUTDOWN", CorePlugin.getDefault().getPreferenceStore().getString("dataSource"));
				}
 	
				try {
					if (ApaPdtoolsPlugin.getDefault().nbsio != null) {
						ApaPdtoolsPlugin.getDefault().nbsio.closeConnection();
					}
					CorePlugin.getDefault().session.endSession();

					ApaPdtoolsPlugin.getDefault().connectHostInProgress = "";
				}
				catch (Exception e) {
					System.out.println("forceCancelZos, Force zOS return code is "+ String.valueOf(CorePlugin.getDefault().session.getDoCmdRespRc()));
					CorePlugin.getDefault().log.debug("forceCancelZos, Force zOS return code is "+ String.valueOf(CorePlugin.getDefault().session.getDoCmdRespRc()));
					zosconnect.setConnectLocal();
				    zosconnect.connectZos();					
				}

				// The host is removed from connectedHosts whether or not closing failed.
				CorePlugin.getDefault().connectedHosts.remove(hostId);	
			}
		});
	}
	
	/**
	 * Logs the bundle versions, host details and every server property, and copies the port,
	 * SERVERNAME, SERVERVERSION and RELEASE into the shared session; any other property is only
	 * logged.
	 */
	private void logServerProperties() {
		String logstr = "**** ADFz HOST CONNECTION PROPERTIES ****";
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		//ADFz Core Bundle Version
		logstr = "com.ibm.pdtools.common.component.core Version: "+String.valueOf(Platform.getBundle("com.ibm.pdtools.common.component.core").getVersion());
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		//ADFz Core API Bundle Version
		logstr = "com.ibm.pdtools.common.component.jhost Version: "+String.valueOf(Platform.getBundle("com.ibm.pdtools.common.component.jhost").getVersion());
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		//ADFz Connection Name
		logstr = "Connection Name: " + activeHost.getConnectionName();
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		//ADFz Connection Description
		logstr = "Description: " + activeHost.getDescription();
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		//ADFz Host Default Encoding
		logstr = "Default Encoding: " + activeHost.getHostDefaultEncoding();
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		//ADFz Host ID of Connection Used With APA
		logstr = "Host ID: "+activeHost.getHostID();
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		//ADFz Host Name Used With APA  API
		logstr = "Host Name: " + activeHost.getHostname();
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		//ADFz Host Port Number Used With APA  API
		logstr = "Port Number: " + activeHost.getPortNumber();
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		// ADFz Common Server Port
		CorePlugin.getDefault().session.CommonServerPort = portdecfmt.format(activeHost.getPortNumber());
		
		//ADFZ HostProps
		Map<String, String> hostprops = activeHost.getServerProperties();		
		for (String key : hostprops.keySet()) {
			logstr = key+": "+hostprops.get(key);
			System.out.println("ApaConnectionRequestListener - "+logstr);
			CorePlugin.getDefault().log.info(logstr);
			
			// Keys are matched exactly and with case, so a key spelled "servername" would only be
			// logged.
			if (key.equals("SERVERNAME")) {
				CorePlugin.getDefault().session.CommonServerName = hostprops.get(key);
			} else if (key.equals("SERVERVERSION")) {
				CorePlugin.getDefault().session.CommonServerVersion = hostprops.get(key);
			} else if (key.equals("RELEASE")) {				
				CorePlugin.getDefault().session.CommonServerRelease = hostprops.get(key);
			}
		}

		logstr = "**** ADFz HOST CONNECTION PROPERTIES   END ****";
		System.out.println("ApaConnectionRequestListener - "+logstr);
		CorePlugin.getDefault().log.info(logstr);
		
		return;
	}
}
