/*
 * A select operation limited to documents, used to pick entry templates. initialize reads the
 * entry template type from the page parameters, and that value drives both configureMimeTypes and
 * the MimeType and TargetObjectType clauses that addAdditionalPropsToFilterData adds to the search
 * filter. For the form data type, onStartPage fetches class descriptions and switches the browse
 * list view to a form data stylesheet. renderLayout later does the same for the simple search
 * results, using the classesXML and mySearchPage fields that onStartPage left behind.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.SimpleSearchModule;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.list.BrowseListView;
import com.fentanix.wcm.apps.server.ui.operation.select.SelectOperation;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * SelectEntryTemplateOperation provides an panelWrapper to view items for selection
 * of entry templates.
 */

public class SelectEntryTemplateOperation extends SelectOperation
{
	/**
	 * These values are compared case-insensitively with the "type" or "entryTemplateTypes" page
	 * parameter; some also go into filter clauses as TargetObjectType values.
	 */
	public static final String ENTRY_TEMPLATE_TYPE_DOCUMENT = "document" ;
	public static final String ENTRY_TEMPLATE_TYPE_FOLDER = "folder" ;
            public static final String ENTRY_TEMPLATE_TYPE_CUSTOM_OBJECT = "customobject" ;
            public static final String ENTRY_TEMPLATE_TYPE_DOCUMENT_AND_FOLDER_AND_CUSTOM_OBJECT = "documentFolderCustom" ;
	public static final String ENTRY_TEMPLATE_TYPE_FORM_DATA = "formdata" ;
	public static final String ENTRY_TEMPLATE_TYPE_PAGE = "page" ;
	public static final String ENTRY_TEMPLATE_TYPE_SECTION = "section" ;
	public static final String ENTRY_TEMPLATE_TYPE_LOCAL_SETION = "localsection" ;
	public static final String ENTRY_TEMPLATE_TYPE_CFW_PAGE = "convertforwebpage" ;
	public static final String ENTRY_TEMPLATE_TYPE_CFW_SECTION = "convertforwebsection" ;
	public static final String ENTRY_TEMPLATE_TYPE_CFW_TEXT = "convertforwebtext" ;
	public static final String ENTRY_TEMPLATE_TYPE_CFW = "convertforweb" ;

	/**
	 * Starts empty, so the equalsIgnoreCase checks never meet null; an empty type matches no
	 * constant, so only the parent mime types and the object store clause apply.
	 */
	private String entryType = "";
	private String siteId;
	/**
	 * Set in onStartPage and read again in renderLayout; the search branch may replace the value
	 * the browse branch fetched.
	 */
	private Document classesXML;
	private BrowseListView browseListView ;
	/**
	 * Assigned only in the form data branch of onStartPage; renderLayout checks it for null.
	 */
	private SimpleSearchModule mySearchPage ;
	
