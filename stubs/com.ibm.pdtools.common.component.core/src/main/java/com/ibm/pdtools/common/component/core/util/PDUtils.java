// Stand-in for the PD Tools connection manager's utilities.
package com.ibm.pdtools.common.component.core.util;

import com.ibm.pdtools.common.component.jhost.comms.IHowIsGoing;

import org.eclipse.core.runtime.IProgressMonitor;

public class PDUtils {

	public static IHowIsGoing convertIprogressToIHowIsGoing(IProgressMonitor monitor) {
		return () -> monitor != null && monitor.isCanceled();
	}
}
