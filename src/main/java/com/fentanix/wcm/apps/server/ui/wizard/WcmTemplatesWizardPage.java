/*
 * Wraps a WcmTemplatesInfoPage, built for the template type passed to the constructor, as one step
 * of a wizard sequence and forwards the step's calls to it. initialize must run first: it looks up
 * the authoring data provider, throws a WcmException when there is none, and sets this page as the
 * templates page's parent before base initialization. Rendering, save, cancel, finish, validation,
 * completion and the form name all come from the wrapped templates page.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.info.WcmTemplatesInfoPage;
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

/**
 * Templates wizard page to customize templates of the given type.  
**/
public class WcmTemplatesWizardPage extends WcmUiModule implements WcmSequencePanelInterface,
                                                                             WcmPanelValidationInterface 
{
	private WcmAuthoringDataProvider		dp = null;
	private WcmAuthoringState				state = null;
	private WcmTemplatesInfoPage			templates;
	private static final String sName = "WcmTemplatesWizardPage";
	/**
	 * The template type given to the constructor. The same value is passed to the templates page.
	 */
	private int		nType = 0;
	
	public WcmTemplatesWizardPage( int type )  throws Exception
	{
		super();
		setName( sName );
		this.nType = type;
		templates = new WcmTemplatesInfoPage(type);
	}
	
	public WcmTemplatesInfoPage getTemplatesInfoPage() throws Exception
	{
		return templates;
	}
	
	
	public void initialize() throws Exception
	{
		// The provider is looked up by its fully qualified class name. A null result is reported
		// just below.
		dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider"); // Get internal data provider
		if (dp == null)
		{
			throw new WcmException( getController().getClientLocale(),
									"server.WcmTemplatesWizardPage.NoDataProvider",
									"No data provider" );
		}
		
		state = WcmAuthoringState.getInstance(dp);
		// The parent is attached before super.initialize, so base initialization sees the
		// templates page already linked to this module.
		templates.setParent(this);
		super.initialize();
	}
	
	
	public void panelInit ( ) throws Exception 
	{
		// Forwards only when the templates page implements the sequence interface. Otherwise the
		// call does nothing.
		if ( templates instanceof WcmSequencePanelInterface )
			((WcmSequencePanelInterface) templates).panelInit();
	}

	
	public void panelCancel ( HttpServletRequest request, 
							  HttpServletResponse response ) throws Exception
	{
		// Cancel resets the templates page to discard edits. The request and response are ignored.
		templates.reset();
	}

	
	public void panelSave ( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		templates.panelSave(request,response);
	}

	
	public boolean panelValidate ( ) throws Exception 
	{
		// A templates page without the validation interface is treated as valid, so this returns
		// true.
		if ( templates instanceof WcmPanelValidationInterface )
			return ((WcmPanelValidationInterface) templates).panelValidate();
		else
			return true;
	}
	
	
	public Iterator getValidationErrors ( ) 
	{
		return null;
	}
	
	
	/**
	 * Synchronized on this page instance, so concurrent finishes on it run one at a time.
	 * Forwarding follows the same instanceof rule as panelInit.
	 */
	public synchronized void panelFinish( HttpServletRequest request, 
										  HttpServletResponse response ) throws Exception 
	{
		if ( templates instanceof WcmSequencePanelInterface )
			((WcmSequencePanelInterface) templates).panelFinish(request,response);
	}

	
	public void render ( Writer w ) throws Exception
	{    
		templates.render(w);
	}
		
	
	public boolean isFinished ( ) throws Exception 
	{
		// Completion is decided entirely by the templates page.
		return templates.isFinished();
	}
    
    
    public String getFormName()
    {
    	return templates.getFormName();
    }
}
