/*
 * Holds application integration settings as typed fields on top of the key-value store inherited
 * from WcmPrefsObject. initialize copies each keyed value into a field, and the getters and
 * setters read and change those fields. persist writes the fields back to the store, and saveToXML
 * writes them to a Writer. All three methods use the same ten keys, so renaming a key in one place
 * but not the others means a value is written under one name and looked for under another.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.IOException;
import java.io.Writer;

/**
 * App integration preferences
 */
public class AppIntPrefs extends WcmPrefsObject
{
    /**
     * Each field mirrors one stored setting; it is filled in initialize and written out by both
     * persist and saveToXML.
     */
    private String defaultdocdir;
    private String appendedPath;
    private String[] outlookFileTypes;
    private boolean showSaveAsDlg;
    private boolean useFilenameAsTitle;
    private boolean deleteLocalCopy;
    private boolean deleteOnAdd;
    private boolean deleteOnCheckin;
    private boolean deleteOnCancelCheckout;
    private boolean deleteOnSave;

    protected void initialize()
    {
        // Each setting is pulled with remove and then cast. The String casts here and the String[]
        // cast below throw ClassCastException if the stored value has another type.
        this.defaultdocdir = (String) remove("defaultDocumentDirectory");
        this.appendedPath = (String) remove("appendedPath");
        this.showSaveAsDlg = convertToBoolean(remove("showSaveAsDlg"));
        this.outlookFileTypes = (String[]) remove("outlookfiletypes");
        this.useFilenameAsTitle = convertToBoolean(remove("useFilenameAsTitle"));
        // Unlike the other booleans, a missing deleteLocalCopy is handled here: a null value gives
        // false without reaching convertToBoolean.
        Object value = remove("deleteLocalCopy");
        if( value == null )
        {
        	// Default when the setting is missing
        	this.deleteLocalCopy = false;
        }
        else
        {
        	this.deleteLocalCopy = convertToBoolean(value);
        }
    	this.deleteOnAdd = convertToBoolean( remove("deleteOnAdd") );
    	this.deleteOnCheckin = convertToBoolean( remove("deleteOnCheckin") );
    	this.deleteOnCancelCheckout = convertToBoolean( remove("deleteOnCancelCheckout") );
    	this.deleteOnSave = convertToBoolean( remove("deleteOnSave") );
    }

    protected void persist()
    {
        // These keys must match the ones read in initialize; the Outlook key is all lower case,
        // unlike the field name.
        put("defaultDocumentDirectory", this.defaultdocdir);
        put("appendedPath", this.appendedPath);
        put("showSaveAsDlg", this.showSaveAsDlg);
        put("outlookfiletypes", this.outlookFileTypes);
        put("useFilenameAsTitle", this.useFilenameAsTitle);
         put("deleteLocalCopy", this.deleteLocalCopy);
    	put("deleteOnAdd", this.deleteOnAdd);
    	put("deleteOnCheckin", this.deleteOnCheckin);
    	put("deleteOnCancelCheckout", this.deleteOnCancelCheckout);
    	put("deleteOnSave", this.deleteOnSave);
    }

    protected void saveToXML(Writer writer) throws IOException
    {
        // The inherited content is written first, so these settings follow it in the output, in
        // the order listed.
        super.saveToXML(writer);
        
        writeSetting(writer, "defaultDocumentDirectory", this.defaultdocdir);
        writeSetting(writer, "appendedPath", this.appendedPath);
        writeSetting(writer, "showSaveAsDlg", this.showSaveAsDlg);
        writeSetting(writer, "outlookfiletypes", this.outlookFileTypes);
        writeSetting(writer, "useFilenameAsTitle", this.useFilenameAsTitle);
        writeSetting(writer, "deleteLocalCopy", this.deleteLocalCopy);
        writeSetting(writer, "deleteOnAdd", this.deleteOnAdd);
        writeSetting(writer, "deleteOnCheckin", this.deleteOnCheckin);
        writeSetting(writer, "deleteOnCancelCheckout", this.deleteOnCancelCheckout);
        writeSetting(writer, "deleteOnSave", this.deleteOnSave);
    }

    /*********************************************************************************************
     *  Getter/Setter methods
     *********************************************************************************************
     */

    public String getDefaultDocumentDirectory()
    {
        return this.defaultdocdir;
    }

    /**
     * Setters only change the field; the new value reaches the store or the XML output when
     * persist or saveToXML next runs.
     */
    public void setDefaultDocumentDirectory(String ddd)
    {
        this.defaultdocdir = ddd;
    }

    public String getAppendedPath()
    {
        return this.appendedPath;
    }

    public void setAppendedPath(String ap)
    {
        this.appendedPath = ap;
    }

    public void setShowSaveAsDlg(boolean show) 
    {
        this.showSaveAsDlg = show;
    }

    public boolean getShowSaveAsDlg() 
    {
        return this.showSaveAsDlg;
    }

    public void setUseFilenameAsTitle(boolean ufat) 
    {
        this.useFilenameAsTitle = ufat;
    }

    public boolean getUseFilenameAsTitle() 
    {
        return this.useFilenameAsTitle;
    }

    public void setOutlookFileTypes(String[] oft)
    {
        this.outlookFileTypes = oft;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes what persist
     * and saveToXML later write.
     */
    public String[] getOutlookFileTypes() 
    {
        return this.outlookFileTypes;
    }

    public void setDeleteLocalCopy(boolean dlc)
    {
        this.deleteLocalCopy = dlc;
    }

    public boolean getDeleteLocalCopy() 
    {
        return this.deleteLocalCopy;
    }

   public void setDeleteOnAdd( boolean doa )
   {
   	this.deleteOnAdd = doa;
   }

   public boolean getDeleteOnAdd()
   {
  	return this.deleteOnAdd;
   }

   public void setDeleteOnCheckin(boolean doc) 
   {
       this.deleteOnCheckin = doc;
   }

   public boolean getDeleteOnCheckin()
   {
       return this.deleteOnCheckin;
   }

   public void setDeleteOnCancelCheckout(boolean docc)
   {
   	this.deleteOnCancelCheckout = docc;
   }

   public boolean getDeleteOnCancelCheckout()
   {
       return this.deleteOnCancelCheckout;
   }

   public void setDeleteOnSave(boolean dos) 
   {
       this.deleteOnSave = dos;
   }

   public boolean getDeleteOnSave() 
   {
       return this.deleteOnSave;
   }
   
}
