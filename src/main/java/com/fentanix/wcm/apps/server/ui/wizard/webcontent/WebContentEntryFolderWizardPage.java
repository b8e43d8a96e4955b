package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import java.io.Writer;

/**
 * This wizard page is intended to allow a user to specify a container
 * taxonomy folder to act as the root of a website. It consists of a
 * site navigation module and a list view for site entry contents.
 * This class is used to render the 'Select Folder/Website' page for
 * an IBM FileNet Web Content object entry template.
 * 
 */
public class WebContentEntryFolderWizardPage extends
    WebContentEntryDesignerFolderWizardPage 
{   
    /**
     * Creates a new <CODE>WebContentEntryFolderWizardPage</CODE>
     * object.
     * 
     * @param nMode The mode that determines whether the template is
     *        added, modified, or deleted.
     * @param wcmType String describing the content that this entry
     *        object supports. "section" and "convertforwebsection"
     *        select section navigation, "convertforwebtext" selects
     *        text navigation, any other value selects the default
     *        navigation.
     * @throws Exception If any error occurs.
     */
    public WebContentEntryFolderWizardPage(int nMode, String wcmType)
        throws Exception
    {        
        super(nMode, wcmType);
    }
    
    /**
     * Renders HTML code that specifies the 'Select Folder/Website'
     * page for the Web Content entry template type.
     * 
     * @param writer The writer to use for rendering the HTML.
     * @throws Exception If any error occurs.
     */
    public void render(Writer writer)
        throws Exception
    {   
        // Render the site navigation module
        this.siteNavigation.render(writer);
        
        // Show contents list view if the contents link is enabled.
        if (siteNavigation.getShowContentsLink()) {
            listView.render(writer);
        }
    }
    
    /**
     * Sets up the WCM toolkit state for the wizard page.
     * 
     * @throws Exception If any error occurs.
     */
    public void initialize()
        throws Exception
    {
        // Call parent class initialize
        super.initialize();
        
        // Locks the site only after super.initialize has named and parented siteNavigation, so the
        // user cannot switch sites on this page.
        this.siteNavigation.setLockSite(true);
    }
    
    /**
     * This function returns the Finished flag of this control. The
     * wizard page is considered to be finished if a site has been
     * selected.
     * 
     * @return <CODE>true</CODE> if a site was selected,
     *         <CODE>false</CODE> if not.
     * @throws Exception If any error occurs.
     */
    public boolean isFinished() throws Exception
    {
        if (this.siteNavigation.isSiteSelected()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Gets the HTML form name tag associated with this wizard page.
     * 
     * @return Always returns <CODE>null</CODE>.
     */
    public String getFormName()
    {
        // Null because render writes no form element.
        return null;
    }
}
