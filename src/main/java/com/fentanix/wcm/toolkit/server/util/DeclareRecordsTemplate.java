/*
 * Represents a declare-records entry template as an XML DOM held in the inherited doc field, and
 * manages its list of classification folders. setClassifications rebuilds the wcm:classifications
 * element from a folder search response, storing each folder's id and object store name.
 * getClassifications reads those ids back and builds a query request through
 * prepareFolderSQLStatement. It runs the request with the navigation data provider, then filters
 * and relabels the result in transformXML and puts it back in template order with
 * sortbyOriginalOrder.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is a representation of a DeclareRecordsTemplate DOM.
 * 
 */
public class DeclareRecordsTemplate extends BaseTemplate
{	
	/** 
	 * Returns the template type <code>String</code> corresponding to this class. 
	 */

	protected String getTemplateName() { return TEMPLATE_TYPE; }
	protected static final String XPATH_CLASSIFICATIONS = "/wcm:entrytemplate/wcm:classifications"; //$NON-NLS-1$
	protected static final String XPATH_CLASSIFICATION  = "/wcm:entrytemplate/wcm:classifications/wcm:classification"; //$NON-NLS-1$
	public static final String ELEM_CLASSIFICATIONS = "classifications"; //$NON-NLS-1$
	public static final String ELEM_CLASSIFICATION = "classification"; //$NON-NLS-1$
	public static final String ELEM_OBJECTSET = "objectset"; //$NON-NLS-1$

	/** Instructions' keys. */
	public static final String INST_RECORD_CLASSIFICATION 	= "recordsclassifications"; //$NON-NLS-1$
	public static final String INST_RECORD_PROPERTIES 		= "recordsproperties"; //$NON-NLS-1$
	public static final String INST_RECORD_CLASS_ACCESS 	= "recordclassaccess"; //$NON-NLS-1$
	public static final String INST_CLASSIFICATION_LIST_ACCESS	= "classificationlistaccess";   //$NON-NLS-1$
	public static final String INST_PRIMARY_CLASSIFICATION  = "primaryclassification"; //$NON-NLS-1$
	/**
	 * Empty search response whose objectset holds only a count of 0; returned when the template
	 * has no classifications and reused as the shell for sorted results.
	 */
	public static final String EMPTY_XML = "<?xml version='1.0'?>\n"+  //$NON-NLS-1$
	"<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n"+ //$NON-NLS-1$
	"<objectset><count>0</count></objectset>\n"+ //$NON-NLS-1$
	"</response>\n"; //$NON-NLS-1$

