/*
 * Keeps the loaded models in step with the host connection list by calling loadModelsJob on a
 * shared ZosConnect whenever a connection is added or deleted. On an update, the reload runs only
 * when the new host's description, hostname or formatted port differs from the values last stored
 * in the plugin's chg fields. Those fields are shared state that remember the last update applied,
 * so a repeat notification with the same values reloads nothing.
 */
package com.lanvovik.apa.pdtools.connection;

import com.lanvovik.apa.pdtools.ApaPdtoolsPlugin;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.connection.ZosConnect;
import com.ibm.pdtools.common.component.jhost.comms.HostDetails;
import com.ibm.pdtools.common.component.jhost.comms.IPDToolsConnectionChangeListener;

public class ApaConnectionChangeListener implements IPDToolsConnectionChangeListener {
	/**
	 * One ZosConnect per listener, created at construction, serves all three callbacks.
	 */
	ZosConnect zosconnect;

	public ApaConnectionChangeListener() {
		zosconnect = new ZosConnect();
	}

	@Override
	public void deletedConnection(String connectionId) {
		zosconnect.loadModelsJob();
	}

	@Override
	public void newConnection(HostDetails host) {
		zosconnect.loadModelsJob();
	}

	@Override
	public void updatedConnection(HostDetails oldHost, HostDetails newHost) {
		
		String connectionname = newHost.getDescription();
	    String servername = newHost.getHostname();
	    // The port is formatted to text so that it compares with the stored chgPortname string,
	    // e.g. 8080 becomes "8080".
	    String portname = CorePlugin.getDefault().constants.portdecfmt.format(newHost.getPortNumber());
	    // The chg fields must be non-null here or equals throws, and all three must match for the
	    // update to be ignored.
	    if ((ApaPdtoolsPlugin.getDefault().chgConnectionname.equals(connectionname)) &&
	    	(ApaPdtoolsPlugin.getDefault().chgServername.equals(servername)) &&
	    	(ApaPdtoolsPlugin.getDefault().chgPortname.equals(portname))) {
	    	return;
	    } else {
			ApaPdtoolsPlugin.getDefault().chgConnectionname = connectionname;
			ApaPdtoolsPlugin.getDefault().chgServername = servername;
			ApaPdtoolsPlugin.getDefault().chgPortname = portname;
			zosconnect.loadModelsJob();
	    }
	}
}