	//the target object store name passed in as a page parameter.
	private String targetObjectStoreId; 
	/**
	 * Initializes the operation from the page parameters.
	 */
	public void initialize() throws Exception
    {
		WcmController controller = getController();
		// cleanup() runs before any parameter is read whenever the controller reports new page
		// parameters.
		if ( controller.peekNewPageParameters()){cleanup();}
		// "type" wins; "entryTemplateTypes" is read only when "type" is missing or empty, and if
		// both are empty entryType keeps its current value.
		String entryTemplateType = controller.getPageParameterString("type");
		   if ( entryTemplateType == null || entryTemplateType.length() == 0 ) {
		      entryTemplateType = controller.getPageParameterString("entryTemplateTypes");
		   }
		if ( entryTemplateType != null && entryTemplateType.length() > 0)
		{
			entryType = entryTemplateType;
		}
           // When this is not null, addAdditionalPropsToFilterData adds a TargetObjectStoreName
           // clause for every entry type.
           targetObjectStoreId=WcmEncodingUtil.decodeLabel(controller.getPageParameterString("TargetObjectStoreName"));

		// These inherited settings are made before super.initialize() is called, so they are
		// already in place while the parent initializes.
		sSelectMode = "documentsOnly";
		showSearch = false;
		hideSimpleSearchFilterClass=true;
		includeSubClass=true;
		hideFilterClass=true;
		super.initialize();
		// Used only by the local section branch of the filter.
		siteId = controller.getPageParameterString("siteId");
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		super.onStartPage(request,response);
		// Only form data templates need class descriptions; other types render with the parent's
		// list views unchanged.
		if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_FORM_DATA))
		{
			WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
			WcmNavigationDataProvider ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
			WcmNavigationState navState = WcmNavigationState.getInstance(ndp);
			// The browse list gets class data only when the navigation state names a non-empty
			// object store and a browse list view exists.
			if ((null != navState.objectStoreName) && (navState.objectStoreName.length()>0))
			{
				browseListView = (BrowseListView)getBrowseListView();
				if(browseListView!=null)
				{
					// Only the class id in this one-element array is requested; a null result
					// leaves the list view's stylesheet untouched.
					classesXML = adp.getObjectStoreClasses(navState.objectStoreName,new String[] {"{F007569B-B179-40CB-8EE8-D236AEA6C157}"},false);
	   				if (classesXML != null) {
						setXSLData(browseListView, classesXML);
	   				}				
				}
			}
			// The search object store's classes are fetched here but not applied; renderLayout
			// applies them at render time.
			mySearchPage = getSimpleSearchPage();
			if(mySearchPage!=null)
			{
				String objectStoreName = mySearchPage.getSearchObjectStore();
				// With no search object store, classesXML keeps the browse result, or null if none
				// was fetched.
				if(objectStoreName!=null)
				  classesXML=adp.getObjectStoreClasses(objectStoreName,new String[] {"{F007569B-B179-40CB-8EE8-D236AEA6C157}"},false);
			}
		}
	}
	
	public void renderLayout(Writer w) throws Exception
	{
		// Runs after onStartPage, so the search results view gets the same stylesheet and
		// classDescs parameter as the browse view.
		if(null != mySearchPage)
		{
			WcmItemsListView searchListView = mySearchPage.getSimpleSearchResultsListView();
			setXSLData(searchListView, classesXML);
		}
		super.renderLayout(w);
	}

	private void setXSLData(WcmItemsListView listView, Document classesXML) throws Exception
	{
		// The type is checked again, so calls for other types do nothing; classesXML may be null
		// here when no fetch returned data.
		if(entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_FORM_DATA))
		{
			listView.setXSL("list"+File.separator+"FormDataEntryTemplatesListView.xsl");
			listView.setXSLParameter("classDescs", classesXML);
		}
	}

	/**
	 * Configure Mimetypes
     */
	protected void configureMimeTypes()
	{
		// Document, folder, custom object, form data and the combined type return without setting
		// sMimeTypes; their templates are matched by the MimeType clauses in
		// addAdditionalPropsToFilterData. Any unlisted type falls through to
		// super.configureMimeTypes().
		if ( entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_DOCUMENT) == true )
		{
			return;
		}
		else if ( entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_FOLDER) == true )
		{
			return;
		}
                else if ( entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_CUSTOM_OBJECT) == true )
		{
			return;
		}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_FORM_DATA))
		{
			return;
		}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_DOCUMENT_AND_FOLDER_AND_CUSTOM_OBJECT))
		{
			return;
		}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_PAGE))
		{
			sMimeTypes = new String[] {"application/x-filenet-pageentrytemplate"};}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_SECTION))
		{
			sMimeTypes = new String[] {"application/x-filenet-sectionentrytemplate"};}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_LOCAL_SETION))
		{
			sMimeTypes = new String[] {"application/x-filenet-localsectionentrytemplate"} ;
		}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_CFW_PAGE))
		{
			sMimeTypes = new String[] {"application/x-filenet-cfwpageentrytemplate"};}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_CFW_SECTION))
		{
			sMimeTypes = new String[] {"application/x-filenet-cfwsectionentrytemplate"};}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_CFW_TEXT))
		{
			sMimeTypes = new String[] {"application/x-filenet-cfwtextentrytemplate"} ;
		}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_CFW))
		{
			// The general convert-for-web type accepts all three convert-for-web template mime
			// types at once.
			sMimeTypes = new String[] {"application/x-filenet-cfwpageentrytemplate",
									   "application/x-filenet-cfwsectionentrytemplate",
									   "application/x-filenet-cfwtextentrytemplate"} ;
		}
		else
		{
			super.configureMimeTypes();
		}
	}
	/**
	 * Adds property clauses to the filterData for constructing search
	 * filters on mimetypes
	 * 
	 * @param filterData the filter data to be manipulated
	 * @throws Exception when encountering an error while adding the clause
	 */
	protected void addAdditionalPropsToFilterData(FilterData filterData) throws Exception
	{
		// Each of the first three branches builds one grouped clause. For "folder" it reads:
		// (MimeType = application/x-filenet-entrytemplate AND TargetObjectType = folder) OR
		// MimeType = application/x-filenet-folderentrytemplate. entryType is passed exactly as the
		// user cased it.
		if ( entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_DOCUMENT) == true )
		{
		     filterData.addPropBeginClause("DOCUMENT", "MimeType", "typestring", "eq", "and", "application/x-filenet-entrytemplate");
		     filterData.addProp("DOCUMENT", "TargetObjectType", "typestring", "eq", "and", entryType);
		     filterData.addPropEndClause("DOCUMENT", "MimeType", "typestring", "eq", "or",
							  "application/x-filenet-documententrytemplate");

		}
		else if ( entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_FOLDER) == true )
		{
		     filterData.addPropBeginClause("DOCUMENT", "MimeType", "typestring", "eq", "and", "application/x-filenet-entrytemplate");
		     filterData.addProp("DOCUMENT", "TargetObjectType", "typestring", "eq", "and", entryType);
		     filterData.addPropEndClause("DOCUMENT", "MimeType", "typestring", "eq", "or",
							 "application/x-filenet-folderentrytemplate");
		}
		else if ( entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_CUSTOM_OBJECT) == true )
		{
		     filterData.addPropBeginClause("DOCUMENT", "MimeType", "typestring", "eq", "and", "application/x-filenet-entrytemplate");
		     filterData.addProp("DOCUMENT", "TargetObjectType", "typestring", "eq", "and", entryType);
		     filterData.addPropEndClause("DOCUMENT", "MimeType", "typestring", "eq", "or",
							 "application/x-filenet-customobjectentrytemplate");
		}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_FORM_DATA) == true)
		{
			 // Form data also requests TargetObjectClassId in the results and fixes
			 // TargetObjectType to "document".
			 filterData.addSelectProp("DOCUMENT", "TargetObjectClassId");
		     filterData.addPropBeginClause("DOCUMENT", "MimeType", "typestring", "eq", "and", "application/x-filenet-entrytemplate");
		     filterData.addProp("DOCUMENT", "TargetObjectType", "typestring", "eq", "and", "document");
		     filterData.addPropEndClause("DOCUMENT", "MimeType", "typestring", "eq", "or",
							  "application/x-filenet-formdataentrytemplate");
		}
		else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_LOCAL_SETION) && (siteId != null))
		{
			// A local section adds only the site clause, and only when siteId was given; its mime
			// type comes from configureMimeTypes.
			filterData.addProp("DOCUMENT", "TargetSiteId", "typestring", "eq", "and", siteId);
		}
                else if (entryType.equalsIgnoreCase(ENTRY_TEMPLATE_TYPE_DOCUMENT_AND_FOLDER_AND_CUSTOM_OBJECT) == true )
                {
		     // Three groups for document, folder and custom object; the second and third groups
		     // open with "or", so a template matching any one group qualifies.
		     filterData.addPropBeginClause("DOCUMENT", "MimeType", "typestring", "eq", "and", "application/x-filenet-entrytemplate");
		     filterData.addProp("DOCUMENT", "TargetObjectType", "typestring", "eq", "and", "document");
		     filterData.addPropEndClause("DOCUMENT", "MimeType", "typestring", "eq", "or",
							  "application/x-filenet-documententrytemplate");
	             filterData.addPropBeginClause("DOCUMENT", "MimeType", "typestring", "eq", "or", "application/x-filenet-entrytemplate");
		     filterData.addProp("DOCUMENT", "TargetObjectType", "typestring", "eq", "and", "folder");
		     filterData.addPropEndClause("DOCUMENT", "MimeType", "typestring", "eq", "or",
							 "application/x-filenet-folderentrytemplate");   
	             filterData.addPropBeginClause("DOCUMENT", "MimeType", "typestring", "eq", "or", "application/x-filenet-entrytemplate");
		     filterData.addProp("DOCUMENT", "TargetObjectType", "typestring", "eq", "and", ENTRY_TEMPLATE_TYPE_CUSTOM_OBJECT);
		     filterData.addPropEndClause("DOCUMENT", "MimeType", "typestring", "eq", "or",
							  "application/x-filenet-customobjectentrytemplate");                  
                }
		// This runs after any type branch, including when no branch matched, so every search is
		// narrowed to the target object store when one was passed.
		if(targetObjectStoreId!=null)
		{
		      filterData.addProp("DOCUMENT", "TargetObjectStoreName", "typestring", "eq", "and", targetObjectStoreId); 
		}  
	}
}
