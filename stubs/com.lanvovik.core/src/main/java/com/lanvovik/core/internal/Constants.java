// Stand-in for the core plug-in's constants.
package com.lanvovik.core.internal;

import java.text.DecimalFormat;

public class Constants {
	public DecimalFormat portdecfmt = new DecimalFormat("#####");
}
