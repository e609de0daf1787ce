// Stand-in for the PD Tools connection manager: progress of a long host operation.
package com.ibm.pdtools.common.component.jhost.comms;

public interface IHowIsGoing {
	boolean isCancelled();
}
