package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Event;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;

import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * The HistoryDataProvider class is a data provider for getting the
 * audit (event) history of objects.
 * 
 */
public class HistoryDataProvider extends WcmDpModule
{
    /**
     * This is convenience string containing this class's fully qualified path
     * name. One can use this in the &lt;javaclass&gt; element of the include or
     * module files to register a data provider subclass with a module.
     */
    public static final String TYPE = "com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider";

    /**
     * This is a static string containing empty xml.
     */
    public static final String EMPTY_XML =
        "<?xml version='1.0'?>\n" +
        "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
        "<objectset><count>0</count></objectset>\n" +
        "</response>\n";

    /**
     * This is a static document parsed from the empty xml.
     */
    public static Document EMPTY_XML_DOCUMENT = null;
    static {
        // If parsing fails, the stack trace is printed and EMPTY_XML_DOCUMENT stays null. Loading
        // the class still succeeds.
        try {
            EMPTY_XML_DOCUMENT = WcmXMLUtil.getDocumentFromString(EMPTY_XML);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set only by initialize. The other methods pass it as is to ObjectFactory or getSearch, so
     * initialize must run before them.
     */
    private Session session;
    /**
     * One transformer per provider. getEvents sets its stylesheet, input and parameters again on
     * each use.
     */
    private WcmXSLUtil xslTransform = new WcmXSLUtil();
        
    /* (non-Javadoc)
     * @param objectStoreName   Name of the Object Store.
     * @param objectType        The object type.
     * @param objectId          Id of the Object of type ObjectTypes of ClassDefinition.
     * @return A xml document containing the audit definitions (from the XML resource)
     *          of a class definition
     */
    public Document getRegisteredEventsXML(String objectStoreName, int objectType, String objectId) throws Exception
    {
        // Get the class description from the Object
        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
        BaseObject baseObject = objectStore.getObject(objectType, objectId);
        String classId = baseObject.getClassId();
        ClassDescription cd = (ClassDescription)objectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, classId);

        String eventsXML = null;
        try
        {
            eventsXML = cd.getRegisteredEventsXML();
        }
        catch (Exception ex)
        {
            String errMessage = ex.getMessage();
            // Only an error naming both GetRegisteredEventsXML and E_OBJECT_NOT_FOUND is
            // swallowed, and the method then returns null instead of a document. Any other failure
            // is rethrown.
            if  (errMessage != null &&
                errMessage.indexOf("GetRegisteredEventsXML") >= 0 &&
                errMessage.indexOf("E_OBJECT_NOT_FOUND") >= 0)
            {
                //do nothing
            }
            else
            {
                throw ex;
            }
        }
        return (eventsXML == null) ? null : WcmXMLUtil.getDocumentFromString(eventsXML);
    }

    /**
     * Initializes the Session member variable from data that server
     * stores in the data store.
     *
     * @throws Exception on failure.
     */
    public void initialize() throws Exception
    {
        WcmDataStore dataStore = getDataStore();

        WcmServerCredentials serverCredentials = dataStore.getServerCredentials();
        session = serverCredentials.getSession();
    }

    /**
     * Returns a string[] with the property names of the Object identified with the 
     * object store.
     *
     * @param objectStoreName   Name of the Object Store.
     * @param eventId           The Id of the Event object within the object store.
     *
     * @return A string[] with a list of all the modified properties of the source object
     * at the time the event was created.
     */
    public String[] getModifiedProperties(String objectStoreName, String eventId) throws Exception
    {
        // Get the event
        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
        Event event = (Event)objectStore.getObject(BaseObject.TYPE_EVENT, eventId);

        // Get the list of modified properties from the event
        Values myvalues = event.getPropertyValuesValue("ModifiedProperties");

        Iterator myiterator = myvalues.iterator();
        // The array is sized from the values count and filled in iterator order. An event with no
        // modified properties gives an empty array.
        String[] properties = new String[myvalues.size()];
        int index = 0;
        while (myiterator.hasNext())
        {
            Value value = (Value)myiterator.next();
            properties[index] = value.getStringValue();
            index++;
        }
        return properties;
    }

    /**
     * Returns the xml of the given properties of the event's source object.
     *
     * @param objectStoreName   Name of the Object Store.
     * @param eventId           The Id of the Event object within the object store.
     * @param properties        The names of the properties whose xml will be returned
     *
     * @return A xml document containing the requested properties of the source object
     * at the time the event was created.
     */
    public Document getSourcePropertiesXML(String objectStoreName, String eventId, String[] properties) throws Exception
    {
        // Get the event
        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
        Event event = (Event)objectStore.getObject(BaseObject.TYPE_EVENT, eventId);

        // Return the xml document containing thew list of properties
        return WcmXMLUtil.getDocumentFromString(event.getSourceObjectPropertiesXML(properties));
    }

    /**
     * Returns a document with the xml list of the events. 
     *
     * @param   Request     The XML document containing the request with criteria
     *                      for the event list.
     *
     * @return              The document containing the event list XML.
     */
    public Document getEvents(Document Request) throws Exception
    {
        // Get the search query from the request XML using HistoryRequestTransform.xsl
    	xslTransform.setXSLRelative(File.separator + "WEB-INF" + File.separator + "xsl" + File.separator + "include" + File.separator + "HistoryRequestTransform.xsl");
        // The request stylesheet turns the request into the search XML run below. Both the
        // stylesheet and the input must be set before transformToString.
        xslTransform.setXML(Request);
        Search search = ObjectFactory.getSearch(this.session);
        String results = search.executeXML(xslTransform.transformToString());

        // Transform the query result to the XML expected by the client.
        xslTransform.setXSLRelative(File.separator + "WEB-INF" + File.separator + "xsl" + File.separator + "include" + File.separator + "HistoryResponseTransform.xsl");
        // The second stylesheet replaces the first. The original request is passed in as
        // requestXML alongside the search results.
        xslTransform.setXSLParameter("clientLocale", locale);
        xslTransform.setXML(WcmXMLUtil.getDocumentFromString(results));
        xslTransform.setXSLParameter("requestXML", Request);
        return xslTransform.transformToDom();
    }
}
