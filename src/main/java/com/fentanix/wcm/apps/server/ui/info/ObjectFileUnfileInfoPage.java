/*
 * Builds the history info panel for a filing or unfiling event. initialize reads the event's
 * source properties from the history provider. It resolves the folder (Tail or Parent) and the
 * filed item (Head) through the authoring provider, then feeds a path label and an items list
 * view. Results go into the shared HistoryState under "global.historyPageState", and the folder
 * document is cached as a window property. When the item cannot be loaded, canNotAccessXML builds
 * a one-item response, so the list shows a no-access row instead. initialize must run before
 * render, because render uses the children that initialize creates.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmPathLabel;
import com.fentanix.wcm.apps.server.util.HistoryState;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** This page displays details for filed or unfiled objects.
 * 
 * 
 */
public class ObjectFileUnfileInfoPage extends WcmXSLModule implements WcmViewPanelInterface
	{
		/**
		 * Localized type labels: canNotAccessXML puts one of them into its message, and wsFolder
		 * is also the path label's title.
		 */
		private static final WcmString wsDocument = new WcmString ("server.ObjectFileUnFileInfoPage.Document", "Document");
		private static final WcmString wsFolder = new WcmString (
			"server.ObjectFileUnFileInfoPage.Folder",
			"Folder");
		private static final WcmString wsCustomObject = new WcmString (
			"server.ObjectFileUnFileInfoPage.CustomObject",
			"Custom Object");
		private static final WcmString wsNameUndefined = new WcmString ("global.nameUndefined", "undefined name");
		private static final WcmString wsItemFiled = new WcmString (
			"server.ObjectFileUnFileInfoPage.ItemFiled",
			"Item Filed:");
		private static final WcmString wsItemUnfiled = new WcmString (
			"server.ObjectFileUnFileInfoPage.ItemUnfiled",
			"Item Unfiled:");

		/**
		 * Passed to the XSL as the "formName" parameter.
		 */
		private static final String FORM_NAME = "objectFileUnFileInfoForm";

		/**
		 * createNamespace declares this prefix and URI on a scratch element, so the "wcm:" prefix
		 * in every XPath below can be resolved.
		 */
		private static final String XML_NAMESPACE_NAME = "xmlns:wcm";

		private static final String XML_NAMESPACE_URI = "http://fentanix.com/namespaces/wcm/apps/1.0";

		/**
		 * Matches any child of objectset; getXPathValueName reads that element's name to tell the
		 * event shape apart.
		 */
		private static final String XML_OBJECT_TYPE = "/wcm:response/wcm:objectset/*";

		/**
		 * The Head property points at the filed or unfiled item, and the Tail property points at
		 * the folder.
		 */
		private static final String XML_HEAD_ID = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Head']/wcm:value/wcm:id/text()";

		private static final String XML_HEAD_NAME = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Head']/wcm:value/wcm:valuename/text()";

		private static final String XML_HEAD_OBJECT_TYPE = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Head']/wcm:objecttype/text()";

		/**
		 * Fallback for when the object type sits under the value element rather than directly
		 * under the property.
		 */
		private static final String XML_HEAD_OTHER_OBJECT_TYPE =
			"/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Head']/wcm:value/wcm:objecttype/text()";

		private static final String XML_TAIL_ID = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Tail']/wcm:value/wcm:id/text()";

		private static final String XML_TAIL_NAME = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Tail']/wcm:value/wcm:valuename/text()";

		private static final String XML_TAIL_OBJECT_TYPE = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Tail']/wcm:objecttype/text()";

		/**
		 * The Parent property is used instead of Tail when the event element is neither "object"
		 * nor "relationship".
		 */
		private static final String XML_PARENT_ID = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Parent']/wcm:value/wcm:id/text()";

		private static final String XML_PARENT_NAME = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Parent']/wcm:value/wcm:valuename/text()";

		private static final String XML_PARENT_OBJECT_TYPE = "/wcm:response/wcm:objectset/*/wcm:properties/wcm:property[wcm:symname='Parent']/wcm:objecttype/text()";

		private static final String sDocClassXPath = "/wcm:response/wcm:objectset/*[1]/wcm:classdesc/wcm:id/text()";

		private static final String sStateXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='CurrentState']/wcm:value/text()";

		private static final String sExceptionXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='IsInExceptionState']/wcm:value/text()";

		private static final String sMimeTypeXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='MimeType']/wcm:value/text()";

		private WcmController controller;

		private WcmWorkplaceConfig config;

		private WcmAuthoringDataProvider adp;

		private WcmObjectStorePrefs osc;

		private HistoryDataProvider audp;

		private WcmAuthoringState authState;

		private String sFormBaseURL;

		private WcmSitePrefs sitePrefs;

		/**
		 * Compared with "UnfileEvent" ignoring case; any other value is treated as a filing. It is
		 * also sent as the "op" URL parameter.
		 */
		private String mode;
		private String headId;
		private String headName;
		/**
		 * Stays 0 when there is no head id; canNotAccessXML then leaves out the wrapping type
		 * element.
		 */
		private int headObjectType;
		
		private String tailId;
		private String tailName;
		private int tailObjectType;

		private Locale locale;
		protected WcmPathLabel pathLabel;
		protected WcmItemsListView objectListViewPage = new WcmItemsListView ();
		
		/**
		 * folderProperties holds the tail or parent folder. objectProperties holds the item, or
		 * stays null if the item could not be read.
		 */
		protected Document folderProperties = null;
		protected Document objectProperties = null;

		private static final Class ObjectFileUnfileInfoPageClass = ObjectFileUnfileInfoPage.class;

		public ObjectFileUnfileInfoPage (String mode)
			{
				this.mode = mode;
			}

		/** Initialize. Get all the property values.
		*/
		public void initialize () throws Exception
			{
				sFormBaseURL = getBaseUrl ();
				setXSL ("info" + File.separator + "HistoryInfoUpdatePage.xsl");
				setXSLParameter ("baseUrl", sFormBaseURL);
				setXSLParameter ("formName", FORM_NAME);

				controller = getController ();
				adp =
					(WcmAuthoringDataProvider) this.queryDataProvider (
						"com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
				audp = (HistoryDataProvider) this.queryDataProvider (
						"com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider");
				locale = controller.getClientLocale ();

				authState = WcmAuthoringState.getInstance (adp, controller);
				// A simple concatenation; for example, store "OS1" and id "{A}" give
				// "OutputXMLOS1{A}".
				String propCacheKey = "OutputXML" +authState.objectStoreName + authState.selectedID;

				Document infoProperties = 
					audp.getSourcePropertiesXML (authState.objectStoreName, authState.selectedID, null);
				
				
				// compareToIgnoreCase lets "Object" or "RELATIONSHIP" match as well.
				if ( ((getXPathValueName (infoProperties, XML_OBJECT_TYPE)).compareToIgnoreCase ("object") == 0)
					|| ((getXPathValueName (infoProperties, XML_OBJECT_TYPE)).compareToIgnoreCase ("relationship") == 0) )
					{
						// getXPathValue returns "" when the node is missing, so an empty string
						// here means the event names no head.
						headId = getXPathValue (infoProperties, XML_HEAD_ID);
						if (headId.compareToIgnoreCase ("") != 0) 
							{
								headName = getXPathValue (infoProperties, XML_HEAD_NAME);
								String sheadObjectType =  getXPathValue (infoProperties, XML_HEAD_OBJECT_TYPE);
								if( sheadObjectType.compareToIgnoreCase ("") == 0)
									{
										sheadObjectType =  getXPathValue (infoProperties, XML_HEAD_OTHER_OBJECT_TYPE);
									}
								// If both type paths are empty, parseInt("") throws
								// NumberFormatException and initialize stops.
								headObjectType =  Integer.parseInt (sheadObjectType);
							}

						tailId = getXPathValue (infoProperties, XML_TAIL_ID);
						tailName = getXPathValue (infoProperties, XML_TAIL_NAME);
						tailObjectType =  Integer.parseInt (getXPathValue (infoProperties, XML_TAIL_OBJECT_TYPE));

						// Unlike the head lookup below, a failure to fetch the folder is not
						// caught and propagates out of initialize.
						folderProperties = adp.getProperties (authState.objectStoreName, tailId, tailObjectType, null, false);
						if(headId.compareToIgnoreCase ("") != 0) 
							{
								// A failed item fetch is swallowed on purpose. objectProperties
								// then stays null, which selects the no-access branch further
								// down.
								try
								{
									objectProperties = adp.getProperties (authState.objectStoreName, headId, headObjectType, null, false);
								}
								catch (Exception e)
								{
								// ignore
								}
							}

					}
				else
					{
						// The event sits on the object itself: its parent acts as the folder, and
						// the source document itself is shown as the item.
						tailId = getXPathValue (infoProperties, XML_PARENT_ID);
						tailName = getXPathValue (infoProperties, XML_PARENT_NAME);
						tailObjectType =  Integer.parseInt (getXPathValue (infoProperties, XML_PARENT_OBJECT_TYPE));
						
						folderProperties = adp.getProperties (authState.objectStoreName, tailId, tailObjectType, null, false);
						objectProperties = infoProperties;
					}

				HistoryState hs = HistoryState.getInstance (
					(WcmObjectInfo) this.getParent (),
					controller.getClientLocale ());
					// The item document goes into updateProperties and the folder document into
					// infoProperties; the no-access branch below may overwrite updateProperties.
					hs.updateProperties = objectProperties;
					hs.infoProperties = folderProperties;
				adp.setWindowProperty (propCacheKey, folderProperties, true);

				config = WcmWorkplaceConfig.getInstance (controller);
				sitePrefs = config.getSitePrefs ();

				pathLabel = new WcmPathLabel (6);
				pathLabel.setPathTitle (wsFolder);
				pathLabel.setStateIcons (false);				
				this.addChild (pathLabel, "pathLabel");
				pathLabel.setXSLParameter ("addItemLinkUrl", false);

				this.addChild (objectListViewPage, "objectListViewPage");			
				// osc must be set before the no-access branch, because canNotAccessXML reads the
				// name properties from it.
				osc = objectListViewPage.configListViewPrefs (authState.objectStoreName, false);
					
				objectListViewPage.setVersionStatusLabels (
					adp.getVersionStatusLookups (authState.objectStoreName));
				
				if (objectProperties != null)
					{
						objectListViewPage.setXML (objectProperties);				
						objectListViewPage.setXSLParameter("showInfoLink", true);
						objectListViewPage.setDisplayedProperties (new String [] { "Creator", "LastModifier", "DateLastModified" } );
						objectListViewPage.setMagazineViewFormatString (osc.getMagazineFormatString (locale));
						hs.noAccess = false;
					}
				else
					{
						// canNotAccessXML is called twice, so the list view and the history state
						// each get their own parsed document.
						objectListViewPage.setXML (canNotAccessXML ());	
						hs.updateProperties = canNotAccessXML ();
						hs.noAccess = true;
						objectListViewPage.setXSLParameter("showInfoLink", false);
						objectListViewPage.setMagazineViewFormatString ("{0}");				
						objectListViewPage.setDisplayedProperties (new String [] { "NoAccess" } );
						objectListViewPage.configListViewPrefs (authState.objectStoreName, false);
					}

 				// Builds the printer-friendly view link, which the list XSL receives as
 				// printViewURL.
 				String sURL = getPageUrl (getBasePath () + "/operations/HistoryInfoView.jsp" , null);			
				WcmURLBuilder url = new WcmURLBuilder (sURL);
				
				url.addParameter ("objectStoreName", WcmEncodingUtil.encodeLabel (authState.objectStoreName));
				url.addParameter ("op", mode);
				url.addParameter ("displayName", controller.getPageParameter ("displayName"));
				// The folder's display label comes from getObjectLabel; it is encoded the same way
				// as the store name.
				url.addParameter ("label", WcmEncodingUtil.encodeLabel (getObjectLabel (tailId, 2))); 
				url.addParameter ("id", tailId);
				url.addParameter("objectType", "folder");

				objectListViewPage.setXSLParameter("printViewURL", url.toString());
				objectListViewPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
				objectListViewPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString (locale));
				
				// The list title follows mode, using the same "UnfileEvent" test as
				// canNotAccessXML.
				if (mode.compareToIgnoreCase ("UnfileEvent") == 0)
					{
						objectListViewPage.setXSLParameter("title", wsItemUnfiled.toString (locale));
					}
				else
					{
						objectListViewPage.setXSLParameter("title", wsItemFiled.toString (locale));
					}
				
				WcmDataStore ds = this.getDataStore ();
				// Publishes the history state for other modules that read the shared data store.
				ds.setValue ("global.historyPageState", hs);
				
				// Called last, after the children are added and their parameters are set.
				super.initialize ();
			}

		/** Build a placeholder document for the filed or unfiled item that can not be accessed.
		 * @return	placeholder document
		 */
		public Document canNotAccessXML () throws Exception
			{
				// Chooses the type label and name property from headObjectType; any value other
				// than folder or custom object, including 0, is treated as a document.
				WcmString wsObjectType;
				String nameProperty;
				if (headObjectType == BaseObject.TYPE_FOLDER)
					{
						wsObjectType = wsFolder;
						nameProperty = osc.getFolderNameProperty ();
					}
				else if (headObjectType == BaseObject.TYPE_CUSTOMOBJECT)
					{
						wsObjectType = wsCustomObject;
						nameProperty = osc.getCustomObjectNameProperty ();
					}
				else
					{
						wsObjectType = wsDocument;
						nameProperty = osc.getDocumentNameProperty ();
					}

				StringBuffer objectXML = new StringBuffer ();
				objectXML.append ("<response xmlns='" + XML_NAMESPACE_URI + "'>");
				objectXML.append ("<objectset>");

				// With headObjectType 0, no element wraps the id, objecttype and properties, so
				// they sit directly under objectset.
				if (headObjectType != 0)
					{
						objectXML.append ("<" + WcmParameter.getObjectTypeString (headObjectType) + ">");
					}
				// The real name could not be read, so headId serves as both the id and the display
				// name.
				objectXML.append ("<id>" + headId + "</id>");
				objectXML.append ("<objecttype>" + headObjectType + "</objecttype>");
				objectXML.append ("<displayname>" + headId + "</displayname>");
				
				objectXML.append ("<properties>");
				objectXML.append ("<property>");				
				// "NoAccess" matches the single displayed property set in initialize's no-access
				// branch, so this message is what the list shows.
				objectXML.append ("<symname>NoAccess</symname>");
				objectXML.append ("<value>");
				if (mode.compareToIgnoreCase ("UnfileEvent") == 0)
					{
						objectXML.append ( new WcmString (locale, "server.ObjectFileUnFileInfoPage.CanNotAccessUnfiledParam", "Can not access unfiled {0} {1}; maybe deleted.", wsObjectType.toString (locale), headId).toString () );
					}
				else
					{
						objectXML.append ( new WcmString (locale, "server.ObjectFileUnFileInfoPage.CanNotAccessfiledParam", "Can not access filed {0} {1}; maybe deleted.", wsObjectType.toString (locale), headId).toString () );
					}
				objectXML.append ("</value>");
				objectXML.append ("<datatype>8</datatype>");
				objectXML.append ("</property>");

				objectXML.append ("<property>");				
				// A second property fills the store's configured name property with the id, so
				// name-based columns still have a value.
				objectXML.append ("<symname>" + nameProperty + "</symname>");
				objectXML.append ("<value>" + headId + "</value>");
				objectXML.append ("<datatype>8</datatype>");
				objectXML.append ("</property>");
				objectXML.append ("</properties>");

				if (headObjectType != 0)
					{
						objectXML.append ("</" + WcmParameter.getObjectTypeString (headObjectType) + ">");
					}

				// Reports exactly one object, matching the single entry built above.
				objectXML.append ("<count>1</count>");
				objectXML.append ("</objectset>");
				objectXML.append ("</response>");

				return WcmXMLUtil.getDocumentFromString (objectXML.toString ());
			}
		
		/**
		 * Reads the object's name through the site's name property for objectType. If the fetch
		 * fails, it returns the label cached by an earlier call; if nothing is cached, it throws.
		 * The cache key uses authState.selectedID, not Id.
		 */
		private String getObjectLabel (String Id , int objectType) throws Exception
			{
				String sNameProperty = sitePrefs.getNameProperty (authState.objectStoreName, objectType);
				Document output = null;
				try
					{
						output = adp.getProperties (authState.objectStoreName, Id, objectType, null, false);				
					}
				catch (Exception e)
					{
						String sLabel = (String) getModuleProperty ("label_" + authState.selectedID);
						if (sLabel == null) 
							{
								//Can not get a folder name.
								throw new WcmException (locale, "server.WcmObjectInfo.cannotgetproperties", "Error: Cannot access this object");
							}
						return sLabel;
					}
				
				WcmXMLProperties props = new WcmXMLProperties (output);
				String sLabel = props.getPropertyValueByName (sNameProperty);
				// A null or empty name falls back to the localized "undefined name".
				if (sLabel == null || sLabel.length () == 0)
					{
						sLabel = wsNameUndefined.toString (locale);
					}

				// Caches the label so that a later failed fetch for the same selection can still
				// return it.
				setModuleProperty ("label_" + authState.selectedID, sLabel);
				return sLabel;
			}

		public void onStartPage (HttpServletRequest request, HttpServletResponse response) throws Exception
			{
			}

		
		/** Render page.
		 */
		public void render (Writer w) throws Exception
			{			
				// Writes only the two child modules, separated by a break tag.
				pathLabel.render(w);
				w.write ("</br>");
				objectListViewPage.render (w);
			}

		
		/**
		 * The panel is read-only: no apply button, never modified, and panelFinish and panelSave
		 * do nothing.
		 */
		public boolean isApplyButtonRequired () throws Exception
			{
				return false;
			}

		
		public boolean isModified () throws Exception
			{
				return false;
			}

		
		public void panelFinish (HttpServletRequest request, HttpServletResponse response) throws Exception
			{
			}

		
		public void panelSave (HttpServletRequest request, HttpServletResponse response) throws Exception
			{
			}
		
		/**
		 * Returns the tag name of the matched node, not its text; lookup errors are not caught
		 * here.
		 */
		private String getXPathValueName (Document propDocument, String sPath) throws Exception
			{			
				Element namespace = createNamespace (propDocument);

				Node node = WcmXPathUtil.getNode (propDocument, sPath, namespace);
				return (node.getNodeName ());
			}
		
		/**
		 * Any failure, including a missing node (getNodeValue on a null node), becomes "", and
		 * callers test for that.
		 */
		private String getXPathValue (Document propDocument, String sPath)
			{
				String value;
				Element namespace = createNamespace (propDocument);
				try
					{
						Node node = WcmXPathUtil.getNode (propDocument, sPath, namespace);				
						value = node.getNodeValue ();
					}
				catch (Exception e)
					{
						value = "";
					}
				return value;
			}

		/**
		 * The element is created from the document but never appended; it only carries the
		 * namespace declaration that WcmXPathUtil resolves prefixes against.
		 */
		private Element createNamespace (Document domXML)
			{
				Element elemContentEngineNameSpace = domXML.createElement ("ns");
				elemContentEngineNameSpace.setAttribute (XML_NAMESPACE_NAME, XML_NAMESPACE_URI);
				return elemContentEngineNameSpace;
			}	
	}
