/*
 * Builds a redirect URL when the page first opens. The URL leads to a property editing or object
 * selection page that is chosen by the integration command id. Once that page posts back, the code
 * answers the integration call with the property XML. initialize() parses the incoming propertyXML
 * parameter and stores that document in the controller data store under a generated key. It keeps
 * the key, the built URL and the required class for command 3090 as module properties.
 * sendRedirect(), onSetObject() and onRemoveObject() read those properties, so they depend on
 * initialize() having run with new page parameters first.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.toolkit.server.base.GlobalEventModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/******************************************************************************
 * PropertiesSelect is a Module that is used to set the value of a given
 * property. Depending on the integration command it hands off to a multi value,
 * choice list or object selection page and sends the updated property XML
 * back as a response call.
 ******************************************************************************/
public class PropertiesSelect extends GlobalEventModule {

  /**
   * Module property key that carries the required class symbolic name from initialize() to
   * onSetObject(); it holds null when the property has no usable required class.
   */
  private static final String CLASS_KEY = "_CLASS_KEY_"; //$NON-NLS-1$

  /**
   * Captured in initialize(); the event handlers use it for the data store, so they need
   * initialize() to have run first.
   */
  private WcmController controller;
  /**
   * Selection page URL under construction; it is only assigned when new page parameters are
   * present.
   */
  private WcmURLBuilder url;
  /**
   * Authoring data provider looked up by class name; initialize() throws a WcmException naming
   * this module if it is absent.
   */
  private WcmAuthoringDataProvider dp;

  @Override
  public void initialize() throws Exception {
    // The eventName values put on the return URLs below name these two events, which onSetObject()
    // and onRemoveObject() handle.
    subscribeGlobalEvent("SetObject"); //$NON-NLS-1$
    subscribeGlobalEvent("RemoveObject"); //$NON-NLS-1$
    controller = getController();
    dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider"); //$NON-NLS-1$
    if(dp==null) {
      throw new WcmException(controller.getClientLocale(), "server.PropertiesSelect.WcmAuthoringDataProviderUndefined", "WcmAuthoringDataProvider undefined: {0}", getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // setup the input parameters
    if (controller.peekNewPageParameters()){
      String   sPropertySymname = controller.getPageParameter("propertySymname"); //$NON-NLS-1$
      // The property XML arrives label-encoded and is decoded before parsing; this same Document
      // is stored later and returned by the event handlers, so edits made in onSetObject() land in
      // it.
      Document docOutput = WcmXMLUtil.getDocumentFromString(WcmEncodingUtil.decodeLabel(controller.getPageParameter("propertyXML"))); //$NON-NLS-1$

      // parse the XML file
      WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docOutput);

      //
      // retrieve the most commonly used piece of information from the XML file -- the object store ID
      //
      String sObjectStoreName = xmlProperties.getObjectStoreId();

      //
      // retrieve the ID of the current object
      //
      String  sId;
      // Takes the id from whichever object set child holds one; sId stays null when nothing
      // matches.
      Element theObject = xmlProperties.getElement("//wcm:response/wcm:objectset/*/wcm:id"); //$NON-NLS-1$
      if (theObject != null) {
        sId = WcmXMLUtil.getElementText(theObject);
      }
      else {
        sId = null;
      }

      String objectType;
      // First object set child that is not a count element; its node name, such as document or
      // folder, becomes objectType, which the mode choice further down compares against.
      theObject = xmlProperties.getElement("//wcm:response/wcm:objectset/*[name()!='count']"); //$NON-NLS-1$
      if (theObject != null) {
        objectType = theObject.getNodeName();
      }
      else {
        objectType = null;
      }

      //
      // set the correct page to hand off to
      //
      int     commandId    = IntegrationUtil.getCommandCall(controller).getId();
      // Commands 3050 to 3080 each map straight to one page; 3090 picks between showing an already
      // set object and selecting a new one.
      String selectionType = null;
      boolean propertyLabel = false;
      if (commandId == 3050) {
        selectionType = "/properties/WcmMultiValueDataInput.jsp"; //$NON-NLS-1$
      } else if (commandId == 3060) {
        selectionType = "/properties/WcmMultiValueSelect.jsp"; //$NON-NLS-1$
      } else if (commandId == 3070) {
        selectionType = "/properties/WcmMultiValueHierSelect.jsp"; //$NON-NLS-1$
      } else if (commandId == 3080) {
        selectionType = "/properties/WcmChoiceNavigationSelect.jsp"; //$NON-NLS-1$
      } else if (commandId == 3090){

        String sLabel = null;
        // For 3090, the property's current name value decides the page: a non-empty label means an
        // object is already set, so the object property page is used and propertyLabel turns on
        // the mode and RemoveObject handling below.
        theObject = xmlProperties.getPropertyByName(sPropertySymname, "/wcm:value/wcm:namevalue"); //$NON-NLS-1$
        if (theObject != null) {
          sLabel = WcmXMLUtil.getElementText(theObject);
        }

        if (sLabel != null && !sLabel.equals("")) { //$NON-NLS-1$
          selectionType = "/operations/WcmObjectProperty.jsp"; //$NON-NLS-1$
          propertyLabel = true;
        } else {
          selectionType =  "/operations/WcmSelectObject.jsp"; //$NON-NLS-1$
        }
      }

      // build the URL
      String sTargetUrl = getBasePath() + selectionType;
      // The target URL carries the controller's window id, as do both return URLs built further
      // down.
      url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), sTargetUrl));

