package com.fentanix.wcm.apps.server.ui.info.processors;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.FieldUtil;
import com.fentanix.wcm.apps.server.ui.list.TaskAttachmentsListView;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.WcmAttachmentUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.UserAgent;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is the view panel of a step or launch processor. Header, parameters, attachments and footer
 * share one form, and changes are tracked through "Fields.modified", "Groups.modified" and
 * "Attachments.modified" in the global step element state.
 */
public class TaskInfoPage extends WcmUiModule implements WcmViewPanelInterface, WcmPanelValidationInterface {
    /* Global resources */
    private static final WcmString wsSelectResponse = 
        new WcmString("server.TaskInfoPage.SelectResponse", "Select a response");

    /* Class members */
    protected static final String name = "TaskInfoPage";
    protected static final String formName = "TaskInfoPage";

    protected WcmEProcessDataProvider edp = null;
    protected WcmAuthoringDataProvider adp = null;
    protected WcmStepElementState stepElementState = null;
    protected WcmEProcessUtil eProcessUtil = null;
    protected EProcessMultilingualUtil eProcessMultilingualUtil = null;
    protected TaskHeaderModule taskHeader;
    protected TaskAttachmentsListView taskAttachments;
    protected TaskParameterModule taskParameter;
    protected TaskFooterModule taskFooter;
    /**
     * 1 is a step processor and 2 is a launch step. Any other value is keyed like a step.
     */
    protected int processorType;
    /**
     * This is the document shared between onSubmit and panelValidate.
     */
    protected Document xmlDoc = null;
    
    /**
     * Constructor class including initializations.
     *
     * @throws Exception
     */
    public TaskInfoPage(int type) throws Exception {

        // set processor type
        processorType = type;
        // set object module name
        setName(name);
    }

    public void initialize() throws Exception {

        // get reference to data provider
        edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // Both providers are required. The children, the helper and the step state all depend on
        // them.
        if(edp==null || adp==null)
            throw new WcmException(locale, "server.TaskInfoPage.dataProviderUndefined", "Data Provider undefined: {0}", getName());

        // Initialize the multilingual support
        eProcessMultilingualUtil = new EProcessMultilingualUtil(edp,locale);

        // Global workflow data
        stepElementState = WcmStepElementState.getGlobalInstance(edp);

        // Children are rendered directly by render, so this order does not set the page layout.
        taskHeader = new TaskHeaderModule(processorType,name);
        taskHeader.addDataProvider(edp);
        addChild(taskHeader,"TaskHeaderModule");

        taskAttachments = new TaskAttachmentsListView(name);
        taskAttachments.addDataProvider(edp);
        taskAttachments.addDataProvider(adp);
        addChild(taskAttachments,"TaskAttachmentsListView");

        taskParameter = new TaskParameterModule(processorType,name);
        taskParameter.addDataProvider(edp);
        addChild(taskParameter,"TaskParameterModule");

        taskFooter = new TaskFooterModule(processorType,name);
        taskFooter.addDataProvider(edp);
        addChild(taskFooter,"TaskFooterModule");

        // The helper is created and registered with the controller only once per instance, even if
        // initialize runs again.
        if (eProcessUtil == null)
        {
            eProcessUtil = new WcmEProcessUtil();
            eProcessUtil.setName("WcmEProcessUtilTaskInfo");
            getController().registerModule(eProcessUtil);
            eProcessUtil.addDataProvider(edp);
            eProcessUtil.addDataProvider(adp);

            setNameProperties();
        }

        super.initialize();
    }
    
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // set up remaining view panel URLS
        String eventUrl = getEventUrl();
        // Each link carries an event name that matches one of the on<Name> handlers below.
        taskAttachments.setAssignLinkURL(eventUrl + "&eventName=Assign");
        taskAttachments.setAssignExternalLinkURL(eventUrl + "&eventName=AssignReference");
        taskAttachments.setUnassignLinkURL(eventUrl + "&eventName=Unassign");
        taskAttachments.setRemoveLinkURL(eventUrl + "&eventName=Remove");
        taskAttachments.setAddTemplateLinkURL(eventUrl + "&eventName=AddTemplate");
        taskAttachments.setAddFormTemplateLinkURL(eventUrl + "&eventName=AddFormTemplate");
        taskAttachments.setReplaceTemplateLinkURL(eventUrl + "&eventName=ReplaceTemplate");
        taskAttachments.setReplaceFormTemplateLinkURL(eventUrl + "&eventName=ReplaceFormTemplate");

        taskAttachments.setXSLParameter("getInfoURL", eventUrl + "&eventName=GetInfo");

        WcmAuthoringState authorState = 
            WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");

        // The key is scoped to the launch or step being edited, for example "step.42.executedAdd"
        // for work object 42. It falls back to a bare "executedAdd" when no scope is available.
        // The entry wizard state is global, so this scope keeps one task's pending add out of
        // another's.
        String executeAddKey = getExecuteKey();
        if(executeAddKey!=null && executeAddKey.length()>0)
            executeAddKey += ".executedAdd";
        else
            executeAddKey = "executedAdd";

