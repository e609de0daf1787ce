// Stand-in for the maker's core plug-in: its activator, the session with the server, the hosts
// connected, the models of the systems tree, and the product plug-in loaded through its
// extension points.
package com.lanvovik.core;

import com.lanvovik.core.connection.IConnectionExtension;
import com.lanvovik.core.internal.Constants;
import com.lanvovik.core.internal.IProductResources;
import com.lanvovik.core.internal.ZosSession;
import com.lanvovik.core.models.StcModel;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CorePlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.lanvovik.core";
	private static CorePlugin plugin;
	public final Log log = LogFactory.getLog(PLUGIN_ID);
	public final ZosSession session = new ZosSession();
	public final Constants constants = new Constants();
	public final Set<String> connectedHosts = new CopyOnWriteArraySet<>();
	public final List<StcModel> stcModels = new CopyOnWriteArrayList<>();
	public String tsoid = "";
	public IProductResources productextension;
	public IConnectionExtension connectionextension;

	public static CorePlugin getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		getPreferenceStore().setDefault("dataSource", "local");
		productextension = (IProductResources) createExtension("productextension");
		connectionextension = (IConnectionExtension) createExtension("connectionextension");
	}

	private Object createExtension(String point) throws CoreException {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(PLUGIN_ID, point)) {
			return e.createExecutableExtension("class");
		}
		return null;
	}

	public void logInfo(String message) {
		getLog().log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}
}
