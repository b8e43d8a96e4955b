/*
 * Holds one Outlook profile's preferences as typed fields and moves them to and from the key/value
 * store inherited from WcmPrefsObject. initialize() removes each known key from that store and
 * converts it into a field: labels via convertToPrefsLabel, flags via convertToBoolean, and
 * templates, id and roles by direct cast. persist() puts every field back under the same key, so
 * the two methods must keep identical key spellings. Most options come in groups of a main value
 * plus editable/read-only and hidden flags, and the getters and setters only read and write those
 * fields.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

/**
 * Preference profile object for Outlook profile       
 */
public class OutlookProfile extends WcmPrefsObject 
{

  /**
   * Identifier of the profile; label and description are PrefsLabel values built by
   * convertToPrefsLabel, not plain strings.
   */
  private String        id;
  private PrefsLabel    label;
  private PrefsLabel    description;

  /**
   * Message options: whether saving the message is on by default, whether that choice can be
   * edited, the entry template to use, and whether the option is hidden. The text and attachments
   * groups below follow the same four-field pattern.
   */
  private boolean    defaultSaveMessage;
  private boolean    messageEditable;
  private String     messageEntryTemplate;
  private boolean    messageHidden;
  
  private boolean    defaultSaveText;
  private boolean    textEditable;
  private String     textEntryTemplate;
  private boolean    textHidden;

  private boolean    defaultSaveAttachments;
  private boolean    attachmentsEditable;
  private String     attachmentsEntryTemplate;
  private boolean    attachmentsHidden;

  /**
   * Link options pair the main flag with read-only and hidden flags rather than editable and
   * hidden.
   */
  private boolean establishLinks;
  private boolean linksReadOnly;
  private boolean linksHidden;
  
  private boolean cascadeDelete;
  
  /**
   * The klc fields are the read-only and hidden flags for keepLocalCopy.
   */
  private boolean keepLocalCopy;
  private boolean klcReadOnly;
  private boolean klcHidden;
  
  /**
   * declareAsSingleRecord is paired with declareEditable/declareHidden, and useEmailClass with
   * emailEditable/emailHidden; their accessors are named setDeclareAsSingle... and
   * setUseEmailClass... instead of after these fields.
   */
  private boolean declareAsSingleRecord;
  private boolean useEmailClass;
  private boolean emailEditable;
  private boolean emailHidden;
    
  private boolean declareEditable;
  private boolean declareHidden;

  private String[]   accessRoles;


  protected void initialize()
  {               
    // remove() takes each entry out of the inherited store as it is read; a stored value of
    // another type makes these casts throw ClassCastException.
    id                  = (String)        remove( "id" );
    label               = convertToPrefsLabel(  remove( "label" ));
    description         = convertToPrefsLabel(  remove( "description" ));
        
    defaultSaveMessage       = convertToBoolean(    remove( "defaultSaveMessage" ));
    messageEditable          = convertToBoolean(    remove( "messageEditable" ));
    messageEntryTemplate     = (String)    remove( "messageEntryTemplate" );
    messageHidden            = convertToBoolean(    remove( "messageHidden" ));
       
    defaultSaveText          = convertToBoolean(    remove( "defaultSaveText" ));
    textEditable             = convertToBoolean(    remove( "textEditable" ));
    textEntryTemplate        = (String)    remove( "textEntryTemplate" );
    textHidden               = convertToBoolean(    remove( "textHidden" ));

    defaultSaveAttachments       = convertToBoolean(    remove( "defaultSaveAttachments" ));
    attachmentsEditable          = convertToBoolean(    remove( "attachmentsEditable" ));
    attachmentsEntryTemplate     = (String)    remove( "attachmentsEntryTemplate" );
    attachmentsHidden            = convertToBoolean(    remove( "attachmentsHidden" ));
    
    establishLinks         = convertToBoolean(remove("establishLinks"));
    linksReadOnly        = convertToBoolean(remove("linksReadOnly")); 
    linksHidden         = convertToBoolean(remove("linksHidden")); 
    
    cascadeDelete = convertToBoolean(remove("cascadeDelete"));
    
    keepLocalCopy           = convertToBoolean(remove("keepLocalCopy"));  
    klcReadOnly = convertToBoolean(remove("klcReadOnly"));
    klcHidden = convertToBoolean(remove("klcHidden"));
    
    // These two keys are all lower case, unlike the rest, and persist writes them with the same
    // spelling; renaming either key means changing both methods together.
    declareAsSingleRecord  = convertToBoolean(remove("declareassinglerecord"));
    declareHidden       = convertToBoolean(remove("declareHidden"));
    declareEditable     = convertToBoolean(remove("declareEditable"));
 
    useEmailClass          = convertToBoolean(remove("useemailclass"));
    emailHidden               = convertToBoolean(remove( "emailHidden" ));
    emailEditable          = convertToBoolean(    remove( "emailEditable" ));

    // The stored value must already be a String array; the array itself is kept, not copied.
    accessRoles         = (String[])remove("accessRoles");
  }

