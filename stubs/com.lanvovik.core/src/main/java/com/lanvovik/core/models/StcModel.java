// Stand-in for the core plug-in's model of one system (a defined connection) in the systems tree.
package com.lanvovik.core.models;

public class StcModel {
	public String connectionid;

	public StcModel(String connectionid) {
		this.connectionid = connectionid;
	}
}
