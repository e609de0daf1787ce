// Stand-in for the connection framework: something a connection category can connect with.
package com.ibm.cics.core.comm;

public abstract class AbstractConnectable {

	public abstract Class<? extends IConnection> getConnectionType();
}
