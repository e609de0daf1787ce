// Stand-in for the PD Tools connection manager: told of new, updated and deleted connections.
package com.ibm.pdtools.common.component.jhost.comms;

public interface IPDToolsConnectionChangeListener {
	void newConnection(HostDetails host);

	void updatedConnection(HostDetails oldHost, HostDetails newHost);

	void deletedConnection(String connectionId);
}
