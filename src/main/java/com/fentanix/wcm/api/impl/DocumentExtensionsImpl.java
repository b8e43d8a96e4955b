package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.RemoteServerException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Document whose content-reference operations always throw RemoteServerException with a localized
 * message, and whose checkin never auto-classifies.
 */
public class DocumentExtensionsImpl extends DocumentImpl implements Serializable
{

    /**
     * Fixed so that streams written by earlier builds of this class can still be read; changing it
     * makes those streams fail to deserialize.
     */
    private static final long serialVersionUID = -4846791583317622779L;

    private static final String LOCALIZED_ERROR_STRING = "localizedErrorString";
    private static final String IBMAP = "ibmap";

    /**
     * Only the map of serializable state is written.
     */
    private static final ObjectStreamField[] serialPersistentFields =
    {
        new ObjectStreamField(IBMAP, HashMap.class),
    };

  /**
   * Protected constructor.
   */
 protected DocumentExtensionsImpl(
   BaseObjectImpl boi, 
   String errKey, 
   String errEnglish)
 {
   super(boi);
   
   // The session's locale picks the language of the error text shown by the unsupported
   // operations.
   Locale locale = ((SessionImpl)getSession()).getLocale();
   WcmString errStringType = new WcmString(locale, errKey, errEnglish);
   
   if(logger.isDebugEnabled()){
     logger.debug("[enter] DocumentExtensionsImpl BaseObjectImpl:<" + boi +
       ">" + " errStringType:<" + errStringType + ">");
   }
   else{
     logger.info("[enter] DocumentExtensionsImpl");
   }

   // keep the error string used by the unsupported operations
   this.errorString = errStringType;
   logger.info("[exit] DocumentExtensionsImpl");
 }
	
  /**
   * Checks an object back into the Content Server indicating
   * it has been re-authored. Automatic classification is never applied.
   * @param autoClassify Ignored.
   */
  public void checkin(boolean autoClassify){
    if (logger.isDebugEnabled())
      logger.debug("[enter] checkin autoClassify:<" + autoClassify + ">");
    else
         logger.info("[enter] checkin");
    // Always ignore autoclassify
    super.checkin(false);
    logger.info("[exit] checkin");
  }

  public void setContentReference(
    String location, 
    String mimeType, 
    int contentElement){

    // we're not doing setContentReference against this interface.
    throw new RemoteServerException(getErrorString()); 
  }

  /**
   * Not supported; always throws RemoteServerException.
   */
  public String getContentReferenceLocation()
  { 
    // we're not doing getContentReference against this interface.
   throw new RemoteServerException(getErrorString());
  }

  /**
   * Not supported; always throws RemoteServerException.
   */
  public String getContentReferenceMimeType(){
         
    // we're not doing getContentReference against this interface.
   throw new RemoteServerException(getErrorString());
  }

  /**
   * Renders errorString once and caches the text, so later calls return the same text even if the
   * session locale changes. Returns null when no error string is set.
   */
  private String getErrorString(){
    if(localizedString == null && errorString != null)
      localizedString = errorString.toString();

    return localizedString;
  }

    // errorString is tied in with localizedString, which caches its text.
    private WcmString errorString = null;

    private String localizedString = null;

    /**
     * Handles post deserialization.
     */
    protected Object readResolve()
      throws ObjectStreamException
    {
        DocumentExtensionsImpl dei = (DocumentExtensionsImpl)super.readResolve();

        // The object from super.readResolve is the one callers keep, so the cached localized text
        // is copied onto it.
        dei.localizedString = localizedString;
        
        return dei;
    }

    /**
     * Writes the localized error string inside the ibmap field.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException
    {
        Logger sl = Util.serializableLogger;
        if(sl.isDebugEnabled())sl.debug("writeObject " + this);

        if(sl.isDebugEnabled())sl.debug("writeObject s.putFields");
        ObjectOutputStream.PutField pf = s.putFields();

        HashMap ibmap = new HashMap();
        // Stores the rendered text, not the WcmString, so a reader gets text already localized in
        // the writer's locale. The value is null when there is no error string.
        ibmap.put(LOCALIZED_ERROR_STRING, getErrorString());
        if(sl.isDebugEnabled())sl.debug("writeObject pf.put ibmap " + ibmap);
        pf.put(IBMAP, ibmap);

        if(sl.isDebugEnabled())sl.debug("writeObject s.writeFields");
        s.writeFields();

        if(sl.isDebugEnabled())sl.debug("writeObject done DocumentExtensionsImpl");
    }

    /**
     * Rebuilds the error string from the already localized text in ibmap.
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        Logger sl = Util.serializableLogger;
        if(sl.isDebugEnabled())sl.debug("readObject " + this);

        if(sl.isDebugEnabled())sl.debug("readObject s.readFields");
        ObjectInputStream.GetField gf = s.readFields();

        if(sl.isDebugEnabled())sl.debug("readObject gf.get ibmap");
        HashMap ibmap = (HashMap)gf.get(IBMAP, null);
        if(sl.isDebugEnabled())sl.debug("readObject ibmap " + ibmap);

        // A null entry leaves errorString null, so getErrorString then returns null.
        String les = (String)ibmap.get(LOCALIZED_ERROR_STRING);

        // errorString is tied in with localizedString.
        this.errorString = null;
        if(les != null){
            Locale locale = ((SessionImpl)getSession()).getLocale();
            // Wraps the stored text as the argument of a fixed pattern instead of localizing it a
            // second time.
            this.errorString = new WcmString(locale,
                "api.some.impossible.key.because.this.is.already.localized", 
                "Localized error string: {0}.",
                les);
        }

        if(sl.isDebugEnabled())sl.debug("readObject done DocumentExtensionsImpl");
    }
	
	private static final Logger logger = Logger.getLogger(DocumentExtensionsImpl.class);
}
