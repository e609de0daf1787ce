// Stand-in for the core plug-in's systems tree: a node per defined connection, labelled by the
// connection extension, whose actions fill the view's toolbar.
package com.lanvovik.core;

import com.lanvovik.core.connection.IConnectionExtension;
import com.lanvovik.core.connection.ZosConnect;
import com.lanvovik.core.models.StcModel;

import java.util.List;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class StcTreeView extends ViewPart {
	public static final String ID = "com.lanvovik.core.StcTreeView";
	public TreeViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		IConnectionExtension ext = CorePlugin.getDefault().connectionextension;
		viewer = new TreeViewer(parent);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return ((List<?>) input).toArray();
			}

			public Object[] getChildren(Object parentElement) {
				return new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return false;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				String id = ((StcModel) element).connectionid;
				if (!ext.getConnectionAttrib(id)) {
					return id;
				}
				return "[" + ext.getConnectionId() + "] " + ext.getConnectionName() + " - " + ext.getServerName() + ":"
						+ ext.getPortName() + " (" + ext.getConnectionStatus(id) + ")";
			}

			public Image getImage(Object element) {
				ext.getConnectionAttrib(((StcModel) element).connectionid);
				String path = ext.getIsConnectionRemote() ? "icons/obj/osprc_obj.gif" : "icons/obj/osprct_obj.gif";
				ImageRegistry images = CorePlugin.getDefault().getImageRegistry();
				if (images.get(path) == null) {
					images.put(path, AbstractUIPlugin.imageDescriptorFromPlugin(CorePlugin.PLUGIN_ID, path));
				}
				return images.get(path);
			}
		});
		viewer.setInput(CorePlugin.getDefault().stcModels);
		IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
		toolbar.add(ext.makeConnectionsAction());
		toolbar.add(ext.makeAddSystemAction());
		toolbar.add(ext.makeRemoveSystemAction(viewer));
		toolbar.add(ext.makeDisconnectAction());
		ext.setConnectionStatus(getViewSite());
		new ZosConnect().loadModelsJob();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/** Shows the current models and their status in every open systems tree. */
	public static void refreshAll() {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				IViewPart view = page.findView(ID);
				if (view instanceof StcTreeView) {
					((StcTreeView) view).viewer.refresh();
				}
			}
		}
	}
}
