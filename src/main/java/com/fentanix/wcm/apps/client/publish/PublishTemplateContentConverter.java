/*
 * Holds the settings of a publish template in fields and converts them to and from an XML document
 * whose root element is publishtemplatecontent. A constructor either parses existing XML through
 * initWithExistingXML, which reads the version, newinstructions and republishinstructions sections
 * into the fields, or sets defaults through initNew. Getters and setters work on the fields only,
 * and the setters that change written data clear the cached documentXml string. toString then
 * calls rewriteDocument, which drops and rebuilds the root element inside the shared DOM document
 * and serializes it, so the DOM tree mirrors the fields only after a toString. A main method and
 * some print helpers load a file, copy it through the public API and dump both results.
 */
package com.fentanix.wcm.apps.client.publish;

import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmXMLEncode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/************************************************************************
 * This class is used to encapsulate manipulation of XML document content
 * objects for publish templates.
 *
 *************************************************************************/

 public class PublishTemplateContentConverter
 {
 // Information about where to apply the various aspects of an item
 // from.  Note that not all entries in this enum are valid for all
 // aspects.
 public static final short APPLYFROMNONE = 0;
 /**
  * Of these codes, a new publish accepts only APPLYFROMSOURCE for properties, and APPLYFROMSOURCE,
  * APPLYFROMOUTPUTFOLDER or APPLYFROMDEFAULT for security. A republish accepts only
  * APPLYFROMDESTINATION or APPLYFROMSAMEASPUBLISH. rewriteDocument throws a RuntimeException for
  * any other new-publish code except APPLYFROMNONE, and for any other republish code,
  * APPLYFROMNONE included. For a new publish, APPLYFROMNONE (0) makes the explicit class key and
  * property list, or the explicit policy and permissions, be written instead.
  */
 public static final short APPLYFROMSOURCE = 1;
 public static final short APPLYFROMOUTPUTFOLDER = 2;
 public static final short APPLYFROMDESTINATION = 3;
 // Have WCMAPI apply default properties.
 public static final short APPLYFROMDEFAULT = 4;
 // Apply properties or security to a republished item from the values it
 // had when it was published.
 public static final short APPLYFROMSAMEASPUBLISH = 5;

 // These values are used for both versioned and non-versioned republish types.
 public static final short VERSIONANDKEEP = 0; // Version the content, keep props and sec.
 /**
  * Versionable republish accepts all four codes, while nonversionable republish accepts only
  * ADDANDKEEP and ADDANDREMOVE. Parsing an unknown literal, or writing a code its element cannot
  * express, throws a RuntimeException.
  */
 public static final short VERSIONANDREMOVE = 1; // Version the content, remove props and sec.
 public static final short ADDANDKEEP = 2;  // Add content, keep props and sec.
 public static final short ADDANDREMOVE = 3;  // Add content, remove props and sec.

 // Republish via an event.
 // The action is the old publish action of the template.
 public static final short EVENTACTIONSAMEASPUBLISH = 0;
 // No action is published, so scheduated republishing is disabled.
 public static final short EVENTACTIONNONE = 1;
 // The action is the new publish action of the template.
 public static final short EVENTACTIONREPUBLISH = 2;

 /**
  * These give every isNameOrId flag its meaning: true marks a key as a name and false as an ID.
  * The flag decides whether the ...name or the ...id element is read or written.
  */
 public static final boolean KEYISID = false;
 public static final boolean KEYISNAME = true;

 /**
  * rewriteDocument stamps this value into any version element it writes, so a template loaded with
  * an older version text is written back as 2.0.1.
  */
 public static final String CURRENTVERSION = "2.0.1";

 /**
  * Wraps the stream without closing it. Parsing finishes inside the constructor, so the caller may
  * close the stream right afterwards, as main does.
  */
 public PublishTemplateContentConverter(FileInputStream fileInputStream) throws Exception
 {
     this(new InputSource(fileInputStream));
 }

 public PublishTemplateContentConverter(InputStream inputStream) throws Exception
 {
     this(new InputSource(inputStream));
 }

 /**
  * Reads the XML from the string's contents, not from a file named by it.
  */
 public PublishTemplateContentConverter(String inputString) throws Exception
 {
     this(new InputSource(new StringReader(inputString)));
 }

 /**
  * Does not call initNew, so any field the parser leaves unassigned keeps its Java default. For
  * example, with no republish event action element republishEventActionFrom stays 0, which is
  * EVENTACTIONSAMEASPUBLISH, and permissionsList stays null when there is no permissions element.
  */
 public PublishTemplateContentConverter(InputSource inputSource) throws Exception
 {
     /*******
     * Create a new instance of this class, and initialize it from an InputSource of an XML document.
     * Example 1: new PublishTemplateContentConverter(new InputSource(new FileInputStream(filename)));
     * Example 2: new PublishTemplateContentConverter(new InputSource(new StringReader(getXmlInputStringFromSomewhere()));
     *
     * Param: inputSource - an XML document that describes a publish template's properties.
     *  Throws: Exception - Thrown by the constructor if anything unusual happens, such as an IO exception,
     *   or the XML cannot be parsed.
     *******/
    initWithExistingXML(inputSource);
 }

 /**
  * Starts from initNew's defaults, so toString builds the XML purely from those fields until
  * setters change them.
  */
 public PublishTemplateContentConverter() // No XML input, so initialize an empty format into memory.
 {
     initNew();
 }

 /**
  * Returns the trimmed version text from the XML, null when no version element was read, or
  * CURRENTVERSION for a new template. Once toString has run, a non-null value has been replaced by
  * CURRENTVERSION.
  */
 public String getPublishTemplateVersion()
 {
     return pTemplVersion;
 }

 public boolean getIsSourceDependent()
 {
     return isSourceDependent;
 }

 public void setIsSourceDependent(boolean val)
 {
     // Clearing documentXml marks the cached XML text stale, so the next toString rebuilds it from
     // the fields. The other mutators that change written data clear it in the same way.
     isSourceDependent = val;
     documentXml = null;
 }

 public String getStyleTemplateId()
 {
     return styleTemplateId;
 }

 public void setStyleTemplateId(String id)
 {
     styleTemplateId = id;
     documentXml = null;
 }

 public String getOutputFolderId()
 {
     return outputFolderId;
 }

 /**
  * Only parsing the outputfoldername element sets this. There is no setter and rewriteDocument
  * writes no such element, so the value never appears in toString output.
  */
 public String getOutputFolderName()
 {
     return outputFolderName;
 }

 public void setOutputFolderId(String id)
 {
     outputFolderId = id;
     documentXml = null;
 }

 public short getNewPublishApplyPropertiesFrom()
 {
     return newPublishApplyPropertiesFrom;
 }

 public void setNewPublishApplyPropertiesFrom(short applyFrom)
 {
     newPublishApplyPropertiesFrom = applyFrom;
     documentXml = null;
 }

 /**
  * Pairs a key string with a flag telling whether the key is a name (true, KEYISNAME) or an ID
  * (false, KEYISID). The key getters below fill one of these as an out parameter.
  */
 public static class NameOrId
 {
     public String key;
     public boolean isNameOrId;

     public NameOrId(String key, boolean isNameOrId)
     {
         this.key = key;
         this.isNameOrId = isNameOrId;
     }

     /**
      * Leaves key null and treats it as a name, matching KEYISNAME.
      */
     public NameOrId()
     {
         this.isNameOrId = true;
     }
 }

 public NameOrId getApplyPropertiesClassKey()
 {
     return getApplyPropertiesClassKey(null);
 }

 /**
  * Fills and returns the caller's object when one is given, overwriting both of its fields, and
  * otherwise a fresh one. The event-action and security-policy key getters reuse objects the same
  * way.
  */
 public NameOrId getApplyPropertiesClassKey(NameOrId nameOrId)
 {
     if (nameOrId == null)
     {
         nameOrId = new NameOrId();
     }
     nameOrId.key = applyPropertiesClassKey;
     nameOrId.isNameOrId = applyPropertiesClassKeyIsNameOrId;
     return nameOrId;
 }

 public void setApplyPropertiesClassKey(String key, boolean isNameOrId)
 {
     applyPropertiesClassKey = key;
     applyPropertiesClassKeyIsNameOrId = isNameOrId;
     documentXml = null;
 }

 /**
  * Returns 0 both when no properties element was read (null list) and when it held no property
  * entries, so callers can't tell those cases apart here.
  */
 public int getApplyPropertiesCount()
 {
     if (propertiesList != null)
     {
         return propertiesList.size();
     }
     else
     {
         return 0;
     }
 }

 /**
  * Allocates a fresh NameOrId on each call; the two-argument form can reuse one instead.
  */
 public NameOrId getApplyPropertyKey(int index)
 {
    return getApplyPropertyKey(index, null);
 }

 public NameOrId getApplyPropertyKey(int index, NameOrId nameOrId)
 {
     // ********
     // * nameOrId is an OUT param, assumed to come back with the key
     // * of one of the PropInfo objects in the list.
     // ********

     if (nameOrId == null)
     {
         nameOrId = new NameOrId();
     }

     // Valid indexes run from 0 to count minus one. With three properties, index 3 or -1 prints a
     // message and throws RuntimeException, and so does any index while the list is null.
     if (propertiesList != null && index < propertiesList.size() && index >= 0)
     {
         PropInfo info = (PropInfo) propertiesList.get(index);
         nameOrId.key = info.key;
         nameOrId.isNameOrId = info.isNameOrId;
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }

     return nameOrId;
 }

 public String getApplyPropertyValue(int index)
 {
     // ********
     // * This method is used when we know isMultiValue = false.
     // ********
     String propVal;

     if (propertiesList != null && index < propertiesList.size() && index >= 0)
     {
         PropInfo info = (PropInfo) propertiesList.get(index);
         // A List value lands here when the property is multi-valued, and its toString, such as
         // [a, b], is returned instead of throwing. A null value, stored for a property read
         // without a value or values element or with an empty value element, returns null.
         if (!(info.value instanceof String) && info.value != null)  // Multi-value!
         {
             System.out.println("Possible wrong usage: PublishTemplateContentConverter.getApplyPropertyValue returning probably multi-val item as single value.");
             propVal = info.value.toString();
         }
         else
         {
           propVal = (String) info.value; // Cast gives correct type.
         }
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }

     return propVal;
 }

 /**
  * Only this one-argument form exists, so pass null to get a new NameOrId. The key is null when
  * the newinstructions section had neither eventactionid nor eventactionname.
  */
 public NameOrId getPubEventActionClassKey(NameOrId nameOrId)
 {
    if (nameOrId == null)
    {
        nameOrId = new NameOrId();
    }
    nameOrId.key = pubEventActionClassKey;
    nameOrId.isNameOrId = pubEventActionClassKeyIsNameOrId;
    return nameOrId;
 }

 public void setPubEventActionClassKey(String key, boolean isNameOrId)
 {
     pubEventActionClassKey = key;
     pubEventActionClassKeyIsNameOrId = isNameOrId;
     documentXml = null;
 }



 /**
  * The key comes from the republishinstructions section. Parsing keeps an empty text as an empty
  * string rather than null, so an element is still written back for it.
  */
 public NameOrId getRepubEventActionClassKey(NameOrId nameOrId)
 {
    if (nameOrId == null)
    {
        nameOrId = new NameOrId();
    }
    nameOrId.key = repubEventActionClassKey;
    nameOrId.isNameOrId = repubEventActionClassKeyIsNameOrId;
    return nameOrId;
 }

 public void setRepubEventActionClassKey(String key, boolean isNameOrId)
 {
     repubEventActionClassKey = key;
     repubEventActionClassKeyIsNameOrId = isNameOrId;
     documentXml = null;
 }

 /**
  * The key is null when applysecurity had neither securitypolicyname nor securitypolicyid. In that
  * case rewriteDocument writes no policy element.
  */
 public NameOrId getSecurityPolicyClassKey(NameOrId nameOrId)
 {
    if (nameOrId == null)
    {
        nameOrId = new NameOrId();
    }
    nameOrId.key = securityPolicyClassKey;
    nameOrId.isNameOrId = securityPolicyClassKeyIsNameOrId;
    return nameOrId;
 }

 public void setSecurityPolicyClassKey(String key, boolean isNameOrId)
 {
     securityPolicyClassKey = key;
     securityPolicyClassKeyIsNameOrId = isNameOrId;
     documentXml = null;
 }

 /**
  * Only a List value counts as multi-valued. A String or null value both give false, and a bad
  * index throws like the other indexed getters.
  */
 public boolean isApplyPropertyMultiValue(int index)
 {
     boolean isMultiValue = false;

     if (propertiesList != null && index < propertiesList.size() && index >= 0)
     {
         PropInfo info = (PropInfo) propertiesList.get(index);
         if (info.value instanceof List)
         {
             isMultiValue = true;
         }
         else
         {
             isMultiValue = false;
         }
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }

     return isMultiValue;
 }

 public int getApplyPropertyMultiValueCount(int index)
 {
     // ********
     // * This method is used before calling getApplyPropertyMultiValueItem().
     // * The group is designed to mimic the XML representation of
     // * multiple value properties, reduced a level as no property name/ID is present.
     // ********

     int multiValueCount = 0;

     if (propertiesList != null && index < propertiesList.size() && index >= 0)
     {
         PropInfo info = (PropInfo) propertiesList.get(index);
         // For a single-valued or valueless property this returns 0 instead of throwing; only an
         // out-of-range property index throws.
         if (info.value instanceof List)
         {
             List mvitems = (List) info.value;
             multiValueCount = mvitems.size();
         }
         else
         {
             // Not a multi-value property,
             // so return 0 to indicate no items.
         }
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }

     return multiValueCount;
 }

 public String getApplyPropertyMultiValueItem(int index, int mvindex)
 {
     /*******
      * This method is used inside a loop, once the getApplyPropertyMultiValueCount()
      * method has indicated how many items are in the item list.
      ********/

      String mvitem = null;

     if (propertiesList != null && index < propertiesList.size() && index >= 0)
     {
         PropInfo info = (PropInfo) propertiesList.get(index);
         if (info.value instanceof List)
         {
             List mvitems = (List) info.value;
             if (mvindex >= 0 && mvindex < mvitems.size())
             {
                 // The cast expects String items. Items come from parsing, which skips entries
                 // with no text, or from addApplyPropertyMultiValueItem.
                 mvitem = (String) (mvitems.get(mvindex));
             }
         }
         else
         {
             // Not a multi-value property.
         }

         // A non-list property, an mvindex outside 0 to count minus one, and a stored null item
         // all end here with the same message. For example, with two items, mvindex 2 throws.
         if (mvitem == null)
         {
             String errmsg = "Unexpected: Invalid multi-value index!";
             System.out.println(errmsg);
             throw new RuntimeException(errmsg);
         }
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }

     return mvitem;
 }

 public void clearApplyProperties()
 {
     // Setting the list to null rather than emptying it means the next add creates a new list, and
     // getApplyPropertiesCount returns 0 in the meantime.
     propertiesList = null;
     documentXml = null;
 }

 public void addApplyProperty(String propKey, boolean keyIsNameOrId, String val)
 {
     // ********
     // * Add one property with its single-value to the list.
     // ********

     if (propertiesList == null)
     {
         // The list is created on the first add. New entries go to the end, so a property's index
         // equals the count before the call.
         propertiesList = new ArrayList();
     }
     propertiesList.add(new PropInfo(propKey, keyIsNameOrId, val));
     documentXml = null;
 }

 public void addMultiValueApplyProperty(String propKey, boolean keyIsNameOrId)
 {
     // ********
     // * Add one property to the list, with it's multiple values to be
     // * available in a new list that is assigned to the Value field.
     // * Use this method instead of the addApplyProperty() method
     // * when the property is expected to have multiple values.
     // * Once this call is made, addApplyPropertyMultiValueItem() should
     // * be called for each value in the multi-value list.
     // ********

     if (propertiesList == null)
     {
         propertiesList = new ArrayList();
     }

     // The value is an empty list, so the property counts as multi-valued at once, with zero items
     // until addApplyPropertyMultiValueItem fills it. If no item is ever added, it is written as
     // an empty values element.
     propertiesList.add(new PropInfo(propKey, keyIsNameOrId,  new ArrayList()));
     documentXml = null;
 }

 public void addApplyPropertyMultiValueItem(int index, String mvval)
 {
     // ********
     // * Adding a multi-value property is a 2-part process:
     // * 1. Add the propery with the above addMultiValueApplyProperty() method,
     // * 2. Add multi-value items with this method.
     // * This method (to add multi-value items) should follow immediately
     // * after the call to addMultiValueApplyProperty().
     // ********

     if (propertiesList != null && index < propertiesList.size() && index >= 0)
     {
         PropInfo info = (PropInfo) propertiesList.get(index);
         // The index is a position in the properties list. The code accepts any index whose value
         // is a List, not only the last one added. A null mvval is stored as given and later
         // skipped by rewriteDocument.
         if (info.value instanceof List)
         {
             List mvitems = (List) info.value;
             mvitems.add(mvval);
             documentXml = null;
         }
         else
         {
             throw new RuntimeException("Unexpected: property doesn't have multiple values!");
         }
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }
 }

 public short getNewPublishApplySecurityFrom()
 {
     return newPublishApplySecurityFrom;
 }

 public void setNewPublishApplySecurityFrom(short val)
 {
     newPublishApplySecurityFrom = val;
     documentXml = null;
 }

 /**
  * Returns 0 both when no permissions list exists and when the list is empty.
  */
 public int getApplySecurityPermissionCount()
 {
     if (permissionsList != null)
     {
         return permissionsList.size();
     }
     else
     {
         return 0;
     }
 }

 /**
  * Entries read from XML have a null grantee name, because the parser builds each PermInfo with
  * granteeName null. Only addApplySecurityPermission and the setter below supply one.
  */
 public String getApplySecurityPermissionGranteeName(int index)
 {
     if (permissionsList != null && index < permissionsList.size() && index >= 0)
     {
         PermInfo info = (PermInfo) permissionsList.get(index);
         return info.granteeName;
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }
 }

 /**
  * Returns the trimmed granteeid text for parsed entries. For entries made by
  * addApplySecurityPermission it is null until setApplySecurityPermissionSID is called.
  */
 public String getApplySecurityPermissionSID(int index)
 {
     if (permissionsList != null && index < permissionsList.size() && index >= 0)
     {
         PermInfo info = (PermInfo) permissionsList.get(index);
         return info.SID;
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }
 }



 /**
  * Returns 0 when the granteetype element or its text was missing.
  */
 public short getApplySecurityPermissionGranteeType(int index)
 {
     if (permissionsList != null && index < permissionsList.size() && index >= 0)
     {
         PermInfo info = (PermInfo) permissionsList.get(index);
         return info.granteeType;
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }
 }

/**
 * Returns the number that Integer.parseInt read from the access element, or 0 when the element or
 * its text was missing.
 */
public int getApplySecurityPermissionAccess(int index)
{
     if (permissionsList != null && index < permissionsList.size() && index >= 0)
     {
         PermInfo info = (PermInfo) permissionsList.get(index);
         return info.access;
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }
}

 public short getApplySecurityPermissionAccessType(int index)
 {
         if (permissionsList != null && index < permissionsList.size() && index >= 0)
     {
         PermInfo info = (PermInfo) permissionsList.get(index);
         return info.accessType;
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }
 }

 public void setApplySecurityPermissionGranteeName(String granteeName, int index)
 {
     if (permissionsList != null && index < permissionsList.size() && index >= 0)
     {
         PermInfo info = (PermInfo) permissionsList.get(index);
         // Leaves documentXml alone, because rewriteDocument never writes the grantee name, so the
         // cached XML stays accurate.
         info.granteeName = granteeName;
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }
 }

 public void setApplySecurityPermissionSID(String SID, int index)
 {
     if (permissionsList != null && index < permissionsList.size() && index >= 0)
     {
         PermInfo info = (PermInfo) permissionsList.get(index);
         // rewriteDocument writes a permission only when its SID is non-null and non-empty, so
         // setting the SID here is what makes an added entry appear in the XML.
         info.SID = SID;
         documentXml = null;
     }
     else
     {
         String errmsg = "Unexpected: Invalid index!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }
 }

 public void clearApplySecurityPermissions()
 {
     // A null list and an empty one both produce an empty permissions element when security is
     // written explicitly.
     permissionsList = null;
     documentXml = null;
 }

 public void addApplySecurityPermission(String granteeName, short granteeType, int access, short accessType)
 {
     // *******
     // *  Calls to this method are assumed to be the only way that
     // *  permissions are added to the list.
     // *  Any other calls must be to clearApplySecurityPermissions() first.
     // *******
     if (permissionsList == null)
     {
         this.permissionsList = new ArrayList();
     }
     // The SID is always null here, so the entry is left out of the written XML until
     // setApplySecurityPermissionSID gives it one. Its index is the permission count before this
     // call, which is the index main passes to that setter.
     this.permissionsList.add(new PermInfo(granteeName, null, granteeType, access, accessType));
     documentXml = null;
 }

 public short getVersionableRepublishType()
 {
     return versionableRepublishType;
 }

 /**
  * Takes one of the four republish codes. An unlisted value is rejected only when toString runs
  * rewriteDocument, which then prints the exception and returns null.
  */
 public void setVersionableRepublishType(short val)
 {
     versionableRepublishType = val;
     documentXml = null;
 }


 public short getNonversionableRepublishType()
 {
     return nonversionableRepublishType;
 }

 /**
  * Only ADDANDKEEP or ADDANDREMOVE can be written. VERSIONANDKEEP or VERSIONANDREMOVE here makes
  * the next toString return null after printing the exception.
  */
 public void setNonversionableRepublishType(short val)
 {
     nonversionableRepublishType = val;
     documentXml = null;
 }

 public short getRepublishApplyPropertiesFrom()
 {
     return republishApplyPropertiesFrom;
 }

 public void setRepublishApplyPropertiesFrom(short val)
 {
     // Only APPLYFROMDESTINATION or APPLYFROMSAMEASPUBLISH can be written. Any other code,
     // APPLYFROMNONE included, makes the next toString return null.
     republishApplyPropertiesFrom = val;
     documentXml = null;
 }

 public short getRepublishApplySecurityFrom()
 {
     return republishApplySecurityFrom;
 }

 public void setRepublishApplySecurityFrom(short val)
 {
     // Same rule as for republish properties: only APPLYFROMDESTINATION or APPLYFROMSAMEASPUBLISH
     // can be written.
     republishApplySecurityFrom = val;
     documentXml = null;
 }

 /**
  * After parsing, this is EVENTACTIONREPUBLISH when the republish event action text is non-empty,
  * and EVENTACTIONNONE when that text is empty or missing. Without the element it keeps whatever
  * the constructor path left.
  */
 public short getRepublishEventActionFrom()
 {
     return republishEventActionFrom;
 }

 public void setRepublishEventActionFrom(short val)
 {
     // No element carries this value. rewriteDocument writes only the republish event action key,
     // and a reload derives this field again from whether that key's text is empty.
     this.republishEventActionFrom = val;
     documentXml = null;
 }


 @Override
 public String toString()
    /*******
     * Get my contents as a formatted string.
     *******/
 {
     try
     {
         // Rebuilds only when a mutator or parsing left documentXml null. Repeated calls return
         // the same cached string without touching the DOM.
         if (documentXml == null)
         {
         rewriteDocument();
         }

         return documentXml;
     }
     catch (Exception e)
     {
         e.printStackTrace();  // Can't pass the error out because we're overriding Object.toString, which we cannot change the signature for.
         // Any exception from rewriteDocument, such as the RuntimeException for an unwritable
         // code, is printed and turned into a null result. documentXml stays null, so the next
         // call tries the rebuild again.
         return null;
     }
 }

 /*************************************************************************
  * Local instance member data
  *************************************************************************/

 // ***********
 // * document    : the XML document.
 // * documentXml    : the XML document (actual contents) as a String.
 // * pTemplVersion    : protocol version
 // * isSourceDependent    : is document source dependent?
 // * styleTemplateId    : style template id (if any)
 // * outputFolderId    : output folder id
 // * newPublishApplyPropertiesFrom : apply properties on initial publish - from what source?
 // * applyPropertiesClassKey    : apply properties - class name or id.
 // * propertiesList    : apply properties - list of props
 // * newPublishApplySecurityFrom : apply security on initial publish - from what source?
 // * permissionsList   : apply security
 // * versonableRepublishType : what to do during a republish to a versionable object?
 // * nonversionableRepublishType : what to do during a republish to a non-versionable object?
 // * republishApplyPropertiesFrom : what to do with properties during republish?
 // * republishApplySecurityFrom : what to do with security during republish?
 // * republishEventActionFrom : scheduled republishing?
 // * applyPropertiesClassKeyIsNameOrId    : key used for apply properties - name or id
 // *
 // * Republish is enabled for this template when republishEventActionFrom
 // * is not EVENTACTIONNONE.  See that member definition for more information.
 // *
 // ***********

 // Inner class that holds PropDesc key info and value (if any).
 protected static class PropInfo
 {
     String key;            // Property name or id, as looked up with Content Engine
     boolean isNameOrId;   // Should 'key' be treated as name or as an id?
     Object value;        // Can either be a String (single-val), or
                          //  a List of strings (multi-values), or null for not available.

     PropInfo(String key, boolean isNameOrId, Object value)
     {
         this.key = key;
         this.isNameOrId = isNameOrId;
         this.value = value;
     }
 }

 /**
  * Holds one permission. The numeric fields are written with Short.toString or Integer.toString
  * and parsed back with Short.parseShort or Integer.parseInt, so they round-trip as decimal text.
  */
 protected static class PermInfo
 {
     String granteeName; // The grantee name; not read from the XML.
     String SID;    // The grantee id, written to the XML as granteeid.
     short granteeType;
     int access;
     short accessType;

     PermInfo(String granteeName, String SID, short granteeType, int access, short accessType)
     {
         this.granteeName = granteeName;
         this.SID = SID;
         this.granteeType = granteeType;
         this.access = access;
         this.accessType = accessType;
     }
 }

 /**
  * The parsed DOM when the object is built from XML, or an empty new DOM from initNew.
  * rewriteDocument replaces its root element in place, so its tree reflects the fields only right
  * after a rebuild.
  */
 private Document document;
 /**
  * The cached serialized XML. Null means stale, and toString rebuilds it then.
  */
 private String documentXml;

 private String pTemplVersion;
 private boolean isSourceDependent;
 private String styleTemplateId;
 private String outputFolderId;
 private String outputFolderName;

 private short newPublishApplyPropertiesFrom;
 private short newPublishApplySecurityFrom;

 private short versionableRepublishType;
 private short nonversionableRepublishType;
 private short republishApplyPropertiesFrom;
 private short republishApplySecurityFrom;
 // The republishEventActionFrom variable is related to the
 // repubEventActionClassKey variable.  Basically,
 // 'republish' is enabled for the template when republishEventActionFrom
 // is not EVENTACTIONNONE, and when there's some valid
 // value for repubEventActionClassKey.
 private short republishEventActionFrom;

 // Properties note: The isNameOrId variables are all booleans, indicating
 // whether the associated class key is to be interpreted as name or ID.
 private String applyPropertiesClassKey; // The name or id (as a string) of the class description for the Properties.
 private boolean applyPropertiesClassKeyIsNameOrId;   // The indication of the class key for Properties.
 /**
  * A raw list of PropInfo. Null means no properties element was read or the list was cleared,
  * while an empty list means the element was present without entries.
  */
 private ArrayList propertiesList; // The collection of properties.

 /**
  * A raw list of PermInfo, with the same null versus empty distinction for the permissions
  * element. rewriteDocument writes an empty permissions element in both cases.
  */
 private ArrayList permissionsList;  // The collection of permissions.

 private String pubEventActionClassKey; // The name or id of a class description for an event action for new pub.
 private boolean pubEventActionClassKeyIsNameOrId;   // The name or id property key for an event action.
 private String repubEventActionClassKey; // The name or id of a class description for the republish event action.
 private boolean repubEventActionClassKeyIsNameOrId;   // The name or id property key for republish event action.

 private String securityPolicyClassKey;   // The name or id of a class description for the security policy.
 private boolean securityPolicyClassKeyIsNameOrId; // Is the above key a name or id?

 // Element and attribute names of the publish template XML.
 protected static final String LIT_FROM = "from";
 /**
  * getNodeNamed matches these names ignoring case. Property, permission and value entries,
  * however, are found with getElementsByTagName, which matches the name exactly as written here.
  */
 protected static final String LIT_APPLYSECURITY = "applysecurity";
 protected static final String LIT_REPUBLISHINSTRUCTIONS = "republishinstructions";
 protected static final String LIT_VERSIONABLEREPUBLISHTYPE = "versionablerepublishtype";
 protected static final String LIT_VERSIONANDKEEP = "versionandkeep";
 protected static final String LIT_VERSIONANDREMOVE = "versionandremove";
 protected static final String LIT_ADDANDKEEP = "addandkeep";
 protected static final String LIT_ADDANDREMOVE = "addandremove";
 protected static final String LIT_NONVERSIONABLEREPUBLISHTYPE = "nonversionablerepublishtype";
 protected static final String LIT_SOURCE = "source";
 protected static final String LIT_OUTPUTFOLDER = "outputfolder";
 protected static final String LIT_DESTINATION = "destination";
 protected static final String LIT_DEFAULT = "default";
 protected static final String LIT_CLASSDEFAULT = "classdefault";
 protected static final String LIT_APPLYPROPERTIESFROM = "applypropertiesfrom";
 protected static final String LIT_APPLYSECURITYFROM = "applysecurityfrom";
 protected static final String LIT_SAMEASPUBLISH = "sameaspublish";
 protected static final String LIT_SECURITYPOLICYNAME = "securitypolicyname";
 protected static final String LIT_SECURITYPOLICYID = "securitypolicyid";
 protected static final String LIT_PERMISSIONS = "permissions";
 protected static final String LIT_PERMISSION = "permission";
 protected static final String LIT_GRANTEETYPE = "granteetype";
 protected static final String LIT_ACCESS = "access";
 protected static final String LIT_ACCESSTYPE = "accesstype";
 protected static final String LIT_GRANTEEID = "granteeid";

 /**
  * When WcmXMLEncode reports encoding 1 for a value, appendElementTextValue sets encoding=base64
  * on the element. getNodeTextValue decodes the text of any element that carries that attribute.
  */
 protected static final String ENCODING_BASE64 = "base64";
 protected static final String ATTR_ENCODING = "encoding";

 /**
  * The root name is compared ignoring case when parsing but always written in this lower-case
  * form.
  */
 protected static final String LIT_ROOT = "publishtemplatecontent";
 protected static final String LIT_VERSION = "version";
 protected static final String LIT_NEWINSTRUCTIONS = "newinstructions";
 protected static final String LIT_ISSOURCEDEPENDENT = "issourcedependent";
 protected static final String LIT_STYLETEMPLATEID = "styletemplateid";
 protected static final String LIT_EVENTACTIONID = "eventactionid";
 protected static final String LIT_EVENTACTIONNAME = "eventactionname";

 protected static final String LIT_OUTPUTFOLDERID = "outputfolderid";
 protected static final String LIT_OUTPUTFOLDERNAME = "outputfoldername";
 protected static final String LIT_APPLYPROPERTIES = "applyproperties";
 protected static final String LIT_CLASSDESCRIPTIONID = "classdescriptionid";
 protected static final String LIT_CLASSDESCRIPTIONNAME = "classdescriptionname";
 protected static final String LIT_PROPERTIES = "properties";
 protected static final String LIT_ID = "id";
 protected static final String LIT_NAME = "name";
 protected static final String LIT_VALUE = "value";
 protected static final String LIT_VALUES = "values";
 protected static final String LIT_PROPERTY = "property";



 /**
  * Fills the fields from the XML in a fixed order: version; then newinstructions (source
  * dependency, style template, event action, output folder, apply properties, apply security);
  * then republishinstructions. The newinstructions, applyproperties, applysecurity and
  * republishinstructions elements must exist, because their getNodeNamed result is used without a
  * null check and a missing one throws NullPointerException. An unknown literal in any enumerated
  * element throws RuntimeException.
  */
 protected void initWithExistingXML(InputSource inputSource) throws Exception
 {
     // ***************
     // * Convert the incoming XML document into memory.
     // ***************
     document = WcmXMLUtil.getDocumentFromInputSource(inputSource);

     // ***************
     // * Get the top-level node.  It's a 'root' def that contains everything else.
     // ***************
     Node rootNode = document.getDocumentElement(); // <publishtemplatecontent>
     // Only the root's own name is checked, ignoring case, so PublishTemplateContent is accepted
     // as well.
     if (rootNode.getNodeName().compareToIgnoreCase(LIT_ROOT) != 0)
     {
         String errmsg = "XML document doesn't have correct root element!";
         System.out.println(errmsg);
         throw new RuntimeException(errmsg);
     }


     // Child lists hold every child node, including whitespace text between elements. getNodeNamed
     // passes over those because their node name is #text.
     NodeList topLevelNodes = rootNode.getChildNodes();

     // ***************
     // * Version node
     // ***************
     Node pTemplVersionNode = getNodeNamed(topLevelNodes, LIT_VERSION);
     // Without a version element pTemplVersion stays null here, and rewriteDocument later omits
     // the version element entirely.
     if (pTemplVersionNode != null)
     {
         String txtVal = getNodeTextValue(pTemplVersionNode);
         if (txtVal != null)
         {
             pTemplVersion = txtVal.trim();
         }
         else
         {
             pTemplVersion = null;
         }
     }


     // ***************
     // * New Instructions node
     // ***************
     Node newInstructionsNode = getNodeNamed(topLevelNodes, LIT_NEWINSTRUCTIONS);
     NodeList newInstructionsChildNodes = newInstructionsNode.getChildNodes();

     // Boolean.valueOf gives true only for the text true in any letter case, so yes or 1 become
     // false. The default true applies only when the element or its text is missing.
     isSourceDependent = true; // Default when the XML doesn't have the info.
     Node isSourceDependentNode = getNodeNamed(newInstructionsChildNodes, LIT_ISSOURCEDEPENDENT);
     if (isSourceDependentNode != null)
     {
         String txtVal = getNodeTextValue(isSourceDependentNode);
         if (txtVal != null)
         {
             txtVal = txtVal.trim();
             Boolean boolVal = Boolean.valueOf(txtVal);
             isSourceDependent = boolVal.booleanValue();
         }
     }

     // Each optional string field is reset to null first and set only when its element has a text
     // child. The value is trimmed, so ' abc ' becomes 'abc'.
     styleTemplateId = null;
     Node styleTemplateIdNode = getNodeNamed(newInstructionsChildNodes, LIT_STYLETEMPLATEID);
     if (styleTemplateIdNode != null)
     {
         String txtVal = getNodeTextValue(styleTemplateIdNode);
         if (txtVal != null)
         {
             styleTemplateId = txtVal.trim();
         }
     }

     // pub event action
     pubEventActionClassKey = null;
     // The ID form wins: eventactionid is looked up first, and eventactionname is consulted only
     // when it is missing, in which case the flag becomes KEYISNAME.
     pubEventActionClassKeyIsNameOrId = KEYISID;     // Initialize!
     Node eventActionNode = getNodeNamed(newInstructionsChildNodes, LIT_EVENTACTIONID);
     if (eventActionNode == null)
     {
         // Try the "name" version.
         eventActionNode = getNodeNamed(newInstructionsChildNodes, LIT_EVENTACTIONNAME);
         if (eventActionNode != null)
         {
             pubEventActionClassKeyIsNameOrId = KEYISNAME;
         }
     }
     if (eventActionNode != null)
     {
         // Unlike the republish case, an empty text here just leaves an empty key and changes no
         // enabling flag.
         pubEventActionClassKey = getNodeTextValue(eventActionNode);
         if (pubEventActionClassKey != null)
         {
             pubEventActionClassKey = pubEventActionClassKey.trim();
         }
     }



     outputFolderId = null;
     Node outputFolderIdNode = getNodeNamed(newInstructionsChildNodes, LIT_OUTPUTFOLDERID);
     if (outputFolderIdNode != null)
     {
         String txtVal = getNodeTextValue(outputFolderIdNode);
         if (txtVal != null)
         {
             outputFolderId = txtVal.trim();
         }
     }

     // outputfoldername is read for getOutputFolderName but is not written back by
     // rewriteDocument.
     outputFolderName = null;
     Node outputFolderNameNode = getNodeNamed(newInstructionsChildNodes, LIT_OUTPUTFOLDERNAME);
     if (outputFolderNameNode != null)
     {
         String txtVal = getNodeTextValue(outputFolderNameNode);
         if (txtVal != null)
         {
             outputFolderName = txtVal.trim();
         }
     }

     // ***************
     // * New Instructions / Apply Properties node
     // ***************
     Node applyPropertiesNode = getNodeNamed(newInstructionsChildNodes, LIT_APPLYPROPERTIES);
     NodeList applyPropertiesChildNodes = applyPropertiesNode.getChildNodes();

     // Stays APPLYFROMNONE when the from element or its text is missing, which means the explicit
     // class key and property list apply.
     newPublishApplyPropertiesFrom = APPLYFROMNONE;
     Node applyFromNode = getNodeNamed(applyPropertiesChildNodes, LIT_FROM);
     if (applyFromNode != null)
     {
         String txtVal = getNodeTextValue(applyFromNode);
         if (txtVal != null)
         {
             String val = txtVal.trim();
             // source, in any letter case, is the only accepted literal; outputfolder or
             // destination here throws.
             if (val.compareToIgnoreCase(LIT_SOURCE) == 0)
             {
                 newPublishApplyPropertiesFrom = APPLYFROMSOURCE;
             }
             else
             {
                 throw new RuntimeException("Unexpected: Invalid literal in XML for new publish ApplyProperties from!");
             }
         }
     }

     applyPropertiesClassKey = null;
     // Here the name form wins, the reverse of the event action lookup: classdescriptionname is
     // tried first and classdescriptionid only when it is absent.
     applyPropertiesClassKeyIsNameOrId = KEYISNAME;     // Initialize.
     Node classKeyNode = getNodeNamed(applyPropertiesChildNodes, LIT_CLASSDESCRIPTIONNAME);
     if (classKeyNode == null)
     {
         // Name not found! Try the ID version.
         classKeyNode = getNodeNamed(applyPropertiesChildNodes, LIT_CLASSDESCRIPTIONID);
         if (classKeyNode != null)
         {
             applyPropertiesClassKeyIsNameOrId = KEYISID;
         }
     }
     if (classKeyNode != null)
     {
         applyPropertiesClassKey = getNodeTextValue(classKeyNode);
         if (applyPropertiesClassKey != null)
         {
             applyPropertiesClassKey = applyPropertiesClassKey.trim();
         }
     }

     propertiesList = null;     // Must NULL this out first, and we want it to be null when there is no properties!
     Node propsNode = getNodeNamed(applyPropertiesChildNodes, LIT_PROPERTIES);
     if (propsNode != null)
     {
         Element propertiesEl = (Element) propsNode;
         // getElementsByTagName searches all descendants, so property elements nested deeper under
         // properties are collected too, in document order.
         NodeList propertyNodes = propertiesEl.getElementsByTagName(LIT_PROPERTY);
         if (propertyNodes != null)
         {
             // Created whenever a properties element exists, so an empty properties element yields
             // an empty list rather than null.
             propertiesList = new ArrayList();
             int numProps = propertyNodes.getLength();
             for (int iProp=0; iProp < numProps; iProp++)
             {
                 String key = null;
                 boolean isNameOrId = KEYISNAME;   // Initialize.
                 Node propNode = propertyNodes.item(iProp);
                 NodeList propChildNodes = propNode.getChildNodes();
                 //    --- Look up key (NAME first, then ID)
                 Node propKeyNode = getNodeNamed(propChildNodes, LIT_NAME);
                 if (propKeyNode == null)
                 {
                     propKeyNode = getNodeNamed(propChildNodes, LIT_ID);
                     if (propKeyNode != null)
                     {
                         isNameOrId = KEYISID;
                     }
                 }
                 // A property with neither name nor id keeps a null key and is still added,
                 // flagged as a name.
                 if (propKeyNode != null)
                 {
                     key = getNodeTextValue(propKeyNode);
                     if (key != null)
                     {
                         key = key.trim();
                     }
                 }

                 Object val = null;  // Initialize, will be String for single value, or List for multi-values.

                 //    --- Look up single value
                 Node valueNode = getNodeNamed(propChildNodes, LIT_VALUE);
                 // A value element takes precedence over values. An empty value element has no
                 // text child and stores null, which then reads as a single-valued property with a
                 // null value.
                 if (valueNode != null)
                 {
                     val = getNodeTextValue(valueNode); // Single-value case.
                 }
                 else
                 {
                     // Check for a multi-valued case.
                     Node valuesNode = getNodeNamed(propChildNodes, LIT_VALUES);
                     if (valuesNode != null)
                     {
                         Element valuesEl = (Element) valuesNode;
                         // Items with no text child are dropped, so values holding an empty value
                         // element and a value element with x becomes a one-item list holding x.
                         NodeList valueNodes = valuesEl.getElementsByTagName(LIT_VALUE);
                         int multiValCount = valueNodes.getLength();
                         ArrayList valuesList = new ArrayList();
                         for (int iMV=0; iMV < multiValCount; iMV++)
                         {
                             Node valNode = valueNodes.item(iMV);
                             String mvItem = getNodeTextValue(valNode);
                             if (mvItem != null)
                             {
                                 valuesList.add(mvItem);
                             }
                         }
                         val = valuesList;
                     }
                 }

                 // Each property is appended in document order, so its index for
                 // getApplyPropertyKey matches its position among the collected property elements.
                 propertiesList.add(new PropInfo(key, isNameOrId, val));
             }
         }
     }

     // ***************
     // * New Instructions / Apply Security node
     // ***************
     initSecurityToApplyInfo(newInstructionsChildNodes);
     // ****************
     // * Republish Instructions node
     // ****************
     Node republishInstructionsNode = getNodeNamed(topLevelNodes, LIT_REPUBLISHINSTRUCTIONS);
     // republishinstructions is required like newinstructions. Each of its settings falls back to
     // the default assigned just before its lookup.
     NodeList republishInstructionsChildNodes = republishInstructionsNode.getChildNodes();

     // This default applies when the element or its text is missing. Any literal other than the
     // four republish type names throws.
     versionableRepublishType = VERSIONANDKEEP;
     Node versionableRepublishTypeNode = getNodeNamed(republishInstructionsChildNodes, LIT_VERSIONABLEREPUBLISHTYPE);
     if (versionableRepublishTypeNode != null)
     {
         String val = getNodeTextValue(versionableRepublishTypeNode);
         if (val != null)
         {
             val = val.trim();
             if (val.compareToIgnoreCase(LIT_VERSIONANDKEEP) == 0)
             {
                 versionableRepublishType = VERSIONANDKEEP;
             }
             else if (val.compareToIgnoreCase(LIT_VERSIONANDREMOVE) == 0)
             {
                 versionableRepublishType = VERSIONANDREMOVE;
             }
             else if (val.compareToIgnoreCase(LIT_ADDANDKEEP) == 0)
             {
                 versionableRepublishType = ADDANDKEEP;
             }
             else if (val.compareToIgnoreCase(LIT_ADDANDREMOVE) == 0)
             {
                 versionableRepublishType = ADDANDREMOVE;
             }
             else
             {
                 throw new RuntimeException("Unexpected: Invalid literal in XML for versionablerepublishtype!");
             }
         }
     }

     // The nonversionable type accepts only addandkeep or addandremove, so versionandkeep here
     // throws.
     nonversionableRepublishType = ADDANDKEEP; // Default
     Node nonversionableRepublishTypeNode = getNodeNamed(republishInstructionsChildNodes, LIT_NONVERSIONABLEREPUBLISHTYPE);
     if (nonversionableRepublishTypeNode != null)
     {
         String val = getNodeTextValue(nonversionableRepublishTypeNode);
         if (val != null)
         {
             val = val.trim();
             if (val.compareToIgnoreCase(LIT_ADDANDKEEP) == 0)
             {
                 nonversionableRepublishType = ADDANDKEEP;
             }
             else if (val.compareToIgnoreCase(LIT_ADDANDREMOVE) == 0)
             {
                 nonversionableRepublishType = ADDANDREMOVE;
             }
             else
             {
                 throw new RuntimeException("Unexpected: Invalid literal in XML for nonversionablerepublishtype!");
             }
         }
     }

     // * Republish Instructions / Apply Properties
     republishApplyPropertiesFrom = APPLYFROMDESTINATION;
     // applyFromNode is reused for both republish lookups. The text SameAsPublish, for example,
     // selects APPLYFROMSAMEASPUBLISH, because the comparisons ignore case.
     applyFromNode = getNodeNamed(republishInstructionsChildNodes, LIT_APPLYPROPERTIESFROM);
     if (applyFromNode != null)
     {
         String val = getNodeTextValue(applyFromNode);
         if (val != null)
         {
             val = val.trim();
             if (val.compareToIgnoreCase(LIT_DESTINATION) == 0)
             {
                 republishApplyPropertiesFrom = APPLYFROMDESTINATION;
             }
             else if (val.compareToIgnoreCase(LIT_SAMEASPUBLISH) == 0)
             {
                 republishApplyPropertiesFrom = APPLYFROMSAMEASPUBLISH;
             }
             else
             {
                 throw new RuntimeException("Unexpected: Invalid literal in XML for republish applypropertiesfrom!");
             }
         }
     }

     // * Republish Instructions / Apply Security
     republishApplySecurityFrom = APPLYFROMDESTINATION;
     applyFromNode = getNodeNamed(republishInstructionsChildNodes, LIT_APPLYSECURITYFROM);
     if (applyFromNode != null)
     {
         String val = getNodeTextValue(applyFromNode);
         if (val != null)
         {
             val = val.trim();
             if (val.compareToIgnoreCase(LIT_DESTINATION) == 0)
             {
                 republishApplySecurityFrom = APPLYFROMDESTINATION;
             }
             else if (val.compareToIgnoreCase(LIT_SAMEASPUBLISH) == 0)
             {
                 republishApplySecurityFrom = APPLYFROMSAMEASPUBLISH;
             }
             else
             {
                 throw new RuntimeException("Unexpected: Invalid literal in XML for republish applysecurityfrom!");
             }
         }
     }


     // repub event action
     // An empty or missing value in a present event action tag disables republishing.
     repubEventActionClassKey = null;
     // The default is KEYISID and the ID element is tried first, as for the new-publish event
     // action.
     repubEventActionClassKeyIsNameOrId = KEYISID;     // Initialize!
     eventActionNode = getNodeNamed(republishInstructionsChildNodes, LIT_EVENTACTIONID);
     if (eventActionNode == null)
     {
         // Try the "name version.
         eventActionNode = getNodeNamed(republishInstructionsChildNodes, LIT_EVENTACTIONNAME);
         if (eventActionNode != null)
         {
             repubEventActionClassKeyIsNameOrId = KEYISNAME;
         }
     }
     if (eventActionNode != null)
     {
         repubEventActionClassKey = getNodeTextValue(eventActionNode);
         if (repubEventActionClassKey != null)
         {
             repubEventActionClassKey = repubEventActionClassKey.trim();
             // An empty or whitespace-only text disables republishing. For example, '  ' trims to
             // length 0 and gives EVENTACTIONNONE, while the key itself is kept as an empty
             // string.
             if (repubEventActionClassKey.length() == 0)
             {
                 // Event action tag was present, but the value was missing.
                 // That means disabled to us here.
                 republishEventActionFrom = EVENTACTIONNONE;
             }
             else
             {
                 // Event action tag was present, and with and ID value.
                 // That means enabled to us here.
                 republishEventActionFrom = EVENTACTIONREPUBLISH;
             }
         }
         else
         {
             // Event action tag was present, but the value was missing.
             // That means disabled to us here.
             republishEventActionFrom = EVENTACTIONNONE;
         }
     }

     // The first toString therefore rebuilds the root from the fields, so it normalizes the
     // document rather than echoing the input text; for example, it forces the version to
     // CURRENTVERSION.
     documentXml = null; // This will be initialized to the correct data when toString() is called.
 }


 /**
  * applysecurity must exist. Three helpers read its from option, permissions and policy, and each
  * one sets only its own fields.
  */
 private void initSecurityToApplyInfo(NodeList newInstructionsChildNodes)
 {
     Node applySecurityNode = getNodeNamed(newInstructionsChildNodes, LIT_APPLYSECURITY);
     NodeList applySecurityChildNodes = applySecurityNode.getChildNodes();
     initSecurityToApplyOption(applySecurityChildNodes);
     initSecurityPermissions(applySecurityChildNodes);
     initSecurityPolicy(applySecurityChildNodes);
 }

 private void initSecurityToApplyOption(NodeList applySecurityChildNodes)
 {
     newPublishApplySecurityFrom = APPLYFROMNONE;
     Node applyFromNode = getNodeNamed(applySecurityChildNodes, LIT_FROM);
     if (applyFromNode != null)
     {
         String val = getNodeTextValue(applyFromNode);
         if (val != null)
         {
             val = val.trim();
             // The text is trimmed first and compared ignoring case.
             if (val.equalsIgnoreCase(LIT_SOURCE))
             {
                 newPublishApplySecurityFrom = APPLYFROMSOURCE;
             }
             else if (val.equalsIgnoreCase(LIT_OUTPUTFOLDER))
             {
                 newPublishApplySecurityFrom = APPLYFROMOUTPUTFOLDER;
             }
             else if (val.equalsIgnoreCase(LIT_DEFAULT)
                     || val.equalsIgnoreCase(LIT_CLASSDEFAULT))
             {
                 // classdefault is accepted as a synonym of default, but rewriteDocument writes it
                 // back as default.
                 newPublishApplySecurityFrom = APPLYFROMDEFAULT;
             }
             else
             {
                 throw new RuntimeException("Unexpected: Invalid literal in XML for new publish ApplySecurity from!");
             }
         }
     }
 }

 private void initSecurityPolicy(NodeList applySecurityChildNodes)
 {
     securityPolicyClassKey = null;
     // Initialize info about the format of the key we have looked up in the XML.
     securityPolicyClassKeyIsNameOrId = KEYISNAME;     // Initialize.
     // The name form is preferred over the ID form. The flag starts as KEYISNAME and flips to
     // KEYISID only when securitypolicyid alone is present.
     Node securityPolicyNode = getNodeNamed(applySecurityChildNodes, LIT_SECURITYPOLICYNAME);
     if (securityPolicyNode == null)
     {
         // Try the ID version.
         securityPolicyNode = getNodeNamed(applySecurityChildNodes, LIT_SECURITYPOLICYID);
         if (securityPolicyNode != null)
         {
             securityPolicyClassKeyIsNameOrId = KEYISID;
         }
     }
     if (securityPolicyNode != null)
     {
         securityPolicyClassKey = getNodeTextValue(securityPolicyNode);
         if (securityPolicyClassKey != null)
         {
             securityPolicyClassKey = securityPolicyClassKey.trim();
         }
     }
 }
 /**
  * Assigns permissionsList only when a permissions element exists. Otherwise the field keeps what
  * it had, which on the parsing constructor path is null.
  */
 private void initSecurityPermissions(NodeList applySecurityChildNodes)
 {
     String val = null;
     // Permissions parsing  ---------------------------
     // A null permsList means the <permissions> tag wasn't present.
     // An empty ACL is represented by the tag and no child tags.
     Node permissionsNode = getNodeNamed(applySecurityChildNodes, LIT_PERMISSIONS);
     if (permissionsNode != null)
     {
         Element permissionsEl = (Element) permissionsNode;
         // As with properties, permission elements are gathered from all descendants in document
         // order.
         NodeList permissionNodes = permissionsEl.getElementsByTagName(LIT_PERMISSION);
         if (permissionNodes != null)
         {
             permissionsList = new ArrayList();
             int numPerms = permissionNodes.getLength();
             for (int iPerm=0; iPerm < numPerms; iPerm++)
             {
                 Node permNode = permissionNodes.item(iPerm);
                 NodeList permChildNodes = permNode.getChildNodes();
                 String SID;
                 short granteeType;
                 int access;
                 short accessType;

                 //    --- Grantee ID
                 SID = null;
                 // The grantee ID is stored as SID. A permission without granteeid keeps a null
                 // SID and is later skipped by rewriteDocument.
                 Node granteeNameNode = getNodeNamed(permChildNodes, LIT_GRANTEEID);
                 if (granteeNameNode != null)
                 {
                     SID = getNodeTextValue(granteeNameNode); // Already String object
                     if (SID != null)
                     {
                         SID = SID.trim();
                     }
                   }
                 //    --- Grantee Type
                 granteeType = 0;
                 Node granteeTypeNode = getNodeNamed(permChildNodes, LIT_GRANTEETYPE);
                 if (granteeTypeNode != null)
                 {
                     val = getNodeTextValue(granteeTypeNode);
                     if (val != null)
                     {
                         val = val.trim();
                         // Short.parseShort throws NumberFormatException for non-numeric text or
                         // for values outside -32768 to 32767, and the exception escapes the
                         // constructor; ' 2 ' parses as 2 after trimming.
                         granteeType = Short.parseShort(val);
                     }
                 }
                 //    --- Access
                 access = 0;
                 Node accessNode = getNodeNamed(permChildNodes, LIT_ACCESS);
                 if (accessNode != null)
                 {
                     val = getNodeTextValue(accessNode);
                     if (val != null)
                     {
                         val = val.trim();
                         // Integer.parseInt accepts a signed decimal such as 7 or -1; other text
                         // throws out of the constructor.
                         access = Integer.parseInt(val);
                     }
                 }
                 //    --- Access Type
                 accessType = 0;
                 Node accessTypeNode = getNodeNamed(permChildNodes, LIT_ACCESSTYPE);
                 if (accessTypeNode != null)
                 {
                     val = getNodeTextValue(accessTypeNode);
                     if (val != null)
                     {
                         val = val.trim();
                         accessType = Short.parseShort(val);
                     }
                 }

                 // The grantee name is not in the XML, so it is null for each parsed permission.
                 permissionsList.add(new PermInfo(null, SID, granteeType, access, accessType));
             }
         }
     }
 }

 /**
  * Sets the defaults for a new template. Keys not assigned here (the apply-properties class, both
  * event actions, the security policy) stay null, so none of their elements is written until a
  * setter supplies them.
  */
 protected void initNew()
 {
     // Create a new, empty document.
     try
     {
         document = WcmXMLUtil.getNewDocument();
     }
     catch (Exception e)
     {
         // Errors creating the empty document are ignored.
     }
     // If document creation threw, document is still null here, and the next toString fails inside
     // rewriteDocument, printing the exception and returning null.
     documentXml = null;

     // Below represent DEFAULT values, which is for safety's sake if there aren't specific values found in the template's actual format
     pTemplVersion = CURRENTVERSION;
     isSourceDependent = true;
     styleTemplateId = null;
     outputFolderId = null;
     outputFolderName = null;

     // With these two defaults the written XML carries from elements (source, outputfolder)
     // instead of an explicit property list or permissions.
     newPublishApplyPropertiesFrom = APPLYFROMSOURCE;
     propertiesList = null;

     newPublishApplySecurityFrom = APPLYFROMOUTPUTFOLDER;
     permissionsList = null;

     versionableRepublishType = VERSIONANDKEEP;
     nonversionableRepublishType = ADDANDKEEP;
     republishApplyPropertiesFrom = APPLYFROMDESTINATION;
     republishApplySecurityFrom = APPLYFROMDESTINATION;
     // EVENTACTIONSAMEASPUBLISH is also the Java default 0, which is the value a parsed template
     // has when its republish section has no event action element.
     republishEventActionFrom = EVENTACTIONSAMEASPUBLISH;

     applyPropertiesClassKeyIsNameOrId = KEYISNAME;
     pubEventActionClassKeyIsNameOrId = KEYISID;
     repubEventActionClassKeyIsNameOrId = KEYISID;
     // Unlike parsing, which starts the policy key as KEYISNAME, a new template marks it as an ID
     // until setSecurityPolicyClassKey says otherwise.
     securityPolicyClassKeyIsNameOrId = KEYISID;

 }



 /******************
  * The following methods wrap common DOM operations that are generalized
  * and/or require simplified call signatures.
  ******************/

 protected Node appendElementTextValue(Element el, String val) // returns the new text node.
 {
     // Encodes the value with WcmXMLEncode. When the result reports encoding 1, the element gets
     // encoding=base64 so that getNodeTextValue knows to decode it. The encoded text, not the
     // original, becomes the text child appended to the element.
     WcmXMLEncode.XmlEncodeResult result = WcmXMLEncode.encodeForXml(val, null);
     if (result.encoding == 1)
     {
         el.setAttribute(ATTR_ENCODING, ENCODING_BASE64);
     }

     Node txtNode = document.createTextNode(result.outString);
     el.appendChild(txtNode);

     return txtNode;
 }


 /**
  * Returns null when the node has no text child, for example for an empty value element or for
  * content held only in a CDATA section, whose node type is not TEXT_NODE. If the element has
  * encoding=base64 in any letter case, the text is decoded; a decoding failure is printed and the
  * raw text is returned.
  */
 protected String getNodeTextValue(Node n)
 {

     String txtVal = null;
     // getFirstNodeOfType returns the last matching child, so with several text children only the
     // last one is read.
     Node txtNode = getFirstNodeOfType(n.getChildNodes(), Node.TEXT_NODE);

     if (txtNode != null)
     {
         txtVal = txtNode.getNodeValue();
         if (txtVal != null && n instanceof Element)
         {
             Element el = (Element) n;
             // DOM getAttribute returns an empty string, not null, for a missing attribute, so the
             // base64 test simply fails in that case.
             String enc = el.getAttribute(ATTR_ENCODING);
             if (enc != null && enc.compareToIgnoreCase(ENCODING_BASE64) == 0)
             {
                 try
                 {
                     // 1 selects base64 decoding.
                     txtVal = WcmXMLEncode.decodeFromXml(1, txtVal);
                 }
                 catch (WcmXMLEncode.XmlDecodeException ex)
                 {
                     System.out.println("PublishTemplateContentConverter.getNodeTextValue couldn't decode base64 text!");
                     System.out.println("Error generated: " + ex.getMessage());
                     System.out.println("Using non-decoded text.");
                 }
             }
         }
     }



    return txtVal;
 }

 /**
  * Each call creates a new CRLF text node. rewriteDocument appends one after each opening tag and
  * after each child element, so the serialized XML puts each element on its own line, and
  * getNodeNamed passes over these nodes when reparsing.
  */
 protected Node createInterNodePrettyTextNode(Document doc)
 {
     Node n = doc.createTextNode("\r\n");
     return n;
 }



 /**
  * Rebuilds the whole root element from the fields each time, without reading the old tree, then
  * serializes only that root with an XML declaration prepended. Elements are written in the order
  * the parser looks for them, though the parser finds them by name, so order does not affect
  * reloading. The guard makes a call with a fresh cache do nothing.
  */
 protected void rewriteDocument() throws Exception
 {
     // ***************
     // * Convert the document back into a textual representation.
     // ***************

     if (documentXml == null)       // Only do this if necessary.
     {
         // Remove any existing <publishtemplatecontent> node, so that we can start fresh.
          Node rootNode = document.getDocumentElement();
          if (rootNode != null)
          {
             // The old root must go first because a DOM document can hold only one document
             // element, and appending a second would fail.
             document.removeChild(rootNode);
          }

          // Recreate <publishtemplatecontent>
          rootNode = document.createElement(LIT_ROOT);
          rootNode.appendChild(createInterNodePrettyTextNode(document));
          // * Version node
          if (pTemplVersion != null)
          {
                  // Ship the current doc always
                  pTemplVersion = CURRENTVERSION; // The instance var may have had a lower value from loading existing XML.

                  // The version element appears only when pTemplVersion is non-null, so a loaded
                  // template without one stays without one. Otherwise the field is overwritten
                  // with CURRENTVERSION before writing.
                  Element versionEl = document.createElement(LIT_VERSION);
                  appendElementTextValue(versionEl, pTemplVersion);
                  rootNode.appendChild(versionEl);
                  rootNode.appendChild(createInterNodePrettyTextNode(document));
          }

          // * New Instructions node
          Node newInstructionsNode = document.createElement(LIT_NEWINSTRUCTIONS);
          newInstructionsNode.appendChild(createInterNodePrettyTextNode(document));

                  // - IsSourceDependent
                  Element isSourceDependentEl = document.createElement(LIT_ISSOURCEDEPENDENT);
                  // issourcedependent is always written, as the text true or false.
                  appendElementTextValue(isSourceDependentEl, new Boolean(isSourceDependent).toString());
                  newInstructionsNode.appendChild(isSourceDependentEl);
                  newInstructionsNode.appendChild(createInterNodePrettyTextNode(document));

                  // - Style Tempalte Id
                 if (styleTemplateId != null)
                 {
                         Element styleTemplateIdEl = document.createElement(LIT_STYLETEMPLATEID);
                         appendElementTextValue(styleTemplateIdEl, styleTemplateId);
                         newInstructionsNode.appendChild(styleTemplateIdEl);
                         newInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
                 }
                 // pub event action
                 if (pubEventActionClassKey != null)
                 {
                     Element eventActionEl = null;
                     // The flag picks the element name: true gives eventactionname and false gives
                     // eventactionid, so the parser restores the same flag on reload.
                     if (pubEventActionClassKeyIsNameOrId)
                     {
                         eventActionEl = document.createElement(LIT_EVENTACTIONNAME);
                     }
                     else
                     {
                         eventActionEl = document.createElement(LIT_EVENTACTIONID);
                     }
                     appendElementTextValue(eventActionEl, pubEventActionClassKey);
                     newInstructionsNode.appendChild(eventActionEl);
                     newInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
                 }


                 // - Output Folder Id
                 if (outputFolderId != null)
                 {
                         // Only the output folder ID is written; outputFolderName has no element
                         // here.
                         Element outputFolderIdEl = document.createElement(LIT_OUTPUTFOLDERID);
                         appendElementTextValue(outputFolderIdEl, outputFolderId);
                         newInstructionsNode.appendChild(outputFolderIdEl);
                         newInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
                 }
                  // ---
                  // - APPLYPROPERTIES
                     Node applyPropertiesNode = document.createElement(LIT_APPLYPROPERTIES);
                     applyPropertiesNode.appendChild(createInterNodePrettyTextNode(document));

                     // A non-NONE properties source writes only the from element and skips the
                     // class key and property list, even if they are set. Only APPLYFROMSOURCE has
                     // a literal, so any other code throws and toString returns null.
                     if (newPublishApplyPropertiesFrom != PublishTemplateContentConverter.APPLYFROMNONE)
                     {
                         Element fromEl = document.createElement(LIT_FROM);
                         String val;
                         switch(newPublishApplyPropertiesFrom)
                         {
                             case PublishTemplateContentConverter.APPLYFROMSOURCE:
                                 val = LIT_SOURCE;
                                 appendElementTextValue(fromEl, val);
                                 applyPropertiesNode.appendChild(fromEl);
                                 applyPropertiesNode.appendChild(createInterNodePrettyTextNode(document));
                                 break;

                             default:
                                 throw new RuntimeException("Unexpected: invalid value for newPublishApplyPropertiesFrom!");
                         }
                     }
                     else
                     {
                         // - Class key
                         if (applyPropertiesClassKey != null)
                         {
                             Element classKeyEl;
                             // The class key element is named by its flag: classdescriptionname
                             // for true and classdescriptionid for false.
                             if (applyPropertiesClassKeyIsNameOrId)
                             {
                                 classKeyEl = document.createElement(LIT_CLASSDESCRIPTIONNAME);
                             }
                             else
                             {
                                 classKeyEl = document.createElement(LIT_CLASSDESCRIPTIONID);
                             }
                             appendElementTextValue(classKeyEl, applyPropertiesClassKey);
                             applyPropertiesNode.appendChild(classKeyEl);
                             applyPropertiesNode.appendChild(createInterNodePrettyTextNode(document));
                         }
                         // - <properties> and the list
                         Node propertiesNode = document.createElement(LIT_PROPERTIES);
                         // The properties element is written even when the list is null, so after
                         // a reload the list becomes empty instead of null.
                         propertiesNode.appendChild(createInterNodePrettyTextNode(document));
                         // --- The list
                         if (propertiesList != null)
                         {
                             Iterator propit = propertiesList.iterator();
                             while (propit.hasNext())
                             {
                                 PropInfo info = (PropInfo) propit.next();

                                 Node propNode = document.createElement(LIT_PROPERTY);
                                 propNode.appendChild(createInterNodePrettyTextNode(document));
                                 //    --- Key
                                Element keyEl;
                                // Each property key is written as name or id according to its own
                                // flag. A property with a null value gets no value element at all
                                // and reloads with a null value.
                                if (!info.isNameOrId)
                                {
                                     keyEl = document.createElement(LIT_ID);
                                }
                                else
                                {
                                    keyEl = document.createElement(LIT_NAME);
                                }
                                 appendElementTextValue(keyEl, info.key);
                                 propNode.appendChild(keyEl);
                                 propNode.appendChild(createInterNodePrettyTextNode(document));
                                 //    --- Property Value
                                 if (info.value != null)
                                 {
                                     Node valNode = null;
                                     // A String becomes one value element, and a List becomes a
                                     // values element with one value per non-null item. An empty
                                     // list writes an empty values element, which reloads as an
                                     // empty list.
                                     if (info.value instanceof String)
                                     {
                                         String val = (String) info.value;
                                         WcmXMLEncode.encodeForXml(val, null);
                                         Element valEl = document.createElement(LIT_VALUE);
                                         appendElementTextValue(valEl, (String) info.value);
                                         valNode = valEl;
                                     }
                                     else if (info.value instanceof List)
                                     {
                                         Node valsNode = document.createElement(LIT_VALUES);
                                         valsNode.appendChild(createInterNodePrettyTextNode(document));
                                         Iterator valsit = ((List) info.value).iterator();
                                         while (valsit.hasNext())
                                         {
                                             String mvitem = (String) valsit.next();
                                             if (mvitem != null)  // We should always have a non-null item, but to be safe, ignore nulls in the list.
                                             {
                                                 Element mvItemEl = document.createElement(LIT_VALUE);
                                                 appendElementTextValue(mvItemEl, mvitem);
                                                 valsNode.appendChild(mvItemEl);
                                                 valsNode.appendChild(createInterNodePrettyTextNode(document));
                                             }
                                         }
                                         valNode = valsNode;
                                     }
                                     else
                                     {
                                         // Not handled, so this must be a bug in the code!
                                         throw new RuntimeException("Unexpected: PublishTemplateContentConverter.rewriteDocument encountered value not String or List!");
                                     }

                                     if (valNode != null)
                                     {
                                         propNode.appendChild(valNode);
                                         propNode.appendChild(createInterNodePrettyTextNode(document));
                                     }
                                 }
                                 propertiesNode.appendChild(propNode);
                                 propertiesNode.appendChild(createInterNodePrettyTextNode(document));
                             }
                         }
                         applyPropertiesNode.appendChild(propertiesNode);
                         applyPropertiesNode.appendChild(createInterNodePrettyTextNode(document));
                     }
             newInstructionsNode.appendChild(applyPropertiesNode);
             newInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
             // ---

         // * New Instructions / Apply Security node ------
                  Node applySecurityNode = document.createElement(LIT_APPLYSECURITY);
                  applySecurityNode.appendChild(createInterNodePrettyTextNode(document));
                     if (newPublishApplySecurityFrom != PublishTemplateContentConverter.APPLYFROMNONE) // APPLYFROMNONE means explicit security policy and permissions are written.
                     {
                         Element fromEl = document.createElement(LIT_FROM);
                         String val;
                         // Each code maps to one literal, so a loaded classdefault is written as
                         // default; APPLYFROMDESTINATION or APPLYFROMSAMEASPUBLISH here throw.
                         switch(newPublishApplySecurityFrom)
                         {
                             case PublishTemplateContentConverter.APPLYFROMSOURCE:
                                 val = LIT_SOURCE;
                                 break;
                             case PublishTemplateContentConverter.APPLYFROMOUTPUTFOLDER:
                                 val = LIT_OUTPUTFOLDER;
                                 break;
                             case PublishTemplateContentConverter.APPLYFROMDEFAULT:
                                 val = LIT_DEFAULT;
                                 break;
                             default:
                                 throw new RuntimeException("Unexpected: invalid value for newPublishApplySecurityFrom!");
                         }
                         appendElementTextValue(fromEl, val);
                         applySecurityNode.appendChild(fromEl);
                         applySecurityNode.appendChild(createInterNodePrettyTextNode(document));
                     }
                     else
                     {
                        // --- Security Policy
                        writeSecurityPolicy(applySecurityNode);

                         // --- Permissions
                         Node permissionsNode = document.createElement(LIT_PERMISSIONS);
                         permissionsNode.appendChild(createInterNodePrettyTextNode(document));
                         if (permissionsList != null)
                         {
                             Iterator permit = permissionsList.iterator();
                             while (permit.hasNext())
                             {
                                 PermInfo perminfo = (PermInfo) permit.next();
                                 // Permissions with a null or empty SID are skipped, so after
                                 // addApplySecurityPermission alone the permissions element stays
                                 // empty.
                                 if (perminfo.SID != null && perminfo.SID.length() != 0)
                                 {
                                     Node permNode = document.createElement(LIT_PERMISSION);
                                     permNode.appendChild(createInterNodePrettyTextNode(document));
                                     //    --- name
                                     Element nameEl = document.createElement(LIT_GRANTEEID);
                                     appendElementTextValue(nameEl, perminfo.SID);
                                     permNode.appendChild(nameEl);
                                     permNode.appendChild(createInterNodePrettyTextNode(document));
                                     //    --- granteetype
                                     Element granteeTypeEl = document.createElement(LIT_GRANTEETYPE);
                                     // Numbers are written as decimal text, so granteeType 2 is
                                     // written as 2, and they are parsed back with
                                     // Short.parseShort and Integer.parseInt.
                                     appendElementTextValue(granteeTypeEl, Short.toString(perminfo.granteeType));
                                     permNode.appendChild(granteeTypeEl);
                                     permNode.appendChild(createInterNodePrettyTextNode(document));
                                     //    --- access
                                     Element accessEl = document.createElement(LIT_ACCESS);
                                     appendElementTextValue(accessEl, Integer.toString(perminfo.access));
                                     permNode.appendChild(accessEl);
                                     permNode.appendChild(createInterNodePrettyTextNode(document));
                                     //    --- accesstype
                                     Element accessTypeEl = document.createElement(LIT_ACCESSTYPE);
                                     appendElementTextValue(accessTypeEl, Short.toString(perminfo.accessType));
                                     permNode.appendChild(accessTypeEl);
                                     permNode.appendChild(createInterNodePrettyTextNode(document));
                                     permissionsNode.appendChild(permNode);
                                     permissionsNode.appendChild(createInterNodePrettyTextNode(document));
                                 }
                             }
                         }
                         // The permissions element is written even when no permission qualifies,
                         // and it reloads as an empty list rather than null.
                         applySecurityNode.appendChild(permissionsNode);
                         applySecurityNode.appendChild(createInterNodePrettyTextNode(document));
                 }
                 newInstructionsNode.appendChild(applySecurityNode);
                 newInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
             // ---
         rootNode.appendChild(newInstructionsNode);
         rootNode.appendChild(createInterNodePrettyTextNode(document));

         // * Republish Instructions Node
         Node republishInstructionsNode = document.createElement(LIT_REPUBLISHINSTRUCTIONS);
         // All four republish settings are always written, and each switch throws on a code its
         // element cannot express.
         republishInstructionsNode.appendChild(createInterNodePrettyTextNode(document));

                 // - versionablerepublishtype
                 {
                     Element versRepubTypeEl = document.createElement(LIT_VERSIONABLEREPUBLISHTYPE);
                     String val;
                     switch(versionableRepublishType)
                     {
                     case VERSIONANDKEEP:
                         val = LIT_VERSIONANDKEEP;
                         break;
                     case VERSIONANDREMOVE:
                         val = LIT_VERSIONANDREMOVE;
                         break;
                     case ADDANDKEEP:
                         val = LIT_ADDANDKEEP;
                         break;
                     case ADDANDREMOVE:
                         val = LIT_ADDANDREMOVE;
                         break;
                     default:
                         throw new RuntimeException("Unexpected: invalid value for versionableRepublishType!");
                     }
                     appendElementTextValue(versRepubTypeEl, val);
                     republishInstructionsNode.appendChild(versRepubTypeEl);
                     republishInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
                 }

                 // - nonversionablerepublishtype
                 {
                     Element nonversRepubTypeEl = document.createElement(LIT_NONVERSIONABLEREPUBLISHTYPE);
                     String val;
                     switch (nonversionableRepublishType)
                     {
                     case ADDANDKEEP:
                         val = LIT_ADDANDKEEP;
                         break;
                     case ADDANDREMOVE:
                         val = LIT_ADDANDREMOVE;
                         break;
                     default:
                         throw new RuntimeException("Unexpected: invalid value for nonversionableRepublishType!");
                     }
                     appendElementTextValue(nonversRepubTypeEl, val);
                     republishInstructionsNode.appendChild(nonversRepubTypeEl);
                     republishInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
                 }

                 // - applypropertiesfrom
                 {
                     Element repubApplyPropsFromEl = document.createElement(LIT_APPLYPROPERTIESFROM);
                     String val;
                     switch(republishApplyPropertiesFrom)
                     {
                     case APPLYFROMDESTINATION:
                         val = LIT_DESTINATION;
                         break;
                     case APPLYFROMSAMEASPUBLISH:
                         val = LIT_SAMEASPUBLISH;
                         break;
                     default:
                         throw new RuntimeException("Unexpected: invalid value for republishApplyPropertiesFrom!");
                     }
                     appendElementTextValue(repubApplyPropsFromEl, val);
                     republishInstructionsNode.appendChild(repubApplyPropsFromEl);
                     republishInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
                 }

                 // - apply securityfrom
                 {
                     Element repubApplySecurityFromEl = document.createElement(LIT_APPLYSECURITYFROM);
                     String val;
                     switch(republishApplySecurityFrom)
                     {
                     case APPLYFROMDESTINATION:
                         val = LIT_DESTINATION;
                         break;
                     case APPLYFROMSAMEASPUBLISH:
                         val = LIT_SAMEASPUBLISH;
                         break;
                     default:
                         throw new RuntimeException("Unexpected: invalid value for republishApplyPropertiesFrom!");
                     }
                     appendElementTextValue(repubApplySecurityFromEl, val);
                     republishInstructionsNode.appendChild(repubApplySecurityFromEl);
                     republishInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
                 }


             // repub event action
             if (repubEventActionClassKey != null)
             {
                     Element eventActionIdEl = null;
                     // Written only when the key is non-null. An empty key still produces an
                     // element, which on reload sets republishEventActionFrom to EVENTACTIONNONE;
                     // republishEventActionFrom itself is never written.
                     if (repubEventActionClassKeyIsNameOrId)
                     {
                         eventActionIdEl = document.createElement(LIT_EVENTACTIONNAME);
                     }
                     else
                     {
                         eventActionIdEl = document.createElement(LIT_EVENTACTIONID);
                     }
                     appendElementTextValue(eventActionIdEl, repubEventActionClassKey);
                         republishInstructionsNode.appendChild(eventActionIdEl);
                         republishInstructionsNode.appendChild(createInterNodePrettyTextNode(document));
             }
         //---
         rootNode.appendChild(republishInstructionsNode);
         rootNode.appendChild(createInterNodePrettyTextNode(document));

         // Lastly...append to the document.
         document.appendChild(rootNode);

         StringWriter xmlStringWriter = new StringWriter();
         // Only the root element is serialized, not the document node, so the declaration is added
         // by hand with a CRLF to match the separators.
         WcmXMLUtil.writeXML(xmlStringWriter, rootNode);
         StringBuffer result = new StringBuffer();
         result.append("<?xml version=\"1.0\"?>\r\n");
         result.append(xmlStringWriter.toString());
         // Only a completed rebuild stores the string. If anything above throws, documentXml stays
         // null and the next toString starts over.
         documentXml = result.toString();

     }

 }

 // ----------------------------------

 private void writeSecurityPolicy(Node applySecurityNode)
 {
     // Called only when new-publish security is APPLYFROMNONE. With a null key no policy element
     // is written; otherwise the element is named securitypolicyname or securitypolicyid according
     // to the flag.
     if (securityPolicyClassKey != null)
     {
         Element securityPolicyEl = null;
         if (securityPolicyClassKeyIsNameOrId)
         {
             securityPolicyEl = document.createElement(LIT_SECURITYPOLICYNAME);
         }
         else
         {
             securityPolicyEl = document.createElement(LIT_SECURITYPOLICYID);
         }
         appendElementTextValue(securityPolicyEl, securityPolicyClassKey);
         applySecurityNode.appendChild(securityPolicyEl);
         applySecurityNode.appendChild(createInterNodePrettyTextNode(document));
     }
 }

 // ----------------------------------

 protected Node getNodeNamed(NodeList nodeList, String name)
 {
    Node n = null;    // Return null if not found.

    if (nodeList != null)
    {
        for (int i=0; i < nodeList.getLength(); i++)
        {
            Node n2 = nodeList.item(i);

            // Names are compared ignoring case, and the loop keeps going after a match, so with
            // duplicate child elements the last one is returned. Text nodes, named #text, do not
            // match the element names passed in.
            if (name.compareToIgnoreCase(n2.getNodeName()) == 0)
            {
                n = n2;
            }
        }
    }

    return n;
 }

 protected Node getFirstNodeOfType(NodeList nodeList, short nodeType)
 {
     Node n = null;    // Return null if not found.

     if (nodeList != null)
     {
         for (int i=0; i < nodeList.getLength(); i++)
         {
             Node n2 = nodeList.item(i);
             // Like getNodeNamed, it keeps scanning, so despite its name it returns the last child
             // of the given type.
             if (n2.getNodeType() == nodeType)
             {
                 n = n2;
             }
         }
     }

    return n;
 }


 /**
  * Loads the file named by the first argument, or uses defaults when none is given, then prints
  * its settings and XML. Next it copies the template field by field into a second instance through
  * the public getters and setters and prints that copy, ending with a dump of the first instance's
  * DOM tree. The copy covers only the fields set below; for example, the event-action and
  * security-policy keys are not copied, so the second XML lacks those elements.
  */
 public static void main(String[] args) throws Exception
 {
     String filename = null;

     if (args.length == 0)
     {
         System.out.println("No filename passed as argument, creating the default.");
     }
     else
     {
         filename = args[0];
     }

     try
     {
         PublishTemplateContentConverter myPT;
         if (filename != null)
         {
             FileInputStream file = new FileInputStream(filename);
             try
             {
                 myPT = new PublishTemplateContentConverter(file);
             }
             finally
             {
                 // Closing in finally after construction works because the constructor has already
                 // parsed the whole stream.
                 file.close();
             }
         }
         else
         {
             myPT = new PublishTemplateContentConverter();
         }
         printInfoAboutTemplate(myPT);

         System.out.println("==========");
         System.out.println("Entire tree formatted:");
         // This toString triggers the first rebuild, which normalizes the loaded XML; for example,
         // the version becomes CURRENTVERSION if a version element was present.
         System.out.println(myPT.toString());

         // Copy the original publish template into a second instance to show its contents.
         PublishTemplateContentConverter pt2 = new PublishTemplateContentConverter();
         // pt2 starts from initNew's defaults, so any setter left out below leaves that default in
         // place.
         pt2.setIsSourceDependent(myPT.getIsSourceDependent());
         pt2.setStyleTemplateId(myPT.getStyleTemplateId());
         pt2.setOutputFolderId(myPT.getOutputFolderId());

         short newPublishApplyPropertiesFrom = myPT.getNewPublishApplyPropertiesFrom();
         pt2.setNewPublishApplyPropertiesFrom(newPublishApplyPropertiesFrom);
         // The class key and property list are written only when properties are not taken from a
         // source, so they are copied in that case alone.
         if (newPublishApplyPropertiesFrom == APPLYFROMNONE)
         {
             NameOrId nameOrId = myPT.getApplyPropertiesClassKey();
         	 if (nameOrId.key != null)
             {
         	     pt2.setApplyPropertiesClassKey(nameOrId.key, nameOrId.isNameOrId);
             }

             // Clearing gives pt2 an empty list, so each copied property gets the same index i as
             // in myPT, which the later addApplyPropertyMultiValueItem(i, val) relies on.
             pt2.clearApplyProperties();
             int propCount = myPT.getApplyPropertiesCount();
             for (int i=0; i < propCount; i++)
             {
                 nameOrId = myPT.getApplyPropertyKey(i);

                 boolean isMV = myPT.isApplyPropertyMultiValue(i);
                 if (!isMV)
                 {
                     String val = myPT.getApplyPropertyValue(i);
                     pt2.addApplyProperty(nameOrId.key, nameOrId.isNameOrId, val);
                 }
                 else
                 {
                     pt2.addMultiValueApplyProperty(nameOrId.key, nameOrId.isNameOrId);
                     int mvcnt = myPT.getApplyPropertyMultiValueCount(i);
                     for (int j=0; j < mvcnt; j++)
                     {
                         String val = myPT.getApplyPropertyMultiValueItem(i, j);
                         // Passes i as the index in pt2, because properties are appended in the
                         // same order, so property i of myPT is property i of pt2.
                         pt2.addApplyPropertyMultiValueItem(i, val);
                     }
                 }
             }
         }

         short newPublishApplySecurityFrom = myPT.getNewPublishApplySecurityFrom();
         pt2.setNewPublishApplySecurityFrom(newPublishApplySecurityFrom);
         // Permissions are written only when security is APPLYFROMNONE, so they are copied only
         // then.
         if (newPublishApplySecurityFrom == APPLYFROMNONE)
         {
             pt2.clearApplySecurityPermissions();

             int permCnt = myPT.getApplySecurityPermissionCount();
             for (int i=0; i < permCnt; i++)
             {
                 String granteeName = myPT.getApplySecurityPermissionGranteeName(i);
                 short granteeType = myPT.getApplySecurityPermissionGranteeType(i);
                 int access = myPT.getApplySecurityPermissionAccess(i);
                 short accessType = myPT.getApplySecurityPermissionAccessType(i);
                 // The SID is copied as well, because rewriteDocument writes only permissions
                 // that have one.
                 pt2.addApplySecurityPermission(granteeName, granteeType, access, accessType);
                 pt2.setApplySecurityPermissionSID(myPT.getApplySecurityPermissionSID(i), i);
             }
         }

         // The republish settings are copied unconditionally, but republishEventActionFrom is not,
         // so pt2 keeps its default.
         pt2.setVersionableRepublishType(myPT.getVersionableRepublishType());
         pt2.setNonversionableRepublishType(myPT.getNonversionableRepublishType());
         pt2.setRepublishApplyPropertiesFrom(myPT.getRepublishApplyPropertiesFrom());
         pt2.setRepublishApplySecurityFrom(myPT.getRepublishApplySecurityFrom());

         System.out.println("==========");
         System.out.println("Info from copied template:");
         printInfoAboutTemplate(pt2);
         System.out.println("==========");
         System.out.println("Entire tree of copied template formatted:");
         System.out.println(pt2.toString());

         System.out.println("==========");
         System.out.println("Printing the nodes...");
         // myPT.document holds the rebuilt tree at this point, because toString ran
         // rewriteDocument above.
         printFormattedNodeTree(1, myPT.document);
     }
     catch (Exception e)
     {
         System.out.println("Exception thrown in PublishTemplateContentConverter main(): "+e.getMessage());
         e.printStackTrace();
     }

 }

 public static void printTemplateNodeTree(PublishTemplateContentConverter myPT)
 {
         // toString is called only for its side effect: if the cache is stale it rebuilds the DOM,
         // so the printed tree matches the current fields.
         if (myPT.documentXml == null)
         {
             // Get rewritten contents into memory.
             myPT.toString();
             // (Ignore the returned value! All it does is return what we already have in memory.)
         }
             printFormattedNodeTree(1, myPT.document);
 }

 /**
  * Prints the enumerated settings as raw numeric codes; for example, a new-publish properties
  * source of 1 is APPLYFROMSOURCE. Properties and permissions are listed only when their from code
  * is APPLYFROMNONE, which is also when rewriteDocument writes them.
  */
 public static void printInfoAboutTemplate(PublishTemplateContentConverter myPT)
 {

     System.out.println("Is source dependent: "+myPT.getIsSourceDependent());
     System.out.println("Style template ID: "+myPT.getStyleTemplateId());
     System.out.println("Output folder ID: "+myPT.getOutputFolderId());

     short applyPropsFrom = myPT.getNewPublishApplyPropertiesFrom();
     System.out.println("For new publish, apply properties from: "+applyPropsFrom);

     if (applyPropsFrom == APPLYFROMNONE)
     {
         NameOrId nameOrId = myPT.getApplyPropertiesClassKey();
         {
             // isNameOrId true means the key is a name, per KEYISNAME.
             if (nameOrId.isNameOrId)
             {
                 System.out.println("Class description name: "+nameOrId.key);
             }
             else
             {
                 System.out.println("Class description ID: "+nameOrId.key);
             }
         }

         int propCount = myPT.getApplyPropertiesCount();
         System.out.println("Number of properties: "+propCount);
         for (int i=0; i < propCount; i++)
         {
             boolean isMultiVal = myPT.isApplyPropertyMultiValue(i);
             nameOrId = myPT.getApplyPropertyKey(i);

             String keyType;               // For display only.
             if (nameOrId.isNameOrId)
             {
                 keyType = "name";
             }
             else
             {
                 keyType = "ID";
             }

             String propValue;
             if (!isMultiVal)
             {
                 propValue = myPT.getApplyPropertyValue(i);
             }
             else
             {
                 // Can't get a single value here, cause there are multiple.
                 propValue = "<multiple values>";
             }

             System.out.println("Property #"+i+": key ("+keyType+")="+nameOrId.key+"; value="+propValue);

             if (isMultiVal)
             {
                 int multiValCount = myPT.getApplyPropertyMultiValueCount(i);
                 System.out.println("    Number of multi-values: "+multiValCount);
                 for (int imv=0; imv < multiValCount; imv++)
                 {
                     propValue = myPT.getApplyPropertyMultiValueItem(i, imv);
                     System.out.println("    Item #"+imv+"="+propValue);
                 }
             }
         }
     }

     short applySecFrom = myPT.getNewPublishApplySecurityFrom();
     System.out.println("For new publish, apply security from: "+applySecFrom);

     if (applySecFrom == APPLYFROMNONE)
     {
         int permCount = myPT.getApplySecurityPermissionCount();
         System.out.println("Number of permissions: "+permCount);

         for (int i=0; i < permCount; i++)
         {
             // For permissions read from XML the grantee name prints as null, because parsing
             // never sets it; the SID is not printed.
             String granteeName = myPT.getApplySecurityPermissionGranteeName(i);
             short granteeType = myPT.getApplySecurityPermissionGranteeType(i);
             int access = myPT.getApplySecurityPermissionAccess(i);
             short accessType = myPT.getApplySecurityPermissionAccessType(i);
             System.out.println("Permission #"+i+": grantee="+granteeName+"; type="+granteeType+"; access="+access+"; type="+accessType);
         }
     }

     short versRepubType = myPT.getVersionableRepublishType();
     System.out.println("Versionable republish type: "+versRepubType);

     short nonversRepubType = myPT.getNonversionableRepublishType();
     System.out.println("Non-versionable republish type: "+nonversRepubType);

     short repubApplyPropsFrom = myPT.getRepublishApplyPropertiesFrom();
     System.out.println("For a republish, apply properties from: "+repubApplyPropsFrom);

     short repubApplySecFrom = myPT.getRepublishApplySecurityFrom();
     System.out.println("For a republish, apply security from: "+repubApplySecFrom);
 }

 /**
  * Walks the tree depth first, printing each node between begin and end markers with its depth,
  * starting at the level passed in.
  */
 private static void printFormattedNodeTree(int level, Node n)
 {
     System.out.println("[===== Begin node level "+level+"]");
     System.out.println(formatNode(n));

     NodeList nodeList = n.getChildNodes();
     for (int i=0; i < nodeList.getLength(); i++)
     {
         Node n2 = nodeList.item(i);
         printFormattedNodeTree(level+1, n2);
     }

     System.out.println("[===== End node level "+level+"]");
 }

 /**
  * Returns null for an empty text node, which println then prints as null. Element values print as
  * null because DOM elements have no node value, and their attributes, taken from getAttributes,
  * are appended as [name=value]. The ATTRIBUTE_NODE branch applies only when an attribute node is
  * passed in directly, because child lists never contain attributes. Other node types get their
  * type number and, for the listed ones, the constant name.
  */
 private static String formatNode(Node n)
 {
     String formatted;
     short nodeType = n.getNodeType();

     formatted = null;
     if (nodeType == Node.TEXT_NODE)
     {
         String nodeValue = n.getNodeValue();
         if (nodeValue.length() > 0)
         {
            formatted = new String("Text: '"+nodeValue+"'");
         }
     }
     else if (nodeType == Node.ATTRIBUTE_NODE)
     {
         formatted = new String("Attribute: "+n.getNodeName()+" = "+n.getNodeValue());
     }
     else if (nodeType == Node.ELEMENT_NODE)
     {
         formatted = new String("Element: "+n.getNodeName()+"(value="+n.getNodeValue()+")");
         NamedNodeMap al = n.getAttributes();
         for (int i=0; i < al.getLength(); i++)
         {
           formatted = formatted + " ["+al.item(i).getNodeName()+"="+al.item(i).getNodeValue()+"]";
         }
     }
     else
     {
         formatted = new String(n.getNodeName()+" (value="+n.getNodeValue()+")"+" [nodeType="+nodeType+"] ");
         switch (nodeType)
         {
             case Node.CDATA_SECTION_NODE:
                 formatted = formatted + "CDATA_SECTION_NODE";
                 break;
             case Node.ENTITY_REFERENCE_NODE:
                 formatted = formatted + "ENTITY_REFERENCE_NODE";
                 break;
             case Node.ENTITY_NODE:
                 formatted = formatted + "ENTITY_NODE";
                 break;
             case Node.PROCESSING_INSTRUCTION_NODE:
                 formatted = formatted + "PROCESSING_INSTRUCTION_NODE";
                 break;
             case Node.COMMENT_NODE:
                 formatted = formatted + "COMMENT_NODE";
                 break;
             case Node.DOCUMENT_NODE:
                 formatted = formatted + "DOCUMENT_NODE";
                 break;
             case Node.DOCUMENT_TYPE_NODE:
                 formatted = formatted + "DOCUMENT_TYPE_NODE";
                 break;
             case Node.DOCUMENT_FRAGMENT_NODE:
                 formatted = formatted + "DOCUMENT_FRAGMENT_NODE";
                 break;
             case Node.NOTATION_NODE:
                 formatted = formatted + "NOTATION_NODE";
                 break;
         }
     }

     return formatted;
 }


 }
