/*
 * Builds the properties step of an entry wizard from the entry template and, when a records
 * template has stored record properties in the window, shows those record properties beside the
 * entry's own. initialize finds the required authoring data provider and, if records management is
 * installed, a records data provider, then binds the authoring state under the entry wizard key.
 * Several methods switch the static WcmAuthoringState key to the records classification key to
 * reach the record state; render and getDocumentTitlePattern switch it back, onGetProperties
 * leaves it switched. On validation the entry's entered values are copied into the record
 * properties, a document title pattern is applied, and two validators run.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.eforms.api.Platform;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ThickClientIntegrationException;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wizard page for entering the properties of an entry, driven by the entry
 * template, together with the record properties of a records template.
 */
public class WcmEntryPropertiesWizardPage extends WcmPropertiesWizardPage
{
	protected WcmAuthoringDataProvider authoringDataProvider = null;
	protected RecordsManageDataProvider recordsManageDataProvider;
	protected WcmAuthoringState authorState = null;
	protected WcmEntryTemplate entryTemplate = null;
	protected WcmDesignerPropertiesUtil propertiesUtil;
	protected WcmPropertiesUtil propsUtil;
	/**
	 * Wizard type from the constructor; panelInit passes it on, and panelValidate uses the value 2
	 * to choose a per-store, per-selection output key.
	 */
	protected int nType;

	public WcmEntryPropertiesWizardPage(int type)
	throws Exception
	{
		super(type);
		nType = type;
		propertiesUtil = new WcmDesignerPropertiesUtil();
		propsUtil = new WcmPropertiesUtil();
	}

