// Stand-in for the core plug-in's views: a plain view that shows its name.
package com.lanvovik.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class PlainView extends ViewPart {

	@Override
	public void createPartControl(Composite parent) {
		new Label(parent, SWT.NONE).setText(getPartName());
	}

	@Override
	public void setFocus() {
	}
}