      url.addParameter("op", "SaveReturnURL"); //$NON-NLS-1$ //$NON-NLS-2$
      url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(sObjectStoreName)); //$NON-NLS-1$
      url.addParameter("propertySymname", sPropertySymname); //$NON-NLS-1$

      // Command 3090 leaves out the object id; onSetObject() reads the selected object's id from
      // the returning request instead.
      if (commandId != 3090) {
        url.addParameter("id", sId); //$NON-NLS-1$
      }

      url.addParameter("objectType", objectType); //$NON-NLS-1$
      // depending on what was selected ...
      if ((commandId == 3070) ||
          (commandId == 3080) ||
          (commandId == 3090)) {

        // we need additional param (classId, choiceId)
        String sClassId = xmlProperties.getClassId();
        // Class property descriptions supply the display name, choice list id, required class and
        // foreign object flag that are looked up below.
        Document propertiesXML = dp.getClassProperties(sObjectStoreName, sClassId, false);
        WcmXMLPropDescs propDescs = WcmXMLPropDescs.getXMLPropDescs(propertiesXML);
        
        if (   (commandId == 3070) 
            || (commandId == 3080)) {

          String sSelectedLabel = propDescs.getPropValueBySymname(sPropertySymname, "/wcm:name"); //$NON-NLS-1$
          String sChoiceId = propDescs.getPropValueBySymname(sPropertySymname, "/wcm:choices/wcm:id"); //$NON-NLS-1$
          url.addParameter("choiceId", sChoiceId); //$NON-NLS-1$
          url.addParameter("label", sSelectedLabel); //$NON-NLS-1$

          if (commandId == 3080) {
            String value = xmlProperties.getPropertyValueByName(sPropertySymname);
            String sPropertyValue;
            if (value != null && value.length() > 0) {

              // The current value is turned into an XPath literal by xpathLiteral before it goes
              // into the predicate, so the choice whose value equals it is matched and that
              // choice's id is sent as propertyValue; an empty or missing value sends an empty
              // string.
              String path = "//wcm:choice[wcm:value="+WcmPropertiesUtil.xpathLiteral(value) + "]/wcm:id"; //$NON-NLS-1$ //$NON-NLS-2$
              sPropertyValue = propDescs.getPropValueBySymname(sPropertySymname, path);
            } else {
              sPropertyValue=""; //$NON-NLS-1$
            }
            url.addParameter("propertyValue", sPropertyValue); //$NON-NLS-1$
            url.addParameter("mode", "AddRemoveLink"); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }

        // add additional parameter.
        if (commandId == 3090) {
          url.addParameter("classId", sClassId); //$NON-NLS-1$
          //
          // first check if we need to use the object store name. If foreignobject = false and the reqclass is set, we use the 'local' object store
          //
          String sClass = propDescs.getPropValueBySymname(sPropertySymname, "/wcm:reqclass/wcm:symname"); //$NON-NLS-1$

          // An empty required class or GenericObject counts as no restriction, so no selectMode or
          // class parameter is added and null is saved under CLASS_KEY.
          if( (sClass != null) && (sClass.equalsIgnoreCase("") || sClass.equalsIgnoreCase("GenericObject"))) { //$NON-NLS-1$ //$NON-NLS-2$
            sClass = null;
          }

          if(sClass != null)
          {
            boolean classType;
            
            // Document is checked first, then folder; a class that is neither gets the custom
            // objects mode.
            classType = dp.isDocument(sObjectStoreName, sClass);  
            if(classType) {
              url.addParameter("selectMode", "documentsOnly"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
              classType = dp.isFolder(sObjectStoreName, sClass);
              if(classType)
                url.addParameter("selectMode", "folderssOnly"); //$NON-NLS-1$ //$NON-NLS-2$
              else
                url.addParameter("selectMode", "customObjectsOnly");  //$NON-NLS-1$ //$NON-NLS-2$
            }
            url.addParameter("class", sClass); //$NON-NLS-1$
          }

          setModuleProperty(CLASS_KEY, sClass);

          url.addParameter("showTabs", "false"); //$NON-NLS-1$ //$NON-NLS-2$

          String allowsForeignObject = propDescs.getPropValueBySymname(sPropertySymname, "/wcm:allowsforeignobject"); //$NON-NLS-1$
          if(propertyLabel) {
            // Mode comes from the object's node name and stays 0 for any other name; for example,
            // objectType folder gives mode 4 and link gives 25.
            int mode = 0;
            if(objectType.equals("document")) //$NON-NLS-1$
              mode = 1;
            else if (objectType.equals("folder")) //$NON-NLS-1$
              mode = 4;
            else if (objectType.equals("customobject")) //$NON-NLS-1$
              mode = 8;
            else if (objectType.equals("link")) //$NON-NLS-1$
              mode = 25;
            url.addParameter("mode", mode); //$NON-NLS-1$
            //put object store name
            if( (allowsForeignObject != null) && (allowsForeignObject.compareToIgnoreCase("0") == 0)) { //$NON-NLS-1$
              String dsn = WcmEncodingUtil.encodeLabel(sObjectStoreName);
              url.addParameter("dataObjectStoreName", dsn); //$NON-NLS-1$
            }
          } else {
            if( (allowsForeignObject != null) && (allowsForeignObject.compareToIgnoreCase("0") == 0)) { //$NON-NLS-1$
              url.addParameter("hiddenTab", "search"); //$NON-NLS-1$ //$NON-NLS-2$
            }
          }
        }
      }

      // save the XML file
      String key = "global.PropertiesXML" + System.currentTimeMillis(); //$NON-NLS-1$
      // The current time in milliseconds is appended to the key, so each opening gets its own data
      // store entry; the key is also kept as a module property so the event handlers can fetch
      // this Document.
      controller.getDataStore().setValue(key, docOutput);
      url.addParameter("PropertiesXMLKey", key); //$NON-NLS-1$
      setModuleProperty("key", key); //$NON-NLS-1$

      // return properties back
      String sReturnUrl = getBasePath() + "/properties/PropertiesSelect.jsp"; //$NON-NLS-1$
      WcmURLBuilder myurl;
      // For 3090, the select link goes through SelectReturn.jsp and passes the encoded
      // PropertiesSelect page as refreshUrl; other commands post straight back to that page. Both
      // paths fire SetObject.
      if (commandId == 3090) {
        myurl = new WcmURLBuilder(getBasePath() + "/SelectReturn.jsp"); //$NON-NLS-1$
        String returnUrl = WcmUi.encodeWindowId(controller.getWindowId(), sReturnUrl);
        myurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(returnUrl)); //$NON-NLS-1$
      } else {
        myurl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), sReturnUrl));
      }
      myurl.addParameter("eventName", "SetObject"); //$NON-NLS-1$ //$NON-NLS-2$
      
      WcmURLBuilder myreturnurl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), sReturnUrl));
      // The return URL fires RemoveObject only when command 3090 is showing an existing object;
      // otherwise it fires SetObject as well.
      if (commandId == 3090 && propertyLabel == true) {
        myreturnurl.addParameter("eventName", "RemoveObject"); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        myreturnurl.addParameter("eventName", "SetObject"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Both nested URLs are URL-encoded so that each of their query strings survives as a single
      // parameter value.
      url.setParameter("selectUrl", WcmEncodingUtil.encodeURL(myurl.toString())); //$NON-NLS-1$
      url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(myreturnurl.toString())); //$NON-NLS-1$

      url.addParameter("windowIdMode", "CREATE_INLINE"); //$NON-NLS-1$ //$NON-NLS-2$
      setModuleProperty("url", url); //$NON-NLS-1$
    }
  }

  /**
   * sendRedirect() sends a redirect to the selection page built in initialize().
   */
  public void sendRedirect(HttpServletResponse response) throws Exception {
    // Relies on initialize() having stored the URL, which happens only when new page parameters
    // were present.
    WcmURLBuilder oUrl = (WcmURLBuilder)getModuleProperty("url"); //$NON-NLS-1$
    response.sendRedirect(oUrl.toString());
  }

  /**
   * Answers the integration call with the stored property XML. For command 3090 with a returned
   * id, it first writes the chosen object into that XML. An id of current or release is resolved
   * through the version series id to the current version or current major version document id.
   */
  public void onSetObject(GlobalEvent ge) throws Exception {
    // retrieve the xml
    String key = (String)getModuleProperty("key"); //$NON-NLS-1$
    Document docOutput = (Document)controller.getDataStore().getValue(key);

    Map parameters = new HashMap();

    int commandId = IntegrationUtil.getCommandCall(controller).getId();
    if (commandId == 3090){
      if(ge.request.getParameter("id")!=null) { //$NON-NLS-1$
        String sObjectStoreName = WcmEncodingUtil.decodeLabel(ge.request.getParameter("objectStoreName")); //$NON-NLS-1$
        String     symname  = ge.request.getParameter("propertySymname"); //$NON-NLS-1$
        String     sId      = ge.request.getParameter("id");    //$NON-NLS-1$
        String     sVsId    = ge.request.getParameter("vsId"); //$NON-NLS-1$
        String     sNameValue  = ge.request.getParameter("label"); //$NON-NLS-1$
        String     sObjectType = ge.request.getParameter("objectType");//$NON-NLS-1$
        int objectType = WcmParameter.getObjectTypeInt(sObjectType);
        if (sId.equals("current")) { //$NON-NLS-1$
          sId = dp.getCurrentVersionDocID(sObjectStoreName, sVsId);
        } else if (sId.equals("release")) { //$NON-NLS-1$
          sId = dp.getCurrentMajorVersionDocID(sObjectStoreName, sVsId);
        }

        String sClass = (String)getModuleProperty(CLASS_KEY);
        // Clears the class saved by initialize() so it does not carry over to a later selection.
        setModuleProperty(CLASS_KEY, null);

        WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(docOutput);
        // Writes the selected id, store, decoded label and numeric object type into the property
        // named symname inside the stored Document, which is serialised right after.
        propsXML.setObjectElement(symname, sId, sObjectStoreName, WcmEncodingUtil.decodeLabel(sNameValue), objectType);
      }
    }

    // Serialised and label-encoded, mirroring the decoding that initialize() applies to the
    // incoming propertyXML parameter.
    parameters.put("propertyXML", WcmEncodingUtil.encodeLabel(WcmXMLUtil.saveToString(docOutput))); //$NON-NLS-1$


    // build and send a response call
    ResponseCall responseCall = IntegrationUtil.createResponseCall(getController(), parameters);
    IntegrationUtil.sendResponse(getController(), responseCall);


  }

  /**
   * Returns the stored property XML unchanged, the same result onSetObject() gives when no object
   * id comes back.
   */
  public void onRemoveObject(GlobalEvent ge) throws Exception {
    // retrieve the xml
    String key = (String)getModuleProperty("key"); //$NON-NLS-1$
    Document docOutput = (Document)controller.getDataStore().getValue(key);

    // set the properties
    Map parameters = new HashMap();

    parameters.put("propertyXML", WcmEncodingUtil.encodeLabel(WcmXMLUtil.saveToString(docOutput))); //$NON-NLS-1$

    // build and send a response call
    ResponseCall responseCall = IntegrationUtil.createResponseCall(getController(), parameters);
    IntegrationUtil.sendResponse(getController(), responseCall);
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////
  // Base path handling
  ///////////////////////////////////////////////////////////////////////////////////////
  public final String getBasePath() throws Exception {
    WcmDataStore ds = getController().getDataStore();
    String baseUrl = (String)ds.getValue("global.baseUrl");
    // A missing base URL yields an empty string, so page paths then start directly with a slash,
    // such as /properties/PropertiesSelect.jsp.
    if(baseUrl == null) baseUrl = "";
    return baseUrl;
  }

}