	public void initialize()
	throws Exception
	{
		// The locale must be set first because the exception below is built with it.
		locale = getController().getClientLocale();
		// Get all necessary information about the entry template
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		// Every later step reads from the authoring provider, so without it initialization stops
		// with a localized error naming this page.
		if (authoringDataProvider == null)
		{
			throw new WcmException(locale, "server.WcmEntryPropertiesWizardPage.DataProviderUndefined", "Data provider undefined: {0}", getName());
		}
		recordsManageDataProvider = (RecordsManageDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		// A records provider is created and registered only when none was found and site
		// preferences say records management is installed, so it can stay null; onGetLocation
		// checks for that.
		if (recordsManageDataProvider==null && config.getSitePrefs().getIsRecordsManagementInstalled())
		{
			recordsManageDataProvider = new RecordsManageDataProvider("recordsManageDataProvider");
			addDataProvider(recordsManageDataProvider);
			getController().registerModule(recordsManageDataProvider);
		}
		// The key is set before getInstance so the state returned is the one for this entry
		// wizard, not the record classification state.
		WcmAuthoringState.setKey("_entryWizardAuthState", this);
		authorState = WcmAuthoringState.getInstance(authoringDataProvider);
		entryTemplate = (WcmEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");

		// The superclass runs last, after the provider, state and template fields are in place.
		super.initialize();
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		super.onStartPage( request, response );

		// A read-only version setting removes the right to promote, and a hidden one hides the
		// promote control.
		boolean isReadOnly = entryTemplate.getVersionReadOnly();
		getPropertiesInfoPage().setXSLParameter( "rightToPromote", !isReadOnly );

		boolean isHidden = entryTemplate.getVersionHidden();
		getPropertiesInfoPage().setXSLParameter( "showPromote", !isHidden );
		// set Compound Document State
		if((entryTemplate.getTypeName()).equals("document"))
		{
			getPropertiesInfoPage().setXSLParameter("compoundDocumentState", entryTemplate.getPropDesc("CompoundDocumentState"));
		}
		Document docRecordTemplateProperties =(Document)authoringDataProvider.getWindowProperty("recordTemplateProperties");
		Document docRecordTemplatePropDescs = (Document)authoringDataProvider.getWindowProperty("recordTemplatePropDescs");
		// Record properties are offered only when both record documents are present in the window
		// properties.
		if( docRecordTemplateProperties != null && docRecordTemplatePropDescs != null )
		{
			DeclareRecordsTemplate recordTemplate = (DeclareRecordsTemplate)authoringDataProvider.getWindowProperty("_declareRecordsTemplate");
			// Class property descriptions for the current store and class are fetched so that
			// getUniquePropDescs can hide record properties the entry pane already shows; both
			// documents are changed in place.
			Document propdescs = (Document)authoringDataProvider.getClassProperty(authoringDataProvider.getClassPropertiesKey(authorState.objectStoreName, authorState.classID, null, false));
			docRecordTemplatePropDescs = getUniquePropDescs(propdescs, docRecordTemplatePropDescs);
			// With no records template the record properties are shown by default; otherwise the
			// template's recordsproperties instruction decides, and only "1", in any letter case,
			// shows them.
			String value = recordTemplate == null ? "1" : recordTemplate.getInstructionValue( "recordsproperties" );
			if( value != null && value.equalsIgnoreCase("1") )			{
				// Display the values
				getPropertiesInfoPage().setXSLParameter( "rmProperties", docRecordTemplateProperties );
				getPropertiesInfoPage().setXSLParameter( "rmPropDescs", docRecordTemplatePropDescs );
			}
		}

		WcmPropertiesInfoPage propInfo = getPropertiesInfoPage();
		propInfo.showSelectClassLink( false );
	}


	public String getRootClassId( HttpServletRequest request )
	throws Exception
	{
		String rootClassId = super.getRootClassId(request);

		// Special case: Determine if default class is Document or BaseDataDocument
		if (rootClassId.equals("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}"))
		{
			// Check to see if mime type supports meta data
			String mimeType = getController().getPageParameter("mimeType");
			if (mimeType != null &&
				Platform.isSupportedDataMimeType(mimeType))
			{
				rootClassId = "{F007569B-B179-40CB-8EE8-D236AEA6C157}";
			}
		}
		return rootClassId;
	}

	/* Function:     getUniquePropDescs
	   Description:  Returns the unique property descriptions
	   Parameters:
	   srcXMLPropDescs -- The source Document that provides the property descriptions
	   destXMLPropDescs -- The destination document that contains the same property descriptions
	   Returns:
	   Document  -- returns the merged Document
	*/
	protected Document getUniquePropDescs( Document srcXMLPropDescs, Document destXMLPropDescs )
	throws Exception
	{
		// Both wrappers work on the given documents, so the edits below land in the caller's
		// documents, including the source class descriptions.
		WcmXMLPropDescs srcDoc = new WcmXMLPropDescs( srcXMLPropDescs );
		WcmXMLPropDescs dstDoc = new WcmXMLPropDescs( destXMLPropDescs );

		NodeList list = dstDoc.getNodeList( "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc" );
		Element propdescs = dstDoc.getElement( "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs" );
		// Returns null when the record descriptions have no propdesc or no propdescs container;
		// the caller then passes that null on.
		if( list != null && list.getLength() > 0 && propdescs != null )
		{

			for( int i = 0; i < list.getLength(); i++ )
			{
				Node propDesc = list.item(i);
				String symName = WcmXMLUtil.getChildElementText( (Element)propDesc, "symname");

				// Find the symbolic name
				Element find = srcDoc.getElement( "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:symname='"+symName+"']" );
				if( find != null )
				{
					// Only handle properties that are not hidden in the source
					String value = WcmXMLUtil.getChildElementText( find, "ishidden" );

					// A property hidden in the source is left alone here, so it stays visible in
					// the record pane.
					if( value == null || value.equalsIgnoreCase("1") == false )
					{
						//
						//** Check to see if the property has a value
						//
						value = WcmXMLUtil.getChildElementText( (Element)propDesc, "isvalreq" );
						// A required record property that already has a default, as propdef text
						// or a values list, is just hidden and skipped, so the record default is
						// used; for example isvalreq 1 with propdef text "X" sets the record
						// ishidden to 1 and leaves the source unchanged.
						if( value != null && value.equalsIgnoreCase("1") )
						{
							Element recPropdef = WcmXMLUtil.getChildElement( (Element)propDesc, "propdef" );
							if( recPropdef != null )
							{
								value = WcmXMLUtil.getElementText( recPropdef );
								// An empty propdef with no values child falls through to the code
								// that makes the source property required.
								if( value == null || value.length() == 0 )
								{
									Element values = WcmXMLUtil.getChildElement( recPropdef, "values" );
									if( values != null )
									{
										Element isHidden = WcmXMLUtil.getChildElement( (Element)propDesc, "ishidden" );
										WcmXMLUtil.setElementText( isHidden, "1" );
										continue;
									}
								}
								else
								{
									Element isHidden = WcmXMLUtil.getChildElement( (Element)propDesc, "ishidden" );
									WcmXMLUtil.setElementText( isHidden, "1" );
									continue;
								}
							}

							// Set propdesc to required
							Element isValReq = WcmXMLUtil.getChildElement( (Element)propDesc, "isvalreq" );
							// The isvalreq element is imported into the source document before
							// appending, because a DOM node cannot be appended to a document other
							// than its own.
							Node cloned = srcDoc.getThis().importNode( isValReq, true );
							find.appendChild( cloned );

							// Determine if that the property has a value
							// (If it does not, we will need to unhide it later on.)
							boolean hasValue = false;
							// hasValue is true when the source propdef has text or a values child;
							// with no propdef it stays false.
							Element propdef = WcmXMLUtil.getChildElement( find, "propdef" );
							if( propdef != null )
							{
								value = WcmXMLUtil.getElementText( propdef );
								if( value != null && value.length() != 0 )
								{
									hasValue = true;
								}
								else
								{
									Element values = WcmXMLUtil.getChildElement( propdef, "values" );
									if( values != null )
									{
										hasValue = true;
									}
								}
							}
							// Set Readonly to false, if we we will need to
							// unhide the property.
							value = WcmXMLUtil.getChildElementText( find, "isreadonly" );
							// A source property that is read-only and has no default is made
							// editable, so the user can supply the now required value; for example
							// isreadonly 1 with an empty propdef becomes 0.
							if( value != null && value.equalsIgnoreCase("1") && hasValue==false )
							{
								Element isReadonly = WcmXMLUtil.getChildElement( find, "isreadonly" );
								WcmXMLUtil.setElementText( isReadonly, "0");
							}
							// Set hidden to false, if it does not have a value
							value = WcmXMLUtil.getChildElementText( find, "ishidden" );
							// Likewise a hidden source property with no default is made visible;
							// with a default it keeps its hidden flag.
							if( value != null && value.equalsIgnoreCase("1") && hasValue==false )
							{
								Element isHidden = WcmXMLUtil.getChildElement( find, "ishidden" );
								WcmXMLUtil.setElementText( isHidden, "0");
							}
						}
						//** Set to hidden
						Element isHidden = WcmXMLUtil.getChildElement( (Element)propDesc, "ishidden" );
						WcmXMLUtil.setElementText( isHidden, "1");
					}
				}
			}
			// The destination document itself is returned, already modified.
			return dstDoc.getThis();
		}
		return null;
	}

	/* Function      : updateRecordProperties
	   Description   : Merges the two inputted document properties
	   Parameters    :
	       srcXMLProperties --- The left pane document
	       destXMLProperties --- The right pane document
	   Returns       :
	       Returns the merged documents
	*/
    public Document updateRecordProperties( Document srcXMLProperties, Document destXMLProperties )
		throws Exception
    {
    	WcmXMLProperties srcDoc = new WcmXMLProperties( srcXMLProperties );
    	WcmXMLProperties dstDoc = new WcmXMLProperties( destXMLProperties );

    	// The wildcard step skips a count child of objectset, so only object elements holding
    	// properties are visited.
    	NodeList list = srcDoc.getNodeList( "/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property" );
		if( list != null && list.getLength() > 0 )
		{
			for( int i = 0; i < list.getLength(); i++ )
			{
				Node property = list.item(i);

				String symName = WcmXMLUtil.getChildElementText( (Element)property, "symname");

				// Find the symbolic name
				Element found = dstDoc.getElement( "/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname='"+symName+"']" );
				if( found != null )
				{
					Element value = WcmXMLUtil.getChildElement( (Element)property, "value" );
					String textValue = WcmXMLUtil.getChildElementText( (Element)property, "value" );
					// A non-empty single value replaces the destination value; otherwise a values
					// element is copied instead, so a property with an empty value and no values
					// child changes nothing.
					if( value != null && textValue != null && textValue.length() > 0 )
					{
						// Single value property
						Node cloned = dstDoc.getThis().importNode( value, true );
						// A state child with text 1 is added to the destination property each time
						// a value is copied.
						dstDoc.createChildElement( found, "state", "1" );
						Element oldValue = WcmXMLUtil.getChildElement( found, "value" );
						if( oldValue != null )
						{
							found.removeChild( oldValue );
						}
						found.appendChild( cloned );
					}
					else
					{
						// Multi value property
						Element values = WcmXMLUtil.getChildElement( (Element)property, "values" );
						if( values != null )
						{
							// The values element is imported into the destination document first,
							// as DOM nodes cannot be appended across documents.
							Node cloned = dstDoc.getThis().importNode( values, true );
							dstDoc.createChildElement( found, "state", "1" );
							Element oldValue = WcmXMLUtil.getChildElement( found, "values" );
							if( oldValue != null )
							{
								found.removeChild( oldValue );
							}
							found.appendChild( cloned );
						}
					}
				}
			}
			
			// The document title pattern needs the controller
			if( getController() != null )
				getDocumentTitlePattern( dstDoc.getThis() );
				
			// Returns the changed destination; when the source has no properties, null is returned
			// and the destination and title are left unchanged.
			return dstDoc.getThis();
		}
		return null;
    }

	/* Function:     getDocumentTitlePattern
	   Description:  Returns the document title pattern
	   Called:       updateRecordProperties
	   Parameters:
	   destXMLProperties -- The destination document that contains the same property descriptions
	   Returns:
	   Document  -- returns a document with the document title property set
	*/
	protected Document getDocumentTitlePattern( Document destXMLProperties )
	throws Exception
	{
		// The current key is saved so it can be restored at the end; meanwhile the record
		// classification state supplies the store and class for the title lookup.
		String oldKey = WcmAuthoringState.getKey(this);
		WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
		WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);

		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		WcmObjectStorePrefs osp = config.getObjectStorePrefs(aState.objectStoreName);
		// The store preferences name the property that holds the document name; that name is
		// looked up both in the pattern descriptions and in the destination.
		String docNameProp = osp.getDocumentNameProperty();

		WcmXMLProperties xDstProperties = WcmXMLProperties.getXMLProperties( destXMLProperties );

		String primaryClassificationId = (String)authoringDataProvider.getWindowProperty("PrimaryClassificationId");
		// The records provider returns the pattern as an XML string, parsed below into property
		// descriptions.
		String patternPropertiesDesc = recordsManageDataProvider.getDocumentTitle(aState.objectStoreName, aState.classID, primaryClassificationId);
		if( patternPropertiesDesc != null )
		{
			WcmXMLPropDescs xPropDescs = WcmXMLPropDescs.getXMLPropDescs( WcmXMLUtil.getDocumentFromString( patternPropertiesDesc ) );
			Element propDesc = xPropDescs.getPropByName(docNameProp);
			if( propDesc != null )
			{
				Element value = WcmXMLUtil.getChildElement( propDesc, "value" );
				if( value != null )
				{
					// Only one value
					String docTitle = WcmXMLUtil.getChildElementText( propDesc, "value" );
					// Only a non-null pattern value is written; a missing value element is created
					// on the destination property first.
					if( docTitle != null )
					{
						Element docElement = xDstProperties.getPropertyByName( docNameProp );
						Element valueElement = WcmXMLUtil.getChildElement(docElement, "value");
						if( valueElement == null )
						{
							valueElement = xDstProperties.getThis().createElement( "value" );
							docElement.appendChild( valueElement );
						}
						WcmXMLUtil.setElementText( valueElement, docTitle );
					}
				}
			}
		}

		// The previous key is restored so callers keep working with their own authoring state.
		WcmAuthoringState.setKey(oldKey, this);

		// The argument document is returned, changed in place.
		return destXMLProperties;
	}

    public Document onGetProperties(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        String symName = request.getParameter( "propertySymname" );
        Document docRecordTemplateProperties =(Document)authoringDataProvider.getWindowProperty("recordTemplateProperties");
        Document docRecordTemplatePropDescs = (Document)authoringDataProvider.getWindowProperty("recordTemplatePropDescs");
        // Record properties are returned only for a propertySymname request while both record
        // documents exist.
        if( docRecordTemplateProperties != null && docRecordTemplatePropDescs != null && symName != null )
        {
			// Get propdescs
        	WcmXMLPropDescs recordTemplateXMLPropDescs = new WcmXMLPropDescs( docRecordTemplatePropDescs );
			Element propDesc = recordTemplateXMLPropDescs.getPropByName( symName, "" );
			if( propDesc != null )
			{
				String value = WcmXMLUtil.getChildElementText( propDesc, "ishidden" );
				// A missing ishidden or "0" counts as visible; any other value, such as "1", makes
				// this return null.
				if( value == null || value.equalsIgnoreCase("0") )
				{
					// The key is switched to the record classification state before returning and
					// is not switched back here.
					WcmAuthoringState.setKey( "_declareRecordsTemplateRMClassificationAuthState", this );
					return docRecordTemplateProperties;
				}
			}
		}
        return null;
    }

    public String onGetKey(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        return "_declareRecordsTemplateRMClassificationAuthState";
    }

	public Document onGetPropertyDescs(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
 		// May be null when no records template has stored descriptions.
 		return (Document)authoringDataProvider.getWindowProperty("recordTemplatePropDescs");
 	 }

	public String onGetLocation( String objectStoreName)
	throws Exception
	{
		// Returns null when there is no records provider, no classification root, or no subfolder
		// result.
		if( recordsManageDataProvider != null )
		{
			String classificationRoot = recordsManageDataProvider.getClassificationSchemeRootPath( objectStoreName );
			if( classificationRoot != null )
			{
				String results = recordsManageDataProvider.getContainerSubfolders( objectStoreName, classificationRoot, 2, null, false );
				if( results != null )
				{
					// The subfolder result is an XML string, parsed before WPRMUtil picks the
					// location container from it.
					return WPRMUtil.findLocationContainer(WcmXMLUtil.getDocumentFromString( results ) );
				}
			}
		}
		return null;
	}

	public void render(Writer w)
	throws Exception
	{
		if( className != null )
		{
			getPropertiesInfoPage().setXSLParameter( "className", className );
		}

		// The record state is read under the records key, then the key is set to the entry wizard
		// key before rendering, whatever it was before.
		WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
		WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);
		String recordClassName = (String)aState.getValue("className");
		WcmAuthoringState.setKey("_entryWizardAuthState", this);
		if (recordClassName != null)
			getPropertiesInfoPage().setXSLParameter("recordClassName", recordClassName);

		getPropertiesInfoPage().render(w);
 	 }

