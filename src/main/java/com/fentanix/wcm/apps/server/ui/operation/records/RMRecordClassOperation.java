/*
 * Renders a page where the user picks a record class from an object store and then returns to a
 * caller-supplied URL. initialize reads the URL parameters, looks up three data providers and
 * builds a nested UI module with an Accept/Close link bar. On each page start, the nested module
 * loads the class list for the object store chosen in navigation. Accept checks the chosen class
 * and appends it to the return URL before redirecting; Close redirects with the URL unchanged. The
 * two classes share state both ways: the nested module reads the operation's providers and URL
 * parameters, and the operation reads the nested module's selection and navigation state.
 */
package com.fentanix.wcm.apps.server.ui.operation.records;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.records.RMRecordsClassInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.nav.WcmClassNavigation;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class RMRecordClassOperation
	extends WcmWorkplaceLayoutModule
{
	private static final WcmString wsPageTitle = new WcmString("server.RMRecordClassOperation.PageTitle","Record Class Selection");
	private static final WcmString wsAccept = new WcmString("server.RMRecordClassOperation.AcceptText","To accept changes, click {0}Accept{1}");
	private static final WcmString wsClose = new WcmString("server.RMRecordClassOperation.exit","To exit Record Class Selection, click {0}Close{1}");
	private static final WcmString wsRecordClass = new WcmString("server.RMRecordClassOperation.RecordClasses","Record Classes");

	private static final String FORM_NAME                      = "RecordClassSelectionForm";
	/**
	 * Used in onStartPage with isSubclassOf to decide whether the object gets the email class
	 * list.
	 */
	private static final String EMAIL_CLASS                    = "{95d9616a-1800-4499-be69-8f6b64b82d91}";
	/**
	 * onAccept refuses this class id before it checks access rights.
	 */
	private static final String RECORDINFO_CLASS               = "{85250B48-1D34-435C-908B-53048714A445}";

	protected WcmTextLinksBar linksBar;
	
	/**
	 * Assigned in initialize before the nested module is created, because that module's initialize
	 * reads them through its back-reference.
	 */
	protected RecordsManageDataProvider       rdp;
	protected WcmNavigationDataProvider       ndp;
	protected WcmAuthoringDataProvider        adp;

	/**
	 * Parameters passed on the URL
	 */
	protected String classID;
	protected String mimeType;
	protected String objectID;
	protected String objectStoreName;
	protected int    objTye;
	/**
	 * Read from the page parameters; onAccept appends the selection to it and onClose redirects to
	 * it.
	 */
	protected String returnUrl;
	
	/**
	 * onAccept reads the selected class and the navigated object store from this module.
	 */
	protected uiRecordClass ui;

	public RMRecordClassOperation() throws Exception
	{
		setName("RMRecordClassOperation");
	}
	
	/**
	 * Initializes the module.
	 */
	public void initialize() throws Exception
	{
		WcmController controller = getController();

		//
		// Get the return URL parameter
		//
		returnUrl  = controller.getPageParameterString("returnUrl");

		//
		// Get data provider references
		//
		rdp = (RecordsManageDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

		// All three providers are required; if any is missing, the page fails at once.
		if (rdp == null || adp == null || ndp == null)
		{
			throw new WcmException(locale,"server.RMRecordClassOperation.NoDataProvider","No data provider");
		}

		//
		// Get page parameters
		//
		classID          = controller.getPageParameter("class");
		mimeType         = controller.getPageParameter("mimeType");
		objectID         = controller.getPageParameter("id");
		// Decoded here to match the encodeLabel that onAccept applies when it writes the store
		// name back onto the return URL.
		objectStoreName  = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));


		//
		// Add the UI module
		//
		ui = new uiRecordClass(this);
		ui.setName("RecordClassUI");
		addModule((WcmUiModule)ui);

		//
		// Set title and mode
		//
		setOperationTitle(wsPageTitle);
		setMode(OPERATION_MODE);

		//
		// Initialize the link bar
		//
		linksBar = new WcmTextLinksBar();
		addModule((WcmUiModule)linksBar,"TextLinksBar");
		linksBar.addItem(wsAccept,getEventUrl("Accept"));
		linksBar.addItem(wsClose,getEventUrl("Close"));

		// Called last, so the base layout initializes with the UI module and link bar already
		// registered.
		super.initialize();
	}

	/**
	 * Event handler for Accept.
	 */
	public void onAccept(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		//
		// Get the selected values
		//
		String classId = ui.classes.getSelectedID();
		String label = ui.classes.getClassName();
		String objectStoreName = ui.nState.objectStoreName;

		// If the class id, the label or the store name is null or empty, nothing is appended and
		// the redirect below acts like Close.
		if (classId!=null && classId.length()>0 && label!=null && label.length()>0
			&& objectStoreName!=null && objectStoreName.length()>0)
		{
			// A thrown exception ends the handler before the redirect, so the user stays on the
			// page and can pick again.
			if (classId!=null && classId.equals(RECORDINFO_CLASS))
			{
				throw new WcmException(locale,"server.RMRecordClassOperation.allowinst", "The chosen class does not allow instances.<br/>Please choose another Class.");
			}
			
			boolean isInstantiableByUser = adp.isInstantiableByUser(objectStoreName, classId);
			if (!isInstantiableByUser)
			{
				throw new WcmException(locale,"server.RMRecordClassOperation.noAccessRight", "You do not have access rights to the chosen class.<br/>Please choose another Class.");
			}
			
			// The separator depends on whether a query string exists: "page.jsp" becomes
			// "page.jsp?classId=…", and "page.jsp?a=1" becomes "page.jsp?a=1&classId=…".
			if (returnUrl.indexOf("?")!=-1)
			{
				returnUrl += "&";
			}
			else
			{
				returnUrl += "?";
			}
			
			// The class id is appended as is, while the label and store name go through
			// encodeLabel.
			returnUrl += "classId" + "=" + classId + "&";
			returnUrl += "label" + "=" + WcmEncodingUtil.encodeLabel(label) + "&";
			returnUrl += "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(objectStoreName);

		}

		// A valid selection and an empty selection both end in the redirect.
		onClose(request,response);
		
	}

	/**
	 * onClose
	 */
	public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		getController().sendRedirect(returnUrl);
	}


	/**
	 * Always reports changes, whatever the user selected.
	 */
	public boolean isModified()
	{
		return true;
	}

	/**
	 * Whether to show the apply button
	 */
	public boolean isApplyButtonRequired()
		throws Exception
	{
		return false;
	}


	/**
	 * Returns the form name.
	 */
	public String getFormName()
	{
		return FORM_NAME;
	}

	public static class uiRecordClass
		extends WcmUiModule
	{
		/**
		 * Back-reference used to reach the operation's data providers and URL parameters.
		 */
		private final RMRecordClassOperation operation;
		
		protected WcmObjectStoreNavigation objectStoreNav;
		protected WcmClassNavigation       classes;
		protected RMRecordsClassInfoPage   props;

		protected WcmNavigationState nState;
		protected WcmAuthoringState  aState;

		public uiRecordClass(RMRecordClassOperation op)
		{
			operation = op;
		}
		
		public void initialize() throws Exception
		{
			//
			// Create objectStore subordinates
			//
			objectStoreNav = new WcmObjectStoreNavigation();
			objectStoreNav.addDataProvider(operation.adp);
			addChild(objectStoreNav,"RecordClassObjectStoresNavigation");

			classes = new WcmClassNavigation(1);
			classes.setName("RecordClassSelection");
			classes.addDataProvider(operation.adp);
			classes.addDataProvider(operation.rdp);
			classes.setRenderTreeModule(true);
			// render adds a second filter parameter with the same value before drawing the tree.
			classes.setXSLParameter("filterProperty","RecordInfo");
			classes.setLabel(wsRecordClass.toString(locale));
			addChild(classes,"RecordClassSelection");

			props = new RMRecordsClassInfoPage(1);
			props.setName("RecordClassProperties");
			props.addDataProvider(operation.adp);
			props.addDataProvider(operation.rdp);
			addChild(props,"RecordClassProperties");

			// nState.objectStoreName tracks the store chosen in navigation; onStartPage, render
			// and onAccept all read it.
			nState = WcmNavigationState.getInstance(operation.ndp);
			aState = WcmAuthoringState.getInstance(operation.adp);

			WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
			// The file plan store map is loaded into rdp before rdp becomes the navigation
			// provider of the object store tree.
			operation.rdp.setFilePlanObjectStores(config.getSitePrefs().getFilePlanObjectStoreMap());
			objectStoreNav.setNavigationDataProvider(operation.rdp);
		}

		/**
		 * At the start of the page we retrieve the latest class information
		 * for the selected objectStore from the data providers
		 */
		public void onStartPage(HttpServletRequest request, HttpServletResponse response)
			throws Exception
		{
			// Without a chosen store, the class tree keeps its previous data.
			if (nState.objectStoreName!=null)
			{
				//
				// Retrieve the latest class information for the currently selected objectStore.
				//
				Document domDoc = null;

				// The list code is chosen as follows. When the URL gave both a store and an object
				// id, an empty mime type or "application/x-filenet-external" (any case) gives 303.
				// Otherwise, an object that is a subclass of EMAIL_CLASS gives 302, and anything
				// else gives 300. Missing URL values also give 300. The subclass test uses the URL
				// store, but the classes are always read from the navigated store.
				if (operation.objectStoreName!=null && operation.objectStoreName.length()>0 && operation.objectID!=null && operation.objectID.length()>0)
				{
					//
					// Pick the class list depending on the mime type and class of the object
					//
					if (operation.mimeType==null || operation.mimeType.length()==0 ||
						(operation.mimeType!=null && operation.mimeType.equalsIgnoreCase("application/x-filenet-external")))
					{
						domDoc = operation.rdp.getObjectStoreClasses(nState.objectStoreName, 303, false);
					}
					else if (operation.adp.isSubclassOf(operation.objectStoreName,operation.objectID,1, EMAIL_CLASS))
					{
						//
						// Email documents
						//
						domDoc = operation.rdp.getObjectStoreClasses(nState.objectStoreName, 302, false);

					}		
					else
					{
						//
						// Default selection of R-M classes
						//
						domDoc = operation.rdp.getObjectStoreClasses(nState.objectStoreName, 300, false);
					}	
				}
				else
				{
					//
					// Default selection of R-M classes
					//
					domDoc = operation.rdp.getObjectStoreClasses(nState.objectStoreName, 300, false);
				}

				// The authoring state follows the navigated store, so both states name the same
				// store afterwards.
				classes.setData(domDoc,nState.objectStoreName);
				aState.objectStoreName = nState.objectStoreName;
			}

			//
			// Show the class properties if the "ShowProps" class property is set
			//
			Boolean b = (Boolean)operation.adp.getClassProperty("ShowProps");
			if (b!=null && b.booleanValue()==true)
			{
				props.setClassProperty();
			}

			// Called after the class data is set, so the base handling sees the updated tree.
			super.onStartPage(request,response);
		}


		/**
		 * Renders the layout
		 */
		public void render(Writer w)	throws Exception
		{
			// The object store tree is always drawn; the class tree and properties appear only
			// once a non-empty store is chosen.
			objectStoreNav.render(w);

			if (nState.objectStoreName!=null && nState.objectStoreName.length()>0)
			{
				w.write("<br />");
			
				((WcmXSLModule)classes).setXSLParameter("filterProperty2","RecordInfo");
				classes.render(w);
				props.render(w);
			}
		}

	}
}
