/*
 * Wraps a WcmSubscriptionPropertiesInfoPage as one step of a wizard sequence and forwards the
 * step's calls to it. The constructor builds the info page. initialize must run before the page is
 * used: it looks up the authoring data provider, fails with a WcmException when there is none, and
 * makes this page the info page's parent before the base initialization runs. Rendering, save,
 * cancel, finish, validation, completion and the form name all come from the wrapped page.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.info.WcmSubscriptionPropertiesInfoPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmSubscriptionPropertiesWizardPage extends WcmUiModule implements WcmSequencePanelInterface, 
                                                                                WcmPanelValidationInterface 
{
	/**
	 * Authoring data provider set by initialize. It stays null until then and is also used to get
	 * the shared authoring state.
	 */
	private WcmAuthoringDataProvider		dp = null;
	private WcmAuthoringState				state = null;
	private WcmSubscriptionPropertiesInfoPage	properties;
	
	private static final String sName = "WcmSubscriptionPropertiesWizardPage";
	
	
	public WcmSubscriptionPropertiesWizardPage() throws Exception
	{
		super();
		setName( sName );
		properties = new WcmSubscriptionPropertiesInfoPage();
	}
	
	
	public WcmSubscriptionPropertiesInfoPage getSubscriptionPropertiesInfoPage() throws Exception
	{
		return properties;
	}

	
	public void initialize() throws Exception
	{
		// The provider is looked up by its fully qualified class name. A null result stops
		// initialization at the check below.
		dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider"); // Get internal data provider
		if (dp == null)
		{
			throw new WcmException( getController().getClientLocale(),
									"server.WcmSubscriptionPropertiesWizardPage.NoDataProvider",
									"No data provider" );
		}
		
		state = WcmAuthoringState.getInstance(dp);
		// The parent is set before super.initialize, so the info page is already attached to this
		// module when base initialization runs.
		properties.setParent(this);
		super.initialize();
	}
	
	
	public void panelInit ( ) throws Exception 
	{
		// Forwards only when the info page implements the sequence interface. Otherwise the call
		// does nothing.
		if ( properties instanceof WcmSequencePanelInterface )
			((WcmSequencePanelInterface) properties).panelInit();
	}

	
	public void panelCancel ( HttpServletRequest request, 
							  HttpServletResponse response ) throws Exception
	{
		// Cancel discards the edits by resetting the info page. The request and response are not
		// used.
		properties.reset();
	}

	
	public void panelSave ( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		properties.panelSave(request,response);
	}

	
	public boolean panelValidate ( ) throws Exception 
	{
		// An info page without the validation interface counts as valid, so this returns true.
		if ( properties instanceof WcmPanelValidationInterface )
			return ((WcmPanelValidationInterface) properties).panelValidate();
		else
			return true;
	}
	
	
	public Iterator getValidationErrors ( ) 
	{
		return null;
	}
	
	
	/**
	 * Synchronized on this page, so two finishes on the same instance never overlap. Forwarding
	 * follows the same instanceof rule as panelInit.
	 */
	public synchronized void panelFinish( HttpServletRequest request, 
										  HttpServletResponse response ) throws Exception 
	{
		if ( properties instanceof WcmSequencePanelInterface )
			((WcmSequencePanelInterface) properties).panelFinish(request,response);
	}

	
	public void render ( Writer w ) throws Exception
	{    
		properties.render(w);
	}
		
	
	public boolean isFinished ( ) throws Exception 
	{
		return properties.isFinished();
	}
    
    
    public String getFormName()
    {
    	return properties.getFormName();
    }    

}