	public void onSubmit( HttpServletRequest request, HttpServletResponse response )
	throws Exception
	{
		Document docRecordTemplateProperties =(Document)authoringDataProvider.getWindowProperty("recordTemplateProperties");
        Document docRecordTemplatePropDescs = (Document)authoringDataProvider.getWindowProperty("recordTemplatePropDescs");
        if( docRecordTemplateProperties != null && docRecordTemplatePropDescs != null )
        {
			Boolean initFromXML = (Boolean)authoringDataProvider.getModuleProperty( "initPropsXML" );
			// In the thick client mode the record properties are set from the request only when
			// the command call carries a non-empty propertiesXml map; otherwise nothing is
			// changed.
			if( initFromXML!=null && initFromXML.booleanValue() )
			{
				// Thick client
				Hashtable params = getController().getPageParameters();
				Map properties = (Map)IntegrationUtil.getCommandCall(getController()).getParameters().get("propertiesXml");
				if(null != properties && properties.size() > 0) {
					propertiesUtil.initializeClientProps(docRecordTemplateProperties, docRecordTemplatePropDescs, request, params, getController());
				}
			}
			else
			{
				// In the browser mode the record properties are updated from request fields named
				// with the "RecordsManages-" prefix, using the controller's date locale.
				propertiesUtil.updateProps(docRecordTemplateProperties, docRecordTemplatePropDescs, request, DateControlUtil.getLocale(getController()), "RecordsManages-", getController(), getName());
			}
		}
	}

