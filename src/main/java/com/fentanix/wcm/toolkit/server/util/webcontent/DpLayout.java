package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.ecm.wcm.api.exception.EcmWcmException;
import com.fentanix.wcm.toolkit.server.util.webcontent.base.ReferenceDefinitionsContainer;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This is the DpLayout interface.
 */
public interface DpLayout extends ReferenceDefinitionsContainer
{
	/**
	 * Gets the system reference values XML collection.
	 * 
	 * @param refs Specify whether you need references to be refreshed
	 * @return system reference values XML Document
	 */    
	public Document getReferenceValuesXML(boolean refs) throws Exception, WcmException, EcmWcmException, IOException, SAXException, ParserConfigurationException;

	/**
	 * Gets the layout name.
	 */    
    public String getName() throws WcmException;
    
    /**
     * Gets the layout major version number
     */    
    public int getMajorVersionNumber() throws Exception;
     
    /**
     * Gets the layout minor version number
     */     
    public int getMinorVersionNumber() throws Exception;
}
