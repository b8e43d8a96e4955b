/*
 * Shows the property sheet of the object selected in the authoring state, including the contents
 * of objects referenced by its object-valued properties, by transforming XML through an XSL
 * stylesheet. initialize must run first, because it sets the data provider, shared authoring
 * state, locale, stylesheet and workplace configuration that the other methods read. onStartPage
 * loads the object's properties and its class descriptors, then fetches each referenced object's
 * properties and class descriptors and hands everything to the stylesheet as parameters. render
 * then either runs the transform or writes a fixed "no properties" table, depending on the two
 * flags onStartPage set.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An implementation of a WCM XSL UI module. This class shows a list of properties.
 *
 */
public class WcmPropertiesInfoViewPage extends WcmXSLModule
{
    /**
     * All four paths apply the same predicate chain to the class's property descriptors: not
     * hidden, settable or user-owned, not system-generated unless multi-valued, not named
     * DestinationDocuments, and data type 7. Because the filter is identical, the lists they
     * return line up entry by entry, and onStartPage indexes them with one counter.
     */
    private static final String XML_PROPERTY_DESC_ID_NODE_PATH = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:ishidden!=1][wcm:issysowned=0 or (wcm:isreadonly!=1 and wcm:setability!=3)][(wcm:issysgen!=1 and wcm:setability!=1) or wcm:cardinality!=0][wcm:symname!=\"DestinationDocuments\"][wcm:datatype=7]";
    /**
     * Selects the id of each descriptor matched by the shared filter; it is passed to the
     * stylesheet as expansionIDArray.
     */
    private static final String XML_PROPERTY_ID_NODE_PATH = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:ishidden!=1][wcm:issysowned=0 or (wcm:isreadonly!=1 and wcm:setability!=3)][(wcm:issysgen!=1 and wcm:setability!=1) or wcm:cardinality!=0][wcm:symname!=\"DestinationDocuments\"][wcm:datatype=7]/wcm:id";
    private static final String XML_CARDINALITY_NODE_PATH = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:ishidden!=1][wcm:issysowned=0 or (wcm:isreadonly!=1 and wcm:setability!=3)][(wcm:issysgen!=1 and wcm:setability!=1) or wcm:cardinality!=0][wcm:symname!=\"DestinationDocuments\"][wcm:datatype=7]/wcm:cardinality/text()";
    private static final String XML_SYMNAME_NODE_PATH = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:ishidden!=1][wcm:issysowned=0 or (wcm:isreadonly!=1 and wcm:setability!=3)][(wcm:issysgen!=1 and wcm:setability!=1) or wcm:cardinality!=0][wcm:symname!=\"DestinationDocuments\"][wcm:datatype=7]/wcm:symname/text()";






    private static final String sName = "WcmPropertiesInfoViewPage";

    /**
     * Object type code for this page; 5, 6 and 7 choose the objectType and titleTag parameters,
     * and any other value sets neither.
     */
    private int nType;
    private WcmAuthoringDataProvider adp;
    /**
     * Shared authoring state supplying the object store name, selected id, object type and class
     * id used by every data request here.
     */
    private WcmAuthoringState aState = null;
    private WcmWorkplaceConfig config;
    /**
     * Stays false until onStartPage runs, so render writes nothing if it is called before then.
     */
    private boolean bRender = false;
    /**
     * Set only when both the class descriptors and the object's properties were obtained;
     * otherwise render writes the fallback table.
     */
    private boolean bRenderProps = false;
    /**
     * These three sets are rebuilt on each page start and hold exactly one entry per matched
     * property descriptor, in the same order, so the stylesheet can pair them by position.
     */
    private WcmXSLUtil.NodeSet xmlPropdescs = new WcmXSLUtil.NodeSet();
    private WcmXSLUtil.NodeSet xmlProperties = new WcmXSLUtil.NodeSet();
    private WcmXSLUtil.NodeSet xmlMultiObjectValue = new WcmXSLUtil.NodeSet();

    protected WcmPropertiesInfoViewPage() throws Exception
    {
        // A page built with this constructor alone keeps type 1, which matches none of the type
        // cases below.
        setName(sName);
        // default type
        nType = 1;
    }

    /**
     * Creates a new WcmPropertiesInfoViewPage with the specificed object type.
     * @param type The type of the object.
     */
    public WcmPropertiesInfoViewPage(int type) throws Exception
    {
        // The chained constructor sets the module name before the type is replaced.
        this();
        nType = type;
    }

    /**
     * Initialize this module
     */
    public void initialize() throws Exception
    {
        // query the data provider
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // Needs the data provider just queried; getOutputXML and getPropertiesXML dereference both
        // fields.
        aState = WcmAuthoringState.getInstance(adp);

        // author the XSL
        WcmController controller = this.getController();
        this.locale = controller.getClientLocale();
        // The stylesheet path is relative and joined with the platform separator.
        setXSL("info" + File.separator + "WcmPropertiesInfoViewPage.xsl");
        // create an instance of the workplace configuration class - for this
        // module the information is used to display the site preferences
        // configuration
        config = WcmWorkplaceConfig.getInstance(controller);
        // pass the object types as XSL parameters.
        setXSLParameter("typedocument", 1.0);
        setXSLParameter("typefolder", 2.0);
        setXSLParameter("typecustomobject", 15.0);
    }

    /**
     * These builders insert the symname into a predicate on the property element of the object's
     * properties XML; the singular forms read one value, the plural forms read every entry under
     * values.
     */
    private static String getDocumentIDPath(String symname)
    {
        return "/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname=\'" + symname + "\']/wcm:value/wcm:id/text()";
    }

    private static String getDocumentIDsPath(String symname)
    {
        return "/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname=\'" + symname + "\']/wcm:values/wcm:value/wcm:id/text()";
    }

    private static String getDocumentObjectStorePath(String symname)
    {
        return "/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname=\'" + symname + "\']/wcm:value/wcm:objectstore/wcm:name/text()";
    }

    private static String getDocumentObjectStoresPath(String symname)
    {
        return "/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname=\'" + symname + "\']/wcm:values/wcm:value/wcm:objectstore/wcm:name/text()";
    }

    private static String getDocumentTypePath(String symname)
    {
        return "/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname=\'" + symname + "\']/wcm:objecttype/text()";
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {

        // getPropertiesXML calls getOutputXML itself and also records the class id in the
        // authoring state as a side effect.
        Document propdescs = getPropertiesXML();
        Document output = getOutputXML();
        bRender = true;
        bRenderProps = false;
        // If either document is missing, no XSL parameters are set and render later writes the "no
        // properties" table.
        if (propdescs != null && output != null)
        {
            bRenderProps = true;
            xmlPropdescs = new WcmXSLUtil.NodeSet();
            xmlProperties = new WcmXSLUtil.NodeSet();
            xmlMultiObjectValue = new WcmXSLUtil.NodeSet();

            switch (nType)
            {
                case 5:
                    setXSLParameter("objectType", "document");
                    break;
                case 6:
                    setXSLParameter("objectType", "folder");
                    break;
                case 7:
                    setXSLParameter("objectType", "customobject");
                    break;
                default:
                    break;
            }


            NodeList propertyDescNodeList = XPathUtil.createNodeList
                                              (XPathUtil.selectNodes(propdescs,XML_PROPERTY_DESC_ID_NODE_PATH, XPathUtil.WCM_NS));

            NodeList propertyIDNodeList = XPathUtil.createNodeList
                                              (XPathUtil.selectNodes(propdescs,XML_PROPERTY_ID_NODE_PATH, XPathUtil.WCM_NS));

            NodeList cardinalityNodeList = XPathUtil.createNodeList
                                              (XPathUtil.selectNodes(propdescs,XML_CARDINALITY_NODE_PATH, XPathUtil.WCM_NS));

            NodeList symnameNodeList = XPathUtil.createNodeList
                                              (XPathUtil.selectNodes(propdescs,XML_SYMNAME_NODE_PATH, XPathUtil.WCM_NS));


            // Passed as a node list of id elements, not strings.
            setXSLParameter("expansionIDArray", propertyIDNodeList);

            //must querry the properties for each object returned from the filter added in the xsl



            for (int i = 0; i < propertyDescNodeList.getLength(); i++)
            {
                // Relies on every matched descriptor having exactly one symname and one
                // cardinality text node; otherwise index i would pair values from different
                // descriptors.
                String symname = symnameNodeList.item(i).getNodeValue();

                // Cardinality "0" is handled as a single reference; any other value goes to the
                // multi-object branch.
                if (cardinalityNodeList.item(i).getNodeValue().compareToIgnoreCase("0") == 0)
                {

                    // Only the first id found for this symname in the object's properties is used.
                    Node ObjectID = XPathUtil.selectSingleNode(output, getDocumentIDPath(symname), XPathUtil.WCM_NS);
                    if (ObjectID != null)
                    {
                        Node ObjectType = XPathUtil.selectSingleNode(output, getDocumentTypePath(symname), XPathUtil.WCM_NS);
                        Node ObjectStoreName = XPathUtil.selectSingleNode(output, getDocumentObjectStorePath(symname), XPathUtil.WCM_NS);

                        // A store name and type node are assumed present whenever the id is.
                        xmlProperties.addNode(adp.getProperties(ObjectStoreName.getNodeValue(),
                                                                ObjectID.getNodeValue(),
                                                                Integer.parseInt(ObjectType.getNodeValue()),
                                                                null,
                                                                true));
                        // get classProperties for this classID
                        String sClassID = WcmXMLProperties.getXMLProperties((Document) xmlProperties.item(i)).getClassId();
                        xmlPropdescs.addNode(adp.getClassProperties(ObjectStoreName.getNodeValue(),
                                                                    sClassID,
                                                                    false));
                    }
                    else
                    {
                        // Empty namespaced placeholders keep all three sets aligned when the
                        // property has no value.
                        xmlProperties.addNode(WcmXMLUtil.getDocumentFromString("<properties xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"></properties>"));
                        xmlPropdescs.addNode(WcmXMLUtil.getDocumentFromString("<propdesc xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"></propdesc>"));
                    }
                    // Single references carry no multi-value document, so an empty property
                    // element fills the slot.
                    xmlMultiObjectValue.addNode(WcmXMLUtil.getDocumentFromString("<property xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"></property>"));


                }
                else  // deal with as multi objects
                {
					// The symname is the only entry in the property-name array for this request.
					String[] properties = new String[1];
					properties[0] =  symname;
                    Document xmlMultiProperty = adp.getProperties(aState.objectStoreName,
                                                                  aState.selectedID,
                                                                  aState.objectType,
                                                                  properties,
                                                                  true);

                    xmlMultiObjectValue.addNode(xmlMultiProperty);
                    // Ids and store names are read in document order and paired by position; one
                    // type node is read and used for every reference.
                    NodeList ObjectIDs = XPathUtil.createNodeList(XPathUtil.selectNodes(xmlMultiProperty, getDocumentIDsPath(symname), XPathUtil.WCM_NS));
                    NodeList ObjectStoreNames = XPathUtil.createNodeList(XPathUtil.selectNodes(xmlMultiProperty, getDocumentObjectStoresPath(symname), XPathUtil.WCM_NS));
                    Node ObjectType = XPathUtil.selectSingleNode(xmlMultiProperty, getDocumentTypePath(symname), XPathUtil.WCM_NS);

                    // Each referenced object's properties become one child of a single root
                    // element, so the property still occupies one slot in xmlProperties.
                    Document multiProperties = WcmXMLUtil.getNewDocument();
                    Element propRoot = multiProperties.createElement("root");
                    multiProperties.appendChild(propRoot);

                    for (int j = 0; j < ObjectIDs.getLength(); j++)
                    {
                        Document child = adp.getProperties(ObjectStoreNames.item(j).getNodeValue(),
                                                                ObjectIDs.item(j).getNodeValue(),
                                                                Integer.parseInt(ObjectType.getNodeValue()),
                                                                null,
                                                                true);
                        // importNode copies the element into multiProperties; DOM does not allow
                        // appending a node owned by another document.
                        Node propertyNode = multiProperties.importNode(child.getDocumentElement(), true);
                        propRoot.appendChild(propertyNode);

                        // Class properties come from the first referenced object only. An empty
                        // list gets an empty propdesc after the loop.
                        if (j == 0)
                        {
                            // get classProperties for this classID
                            String sClassID = WcmXMLProperties.getXMLProperties(child).getClassId();
                            xmlPropdescs.addNode(adp.getClassProperties(ObjectStoreNames.item(j).getNodeValue(), sClassID, false));
                        }
                    }
                    // Without this placeholder an empty value list would add nothing to
                    // xmlPropdescs and shift every later entry.
                    if (ObjectIDs.getLength() == 0)
                    {
                        xmlPropdescs.addNode(WcmXMLUtil.getDocumentFromString("<propdesc xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"></propdesc>"));
                    }
                    xmlProperties.addNode(multiProperties);
                }
            }

            setXSLParameter("expandedProperties", xmlProperties);
            setXSLParameter("expandedPropdescs", xmlPropdescs);
            setXSLParameter("expandedMultiObjectValue", xmlMultiObjectValue);


            // client locale
            Locale locale = getController().getClientLocale();
            // The locale is encoded before being passed to the stylesheet.
            setXSLParameter("locale", WcmUi.encodeLocale(locale));
            // format the title tag
            setTitleTag(aState.objectStoreName);
            // end format the title tag
            setXML(propdescs);
            setXSLParameter("output", output);

            // display the lifecycle state if one is set:
            // look for the CurrentState property and send it to the xsl
            WcmXMLProperties propertiesXML = WcmXMLProperties.getXMLProperties(output);
            String sLifecycleState = propertiesXML.getPropertyValueByName("CurrentState");
            // The lifecycle parameters are set only for a non-null, non-empty CurrentState;
            // otherwise neither is passed.
            if (null != sLifecycleState)
            {
                if (sLifecycleState.length() > 0)
                {
                    setXSLParameter("showLifecycle", true);
                    setXSLParameter("lifecycleState", sLifecycleState);
                }
            }

        }
    }

    public void render(Writer w) throws Exception
    {
        if (bRender)
        {
            if (bRenderProps)
            {
                // Runs the XSL transform over the XML and parameters set in onStartPage.
                super.render(w);
            }
            else
            {
                // build our local tr/td html
                WcmString sNoProps = new WcmString("server.WcmPropertiesInfoPage.sNoProps",
                                                   "No&#160;Properties&#160;Available&#160;on&#160;this&#160;object");
                // The message comes from a localized string with a built-in default; its spaces
                // are written as &#160; entities so the text does not wrap.
                w
                        .write("<br /><table cellSpacing='0' cellPadding='0' width='100%' border='0'>");
                w.write("<tbody><tr height='21' bgColor='#666666'>");
                w.write("<td class='wcmFormRowEven' width='12'>&#160;</td>");
                w.write("<td class='wcmFormRowEven'>");
                w.write(sNoProps.toString());
                w.write("</td></tr></tbody></table>");
            }
        }
    }

    /**
     * Returns null when the object's properties carry no class id, which makes onStartPage skip
     * rendering. Stores the class id in the shared authoring state even when it is null.
     */
    protected Document getPropertiesXML() throws Exception
    {
        Document PropertiesXML = null;
        try
        {

            Document docOutput = getOutputXML();

            aState.classID = WcmXMLProperties.getXMLProperties(docOutput).getClassId();
            if (aState.classID != null)
            {
                PropertiesXML = adp.getClassProperties(aState.objectStoreName, aState.classID, false);
            }

        }
         catch (BadReferenceException e)
        {
            // A bad reference is reported as a WcmException with a localized message key instead
            // of the original exception.
            throw new WcmException("server.WcmPropertiesInfoPage.BadReferenceException",
                                   "Could not access properties");
        }


        return PropertiesXML;
    }

    /**
     * Looks up the object store preferences with the store name passed in and passes the property
     * configured as the display name for the page's type.
     */
    private void setTitleTag(String sObjectStoreID) throws Exception
    {
        WcmSitePrefs sitePrefs = config.getSitePrefs();
        WcmObjectStorePrefs osp = sitePrefs.getObjectStorePrefs(sObjectStoreID);
        switch (nType)
        {
            case 5:
                setXSLParameter("titleTag", osp.getDocumentNameProperty());
                break;
            case 6:
                setXSLParameter("titleTag", osp.getFolderNameProperty());
                break;
            case 7:
                setXSLParameter("titleTag", osp.getCustomObjectNameProperty());
                break;
            default:
                break;
        }
    }


    /**
     * Reuse if possible the output XML properties that we stored under key OutputXML + objectstore + id
     */
    protected Document getOutputXML() throws Exception
    {
        // get Authoring state
        // determine our get OutputXML
        try
        {
            // The key joins the literal prefix, store name and selected id, so each object in each
            // store has its own cached entry.
            String propCacheKey = "OutputXML" + aState.objectStoreName + aState.selectedID;
            // see if we have anything
            Document docOutput = (Document) adp.getWindowProperty(propCacheKey);
            if (docOutput == null)
            {
                // When nothing is cached under the key, all properties are fetched from the data
                // provider.
                docOutput = adp.getProperties(aState.objectStoreName,
                                              aState.selectedID,
                                              aState.objectType,
                                              null, true);
            }

            return docOutput;

        }
         catch (Exception e)
        {
            // Any failure, including a missing data provider or authoring state, becomes this
            // WcmException with a localized message.
            throw new WcmException("server.WcmPropertiesInfoViewPage.cannotgetproperties",
                                   "Error: Cannot access this object");
        }

    }
}
