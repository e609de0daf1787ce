// Stand-in for the PD Tools connection manager: a host to sign in to.
package com.ibm.pdtools.common.component.jhost.comms;

public class TheHost {
	public final HostDetails details;

	public TheHost(HostDetails details) {
		this.details = details;
	}
}
