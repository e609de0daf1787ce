// Stand-in for the core plug-in's view of the product plug-in's resources.
package com.lanvovik.core.internal;

public interface IProductResources {
	String getProductName();

	String getProductFolder();
}
