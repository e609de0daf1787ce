// Stand-in for the PD Tools host's own connect, disconnect and edit actions, as Equinox console
// commands (pdtools:connect ID, disconnect ID, update ID NAME HOST PORT).
package com.ibm.pdtools.common.component.core.comms;

import com.ibm.pdtools.common.component.jhost.comms.HostDetails;

public class ConsoleCommands {

	public void connect(String id) {
		HostDetails h = ConnectionUtilities.find(id);
		if (h == null) {
			System.out.println("no connection " + id);
			return;
		}
		ConnectionUtilities.requestListeners.forEach(l -> l.connect(id, h.configurations));
	}

	public void disconnect(String id) {
		ConnectionUtilities.requestListeners.forEach(l -> l.disconnect(id));
	}

	public void update(String id, String name, String hostname, int port) throws Exception {
		HostDetails oldHost = ConnectionUtilities.find(id);
		if (oldHost == null) {
			System.out.println("no connection " + id);
			return;
		}
		HostDetails newHost = oldHost.copy();
		newHost.description = name;
		newHost.connectionName = name;
		newHost.hostname = hostname;
		newHost.portNumber = port;
		ConnectionUtilities.updateConnection(oldHost, newHost);
	}
}
