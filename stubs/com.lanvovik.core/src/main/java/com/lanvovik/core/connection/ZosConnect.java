// Stand-in for the core plug-in's connection to the remote server: the logon, the core's local
// mode and the reload of the systems tree's models.
package com.lanvovik.core.connection;

import com.ibm.pdtools.common.component.core.comms.ConnectionUtilities;
import com.ibm.pdtools.common.component.jhost.comms.HostDetails;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.StcTreeView;
import com.lanvovik.core.models.StcModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class ZosConnect {
	public int connrc = 0;
	public String connrsn = "";
	public String errmsg = "";
	public String shostAddress = "";
	public String scpuPort = "";
	public boolean sslConnect = false;

	/** The defined host of the id, while that id is connected. */
	public HostDetails getAHostById(String id) {
		if (CorePlugin.getDefault().connectedHosts.contains(id)) {
			for (HostDetails host : ConnectionUtilities.getSystemInformation()) {
				if (host.getHostID().equals(id)) {
					return host;
				}
			}
		}
		return null;
	}

	/** Waits for the server's ready message; on success the core works on remote data. */
	public void logonZos() {
		CorePlugin core = CorePlugin.getDefault();
		core.log.info("logonZos: " + core.tsoid + " at " + shostAddress + ":" + scpuPort + (sslConnect ? " (SSL)" : ""));
		connrc = core.connectionextension.checkServerExtension(core.session.monitor);
		if (connrc == 0) {
			connrsn = "";
			errmsg = "";
			core.getPreferenceStore().setValue("dataSource", "remote");
		} else {
			connrsn = "NOTREADY";
			errmsg = "The server at " + shostAddress + ":" + scpuPort + " did not send its ready message.";
		}
	}

	public void setConnectLocal() {
		CorePlugin.getDefault().getPreferenceStore().setValue("dataSource", "local");
	}

	/** Connects the core to the data source set and shows its systems. */
	public void connectZos() {
		CorePlugin.getDefault().log.info("connectZos: data source "
				+ CorePlugin.getDefault().getPreferenceStore().getString("dataSource"));
		loadModelsJob();
	}

	/** Rebuilds the models, one per defined connection, and refreshes the systems tree. */
	public void loadModelsJob() {
		Job.create("Loading systems", monitor -> {
			List<StcModel> models = new ArrayList<>();
			for (HostDetails host : ConnectionUtilities.getSystemInformation()) {
				models.add(new StcModel(host.getHostID()));
			}
			CorePlugin.getDefault().stcModels.clear();
			CorePlugin.getDefault().stcModels.addAll(models);
			Display.getDefault().asyncExec(StcTreeView::refreshAll);
			return Status.OK_STATUS;
		}).schedule();
	}
}
