/*
 * Supplies this product's fixed branding strings, UI switches, a table row color and a dialog
 * icon, plus locations for log files and the reports XML. The strings and switches are static
 * values that the getters return unchanged. The color and image are built once, when an instance
 * is constructed, so each getter hands back the same object every time.
 */
package com.lanvovik.apa.pdtools.internal;

import com.lanvovik.apa.pdtools.ApaPdtoolsPlugin;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.internal.IProductResources;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ProductResources implements IProductResources
{
	private static String vendorId = "I";
	private static String vendorName = "Examplecorp";
	private static String productName = "APA";
	private static String pluginName = "APA";
	private static String productFolder = "apaData";
	private static String reportsFolder = "apaReports";
	private static String productPrefix = "APA";
	private static String zosProductId = "CAZ ";
	private static String printHeader = "Examplecorp A.P.A.";
	private static String reportsXmlFile = "reports.xml";
    
	private static boolean showNewDirsRadio = true;
	private static boolean showAutoUpdates  = false;
	
	private final Color obsAltRowColor = new Color(null, 232, 242, 254);
	private static String dialogImageFile = "icons/apa16x16.gif";
	private static boolean showApar = true;
	/**
	 * Loaded from this plugin's own icons when the object is constructed, not on each
	 * getDialogShellImage call.
	 */
	private Image imgDialogShell = AbstractUIPlugin.imageDescriptorFromPlugin(
			"com.lanvovik.apa.pdtools", dialogImageFile).createImage();
	
    /**
     * Resolves propxml under the plugin's workspace state area; the file itself may not exist yet.
     */
    public File getLogFile(String propxml) {
        return ApaPdtoolsPlugin.getDefault().getStateLocation().append(propxml).toFile();
    }
    
	/**
	 * Looks inside the plugin bundle instead, so the result is null when no such entry is
	 * packaged.
	 */
	public URL getLogUrl(String propxml) {
		return ApaPdtoolsPlugin.getDefault().getBundle().getResource(propxml);
	}
	
	public URL getReportXmlUrl()
	{
		URL fileUrl = null;
		try
		{
			// Prefer the locale-specific copy, fall back to the default one
			Map map = new HashMap(1);
			// FileLocator expands $nl$ into locale folders built from the Platform.getNL() value,
			// such as fr_FR, and searches them before the plain path.
			map.put("$nl$", Platform.getNL());
			Path path = new Path("$nl$/xml/" + reportsXmlFile);
			URL locationUrl = FileLocator.find(CorePlugin.getDefault().getBundle(), path, map);
			// No localized copy, so fall back to xml/reports.xml at the bundle root.
			if (locationUrl == null)
				locationUrl = FileLocator.find(CorePlugin.getDefault().getBundle(), new Path("xml/" + reportsXmlFile), null);
			// Converts a bundle URL into a file URL, extracting the file if needed; a null lookup
			// lands in the empty catch block.
			fileUrl = FileLocator.toFileURL(locationUrl);
		}
		catch (Exception e)
		{
		}
		// Null whenever any step above threw.
		return fileUrl;
	}  
    
    public String getVendorName() {
        return vendorName;
    }
    
    public String getPluginName() {
        return pluginName;
    }
    
    @Override
    public String getProductName() {
        return productName;
    }
    
    public String getProductFolder() {
        return productFolder;
    }
    
    public String getReportsFolder() {
        return reportsFolder;
    }
    
    public String getProductPrefix() {
        return productPrefix;
    }
    
    public String getZosProductId() {
        return zosProductId;
    }

    public String getPrintHeader() {
        return printHeader;
    }

    public boolean showNewDirsRadio() {
        return showNewDirsRadio;
    }
    
    public boolean showAutoUpdates() {
        return showAutoUpdates;
    }

    public boolean showApar() {
    	return showApar;
    }
    
    public String getHelpPluginId()
    {
    	// Same plugin id that supplies the dialog icon.
    	return "com.lanvovik.apa.pdtools";
    }
    
	public Color getObsAltRowColor()
	{
        return obsAltRowColor;
    }
	
	public Image getDialogShellImage()
	{
		return imgDialogShell;
	}
}
