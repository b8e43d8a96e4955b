/*
 * Declares how a document conversion object exchanges its content as DOM Documents: a layout is
 * attached through one of three setLayout overloads, and properties, reference values, permissions
 * and property descriptions are read and written as XML, while the class and document ids are
 * plain strings.
 */
package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.ecm.wcm.api.exception.EcmWcmException;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A collection of document conversion object methods implemented by server beans.
 */
public interface DpConversion {
    /**
     * The three overloads differ in how references accompany the layout: none, a boolean flag, or
     * a ready reference Document.
     */
    public void setLayout(DpLayout layout) throws WcmException;
    public void setLayout(DpLayout layout, boolean refs) throws WcmException;
    public void setLayout(DpLayout layout, Document ref) throws WcmException;

    public Document getPropertiesXML(boolean refs) throws WcmException, IOException, SAXException, ParserConfigurationException, Exception;
    public Document getReferenceValuesXML(boolean isdocument) throws Exception, WcmException, EcmWcmException, IOException, SAXException, ParserConfigurationException;
    public void setReferenceValuesXML(Document references) throws WcmException;

    public Document getAssignedObjectsXML(String[] paths, String[] props) throws Exception;
    public Document getDefaultAssignedObjectsXML(String[] paths, String[] props) throws Exception;

    public String getClassID();
    public void setPropertiesXML(Document properties) throws WcmException;

    public Document getPermissionsXML(boolean direct) throws WcmException, IOException, SAXException, ParserConfigurationException, Exception;
    public void setPermissionsXML(Document permissions) throws WcmException;
    public Document getPropdescsXML() throws IOException, SAXException, ParserConfigurationException;
    public Document getPropdescsXML(String[] extra) throws IOException, SAXException, ParserConfigurationException;
    public String getDocumentId();
    /**
     * setDocumentId and setDocuemntID take the same parameter, and any implementing class must
     * provide both.
     */
    public void setDocumentId(String docId);
    public void setDocuemntID(String docId);
}
