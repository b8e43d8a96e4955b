/*
 * Merges a WebDAV controller entry into the application's p8controller.xml when an update file is
 * present. The entry point parses both the current file and the update file, backs up the current
 * file, and passes both documents to doUpgrade. doUpgrade copies the controllerConfig entry that
 * names WebDAVServlet from the update into the controllerConfigs element of the current document.
 * The result is then written back over p8controller.xml, and the update file is renamed so the
 * merge is not repeated.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.util.prefs.XMLUpdateUtil;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpgradeControllerUtil {
	
	public static void updateP8ControllerXML( String webinfloc,
			String updateP8ControllerXMLFile ) throws Exception{
    	String configDir = ConfigurationUtil.getConfigDirPath( webinfloc );
		String existingP8ControllerXMLFile = configDir + File.separator + "p8controller.xml";
		File currentP8ControllerXMLFile = new File(existingP8ControllerXMLFile);
		File updatedP8ControllerXMLFile = new File(updateP8ControllerXMLFile);
		Document originalDoc;
		Document changesDoc; 
		String backupFilePath = null;    	

    	// When the update file is absent, the method does nothing and p8controller.xml is not even
    	// read.
    	if (updatedP8ControllerXMLFile.exists()) {
    		System.out.println( updatedP8ControllerXMLFile + " file exists.  Update p8controller.xml now.");
			InputStream in = new FileInputStream(currentP8ControllerXMLFile);			
			try {
				originalDoc = WcmXMLUtil.getDocumentFromInputStream( in );
			} finally {
				in.close();
			}
			in = new FileInputStream( updatedP8ControllerXMLFile );
			try {
				changesDoc = WcmXMLUtil.getDocumentFromInputStream(in);
			} finally {
				in.close();
			}
            
                  // copy to backup file to p8controller.xml.old            
			backupFilePath = updatedP8ControllerXMLFile.getAbsoluteFile().getParentFile() + File.separator
					+ "p8controller.xml.old";
			XMLUpdateUtil.copyFile(existingP8ControllerXMLFile, backupFilePath);
            System.out.println("Backup of p8controller.xml created: " + backupFilePath);

            Document newDoc = doUpgrade(originalDoc, changesDoc);
			// The full text is built in memory first, because opening the FileOutputStream
			// truncates p8controller.xml. An exception from doUpgrade or writeXML therefore leaves
			// the current file untouched.
			StringWriter sw = new StringWriter();
            // The UTF-8 declaration is written by hand ahead of the serialized document and
            // matches the encoding of the writer below.
            sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            WcmXMLUtil.writeXML(sw, newDoc);
			Writer fw = new OutputStreamWriter(new FileOutputStream(currentP8ControllerXMLFile), "UTF-8");
            try {
                fw.write(sw.toString());
                fw.flush();
            } finally {
                fw.close();
            }
            System.out.println("p8controller.xml updated");
            
        	// rename the update file to prevent it from being applied again
            if (!updatedP8ControllerXMLFile.renameTo( new File( updateP8ControllerXMLFile + ".old"))) {
                throw new IOException("Could not rename " + updatedP8ControllerXMLFile);
            }
            System.out.println("renamed");
    	}
    }

    private static Document doUpgrade(Document originalDoc, Document changesDoc) 
    	throws Exception {
    	// The original document is modified in place, and the same object is returned.
    	addWebDAV(originalDoc, changesDoc);
    	return originalDoc;
    }
    
    private static void addWebDAV(Document originalDoc, Document changesDoc)
    throws Exception {
    	Element originalControllerConfigs = 
    		getControllerConfigsElement(originalDoc);
    	Element updatedControllerConfigs =
    		getControllerConfigsElement(changesDoc);    	
    	Element webDAVConfig = 
    		getWebDAVConfigElement(updatedControllerConfigs);
    	// The deep import is needed because the element belongs to changesDoc, and DOM refuses to
    	// append a node owned by another document. The copy goes at the end of controllerConfigs
    	// without checking for an existing WebDAV entry.
    	Node importedWebDAVNode = originalDoc.importNode(webDAVConfig, true);
    	originalControllerConfigs.appendChild( importedWebDAVNode );
    }
    private static Element getWebDAVConfigElement(Element configs) 
    throws Exception {
    	// will search the controller node configs for the config for the
    	// webdav servlet and return it.  It is identified by the "controllerConfig"
    	// key and searching for a value of "WebDAVServlet" in one of the values
    	
    	List configList = WcmXMLUtil.getChildElements(configs);
    	// This returns the first controllerConfig child that has any direct child whose text is
    	// exactly WebDAVServlet. It returns null if there is no such child.
    	for (int i=0;i<configList.size();i++) {
    		Element config = (Element)configList.get(i);
    		// getAttribute returns an empty string when the attribute is absent, so equals never
    		// sees null here.
    		String key = config.getAttribute("key");
    		if (key.equals("controllerConfig")) {
	    		List settingsList = WcmXMLUtil.getChildElements(config);
	    		for (int x=0;x<settingsList.size();x++) {
	    			Element setting = (Element)settingsList.get(x);
	    			if (WcmXMLUtil.getElementText(setting).equals("WebDAVServlet")) {
	    				return config;
	    			}
	    		}
    		}
    	}

    	return null;
    }
    
    private static Element getControllerConfigsElement(Document doc)
    throws Exception {
    	Element rootElement = doc.getDocumentElement();
    	String type = rootElement.getNodeName();
    	Element controllerConfigsElement = null;

    	// Only a root element named "object" is searched. The first direct child keyed
    	// controllerConfigs wins, and the result is null otherwise.
    	if (type != null && type.equals("object")) {
    		List childElements = WcmXMLUtil.getChildElements(rootElement);
    		for (int i=0;i<childElements.size(); i++) {
    			Element childElement = (Element)childElements.get(i);
    			String key = childElement.getAttribute("key")	;
    			if (key.equals("controllerConfigs")) {
    				controllerConfigsElement = childElement;
    				break;
    			}
    		}
    	}    	
    		
    	return controllerConfigsElement;
    }
    
    public static void main(String[] args) throws Exception{
		// The two arguments are the WEB-INF location and the path of the update file.
		if ((args.length != 2)) {
		    System.out.println("Error Usage: java UpgradeP8ControllerXMLUtil must have 2 arguments");
		    return;
		}
		String webinfloc = args[0];
		String updateP8ControllerXMLFile = args[1];
		
        // update p8controller.xml
		updateP8ControllerXML( webinfloc, updateP8ControllerXMLFile );
     }
}
