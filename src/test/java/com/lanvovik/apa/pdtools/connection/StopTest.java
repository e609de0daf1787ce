/*
 * Reuses ConnectionTest's setUp, listener and host ids. Stopping the bundle must itself end the
 * session: the server acknowledges SHUTDOWN, the plug-in's socket closes, and the core data source
 * returns to local.
 */
package com.lanvovik.apa.pdtools.connection;

import static com.lanvovik.apa.pdtools.TestApplication.*;

import com.lanvovik.apa.pdtools.ApaPdtoolsPlugin;
import com.lanvovik.core.CorePlugin;

import java.util.List;

import org.eclipse.core.runtime.Platform;

/** Runs last: stops the plug-in's bundle while a host is connected. */
public class StopTest {

	public void testStopShutsDownSessionAndGoesLocal() throws Exception {
		ConnectionTest.setUp();
		ApaPdtoolsPlugin plugin = ApaPdtoolsPlugin.getDefault();
		ConnectionTest.listener.connect(ConnectionTest.apa, List.of("APA"));
		equal("remote", ConnectionTest.dataSource());
		Platform.getBundle(ApaPdtoolsPlugin.PLUGIN_ID).stop();
		check(CorePlugin.getDefault().session.byteBufToString(0, 1000).contains("SHUTDOWN ACKNOWLEDGED"), "SHUTDOWN answered");
		check(plugin.nbsio.isClosed(), "socket closed");
		equal("local", ConnectionTest.dataSource());
	}
}
