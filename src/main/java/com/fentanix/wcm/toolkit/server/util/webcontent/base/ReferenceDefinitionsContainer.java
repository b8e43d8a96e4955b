package com.fentanix.wcm.toolkit.server.util.webcontent.base;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Implemented by objects that supply reference definitions as an XML document and the ID of their
 * approved layout. Passing true asks for the document to be rebuilt.
 */
public interface ReferenceDefinitionsContainer
{
    /**
     * 
     * Returns a Reference Definitions Document.
     * 
     * @param boolean resetRefDefsDoc - if true, re-initializes the reference
     *        definitions XML document.
     * @return Document
     * @throws WcmException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws Exception
     *
     */
    public Document getReferenceDefinitionsXML(boolean resetRefDefsDoc)
            throws WcmException, IOException, SAXException,
            ParserConfigurationException, Exception;

    /**
     * 
     * Returns the ID of the approved Layout object.
     * 
     * @return String
     * @throws WcmException
     *
     */
    public String getApprovedLayoutId() throws WcmException;
}