  protected void persist()
  {
    // Writes back under exactly the keys initialize reads, so a profile that is persisted and
    // re-initialized gets the same field values.
    put( "id", id );
    put( "label", label );
    put( "description", description );
        
    put( "defaultSaveMessage", defaultSaveMessage );
    put( "messageEditable", messageEditable );
    put( "messageEntryTemplate", messageEntryTemplate );
    put( "messageHidden", messageHidden );

    put( "defaultSaveText", defaultSaveText );
    put( "textEditable", textEditable );
    put( "textEntryTemplate", textEntryTemplate );
    put( "textHidden", textHidden );

    put( "defaultSaveAttachments", defaultSaveAttachments );
    put( "attachmentsEditable", attachmentsEditable );
    put( "attachmentsEntryTemplate", attachmentsEntryTemplate );
    put( "attachmentsHidden", attachmentsHidden );

    put("establishLinks", establishLinks ); 
    put("linksReadOnly", linksReadOnly ); 
    put("linksHidden", linksHidden ); 
    
    put("cascadeDelete", cascadeDelete);
    
    put("keepLocalCopy", keepLocalCopy ); 
    put("klcReadOnly", klcReadOnly ); 
    put("klcHidden", klcHidden ); 
    
    // Lower-case keys must match the ones read in initialize.
    put("declareassinglerecord", declareAsSingleRecord );
    put("declareHidden", declareHidden );
    put("declareEditable", declareEditable );
    
    put("useemailclass", useEmailClass );
    put("emailHidden", emailHidden );
    put("emailEditable", emailEditable );

    put("accessRoles", accessRoles);
  }

  public PrefsLabel getDescription()
  {
    return description;
  }
  
  public void setDescription(PrefsLabel description)
  {
    this.description = description;
  }
  
