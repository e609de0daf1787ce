// Stand-in for the PD Tools connection manager's new-connection dialog.
package com.ibm.pdtools.common.component.core.comms;

import com.ibm.pdtools.common.component.jhost.comms.HostDetails;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewConnectionDialog extends Dialog {
	static final String[] LABELS = { "Name:", "Host name:", "Port:", "User ID:", "Configurations:" };
	private final Text[] fields = new Text[LABELS.length];
	private HostDetails host;

	public NewConnectionDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("New Connection");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		for (int i = 0; i < LABELS.length; i++) {
			new Label(area, SWT.NONE).setText(LABELS[i]);
			fields[i] = new Text(area, SWT.BORDER);
			fields[i].setLayoutData(new GridData(200, SWT.DEFAULT));
		}
		fields[4].setText("APA");
		return area;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			try {
				HostDetails h = new HostDetails();
				h.description = fields[0].getText().trim();
				h.connectionName = h.description;
				h.hostname = fields[1].getText().trim();
				h.portNumber = Integer.parseInt(fields[2].getText().trim());
				h.userId = fields[3].getText().trim();
				h.configurations = new ArrayList<>(Arrays.asList(fields[4].getText().trim().split("\\s*,\\s*")));
				host = h;
			} catch (NumberFormatException e) {
				fields[2].setFocus();
				return;
			}
		}
		super.buttonPressed(buttonId);
	}

	/** Opens the dialog; the connection entered, or null when cancelled. */
	public HostDetails ask() {
		return open() == OK ? host : null;
	}
}
