// Stand-in for the connection framework: the type of a connection that a connectable makes.
package com.ibm.cics.core.comm;

public interface IConnection {
}
