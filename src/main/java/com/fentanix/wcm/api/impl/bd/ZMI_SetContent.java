/*
 * Replaces or appends content elements on the target object, and can also check it in as a major
 * version. The target is refreshed with a filter that brings back DocumentTitle, SearchType and
 * ContentElements. The call is rejected with InsufficientPermissionException when ContentElements
 * is not settable. An optional "content" string is encoded to bytes and handed to publish-template
 * or stored-search handlers, depending on the target's type name. Each TransportInputStream in
 * "contentElements" is then placed at its own 1-based position. The app id is handled next, and a
 * single save persists everything.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.WcmString;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class ZMI_SetContent extends MethodImplementation {
  public ZMI_SetContent(Logger logger) {
     super(logger);
  }

  protected String conversionAuthor() {
     return "jl";
  }

  protected int tripsPerCall() {
     return 2;
  }

  protected String tripsPerCallComment() {
     return "One R/T to fetch the content elements list, another R/T to save the updates.";
  }

  protected int tripsPerResultItem() {
     return 0;
  }

  protected String tripsPerResultItemComment() {
     return null;
  }

  protected boolean prefersRemoteVenue() {
     return true;
  }

  protected boolean stronglyPrefersRemoteVenue() {
     return false;
  }

  /**
   * These properties are loaded by the refresh in execute, so the settability check and the
   * content element list can both read ContentElements without a further fetch.
   */
  private static final PropertyFilter IPO_PF = new PropertyFilter();
  static {
    IPO_PF.addIncludeProperty(0, 
       null, null, "DocumentTitle SearchType", null);
    IPO_PF.addIncludeProperty(1, 
       null, null, "ContentElements", null);
  }
  
  protected void execute(MiContext mctx) {
     BaseObjectImpl objRef = mctx.getTargetObject();
     if (objRef == null)
       throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

     IndependentlyPersistableObject ipo =
        (IndependentlyPersistableObject)BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
     
     Document dapDoc = null;
     // dapDoc stays null when the target is not a Document. It is used only by the type-specific
     // handlers and by the checkin step.
     if (ipo instanceof Document)
        dapDoc = (Document)ipo;

     ipo.refresh(IPO_PF);
     Property ceProp = ipo.getProperties().get("ContentElements");
        // This check runs before any other parameter is read, so a caller without rights fails
        // with a localized message before anything is changed.
        if(! ceProp.isSettable()) {
        Locale locale =  mctx.rctx.getSessionForCredentials().getLocale();
                  WcmString ws = new WcmString(locale,
                            "api.zmisetcontent.zmisetcontent1",
                            "The user does not have permission to modify this document's content." );
                  throw new InsufficientPermissionException(ws.toString());
        }

      String contentAsString = (String)mctx.rctx.getNamedParameter("content");
      if(contentAsString != null) {

         byte[] contentAsBytes;

         // If UTF-8 is rejected, the bytes fall back to the platform default charset.
         try {
            contentAsBytes = contentAsString.getBytes("UTF-8");
         }
         catch(UnsupportedEncodingException usee) {
               contentAsBytes = contentAsString.getBytes();
         }
         
         // Unlike mctx.getTargetObject, this returns a type name string. Only "PublishTemplate"
         // and "StoredSearch" get extra handling; any other type skips it.
         String targetObjectType = mctx.rctx.getTargetObject();
         // Is the target of publishing a publish template
         if (targetObjectType.equals("PublishTemplate"))
         {
            PublishUtils.doPublishTemplateSetContentExtraStuff(mctx, dapDoc, contentAsBytes);
         }

         else if(targetObjectType.equals("StoredSearch"))
         {
             SearchUtils.doStoredSearchTemplateSetContentExtraStuff(mctx, dapDoc, contentAsString, contentAsBytes);
         }
     }

     // Both flags default to false when the parameter is missing or is not a Boolean.
     boolean bDoCheckin = false;
     Object objArg = mctx.rctx.getNamedParameter("doCheckin");
     if(objArg instanceof Boolean) {
        bDoCheckin = ((Boolean)objArg).booleanValue();
     }

     boolean bAutoClassify = false;
     objArg = mctx.rctx.getNamedParameter("AutoClassify");
     if(objArg instanceof Boolean) {
        bAutoClassify = ((Boolean)objArg).booleanValue();
     }

     //At this point there has to be a ContentElements to operate on.
     ContentElementList contElements =
        (ContentElementList)ipo.getProperties().getDependentObjectListValue("ContentElements");
     // A null or empty vector is rejected, so at least one content element must be supplied.
     Vector tisVector = (Vector)mctx.rctx.getNamedParameter("contentElements");
     //At least one content element is required.
     if(tisVector == null || tisVector.size() == 0) {
        throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
     }
     
     // Streams are applied in vector order, and each position is checked against the list size at
     // that moment. For example, with 2 existing elements, positions 3 then 4 both append, but
     // positions 4 then 3 fail on the first.
     for(Iterator it = tisVector.iterator() ; it.hasNext() ; ) {
        TransportInputStream contentAsTIS = (TransportInputStream)it.next();
        tisIntoCEList(mctx, contentAsTIS, contElements);
     }
     
     // The checkin is requested before the single save, so it goes out in the same save as the
     // content changes.
     if(bDoCheckin) {
        dapDoc.checkin(AutoClassify.getInstanceFromBoolean(bAutoClassify), CheckinType.MAJOR_VERSION);
     }
     
     // The app id is handled after all other changes. NO_REFRESH means the local object is not
     // reloaded after the save.
     BdUtil.dealWithAppIdProperty(mctx, ipo);
     ipo.save(RefreshMode.NO_REFRESH);
  }

   /**
    * Puts one stream into the list at its 1-based position, replacing the element there or
    * appending when the position is one past the end.
    */
   private static void tisIntoCEList(MiContext mctx,
                                     TransportInputStream contentAsTIS,
                                     ContentElementList contElements)
   {
      // Valid positions run from 1 to size+1. For example, with size 3, positions 1 through 4 are
      // accepted, while 0, negative numbers and 5 throw contElementOrder.
      int cePosition = contentAsTIS.getContentElement();
      // Allow adding one after last.
      if ((cePosition > contElements.size()+1) || (cePosition <= 0))
          throw ExceptionUtil.contElementOrder(mctx.rctx.getSessionForCredentials().getLocale());

      // The new ContentTransfer takes its retrieval name, MIME type and data stream from the
      // transport stream.
      ContentTransfer contTrans = Factory.ContentTransfer.createInstance();
      contTrans.set_RetrievalName(contentAsTIS.getFilename());
      contTrans.set_ContentType(contentAsTIS.getMimeType());
      contTrans.setCaptureSource(contentAsTIS.getContentStream());
   
      // Worked example for a replacement: with size 3 and position 2, the add at index 1 shifts
      // the old second element to index 2, and remove(2) drops it, so the size stays 3.
      if (cePosition == contElements.size()+1)
          contElements.add(contTrans);
      else
      {
          //Replace the element at this position: insert before it, then remove the shifted original.
          contElements.add(cePosition-1, contTrans);
          contElements.remove(cePosition);
      }
  }
}
