// Stand-in for the PD Tools connection manager: the sign-in of a host.
package com.ibm.pdtools.common.component.jhost.comms;

public class AuthDetails {
	private final String username;

	public AuthDetails(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
