/*
 * Lets a user edit the users and groups listed in one named workflow group of an eProcess step
 * element. initialize gets the eProcess data provider and the step element document. It reuses or
 * creates a deep-copy working document, stored as a module property keyed by the group name, and
 * configures the XSL module that renders the page. onSearch fills searchResult through the grantee
 * utility. onAdd, onAddAll and onRemove change only the working document. onAccept copies its
 * participants back into the step element document and records whether anything changed. onClose,
 * onExit and onBannerClose drop the working copy without writing back. Every handler depends on
 * the provider, documents and granteeUtil that initialize sets, so initialize must run first.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.EProcessGranteeUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * Works with the WcmGroupSelect.xsl stylesheet to let the user specify
 * a list of eProcess users and/or groups.
 *
 * @see WcmEProcessDataProvider
 */
public class WcmGroupSelect extends GranteeSelect
{
    /**
     * Used both as the module name and as the prefix of every resource key, so keys read
     * "server.WcmGroupSelect.<suffix>".
     */
    private static final String name = "WcmGroupSelect";
    /**
     * Passed to the stylesheet and to getFormSubmitUrl, so the Accept, Continue, Close and Exit
     * links submit the same form.
     */
    private static final String formName = "GroupSelect";

    private static final WcmString wsTitle = new WcmString(
        "server."+name+".Title","Modify Participants");

    /**
     * The {0} and {1} placeholders wrap the word that becomes the link; addCommandButton picks
     * this text when returnURL is set and the Accept text otherwise.
     */
    private static final WcmString wsContinueText = new WcmString(
        "server."+name+".ContinueText","To save your changes, click {0}Continue{1}");

    private static final WcmString wsAcceptText = new WcmString(
        "server."+name+".AcceptText","To save your changes, click {0}Accept{1}");
  
    /**
     * addExitButton shows this text when returnURL is set and the Close text otherwise.
     */
    private static final WcmString wsExitText = new WcmString(
        "server."+name+".ExitText","To exit Modify Group, click {0}Exit{1}");

    private static final WcmString wsCloseText = new WcmString(
        "server."+name+".CloseText","To close Modify Participants, click {0}Close{1}");
  
    /**
     * Passed to setPath together with the group name as the path label.
     */
    private static final WcmString wsChoices = new WcmString(
        "server."+name+ ".Choices","Choices for");

    /**
     * Set in initialize, which throws if it is missing, so the event handlers can dereference it
     * without a null check.
     */
    private WcmEProcessDataProvider eProcessDataProvider = null;        
    private WcmStepElementState stepElementState = null;        
    /**
     * Created and registered at the end of initialize; getRealmList, onSearch and its cleanup
     * calls all go through it.
     */
    private EProcessGranteeUtil granteeUtil;        
    private WcmXSLModule xslModule = null;
    private String groupName;
    private String returnUrl;
    private Integer participantType;
    /**
     * Step element document that onAccept writes the final participant list into; when it is null,
     * onStartPage renders an empty eProcessRtXML root instead.
     */
    private Document xmlDoc = null;
    /**
     * Deep copy of xmlDoc, kept as a module property under groupName; add and remove events edit
     * only this copy until onAccept.
     */
    private Document workDoc = null;
    /**
     * Stays -1 until a search with a non-blank pattern sets it to 0; the stylesheet receives it
     * only while searchResult is non-null.
     */
    private int selectedIndex = -1; 
                
    /**
     * Default constructor sets the module name. 
     * @throws Exception
     */
    public WcmGroupSelect() throws Exception
    {
        setName(name);
    }

