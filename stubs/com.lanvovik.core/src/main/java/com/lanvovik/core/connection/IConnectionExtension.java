// Stand-in for the core plug-in's connection extension point: what a product plug-in provides so
// that the core can reach a remote server and show its connections.
package com.lanvovik.core.connection;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IViewSite;

public interface IConnectionExtension {
	void createConnectionListener();

	String getConnectionPartKey(String key);

	void setConnectionStatus(IViewSite viewsite);

	int zosRead(String command, IProgressMonitor monitor);

	int zosWrite(byte[] bnetMessage, IProgressMonitor monitor);

	int checkServerExtension(IProgressMonitor monitor);

	String getConnectionStatus(String connid);

	boolean getConnectionAttrib(String connid);

	String getConnectionId();

	String getConnectionName();

	String getServerName();

	String getPortName();

	boolean getIsConnectionRemote();

	Action makeConnectionsAction();

	Action makeAddSystemAction();

	Action makeRemoveSystemAction(TreeViewer tv);

	Action makeDisconnectAction();

	void establishSSL(String hostName, int port);

	InputStream getSslInputStream() throws Exception;

	OutputStream getSslOutputStream() throws Exception;

	int getSslReceiveBufferSize() throws Exception;

	void closeSslSocket() throws Exception;
}