        // check if we've come back from add template...
        Boolean executeAdd = (Boolean)authorState.getValue(executeAddKey);
        // The flag is cleared before the attachment is added, and also when no attachment name is
        // pending. This way a later page start cannot add the same item twice.
        if(executeAdd!=null && executeAdd.booleanValue()==true)
        {
            String attachmentName = (String)getModuleProperty("attachmentName");

            if(attachmentName!=null)
            {
                authorState.setValue(executeAddKey,null);

                String objectStoreName = authorState.objectStoreName;
                String objectId = authorState.selectedID;
                String verSerId = null;

                String objectType = WcmParameter.getObjectTypeString(authorState.objectType);

                if(objectStoreName!=null && objectType!=null)
                {
                    // Documents are attached by version series with the object id "current", so
                    // the attachment follows the latest version rather than the chosen one.
                    if(objectType.equals("document"))
                    {
                        verSerId = adp.getVersionSeriesIDFromDocID(objectStoreName,objectId);
                        objectId = "current";
                    }

                    addAttachment(attachmentName,objectStoreName,objectId,verSerId,objectType);
                }
            }
            else
            {
                authorState.setValue(executeAddKey,null);
            }
        }
        
        super.onStartPage(request, response);
    }

    /**
     * Gets the object id of the associated Launch Step or Task Step.
     */
    protected String getExecuteKey()
    {
        // Processor type 2 keys by workflow version and every other type keys by work object
        // number. The same key goes to the entry wizard and into the form template mode
        // "attachments.<key>", so onStartPage can find the result.
        String executeAddKey;
        // processor type 2 is a launch step
        if(processorType==2)
            executeAddKey = new StringBuffer().append("launch.").append(stepElementState.getWorkflowVersion()).toString();
        else
            executeAddKey = new StringBuffer().append("step.").append(stepElementState.getWorkObjectNumber()).toString();
        
        return executeAddKey;
    }

    /**
     * performs the actual html rendering in this module's area of responsibility
     */
    public void render(Writer w) throws Exception {
        // The form is opened inside the table. Header and footer are written between rows, while
        // parameters and attachments each get their own row and cell.
        w.write("<table cellSpacing='1' cellPadding='3' width='100%' border='0'>");
        // form
        w.write("<form name='");
        w.write(getFormName());
        w.write("' method='POST' action='");
        w.write(getBaseUrl());
        w.write("'>");

        w.write(getEventFormFields());

        // task header
        taskHeader.render(w);

        w.write("<tr>\n");
        w.write("<td><img alt='' src='images/web/common/Spacer.gif' height='4'/></td>\n");
        w.write("</tr>\n");

        // table containing child panels
            w.write("<tr>\n");
            w.write("<td>");
            taskParameter.render(w);
            w.write("</td>\n");
            w.write("</tr>\n");

        w.write("<tr>\n");
        w.write("<td><img alt='' src='images/web/common/Spacer.gif' height='4'/></td>\n");
        w.write("</tr>\n");

            w.write("<tr>\n");
            w.write("<td>");
            taskAttachments.render(w);
            w.write("</td>\n");
            w.write("</tr>\n");
	    
        w.write("<tr>\n");
        w.write("<td><img alt='' src='images/web/common/Spacer.gif' height='4'/></td>\n");
        w.write("</tr>\n");
        
        taskFooter.render(w);

        w.write("</form>");
        w.write("</table>");
    }

    /**
     * Event handler that is called when the user clicks on one of the 
     * input parameter type/values in the 'Parameters' view panel tab page.
     *
     * @param request the Http servlet request, containing e.g. form fields 
     * @param response the Http servlet response
     *
     * @throws Exception
     */
    public void onSelectField(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to update the parameter 
        // modified property
        onSubmit(request, response);

        String fieldName = request.getParameter("fieldName");

        WcmURLBuilder modifyUrl = new WcmURLBuilder(getPageUrl(getBasePath() + "/eprocess/common/html/ootb/WcmFieldSelect.jsp", null));
        if(fieldName!=null && fieldName.length()>0)
            modifyUrl.addParameter("fieldName", fieldName);
        modifyUrl.addParameter("targetUrl", getBaseUrl());
        modifyUrl.addParameter("selectEventTarget", getName());
        modifyUrl.addParameter("selectEventName", "FieldModified");

        // show the field selection in a popup window
        getController().openPopup(modifyUrl.toString(),WcmEncodingUtil.getRandomNumber(),800,500,true);
    }

    /**
     * Event handler that is called when the user clicks on a group in the
     * the 'Participants' view panel tab page.
     * <br>
     * This method shows the dialog to modify a participant group in the task.
     * 
     * @param request the Http servlet request, containing e.g. form fields 
     * @param response the Http servlet response
     *
     * @throws Exception
     */
    public void onSelectGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to update the parameter 
        // modified property
        onSubmit(request, response);

        String groupName = request.getParameter("groupName");

        WcmURLBuilder modifyUrl = new WcmURLBuilder(getPageUrl(getBasePath() + "/eprocess/common/html/ootb/WcmGroupSelect.jsp", null));
        if(groupName!=null && groupName.length()>0)
            modifyUrl.addParameter("groupName", groupName);
        // The target URL carries this window's id, so the popup returns to the window that opened
        // it.
        modifyUrl.addParameter("targetUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(getController().getWindowId(),getBaseUrl())));
        getController().openPopup(modifyUrl.toString(),WcmEncodingUtil.getRandomNumber(),750,585,true);
    }

    /**
     * Event handler for modifications of a participant group.
     * Does nothing.
     * 
     * @param request the Http servlet request, containing e.g. form fields 
     * @param response the Http servlet response
     *
     * @throws Exception
     */
    public void onGroupModified(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }    

    /**
     * Event handler that is called when the user clicks on one of the 
     * attachments within the attachments listview.
     * <br>
     * This method passes the selected attachment on to the attachments listview.
     * 
     * @param request the Http servlet request, containing e.g. form fields 
     * @param response the Http servlet response
     *
     * @throws Exception
     */
     public void onSelectAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to update the parameter 
        // modified property
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
        String mode = request.getParameter("mode");
        taskAttachments.selectAttachment(mode,attachmentName);
    }

    /**
     * Event handler that is called when the user clicks on the 'Get Info'
     * button in the listview.
     *
     * @param request the Http servlet request, containing e.g. form fields 
     * @param response the Http servlet response
     *
     * @throws Exception
     */
    public void onGetInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to update the parameter 
        // modified property
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

        String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        String objectLabel = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        String verSerId = request.getParameter("vsId");
        String objectId = request.getParameter("id");
        String objectType = request.getParameter("objectType");
        String mimeType = request.getParameter("mimeType");

        String objectInfoUrl = getPageUrl(getBaseUrl(),"eventTarget=WcmController&eventName=GetInfo");

        WcmURLBuilder infoUrl = new WcmURLBuilder(objectInfoUrl);
        // Folders open their info page with buttons hidden.
        if(objectType.equalsIgnoreCase("folder"))
            infoUrl.addParameter("hideButtons","true");

        // plus arguments to openPage
        infoUrl.addParameter("objectStoreName", objectStoreName, true /* encode */);
        infoUrl.addParameter("label", objectLabel, true /* encode */);
        infoUrl.addParameter("id", objectId);
        infoUrl.addParameter("objectType", objectType);
        infoUrl.addParameter("mimeType", mimeType);

        // The refresh goes to the attachments list view, not this page.
        String refreshPageUrl = taskAttachments.getEventUrl("Refresh",null);

        WcmURLBuilder refreshUrl = new WcmURLBuilder(refreshPageUrl);
        refreshUrl.addParameter("objectStoreName", objectStoreName, true /* encode */);
        refreshUrl.addParameter("vsId", verSerId);
        refreshUrl.addParameter("id", objectId);
        refreshUrl.addParameter("objectType", objectType);
        refreshUrl.addParameter("attachmentName", attachmentName, true /* encode */);

        WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));
        // The refresh URL sits inside the close URL, which sits inside returnUrl. Each level is
        // URL-encoded so that the inner '&' and '=' stay within one parameter. The three-argument
        // addParameter with true encodes, while the two-argument calls here do not.
        url.addParameter("refreshUrl", URLEncoder.encode(refreshUrl.toString()));
        infoUrl.addParameter("returnUrl", URLEncoder.encode(url.toString()));

        getController().openPopup(infoUrl.toString(), WcmEncodingUtil.getRandomNumber(), 800, 600, true);
    }    

    /**
     * Event handler that is called when various links are clicked.
     * <br>
     * This method reads the html form data submitted with the referring request
     * and updates the state of this panel pane's data provider accordingly
     * 
     * @param request the Http servlet request, containing e.g. form fields 
     * @param response the Http servlet response
     *
     * @throws Exception
     */
    public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // a) task info xml
        // b) modified parameters
        // get the changed data from here, if necessary, and update the d.p.
        // before saving data
        ArrayList arValidateParams = new ArrayList();
        
        Enumeration paramNames = request.getParameterNames();

        // One array is refilled for each form field, so its single slot holds only the value
        // currently being applied.
        String[] values = new String[1];

        // The translated step element is fetched again on every submit. panelValidate reads and
        // rewrites this same document.
        xmlDoc = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);

        while(paramNames.hasMoreElements())
        {
            boolean modified = false;
            String param = null;

            String elem = (String)paramNames.nextElement();

            // Plain parameters arrive as "Ep]<name>", for example "Ep]Amount" gives "Amount".
            // Every one is queued for validation, changed or not.
            if(elem.startsWith("Ep]"))
            {
            	values[0] = request.getParameter(elem);

	            // Remove the prefix...
            	param = elem.substring("Ep]".length());

            	modified = eProcessMultilingualUtil.setParameterValues(xmlDoc, param, values);
                setIsModified(modified);

            	// save the form names of all parameters that need to validate their value.
            	arValidateParams.add(param);
            	continue;
            }
            if(elem.equals("STEP_COMMENT"))
            {
                values[0] = request.getParameter(elem);
                // For user agents that send extra linefeeds, carriage returns are stripped so the
                // comment keeps plain "\n" breaks.
                if (UserAgent.getUserAgent(request).addsExtraLinefeeds())
                {
                    StringBuffer sb = new StringBuffer(values[0]);
                    for (int i = 0; i < sb.length(); i++)
                    {
                        if (sb.charAt(i) == '\r')
                        {
                            sb.deleteCharAt(i--);
                        }
                    }
                    values[0] = new String(sb);
                }
                modified =  eProcessMultilingualUtil.setParameterValues(xmlDoc, "F_Comment", values);
                setIsModified(modified);

                continue;
            }
            if(elem.equals("WORKFLOW_SUBJECT"))
            {
                values[0] = request.getParameter(elem);
                modified = eProcessMultilingualUtil.setParameterValues(xmlDoc, "F_Subject", values);
                setIsModified(modified);

                continue;
            }
            if(elem.equals("STEP_RESPONSES"))
            {
                values[0] = request.getParameter(elem);
                // While the choice still shows the localized "Select a response" text, or is
                // missing, the response is still set but modified stays false. Choosing nothing
                // therefore does not mark the task as changed.
                if(values[0]!=null && values[0].indexOf(wsSelectResponse.toString(locale)) == -1 )
                {
                	modified = eProcessMultilingualUtil.setSelectedResponseTranslated(xmlDoc, values[0]);
                }
                else
                {
                	eProcessMultilingualUtil.setSelectedResponseTranslated(xmlDoc, values[0]);
                }

                setIsModified(modified);

                continue;
            }
            // Date controls are named "DT]<param>DT]", for example "DT]DueDateDT]" gives
            // "DueDate". The same name is used to read the pattern and the ISO value of the
            // control.
            if(elem.startsWith("DT]") && 
               elem.endsWith("DT]"))
            {
                param = 
                	elem.substring("DT]".length(), 
                    	           elem.length() - "DT]".length());
                
                // Retrieve and save date pattern
                DateTimeControl.FormValues formValues = DateTimeControl.getFormValues(request,elem);
                if(formValues!=null)
                {
                    String pattern = formValues.getPattern();
                    setModuleProperty("datePattern",pattern);
                }

                values[0] = request.getParameter(elem);

                // If the date is empty check if it is an out parameter.
                // Or if the parameter has no value.
                if(values[0].length() == 0)
                {
                    // An empty date is skipped when the parameter is out-only or has no value yet.
                    // Its state is left alone and it is not queued for validation. The element
                    // must exist, because getAttribute is called on it directly.
                    Element theParameter = (Element)edp.getParameterNode(xmlDoc, param /*param := extracted parameter name from elem*/);
                    String mode = theParameter.getAttribute("Mode");
                    if (mode != null && mode.equals("out"))
                        continue; /* out parameter does not require a fill in */
                    String[] paramDate = edp.getParameterValues(xmlDoc, param);
                    if (paramDate == null)
                        continue; /* no parameter value does not require a fill in */
                }

                // Make sure the control date matches the field value.
                boolean uimodified = false;
                // Parameter state is shared with panelValidate. Null, "" or "0" means the value is
                // settled, so the control is compared against the XML. "2" means the value is
                // still waiting for validation, so the result of writing the raw text decides the
                // modified flag instead. Either way the state ends at "2" and the name is queued,
                // so every submitted date is revalidated.
                String currentState = edp.getParameterState(xmlDoc, param);
                if(currentState == null || (currentState != null && (currentState.length()==0 || currentState.equals("0"))) )
                {
                    // A null parameter value or an unparsable control date throws, and the catch
                    // counts the field as modified. The comparison is case-insensitive and covers
                    // only the first 13 characters, which for an ISO value of the form
                    // YYYY-MM-DDThh:mm:ss is the date and hour, so a change in minutes alone does
                    // not count.
                    try
                    {
                        // retrieve the ISO date from the current parameter
                        String[] paramDate = edp.getParameterValues(xmlDoc, param);
                        // Get the date as a string.
                        String uiDate = DateTimeControl.getISODate(
                                DateControlUtil.getLocale(getController()), 
                                request,
                                elem,
                                true);
                        
                        // Compare the date with the ISO date from the XML.
                        uimodified = !uiDate.regionMatches(true, 0, paramDate[0], 0, 13);
                    }
                    catch(Exception e)
                    {
                        uimodified = true; // invalid or missing date
                    }
                }

                // Take the value that was in the control and put it in the XML document.
                boolean dfmodified = eProcessMultilingualUtil.setParameterValues(xmlDoc, param, values);

                // Use the right value for the modified status.
                if ("2".equals(currentState))
                    setIsModified(dfmodified);
                else
                    setIsModified(uimodified);/* value (DateTimeControl) vs.field modified */

                // Reset the state so the date will be validated again.
                edp.setParameterState(xmlDoc, param, "2");
                arValidateParams.add(param); // remember to validate this date
            }
        }

        // Save these in the data provider to do the validation later.
        edp.setClassProperty("validateParams", arValidateParams);
    }

    public void onAssign(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to maintain processor state
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
        String id = request.getParameter("id");

        setModuleProperty("attachmentItemId",id);
        setModuleProperty("attachmentName",attachmentName);

        // The select page is opened without the C_THICK window id.
        String soUrl = buildSelectObjectURL();
        String soUrlModified = removeThickWindowID(soUrl);
        getController().openPopup(soUrlModified, WcmEncodingUtil.getRandomNumber(), 800, 600, true);
    }
    
    // This method removes the windowID for C_THICK from the buildSelectObjectURL.
    private String removeThickWindowID(String inputUrl)
    {
    	String modifiedUrl = "";
    	String windowID = "&windowId=C_THICK";
    	int windowIDStart = inputUrl.indexOf(windowID);
    	
    	if(windowIDStart > 0)
    	{
    		modifiedUrl = inputUrl.substring(0, windowIDStart);
    		
    		int windowIDEnd = inputUrl.indexOf("&", windowIDStart + 1);
    		
    		if(windowIDEnd > 0)
    		{
    			modifiedUrl = modifiedUrl + inputUrl.substring(windowIDEnd);
    		}
    		
    		return modifiedUrl;
    	}
    	else
    	{
    		return inputUrl;
    	}
    }

    public void onAssignReference(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to maintain processor state
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));
        String id = request.getParameter("id");

        setModuleProperty("attachmentItemId",id);
        setModuleProperty("attachmentName",attachmentName);

        // show the file selection in a popup window
        getController().openPopup(buildSelectFileURL(), WcmEncodingUtil.getRandomNumber(), 800, 360, true);
    }

    public void onAddTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to maintain processor state
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

        if(attachmentName!=null)
        {
            boolean isAttachmentArray = false;

            isAttachmentArray = eProcessUtil.getAttachmentArrayType(attachmentName);

            // Only array attachments accept added items, and any other type raises an exception. A
            // missing attachment name makes the handler do nothing.
            if(isAttachmentArray)
            {
                String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
                String verSerId = request.getParameter("vsId");
                String objectId = request.getParameter("id");
                String objectType = request.getParameter("objectType");
                String mimeType = request.getParameter("mimeType");

                // A null item id tells addAttachment to add a new entry rather than replace one.
                setModuleProperty("attachmentItemId",null);
                setModuleProperty("attachmentName",attachmentName);

                getController().openPopup(WcmAttachmentUtil.getEntryWizardURL(this, objectStoreName, verSerId, objectId, objectType, mimeType, getExecuteKey()), WcmEncodingUtil.getRandomNumber(), 800, 600, true);
            }
            else
            {
                throw new WcmException(locale, "server.TaskInfoPage.NotAttachmentArray", "Attachment must be of type array", attachmentName);
            }
        }
    }
 
    public void onReplaceTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to maintain processor state
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

        if(attachmentName!=null)
        {
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            String mimeType = request.getParameter("mimeType");

            // The item to replace is identified by its object id, or by version series id when no
            // object id is sent.
            if(objectId!=null && objectId.length()>0)
                setModuleProperty("attachmentItemId",objectId);
            else
                setModuleProperty("attachmentItemId",verSerId);

            setModuleProperty("attachmentName",attachmentName);

            getController().openPopup(WcmAttachmentUtil.getEntryWizardURL(this, objectStoreName, verSerId, objectId, objectType, mimeType, getExecuteKey()), WcmEncodingUtil.getRandomNumber(), 800, 600, true);
        }
    }
   
    public void onAddFormTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to maintain processor state
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

        if(attachmentName!=null)
        {
            boolean isAttachmentArray = false;

            isAttachmentArray = eProcessUtil.getAttachmentArrayType(attachmentName);

            if(isAttachmentArray)
            {
                String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
                String verSerId = request.getParameter("vsId");
                String objectId = request.getParameter("id");
                String objectType = request.getParameter("objectType");

                setModuleProperty("attachmentItemId",null);
                setModuleProperty("attachmentName",attachmentName);

                String randomNumber = WcmEncodingUtil.getRandomNumber();
                String executeAddKey = getExecuteKey();
        		// For example, work object 42 gives "attachments.step.42".
        		String mode = new StringBuffer().append("attachments.").append(executeAddKey).toString();
                String formUrl = WcmAttachmentUtil.getFormTemplateURL(this, objectStoreName, verSerId, objectId, objectType, mode, randomNumber);

                // The same random number names the popup and is passed in the form URL.
                getController().openPopup(formUrl, randomNumber, 660 , 800, true);
            }
            else
            {
                throw new WcmException(locale, "server.TaskInfoPage.NotAttachmentArray", "Attachment must be of type array", attachmentName);
            }
        }
    }
    
    public void onReplaceFormTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to maintain processor state
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

        if(attachmentName!=null)
        {
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");

            String randomNumber = WcmEncodingUtil.getRandomNumber();
            String executeAddKey = getExecuteKey();
    		String mode = new StringBuffer().append("attachments.").append(executeAddKey).toString();
            String formUrl = WcmAttachmentUtil.getFormTemplateURL(this, objectStoreName, verSerId, objectId, objectType, mode, randomNumber);

            if(objectId!=null && objectId.length()>0)
                setModuleProperty("attachmentItemId",objectId);
            else
                setModuleProperty("attachmentItemId",verSerId);

            setModuleProperty("attachmentName",attachmentName);

            getController().openPopup(formUrl, randomNumber, 660 , 800, true);
        }
    }

    public void onUnassign(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to maintain processor state
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

        if(attachmentName!=null)
        {
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            String position = request.getParameter("position");

            setModuleProperty("attachmentName",attachmentName);

            // Unassign passes true and remove passes false; the two handlers are otherwise the same.
            removeAttachment(attachmentName,objectStoreName,objectId,verSerId,objectType,position,true);
        }
    }

    public void onRemove(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // read the current form field values to maintain processor state
        onSubmit(request, response);

        String attachmentName = WcmEncodingUtil.decodeLabel(request.getParameter("attachmentName"));

        if(attachmentName!=null)
        {
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            String position = request.getParameter("position");

            setModuleProperty("attachmentName",attachmentName);

            removeAttachment(attachmentName,objectStoreName,objectId,verSerId,objectType,position,false);
        }
    }

    /**
     * This needs "_step.attachments.XML" in the step state and eProcessUtil from initialize. On
     * success it marks attachments modified for setPageInfo and clears the pending name and item
     * id, so a repeated callback cannot reuse them.
     */
    public void addAttachment(String attachmentName, String objectStoreName, String objectId, String verSerId, String objectType) throws Exception {
        if(edp == null)
            edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

        // now add the attachment item to the step's attachments
        Document stepAttachmentsXML = (Document)stepElementState.getValue("_step.attachments.XML");
        if(stepAttachmentsXML!=null)
        {
        	// A null item id adds a new entry. An id set by a replace handler is passed along as
        	// the reference to that existing item.
        	String refId = (String)getModuleProperty("attachmentItemId");
            eProcessUtil.addItemToAttachmentXML(objectStoreName, objectId, verSerId, objectType, refId, attachmentName, stepAttachmentsXML);
            stepElementState.setValue("Attachments.modified",Boolean.TRUE);

            setModuleProperty("attachmentItemId",null);
            setModuleProperty("attachmentName",null);
        }
        else
        {
            throw new WcmException("server.TaskInfoPage.NoAttachment", "No attachment.");        	
        }
    }	

    public void addReferenceAttachment(String attachmentName, String type, String path) throws Exception {
        if(edp == null)
            edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        
        // now add the attachment item to the step's attachments
        Document stepAttachmentsXML = (Document)stepElementState.getValue("_step.attachments.XML");
        if(stepAttachmentsXML!=null)
        {
        	String refId = (String)getModuleProperty("attachmentItemId");
        	eProcessUtil.addReferenceItemToAttachmentXML(type, path, refId, attachmentName, stepAttachmentsXML);

        	stepElementState.setValue("Attachments.modified",Boolean.TRUE);

            setModuleProperty("attachmentItemId",null);
            setModuleProperty("attachmentName",null);
        }
        else
        {
            throw new WcmException("server.TaskInfoPage.NoAttachment", "No attachment.");        	
        }
    }	

    public void removeAttachment(String attachmentName, String objectStoreName, String objectId, String verSerId, String objectType, String position, boolean unassign) throws Exception 
    {
        // now remove the attachment item from the step's attachments
        Document stepAttachmentsXML = (Document) stepElementState.getValue("_step.attachments.XML");
        if (stepAttachmentsXML != null)
        {
            eProcessUtil.removeItemFromAttachmentXML(objectStoreName, objectId, verSerId, objectType, position, unassign, attachmentName, stepAttachmentsXML);

            // The step is marked modified even if nothing matched.
            stepElementState.setValue("Attachments.modified", Boolean.TRUE);
        }
        else
        {
            throw new WcmException("server.TaskInfoPage.NoAttachment", "No attachment.");        	
        }
    }

    /**
     * This is the callback of the select-object popup built in buildSelectObjectURL. Without an
     * object store name or type nothing is added, but the popup is still closed and the opener
     * refreshed.
     */
    public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        String objectId = request.getParameter("id");
        String verSerId = request.getParameter("vsId");
        String objectType = request.getParameter("objectType");

        if(objectStoreName!=null && objectType!=null)
        {
            String attachmentName = (String)getModuleProperty("attachmentName");

            if(attachmentName!=null)
                addAttachment(attachmentName,objectStoreName,objectId,verSerId,objectType);
            else
                throw new WcmException(locale, "server.TaskInfoPage.NoAttachment", "No attachment.");
        }

        // Create a URL of the page to close, and the URL of the page to refresh.
        WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));
        // The refresh goes to the stored event target with the event "pseudo". A window id is
        // appended only outside "mainWindow", for example
        // "...?eventTarget=X&eventName=pseudo&windowId=W".
        String refreshUrl = new StringBuffer().append(getBaseUrl())
                                        .append("?")
                                        .append("eventTarget")
                                        .append("=")
                                        .append(getModuleProperty("eventTarget"))
                                        .append("&")
                                        .append("eventName")
                                        .append("=")
                                        .append("pseudo")
                                        .toString();
        String windowId = getController().getWindowId();
        if (!windowId.equals("mainWindow"))
        {
            refreshUrl = new StringBuffer(refreshUrl)
                                    .append("&")
                                    .append("windowId")
                                    .append("=")
                                    .append(windowId)
                                    .toString();
        }

        url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
        response.sendRedirect(url.toString());
    }

    /**
     * This is the callback of the select-file popup. Unlike onSelectObject it sends no redirect,
     * and it does nothing when type or path is missing.
     */
    public void onSelectFile(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String type = request.getParameter("type");
        String path = WcmEncodingUtil.decodeLabel(request.getParameter("path"));

        if(type!=null && path!=null)
        {
            String attachmentName = (String)getModuleProperty("attachmentName");

            if(attachmentName!=null)
                addReferenceAttachment(attachmentName,type,path);
            else
                throw new WcmException(locale, "server.TaskInfoPage.NoExtAttachment", "No external attachment.");
        }
    }

    /**
     * The select page calls back with event "SelectObject" on this module, offering all object
     * types.
     */
    public String buildSelectObjectURL() throws Exception {

        WcmString titlePath = new WcmString(locale, "server.TaskInfoPage.AssignAttachment", "Assign Attachment");

        return getPageUrl(getBasePath() + "/operations/WcmSelectObject.jsp",
                          // pass in names of callback hooks
                          new StringBuffer()
                              .append("selectUrl=").append(URLEncoder.encode(getPageUrl(getBaseUrl(),"")))
                              .append("&")
                              .append("selectEventName").append("=").append("SelectObject")
                              .append("&")
                              .append("selectEventTarget").append("=").append(getName())
                              .append("&")
                              .append("selectMode").append("=").append("allObjects")
                              .append("&")
                              .append("path").append("=").append(WcmEncodingUtil.encodeLabel(titlePath.toString()))
                              .toString());
    }    

    public String buildSelectFileURL() throws Exception {
        WcmString titlePath = new WcmString(locale, "server.TaskInfoPage.AssignUNCAttachment", "Assign UNC/URL Attachment");

        return getPageUrl(getBasePath() + "/operations/WcmSelectFile.jsp",
                // pass in names of callback hooks
                new StringBuffer()
                .append("selectUrl=").append(getBaseUrl())
                .append("&")
                .append("selectEventName").append("=").append("SelectFile")
                .append("&")
                .append("selectEventTarget").append("=").append(getName())
                .append("&")
                .append("path").append("=").append(WcmEncodingUtil.encodeLabel(titlePath.toString()))
                .toString());
    }    
    /**
     * perform any necessary cleanup; nothing to do here.
     */
    public void cleanup() throws Exception {

    }

    // Implement WcmViewPanelInterface methods...
    /**
     * Panel save -- save properties and allow focus move.
     * @param request
     * @param response
     * @throws Exception
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        onSubmit(request, response);
    }

    /**
     * Validates all the input fields that are applicable.
     * @return Returns true if all validation passes or false otherwise.
     * @throws Exception
     */
    public boolean panelValidate() throws Exception {
        // 0. Get the document we'll need and validate each parameter.
        if(edp==null)
            edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        
        // Validation can run before any submit. The validateParams check below then usually ends
        // it early.
        if(xmlDoc == null) // May have not been retrieved by onSubmit
            xmlDoc = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);
        FieldUtil fieldUtil = new FieldUtil();
        
        WcmController controller = getController();
        ArrayList parameters = (ArrayList)edp.getClassProperty("validateParams");
        // No queued names means nothing was submitted since the last successful validation, which
        // counts as valid.
        if(parameters==null)
            return true;
        int size = parameters.size();
        for(int index = 0; index < size; index++)
        {
            String fieldName = (String)parameters.get(index);
            Element parameter = (Element)edp.getParameterNode(xmlDoc, fieldName);

            // If the parameter is an out-only parameter without value then skip validation.
            String mode = parameter.getAttribute("Mode");
            String[] values = edp.getParameterValues(xmlDoc, fieldName);
            // Out-only parameters without a value are skipped. Every other parameter is read
            // through values[0].
            if (mode != null && mode.equals("out") && values == null)
                continue; /* skip validation for no value out parameter */

            String type = parameter.getAttribute("Type");
            if (WcmString.compare(type, "int") == 0)
            {   // Validate using integer format.
                // Integer checks only record exceptions and leave the value as entered. Float and
                // time values are replaced by their formatted form.
                fieldUtil.validateInteger(locale, fieldName, values[0]);
            }
            else if(WcmString.compare(type, "float") == 0)
            {   // Validate using double format.
                String[] formatedValues = new String[1]; 
                formatedValues[0] = fieldUtil.validateDouble(fieldName, values[0], locale);
            	eProcessMultilingualUtil.setParameterValues(xmlDoc, fieldName, formatedValues);
            }
            else if(WcmString.compare(type, "time") == 0)
            {   // Validate dates
                String[] formatedValues = new String[1];
                String pattern = (String)getModuleProperty("datePattern");
                // One "datePattern" module property serves every time parameter. It is whatever
                // the last submitted date control carried, so all date fields are expected to
                // share a pattern.
                formatedValues[0] = fieldUtil.validateDate(fieldName, values[0], pattern, DateControlUtil.getLocale(controller), DateControlUtil.getTimeZone(controller));

                // A non-empty result is a valid field.
                if(formatedValues[0] != null && formatedValues[0].length() > 0)
                {
                    // Update the field value in the DOM
                    // and get rid of the field state.
                    eProcessMultilingualUtil.setParameterValues(xmlDoc, fieldName, formatedValues);
                    // Removing a validated date shrinks the list in place, so index and size both
                    // step back by one to keep the next entry from being skipped. Only time
                    // parameters that passed drop out; int, float and failed entries stay queued
                    // for the next validation.
                    parameters.remove(index);
                    index--;
                    size--;
                }
                else if(formatedValues[0] != null && formatedValues[0].length()==0)
                {
                    // Set the field state so this will be revalidated.
                    edp.setParameterState(xmlDoc, fieldName, "1");
                }
                else
                {
                    edp.setParameterState(xmlDoc, fieldName, "2");
                }
            }
        }
        
        // On any failure the exception popup opens and validateParams is kept, so the next call
        // validates the same names again. The list is cleared only when every field passes.
        ArrayList exceptions = fieldUtil.getExceptions();
        if(exceptions.size() > 0)
        {
            openExceptionPage(fieldUtil.getExceptions());
            return false;
        }
        
        // All is valid.
        edp.setClassProperty("validateParams", null /* remove validate list */);

        return true;
    }

    /**
     * Panel finish -- handle OK button action.
     * @param request
     * @param response
     * @throws Exception
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // save to the current task for late commit.
        setPageInfo(request, response);

        // processor type 1 is a step processor
        if(processorType==1)
        {
            // Save the document.
            edp.doStepElementSave(false);
        }
    }

    /**
     * Opens the exception page if there are any exceptions.
     * @param exceptions List of exceptions that have fields.
     * @throws Exception
     */
    private void openExceptionPage(ArrayList exceptions) throws Exception
    {
        WcmController controller = edp.getController();
        WcmDataStore dataStore = controller.getDataStore();
        // The key holds the module name and window id, for example
        // "_exceptionsKey.TaskInfoPage.mainWindow", so parallel windows keep separate exception
        // lists.
        String key = new StringBuffer().append("_exceptionsKey.").append(getName()).append(".").append(controller.getWindowId()).toString();
        dataStore.setValue(key, exceptions);
        String baseUrl = (String)dataStore.getValue("global.baseUrl");
        String exeUrl = new StringBuffer()
            .append(baseUrl)
            .append("/utils/ExceptionPage.jsp")
            .append("?")
            .append("exceptionKey")
            .append("=")
            .append(WcmEncodingUtil.encodeLabel(key))
            .append("&")
            .append("windowId")
            .append("=")
            .append(controller.getWindowId())
            .toString();
        
        controller.openPopup(exeUrl, WcmEncodingUtil.getRandomNumber(), 700,350, true /*centered*/);        
    }
    
    private void setNameProperties() throws Exception
    {
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();

        if (eProcessUtil != null)
        {
            eProcessUtil.setNameProperties(prefs.getDocumentNameProperty(), prefs.getFolderNameProperty(), prefs.getCustomObjectNameProperty());
        }
    }
    
    // Implement WcmViewPanelInterface methods...
    public void setPageInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Save Fields data.
        if(isModified())
        {
            // Update the instruction from the form and save it.
            eProcessMultilingualUtil.setTranslatedStepElementGeneralInfo(processorType); 

            // Save the parameters data
            eProcessMultilingualUtil.setTranslatedStepElementParameters("data");
        	stepElementState.setValue("Fields.modified",Boolean.FALSE);
            // Save the parameters participants
            eProcessMultilingualUtil.setTranslatedStepElementParameters("participant");
        	stepElementState.setValue("Groups.modified",Boolean.FALSE);
        }

        // Save attachments data.
        if(isAttachmentsModified()) 
        {
            Document stepAttachmentsXML = (Document)stepElementState.getValue("_step.attachments.XML");

            // Save the attachments
            if(stepAttachmentsXML!=null)
                eProcessMultilingualUtil.setTranslatedStepElementAttachments(stepAttachmentsXML, false);
            
            stepElementState.setValue("Attachments.modified",Boolean.FALSE);
        }
    }
    
    /**
     * Check if any form values were changed while this page was active.
     * @throws Exception
     */
    public boolean isModified() throws Exception
    {
        // The provider and step state are looked up lazily so that this works before initialize
        // has run.
        if(edp==null)
            edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

        if (stepElementState == null)
            stepElementState = WcmStepElementState.getGlobalInstance(edp);

        boolean fmodified = false;

        Boolean fieldsModified = (Boolean)stepElementState.getValue("Fields.modified");
        if(fieldsModified!=null)
            fmodified = fieldsModified.booleanValue();
        
        boolean gmodified = false;
        
        Boolean groupsModified = (Boolean)stepElementState.getValue("Groups.modified");
        if(groupsModified!=null)
        	gmodified = groupsModified.booleanValue();
        
        boolean amodified = false;
        
        Boolean attachmentsModified = (Boolean)stepElementState.getValue("Attachments.modified");
        if(attachmentsModified!=null)
        	amodified = attachmentsModified.booleanValue();
        
        return fmodified || gmodified || amodified;
    }
    
    public boolean isAttachmentsModified() throws Exception
    {
        // Unlike isModified, this needs stepElementState to be set already.
        Boolean modified = (Boolean)stepElementState.getValue("Attachments.modified");
        if(modified != null) 
        {
            return modified.booleanValue();
        }
        
        return false;
    }
    
    public void setIsModified(boolean modified) throws Exception {
        Boolean modifiedFields = (Boolean)stepElementState.getValue("Fields.modified");
        Boolean modifiedGroups = (Boolean)stepElementState.getValue("Groups.modified");

        // The fields flag is sticky. It is written only while neither "Fields.modified" nor
        // "Groups.modified" is true, so once any submit records a change, a later false from an
        // unchanged field cannot clear it. Only setPageInfo resets these flags.
        if((modifiedFields==null || !modifiedFields.booleanValue()) && 
           (modifiedGroups==null || !modifiedGroups.booleanValue()))
            stepElementState.setValue("Fields.modified",Boolean.valueOf(modified));
    }
    
    public void setIsAttachmentModified(boolean modified) throws Exception {
        Boolean modifiedAttachments = (Boolean)stepElementState.getValue("Attachments.modified");

        // Like the fields flag, this is sticky once true.
        if(modifiedAttachments==null || !modifiedAttachments.booleanValue())
            stepElementState.setValue("Attachments.modified",Boolean.valueOf(modified));
    }
    
    // Implement WcmPaneInterface methods...
    
    /**
     * Should apply button display; only for the step processor (type 1).
     * @return 
     * @throws Exception
     */
    public boolean isApplyButtonRequired() throws Exception{
        return (processorType == 1);
    }

    // Implement WcmPanelValidationInterface methods...
    /*
     * No validation errors are returned.
     */
    public Iterator getValidationErrors() {
        // Callers receive null, not an empty iterator.
        return null;
    }
    
    /**
     * Returns the form name. This must be unique on the page.
     */
    public String getFormName() {
        return formName;
    }

    /**
     * Sets the locale.
     */
    public void setLocale(Locale locale) {
        // This replaces the inherited locale used for messages and the response placeholder.
        this.locale = locale;
    }

}
