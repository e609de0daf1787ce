package com.lanvovik.apa.pdtools.connection;

import com.ibm.cics.core.comm.IConnection;

/**
 * APA connection
 */
public interface IApaConnection extends IConnection {



}