	protected static final WcmString wsClassificationID  = new WcmString("server.DeclareRecordsTemplate.wsClassificationID", "{0} Identifier"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Symbolic name written by transformXML over the record category and record folder identifier
	 * properties.
	 */
	protected static final String CLASSIFICATION_ID = "RMClassificationID";  //$NON-NLS-1$

	public static final String TEMPLATE_TYPE = "DeclareRecords"; //$NON-NLS-1$

	/** Additional keys for <code>BaseTemplate</code>. */
	public static final String KEY = "_declareRecordsTemplate"; //$NON-NLS-1$

	/** Instructions's keys. */
	public static final String INST_FOLDER 				= "selectfolder"; //$NON-NLS-1$
	public static final String INST_PROPERTIES 			= "setproperties"; //$NON-NLS-1$
	public static final String INST_FILE 				= "selectfile"; //$NON-NLS-1$
	public static final String INST_CONSTRAIN_FOLDER 	= "constrainfolder"; //$NON-NLS-1$
	public static final String INST_RM_CONSTRAIN_CLASSIFICATION	= "rmconstrainclassification"; //$NON-NLS-1$
	public static final String INST_RM_STEPS_REQUIRED	= "rmstepsrequired"; //$NON-NLS-1$
	public static final String INST_RM_CLASSIFICATION   = "selectclassification"; //$NON-NLS-1$

	/**  Mimetype of the template. */
	public static final String MIME_TYPE = "application/x-filenet-declarerecordentrytemplate"; //$NON-NLS-1$

	/**  Class id of the template. */
	public static final String CLASS_ID = "{79954A4A-A14B-4099-B732-5C10AA22F7D0}"; //$NON-NLS-1$

	/** Default template class name. */
	public static final WcmString CLASS_NAME = new WcmString(
		"server.DeclareRecordTemplate.class", //$NON-NLS-1$
		"Record Template"); //$NON-NLS-1$

	/**
	 * Replaces the template's classifications with the folders found under
	 * /wcm:response/wcm:objectset/wcm:folder in the given response. The old classifications
	 * element is removed first, so only the new set remains; a response with no folders leaves an
	 * empty classifications element.
	 */
	public void setClassifications( Document domClassifications ) 
		throws Exception
	{
		Element entryTemplate = getEntryTemplate();
		
		// remove the existing classifications element
		Element classifications	= doc.getElement( XPATH_CLASSIFICATIONS );
		if (classifications != null)
		{
			entryTemplate.removeChild( classifications );
		}

		// write classifications
		classifications	= doc.createChildElement( entryTemplate, ELEM_CLASSIFICATIONS );

		WcmDocumentImpl docClassification = new WcmDocumentImpl( domClassifications );
		NodeList classificationList = docClassification.getNodeList( "/wcm:response/wcm:objectset/wcm:folder" );  //$NON-NLS-1$
		for( int i = 0; classificationList != null && i < classificationList.getLength(); i++ )
		{
			Element srcClassification = (Element)classificationList.item( i );
			String Id   = WcmXMLUtil.getChildElementText( srcClassification, "id" ); //$NON-NLS-1$
			
			String name = ""; //$NON-NLS-1$
			Element objectStore = WcmXMLUtil.getChildElement( srcClassification, "objectstore" ); //$NON-NLS-1$
			// A folder without an objectstore child is stored with an empty object store name.
			if ( objectStore != null ) { name = WcmXMLUtil.getChildElementText( objectStore, "name" ); } //$NON-NLS-1$
			String xpath = "/wcm:entrytemplate/wcm:classifications/wcm:classification[wcm:id='"; //$NON-NLS-1$
			xpath += Id;
			xpath += "']"; //$NON-NLS-1$
			// The lookup runs against the element being built, so an id repeated in the response
			// is written once; ids a, b, a give two classification elements.
			Element dstClassification = doc.getElement( xpath );
			if( dstClassification == null )
			{
				dstClassification = doc.createChildElement( classifications, ELEM_CLASSIFICATION );				
				doc.createChildElement( dstClassification, "id", Id ); //$NON-NLS-1$
				doc.createChildElement( dstClassification, "objectstore", name ); //$NON-NLS-1$
			}


		}

		return;		
	}

	/**
	 * Counts classification elements in the template, giving 0 when the XPath yields no list.
	 */
	public int getClassificationsCount() throws Exception
	{
		NodeList classificationList = doc.getNodeList( XPATH_CLASSIFICATION );
		if( classificationList == null )
			return 0;

		return classificationList.getLength();
	}

	/**
	 * Searches for the folders named by the template's classifications, requesting the given extra
	 * properties, and returns the filtered response in template order.
	 */
	public Document getClassifications( WcmNavigationDataProvider ndp, String[] props ) 
	throws Exception
	{
		// get classification Ids from the template
		NodeList classificationList = doc.getNodeList( XPATH_CLASSIFICATION );
		if( classificationList == null || classificationList.getLength() == 0 )
		{
			// With no classifications no search runs, and the caller gets an empty response rather
			// than null.
			return WcmXMLUtil.getDocumentFromString(EMPTY_XML);
		}		
			
		String folderIds[] = new String[classificationList.getLength()];
		String objectStoreName = null;
		String Id = null;
		for( int i = 0; i < classificationList.getLength(); i++ )
		{
			Element classification = (Element)classificationList.item( i );
			Id = WcmXMLUtil.getChildElementText( classification, "id" ); //$NON-NLS-1$
			// Each iteration overwrites objectStoreName, so the request below names the store of
			// the last classification only.
			objectStoreName = WcmXMLUtil.getChildElementText( classification, "objectstore" ); //$NON-NLS-1$
			folderIds[i] = Id;
		}
		
		String sqlStatement = prepareFolderSQLStatement( objectStoreName, props, folderIds );
		Document domResult = ndp.executeSearch( sqlStatement, 2 );
		// A null search result is returned as it is, without filtering or sorting.
		if( domResult != null )
		{
			// The display name written over identifier properties comes from wsClassificationID in
			// the client's locale.
			domResult = transformXML( domResult, CLASSIFICATION_ID,
					wsClassificationID.toString( ndp.getController().getClientLocale() ) );
			domResult = sortbyOriginalOrder( domResult, folderIds );
		}
		return domResult;
		
	}	

	/**
	 * Rebuilds the response so folders follow the order of folderIds instead of search order. Ids
	 * with no matching folder are skipped, and result folders whose ids are not listed are
	 * dropped. Example: ids [c, a] with result folders a, b, c gives c then a.
	 */
	protected Document sortbyOriginalOrder(Document domSource, String[] folderIds) throws Exception
	{
		WcmDocumentImpl docClassification = new WcmDocumentImpl( domSource );
		Document sorted = WcmXMLUtil.getDocumentFromString(EMPTY_XML);
		WcmDocumentImpl docSorted = new WcmDocumentImpl( sorted );
		Element objectset = docSorted.getElement( "/wcm:response/wcm:objectset" ); //$NON-NLS-1$
		// Without ids to order by, the source document is returned unchanged.
		if( objectset == null || folderIds == null || folderIds.length == 0 )
		{
			return domSource;
		}
		else
		{
			for( int i = 0; i < folderIds.length; i++ )
			{
				String xpath = "/wcm:response/wcm:objectset/wcm:folder[wcm:id='"; //$NON-NLS-1$
				xpath += folderIds[i];
				xpath += "']"; //$NON-NLS-1$
				Element founded = docClassification.getElement( xpath );
				if( founded != null )
				{
					// importNode copies the folder into the new document; the DOM does not allow
					// appending a node that belongs to another document.
					objectset.appendChild( sorted.importNode( founded, true ) );  
				}
			}
		}
		return sorted;
	}

	/**
	 * Wraps a folder query over one object store in an XML request limited to 100 records.
	 * Example: props {Name} and folders {x, y} select d.ObjectType, d.Id, d.IsHiddenContainer,
	 * d.Name and match d.This against object('x') OR object('y').
	 */
	protected String prepareFolderSQLStatement( String objectStoreName,String[] props, String[] folders )
	{
		String sql = "<request>\n" + //$NON-NLS-1$
			"<objectstores>\n" + //$NON-NLS-1$
			"<objectstore id='" + objectStoreName + "'/>\n" + //$NON-NLS-1$ //$NON-NLS-2$
			"</objectstores>\n" + //$NON-NLS-1$
			"<querystatement tablealias='d'>\n" + //$NON-NLS-1$
			"SELECT d.ObjectType, d.Id, " + //$NON-NLS-1$
				preparePropertyStatement( "d", props) + //$NON-NLS-1$
		"FROM folder d " + //$NON-NLS-1$
		"WHERE (" + //$NON-NLS-1$
		prepareWhereClause("d", folders) + //$NON-NLS-1$
		") " +  //$NON-NLS-1$
			"</querystatement>\n" + //$NON-NLS-1$
			"<options maxrecords='100' cursorlocation='client' objectasid='false' />\n" + //$NON-NLS-1$
			"</request>"; //$NON-NLS-1$
		return sql;
	}

	/**
	 * Builds the select list, which always starts with prefix.IsHiddenContainer; entries are
	 * comma-separated and the last is followed by a space. Example: prefix d with props {A, B}
	 * gives "d.IsHiddenContainer, d.A, d.B ", and null or empty props give "d.IsHiddenContainer ".
	 */
	protected String preparePropertyStatement( String prefix, String[] props )
	{
		StringBuffer result = new StringBuffer( 200 );
		result.append( prefix + "." + "IsHiddenContainer" ) //$NON-NLS-1$ //$NON-NLS-2$
			.append( ( props != null && props.length > 0 ) ? ", " : " " ); //$NON-NLS-1$ //$NON-NLS-2$
		for( int i = 0; props != null && i < props.length; i++)
		{
			result.append( prefix + "." + props[i] )//$NON-NLS-1$
				.append( ( i + 1 < props.length ) ? ", " : " "); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result.toString();
	}

	/**
	 * Limits the query to visible folders that are open, or closed and reopened, and joins one
	 * object match per id with OR. With null or no ids the final group is empty, ending in "and (
	 * ) ".
	 */
	protected static String prepareWhereClause( String prefix, String[] folderIds)
	{
		StringBuffer result = new StringBuffer( 200 );
		result.append( "(IsHiddenContainer = false) and (DateClosed is null OR (DateClosed is not null AND ReOpenedDate is not null)) and ( ");  //$NON-NLS-1$
		for( int i = 0; folderIds != null && i < folderIds.length; i++)
		{
			result.append( prefix + ".This = object('" ) //$NON-NLS-1$
				.append( folderIds[i] )
				.append( ( i + 1 < folderIds.length ) ? "') OR " : "') " ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		result.append(") "); //$NON-NLS-1$
		return result.toString();
	}

	/**
	 * Edits the search response in place and returns it. Folders whose Inactive value is 1 are
	 * removed. Record category and record folder identifier properties that have a value get sName
	 * as symname and name as display name. Volume folders are removed unless at least one of them
	 * has a non-empty ReOpenedDate.
	 */
	protected Document transformXML( Document domSource, String sName, String name ) 
		throws Exception
	{
		WcmDocumentImpl docClassification = new WcmDocumentImpl( domSource );
		Node objectset = docClassification.getElement( "/wcm:response/wcm:objectset" ); //$NON-NLS-1$
		
		//get inactive classifications to be filtered out.
		String xpath = "/wcm:response/wcm:objectset/wcm:folder/wcm:properties/wcm:property[wcm:symname='Inactive']";  //$NON-NLS-1$
		NodeList Inactives = docClassification.getNodeList( xpath );  
		for (int i = 0; i < Inactives.getLength(); i++)
		{
			Node inactive = Inactives.item(i); 
			String value = WcmXMLUtil.getChildElementText( (Element)inactive, "value" ); //$NON-NLS-1$
			if (value != null && value.equalsIgnoreCase("1")) //$NON-NLS-1$
			{
				// The property's parent is the properties element, whose parent is the folder
				// taken out of the objectset.
				Node folder = inactive.getParentNode().getParentNode();
				if (folder != null)
					objectset.removeChild(folder);
			}
		}
		
		//Replace recordcatergoryID with classificationID.
		xpath = "/wcm:response/wcm:objectset/wcm:folder/wcm:properties/wcm:property[wcm:symname='RecordCategoryIdentifier']"; //$NON-NLS-1$
		NodeList recordIds = docClassification.getNodeList( xpath ); 
		for (int i = 0; i < recordIds.getLength(); i++)
		{
			Node recordId = recordIds.item(i);
			String value = WcmXMLUtil.getChildElementText( (Element)recordId, "value"); //$NON-NLS-1$
			if (value != null)
			{
				Element temp = WcmXMLUtil.getChildElement( (Element)recordId, "symname" ); //$NON-NLS-1$
				if (temp != null)
					WcmXMLUtil.setElementText( temp, sName);
				temp = WcmXMLUtil.getChildElement( (Element)recordId, "name" ); //$NON-NLS-1$
				if (temp != null)
					WcmXMLUtil.setElementText( temp, name);
			}
		}
		//Replace recordfolderID with classificationID.
		xpath = "/wcm:response/wcm:objectset/wcm:folder/wcm:properties/wcm:property[wcm:symname='RecordFolderIdentifier']"; //$NON-NLS-1$
		recordIds = docClassification.getNodeList( xpath ); 
		for (int i = 0; i < recordIds.getLength(); i++)
		{
			Node recordId = recordIds.item(i);
			String value = WcmXMLUtil.getChildElementText( (Element)recordId, "value"); //$NON-NLS-1$
			if (value != null)
			{
				Element temp = WcmXMLUtil.getChildElement( (Element)recordId, "symname" ); //$NON-NLS-1$
				if (temp != null)
					WcmXMLUtil.setElementText( temp, sName);
				temp = WcmXMLUtil.getChildElement( (Element)recordId, "name" ); //$NON-NLS-1$
				if (temp != null)
					WcmXMLUtil.setElementText( temp, name);
			}
		}

		//Get rid of volumes unless one of them has been reopened.
		boolean hasReOpen = false;
		// The two predicates are checked separately: a folder matches if any property is named
		// ContainerType and any property holds the volume MIME type.
		xpath = "/wcm:response/wcm:objectset/wcm:folder[wcm:properties/wcm:property/wcm:symname='ContainerType']"
			+ "[wcm:properties/wcm:property/wcm:value='application/x-filenet-rm-volume']";  //$NON-NLS-1$
		NodeList volumes = docClassification.getNodeList( xpath );  
		for (int i = 0; i < volumes.getLength(); i++)
		{
			Node folder = volumes.item(i); 
			Element properties = WcmXMLUtil.getChildElement((Element)folder, "properties"); //$NON-NLS-1$
			if (properties != null)
			{
				xpath = "wcm:property[wcm:symname='ReOpenedDate']";  //$NON-NLS-1$
				// The relative XPath is evaluated from the properties element, and this helper
				// element carries the wcm namespace declaration passed along with it.
				Element nodeWCMNamespace = domSource.createElement("ns"); //$NON-NLS-1$
				nodeWCMNamespace.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");  //$NON-NLS-1$//$NON-NLS-2$
				Node reopendate =  WcmXPathUtil.getNode(properties, xpath, nodeWCMNamespace);
				if (reopendate != null)
				{
					String value = WcmXMLUtil.getChildElementText( (Element)reopendate, "value"); //$NON-NLS-1$
					if (value != null && value.length() > 0)
					{
						// One reopened volume is enough to keep every volume, so the scan stops
						// here.
						hasReOpen = true;
						break;
					}
				}
			}
		}
		// All matched volumes are removed, including those without a properties element.
		if (!hasReOpen)
		{
			for (int i = 0; i < volumes.getLength(); i++)
			{
				Node folder = volumes.item(i); 
				if (folder != null)
					objectset.removeChild(folder);
			}
		}
		return domSource;
	}
}
