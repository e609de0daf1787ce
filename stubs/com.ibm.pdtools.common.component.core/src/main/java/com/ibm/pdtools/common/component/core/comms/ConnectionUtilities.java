// Stand-in for the PD Tools connection manager: the defined host connections (kept in the instance
// preferences), the listeners told of requests and changes, the socket to a host and its sign-in.
package com.ibm.pdtools.common.component.core.comms;

import com.ibm.pdtools.common.component.jhost.comms.AuthDetails;
import com.ibm.pdtools.common.component.jhost.comms.HostDetails;
import com.ibm.pdtools.common.component.jhost.comms.IHowIsGoing;
import com.ibm.pdtools.common.component.jhost.comms.IPDToolsConnectionChangeListener;
import com.ibm.pdtools.common.component.jhost.comms.IPDToolsConnectionRequestListener2;
import com.ibm.pdtools.common.component.jhost.comms.NonBlockingSocketIO;
import com.ibm.pdtools.common.component.jhost.comms.TheHost;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class ConnectionUtilities {
	static final List<IPDToolsConnectionRequestListener2> requestListeners = new CopyOnWriteArrayList<>();
	static final List<IPDToolsConnectionChangeListener> changeListeners = new CopyOnWriteArrayList<>();
	private static List<HostDetails> hosts;

	public static void addPDConnectionRequestListener2(IPDToolsConnectionRequestListener2 listener) {
		requestListeners.add(listener);
	}

	public static void addPDConnectionChangeListener(IPDToolsConnectionChangeListener listener) {
		changeListeners.add(listener);
	}

	private static Preferences store() {
		return InstanceScope.INSTANCE.getNode("com.ibm.pdtools.common.component.core").node("connections");
	}

	public static synchronized List<HostDetails> getSystemInformation() {
		if (hosts == null) {
			hosts = new ArrayList<>();
			try {
				for (String id : store().childrenNames()) {
					Preferences p = store().node(id);
					HostDetails h = new HostDetails();
					h.hostID = id;
					h.description = p.get("description", id);
					h.connectionName = p.get("connectionName", h.description);
					h.hostname = p.get("hostname", "");
					h.portNumber = p.getInt("port", 0);
					h.secured = p.getBoolean("secured", false);
					h.hostDefaultEncoding = p.get("encoding", h.hostDefaultEncoding);
					h.userId = p.get("userId", "");
					h.configurations = new ArrayList<>(Arrays.asList(p.get("configurations", "").split(",")));
					hosts.add(h);
				}
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<>(hosts);
	}

	static HostDetails find(String id) {
		for (HostDetails h : getSystemInformation()) {
			if (h.getHostID().equals(id)) {
				return h;
			}
		}
		return null;
	}

	public static boolean connectionExists(String id) {
		return find(id) != null;
	}

	private static synchronized void save(HostDetails h) throws BackingStoreException {
		Preferences p = store().node(h.hostID);
		p.put("description", h.description);
		p.put("connectionName", h.connectionName);
		p.put("hostname", h.hostname);
		p.putInt("port", h.portNumber);
		p.putBoolean("secured", h.secured);
		p.put("encoding", h.hostDefaultEncoding);
		p.put("userId", h.userId);
		p.put("configurations", String.join(",", h.configurations));
		store().flush();
	}

	public static void openDialogForNewConnection() {
		HostDetails h = new NewConnectionDialog(Display.getCurrent().getActiveShell()).ask();
		if (h == null) {
			return;
		}
		// an id names one connection for good: the last one given is kept, and none is given twice
		int n = store().getInt("lastId", 0) + 1;
		while (connectionExists(String.valueOf(n))) {
			n++;
		}
		h.hostID = String.valueOf(n);
		store().putInt("lastId", n);
		try {
			save(h);
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		getSystemInformation();
		hosts.add(h);
		changeListeners.forEach(l -> l.newConnection(h));
	}

	static void updateConnection(HostDetails oldHost, HostDetails newHost) throws BackingStoreException {
		save(newHost);
		hosts.set(hosts.indexOf(oldHost), newHost);
		changeListeners.forEach(l -> l.updatedConnection(oldHost, newHost));
	}

	public static void deleteConnection(String id) {
		try {
			store().node(id).removeNode();
			store().flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		getSystemInformation();
		hosts.removeIf(h -> h.getHostID().equals(id));
		changeListeners.forEach(l -> l.deletedConnection(id));
	}

	/** Opens the socket; the server first sends its properties, KEY=VALUE lines up to an empty line. */
	public static NonBlockingSocketIO newConnection(HostDetails host, String config, AuthDetails auth,
			IHowIsGoing howIsGoing) throws IOException {
		Socket socket = new Socket(host.getHostname(), host.getPortNumber());
		InputStream in = socket.getInputStream();
		host.serverProperties.clear();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int eq = line.indexOf('=');
			host.serverProperties.put(line.substring(0, eq), line.substring(eq + 1));
		}
		return new NonBlockingSocketIO(socket);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new EOFException("host closed the connection");
			}
			line.write(b);
		}
		return line.toString("UTF-8").trim();
	}

	/** Sign-in is not rebuilt: the user id saved with the connection. */
	public static AuthDetails getLogin(TheHost host, IHowIsGoing howIsGoing) throws IOException {
		if (host.details.userId.isEmpty()) {
			throw new IOException("no user id saved for connection " + host.details.getHostID());
		}
		return new AuthDetails(host.details.userId);
	}
}
