package com.lanvovik.apa.pdtools.connection;

import static com.lanvovik.apa.pdtools.TestApplication.*;

import com.ibm.pdtools.common.component.core.comms.ConnectionUtilities;
import com.ibm.pdtools.common.component.core.comms.ConsoleCommands;
import com.ibm.pdtools.common.component.jhost.comms.NonBlockingSocketIO;
import com.lanvovik.apa.pdtools.ApaPdtoolsPlugin;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.StcTreeView;
import com.lanvovik.core.internal.ZosSession;
import com.lanvovik.core.models.StcModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConnectionTest {
	static final String PORT = System.getProperty("apa.test.port");
	/**
	 * Incremented by setUp's closer thread; a test compares the count before and after to see that
	 * exactly one error dialog appeared.
	 */
	static final AtomicInteger errorDialogs = new AtomicInteger();
	/**
	 * Host ids made by setUp: apa has the APA configuration, other only FA, dead uses port 1 so
	 * connecting fails, and nouser has an empty user id.
	 */
	static String apa, other, dead, nouser;
	static ApaConnectionRequestListener listener = new ApaConnectionRequestListener();

	static ApaConnectionExtension ext() {
		return (ApaConnectionExtension) CorePlugin.getDefault().connectionextension;
	}

	static String dataSource() {
		return CorePlugin.getDefault().getPreferenceStore().getString("dataSource");
	}

	/**
	 * Matches the exact title of a visible shell. Must run on the display thread, which callers
	 * ensure through ui or syncExec.
	 */
	static Shell shell(String title) {
		for (Shell s : Display.getDefault().getShells()) {
			if (s.isVisible() && title.equals(s.getText())) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Collects Text widgets depth first in child order; addSystem relies on this order to match
	 * values to fields.
	 */
	static void texts(Composite parent, List<Text> texts) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Text) {
				texts.add((Text) c);
			} else if (c instanceof Composite) {
				texts((Composite) c, texts);
			}
		}
	}

	/** Add System: fills the new-connection dialog and presses OK; returns the connection's id. */
	static String addSystem(String name, String port, String user, String configs) throws Exception {
		// asyncExec because the action opens a modal dialog, and syncExec would not return until
		// that dialog closed. The test thread waits for the shell instead.
		Display.getDefault().asyncExec(() -> ext().makeAddSystemAction().run());
		waitFor(() -> ui(() -> shell("New Connection") != null));
		ui(() -> {
			List<Text> texts = new ArrayList<>();
			texts(shell("New Connection"), texts);
			// Assumed to follow the dialog's field order: name, host, port, user, configurations.
			// For example, addSystem("Other", PORT, "TESTER", "FA") gives that connection only the
			// FA configuration.
			String[] values = { name, "127.0.0.1", port, user, configs };
			for (int i = 0; i < values.length; i++) {
				texts.get(i).setText(values[i]);
			}
			// Notifying the default button's selection listeners acts as pressing OK.
			shell("New Connection").getDefaultButton().notifyListeners(SWT.Selection, new Event());
		});
		// The id is looked up by description, so names passed to addSystem must be unique.
		waitFor(() -> ConnectionUtilities.getSystemInformation().stream().anyMatch(h -> h.getDescription().equals(name)));
		String id = ConnectionUtilities.getSystemInformation().stream().filter(h -> h.getDescription().equals(name)).findFirst().get().getHostID();
		// Also waits for the core plug-in to build an StcModel for the connection, so tests can
		// later select it in the tree.
		waitFor(() -> CorePlugin.getDefault().stcModels.stream().anyMatch(m -> m.connectionid.equals(id)));
		return id;
	}

	/**
	 * synchronized and guarded by apa == null, so the connections and the closer thread are
	 * created once per run, whichever test or StopTest calls first.
	 */
	static synchronized void setUp() throws Exception {
		if (apa == null) {
			apa = addSystem("Test APA", PORT, "TESTER", "APA");
			other = addSystem("Other", PORT, "TESTER", "FA");
			dead = addSystem("Dead", "1", "TESTER", "APA");
			nouser = addSystem("No user", PORT, "", "APA");
			// Polls every 200 ms on the display thread and closes the failure dialog without user
			// input. Daemon, so it does not keep the VM alive.
			Thread closer = new Thread(() -> {
				while (true) {
					Display.getDefault().syncExec(() -> {
						Shell s = shell("APA Connection Failed");
						if (s != null) {
							errorDialogs.incrementAndGet();
							s.close();
						}
					});
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			closer.setDaemon(true);
			closer.start();
		}
	}

	static void disconnectAndWait(Runnable disconnect) throws Exception {
		disconnect.run();
		// Both conditions are polled because they may only settle after the disconnect call has
		// returned.
		waitFor(() -> "local".equals(dataSource()) && ApaPdtoolsPlugin.getDefault().nbsio.isClosed());
	}

	/**
	 * stcRefresh is turned off first, so finding it true afterwards shows that the connect turned
	 * it on. The session must hold the server's name, version and release, and the server must
	 * acknowledge SHUTDOWN on disconnect.
	 */
	public void testConnectAndDisconnectRequests() throws Exception {
		setUp();
		CorePlugin core = CorePlugin.getDefault();
		core.getPreferenceStore().setValue("stcRefresh", false);
		listener.connect(apa, List.of("APA"));
		check(core.connectedHosts.contains(apa), "connected");
		check(core.getPreferenceStore().getBoolean("stcRefresh"), "stcRefresh");
		equal("connected", ext().getConnectionStatus(apa));
		equal("remote", dataSource());
		equal("localhost", core.session.CommonServerName);
		equal("1.0.0", core.session.CommonServerVersion);
		equal("1", core.session.CommonServerRelease);
		equal("TESTER", core.tsoid);
		equal("", ApaPdtoolsPlugin.getDefault().connectHostInProgress);
		disconnectAndWait(() -> listener.disconnect(apa));
		check(core.session.byteBufToString(0, 1000).contains("SHUTDOWN ACKNOWLEDGED"), "SHUTDOWN answered");
		equal("disconnected", ext().getConnectionStatus(apa));
	}

	/**
	 * A host whose configurations lack APA must not be connected by this extension.
	 */
	public void testConnectRequestWithoutApaConfigurationIgnored() throws Exception {
		setUp();
		listener.connect(other, List.of("FA"));
		check(!CorePlugin.getDefault().connectedHosts.contains(other), "connected");
	}

	/**
	 * Items carry their host id as data, and the test takes the last item as the stop entry, by
	 * position.
	 */
	public void testConnectionsDropDownStartAndStop() throws Exception {
		setUp();
		Action connections = ext().makeConnectionsAction();
		equal("APA Connections", connections.getText());
		// getMenu builds SWT widgets on the window's shell, so it runs on the display thread.
		MenuItem[] items = ui(() -> connections.getMenuCreator().getMenu(window().getShell()).getItems());
		MenuItem start = ui(() -> Arrays.stream(items).filter(i -> apa.equals(i.getData())).findFirst().get());
		equal("Start Test APA", ui(() -> start.getText()));
		ui(() -> start.notifyListeners(SWT.Selection, new Event()));
		check(CorePlugin.getDefault().connectedHosts.contains(apa), "connected");
		MenuItem stop = items[items.length - 1];
		disconnectAndWait(() -> ui(() -> stop.notifyListeners(SWT.Selection, new Event())));
		check(!CorePlugin.getDefault().connectedHosts.contains(apa), "disconnected");
	}

	/**
	 * Connecting to dead must show exactly one error dialog, clear the in-progress host and return
	 * to local, and a later connect to apa must still work.
	 */
	public void testConnectFailureShowsErrorThenLaterConnectWorks() throws Exception {
		setUp();
		int before = errorDialogs.get();
		new ConsoleCommands().connect(dead); // the host's own request, to every listener it holds
		equal(before + 1, errorDialogs.get());
		check(!CorePlugin.getDefault().connectedHosts.contains(dead), "still connected");
		equal("", ApaPdtoolsPlugin.getDefault().connectHostInProgress);
		waitFor(() -> "local".equals(dataSource()));
		listener.connect(apa, List.of("APA"));
		check(CorePlugin.getDefault().connectedHosts.contains(apa), "connected");
		disconnectAndWait(() -> listener.disconnect(apa));
	}

	/**
	 * The connect must succeed with an empty user id, and tsoid must be overwritten with that
	 * empty id.
	 */
	public void testMissingUserIdStillConnects() throws Exception {
		setUp();
		CorePlugin.getDefault().tsoid = "BEFORE";
		listener.connect(nouser, List.of("APA"));
		check(CorePlugin.getDefault().connectedHosts.contains(nouser), "connected");
		equal("", CorePlugin.getDefault().tsoid);
		disconnectAndWait(() -> listener.disconnect(nouser));
	}

	/**
	 * getConnectionAttrib(apa) must load that connection's name, host and port, which the getters
	 * then return; an id that does not exist gives false.
	 */
	public void testConnectionAttributes() throws Exception {
		setUp();
		check(ext().getConnectionAttrib(apa), "attributes");
		equal("Test APA", ext().getConnectionName());
		equal("127.0.0.1", ext().getServerName());
		equal(PORT, ext().getPortName());
		check(!ext().getIsConnectionRemote(), "remote");
		check(!ext().getConnectionAttrib("no such id"), "unknown id");
	}

	/**
	 * Adds its own connection so the shared ones survive. Removing with an empty selection must
	 * keep it; removing with its model selected must delete it and reload the models without it.
	 */
	public void testRemoveSystemDeletesSelectedAndReloads() throws Exception {
		setUp();
		String id = addSystem("Doomed", PORT, "X", "APA");
		ui(() -> {
			StcTreeView view = (StcTreeView) window().getActivePage().findView(StcTreeView.ID);
			view.viewer.setSelection(StructuredSelection.EMPTY);
			ext().makeRemoveSystemAction(view.viewer).run(); // nothing selected: nothing removed
			check(ConnectionUtilities.connectionExists(id), "removed without a selection");
			StcModel model = CorePlugin.getDefault().stcModels.stream().filter(m -> m.connectionid.equals(id)).findFirst().get();
			view.viewer.setSelection(new StructuredSelection(model));
			ext().makeRemoveSystemAction(view.viewer).run();
		});
		check(!ConnectionUtilities.connectionExists(id), "deleted");
		waitFor(() -> CorePlugin.getDefault().stcModels.stream().noneMatch(m -> m.connectionid.equals(id)));
	}

	public void testUpdatedConnectionRecordsNameHostPortAndShowsThem() throws Exception {
		setUp();
		waitFor(() -> Job.getJobManager().isIdle()); // earlier tests' reloads done
		// An empty synchronous call lets runnables already queued on the display thread run first.
		ui(() -> {});
		new ConsoleCommands().update(other, "Renamed", "localhost", 12345);
		ApaPdtoolsPlugin plugin = ApaPdtoolsPlugin.getDefault();
		equal("Renamed localhost 12345", plugin.chgConnectionname + " " + plugin.chgServername + " " + plugin.chgPortname);
		StcTreeView view = ui(() -> (StcTreeView) window().getActivePage().findView(StcTreeView.ID));
		// Labels have the form "[id] name - host:port (status)"; for a host id of 2 this would be
		// "[2] Renamed - localhost:12345 (disconnected)".
		waitFor(() -> ui(() -> Arrays.stream(view.viewer.getTree().getItems())
				.anyMatch(i -> i.getText().equals("[" + other + "] Renamed - localhost:12345 (disconnected)"))));
	}

	/** Points the plug-in's socket at a loopback peer that sends the bytes and closes. */
	static void peer(byte[] data) throws IOException {
		// Ephemeral loopback port with a backlog of 1. The thread writes the bytes and
		// try-with-resources closes both sockets, so the reader sees end of stream right after the
		// data.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (server; Socket s = server.accept()) {
				s.getOutputStream().write(data);
			} catch (IOException e) {
			}
		}).start();
		// The connect completes through the backlog even before accept runs. The plug-in's
		// NonBlockingSocketIO and the core session share this one socket.
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		ApaPdtoolsPlugin.getDefault().nbsio = new NonBlockingSocketIO(socket);
		CorePlugin.getDefault().session.socket = socket;
	}

	/**
	 * Each of three malformed inputs must give -1: 15 bytes in all, a 40-byte space-padded header
	 * that does not start with digits, and a 40-byte header starting 0000000020 with nothing after
	 * it.
	 */
	public void testZosReadErrorReturns() throws Exception {
		peer("0000000050SHORT".getBytes());
		equal(-1, ext().zosRead("X", new NullProgressMonitor()));
		peer(String.format("%-40s", "NOTANUMBER").getBytes());
		equal(-1, ext().zosRead("X", new NullProgressMonitor()));
		peer(String.format("%-40s", "0000000020").getBytes());
		equal(-1, ext().zosRead("X", new NullProgressMonitor()));
	}

	/**
	 * A 300000-byte body must be read in full and copied byte for byte to the command's queue
	 * file. Progress must come in two to ten subtasks, the last saying 100% complete.
	 */
	public void testBodyInBlocksWithProgress() throws Exception {
		byte[] body = new byte[300000];
		Arrays.fill(body, (byte) 'r');
		byte[] frame = ZosSession.frame("GETOBSREPORTS", new String(body));
		peer(frame);
		List<String> steps = new ArrayList<>();
		int read = ext().zosRead("GETOBSREPORTS", new NullProgressMonitor() {
			public void subTask(String name) {
				steps.add(name);
			}
		});
		equal(frame.length, read);
		check(Arrays.equals(frame, Files.readAllBytes(Path.of(CorePlugin.getDefault().session.queueFile("GETOBSREPORTS")))), "queue file");
		check(steps.size() > 1 && steps.size() <= 10, "progress steps " + steps);
		check(steps.get(steps.size() - 1).contains("100% complete"), steps.toString());
	}

	/**
	 * 0 only for the reply text "APA IS READY."; any other text, such as NOT YET, gives -1.
	 */
	public void testReadyMessageChecked() throws Exception {
		peer(ZosSession.frame("READY", "APA IS READY.\n"));
		equal(0, ext().checkServerExtension(new NullProgressMonitor()));
		peer(ZosSession.frame("READY", "NOT YET\n"));
		equal(-1, ext().checkServerExtension(new NullProgressMonitor()));
	}

	/**
	 * Captures System.out and restores it in finally. Each line has a hex offset, up to 16 "0x.."
	 * columns and then, after a tab, the text with dots for control bytes. The 20 bytes here make
	 * a full line at 0x0000 and a line at 0x0010 with four bytes, padded by 12 missing columns of
	 * 5 characters, that is 60 spaces.
	 */
	public void testDumpMessageLayout() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			ext().dumpMessage("f", "ABCDEFGHIJKLMNOPQR\n\0".getBytes(), "ALL");
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\n");
		equal("f Message:", lines[0]);
		equal("0x0000 0x41 0x42 0x43 0x44 0x45 0x46 0x47 0x48 0x49 0x4a 0x4b 0x4c 0x4d 0x4e 0x4f 0x50 \tABCDEFGHIJKLMNOP", lines[1]);
		equal("0x0010 0x51 0x52 0x0a 0x00 " + " ".repeat(60) + "\tQR..", lines[2]);
	}
}
