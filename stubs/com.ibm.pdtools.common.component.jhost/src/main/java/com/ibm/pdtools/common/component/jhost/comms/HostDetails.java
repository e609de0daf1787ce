// Stand-in for the PD Tools connection manager: one defined host connection.
package com.ibm.pdtools.common.component.jhost.comms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostDetails {
	public String hostID;
	public String description;
	public String connectionName;
	public String hostname;
	public int portNumber;
	public boolean secured;
	public String hostDefaultEncoding = "IBM-037";
	public String userId = "";
	public List<String> configurations = new ArrayList<>();
	public Map<String, String> serverProperties = new HashMap<>();

	public HostDetails copy() {
		HostDetails h = new HostDetails();
		h.hostID = hostID;
		h.description = description;
		h.connectionName = connectionName;
		h.hostname = hostname;
		h.portNumber = portNumber;
		h.secured = secured;
		h.hostDefaultEncoding = hostDefaultEncoding;
		h.userId = userId;
		h.configurations = new ArrayList<>(configurations);
		return h;
	}

	public String getHostID() {
		return hostID;
	}

	public String getDescription() {
		return description;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public boolean isSecured() {
		return secured;
	}

	public String getHostDefaultEncoding() {
		return hostDefaultEncoding;
	}

	public Map<String, String> getServerProperties() {
		return serverProperties;
	}
}
