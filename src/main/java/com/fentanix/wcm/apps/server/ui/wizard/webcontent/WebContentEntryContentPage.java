/*
 * Runs the content page of the web content entry wizard on top of the designer content page,
 * reusing its entryTemplate, authoringDataProvider and mode. Most handlers first run onSubmit, so
 * that typed text values reach entryTemplate before the handler changes a reference. Creating or
 * editing a local section opens the runtime wizard in a popup and passes the WCM object through a
 * timestamped class property key. When the popup closes, the AddDefault event with op=localsection
 * brings control back to onAddDefault, which records the new local section. Changes to object
 * references clear the _ASSIGNED_OBJECTS_ window property, and mode 2 marks checkin mode and keys
 * the properties cache.
 */
package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLocalSection;
import com.fentanix.wcm.toolkit.server.util.webcontent.WebContentEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WebContentEntryContentPage extends WebContentEntryDesignerContentPage
{
  private static final String NAME = "WebContentEntryContentPage";

  public WebContentEntryContentPage(int mode) throws Exception
  {
    super(mode);
    setName(NAME);
  }
  
  
  public void initialize() throws Exception
  {
    // Cleared before super.initialize() runs, so the flag is already false during the inherited
    // initialization.
    showSelectLayoutModule = false;
    super.initialize();
  }
  
  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    super.onStartPage(request, response);
	// roleIds is set by panelInit and is null when the user has no roles.
	setXSLParameter("roleIds",getModuleProperty("roleIds"));
	setXSLParameter("isDesigner",false);
    // The template stored under _webContentEntryTemplateKey is given to the stylesheet as the
    // original, separate from the entryTemplate being edited.
    WebContentEntryTemplate originalEntryTemplate = (WebContentEntryTemplate)authoringDataProvider.getWindowProperty(
			"_webContentEntryTemplateKey"); 
	setXSLParameter("originalEntryTemplate",originalEntryTemplate.getDocumentElement());
   	// In mode 2 the page runs inside a checkin, and the stylesheet is told so.
   	if (mode == 2) {
	  setXSLParameter("isCheckinMode",true);
	}
	
  }
  
  public void panelInit()throws Exception
  { 
	cleanup();
	AccessRoles accessRoles = AccessRoles.getInstance(controller.getDataStore());
	Set userRoles = accessRoles.getUserRoles();
	// With no roles the property is set to null rather than to an empty node list.
	if(userRoles.size()>0)
	{
	  String[] roles = new String[userRoles.size()];
	  userRoles.toArray(roles);
	  setModuleProperty("roleIds",convertToNodeList(roles));
	}else
	{
      setModuleProperty("roleIds",null); 
	}
  }
  
  public boolean panelValidate()throws Exception
  {
	// validate(true) returns a list of errors, and any non-empty list is passed to throwException.
	List errorList = validate(true);
    if(errorList.size()>0)
    {
      throwException(errorList);
      return false;
    }else
    { 
        return true;
    }
  }
  
  /**
   * Saves the form, then opens a local section popup for reference type 3 and delegates every
   * other type to the superclass.
   */
  public void onCreateDefault(HttpServletRequest request, HttpServletResponse response)throws Exception
  { 
    //save changes
    onSubmit(request,response);
    String refDefId = request.getParameter("referenceObjectId");

    //bring out the entry template as a popup 
    String refDefType = request.getParameter("referenceObjectType");
    // referenceObjectType must be numeric, because a non-numeric or missing value makes parseInt
    // throw.
    if(Integer.parseInt(refDefType)==3)
    { 
      String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
      String objectId = request.getParameter("templateId");
      String vsId = request.getParameter("vsId");
      objectId = getObjectId(objectStoreName, objectId, vsId);
      WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/wizards/WebContentEntryRunTime.jsp");
      url.addParameter("vsId", vsId);
      url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectStoreName));
      url.addParameter("id", objectId);  
      url.addParameter("referenceObjectId", refDefId);   
      url.addParameter("op", "StartWizard");
      Object wcmObject = authoringDataProvider.getWindowProperty("_WCM_OBJECT_KEY_");
      // The current WCM object is parked as a class property under a timestamp-suffixed key, so
      // the popup can find it through wcmObjectKey.
      String key = "_WCM_OBJECT_KEY_" + System.currentTimeMillis();
      url.addParameter("wcmObjectKey", key);
      authoringDataProvider.setClassProperty(key, wcmObject);
      url.addParameter("windowIdMode", "CREATE_POPUP");
      WcmURLBuilder returnUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
      // For refDefId "r1" and key "_WCM_OBJECT_KEY_123" this gives
      // "op=localsection&referenceObjectId=r1&wcmObjectKey=_WCM_OBJECT_KEY_123", which
      // onAddDefault matches when the popup closes.
      String requestParameters = "op=localsection&referenceObjectId=" + refDefId + "&" + "wcmObjectKey" + "=" + key;
      returnUrl.addParameter("refreshUrl", getEventUrl("AddDefault", requestParameters));
      url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));    
      // The same key is used as the popup's name, in an 800 by 550 window.
      controller.openPopup(url.toString(), key, 800, 550, true); 
    }else
      super.onCreateDefault(request, response);
		
	} 
  
  /**
   * Applies an object chosen in a selection dialog; a _returnCode of 1020 leaves the template
   * unchanged.
   */
  public void onSetDefault(HttpServletRequest request,HttpServletResponse response)throws Exception
  { 
    String id;
    String vsId;
    String objectType;
    String label;
    String objectStoreName;
	String returnCode = request.getParameter("_returnCode"); 
	if (!returnCode.equals(String.valueOf(1020))) {
	  objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
	  if (objectStoreName != null) { 
		id = request.getParameter("id");
		objectType = request.getParameter("objectType");
		vsId = request.getParameter("vsId"); 
		label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        String refId = (String)getWindowProperty("referenceObjectId");
		// The reference type saved in the window properties decides objType: 6 gives 3007, 3 gives
		// 3006, and any other value maps from the request's objectType.
		int refDefType = Integer.parseInt((String)getWindowProperty("referenceObjectType"));
        int objType;
        if(refDefType==6)
        	objType=3007;
        else if(refDefType==3)
        	objType=3006;
        else
        	objType=WcmParameter.getObjectTypeInt(objectType);
        entryTemplate.setReferenceValue(refId,
			WebContentEntryTemplate.REFERENCE_VALUE_DATATYPE_OBJECT,
			objectStoreName,id,vsId,label,objType,false); 
		//need to clear assigned objects
		setWindowProperty("_ASSIGNED_OBJECTS_",null, true);
	  }
	}
	
	
  }

  /**
   * Handles the return from the local section popup for op=localsection and passes any other op to
   * the superclass.
   */
  public void onAddDefault(HttpServletRequest request, HttpServletResponse response)throws Exception
  { 
	  String command = request.getParameter("op");
	  if((command != null) && (command.equalsIgnoreCase("localsection"))){ 
		String refDefId = request.getParameter("referenceObjectId");
		String key = request.getParameter("wcmObjectKey");
		if(refDefId!=null && key != null){
		  // The local section id is read from the class property named "LocalSection" plus the
		  // key.
		  String localSectionId = (String)authoringDataProvider.getClassProperty("LocalSection"+key);
		  if(localSectionId!=null)
		  {
			entryTemplate.setReferenceValue(refDefId, WebContentEntryTemplate.REFERENCE_VALUE_DATATYPE_OBJECT, 
			  null, localSectionId, null, null, 3005, false);
		  } 
		  // The assigned objects cache and the parked WCM object are released even when no local
		  // section id was found.
		  setWindowProperty("_ASSIGNED_OBJECTS_",null, true);
		  authoringDataProvider.setClassProperty(key, null);
		}
		
	  }else
	    super.onAddDefault(request, response);
	
  }

  
  public void onLocalText(HttpServletRequest request, HttpServletResponse response)throws Exception
  {
	onSubmit(request, response);
    String refDefId = request.getParameter("referenceObjectId"); 
    // An object-typed reference being replaced by text leaves stale assigned objects, so that
    // cache is cleared.
    String dataType = entryTemplate.getReferenceValueDataType(refDefId);
    if(dataType.equals(WebContentEntryTemplate.REFERENCE_VALUE_DATATYPE_OBJECT))
    { 
      setWindowProperty("_ASSIGNED_OBJECTS_",null, true);
    }
    // The form field for a reference is named by its id followed by "referencevalue".
    String setting = request.getParameter(refDefId + "referencevalue");
    if ((setting != null) && (setting.length() > 0)){
      // Carriage returns are stripped, so "a\r\nb" is stored as "a\nb".
      setting = WcmStringEditor.replace(setting, "\r", "", true);
    }  
    entryTemplate.setReferenceValue(refDefId, setting, false);

	
  }

  /**
   * Stores content returned by the HTML editor; the reference id comes from the window property,
   * not from the request.
   */
  public void onSaveHTML(HttpServletRequest request, HttpServletResponse response)throws Exception
  {
	String returnCode = request.getParameter("_returnCode"); 
	if (!returnCode.equals(String.valueOf(1020))) {
	  String htmlContent = WcmEncodingUtil.decodeLabel(request.getParameter("htmlContent"));	
	  if ((htmlContent != null) && (htmlContent.length() > 0)){
	    htmlContent = WcmStringEditor.replace(htmlContent, "\r", "", true);   
	  }
      String refId = (String) this.getWindowProperty("referenceObjectId");
	  entryTemplate.setReferenceValue(refId, htmlContent, false);
	}
  }

  /**
   * Opens the runtime wizard on an existing local section. It resolves the "current" template
   * version from the verserid of the reference's entrytemplate setting and uses the same popup
   * return path as onCreateDefault.
   */
  public void onEditLocalSection(HttpServletRequest request, HttpServletResponse response)throws Exception
  { 
	onSubmit(request, response);
    String refDefId = request.getParameter("referenceObjectId");
	String refValueId = request.getParameter("referenceValueId");
	String objectStoreName = entryTemplate.getObjectStoreName();
	Node entryTemplateNode = entryTemplate.getReferenceSettingNode(refDefId,"entrytemplate");
	String vsId = XMLNodeUtil.getChildNodeText(entryTemplateNode,"verserid");
	String objectId = getObjectId(objectStoreName, "current", vsId);
	Node valueNode = entryTemplate.getReferenceValueValueNode(refDefId);
	String localSectionId = XMLNodeUtil.getChildNodeText(valueNode,"id");
	WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/wizards/WebContentEntryRunTime.jsp");
	url.addParameter("vsId", vsId);
	url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectStoreName));
	url.addParameter("id", objectId);
	url.addParameter("referenceValueId", refValueId);
	url.addParameter("localSectionId", localSectionId);
	url.addParameter("op", "UsePageParams"); 
	Object wcmObject = authoringDataProvider.getWindowProperty("_WCM_OBJECT_KEY_");
    String key = "_WCM_OBJECT_KEY_" + System.currentTimeMillis();
	url.addParameter("wcmObjectKey", key);
    authoringDataProvider.setClassProperty(key, wcmObject);
	url.addParameter("windowIdMode", "CREATE_POPUP");
    WcmURLBuilder returnUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
	String requestParameters = "op=localsection&referenceObjectId=" + refDefId + "&" + "wcmObjectKey" + "=" + key;
	returnUrl.addParameter("refreshUrl", getEventUrl("AddDefault", requestParameters));
	url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));    
	controller.openPopup(url.toString(), key, 800, 550, true); 
  }

  public void onUseTemplateDefault(HttpServletRequest request, HttpServletResponse response)throws Exception
  {
	onSubmit(request,response);
	String refDefId = request.getParameter("referenceObjectId");
	WebContentEntryTemplate originalEntryTemplate = (WebContentEntryTemplate)authoringDataProvider.getWindowProperty(
			"_webContentEntryTemplateKey"); 
	// Restores the template's default by copying the referencevalue node from the original
	// template.
	Node referenceValueNode = originalEntryTemplate.getReferenceSettingNode(refDefId,"referencevalue");
	// The node is imported deep into the edited template's document so that it can be attached
	// there.
	referenceValueNode = entryTemplate.getDocumentElement().importNode(referenceValueNode,true);
	entryTemplate.setReferenceSettingNode(refDefId,"referencevalue",referenceValueNode);
    setWindowProperty("_ASSIGNED_OBJECTS_",null, true);

  }
  
  /**
   * Copies typed text values into entryTemplate. Only references whose form mode is "0" and whose
   * type is 2 qualify, and each must be a non-choice-list, a non-HTML-editor string value.
   */
  public void onSubmit(HttpServletRequest request, HttpServletResponse response)throws Exception
  {
    //update reference values 
    Node refDefsNode = entryTemplate.getReferenceDefinitionsNode();
    List refDefNodeList = XMLNodeUtil.getSelectNodeList(refDefsNode,
		  "referencedefinition");
    for (int i = 0; i < refDefNodeList.size(); i++) { 
	  Node refDefNode = (Node) refDefNodeList.get(i);
	  String refDefId = XMLNodeUtil.getChildNodeText(refDefNode, "id");
	  String mode = request.getParameter(refDefId + "mode"); 
	  if(mode!= null && mode.equals("0"))
	  {
        int refDefType = WebContentEntryTemplate.getReferenceDefinitionType(refDefNode);
	    if (refDefType == 2) {
          String isChoiceList = entryTemplate.getReferenceSetting(refDefId, "ischoicelist");
	      if (isChoiceList.equals("0")){
            String editorType = entryTemplate.getReferenceSetting(refDefId,"editmode"); 
            if( ! editorType.equals("htmleditor") )
            {
              String dataType = entryTemplate.getReferenceValueDataType(refDefId);
              if(dataType.equals(WebContentEntryTemplate.REFERENCE_VALUE_DATATYPE_STRING)) {
			    String setting = request.getParameter(refDefId + "referencevalue"); 
                if ((setting != null) && (setting.length() > 0)){
	              setting = WcmStringEditor.replace(setting, "\r", "", true);
                }  
				//check if the value is changed
				String textValue = entryTemplate.getReferenceValueTextValue(refDefId);
				// Writes only on change, with a null stored value compared as "". An empty field
				// for an unset value therefore writes nothing, while a missing field (null) never
				// writes.
				if(setting != null && !setting.equals(textValue==null?"":textValue))
				{
                  entryTemplate.setReferenceValue(refDefId, setting, false);
				}
			  }
			}
		  }
		}
	  } 
    }
  }
  
  
  /**
   * Saves the form and validates it, then shows either the errors or a preview of the WCM object,
   * passing true only in mode 1.
   */
  public void onPreview(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //update refvalue nodes
    onSubmit(request,response);

	List errorList = validate(true);
    if(errorList.size()>0)
    {
      displayErrorPage(errorList);
    }else
    { 
      DpLocalSection dpLocalSection = 
        (DpLocalSection) authoringDataProvider.getWindowProperty(
        "_WCM_OBJECT_KEY_");  
      if(mode==1)
        previewContent(dpLocalSection,true);
      else
        previewContent(dpLocalSection,false);
    }
  }

  /**
   * Outside mode 2 the cache key is just "OutputXML". In mode 2 setKey selects the state before
   * getInstance reads it, and the key becomes "OutputXML" followed by the state's object store
   * name and selected id.
   */
  protected Document getPropertiesXML()throws Exception
  {
	String propCacheKey = "OutputXML";
	if (mode == 2)
	{
	  //key the cache by object store and selected object
	  WcmAuthoringState.setKey("_entryTemplateAuthorPageState",this);
	  WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider);
	  propCacheKey = propCacheKey + authorState.objectStoreName + authorState.selectedID;
	}
    return (Document) authoringDataProvider.getWindowProperty(propCacheKey);
  }
  
  /**
   * Builds the assigned objects XML for every reference definition, using the container stored
   * under _WCM_OBJECT_KEY_ and the template's object store and site.
   */
  protected Document getAssignedObjectXML(String[] documentProps,
        String[] folderProps) throws Exception
  {
    List refdefs = XMLNodeUtil.getChildList(entryTemplate
      .getReferenceDefinitionsNode(),
        "referencedefinition");
    DpLocalSection container = (DpLocalSection) authoringDataProvider
      .getWindowProperty("_WCM_OBJECT_KEY_");
    return wcdp.getAssignedObjectsXML(container, refdefs, documentProps,
        folderProps, entryTemplate.getObjectStoreName(), entryTemplate.getSiteId());
  }
}
