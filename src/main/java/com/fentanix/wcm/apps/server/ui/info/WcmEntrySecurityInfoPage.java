package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.wizard.WcmEntrySecurityWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Security info page that takes the class permissions from the entry template.
 *
 * This extension of WcmSecurityInfoPage overrides the getClassPermissionXML method
 * for retrieving Entry Template Permissions in modes 19, 20 and 21.
 */
public class WcmEntrySecurityInfoPage extends WcmSecurityInfoPage
{
    /**
     * Constructor.
     * @param mode The mode of this page.
     *
     * @throws Exception for any exception
     */
    public WcmEntrySecurityInfoPage(int mode) throws Exception
    {
        super(mode);
    }

    /**
    * Queries the authoring data provider and state, then initializes the base page.
    *
    * @throws Exception for any exception
    */
    public void initialize() throws Exception
    {
        // adp and authorState are set before super.initialize(); getClassPermissionXML
        // dereferences both without a null check.
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        authorState = WcmAuthoringState.getInstance(adp);
        super.initialize();
    }

    /** Authoring data provider */
    private WcmAuthoringDataProvider adp;

    /** Authoring State of the WCM object this module was launched for */
    private WcmAuthoringState authorState;

    /**
    * Return the document for the entry templates permission xml.
    *
    * @param fQueryClass whether to rebuild the permissions instead of returning the cached copy
    * @return <code>Document</code> for the current classes permission xml
    * @throws Exception for any exception
    */
    protected Document getClassPermissionXML(boolean fQueryClass) throws Exception
    {
        Document docPermissions = null;
        // Only modes 19, 20 and 21 take permissions from the entry template; every other mode
        // returns the base class result unchanged.
        switch ( mode )
        {
            case 19:
            case 20:
            case 21:
                // A null originalClassID counts as an unchanged class. The IDs are compared
                // ignoring case.
                if ( authorState.originalClassID != null && !authorState.originalClassID.equalsIgnoreCase( authorState.classID ) )
                {
                    // The class differs from the original class,
                    // so drop to base class behavior
                    docPermissions = super.getClassPermissionXML( fQueryClass );
                }
                else if ( fQueryClass )
                {
                    // Use the permissions of the entry template,
                    // normalized for the wizard if shown in a wizard page
                    WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
                    // The "_entryTemplate" window property is cast and used without a null check,
                    // so it has to be present when these modes query.
                    NodeList list = entryTemplate.getPermissions();
                    if ( list != null && list.getLength() > 0 )
                    {
                        if ( getParent() instanceof WcmEntrySecurityWizardPage )
                            docPermissions = WcmAuthoringUtil.getPermissionsNormalized(adp, entryTemplate);
                        else
                            docPermissions = entryTemplate.getPermissionsNormalized();
                        // The cache key is "objPerms" + object store name + class ID, e.g. "OS1"
                        // and "{A1}" give "objPermsOS1{A1}". The non-query branch reads the same
                        // key, so both must build it the same way.
                        adp.setWindowProperty( "objPerms" + authorState.objectStoreName + authorState.classID,
                                            docPermissions, false );
                    }
                    else
                    {
                        // The entry template has no permissions set
                        // Get the id of the template's security policy
                        String securityTemplateId = entryTemplate.getSecurityPolicyId();
                        // The "securityPolicyId.intialized" marker limits this shortcut to the
                        // first query in a page visit. Later queries use the base class; reset()
                        // clears the marker.
                        if ( securityTemplateId != null && getWindowProperty("securityPolicyId.intialized")==null)
                        {
                            String myID = (String)authorState.getValue("securityPolicyID");
                            // When the object's own security policy equals the template's
                            // (ignoring case), an empty permission document is cached in place of
                            // class permissions.
                            if ( myID != null && myID.equalsIgnoreCase(securityTemplateId) )
                            {
                                docPermissions = WcmAuthoringUtil.createEmptyDocumentPermissionXML();
                                adp.setWindowProperty( "objPerms" + authorState.objectStoreName + authorState.classID,
                                                    docPermissions, false );
                                setWindowProperty("securityPolicyId.intialized", "securityPolicyId.intialized", false);
                            }
                            else
                                docPermissions = super.getClassPermissionXML( fQueryClass );
                        }
                        else
                            docPermissions = super.getClassPermissionXML( fQueryClass );
                    }
                }
                else
                {
                    // The reference to the permission xml document is cached in an authoring dataprovider window property
                    docPermissions = (Document)adp.getWindowProperty( "objPerms" + authorState.objectStoreName + authorState.classID );
                }
                break;
            default :
                docPermissions = super.getClassPermissionXML( fQueryClass );
        }
        return docPermissions;
    }

    /**
    * Reset for next page visit.
    *
    * @throws Exception for any exception.
    */
    public void reset() throws Exception
    {
        super.reset();
        // Clearing the marker after the base reset lets the next visit apply the security-policy
        // shortcut again.
        setWindowProperty( "securityPolicyId.intialized", null, false );
    }

}
