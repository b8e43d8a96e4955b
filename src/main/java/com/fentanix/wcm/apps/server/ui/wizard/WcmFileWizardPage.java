package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.list.BrowseListView;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is very similar to a Folder Selection wizard.
 * It lets the user browse the folders of the object store and,
 * optionally, show the contents of the current folder.
 * When completed, it copies the object to another folder.
**/
public class WcmFileWizardPage extends WcmUiModule implements WcmSequencePanelInterface,WcmViewPanelInterface
{
	//These variables are both shared and simply pointers to other objects:
	private WcmNavigationDataProvider ndp;
	private WcmAuthoringDataProvider adp;

	//Sub objects -these are used to display this module:
	private WcmSpecialFolderNavigation folderNavigation = new WcmSpecialFolderNavigation();
	private WcmSpecialFolderContents folderContents = new WcmSpecialFolderContents();
	protected WcmNavigationState state;
	private String sEventURL;
	private WcmController controller;
	private WcmAuthoringState authState;
	private boolean bShowContents;

	public WcmFileWizardPage()
	{
	}

	public void render(Writer w)
		throws Exception
	{
		folderNavigation.render(w);
		w.write("<br>\n");
		folderContents.render(w);
	}

	public void initialize() throws Exception
	{
		controller = getController();
		sEventURL = getEventUrl();
		ndp = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class.getName());
		adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
		// The authoring state is built from the authoring provider and the controller, so both
		// must be fetched before this line.
		authState = WcmAuthoringState.getInstance(adp, controller);
		state = WcmNavigationState.getInstance(ndp);
		addChild(folderNavigation,"folderNavigation");
		addChild(folderContents,"folderContents");
		// The toggle lives in a module property, so it carries across requests. It starts hidden
		// when never set.
		bShowContents = ((Boolean)getModuleProperty("showContents", Boolean.FALSE)).booleanValue();
	}

	public void onToggleContents(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		String sShowContents = request.getParameter("show");
		// Boolean.valueOf gives true only for "true", in any case, so a missing or other value
		// hides the contents.
		bShowContents =  Boolean.valueOf(sShowContents).booleanValue();
		setModuleProperty("showContents", new Boolean(bShowContents));
	}
	
	//Inner class: an implementation of the BrowseListView sub class:
	public class WcmSpecialFolderContents extends BrowseListView
	{
		public void initialize()
			throws Exception
		{
			super.initialize();
		}

		public void onStartPage(HttpServletRequest request, HttpServletResponse response)
			throws Exception
		{
			// The list loads its page only while shown, but the info-link and multi-action
			// settings below are applied either way.
			if (bShowContents)
			{
				super.onStartPage(request, response);
			}
			setInfoLinkMode(false);
			setShowMultiActions(false);
		}
		
		public void render(Writer w)
			throws Exception
		{
			if (bShowContents)
			{
				super.render(w);
				w.write("<br>\n");
			}
		}
	}
	
	//Inner class:
	public class WcmSpecialFolderNavigation extends BrowseNavigation
	{
		public void initialize()
			throws Exception
		{
			// A request that opens this page afresh drops the old root before the base
			// initializes, so setRoot below starts clean.
			if(getController().peekNewPageParameters())
			{
				clearRoot();
			}			
			super.initialize();
			setShowOnlyFolders(true);
			//don't render path links - some of them will be clickable - 
			//and we have to be careful not to navigate away from this page:
			setRenderPathLinks(false);
			//root the navigation at the object store of the authoring state
			setRoot(authState.objectStoreName, null, 4, null);
		}

		public void onStartPage(HttpServletRequest request, HttpServletResponse response)
			throws Exception
		{
			super.onStartPage(request, response);

			String sParam;
			if (bShowContents)
				sParam = "false";
			else
				sParam = "true";

			WcmString wsLabel;
			if (bShowContents)
				wsLabel = WcmCommandString.HIDE_CONTENTS;
			else
				wsLabel = WcmCommandString.SHOW_CONTENTS;

			String sShowOrHide;
			if (bShowContents)
				sShowOrHide = "Hide";
			else
				sShowOrHide = "Show";

			// The link asks for the opposite of the current state. While contents are shown it
			// sends show=false with the Hide label and the HideContents16.gif icon.
			String sShowContentsURL = sEventURL + "&eventName=ToggleContents" + "&show=" + sParam;


			anchors.addAnchor(sShowContentsURL, wsLabel, "images/action/" + sShowOrHide + "Contents16.gif");
		}
	}

	//implementation of the WcmSequencePanelInterface

	/**
	 * Initalize this panel.
	**/
	public void panelInit()
		throws Exception
	{
	}

	/**
	 * The wizard is completed.
	**/
	public void panelFinish(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// Uses the object store, object ID and type held in the authoring state, and the ID
		// selected in the navigation state.
		adp.doCopyToAnotherFolder(authState.objectStoreName, state.selectedID, authState.selectedID, authState.objectType);
	}
	/**
	 * The wizard has *not* been completed.
	**/
	public void panelSave(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
	}
	/**
	 * The wizard has not been completed.
	**/
	public void panelCancel(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
	}
	/**
	 * Should we continue to the next page?
	**/
	public boolean isFinished()
		throws Exception
	{
		// Finishing is allowed only once something is selected in the navigation state, and the
		// apply button follows the same rule.
		if (state.selectedID != null)
			return true;
		else
			return false;
	}
	/**
	 * Get the form name.
	**/
	public String getFormName()
	{
		//We don't have a form.
		return null;
	}
	/**
	 * Is the apply button required?
	**/
	public boolean isApplyButtonRequired()
		throws Exception
	{
		return isFinished();
	}
	/**
	 * Has any data on the page been modified?
	 	This means we don't have to prompt the user if they leave the wizard before completion!
	**/
	public boolean isModified()
		throws Exception
	{
		return false;
	}	
}