    /**
     * Extends setup to find the process data provider and 
     * structure the output.
     * @throws Exception
     */
    public void initialize() throws Exception 
    {
        // Looked up by fully qualified class name and cast, so a provider registered under that
        // name must be this type.
        eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider(
            "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        if ( eProcessDataProvider == null )
        {
            throw new WcmException(getController().getClientLocale(),
                "server."+name+".dataProviderUndefined",
                "WcmEProcessDataProvider undefined: {0}",getName());
        }

        // Shared state object for the provider; onAccept reports the "Groups.modified" flag
        // through it.
        stepElementState = WcmStepElementState.getGlobalInstance(
            eProcessDataProvider); 

        xmlDoc = (Document)eProcessDataProvider.getStepElement(false);

        WcmController theController = getController();

        // Subscribing here is what makes onBannerClose run when the banner is closed.
        subscribeGlobalEvent( "BannerClose" );

        // The decoded group name is both the group identifier passed to every provider call and
        // the module property key for the working copy.
        groupName = WcmEncodingUtil.decodeLabel(
            theController.getPageParameter("groupName"));
        // Kept raw; onClose only redirects to it after isLocalUrl accepts it.
        returnUrl = theController.getPageParameter("returnUrl");

        // ================================================================
        // Setup the XSL
        // ================================================================

        xslModule = new WcmXSLModule();
        // Registered as a child before configuration; addSelectModule later hands this same
        // instance out as the select module.
        addChild(xslModule);
        xslModule.setXSL("select"+File.separator+"WcmGroupSelect.xsl");
        xslModule.setXSLParameter("baseUrl",getPageUrl(null,null));
        xslModule.setXSLParameter("eventUrl",getEventUrl());
        xslModule.setXSLParameter("eventTarget",getName());
        xslModule.setXSLParameter("returnUrl",returnUrl);
        xslModule.setXSLParameter("groupName",groupName);
        xslModule.setXSLParameter("formName",formName);

        // setup working document
        workDoc = (Document)getModuleProperty(groupName);
        if ( workDoc == null && xmlDoc != null )
        {
            // A deep clone keeps edits away from xmlDoc until onAccept; if xmlDoc is null and
            // nothing is stored, workDoc stays null.
            workDoc = (Document)xmlDoc.cloneNode(true);
            setModuleProperty(groupName,workDoc);
        }  
        xslModule.setXSLParameter("workingDocument",workDoc);

        participantType = (Integer)getClassProperty("participantType");
        // Defaults to 0 and is stored back, so the lookup is only filled once while the property
        // lasts.
        if (participantType == null )
        {
            participantType = new Integer(0);
            setClassProperty("participantType",participantType); 
        }
        xslModule.setXSLParameter("participantType",participantType.toString());
        
        setPath(groupName,wsChoices);

        String title = WcmEncodingUtil.encodeLabel(
            getController().getPageParameter("title"));
        // A title page parameter replaces the default title; the "{0}" pattern shows the encoded
        // title text unchanged.
        if ( title != null )
        {
            setOperationTitle( 
            new WcmString(locale,
                "server."+name+ ".PageTitle","{0}",title),true);
        }
        else
        {
            setOperationTitle(wsTitle,true);
        }

        // Runs after xslModule exists, because addSelectModule returns that field.
        super.initialize();

        // Built with the same data provider and registered with the controller under the name
        // "granteeUtil".
        granteeUtil = new EProcessGranteeUtil();
        granteeUtil.setName("granteeUtil");
        granteeUtil.addDataProvider(eProcessDataProvider);
        controller.registerModule(granteeUtil); 
    }  
    
    /**
     * Extends onStartPage to display search results and
     * configure the banner.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onStartPage(HttpServletRequest request, 
        HttpServletResponse response)
        throws Exception
    {
        // The superclass runs first; the XML and search parameters below are then layered onto the
        // XSL module.
        super.onStartPage(request,response);
        
        if ( xmlDoc != null )
        {            
            xslModule.setXML(xmlDoc);

            if (searchResult != null)
            {
                xslModule.setXSLParameter("choicesValues", searchResult);
                xslModule.setXSLParameter("maxResults", maxResults);
              
                NodeList granteeNodeList = null;
                // Case-insensitive match against the user type code; any other grantee type is
                // read as a group list.
                if (granteeType.equalsIgnoreCase(
                    String.valueOf(BaseObject.TYPE_USER)))
                {
                    granteeNodeList = searchResult.getElementsByTagName("user");
                }
                else
                {
                    granteeNodeList = searchResult.getElementsByTagName("group");
                }

                // Searches request getMaxResult()+1 entries, so this count can exceed the
                // configured limit by one.
                int totalCount = granteeNodeList.getLength();
                xslModule.setXSLParameter("totalCount", totalCount);
                xslModule.setXSLParameter("selectedIndex", selectedIndex);
            }
        }
        else
        {
            // Minimal root document so the stylesheet still has XML to transform when there is no
            // step element.
            xslModule.setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                "<eProcessRtXML></eProcessRtXML>");
        }
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true,false,false,false,true);      
    }

    /**
     * Fetches the list of security domains.
     * @return
     * @throws Exception
     */
    protected Document getRealmList() throws Exception
    {
        // Security domains come from the grantee utility rather than the superclass.
        return granteeUtil.fetchSecurityDomains(false);
    }

    /**
     * Extends getDomainName to store the domain name.
     * @return
     * @throws Exception
     */
    protected String getDomainName() throws Exception
    {
        // The cached domain name defaults to "", and only an empty value triggers a lookup.
        String domain = (String)getModuleProperty("domainName","");
        if ( domain.length() == 0 )
        {
            // domainId is stored before super.getDomainName runs and the resolved name is cached.
            // With no default domain, "" is returned and the lookup is retried on the next call.
            String domainId = eProcessDataProvider.getDefaultSecurityDomain();
            if ( domainId != null )
            {
                setModuleProperty("domainId",domainId);
                domain = super.getDomainName();
                setModuleProperty("domainName",domain);
            }
        }
        return domain;
    }

    /**
     * Always have a default type since users and groups can be selected.
     * @return
     */
    protected int getDefaultType()
    {
        // Search mode 1 selects groups; every other mode falls back to users.
        int searchMode = getSearchMode();
        if ( searchMode == 1 )
            return BaseObject.TYPE_GROUP;
        return BaseObject.TYPE_USER;
    }

    /**
     * Used to build URLs.
     * @return
     */
    public String getFormName()
    {
        return formName;
    }

    /**
     * Extends onSearch to do the actual work.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSearch(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        // All three search inputs come from the submitted form on every search.
        granteeType = request.getParameter("granteeType");
        searchType = request.getParameter("SearchType");
        searchPattern = request.getParameter("SearchPattern");

        // Previous results and utility state are cleared first, so a blank pattern leaves
        // searchResult null.
        searchResult = null;
        granteeUtil.cleanup();

        if (searchPattern != null && searchPattern.trim().length() > 0)
        {
            // Only leading spaces are stripped; for example, "  smith " becomes "smith " with the
            // trailing space kept.
            while (searchPattern.startsWith(" "))
            {
                searchPattern = searchPattern.substring(1);
            }

            // SearchType must be numeric, or parseInt throws NumberFormatException.
            int type = Integer.parseInt(searchType);
            switch(type)
            {   case 2 : type = 2 ; break;
                case 3 : type = 3 ; break;
                case 4 : type = 4 ; break;
            }
            // The domain chosen on the form becomes the module's domainId and is also used for the
            // search.
            String domainId = request.getParameter("domain"); 
            setModuleProperty("domainId",domainId);

            if (granteeType.equals(
                String.valueOf(BaseObject.TYPE_USER)))
            {
                // One entry more than the limit is requested, which is what lets totalCount in
                // onStartPage go past it.
                searchResult = granteeUtil.findUsers(domainId,
                    searchPattern, type,getMaxResult()+1);
            }
            else
            {
                searchResult = granteeUtil.findGroups(domainId,
                    searchPattern, type, getMaxResult()+1);
            }
            // Each new search resets the selection to the first result.
            selectedIndex = 0;
        }
        else
        {
            // The inherited flag records that nothing was searched; searchResult stays null.
            patternNotSpecified = true;
        }

        // Stored even when no search ran, so a blank pattern also overwrites the stored result
        // with null.
        setModuleProperty("granteeType",granteeType);
        setModuleProperty("searchResult",searchResult);
        setModuleProperty("searchType",searchType);
        setModuleProperty("searchPattern",searchPattern);
    }

    /**
     * Same as onAccept.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onContinue(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        // Continue and Accept commit the same way; only the link text differs.
        onAccept(request,response);
    }

    /**
     * Commit changes to the step element data and close.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onAccept(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        // Participants are read from the working copy and written into the step element document.
        // The provider's return value says whether the group changed.
        ParticipantRef[] newValues = eProcessDataProvider.getParticipants(
            workDoc, groupName);
        boolean modified = eProcessDataProvider.setWorkflowGroupValues(
            xmlDoc, groupName, newValues);

        stepElementState.setValue("Groups.modified", new Boolean(modified));
        // Dropping the working copy makes the next initialize for this group clone afresh from
        // xmlDoc.
        setModuleProperty(groupName,null);
        cleanup();

        String targetUrl = controller.getPageParameterString("targetUrl");

        // With a targetUrl, the window is redirected to WcmCloseWindow.jsp carrying an encoded
        // refresh URL for the target page. Otherwise the window is simply closed.
        if ( targetUrl != null && targetUrl.length() > 0 )
        {
            String eventTarget = controller.getPageParameterString(
                "selectEventTarget");
            String eventName = controller.getPageParameterString("selectEventName");

            WcmURLBuilder refreshUrl = new WcmURLBuilder(
                getPageUrl(targetUrl,null));
            // The event parameters are added only when both are present, so a lone target or name
            // is ignored.
            if ( eventTarget != null && eventName != null )
            {
                refreshUrl.addParameter("eventTarget",eventTarget);
                refreshUrl.addParameter("eventName",eventName);
            }
            WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(
                getController().getWindowId(),
                getBasePath()+"/WcmCloseWindow.jsp" ));
            url.addParameter("refreshUrl",WcmEncodingUtil.encodeURL(
                refreshUrl.toString()));
            controller.sendRedirect( url.toString() );
        }
        else
        {
            controller.closeWindow();
        }
    }

    /**
     * Same as onClose.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onExit(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        onClose(request,response);
    }

    /**
     * Cleans up and closes the window.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onClose(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        // The working copy is discarded without writing back, so unaccepted edits are lost.
        setModuleProperty(groupName,null);
        cleanup();

        // A missing or non-local returnUrl closes the window instead of redirecting.
        if (returnUrl == null || !isLocalUrl(returnUrl, request))
        {
            getController().closeWindow(response);
        }
        else
        {
            getController().sendRedirect(returnUrl);
        }
    }

    /**
     * Checks that a URL is relative or points to the host of the request.
     * @param url
     * @param request
     * @return
     */
    private static boolean isLocalUrl(String url, HttpServletRequest request)
    {
        try
        {
            // Surrounding whitespace is trimmed before parsing, and a parse failure counts as not
            // local.
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            // "/wcm/page" has no scheme and no authority, so it passes. "//other/x" has an
            // authority and falls through to the host check.
            if ( scheme == null && uri.getRawAuthority() == null )
                return true;
            // Any scheme other than http or https, such as "mailto:", is rejected outright.
            if ( scheme != null && !"http".equalsIgnoreCase(scheme)
                && !"https".equalsIgnoreCase(scheme) )
                return false;
            String host = uri.getHost();
            // The host must equal the request's server name, ignoring case; the port is not
            // compared.
            return host != null && request != null
                && host.equalsIgnoreCase(request.getServerName());
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    /**
     * Close the page when the banner is closed.
     * @param e
     * @throws Exception
     */
    public void onBannerClose(GlobalEvent e) throws Exception
    {
        // Closes through the normal path, then deactivates this module.
        onClose(e.request,e.response);
        setActive(false);
    }

    /**
     * Add all of the search results to the group.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onAddAll(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        // Nothing happens until a search has produced results.
        if (searchResult != null)
        {
            NodeList granteeNodeList = null;
            if (granteeType.equalsIgnoreCase(String.valueOf
                (BaseObject.TYPE_USER)))
            {
                granteeNodeList = searchResult.getElementsByTagName("user");
                
            }
            else
            {
                granteeNodeList = searchResult.getElementsByTagName("group");
            }
            String domainId = request.getParameter("domain");

            for (int i=0; i < granteeNodeList.getLength(); i++)
            {
                Element granteeElement
                    = (Element) granteeNodeList.item(i);
                String distinguishedName = WcmXMLUtil.getChildElementText(
                    granteeElement,"name");

                // Participants are re-read on every pass, so entries added earlier in this loop
                // also count as existing.
                ParticipantRef[] currentParticipants = 
                    eProcessDataProvider.getParticipants(
                    workDoc,groupName);
                boolean alreadyExists = false;
                if ( currentParticipants != null )
                {
                    for (int j = 0 ; j < currentParticipants.length; j++)
                    {
                        if ( currentParticipants[j] != null )
                        {
                            String name = currentParticipants[j].distinguishedName;
                            // Duplicates are detected by exact match on the "name" child text,
                            // compared with distinguishedName.
                            if ( name != null && name.equals(distinguishedName) )
                            {
                                alreadyExists = true;
                                break;
                            }
                        }
                    }
                }
                
                if( !alreadyExists )
                {
                    ParticipantRef[] values = new ParticipantRef[1];
                    ParticipantRef particapantRef = new ParticipantRef();

                    String shortName = WcmXMLUtil.getChildElementText(
                        granteeElement,"shortname");
                    String displayName = WcmXMLUtil.getChildElementText(
                        granteeElement,"dispname");
                    String id = WcmXMLUtil.getChildElementText(
                        granteeElement,"id");

                    particapantRef.shortName = shortName;
                    particapantRef.distinguishedName = distinguishedName;
                    particapantRef.displayName = displayName;
                    particapantRef.id = id;
                    particapantRef.domainName = domainId;
                    // Any grantee type other than the user code marks the entry as a group.
                    particapantRef.isGroup = (Integer.parseInt(granteeType) == 
                        BaseObject.TYPE_USER?false:true);
                    values[0] = particapantRef;
                    // Each new participant is added to the working copy one at a time as a
                    // one-element array.
                    eProcessDataProvider.addWorkflowGroupValues(
                        workDoc, groupName, values);
                }
            }  
        }
    }

    /**
     * Adds the selected search results to the list.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onAdd(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        // The submitted values are indexes into getGrantees(), so each must parse as an int within
        // that list's range.
        String[] choices = request.getParameterValues("AvailableParticipants");
        if ( choices == null )
            return;

        // Read once before the loop, so the duplicate check compares against the participants
        // present before this request.
        ParticipantRef[] currentParticipants = eProcessDataProvider.getParticipants(
            workDoc,groupName);
        NodeList granteeNodeList = getGrantees();
        // Every added entry takes its domain name from the form's current domain selection.
        String domainId = request.getParameter("domain");

        for (int i = 0; i < choices.length; i++)
        {
            boolean alreadyExists = false;
            Element granteeNode = (Element)
                granteeNodeList.item(Integer.parseInt(choices[i]));
            String distinguishedName = WcmXMLUtil.getChildElementText(
                granteeNode, "name");

            if ( currentParticipants != null )
            {
                for (int j = 0 ; j < currentParticipants.length; j++)
                {
                    if ( currentParticipants[j] != null )
                    {
                        String name = currentParticipants[j].distinguishedName;
                        if ( currentParticipants[j] != null && name != null && 
                            name.equals(distinguishedName) )
                        {
                            alreadyExists = true;
                            break;
                        }
                    }
                }
            }

            if (!alreadyExists)
            {
                ParticipantRef[] values = new ParticipantRef[1];
                ParticipantRef particapantRef = new ParticipantRef();

                String shortName = WcmXMLUtil.getChildElementText(
                    granteeNode,"shortname");
                String displayName = WcmXMLUtil.getChildElementText(
                    granteeNode,"dispname");
                String id = WcmXMLUtil.getChildElementText(granteeNode,"id");

                particapantRef.shortName = shortName;
                particapantRef.distinguishedName =  distinguishedName;
                particapantRef.displayName = displayName;
                particapantRef.id = id;
                particapantRef.domainName = domainId;
                particapantRef.isGroup = (Integer.parseInt(granteeType) == 
                    BaseObject.TYPE_USER?false:true);
                values[0] = particapantRef;
                eProcessDataProvider.addWorkflowGroupValues(workDoc, groupName, values);
            }
        }
    }

    /**
     * Removes the selected entries from a list.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onRemove(HttpServletRequest request,HttpServletResponse response)
        throws Exception
    {
        // No selection leaves the working copy untouched; otherwise the submitted values go
        // straight to deleteParameterValues.
        String[] chosen = request.getParameterValues("SelectedParticipants");
        if ( chosen == null )
            return;
        eProcessDataProvider.deleteParameterValues(workDoc,groupName,chosen);
    }

    /**
     * Uses the XSL module as the select module.
     * @throws Exception
     */
    protected void addSelectModule() throws Exception
    {
        selectModule = xslModule;
    }

    /**
     * Extend addExitButton to display either "close" or "exit".
     * @throws Exception
     */
    protected void addExitButton() throws Exception
    {
        // Tests the inherited returnURL, not the returnUrl field set in initialize.
        if ( returnURL == null )
        {
            textLinksBarModule.addItem(wsCloseText,
                getFormSubmitUrl(getFormName(),"Close",null));
        }
        else {
            // The Exit link submits the form's Exit event, which onExit routes to onClose.
            textLinksBarModule.addItem(wsExitText,
                getFormSubmitUrl(getFormName(),"Exit",null));
        }
    }

    /**
     * Extend addCommandButton to display either "accept" or "continue".
     * @throws Exception
     */
    protected void addCommandButton() throws Exception
    {
        // Like addExitButton, this tests the inherited returnURL field.
        if ( returnURL == null )
        {
            textLinksBarModule.addItem(wsAcceptText,
                getFormSubmitUrl(getFormName(),"Accept",null));
        }
        else
        {
            // The Continue link submits the form's Continue event, which onContinue routes to
            // onAccept.
            textLinksBarModule.addItem(wsContinueText,
                getFormSubmitUrl(getFormName(),"Continue",null));
        }
    }
}
