package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.forms.api.sources.DataSource;
import com.fentanix.forms.core.AbstractForm;
import com.fentanix.forms.datamodel.Data;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

/**
 * Wraps a form object and gives access to its data.
 */
public class FormData {
    /** @exclude */
    public static final String KEY = "_formData";

    /** @exclude */
    public static final String MIME_TYPE = "application/x-filenet-formdata";

    /** @exclude */
    private Form form = null;

    /** @exclude */
    private Data data = null;

    /** @exclude */
    private DataSource dataSource = null;

    /** 
      * Default Constructor
      */
    public FormData() {
    }

    /** 
      * Constructor. 
      * @param form IFX Form object.
      */
    public FormData(Form form) {
        // Every data-source and data method casts this form to AbstractForm, so any other Form
        // implementation fails with ClassCastException.
        this.form = form;
    }
    
    /**
     * Clears the data source and the cached data.  
     * @param createNew Not used.
     */
    public void clearData(boolean createNew)
    {
    	this.dataSource = null;
    	this.data = null;
    }

    /** 
      * Creates a data source from the string passed.
      * @param content String to create data source with.
      * @return DataSource created DataSource.
      * @throws Exception if no form is set or the data source cannot be created.
      */
    public DataSource createDataSource(String content) throws Exception {
        if (form == null) {
            throw new WcmException("server.FormData.noFormObject", "No Form object has been set.");
        }
        // Dropping the cached Data makes the next getData read it again from the form, so it
        // reflects the new source.
        clearData(true); // Clear data in order to reinitialize it when the
        // data source has been added to the form object
        dataSource = ((AbstractForm) form).getSourceFactory().createStringDataSource(content);
        ((AbstractForm) form).appendDataSource(dataSource);
        return dataSource;
    }

    public DataSource createDataSource(String fileNameBase, String fileExtension) throws Exception
    {
        if (form == null)
        {
            throw new WcmException("server.FormData.noFormObject", "No Form object has been set.");
        }
        clearData(true); //Clear data in order to reinitialize it when the data source has been added to the form object
        
        // A dot is inserted between the parts, so the extension is passed without one. For
        // example, "data" and "xml" give "data.xml".
        dataSource = ((AbstractForm) form).getSourceFactory().createLocalDataSource(fileNameBase+"."+fileExtension);
        
        ((AbstractForm) form).appendDataSource(dataSource);
        
        return dataSource;
    }
    
    /** 
      * Returns the last data source added to the forms object.
      * @return DataSource Last DataSource added to forms object.
      */
    public DataSource getDataSource() {
        return dataSource;
    }

    /** 
      * Returns the xml data object for the embedded form object.
      * @return Data.
      * @throws Exception if the data cannot be read.
      */
    public Data getData() throws Exception {
        // Cached until clearData or a new data source resets it.
        if (data == null) {
            data = ((AbstractForm) form).getData();
        }
        return data;
    }

    /** 
      * Returns a transport input stream for the form object.
      * @return TransportInputStream.
      * @throws Exception if the data cannot be read or serialized.
      */
    public TransportInputStream getContents() throws Exception {
        getData();
        String s = WcmXMLUtil.saveToString(data.getXml());
        // The XML is encoded as UTF-8 and held entirely in memory.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(s.getBytes("UTF-8"));
        BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
        return new TransportInputStream(bufferedInputStream);
    }

    /**
     * Same lazy caching as getData.
     */
    public Data getFormData() throws Exception
    {
        if(data==null)
            data = ((AbstractForm) form).getData();
        
        return data;
    }
    
}
