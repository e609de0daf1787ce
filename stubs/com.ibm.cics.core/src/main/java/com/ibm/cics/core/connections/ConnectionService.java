// Stand-in for the connection framework's service: the connectable registered for each category.
package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.AbstractConnectable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionService {
	private final Map<String, AbstractConnectable> connectables = new ConcurrentHashMap<>();

	public void setConnectable(String category, AbstractConnectable connectable) {
		connectables.put(category, connectable);
	}
}
