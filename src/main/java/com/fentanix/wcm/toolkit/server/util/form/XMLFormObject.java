/*
 * Holds one XML document wrapped in WcmDocumentImpl and moves it between an object store, input
 * streams, files and string buffers. A document is loaded by the Document constructor, by
 * doLoadFromStream, or by doLoadFromId, which needs an authoring data provider set first and also
 * records the store name and id. getContents, writeToFile, toXML, replaceValue and createNamespace
 * then work on that shared doc. checkParam guards inputs by rejecting null values and empty
 * strings with a WcmException.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Base class for form objects loaded from or stored to XML, such as object store
 *  documents, streams or files.
 */
public class XMLFormObject
{
    /**
     * Authoring data provider. It must be set before doLoadFromId or getPropertyValue, which
     * reject null.
     */
    protected WcmAuthoringDataProvider adp = null;
    protected WcmEProcessDataProvider edp = null;
    protected WcmDocumentImpl doc = null;
    /**
     * Cached by createNamespace so the element is made once per object.
     */
    protected Element nameSpace = null;

    private String objectStoreName;
    private String objectId;
    
    /**
     * Characters that checkInvalidChars rejects in a file name.
     */
    private static final String invalidChars = "/:*?\"<>\\|"; 
    
    public XMLFormObject() 
    {

    }

    public XMLFormObject(Document doc) 
    {
        this.doc = new WcmDocumentImpl(doc);
    }

    public void setAuthoringDataProvider(WcmAuthoringDataProvider adp) 
    {
        this.adp = adp;
    }

    public void setEProcessDataProvider(WcmEProcessDataProvider edp) 
    {
        this.edp = edp;
    }


    public void setObjectStoreName(String ObjectStoreName) 
    {
        this.objectStoreName = ObjectStoreName;
    }

    public String getObjectStoreName() 
    {
        return this.objectStoreName;
    }


    public void setObjectId(String objectId) 
    {
        this.objectId = objectId;
    }

    public String getObjectId() 
    {
        return this.objectId;
    }

    /**
     * Returns the wrapped DOM Document, or null before any document is loaded.
     */
    public Document getDocumentElement() throws Exception
    {
        if(doc == null)
            return null;
         
        return doc.getThis();
    }
    
    public void doLoadFromStream(TransportInputStream stream) throws Exception 
    {
        checkParam(stream);
        this.doc = new WcmDocumentImpl(WcmXMLUtil.getDocumentFromInputStream(stream));
    }

    /**
     * Serializes the document as UTF-8 into memory and returns it as a stream named fileName, or
     * _content.xml when fileName is null or empty. Returns null when no document is loaded.
     */
    public TransportInputStream getContents(String fileName) throws Exception
    {
        if(doc == null)
            return null;

        TransportInputStream tis =null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        Writer writer = new BufferedWriter( new OutputStreamWriter( bos, "UTF-8" ) );
        WcmXMLUtil.writeXML( writer, doc.getThis() );
        // Closing flushes the buffered writer; without it bos could miss trailing bytes.
        writer.close();               
        
        ByteArrayInputStream bis = new ByteArrayInputStream( bos.toByteArray() );
		BufferedInputStream bufis = new BufferedInputStream( bis );
		tis = new TransportInputStream( bufis );
        
        if ( fileName != null && fileName.length() > 0 )
             tis.setFilename( fileName );
		else
			tis.setFilename( "_content.xml" );

        return tis;
    }
    
    /**
     * Writes the serialized document to the path, replacing any existing file. String.getBytes
     * uses the platform default charset. Throws for a null or empty name.
     */
    public void writeToFile(String fileName) throws Exception 
    {
        checkParam(fileName);
        
        File file = new File(fileName);
        FileOutputStream fileos = new FileOutputStream(file);
        try
        {
            fileos.write(WcmXMLUtil.saveToString(this.doc.getThis()).getBytes());
            fileos.flush();
        }
        finally
        {
            // Closed in finally so the file handle is released even if writing fails.
            fileos.close();
        }
        
    }
    
    //Download from OS
    public void doLoadFromId(String objectStoreName, String objectId) throws Exception 
    {

        checkParam(adp);
        checkParam(objectStoreName);
        checkParam(objectId);

        TransportInputStream  tis = adp.doDownloadDocument(objectStoreName, objectId);

        // When the download returns null, doc and the stored store name and id keep their previous
        // values.
        if ( tis != null )
        {
        //Create the document.        
            this.doc = new WcmDocumentImpl(WcmXMLUtil.getDocumentFromInputStream(tis));
            this.objectStoreName = objectStoreName;
            this.objectId = objectId;
        }
    }

    /**
     * Asks the provider for just this one property and returns its value, or null when the
     * returned table has no entry for the name.
     */
    public String getPropertyValue(String osName, String id, int propertyType, String name) throws Exception
    {
        checkParam(adp);

        String value = null;
        
        String [] propertiesToReturn = new String[1];
        propertiesToReturn[0] = name;
        
        Hashtable table = adp.getPropertyValue(osName,id,propertyType,propertiesToReturn);
        if(table.containsKey(name))
        {
            value = (String)table.get(name);
        }
        return value;
    }

	//Replace the value of a node
    protected boolean replaceValue(String nodePath,String value) throws Exception
    {
        checkParam(doc);
		Element element = doc.getElement(nodePath);
		
		// Returns false without changing anything when nodePath matches no element.
		if ( element != null )
		{
			WcmXMLUtil.setElementText(element, value);
            return true;
        }
        
        return false;
    }
    
    /**
     * Either returns true or throws: null fails, and a String fails when it is empty. Other
     * objects pass unchecked.
     */
    protected static boolean checkParam(Object obj) throws Exception
    {
        if(obj == null)
        {
            throw new WcmException("server.XMLFormObject.InvalidParameter","Invalid parameter.");
        }
        else
        {
            if(obj.getClass().getName().equalsIgnoreCase("java.lang.String"))
            {
                String objString = (String)obj;
                if(objString == null || objString.length() == 0 )
                    throw new WcmException("server.XMLFormObject.InvalidParameter","Invalid parameter.");
                
            }
        }
        return true;   
    }
    
    
     protected void checkInvalidChars(String src) throws Exception
     {
        char[] chars = invalidChars.toCharArray();
        
        int len = chars.length;
        // Throws on the first src character found in invalidChars; an empty src passes.
        for(int i=0;i<len;i++)
	        for ( int j = 0; j < src.length(); j++ )
	        {
	            if ( src.charAt( j ) == chars[i] )
	            {
	                throw new WcmException("server.XMLFormObject.InvalidChars","A filename[{0}] can not contains any of following characters\n \\/:*?\"<>|",src);
	            }
	        }
	        
     } 
    
    //Create name space.
    public Element createNamespace()
    {
        // Requires a loaded document. The element is created by the DOM but not appended to it,
        // and later calls return the same instance.
        if(this.nameSpace == null)
        {
            
            this.nameSpace = this.doc.getThis().createElement("ns");
            this.nameSpace.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
            
        }
        
        return this.nameSpace;
    }
    
    public void toXML( StringBuffer buf )  throws Exception
    {
        // Appends the whole serialized document to buf. A document must be loaded.
        if ( buf == null )    
            throw new WcmException("server.XMLFormObject.NullBuffer","Buffer parameter cannot be null.");

        buf.append(WcmXMLUtil.saveToString( this.doc.getThis() ));
        
    }

}
