package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Provides functionality for categories support.
 */
public class CategoriesUtil
{
    // XPath to the folder where the selected categories are found.
    public static final String FOLDER_PATH="/response/objectset/folder";

	/**
	 * Returns the XML of the retrieved objects for the given selected categories.
	 * @param ds WcmDataStore used to access the Object Store.
	 * @param os Name of the Object Store from which
	 * 		properties will be retrieved.
     * @param objectIDs String array of object GUIDs for which to retrieve data.
	 * 	@param props String array of properties to retrieve.
	 * @return The category (folder class) XML Document containing the results.
	 */
	public static Document getCategoriesXML(WcmDataStore ds, String os,
		String[] objectIDs, String[] props) throws Exception
	{
		// To retrieve data, create an XML valid for FilterData.
		Document rval=null;
		// FilterData is built first and then serialized and parsed into a second FilterData, fd2,
		// which runs the query. Only the parsed copy talks to the session.
		FilterData fd=new FilterData();
		fd.setObjectStoreName(os);
		// props is looped over without a null check, so it must not be null. objectIDs may be
		// null.
		for (int i=0; i<props.length; i++)
			fd.addSelectProp("FOLDER", props[i]);
		// Each ID is added with "or", so the result holds every folder that matches any one of the
		// given IDs.
		for (int i=0; objectIDs!=null && i<objectIDs.length; i++)
			fd.addProp("FOLDER", "id", "type", "eq", "or", objectIDs[i]);
		// The object store is queried only when at least one ID is given. With a null or empty
		// array, the caller gets a response whose objectset count is 0.
		if (objectIDs!=null && objectIDs.length>0)
		{
			FilterData fd2=FilterData.getFilterData(
				WcmXMLUtil.getDocumentFromString(fd.toString()));
			Session session = WcmServerCredentials.getCurrent(ds).getSession();
			rval=fd2.getResults(session);
		}
		else // Keine Objekte für das Filtern ausgewählt --> Nur Dummy XML ausgeben
			rval=WcmXMLUtil.getDocumentFromString(
				"<?xml version='1.0'?>\n"+
				"<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n"+
				"<objectset><count>0</count></objectset>\n"+
				"</response>\n");
		return rval;
	}
	
	/**
	 * Returns an array containing the IDs of the selected categories.
	 * @param xml Selected Categories Document.
	 * @return Categories ID array.
	 */
	public static String[] getCategoryIDs(Node xml) throws Exception
	{
		// Retrieve specified objects and return array of IDs
		String[] rval=null;
		List folderList=XMLNodeUtil.getSelectNodeList(xml, CategoriesUtil.FOLDER_PATH);
		int len=folderList.size();
		// With no folder nodes the method returns null, not an empty array. IDs keep the document
		// order of the folders.
		if (len>0)
		{
			int i=0;
			rval=new String[len];
			Iterator it=folderList.iterator();
			while (it.hasNext())
				rval[i++]=XMLNodeUtil.getChildNodeText((Node)it.next(), "id");
		}
		return rval;
	}
}
