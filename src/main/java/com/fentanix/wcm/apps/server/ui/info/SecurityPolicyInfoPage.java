/*
 * Shows a security policy's properties once an object store has been chosen; until then it renders
 * a small form that only offers a link to pick a class. The link opens a class-selection popup
 * whose return URL is this page's SetClass event, so the popup's choice arrives in onSetClass.
 * onSetClass records the object store and class in the shared authoring state, and render checks
 * that same state to decide which view to draw. initialize must run before the other methods,
 * because it sets the data provider and the state they all read.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displayed information page providing a view on the properties related to a
 * security policy
 */
public class SecurityPolicyInfoPage extends WcmPropertiesInfoPage
{
    /*
     * Define const substitution strings.
     */
    private final static WcmString wsNoneSelected = new WcmString(
            "server.SecurityPolicyInfoPage.noneSelected",
            "[None selected]"); //$NON-NLS$

    /**
     * Label format used in render, where {0} is filled with the localized class label.
     */
    private final static WcmString wsClass = new WcmString(
            "server.SecurityPolicyInfoPage.class",
            "{0}:"); //$NON-NLS$

    private final static WcmString wsSelect = new WcmString(
            "server.SecurityPolicyInfoPage.select",
            "Select"); //$NON-NLS$

    /*
     * Define private members
     */
    private WcmAuthoringDataProvider adp;

    /**
     * Authoring state obtained from the data provider; while its objectStoreName is null, render
     * draws the selection form instead of the property view.
     */
    private WcmAuthoringState authorState;

    /**
     * Kept here because onStartPage compares it against 13 to decide whether to set the
     * class-selection XSL parameters.
     */
    private int type;

    /*
     * Class Methods
     */
    public SecurityPolicyInfoPage(int type) throws Exception
    {
        super(type);
        this.type = type;
    }

    public void initialize() throws Exception
    {
        this.controller = getController();
        // The provider must be looked up before the authoring state, because the state is fetched
        // from it; super.initialize is called only after both fields are set.
        this.adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider"); //$NON-NLS$
        this.authorState = WcmAuthoringState.getInstance(this.adp);
        super.initialize();
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        super.onStartPage(request, response);
        // Security policy object type
        if(type == 13)
        {
            // These parameters are set only after super.onStartPage has run, and only for type 13.
            setXSLParameter("lockSelectClassOS", false); //$NON-NLS$
            setXSLParameter("rootClassId", "{9C78F00D-E098-419A-AE10-5D854757EC79}"); //$NON-NLS$
            setXSLParameter("showSelectClassLink", "1"); //$NON-NLS$
        }
    }
    
    public void onSetClass(HttpServletRequest rqst,
                           HttpServletResponse resp) throws Exception
    {
        // The form submit is processed first, so it happens even when the request carries no class
        // id and the method returns early.
        onSubmit(rqst, resp);
        
        String os = WcmEncodingUtil.decodeLabel(rqst.getParameter("objectStoreName")); //$NON-NLS$
        String classId = rqst.getParameter("id"); //$NON-NLS$
        
        // A missing or empty id leaves the object store and class unchanged.
        if(classId == null || classId.length() == 0)
            return;

        // When switching to a different store, the cached properties under the old key are
        // cleared, along with OutputXML and classID. For example, store "OS1" with class "{A}"
        // clears "classProps" + "OS1" + "{A}". A null objectStoreName skips this step.
        if((authorState.objectStoreName != null) && !(authorState.objectStoreName.equals(os)))
        {
            adp.setClassProperty("classProps" + authorState.objectStoreName + authorState.classID, null, false); //$NON-NLS$
            adp.setWindowProperty("OutputXML", null, false); //$NON-NLS$
            
            authorState.classID = null;
        }

        authorState.objectStoreName = os;
        // The store is recorded before setSelectedClass runs, so the class is selected against the
        // new store.
        setSelectedClass(classId);
    }

        
    public void render(java.io.Writer writer) throws Exception
    { 
        if(!(authorState.objectStoreName == null))
        {
            super.render(writer);
            return;
        }
        
        String formName = getFormName();
        writer.write("<table cellSpacing='1' cellPadding='3' width='100%' border='0'>"); //$NON-NLS$
        writer.write("<form name='"); //$NON-NLS$
        writer.write(formName);
        writer.write("' id='"); //$NON-NLS$
        writer.write(formName);
        writer.write("' method='POST' action='"); //$NON-NLS$
        
        //  Render action
        String sURL = (String)getModuleProperty("action"); //$NON-NLS$
        // A null or empty "action" module property makes the form post back to the page's base
        // URL.
        if (sURL == null || sURL.equals(""))
            writer.write(getBaseUrl());
        else
            writer.write(sURL);
        writer.write("'>"); //$NON-NLS$
        
        writer.write(getEventFormFields());
        
    	// The popup returns to the encoded SetClass event URL, and parentFormId carries the form's
    	// name and id.
    	WcmURLBuilder urlBuilder = new WcmURLBuilder(getBasePath() + "/operations/SelectClass.jsp"); //$NON-NLS$
        	
        	urlBuilder.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("SetClass"))); //$NON-NLS$
        	urlBuilder.addParameter("rootClass", "{9C78F00D-E098-419A-AE10-5D854757EC79}"); //$NON-NLS$
        	urlBuilder.addParameter("parentFormId", formName);  //$NON-NLS$
        	
        	// The trailing "return false" keeps the href="#" anchor from navigating when it is
        	// clicked.
        	String url = "createNewWindow('" + urlBuilder.toString() + "', '_blank', 'no', 'no', 'yes', 'yes', " +  //$NON-NLS$
        				  " 700, 450, 'center', 'middle', 'yes'); return false;"; //$NON-NLS$
        	
        writer.write("<tr height=\"2\">"); //$NON-NLS$
        writer.write("<td align=\"left\" colspan=\"3\" class=\"wcmFormText\">"); //$NON-NLS$
        writer.write("<span class=\"wcmClassPathLabel\">");  //$NON-NLS$
        writer.write(wsClass.toString(locale, classLabel.getResource(locale)));
        writer.write("</span>"); //$NON-NLS$
        writer.write("<font class=\"wcmPathLinkEnd\">&nbsp;"); //$NON-NLS$
        writer.write(wsNoneSelected.toString(locale));
        writer.write("</font>&nbsp;&nbsp;"); //$NON-NLS$
        writer.write("<a href=\"#\" class=\"wcmFormLink\" onclick=\"" + url + "\">"); //$NON-NLS$ //$NON-NLS$
    	writer.write(wsSelect.toString(locale));
        writer.write("</a>"); //$NON-NLS$
        writer.write("</td>"); //$NON-NLS$
    	writer.write("</tr>"); //$NON-NLS$
        if(formName != null)
            writer.write("</form>"); //$NON-NLS$
        writer.write("</table>"); //$NON-NLS$
    }
    
    
}
