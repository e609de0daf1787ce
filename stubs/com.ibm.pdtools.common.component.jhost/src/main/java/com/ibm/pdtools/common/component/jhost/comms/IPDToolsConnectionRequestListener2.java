// Stand-in for the PD Tools connection manager: told when a person asks to connect or disconnect a host.
package com.ibm.pdtools.common.component.jhost.comms;

import java.util.List;

public interface IPDToolsConnectionRequestListener2 {
	void connect(String hostId, List<String> configs);

	void disconnect(String hostId);
}