	/**
	 * After entering the panel we may wish to sync our data provider
	 * with the server.
	 */
	public void panelInit()
	throws Exception
	{
		super.panelInit();
		// The template is read again when it is still null, since panelInit may run before the
		// field is set.
		if(entryTemplate==null)
		{
			entryTemplate = (WcmEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
		}

		// Set versioning
		String versionValue = entryTemplate.getVersionValue();
		if ( versionValue != null && versionValue.length() > 0 )
		{
			WcmPropertiesInfoPage infoPage = getPropertiesInfoPage();
			// A version value of "0" sets promoteVersion to true and any other non-empty value
			// sets it false; a null or empty value leaves it unset.
			if (versionValue.equals("0"))
				infoPage.setModuleProperty("promoteVersion", Boolean.TRUE );
			else
				infoPage.setModuleProperty("promoteVersion", Boolean.FALSE );
		}

		// Load server properties for the class of the entry template.
		String classId = entryTemplate.getClassDescId();
		if ( classId != null && classId.length() > 0)
		{
				// With a class id but no object store name nothing is loaded and ShowProps is not
				// set.
				if (authorState.objectStoreName != null)
				{
					// The class id is written into the shared authoring state before the
					// properties XML is rebuilt, since that update reads the state.
					authorState.classID = classId;
					propertiesUtil.updateEntryTemplatePropertiesXMLs( authoringDataProvider, authorState, entryTemplate, nType);

					//** Show the properties
					authoringDataProvider.setClassProperty( "ShowProps", Boolean.TRUE );
				}
		}
		else
		{
			super.panelInit();
		}
	}


	public void panelSave(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		// Save the recod metadata before the
    	// left side in the panel is saved.
    	onSubmit(request,response);
		// The record values are stored from the request first, so they are in place before the
		// superclass saves the entry side.
		super.panelSave( request, response );
	}

	public boolean panelValidate()
	throws Exception
	{
		final boolean result = super.panelValidate();
		// If the entry properties fail, the record properties are not validated.
		if(result == false)
		 return result;
				
		// Validate the properties and send exception messages to the Information page
		String propertyKey = null;
		// With type 2 the key is per store and selection; for example store "OS1" and selection
		// "{A}" give "OutputXMLOS1{A}".
		if (nType == 2)
		{
			// Key per object store and selected object
			propertyKey = new StringBuffer().append("OutputXML").append(authorState.objectStoreName).append(authorState.selectedID).toString();
		}
		else
		{
			propertyKey = "OutputXML";
		}

		Document docProperties = (Document)authoringDataProvider.getWindowProperty(propertyKey);
		Document docRecordTemplateProperties =(Document)authoringDataProvider.getWindowProperty("recordTemplateProperties");
        Document docRecordTemplatePropDescs = (Document)authoringDataProvider.getWindowProperty("recordTemplatePropDescs");
		if( docRecordTemplateProperties != null && docRecordTemplatePropDescs != null && docProperties != null )
		{
			// The entry's entered values are copied into the record properties first, so shared
			// property names validate with what the user typed; the return value is not needed
			// because the record document changes in place.
			updateRecordProperties( docProperties, docRecordTemplateProperties );
			try
			{
				// -- propsExceptions
				List propsExceptions = propsUtil.validate( docRecordTemplateProperties, docRecordTemplatePropDescs, false, locale, getName(), getController());

				// -- recordsExceptions
        		List recordsExceptions = propertiesUtil.validate( docRecordTemplateProperties, docRecordTemplatePropDescs, false, DateControlUtil.getLocale(getController()), getController(), getName());

				// Explode if there are any exceptions
				if( propsExceptions.size() > 0 || recordsExceptions.size() > 0 )
				{
					// Concatinate the list
					ArrayList mergedList = new ArrayList();
					mergedList.addAll( propsExceptions );
					mergedList.addAll( recordsExceptions );

					// The merged errors are kept for the information page, the exception page is
					// opened, and false blocks the wizard from moving on.
					getPropertiesInfoPage().setModuleProperty( "propertyExceptions", mergedList );

					WcmDesignerPropertiesUtil.openExceptionPage( mergedList, getController(), getName());

					return false;
				}
				// clean validation errors list
				getPropertiesInfoPage().setModuleProperty( "propertyExceptions", null );
			}
			catch( WcmException w )
			{
				// A thick client window cannot open an exception page, so the error is rethrown
				// wrapped with the current command call so it can be shown as an alert.
				if( IntegrationUtil.isThickClientWindow(getController()) )
				{
					//
					// since we cannot open an exception page in this mode, we show the user an alert
					// Take the Exception and throw it as a ThickClientIntegrationException.
					//
					CommandCall cc = (CommandCall)getController().getWindowProperty( "_COMMAND" );
					ThickClientIntegrationException tce = new ThickClientIntegrationException(w,getController(), cc);
					throw tce;
				}
				throw w;
			}
		}

		// True here, since a false result returned earlier.
		return result;
	}

	public Iterator getValidationErrors()
    {
        // Only delegates; errors reported through the exception page above are not added here.
        return super.getValidationErrors();
    }
}
