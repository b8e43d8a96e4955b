/*
 * Writes the XML of a stored search into the target object as its content and records search
 * metadata on it. execute reads the content, doCheckin and AutoClassify named parameters, has
 * StoredSearchExecute validate the XML into a SearchInfo, and converts the target through
 * BdConverter into a persistable engine object. It then refreshes that object, clears its content
 * elements and adds the XML back as one or two new transfers. Next it fills in the title and
 * search properties, optionally checks a document in, and saves. The overridden hooks only return
 * fixed values to MethodImplementation.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ZMI_StoredSearch_SetContent
  extends MethodImplementation
{
  public ZMI_StoredSearch_SetContent(Logger logger)
  {
    super(logger);
  }
  
  protected String conversionAuthor()
  {
    return "qz";
  }
  
  protected int tripsPerCall()
  {
    return 1;
  }
  
  protected String tripsPerCallComment()
  {
    return "";
  }
  
  protected int tripsPerResultItem()
  {
    return 0;
  }
  
  protected String tripsPerResultItemComment()
  {
    return null;
  }
  
  protected boolean prefersRemoteVenue()
  {
    return false;
  }
  
  protected boolean stronglyPrefersRemoteVenue()
  {
    return false;
  }
  
  // Combines the searched object types (1, 2, 15) into a single combined type code.
  private int getSearchingObjType(Vector<Integer> objectTypes)
  {
    int hasType1 = 0;
    int hasType2 = 0;
    int hasType15 = 0;
    int result = 0;
    Iterator iterator = objectTypes.iterator();
    while (iterator.hasNext()) {
      switch (((Integer)iterator.next()).intValue())
      {
      case BaseObject.TYPE_DOCUMENT: 
        hasType1 = 1;
        break;
      case BaseObject.TYPE_FOLDER: 
        hasType2 = 1;
        break;
      case BaseObject.TYPE_CUSTOMOBJECT: 
        hasType15 = 1;
      }
    }
    // The flags are folded into one code. A single kind maps to its own type constant, while mixes
    // get their own codes: document plus folder gives 90001, document plus custom object 90002,
    // folder plus custom object 90003, and all three 90004. Repeated or other type values change
    // nothing, and an empty list yields 0.
    if (hasType1 != 0)
    {
      if (hasType2 != 0)
      {
        if (hasType15 != 0) {
          result = 90004;
        } else {
          result = 90001;
        }
      }
      else if (hasType15 != 0) {
        result = 90002;
      } else {
        result = 1;
      }
    }
    else if (hasType2 != 0)
    {
      if (hasType15 != 0) {
        result = 90003;
      } else {
        result = 2;
      }
    }
    else if (hasType15 != 0) {
      result = 15;
    }
    return result;
  }
  
  protected void execute(MiContext context)
  {
    // A missing target is reported as an invalid parameter, in the credentials session's locale,
    // before any parameter is read.
    BaseObjectImpl targetObject = context.getTargetObject();
    if (targetObject == null) {
      throw ExceptionUtil.invalidParameter(context.rctx.getSessionForCredentials().getLocale());
    }
    String content = null;
    // Parameters of the wrong type are ignored rather than rejected. Unless a String or Boolean is
    // passed, content stays null and doCheckin and autoClassify stay false.
    Object contentParam = context.rctx.getNamedParameter("content");
    if ((contentParam instanceof String)) {
      content = (String)contentParam;
    }
    boolean doCheckin = false;
    Object doCheckinParam = context.rctx.getNamedParameter("doCheckin");
    if ((doCheckinParam instanceof Boolean)) {
      doCheckin = ((Boolean)doCheckinParam).booleanValue();
    }
    boolean autoClassify = false;
    Object autoClassifyParam = context.rctx.getNamedParameter("AutoClassify");
    if ((autoClassifyParam instanceof Boolean)) {
      autoClassify = ((Boolean)autoClassifyParam).booleanValue();
    }
    StoredSearchExecute storedSearch = new StoredSearchExecute(content);
    StoredSearchExecute.SearchInfo searchInfo = storedSearch.validateSearchXML();
    String uiContent = null;
    // For search type 2 the same XML is also kept as uiContent and written below as a second
    // element, UIContent.xml, and both elements get the search-template content type.
    if (searchInfo.searchType == 2) {
      uiContent = content;
    }
    IndependentlyPersistableObject object = (IndependentlyPersistableObject)BdConverter.buzz2daphne(context, targetObject, BdConverter.PROPS_NONE);
    PropertyFilter filter = new PropertyFilter();
    // The refresh fetches only these three properties, since the code below reads content
    // elements, version status and title and nothing else.
    filter.addIncludeProperty(0, null, null, "ContentElements");
    filter.addIncludeProperty(0, null, null, "VersionStatus");
    filter.addIncludeProperty(0, null, null, "DocumentTitle");
    ((IndependentObject)object).refresh(filter);
    if ((object instanceof Document))
    {
      Object versionStatus = ((EngineObject)object).getProperties().getObjectValue("VersionStatus");
      // A document must be in version status 3 to take new content; a status that isn't an Integer
      // is let through.
      if (((versionStatus instanceof Integer)) && (((Integer)versionStatus).intValue() != 3)) {
        throw ExceptionUtil.notAReservation(context.rctx.getSessionForCredentials().getLocale());
      }
    }
    ContentElementList contentElements = (ContentElementList)((EngineObject)object).getProperties().getObjectValue("ContentElements");
    int count = ((Collection)contentElements).size();
    ContentTransfer transfer;
    if (count > 0) {
      // Elements are removed from the last index down so that each removal leaves the indices
      // still to be visited unchanged. All previous content is dropped before the new elements are
      // added.
      for (int index = count - 1; index >= 0; index--) {
        ((List)contentElements).remove(index);
      }
    }
    Object unused1 = null;
    String retrievalName = "Content.xml";
    Object unused2 = null;
    String contentType;
    if (searchInfo.searchType == 2) {
      contentType = "application/x-filenet-searchtemplate";
    } else {
      contentType = "application/x-filenet-search";
    }
    // String.getBytes() uses the platform default charset, so the stored bytes depend on the JVM's
    // encoding setting.
    byte[] bytes = content.getBytes();
    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
    transfer = Factory.ContentTransfer.createInstance();
    transfer.set_RetrievalName(retrievalName);
    ((ContentElement)transfer).set_ContentType(contentType);
    transfer.setCaptureSource(stream);
    ((Collection)contentElements).add(transfer);
    if ((searchInfo.searchType == 2) && (uiContent != null))
    {
      String uiRetrievalName = "UIContent.xml";
      String uiContentType = "application/x-filenet-searchtemplate";
      byte[] uiBytes = uiContent.getBytes();
      ByteArrayInputStream uiStream = new ByteArrayInputStream(uiBytes);
      transfer = Factory.ContentTransfer.createInstance();
      transfer.set_RetrievalName(uiRetrievalName);
      ((ContentElement)transfer).set_ContentType(uiContentType);
      transfer.setCaptureSource(uiStream);
      ((Collection)contentElements).add(transfer);
    }
    // The search's own title fills DocumentTitle only when the object has that property and it is
    // null or empty; an existing title is never overwritten.
    if ((searchInfo.srchTitle != null) && (searchInfo.srchTitle.length() > 0) && 
      (((EngineObject)object).getProperties().isPropertyPresent("DocumentTitle")))
    {
      String title = ((EngineObject)object).getProperties().getStringValue("DocumentTitle");
      if ((title == null) || (title.length() == 0)) {
        ((EngineObject)object).getProperties().putValue("DocumentTitle", searchInfo.srchTitle);
      }
    }
    ((EngineObject)object).getProperties().putValue("SearchType", searchInfo.searchType);
    ((EngineObject)object).getProperties().putValue("SearchingObjectType", getSearchingObjType(searchInfo.searchingObjectTypes));
    ((EngineObject)object).getProperties().putValue("SearchingObjectStores", searchInfo.searchingObjectStores);
    // Check-in is requested only for documents and only when doCheckin is true; it comes before
    // the single save call below.
    if ((doCheckin) && ((object instanceof Document))) {
      ((Document)object).checkin(AutoClassify.getInstanceFromBoolean(autoClassify), CheckinType.MINOR_VERSION);
    }
    BdUtil.dealWithAppIdProperty(context, object);
    object.save(RefreshMode.NO_REFRESH);
  }
}
