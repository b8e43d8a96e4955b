/*
 * Runs a workplace page where the user picks a filter class from the classes of one object store.
 * initialize reads the page parameters title, returnUrl, objectType and objectStoreName. It sets
 * up a class navigation and a read-only properties page for the chosen object type, loads that
 * type's class XML from the authoring data provider, and builds the link texts. onStartPage puts
 * accept and cancel links in the links bar; their events set or clear the filter class properties
 * and redirect to the return URL. initialize must run first, because all handlers use fields it
 * sets.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.nav.WcmClassNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmSelectClassOperation extends WcmWorkplaceLayoutModule {
	private WcmAuthoringState authState;
	private WcmAuthoringDataProvider authoringDataProvider;
        private WcmTextLinksBar linksBar;
        /**
         * Created in the constructor with type 1; initialize retypes it when an objectType
         * parameter is given.
         */
        private WcmClassNavigation classes=null;
        /**
         * May be replaced in initialize by an instance of the matching type, before it is
         * registered as a child.
         */
        private WcmPropertiesInfoPage props = null;
	/**
	 * Null when the parameter is missing or the controller does not report it as a local target.
	 */
	private String sReturnUrl;
	private String sObjectStoreName;
	/**
	 * Stays 0 without an objectType parameter, so getClassesXML then asks for document classes.
	 */
	private int    objType;
        private WcmController controller;
        /**
         * Link texts built in initialize and shown by onStartPage.
         */
        private String cancel;
        private String accept;
        private PrefsLabel classLabel;
        // >>>>> NLS
        private static final WcmString wsOperationTitle = new WcmString(
                "server.WcmSelectClassOperation.OperationTitle",
                "Select Filter {0}");
        private static final WcmString wsExitorCancelMessage = new WcmString(
                "server.WcmSelectClassOperation.ExitorCancelText",
                "To exit ");
        private static final WcmString wsExitButton = new WcmString(
                "server.WcmSelectClassOperation.Exit",
                ", click {0}Close{1}");
        private static final WcmString wsSelectorAcceptMessage = new WcmString(
                "server.WcmSelectClassOperation.SelectorAcceptText",
                "To ");
        /**
         * Used only in the non-popup accept text; wsAcceptButton and wsCancelButton are used only
         * in popup mode.
         */
        private static final WcmString wsSelectClick = new WcmString(
                "server.WcmSelectClassOperation.SelectClick", 
                ", click ");
        private static final WcmString wsCancelButton = new WcmString(
                "server.WcmSelectClassOperation.Cancel",
                ", click {0}Close{1}");
        private static final WcmString wsAcceptButton = new WcmString(
                "server.WcmSelectClassOperation.Accept",
                ", click {0}Accept{1}");
        // <<<<< NLS

	public WcmSelectClassOperation() throws Exception
	{
            classes = new WcmClassNavigation (1);
            props = new WcmPropertiesInfoPage(1);
	}

	public WcmClassNavigation getClassTypeNavigation() throws Exception {
            return classes;
	}

        public WcmPropertiesInfoPage getPropertiesInfoPage() throws Exception {
            return props;
	}

	public void initialize() throws Exception
	{
            // Without this provider the operation cannot load classes, so it fails with an
            // exception naming the module.
            authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
            if (authoringDataProvider == null) {
                throw new WcmException(locale,
                    "server.WcmSelectClassOperation.NoDataProvider", "No data provider", getName());
            }
            authState = WcmAuthoringState.getInstance(authoringDataProvider);
            // Operation title
            controller = getController();
            classLabel = LabelConfiguration.getConfiguredLabel("Class");
            String title = WcmEncodingUtil.decodeLabel(controller.getPageParameter("title"));
            // A missing or empty title falls back to the localized template filled with the
            // configured class label.
            if (title == null || title.equalsIgnoreCase("")) {
                title = wsOperationTitle.toString(locale, classLabel.getResource(locale));
            }
            // With default strings and the title "Pick", this gives "To Pick, click {0}Pick{1}";
            // the placeholders stay in the text.
            accept =     new StringBuffer().append(wsSelectorAcceptMessage.toString()).append(title).append(
                         wsSelectClick.toString()).append("{0}").append(title).append("{1}").toString();
            cancel =     new StringBuffer().append(wsExitorCancelMessage.toString()).append(title).append(
                         wsExitButton.toString()).toString();
            //Requester URL
            sReturnUrl = controller.getPageParameter("returnUrl");            
            if (sReturnUrl != null && !controller.isLocalTarget(sReturnUrl))
                sReturnUrl = null;
            // With the title "Pick", popup mode gives "To Pick, click {0}Accept{1}" and "To exit
            // Pick, click {0}Close{1}".
            if (controller.isPopup()) {
                accept = new StringBuffer().append(wsSelectorAcceptMessage.toString()).append(title).append(
                         wsAcceptButton.toString(locale)).toString();
                cancel = new StringBuffer().append(wsExitorCancelMessage.toString()).append(title).append(
                         wsCancelButton.toString(locale)).toString();
            }
            // Object type
            String sObjType = controller.getPageParameter("objectType");
            // Class navigation
			this.addChild(classes, "ClassSelection");
                        classes.addDataProvider(authoringDataProvider);
                        this.addModule(classes,"selectClassOperation");
			sObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
			// Integer.parseInt throws NumberFormatException on a non-numeric objectType.
			if (sObjType != null && sObjType.length() > 0) {
                                objType = Integer.parseInt(sObjType);
				// classes.cancel() is called before retyping, and only when the controller reports
				// new page parameters.
				if (controller.peekNewPageParameters()) {
					classes.cancel();
				}
				// Maps an objectType code to a navigation type: 0 to 1, 1 to 4, 2 to 8 and 1156 to
				// 25. For example, objectType=2 gives classes type 8 and a properties page of type
				// 8. Other codes keep the constructor's type 1.
				switch (objType) {
					case 0: {
						classes.setType(1);
						props = new WcmPropertiesInfoPage(1);
						break;
					}
					case 1: {
						classes.setType(4);
						props = new WcmPropertiesInfoPage(4);
						break;
					}
					case 2: {
						classes.setType(8);
						props = new WcmPropertiesInfoPage(8);
						break;
					}
					case 1156: {
						classes.setType(25);
						props = new WcmPropertiesInfoPage(25);
					}
				}
			}
			// If objectstore name is valid, call getClassesXML() to construct XML for classes
			if (sObjectStoreName != null)
			{
				Document domClasses = null;
				// Uses the same objectType codes; an unknown code yields null, which is passed on
				// to setData.
				domClasses = getClassesXML(objType);
				classes.setData(domClasses, sObjectStoreName);
				// Stored in the shared authoring state for later requests.
				authState.objectStoreName = sObjectStoreName; 
			}
            // props is registered here, after the switch, so any replacement instance is the one
            // added.
            props.addDataProvider(authoringDataProvider);
            this.addChild(props, "PropsSelection");
            this.addModule(props, "selectPropsOperation");
            props.setReadOnly(true);
			
                        linksBar = new WcmTextLinksBar();
                        this.addModule(linksBar, "LinksBar");
                       
                        this.setMode(OPERATION_MODE);
                        this.setOperationTitle(title);
			super.initialize();
	}

        /**
         * Handles the accept link: it stores the name and ID of the selected class, then returns
         * to the requester.
         */
        public void onSelectFilterClass(HttpServletRequest req, HttpServletResponse res) throws Exception {
            authoringDataProvider.setClassProperty("FilterClassName", classes.getClassName());
            authoringDataProvider.setClassProperty("FilterClassID", classes.getSelectedID());
            getController().sendRedirect(sReturnUrl);
        }
        
        public void onCancelSelectFilterClass(HttpServletRequest req, HttpServletResponse res) throws Exception {
            // Only the class name is cleared; FilterClassID keeps its last value.
            authoringDataProvider.setClassProperty("FilterClassName", null);
            getController().sendRedirect(sReturnUrl);
        }

        /**
         * For example, code 1 asks the provider for the folder classes of sObjectStoreName.
         */
        protected Document getClassesXML(int nType) throws Exception {
            switch (nType) {
                case 0: {
                        return authoringDataProvider.getObjectStoreClasses(sObjectStoreName, BaseObject.TYPE_DOCUMENT, false);
                }
                case 1: {
                        return authoringDataProvider.getObjectStoreClasses(sObjectStoreName, BaseObject.TYPE_FOLDER, false);
                }
                case 2: {
                        return authoringDataProvider.getObjectStoreClasses(sObjectStoreName, BaseObject.TYPE_CUSTOMOBJECT, false);
                }
                case 1156: {
                        return authoringDataProvider.getObjectStoreClasses(sObjectStoreName, BaseObject.TYPE_LINK, false);
                }
            }
            return null;
        }
        
	public void onStartPage(HttpServletRequest req, HttpServletResponse res) throws Exception {
            // The accept link appears only once the authoring state holds a non-empty class ID;
            // the cancel link is always added.
            if (authState.classID != null && !authState.classID.equals("")) linksBar.addItem(accept, getEventUrl("SelectFilterClass"));
            linksBar.addItem(cancel, getEventUrl("CancelSelectFilterClass"));
        }
}
