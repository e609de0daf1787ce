// Stand-in for the connection framework's plug-in: holds the connection service.
package com.ibm.cics.core.connections;

public class ConnectionsPlugin {
	private static final ConnectionsPlugin plugin = new ConnectionsPlugin();
	private final ConnectionService connectionService = new ConnectionService();

	public static ConnectionsPlugin getDefault() {
		return plugin;
	}

	public ConnectionService getConnectionService() {
		return connectionService;
	}
}