  public String getId()
  {
    return id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public PrefsLabel getLabel()
  {
    return label;
  }
  
  public void setLabel(PrefsLabel label)
  {
    this.label = label;
  }

  public void setDefaultSaveMessage( boolean smd )
  {
    defaultSaveMessage = smd;
  }

  public boolean getDefaultSaveMessage()
  {
    return( defaultSaveMessage );
  }

  public void setMessageEditable( boolean hm )
  {
    messageEditable = hm;
  }

  public boolean getMessageEditable()
  {
    return( messageEditable );
  }

  public void setMessageHidden( boolean hm )
  {
    messageHidden = hm;
  }

  public boolean getMessageHidden()
  {
    return( messageHidden );
  }

  public void setMessageEntryTemplate( String etm )
  {
    messageEntryTemplate = etm;
  }

  public String getMessageEntryTemplate()
  {
    return( messageEntryTemplate );
  }

  public void setDefaultSaveText( boolean std )
  {
    defaultSaveText = std;
  }

  public boolean getDefaultSaveText()
  {
    return( defaultSaveText );
  }

  public void setTextEditable( boolean te )
  {
    textEditable = te;
  }

  public boolean getTextEditable()
  {
    return( textEditable );
  }

  public void setTextHidden( boolean te )
  {
    textHidden = te;
  }

  public boolean getTextHidden()
  {
    return( textHidden );
  }

  public void setTextEntryTemplate( String ett )
  {
    textEntryTemplate = ett;
  }

  public String getTextEntryTemplate()
  {
    return( textEntryTemplate );
  }

  public void setDefaultSaveAttachments( boolean sad )
  {
    defaultSaveAttachments = sad;
  }

  public boolean getDefaultSaveAttachments()
  {
    return( defaultSaveAttachments );
  }

  public void setAttachmentsEditable( boolean ae )
  {
    attachmentsEditable = ae;
  }

  public boolean getAttachmentsEditable()
  {
    return( attachmentsEditable );
  }

  public void setAttachmentsHidden( boolean ae )
  {
    attachmentsHidden = ae;
  }

  public boolean getAttachmentsHidden()
  {
    return( attachmentsHidden );
  }

  public void setAttachmentsEntryTemplate( String eta )
  {
    attachmentsEntryTemplate = eta;
  }

  public String getAttachmentsEntryTemplate()
  {
    return( attachmentsEntryTemplate );
  }
  
  /**
   * @return Returns the establishLinks.
   */
  public boolean getEstablishLinks() {
    return establishLinks;
  }

  /**
   * @param establishLinks The establishLinks to set.
   */
  public void setEstablishLinks(boolean establishLinks) {
    this.establishLinks = establishLinks;
  }
  
  public boolean getLinksReadOnly()
  {
    return( linksReadOnly );
  }

  public void setLinksReadOnly( boolean klcro )
  {
    this.linksReadOnly = klcro;
  }
  
  public boolean getLinksHidden()
  {
    return( linksHidden );
  }

  public void setLinksHidden( boolean klcro )
  {
    this.linksHidden = klcro;
  }
  
  public boolean getCascadeDelete()
  {
    return( cascadeDelete );
  }

  public void setCascadeDelete( boolean cd )
  {
    this.cascadeDelete = cd;
  }
  
  public boolean getKeepLocalCopy()
  {
    return( keepLocalCopy );
  }

  public void setKeepLocalCopy( boolean klc )
  {
    this.keepLocalCopy = klc;
  }
  
  public boolean getKlcReadOnly()
  {
    return( klcReadOnly );
  }

  public void setKlcReadOnly( boolean klcro )
  {
    this.klcReadOnly = klcro;
  }

  public boolean getKlcHidden()
  {
    return( klcHidden );
  }

  public void setKlcHidden( boolean klcro )
  {
    this.klcHidden = klcro;
  }

  /**
   * Returns the field's own array, so changes to its elements show up in this profile.
   */
  public String[] getAccessRoles()
  {
    return( accessRoles );
  }

  public void setAccessRoles( String[] accessRoles )
  {
    this.accessRoles = accessRoles;
  }
  
  public boolean getDeclareAsSingleRecord()
  {
    return( declareAsSingleRecord );
  }
  
  public void setDeclareAsSingleRecord( boolean dasr )
  {
    declareAsSingleRecord = dasr;
  }
  
  public boolean getUseEmailClass()
  {
    return( useEmailClass );
  }
  
  public void setUseEmailClass( boolean uec )
  {
    useEmailClass = uec;
  }
  
  /**
   * Stores into emailEditable, which is persisted under the key "emailEditable".
   */
  public void setUseEmailClassEditable( boolean ae )
  {
    emailEditable = ae;
  }

  public boolean getUseEmailClassEditable()
  {
    return( emailEditable );
  }

  /**
   * Stores into emailHidden, persisted under "emailHidden".
   */
  public void setUseEmailClassHidden( boolean ae )
  {
    emailHidden = ae;
  }

  public boolean getUseEmailClassHidden()
  {
    return( emailHidden );
  }
  
  /**
   * Stores into declareEditable, persisted under "declareEditable".
   */
  public void setDeclareAsSingleEditable( boolean ae )
  {
    declareEditable = ae;
  }

  public boolean getDeclareAsSingleEditable()
  {
    return( declareEditable );
  }

  /**
   * Stores into declareHidden, persisted under "declareHidden".
   */
  public void setDeclareAsSingleHidden( boolean ae )
  {
    declareHidden = ae;
  }

  public boolean getDeclareAsSingleHidden()
  {
    return( declareHidden );
  }
}
