/*
 * Builds and edits the XML through which a workflow step's attachments are displayed and saved,
 * and prepares workflow subscriptions for launch. Attachment parameters are read from a step
 * element document, and each item is resolved through the authoring data provider into a
 * response/objectset document. The items are then copied into a step attachments document, whose
 * attachment elements carry name, isarray, mode and isdisplayed children. Add, remove and update
 * methods edit either kind of document, building unassigned, unresolved or reference items where
 * no repository object is available. doCreateAttachments and doCreateAttachmentItems push the
 * final items into the process engine data provider's attachment array, while the shared
 * WcmStepElementState instance records which attachments are already loaded. The subscription
 * methods filter a subscription list by its expressions and append processor and policy details to
 * each subscription that is kept.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.eforms.api.Platform;
import com.fentanix.wcm.toolkit.server.util.form.PolicyUtil;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStoreNotRespondingException;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.PolicyProcessorPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.collections.map.SingletonMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class WcmEProcessUtil contains utility methods for process engine.
 */
public class WcmEProcessUtil extends WcmModule {
    /**
     * Localized fallback text for items without a readable name. getAttachmentName returns it when
     * the name property is missing or empty, and getObjectPropertiesXML uses it as the name of
     * unresolved items it builds after a bad reference.
     */
    private static final WcmString wsUndefined = new WcmString(
            "toolkit.WcmEProcessUtil.Undefined",
            "[undefined]");

    /**
     * Type value that processAttachmentItems sends to the attachment array for unassigned items,
     * in place of an element name such as document or folder.
     */
    public static final String TYPE_UNASSIGNED = "0";
    /**
     * Values of an Attachment element's Type attribute that mark a path or address reference
     * rather than a repository object. getObjectXML turns either one into a reference item instead
     * of fetching properties.
     */
    public static final String TYPE_UNC = "UNC";
    public static final String TYPE_URL = "URL";

    /**
     * Path from the step element's root to its parameter elements. The ep prefix is resolved only
     * through the BPM_NS map, so the path must be evaluated with XPathUtil and that map, not with
     * the unprefixed XMLNodeUtil lookups used elsewhere.
     */
    private static final String XPATH_PARAMETER = "ep:StepElement/ep:Parameters/ep:Parameter";

    // Attachment item mime types
    public static final String MIMETYPE_UNASSIGNED = "application/x-filenet-unassigned";
    /**
     * Mime type of items whose object could not be fetched. createUnresolvedAttachmentXML writes
     * it and updateItemsInAttachment skips items that carry it, because there is nothing to
     * refetch.
     */
    public static final String MIMETYPE_UNRESOLVED = "application/x-filenet-unresolved";
    /**
     * Mime type of items built by createReferenceAttachmentXML. processAttachmentItems reads such
     * an item's name and id as the reference type and path, not as repository properties.
     */
    public static final String MIMETYPE_REFERENCE = "application/x-filenet-reference";
    public static final String MIMETYPE_WORKFLOW = "application/x-filenet-workflowdefinition";
    public static final String MIMETYPE_XPDL_WORKFLOW = "application/x-filenet-xpdlworkflowdefinition";

    /**
     * Keywords accepted in place of a document id. current selects a version series' current
     * version and release its current major version. Most methods compare them exactly, but the
     * form template checks ignore case.
     */
    private static final String CURRENT = "current";
    private static final String RELEASE = "release";

    /**
     * Module name registered with setName in the constructor.
     */
    private static final String sName = "WcmEProcessUtil";

    // Local authoring data provider.
    private WcmAuthoringDataProvider authoringDataProvider = null;

    // Local process engine data provider.
    private WcmEProcessDataProvider eProcessDataProvider = null;

    /**
     * Property names passed to every getProperties call made from getObjectXML and
     * getObjectPropertiesXML. It stays null until setQueryProperties stores an array;
     * doProcessPropertyMap passes null explicitly instead.
     */
    private String[] queryProperties = null;

    // Input: documentName property to display
    private String documentNameProperty = "DocumentTitle";
    /**
     * Symbolic names of the display-name property for folders and custom objects. getNameProperty
     * reads them, and setNameProperties replaces a value only when given a non-empty string.
     */
    private String folderNameProperty = "FolderName";
    private String customObjectNameProperty = "Id";

    /**
     * Map of namespace for the invoke processor XML.
     */
    public static Map BPM_NS = new SingletonMap("ep",
                                                WcmXMLTagsProcessEngine.NAMESPACE_URI);

    /**
     * Default constructor
     */
    public WcmEProcessUtil() throws Exception {
        // Only the module name is set here. The data providers are looked up later, either in
        // initialize or lazily by the methods that need them.
        setName(sName);
    }

    /**
     * Gets the authoring and process engine data providers.
     */
    public void initialize() throws Exception {
        // Looks up both providers up front. Most methods repeat the lookup when their field is
        // still null, so calls made before initialize still work. doProcessSubscriptions and
        // getObjectPropertiesXML, however, read authoringDataProvider without that fallback and
        // depend on it being set already.
        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    }

    /**
     * Returns a value as an XPath string literal. Values containing both kinds
     * of quotes are built with concat().
     */
    private static String toXPathLiteral(String value) {
        // XPath 1.0 string literals have no escape sequence, so the value is wrapped in whichever
        // quote it does not contain. A value holding both kinds of quote is split at each single
        // quote and rebuilt with concat.
        if (value == null) {
            // A null value becomes the quoted text null, so the expression compares against those
            // four letters instead of failing.
            return "'null'";
        }
        // No single quote is present, so the value goes between single quotes as it is: abc
        // becomes 'abc'.
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        // The value has a single quote but no double quote, so double quotes delimit it: it's
        // becomes "it's".
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // Both kinds of quote occur, so each single quote is emitted as a separate double-quoted
        // argument. Trace for a'b"c: the output starts concat('a, the quote adds ', "'", ' and the
        // rest adds b"c, giving concat('a', "'", 'b"c').
        StringBuffer literal = new StringBuffer("concat('");
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (c == '\'') {
                literal.append("', \"'\", '");
            } else {
                literal.append(c);
            }
        }
        // Closes the last single-quoted segment and the concat call. A value ending in a single
        // quote leaves an empty '' final segment, which concat accepts.
        literal.append("')");
        return literal.toString();
    }

    /**********************************************************************
     * System processing methods.
     **********************************************************************/

    /**
     * Returns the attachment items for the specified attachment.
     *
     * @param attachmentName
     *                The name of the attachment.
     * @param stepElementXML
     *                The step element XML.
     */
    public Object getAttachmentItemsXML(String attachmentName,
                                        Object stepElementXML) throws Exception {
        // Finds the step parameter whose Name attribute equals attachmentName and resolves its
        // Attachment children into one response/objectset document. Returns null when no parameter
        // matches. A String argument is rejected because the lookups need a parsed DOM Document.
        Document domAttachmentsXML = null;

        // Make sure only a step element is being passed in.
        if (stepElementXML instanceof String) {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.InvalidParameterList",
                                   "Invalid parameter list.");
        }

        // Unlike getStepAttachmentsXML, this method searches with XMLNodeUtil and unprefixed
        // element names, not with XPathUtil and the ep prefix.
        Document domStepElementXML = (Document) stepElementXML;
        ArrayList parameters = XMLNodeUtil.getSelectNodeList(domStepElementXML.getDocumentElement(),
                                                             "StepElement/Parameters/Parameter");

        // The parameter is matched by its Name attribute, so two parameters with the same name
        // resolve to whichever one the helper returns.
        Node nodeParameter = XMLNodeUtil.getChildNodeWithAttrValue(parameters,
                                                                   "Name",
                                                                   attachmentName);
        if (nodeParameter != null) {
            ArrayList attachments = XMLNodeUtil.getSelectNodeList(nodeParameter,
                                                                  "Attachments/Attachment");

            int size = attachments.size();
            // Exactly one Attachment child is resolved directly. Zero or several go through
            // doGetObjectsXML, so an empty parameter yields an objectset whose count is 0 and
            // which holds no items.
            if (size == 1) {
                domAttachmentsXML = doGetObjectXML(attachmentName,
                                                   (Node) attachments.get(0));
            } else {
                domAttachmentsXML = doGetObjectsXML(attachmentName,
                                                    attachments);
            }
        }

        // Null when the parameter was not found, otherwise a response document whose objectset
        // holds the resolved items.
        return domAttachmentsXML;
    }

    /**
     * Returns the step attachments for all attachments specified in the step
     * element XML.
     *
     * @param stepElementXML
     *                The step element XML.
     * @return The step attachments XML.
     */
    public Document getStepAttachmentsXML(Document stepElementXML)
            throws Exception {
        // Builds a new step attachments document. It holds one attachment element per parameter
        // whose Type attribute is attachment, in document order, and each element has name,
        // isarray, mode and an isdisplayed flag that starts as false. Returns null only when
        // XPathUtil returns null for the query.
        Document stepAttachmentsXML = null;

        // Get the list of attachment parameters.
        Node nodeDocument = stepElementXML.getDocumentElement();

        // The predicate keeps only parameters whose Type attribute is exactly attachment, so other
        // parameter kinds never reach the response.
        String xpathExpression = XPATH_PARAMETER
                                 + "[@Type='attachment']";

        List listParameters = XPathUtil.selectNodes(nodeDocument,
                                                    xpathExpression,
                                                    BPM_NS);

        if (listParameters != null) {
            // The document is created even when the list is empty. An empty list therefore gives a
            // response element with no attachment children, not null.
            stepAttachmentsXML = WcmXMLUtil.getNewDocument();
            Element nodeResponse = stepAttachmentsXML.createElementNS(
                                                                      "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                      "response");
            // These three variables are declared outside the loop and are assigned only when the
            // attribute exists. A parameter that lacks Name, Mode or IsArray keeps the value read
            // for the parameter before it.
            String attachmentName = null;
            String mode = null;
            String isArray = null;
            // Adds the default namespace declaration as a plain attribute, so the serialized
            // response carries xmlns. createElementNS has already placed the elements in that
            // namespace for DOM lookups.
            nodeResponse.setAttribute("xmlns",
                                      "http://fentanix.com/namespaces/wcm/apps/1.0");
            stepAttachmentsXML.appendChild(nodeResponse);

            int count = listParameters.size();
            for (int index = 0; index < count; index++) {
                // Attributes are read through the NamedNodeMap, so a missing attribute gives null
                // from getNamedItem and the earlier value stays.
                NamedNodeMap nodeMap = ((Node) listParameters.get(index)).getAttributes();

                // Get the attachment name
                Node nodeNamedItem = nodeMap.getNamedItem("Name");
                if (nodeNamedItem != null) {
                    attachmentName = nodeNamedItem.getNodeValue();
                }

                nodeNamedItem = nodeMap.getNamedItem("Mode");
                if (nodeNamedItem != null) {
                    mode = nodeNamedItem.getNodeValue();
                }

                nodeNamedItem = nodeMap.getNamedItem("IsArray");
                if (nodeNamedItem != null) {
                    isArray = nodeNamedItem.getNodeValue();
                }

                Element nodeAttachment = stepAttachmentsXML.createElementNS(
                                                                            "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                            "attachment");
                Element nodeItem = stepAttachmentsXML.createElementNS(
                                                                      "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                      "name");
                // The name child is what the other methods compare with attachmentName to locate
                // this attachment later.
                Node nodeText = stepAttachmentsXML.createTextNode(attachmentName);
                nodeItem.appendChild(nodeText);
                nodeAttachment.appendChild(nodeItem); // name

                // isarray and mode copy the IsArray and Mode attributes. doCreateAttachmentItems
                // reads mode from here to skip input-only attachments.
                nodeItem = stepAttachmentsXML.createElementNS(
                                                              "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                              "isarray");
                nodeText = stepAttachmentsXML.createTextNode(isArray);
                nodeItem.appendChild(nodeText);
                nodeAttachment.appendChild(nodeItem); // isarray

                nodeItem = stepAttachmentsXML.createElementNS(
                                                              "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                              "mode");
                nodeText = stepAttachmentsXML.createTextNode(mode);
                nodeItem.appendChild(nodeText);
                nodeAttachment.appendChild(nodeItem); // mode

                // isdisplayed starts as false. setAttachmentDisplayState later overwrites this
                // text node in place, so the element must keep a text child.
                nodeItem = stepAttachmentsXML.createElementNS(
                                                              "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                              "isdisplayed");
                nodeText = stepAttachmentsXML.createTextNode("false");
                nodeItem.appendChild(nodeText);
                nodeAttachment.appendChild(nodeItem); // isdisplayed

                // Attachments are appended in the order the parameters appear in the step element.
                nodeResponse.appendChild(nodeAttachment);
            }
        }

        return stepAttachmentsXML;
    }

    /**
     * Fetches the properties for each item in an attachment.
     *
     * @param attachmentName
     *                The name of the attachment.
     * @param stepAttachmentsXML
     *                The step attachments XML.
     * @param stepElementXML
     *                The step element XML.
     */
    public void fetchAttachmentItemsXML(String attachmentName,
                                        Document stepAttachmentsXML,
                                        Document stepElementXML)
            throws Exception {
        // Resolves the items of one named attachment and appends copies of them to that
        // attachment's element in the step attachments document. Both the attachment element and
        // the matching step parameter must exist, or an unknown attachment error is thrown.
        // Nothing is removed first, so a second call for the same attachment appends the items
        // again.
        ArrayList attachmentsList = XMLNodeUtil.getSelectNodeList(stepAttachmentsXML.getDocumentElement(),
                                                                  "attachment");
        // The attachment is matched by the text of its name child, which getStepAttachmentsXML
        // filled from the parameter's Name attribute.
        Node nodeAttachment = XMLNodeUtil.getChildNodeWithValue(attachmentsList,
                                                                "name",
                                                                attachmentName);
        if (nodeAttachment == null) {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.noAttachment",
                                   "Unknown attachment: {0}",
                                   attachmentName);
        }

        ArrayList parameters = XMLNodeUtil.getSelectNodeList(stepElementXML.getDocumentElement(),
                                                             "StepElement/Parameters/Parameter");

        // The same name is then matched against the step parameter's Name attribute, which is
        // where the Attachment children to resolve are found.
        Node nodeParameter = XMLNodeUtil.getChildNodeWithAttrValue(parameters,
                                                                   "Name",
                                                                   attachmentName);
        if (nodeParameter == null) {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.noAttachment",
                                   "Unknown attachment: {0}",
                                   attachmentName);
        }

        // Get the process engine attachments.
        ArrayList attachments = XMLNodeUtil.getSelectNodeList(nodeParameter,
                                                              "Attachments/Attachment");

        // Same split as in getAttachmentItemsXML: exactly one item goes through doGetObjectXML,
        // and any other count goes through doGetObjectsXML.
        int count = attachments.size();
        Document domAttachmentsXML;
        if (count == 1) {
            domAttachmentsXML = doGetObjectXML(attachmentName,
                                               (Node) attachments.get(0));
        } else {
            domAttachmentsXML = doGetObjectsXML(attachmentName, attachments);
        }

        Node nodeObjectSet = XMLNodeUtil.getChildNode(domAttachmentsXML.getDocumentElement(),
                                                      "objectset");
        // Iterates over the objectset's children. Only element children are copied, so whitespace
        // text is skipped, and the count element is left out because the attachment element holds
        // the items directly.
        NodeList listObjects = nodeObjectSet.getChildNodes();
        count = listObjects.getLength();
        for (int index = 0; index < count; index++) {
            Node nodeObject = listObjects.item(index);
            if (nodeObject.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = nodeObject.getNodeName();
                if (!nodeName.equals("count")) {
                    // The form template check runs on the source node before it is copied. Any
                    // isdocumentformtemplate marker it appends is therefore carried along by the
                    // deep import below.
                    if (nodeName.equals("document")) {
                        processDocumentFormTemplate(stepAttachmentsXML,
                                                    nodeObject);
                    }

                    // importNode is needed because the node belongs to the resolved objectset
                    // document. The deep copy brings its whole subtree into the step attachments
                    // document.
                    Node nodeNew = stepAttachmentsXML.importNode(nodeObject,
                                                                         true);
                    nodeAttachment.appendChild(nodeNew);
                }
            }
        }
    }

    /**
     * Fetches the properties and contents for each item in all attachments in a
     * step attachments xml.
     *
     * @param stepAttachmentsXML
     *                The step attachments XML.
     * @param stepElementXML
     *                The step element XML.
     * @param fullLoop
     *                Flag that indicates whether to continue looping if an
     *                attachment is found where items were fetched.
     */
    public boolean fetchAllAttachmentItemsXML(Document stepAttachmentsXML,
                                              Document stepElementXML,
                                              boolean fullLoop)
            throws Exception {
        // Loads every attachment that the shared step element state has not marked as loaded,
        // expands each one, and reports whether any loaded attachment had real items. With
        // fullLoop false it stops after the first attachment that yields items and leaves later
        // ones for another call.
        boolean itemsFound = false;

        // Get the element stepElementState to get the attachment list.
        WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

        // Get the list of attachments in the attachments XML.
        ArrayList listAttachments = XMLNodeUtil.getChildList(stepAttachmentsXML.getDocumentElement(),
                                                             "attachment");
        int size = listAttachments.size();
        for (int index = 0; index < size; index++) {
            // Attachment names come from the step attachments document, so only attachments
            // already listed there are considered.
            String attachmentName = XMLNodeUtil.getChildNodeText((Node) listAttachments.get(index),
                                                                 "name");

            // Check if this attachment has already been loaded.
            Object isAttachmentLoaded = stepElementState.getAttachmentList(attachmentName);
            // Anything other than a String is loaded, including a cached Document, which the
            // marker written below then replaces.
            if (!(isAttachmentLoaded instanceof String)) {
                boolean currentItemsFound = fetchAttachmentItemsExXML(attachmentName,
                                                                      stepAttachmentsXML,
                                                                      stepElementXML);
                // itemsFound only ever changes from false to true, so it tells whether any
                // attachment processed so far had items.
                if (!itemsFound && currentItemsFound) {
                    itemsFound = true;
                }

                // Expand the attachment.
                setAttachmentDisplayState("Expand",
                                          attachmentName,
                                          stepAttachmentsXML);

                // Mark the attachment as loaded so that it will not be loaded again.
                stepElementState.setAttachmentList(attachmentName,
                                                   "true");

                // If not a full loop and items found, then break out of loop.
                if (!fullLoop && itemsFound) {
                    // The break comes after the marker is written, so the attachment just loaded
                    // is not fetched again by the next call. Example with fullLoop false:
                    // attachment A holds only an unassigned item and B one document. A is loaded
                    // and marked without finding items, then B sets itemsFound, is marked, and the
                    // loop stops.
                    break;
                }
            }
        }

        // True when at least one attachment processed by this call holds an item that
        // fetchAttachmentItemsExXML counts as real.
        return itemsFound;
    }

    /**
     * Fetches the properties and contents for an item in an attachment.
     *
     * @param attachmentName
     *                The name of the attachment.
     * @param stepAttachmentsXML
     *                The step attachments XML.
     * @param stepElementXML
     *                The step element XML.
     */
    public boolean fetchAttachmentItemsExXML(String attachmentName,
                                             Document stepAttachmentsXML,
                                             Document stepElementXML)
            throws Exception {
        // Does the same lookup, resolve and copy as fetchAttachmentItemsXML, and also reports
        // whether the attachment holds anything besides entry templates and unassigned items.
        // Non-document items always count. A document counts unless its mime type is one of the
        // six listed below.
        boolean itemsFound = false;

        ArrayList attachmentsList = XMLNodeUtil.getSelectNodeList(stepAttachmentsXML.getDocumentElement(),
                                                                  "attachment");
        Node nodeAttachment = XMLNodeUtil.getChildNodeWithValue(attachmentsList,
                                                                "name",
                                                                attachmentName);
        if (nodeAttachment == null) {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.noAttachment",
                                   "Unknown attachment: {0}",
                                   attachmentName);
        }

        ArrayList parameters = XMLNodeUtil.getSelectNodeList(stepElementXML.getDocumentElement(),
                                                             "StepElement/Parameters/Parameter");

        Node nodeParameter = XMLNodeUtil.getChildNodeWithAttrValue(parameters,
                                                                   "Name",
                                                                   attachmentName);

        if (nodeParameter == null) {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.noAttachment",
                                   "Unknown attachment: {0}",
                                   attachmentName);
        }

        // Get the process engine attachments.
        ArrayList attachments = XMLNodeUtil.getSelectNodeList(nodeParameter,
                                                              "Attachments/Attachment");

        // One item is resolved directly; any other number of items is built as a list with a count
        // element.
        int count = attachments.size();
        Document domAttachmentsXML;
        if (count == 1) {
            domAttachmentsXML = doGetObjectXML(attachmentName,
                                               (Node) attachments.get(0));
        } else {
            domAttachmentsXML = doGetObjectsXML(attachmentName, attachments);
        }

        Node nodeObjectSet = XMLNodeUtil.getChildNode(domAttachmentsXML.getDocumentElement(),
                                                      "objectset");
        NodeList listObjects = nodeObjectSet.getChildNodes();
        count = listObjects.getLength();
        for (int index = 0; index < count; index++) {
            Node nodeObject = listObjects.item(index);
            if (nodeObject.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = nodeObject.getNodeName();
                if (!nodeName.equals("count")) {
                    // The template check runs before the import so that its marker is copied
                    // along, as in fetchAttachmentItemsXML.
                    if (nodeName.equals("document")) {
                        processDocumentFormTemplate(stepAttachmentsXML,
                                                    nodeObject);
                    }

                    Node nodeNew = stepAttachmentsXML.importNode(nodeObject,
                                                                         true);
                    nodeAttachment.appendChild(nodeNew);

                    // Any item element other than document, such as a folder, stored search or
                    // custom object, counts as a real item. Documents are judged by mime type in
                    // the else branch.
                    if (!nodeName.equals("document")) {
                        itemsFound = true;
                    } else {
                        // If not an entry template or an unassigned item,
                        // then items were found.
                        String mimeType = XMLNodeUtil.getChildNodeText(nodeObject,
                                                                       "mimetype");

                        // A document without mimetype text counts as a real item, so only the six
                        // listed mime types exclude a document. Example: an attachment holding
                        // only the unassigned item returns false, and adding one ordinary document
                        // makes it return true.
                        if (mimeType != null) {
                            if (!mimeType.equals("application/x-filenet-entrytemplate")
                                && !mimeType.equals("application/x-filenet-customobjectentrytemplate")
                                && !mimeType.equals("application/x-filenet-documententrytemplate")
                                && !mimeType.equals("application/x-filenet-folderentrytemplate")
                                && !mimeType.equals("application/x-filenet-formdataentrytemplate")
                                && !mimeType.equals("application/x-filenet-unassigned")) {
                                // Unresolved and reference documents also reach this line, so they
                                // count as found items.
                                itemsFound = true;
                            }
                        } else {
                            itemsFound = true;
                        }
                    }
                }
            }
        }

        // Reflects every element copied into the attachment by this call, not just the first one.
        return itemsFound;
    }

    /**
     * Sets the isdisplayed property to true or false thereby expanding or
     * collapsing an attachment.
     *
     * @param mode
     *                "Expand" to display the attachment, anything else to hide it.
     */
    public void setAttachmentDisplayState(String mode,
                                          String attachmentName,
                                          Document stepAttachmentsXML)
            throws Exception {
        // Only the exact, case-sensitive mode Expand shows the attachment; any other value hides
        // it.
        String isDisplayed = "false";
        if (mode.equals("Expand")) {
            isDisplayed = "true";
        }

        ArrayList attachments = XMLNodeUtil.getChildList(stepAttachmentsXML.getDocumentElement(),
                                                         "attachment");

        Node nodeAttachment = XMLNodeUtil.getChildNodeWithValue(attachments,
                                                                "name",
                                                                attachmentName);
        // An unknown attachment name, or an attachment without an isdisplayed child, is ignored
        // without an error.
        if (nodeAttachment != null) {
            Node nodeIsDisplayed = XMLNodeUtil.getChildNode(nodeAttachment,
                                                            "isdisplayed");
            if (nodeIsDisplayed != null) {
                // Rewrites the existing text child instead of adding one, so the isdisplayed
                // element must already hold text, as getStepAttachmentsXML creates it.
                nodeIsDisplayed.getFirstChild().setNodeValue(isDisplayed);
            }
        }
    }

    /**
     * Returns the isdisplayed value of an attachment.
     */
    public String getAttachmentDisplayState(String attachmentName,
                                            Document stepAttachmentsXML)
            throws Exception {
        // Starts as false, and that value is returned when the attachment or its isdisplayed child
        // is absent. Otherwise the stored text is returned as it is.
        String isDisplayed = "false";

        ArrayList attachments = XMLNodeUtil.getChildList(stepAttachmentsXML.getDocumentElement(),
                                                         "attachment");

        Node nodeAttachment = XMLNodeUtil.getChildNodeWithValue(attachments,
                                                                "name",
                                                                attachmentName);
        if (nodeAttachment != null) {
            Node nodeIsDisplayed = XMLNodeUtil.getChildNode(nodeAttachment,
                                                            "isdisplayed");
            if (nodeIsDisplayed != null) {
                isDisplayed = nodeIsDisplayed.getFirstChild().getNodeValue();
            }
        }

        return isDisplayed;
    }

    /**
     * Processes a document and sets the document for display if it is a
     * supported form template.
     */
    private void processDocumentFormTemplate(Document stepAttachmentsXML,
                                             Node documentNode)
            throws Exception {

        // Marks a document item as a displayable document form template by appending an
        // isdocumentformtemplate child with the text true. The stored document is fetched from its
        // object store and qualifies only when its FormPolicies property holds exactly one policy
        // whose FormType is Document. Any other number of policies, or no FormPolicies property at
        // all, leaves the item unmarked.
        String mimeType = WcmXMLUtil.getChildElementText((Element) documentNode,
                                                         "mimetype");
        // If running in applet mode and mime type is an ITX form template,
        // then check to see if this document should be displayed.
        boolean isAppletMode = !WcmParameter.isServerMode();

        // WcmParameter.isServerMode decides which mime types are checked. Outside server mode only
        // the itx form template type qualifies; in server mode any type that
        // Platform.isSupportedTemplateMimeType accepts qualifies.
        if (isAppletMode) {
            if (mimeType.equals("application/x-filenet-itxformtemplate")) {

                // Get properties to check policy.
                Node objectStoreNode = WcmXMLUtil.getChildNode(documentNode,
                                                               "objectstore");
                // The item's objectstore/id, verserid and id children locate the stored document.
                // The id may be a real document id or one of the current and release keywords.
                String objectStoreId = WcmXMLUtil.getChildElementText((Element) objectStoreNode,
                                                                      "id");
                String vsId = WcmXMLUtil.getChildElementText((Element) documentNode,
                                                             "verserid");
                String id = WcmXMLUtil.getChildElementText((Element) documentNode,
                                                           "id");
                // Get the session used for getting the object.
                WcmServerCredentials cred = getDataStore().getServerCredentials();
                // The repository session comes from the data store's server credentials, not from
                // the authoring data provider.
                Session session = cred.getSession();

                // Get the object store that holds the document.
                ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreId,
                                                                       session);

                com.fentanix.wcm.api.Document doc;
                // Keywords are compared ignoring case here. current takes the version series'
                // current version, release takes its released version, and any other id is fetched
                // directly as a document.
                if (id.equalsIgnoreCase(CURRENT)) {
                    VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES,
                                                                             vsId);
                    doc = vs.getCurrentVersion();
                } else if (id.equalsIgnoreCase(RELEASE)) {
                    VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES,
                                                                             vsId);
                    doc = vs.getReleasedVersion();
                } else {
                    doc = (com.fentanix.wcm.api.Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT,
                                                                               id);
                }

                // A null document leaves the item unmarked.
                if (doc != null) {
                    try {
                        Object formPolicyObjects = doc.getPropertyValue("FormPolicies");

                        // A null FormPolicies value is skipped. A missing property raises
                        // PropertyNotFoundException, which the catch below absorbs, so the item is
                        // simply not marked.
                        if (formPolicyObjects != null) {
                            Values formPolicies = (Values) formPolicyObjects;
                            // Exactly one policy is required.
                            // getDocumentFormTemplateAttachmentsXML is looser and keeps an item
                            // when any of several policies matches.
                            if (formPolicies.size() == 1) {
                                Value formPolicyValue = (Value) formPolicies.get(0);
                                com.fentanix.wcm.api.Document formPolicy = (com.fentanix.wcm.api.Document) formPolicyValue.getValue();

                                // Only the exact FormType Document marks the item; other form
                                // types and a null type leave it unmarked.
                                String type = formPolicy.getPropertyStringValue("FormType");
                                if ((type != null)
                                    && (type.equals("Document"))) {
                                    // This form template should be displayed.
                                    // Add the "isdocumentformtemplate" child
                                    // node to the document node.
                                    Node nodeIsDocumentFormTemplate = documentNode.getOwnerDocument().createElementNS(
                                                                                                         "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                                                         "isdocumentformtemplate");
                                    // The marker is built with the node's own owner document,
                                    // which is the resolved objectset document when called from
                                    // the fetch methods, so it travels with the later import.
                                    Node nodeText = documentNode.getOwnerDocument().createTextNode("true");
                                    nodeIsDocumentFormTemplate.appendChild(nodeText);
                                    documentNode.appendChild(nodeIsDocumentFormTemplate);
                                }
                            }
                        }
                    } catch (PropertyNotFoundException pnfe) {
                        // no form policy property
                    }
                }
            }
        } else {
            // Running in server mode. If the mime type of the object is a
            // form template, then check for policy.
            if (Platform.isSupportedTemplateMimeType(mimeType)) {

                // Get properties to check policy.
                Node objectStoreNode = WcmXMLUtil.getChildNode(documentNode,
                                                               "objectstore");
                // The server-mode branch repeats the lookup and single-policy test of the branch
                // above; only the mime type gate differs.
                String objectStoreId = WcmXMLUtil.getChildElementText((Element) objectStoreNode,
                                                                      "id");
                String vsId = WcmXMLUtil.getChildElementText((Element) documentNode,
                                                             "verserid");
                String id = WcmXMLUtil.getChildElementText((Element) documentNode,
                                                           "id");
                // Get the session used for getting the object.
                WcmServerCredentials cred = getDataStore().getServerCredentials();
                Session session = cred.getSession();

                // Get the object store that holds the document.
                ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreId,
                                                                       session);

                com.fentanix.wcm.api.Document doc;
                // Version keywords again ignore case, as in the branch above.
                if (id.equalsIgnoreCase(CURRENT)) {
                    VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES,
                                                                             vsId);
                    doc = vs.getCurrentVersion();
                } else if (id.equalsIgnoreCase(RELEASE)) {
                    VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES,
                                                                             vsId);
                    doc = vs.getReleasedVersion();
                } else {
                    doc = (com.fentanix.wcm.api.Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT,
                                                                               id);
                }

                if (doc != null) {
                    try {
                        Object formPolicyObjects = doc.getPropertyValue("FormPolicies");

                        if (formPolicyObjects != null) {
                            Values formPolicies = (Values) formPolicyObjects;
                            // Again exactly one policy must be present for the item to be marked.
                            if (formPolicies.size() == 1) {
                                Value formPolicyValue = (Value) formPolicies.get(0);
                                com.fentanix.wcm.api.Document formPolicy = (com.fentanix.wcm.api.Document) formPolicyValue.getValue();

                                String type = formPolicy.getPropertyStringValue("FormType");
                                if ((type != null)
                                    && (type.equals("Document"))) {
                                    // This form template should be displayed.
                                    // Add the "isdocumentformtemplate" child
                                    // node to the document node.
                                    Node nodeIsDocumentFormTemplate = documentNode.getOwnerDocument().createElementNS(
                                                                                                         "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                                                         "isdocumentformtemplate");
                                    Node nodeText = documentNode.getOwnerDocument().createTextNode("true");
                                    nodeIsDocumentFormTemplate.appendChild(nodeText);
                                    documentNode.appendChild(nodeIsDocumentFormTemplate);
                                }
                            }
                        }
                    } catch (PropertyNotFoundException pnfe) {
                        // no form policy property
                    }
                }
            }
        }
    }

    /**
     * Returns one attachment from a step element as an XML Document. Removes
     * all non-document FormTemplate attachments from the attachments.
     *
     * @param attachmentName
     *                The name of the attachment.
     * @return The attachment as an XML document.
     */
    public Document getDocumentFormTemplateAttachmentsXML(String attachmentName)
            throws Exception {
        // Returns a copy of one attachment's resolved items with every item that is not a document
        // form template removed. The resolved attachment comes from the shared state's cache when
        // one is present. Otherwise it is fetched and, if the state entry was empty, cached. The
        // cached document itself is never changed, because all removals happen on a deep clone.
        WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

        Document domStepElementXML = stepElementState.getStepElementXML();
        Object cachedAttachmentsXML = stepElementState.getAttachmentList(attachmentName);
        // The state entry may be the String marker set by fetchAllAttachmentItemsXML; only a
        // Document can serve as a cache.
        Document domAttachmentsXML = (cachedAttachmentsXML instanceof Document) ? (Document) cachedAttachmentsXML : null;
        if (domAttachmentsXML == null) {
            domAttachmentsXML = (Document) getAttachmentItemsXML(attachmentName,
                                                                    domStepElementXML);
            // Caches only when the entry was empty, so a loaded marker already stored for this
            // attachment is not replaced by the document.
            if (cachedAttachmentsXML == null) {
                stepElementState.setAttachmentList(attachmentName,
                                                   domAttachmentsXML);
            }
        }

        // The deep clone keeps the removals below from altering the cached attachment document.
        Document domFormTemplatesXML = (Document) domAttachmentsXML.cloneNode(true);
        Node formTemplatesXML = domFormTemplatesXML.getDocumentElement();
        // Selects every child of the objectset, including its count element, in document order.
        String xpathExpression = "wcm:objectset/*";
        List objectNodeList = XPathUtil.selectNodes(formTemplatesXML,
                                                    xpathExpression,
                                                    XPathUtil.WCM_NS);

        // The list is taken once and is not refreshed after removals. The backward walk below
        // keeps its indexes valid.
        int count = objectNodeList.size();

        // Walks backward so that removing an item never shifts an index that is still to be
        // visited. Index 0 is not examined; in objectsets built by doGetObjectsXML and the create
        // methods, that slot holds the count element.
        for (int i = count - 1; i > 0; i--) {
            // Each item starts out marked for removal and is kept only when a policy check
            // succeeds. Any item whose mime type is not a supported template is therefore removed.
            boolean remove = true;
            Node objectNode = (Node) objectNodeList.get(i);
            String mimeType =
                WcmXMLUtil.getChildElementText((Element) objectNode,
                                               "mimetype");

            // If running in applet mode and mime type is an ITX form template,
            // then check to see if this document should be displayed.
            boolean isAppletMode = !WcmParameter.isServerMode();

            // Outside server mode the mime type must be the itx form template type and also be
            // accepted by Platform. In server mode, acceptance by Platform alone is enough.
            if (isAppletMode) {
                // Applet mode.
                if ("application/x-filenet-itxformtemplate".equals(mimeType)
                    && Platform.isSupportedTemplateMimeType(mimeType)) {

                    // Get properties to check policy.
                    Node objectStoreNode = WcmXMLUtil.getChildNode(objectNode,
                                                                   "objectstore");
                    String objectStoreId = WcmXMLUtil.getChildElementText((Element) objectStoreNode,
                                                                          "id");
                    String vsId = WcmXMLUtil.getChildElementText((Element) objectNode,
                                                                 "verserid");
                    String id = WcmXMLUtil.getChildElementText((Element) objectNode,
                                                               "id");
                    // Get the session used for getting the object.
                    WcmServerCredentials cred = getDataStore().getServerCredentials();
                    Session session = cred.getSession();

                    // Get the object store that holds the document.
                    ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreId,
                                                                           session);

                    com.fentanix.wcm.api.Document doc;
                    // Version keywords ignore case, as in processDocumentFormTemplate.
                    if (id.equalsIgnoreCase(CURRENT)) {
                        VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES,
                                                                                 vsId);
                        doc = vs.getCurrentVersion();
                    } else if (id.equalsIgnoreCase(RELEASE)) {
                        VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES,
                                                                                 vsId);
                        doc = vs.getReleasedVersion();
                    } else {
                        doc = (com.fentanix.wcm.api.Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT,
                                                                                   id);
                    }

                    // A missing FormPolicies property is not caught here, so a
                    // PropertyNotFoundException from getPropertyValue reaches the caller.
                    if (doc != null) {
                        Object formPolicyObjects = doc.getPropertyValue("FormPolicies");

                        if (formPolicyObjects != null) {
                            Values formPolicies = (Values) formPolicyObjects;
                            int size = formPolicies.size();
                            // The item is kept when any one of its policies has FormType Document.
                            // The loop stops at the first such policy.
                            for (int j = 0; j < size; j++) {
                                Value formPolicyValue = (Value) formPolicies.get(j);
                                com.fentanix.wcm.api.Document formPolicy = (com.fentanix.wcm.api.Document) formPolicyValue.getValue();

                                String type = formPolicy.getPropertyStringValue("FormType");
                                if ((type != null)
                                    && (type.equals("Document"))) {
                                    // This form template is kept.
                                    remove = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // Server mode.
                if (Platform.isSupportedTemplateMimeType(mimeType)) {

                    // Get properties to check policy.
                    Node objectStoreNode = WcmXMLUtil.getChildNode(objectNode,
                                                                   "objectstore");
                    // The server-mode lookup is the same as the one above; only the mime type gate
                    // differs.
                    String objectStoreId = WcmXMLUtil.getChildElementText((Element) objectStoreNode,
                                                                          "id");
                    String vsId = WcmXMLUtil.getChildElementText((Element) objectNode,
                                                                 "verserid");
                    String id = WcmXMLUtil.getChildElementText((Element) objectNode,
                                                               "id");
                    // Get the session used for getting the object.
                    WcmServerCredentials cred = getDataStore().getServerCredentials();
                    Session session = cred.getSession();

                    // Get the object store that holds the document.
                    ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreId,
                                                                           session);

                    com.fentanix.wcm.api.Document doc;
                    if (id.equalsIgnoreCase(CURRENT)) {
                        VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES,
                                                                                 vsId);
                        doc = vs.getCurrentVersion();
                    } else if (id.equalsIgnoreCase(RELEASE)) {
                        VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES,
                                                                                 vsId);
                        doc = vs.getReleasedVersion();
                    } else {
                        doc = (com.fentanix.wcm.api.Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT,
                                                                                   id);
                    }

                    if (doc != null) {
                        Object formPolicyObjects = doc.getPropertyValue("FormPolicies");

                        if (formPolicyObjects != null) {
                            Values formPolicies = (Values) formPolicyObjects;
                            int size = formPolicies.size();
                            // Here too, one matching policy among several is enough to keep the
                            // item.
                            for (int j = 0; j < size; j++) {
                                Value formPolicyValue = (Value) formPolicies.get(j);
                                com.fentanix.wcm.api.Document formPolicy = (com.fentanix.wcm.api.Document) formPolicyValue.getValue();

                                String type = formPolicy.getPropertyStringValue("FormType");
                                if ((type != null)
                                    && (type.equals("Document"))) {
                                    // This form template is kept.
                                    remove = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The list index is passed as the position. With the count element at index 0,
            // removeAttachmentItemXML finds countElementIndex 0 below any i of 1 or more and so
            // takes get(i), which is this same node.
            if (remove) {
                // This is not a document form template, remove it.
                removeAttachmentItemXML(null,
                                        null,
                                        null,
                                        null,
                                        String.valueOf(i),
                                        false,
                                        attachmentName,
                                        domFormTemplatesXML);
            }
        }

        // The count element keeps its original number; it is not recomputed after the removals.
        return domFormTemplatesXML;
    }

    /**
     * Gets the array type of an attachment in the step element XML. If IsArray
     * == true, return true, if false, return false.
     *
     * @param attachmentName
     *                The name of the attachment.
     * @return boolean indicating whether the attachment is an array in the step
     *         element XML.
     */
    public boolean getAttachmentArrayType(String attachmentName)
            throws Exception {
        // The provider is looked up here if initialize has not run, because the parameter lookup
        // below depends on it.
        if (eProcessDataProvider == null) {
            eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }

        // The step element comes from the shared state, not from an argument, so it must have been
        // stored there beforehand.
        WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
        Document domStepElementXML = stepElementState.getStepElementXML();
        Element theParameter = (Element) eProcessDataProvider.getParameterNode(domStepElementXML,
                                                                               attachmentName);
        // Reads the named parameter's IsArray attribute. Only a value that WcmString.compare
        // reports as equal to true, with a result of 0, yields true.
        boolean isArray = (WcmString.compare(theParameter.
                    getAttribute("IsArray"),
                                             "true") == 0);
        return isArray;
    }

    /**
     * Gets the mode of an attachment in the step element XML. Returns a
     * boolean. If mode != "in", return true, if == "in", return false.
     *
     * @param attachmentName
     *                The name of the attachment.
     * @return boolean indicating whether the attachment is editable in the step
     *         element XML.
     */
    public boolean getAttachmentMode(String attachmentName) throws Exception {
        // Lazy lookup, as in getAttachmentArrayType.
        if (eProcessDataProvider == null) {
            eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }

        WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
        Document domStepElementXML = stepElementState.getStepElementXML();

        Element theParameter = (Element) eProcessDataProvider.getParameterNode(domStepElementXML,
                                                                               attachmentName);
        // Returns true unless the Mode attribute compares equal to in, so every mode value other
        // than in counts as editable. doCreateAttachments relies on this to skip input-only
        // attachments.
        boolean editable = WcmString.compare(theParameter.
                getAttribute("Mode"),
                                             "in") != 0;
        return editable;
    }

    /**
     * Adds an object to an attachment as XML.
     *
     * @param objectStoreName
     *                The object store name.
     * @param objectId
     *                The object id, this is a document id, "current" or
     *                "release".
     * @param verSerId
     *                The version series id for the object.
     * @param objectType
     *                The object type.
     * @param referenceId
     *                The id of an attachment item that the new item replaces.
     * @param attachmentName
     *                The attachment name.
     * @param attachmentsXML
     *                The attachment's XML.
     */
    public void addAttachmentItemXML(String objectStoreName,
                                     String objectId,
                                     String verSerId,
                                     String objectType,
                                     String referenceId,
                                     String attachmentName,
                                     Object attachmentsXML)
            throws Exception {
        // Make sure only a step attachments is being passed in.
        if (attachmentsXML instanceof String) {
            // A String is refused because this method edits a parsed attachment document in place.
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.InvalidParameterList",
                                   "Invalid parameter list.");
        }

        // Expects a single-attachment document whose root holds an objectset, as
        // getAttachmentItemsXML builds it. The new item is added inside that objectset.
        Document domAttachmentsXML = (Document) attachmentsXML;

        // The type name is converted to the numeric code that getProperties and
        // setContentEngineVersionId expect.
        int objType = WcmParameter.getObjectTypeInt(objectType);

        // Get the authoring data provider.
        if (authoringDataProvider == null) {
            // The lookup must happen before getObjectPropertiesXML, which reads
            // authoringDataProvider without checking it.
            authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }

        // Get the object XML.
        Document domObjectXML = getObjectPropertiesXML(objectStoreName,
                                                       objectId,
                                                       verSerId,
                                                       objType);

        // When getObjectPropertiesXML returns null, or the document has no objectset, the
        // attachment is left unchanged.
        if (domObjectXML != null) {
            Node nodeObjectSet = XMLNodeUtil.getChildNode(domAttachmentsXML.getDocumentElement(),
                                                          "objectset");
            if (nodeObjectSet != null) {

                // Add the object to the attachment.
                addObjectToAttachment(domAttachmentsXML,
                                      nodeObjectSet,
                                      domObjectXML,
                                      objectId,
                                      referenceId,
                                      objectType,
                                      objType);
            }
        }
    }

    /**
     * Adds an object to an attachment in a step attachments xml.
     *
     * @param objectStoreName
     *                The object store name.
     * @param objectId
     *                The object id, this is a document id, "current" or
     *                "release".
     * @param verSerId
     *                The version series id for the object.
     * @param objectType
     *                The object type.
     * @param referenceId
     *                The id of an attachment item that the new item replaces.
     * @param attachmentName
     *                The name of the attachment.
     * @param stepAttachmentsXML
     *                The step attachments XML.
     */
    public void addItemToAttachmentXML(String objectStoreName,
                                       String objectId,
                                       String verSerId,
                                       String objectType,
                                       String referenceId,
                                       String attachmentName,
                                       Document stepAttachmentsXML)
            throws Exception {

        // Same as addAttachmentItemXML, but it targets the attachment element with the given name
        // inside a step attachments document. There the items sit directly under the attachment
        // element, not under an objectset.
        int objType = WcmParameter.getObjectTypeInt(objectType);

        // Get the authoring data provider.
        if (authoringDataProvider == null) {
            // Needed before getObjectPropertiesXML, which does not look the provider up itself.
            authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }

        // Get the object XML.
        Document domObjectXML = getObjectPropertiesXML(objectStoreName,
                                                       objectId,
                                                       verSerId,
                                                       objType);

        if (domObjectXML != null) {
            ArrayList attachments = XMLNodeUtil.getChildList(stepAttachmentsXML.getDocumentElement(),
                                                             "attachment");

            // The attachment is matched by its name child.
            Node nodeAttachment = XMLNodeUtil.getChildNodeWithValue(attachments,
                                                                    "name",
                                                                    attachmentName);
            // An unknown attachment name leaves the document unchanged.
            if (nodeAttachment != null) {
                // Add the object to the attachment.
                addObjectToAttachment(stepAttachmentsXML,
                                      nodeAttachment,
                                      domObjectXML,
                                      objectId,
                                      referenceId,
                                      objectType,
                                      objType);
            }
        }
    }

    /**
     * Adds an object to an attachment.
     */
    private void addObjectToAttachment(Document stepAttachmentsXML,
                                       Node attachmentXML,
                                       Document objectXML,
                                       String objectId,
                                       String referenceId,
                                       String objectType,
                                       int objType)
            throws Exception {

        // Inserts the object node taken from objectXML into attachmentXML. It either replaces the
        // document item identified by referenceId or is appended at the end. The reference is
        // looked up by id first and then by version series id, so a referenceId that matches
        // either replaces that item in place.
        Node nodeReference = null;
        // Only document children are searched. A referenceId that names a folder or another item
        // type finds nothing, and the new item is appended.
        if (referenceId != null) {
            // Get the reference node.
            String xpathExpression = "wcm:document[wcm:id="
                                     + toXPathLiteral(referenceId)
                                     + "]";

            nodeReference = XPathUtil.selectSingleNode(attachmentXML,
                                                       xpathExpression,
                                                       XPathUtil.WCM_NS);

            // The second try matches the verserid child, for callers that identify the item by its
            // version series.
            if (nodeReference == null) {
                xpathExpression = "wcm:document[wcm:verserid="
                                  + toXPathLiteral(referenceId)
                                  + "]";

                nodeReference = XPathUtil.selectSingleNode(attachmentXML,
                                                           xpathExpression,
                                                           XPathUtil.WCM_NS);
            }
        }

        // Get the object node.
        String xpathExpression;
        // The object XML is a full response document, so the path starts at response. A
        // searchtemplate type is looked up under the storedsearch element name; every other type
        // is looked up under its own name.
        if (objectType.equals("searchtemplate")) {
            xpathExpression = "wcm:response/wcm:objectset/wcm:storedsearch";
        } else {
            xpathExpression = "wcm:response/wcm:objectset/wcm:"
                              + objectType;
        }

        Node nodeObject = XPathUtil.selectSingleNode(objectXML,
                                                     xpathExpression,
                                                     XPathUtil.WCM_NS);

        // If the response holds no element of that type, the attachment is left unchanged.
        if (nodeObject != null) {
            // Set versiontype value in the node to current or release if the
            // object id was specified as current or release.
            setContentEngineVersionId(objectXML,
                                      nodeObject,
                                      objType,
                                      objectId);

            // versiontype is set on the source node before the import so the copy carries it. For
            // documents and stored searches, a current or release objectId becomes the versiontype
            // text.
            Node nodeNew;
            // importNode makes a copy owned by stepAttachmentsXML, which DOM requires before the
            // node can be inserted there.
            nodeNew = stepAttachmentsXML.importNode(nodeObject, true);

            // Without a reference the item goes last, after any existing items and other children.
            if (nodeReference == null) {
                // Add the object to end of attachment.
                attachmentXML.appendChild(nodeNew);
            } else {
                // Replace the reference node with the object.
                attachmentXML.insertBefore(nodeNew, nodeReference);
                // Inserting before removing keeps the new item at the reference's position.
                // Example: items A, R, B with R as the reference become A, N, B.
                attachmentXML.removeChild(nodeReference);
            }
        }
    }

    /**
     * Add a reference object to an attachment.
     *
     * @param type
     *                The reference type.
     * @param path
     *                The reference path.
     * @param referenceId
     *                The id of an attachment item that the new item replaces.
     * @param attachmentName
     *                The attachment name.
     * @param attachmentsXML
     *                The attachment's XML.
     */
    public void addReferenceAttachmentItemXML(String type,
                                              String path,
                                              String referenceId,
                                              String attachmentName,
                                              Object attachmentsXML)
            throws Exception {
        // Make sure only a step attachments is being passed in.
        if (attachmentsXML instanceof String) {
            // A String is refused, as in addAttachmentItemXML.
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.InvalidParameterList",
                                   "Invalid parameter list.");
        }

        // Same document shape as addAttachmentItemXML, but the item is a reference built from type
        // and path instead of being fetched from a repository.
        Document domAttachmentsXML = (Document) attachmentsXML;

        // Both type and path are required; if either is null the call does nothing.
        if ((type != null) && (path != null)) {
            Node nodeObjectSet = XMLNodeUtil.getChildNode(domAttachmentsXML.getDocumentElement(),
                                                          "objectset");
            // A document without an objectset is left unchanged.
            if (nodeObjectSet != null) {

                // Add the reference object to the attachment.
                addReferenceToAttachment(domAttachmentsXML,
                                         nodeObjectSet,
                                         type,
                                         path,
                                         referenceId);
            }
        }
    }

    /**
     * Add a reference object to an attachment in a step attachments xml.
     *
     * @param type
     *                The reference type.
     * @param path
     *                The reference path.
     * @param referenceId
     *                The id of an attachment item that the new item replaces.
     * @param attachmentName
     *                The name of the attachment.
     * @param stepAttachmentsXML
     *                The step attachments XML.
     */
    public void addReferenceItemToAttachmentXML(String type,
                                                String path,
                                                String referenceId,
                                                String attachmentName,
                                                Document stepAttachmentsXML)
            throws Exception {
        // Reference version of addItemToAttachmentXML. The call does nothing when type or path is
        // null.
        if ((type != null) && (path != null)) {
            Node nodeDocument = stepAttachmentsXML.getDocumentElement();

            // The attachment is located with XPath by its name child. toXPathLiteral quotes the
            // name, so names containing quotes still match.
            String xpathExpression = "wcm:attachment[wcm:name="
                                     + toXPathLiteral(attachmentName)
                                     + "]";

            Node nodeAttachment = XPathUtil.selectSingleNode(nodeDocument,
                                                             xpathExpression,
                                                             XPathUtil.WCM_NS);

            // An unknown attachment name leaves the document unchanged.
            if (nodeAttachment != null) {

                // Add the reference object to the attachment.
                addReferenceToAttachment(stepAttachmentsXML,
                                         nodeAttachment,
                                         type,
                                         path,
                                         referenceId);
            }
        }
    }

    /**
     * Adds a reference object to an attachment.
     */
    private void addReferenceToAttachment(Document stepAttachmentsXML,
                                          Node attachmentXML,
                                          String type,
                                          String path,
                                          String referenceId)
            throws Exception {

        // Builds a reference item and places it the way addObjectToAttachment does: it replaces
        // the document matching referenceId by id or by version series id, or it is appended at
        // the end.
        Node nodeReference = null;
        if (referenceId != null) {
            // Get the reference node.
            String xpathExpression = "wcm:document[wcm:id="
                                     + toXPathLiteral(referenceId)
                                     + "]";

            nodeReference = XPathUtil.selectSingleNode(attachmentXML,
                                                       xpathExpression,
                                                       XPathUtil.WCM_NS);
            // Falls back to a match on verserid when no document has this id.
            if (nodeReference == null) {
                xpathExpression = "wcm:document[wcm:verserid="
                                  + toXPathLiteral(referenceId)
                                  + "]";

                nodeReference = XPathUtil.selectSingleNode(attachmentXML,
                                                           xpathExpression,
                                                           XPathUtil.WCM_NS);
            }
        }

        // Get the object XML.
        Document referenceAttachmentXML = createReferenceAttachmentXML(type,
                                                                       path);

        // Get the object node.

        String xpathExpression = "wcm:response/wcm:objectset/wcm:document";

        // createReferenceAttachmentXML stores type as the item's name and path as its id.
        // processAttachmentItems reads those two values back as the reference type and path.
        Node nodeObject = XPathUtil.selectSingleNode(referenceAttachmentXML,
                                                     xpathExpression,
                                                     XPathUtil.WCM_NS);

        // A reference response always contains its document element, so this check holds for
        // documents built by createReferenceAttachmentXML.
        if (nodeObject != null) {
            Node nodeNew = stepAttachmentsXML.importNode(nodeObject, true);

            if (nodeReference == null) {
                // Add the object to end of attachment.
                attachmentXML.appendChild(nodeNew);
            } else {
                // Replace the reference node with the object.
                attachmentXML.insertBefore(nodeNew, nodeReference);
                // Insert then remove, so the reference takes the replaced item's position.
                attachmentXML.removeChild(nodeReference);
            }
        }
    }

    /**
     * Remove an object from an attachment.
     *
     * @param objectStoreName
     *                The object store name.
     * @param objectId
     *                The object id, this is a document id, "current" or
     *                "release".
     * @param verSerId
     *                The version series id for the object.
     * @param objectType
     *                The object type.
     * @param position
     *                The position of the object within the document set XML
     *                element.
     * @param unassign
     *                true to leave an unassigned icon in the attachment where
     *                the item was removed from, false to not.
     * @param attachmentName
     *                The attachment name.
     * @param attachmentsXML
     *                The attachment's XML.
     */
    public void removeAttachmentItemXML(String objectStoreName,
                                        String objectId,
                                        String verSerId,
                                        String objectType,
                                        String position,
                                        boolean unassign,
                                        String attachmentName,
                                        Object attachmentsXML)
            throws Exception {
        // Make sure only a step attachments is being passed in.
        if (attachmentsXML instanceof String) {
            // A String is refused, as in the other edit methods for attachment documents.
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.InvalidParameterList",
                                   "Invalid parameter list.");
        }

        // Removes the item at a 1-based position from an attachment document's objectset,
        // optionally leaving an unassigned item in its place. The position counts items only and
        // skips the count element wherever it sits.
        Document domAttachmentsXML = (Document) attachmentsXML;

        // Get the attachment XML.
        Node nodeAttachmentsXML = domAttachmentsXML.getDocumentElement();

        // Get the object XML.
        String xpathExpression = "wcm:objectset/*";

        // All objectset children, the count element included, in document order.
        List nodelistObjects = XPathUtil.selectNodes(nodeAttachmentsXML,
                                                     xpathExpression,
                                                     XPathUtil.WCM_NS);

        // Make sure the "count" element is not at the position specified in
        // the list of nodes.
        int countElementIndex = 0;
        // Finds the index of the count element. It stays 0 when the list has no count element.
        for (int index = 0; index < nodelistObjects.size(); index++) {
            if (((Node) nodelistObjects.get(index)).getNodeName().equals("count")) {
                countElementIndex = index;
                break;
            }
        }

        // position must be a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException.
        Node nodeObject;
        // Items before the count element are found at position - 1, and items after it at
        // position, because the count element occupies one index. Example with A, count, B:
        // position 1 gives 1 >= 1 and so A; position 2 gives 1 < 2 and so index 2, which is B.
        if (countElementIndex >= Integer.parseInt(position)) {
            nodeObject = (Node) nodelistObjects.get(Integer.parseInt(position) - 1);
        } else {
            // A position past the end of the list makes get throw IndexOutOfBoundsException before
            // the null check is reached.
            nodeObject = (Node) nodelistObjects.get(Integer.parseInt(position));
        }

        if (nodeObject != null) {
            xpathExpression = "wcm:objectset";

            // The objectset is fetched as the parent node for the removal. A missing objectset
            // leaves the document unchanged.
            Node nodeObjectSet = XPathUtil.selectSingleNode(nodeAttachmentsXML,
                                                            xpathExpression,
                                                            XPathUtil.WCM_NS);

            if (nodeObjectSet != null) {
                removeItemFromAttachment(domAttachmentsXML,
                                         nodeObjectSet,
                                         nodeObject,
                                         objectId,
                                         unassign);
            }
        } else {
            // Reached only when the list holds a null at the computed index.
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.InvalidObjectId",
                                   "Invalid object id.");
        }
    }

    /**
     * Removes an attachment item from a step attachments xml.
     *
     * @param objectStoreName
     *                The object store name.
     * @param objectId
     *                The object id, this is a document id, "current" or
     *                "release".
     * @param verSerId
     *                The version series id for the object.
     * @param objectType
     *                The object type.
     * @param position
     *                The position of the item to remove.
     * @param unassign
     *                true to leave unassigned icons for removed items, false
     *                to remove the item and not leave an unassigned icon.
     * @param attachmentName
     *                The name of the attachment.
     * @param stepAttachmentsXML
     *                The step attachments XML.
     */
    public void removeItemFromAttachmentXML(String objectStoreName,
                                            String objectId,
                                            String verSerId,
                                            String objectType,
                                            String position,
                                            boolean unassign,
                                            String attachmentName,
                                            Document stepAttachmentsXML)
            throws Exception {

        // Find the correct attachment
        Node nodeAttachmentsXML = stepAttachmentsXML.getDocumentElement();
        // Removes the item at a 1-based position from the named attachment of a step attachments
        // document. The attachment is found through its name child, with the name quoted for
        // XPath.
        String xpathExpression = "wcm:attachment[wcm:name="
                                 + toXPathLiteral(attachmentName)
                                 + "]";

        Node nodeAttachment = XPathUtil.selectSingleNode(nodeAttachmentsXML,
                                                         xpathExpression,
                                                         XPathUtil.WCM_NS);

        if (nodeAttachment != null) {
            // Find the object in the attachment that is at the correct position.
            int location = Integer.parseInt(position) - 1;
            // location is 0-based, and currentIndex counts only item elements, so text nodes and
            // the name, isarray, mode and isdisplayed children are skipped. Example: position 2
            // gives location 1, which is the second item element.
            int currentIndex = 0;

            Node nodeObject = null;
            NodeList listObjects = nodeAttachment.getChildNodes();
            for (int index = 0; index < listObjects.getLength(); index++) {
                Node nodeTemp = listObjects.item(index);
                String nodeName = nodeTemp.getNodeName();
                // The five item element names that are counted. Any other child can never be
                // selected by position.
                if (nodeName.equals("document")
                    || nodeName.equals("folder")
                    || nodeName.equals("customobject")
                    || nodeName.equals("storedsearch")
                    || nodeName.equals("publishtemplate")) {
                    if (location == currentIndex) {
                        nodeObject = nodeTemp;
                        break;
                    }
                    // Incremented only for item elements, so currentIndex equals the number of
                    // items seen so far.
                    currentIndex++;
                }
            }

            if (nodeObject != null) {
                removeItemFromAttachment(stepAttachmentsXML,
                                         nodeAttachment,
                                         nodeObject,
                                         objectId,
                                         unassign);
            } else {
                // A position past the last item throws an invalid object id error. An unknown
                // attachment name returns without change.
                throw new WcmException(locale,
                                       "toolkit.WcmEProcessUtil.InvalidObjectId",
                                       "Invalid object id.");
            }
        }
    }

    /**
     * Removes an object from an attachment.
     */
    private void removeItemFromAttachment(Document stepAttachmentsXML,
                                          Node attachmentXML,
                                          Node objectXML,
                                          String objectId,
                                          boolean unassign)
            throws Exception {

        // With unassign true, an unassigned item with objectId as its id is inserted just before
        // the removed item. Later items keep their positions, and processAttachmentItems turns the
        // new item into an array entry of type 0.
        if (unassign) {
            // Create an unassigned attachment.
            Document unassignedXML = createUnassignedAttachmentXML(objectId);
            Node nodeUnassignedXML = unassignedXML.getDocumentElement();
            // createUnassignedAttachmentXML returns a whole response, so its single document
            // element is selected out of it.
            String xpathExpression = "wcm:objectset/wcm:document";
            Node nodeDocument = XPathUtil.selectSingleNode(nodeUnassignedXML,
                                                           xpathExpression,
                                                           XPathUtil.WCM_NS);
            // Import is needed because the unassigned item belongs to its own new document.
            if (nodeDocument != null) {
                Node nodeNew = stepAttachmentsXML.importNode(nodeDocument,
                                                             true);

                // Add the unassigned object to attachment before the object
                // to be removed.
                attachmentXML.insertBefore(nodeNew,
                                           objectXML);
            }
        }

        // Remove the object from the attachment.
        attachmentXML.removeChild(objectXML);
    }

    /**
     * Update the properties of an attachment item.
     *
     * @param objectStoreName
     *                The object store name.
     * @param verSerId
     *                The version series id for the object.
     * @param objectId
     *                The object id, this is a document id, "current" or
     *                "release".
     * @param objectType
     *                The object type.
     * @param attachmentsXML
     *                The attachment's XML.
     */
    public void updateAttachmentItemXML(String objectStoreName,
                                        String verSerId,
                                        String objectId,
                                        String objectType,
                                        Object attachmentsXML)
            throws Exception {
        // Make sure only a step attachments is being passed in.
        if (attachmentsXML instanceof String) {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.InvalidParameterList",
                                   "Invalid parameter list.");
        }

        // Refetches one item's properties and swaps the new node in for the old one inside an
        // attachment document's objectset; updatedItemInAttachment finds the old item. Note the
        // parameter order: verSerId comes before objectId here, unlike the add and remove methods.
        Document domAttachmentsXML = (Document) attachmentsXML;

        // Get the authoring data provider.
        if (authoringDataProvider == null) {
            // Needed before getObjectPropertiesXML, which does not look the provider up.
            authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }

        // The numeric code decides whether setContentEngineVersionId writes a versiontype at all.
        int objType = WcmParameter.getObjectTypeInt(objectType);

        // Get the new updated properties of the item.
        Document domObjectXML = getObjectPropertiesXML(objectStoreName,
                                                       objectId,
                                                       verSerId,
                                                       objType);

        // The updated object node.
        Node nodeNewObject = XMLNodeUtil.getSelectNode(domObjectXML.getDocumentElement(),
                                                       "objectset/"
                                                               + objectType);

        // Set version type if new item is a document or a stored search.
        setContentEngineVersionId(domObjectXML,
                                  nodeNewObject,
                                  objType,
                                  objectId);

        // A document without an objectset is left unchanged.
        Node nodeObjectSet = XMLNodeUtil.getChildNode(domAttachmentsXML.getDocumentElement(),
                                                      "objectset");
        if (nodeObjectSet != null) {
            updatedItemInAttachment(domAttachmentsXML,
                                    nodeObjectSet,
                                    nodeNewObject,
                                    objectId,
                                    verSerId,
                                    objectType);
        }
    }

    /**
     * Updates an item within an attachment in a step attachments xml.
     *
     * @param objectStoreName
     *                The object store name.
     * @param verSerId
     *                The version series id for the object.
     * @param objectId
     *                The object id, this is a document id, "current" or
     *                "release".
     * @param objectType
     *                The object type.
     * @param attachmentName
     *                The name of the attachment that contains the updated item.
     * @param stepAttachmentsXML
     *                The step attachments XML.
     */
    public void updateItemInAttachmentXML(String objectStoreName,
                                          String verSerId,
                                          String objectId,
                                          String objectType,
                                          String attachmentName,
                                          Document stepAttachmentsXML)
            throws Exception {
        // Get the authoring data provider.
        if (authoringDataProvider == null) {
            authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }

        // Refreshes one item of a named attachment in a step attachments document. It finds the
        // old item, refetches its properties with the version rule the item was stored with, and
        // replaces it in place.
        ArrayList attachments = XMLNodeUtil.getChildList(stepAttachmentsXML.getDocumentElement(),
                                                         "attachment");

        Node nodeAttachment = XMLNodeUtil.getChildNodeWithValue(attachments,
                                                                "name",
                                                                attachmentName);

        // An unknown attachment name leaves the document unchanged.
        if (nodeAttachment != null) {
            // Get the item in the attachment that is being replaced.
            ArrayList attachmentItems = XMLNodeUtil.getChildList(nodeAttachment,
                                                                 objectType);

            Node nodeOldObject;
            // A real object id selects the old item by its id child. An empty id, or a current or
            // release keyword, selects it by verserid instead, because such items are identified
            // by their version series.
            if ((objectId != null) && (objectId.length() > 0)
                && !objectId.equals(CURRENT)
                && !objectId.equals(RELEASE)) {
                nodeOldObject = XMLNodeUtil.getChildNodeWithValue(attachmentItems,
                                                                  "id",
                                                                  objectId);
            } else {
                nodeOldObject = XMLNodeUtil.getChildNodeWithValue(attachmentItems,
                                                                  "verserid",
                                                                  verSerId);
            }

            // When no old item matches, nothing is fetched and nothing changes.
            if (nodeOldObject != null) {

                Node nodeVersionType = XMLNodeUtil.getChildNode(nodeOldObject,
                                                                "versiontype");
                String versionType = objectId;
                // The stored versiontype takes precedence over the objectId argument. An item kept
                // as current is therefore refetched as the current version even when the caller
                // passes a concrete id.
                if (nodeVersionType != null) {
                    versionType = nodeVersionType.getFirstChild().getNodeValue();
                    objectId = versionType;
                }

                int objType = WcmParameter.getObjectTypeInt(objectType);

                // Get the new updated properties of the item.
                Document domObjectXML = getObjectPropertiesXML(objectStoreName,
                                                               objectId,
                                                               verSerId,
                                                               objType);

                // Get the new updated object node.
                Node nodeNewObject = XMLNodeUtil.getSelectNode(domObjectXML.getDocumentElement(),
                                                               "objectset/"
                                                                       + objectType);

                // If the response has no node of that type, the old item stays as it was.
                if (nodeNewObject != null) {
                    Node newObject = stepAttachmentsXML.importNode(nodeNewObject,
                                                                   true);

                    nodeAttachment.insertBefore(newObject,
                                                nodeOldObject);
                    // Inserting before removing keeps the item's position within the attachment.
                    nodeAttachment.removeChild(nodeOldObject);

                    // Always passes the document type code, so a versiontype child is written or
                    // updated on the replacement whatever objectType is. versionType holds the
                    // stored versiontype, or objectId when there was none.
                    setContentEngineVersionId(stepAttachmentsXML,
                                              newObject,
                                              BaseObject.TYPE_DOCUMENT,
                                              versionType);
                }
            }
        }
    }

    /**
     * Replace an item in a step attachments XML with the updated contents.
     *
     * @param stepAttachmentsXML
     *                The step attachments XML.
     * @param attachmentXML
     *                The node in a step attachment's XML that holds the items.
     * @param objectXML
     *                the updated properties of the item.
     * @param objectId
     *                The id of the object.
     * @param verSerId
     *                The version series id of the object.
     * @param objectType
     *                The type of the object.
     */
    private void updatedItemInAttachment(Document stepAttachmentsXML,
                                         Node attachmentXML,
                                         Node objectXML,
                                         String objectId,
                                         String verSerId,
                                         String objectType)
            throws Exception {
        // Finds the old item of the given type under attachmentXML with XPath and replaces it with
        // a copy of objectXML. A real object id matches the id child; otherwise the verserid child
        // is matched. Nothing changes when no old item matches.
        Node oldObject;

        String xpathExpression;
        // Empty, current and release ids identify the item by version series, so the verserid form
        // of the expression is used for them.
        if ((objectId != null) && (objectId.length() > 0)
            && !objectId.equals(CURRENT)
            && !objectId.equals(RELEASE)) {
            // Example: objectType document and objectId abc give wcm:document[wcm:id='abc'].
            xpathExpression = "wcm:"
                              + objectType
                              + "["
                              + "wcm:id"
                              + "="
                              + toXPathLiteral(objectId)
                              + "]";
        } else {
            xpathExpression = "wcm:"
                              + objectType
                              + "["
                              + "wcm:verserid"
                              + "="
                              + toXPathLiteral(verSerId)
                              + "]";
        }

        oldObject = XPathUtil.selectSingleNode(attachmentXML,
                                               xpathExpression,
                                               XPathUtil.WCM_NS);

        if (oldObject != null) {
            Node nodeVersionType;

            xpathExpression = "wcm:versiontype";
            nodeVersionType = XPathUtil.selectSingleNode(oldObject,
                                                         xpathExpression,
                                                         XPathUtil.WCM_NS);

            // The old item's versiontype text, if any, is reapplied to the new copy so the item
            // keeps its current or release choice.
            String versionType = objectId;
            if (nodeVersionType != null) {
                versionType = nodeVersionType.getFirstChild().getNodeValue();
            }
            Node newObject = stepAttachmentsXML.importNode(objectXML,
                                                                   true);

            // Insert then remove, so the updated item stays at the old position.
            attachmentXML.insertBefore(newObject, oldObject);
            attachmentXML.removeChild(oldObject);

            // Passes the document type code whatever objectType is, so the copy gets a versiontype
            // child.
            setContentEngineVersionId(stepAttachmentsXML,
                                      newObject,
                                      BaseObject.TYPE_DOCUMENT,
                                      versionType);
        }
    }

    /**
     * Updates the properties of all the documents in an attachment so that
     * the current values are displayed.
     *
     * @param stepAttachmentsXML
     *                The step attachments XML.
     * @param attachmentName
     *                The attachment to refresh.
     */
    public void updateItemsInAttachment(Document stepAttachmentsXML,
                                        String attachmentName)
            throws Exception {
        // Refetches every document item of the named attachment so the displayed properties are
        // current, and replaces each one in place. Only document elements are refreshed; folders
        // and other item types are left as they are.
        ArrayList attachments = XMLNodeUtil.getChildList(stepAttachmentsXML.getDocumentElement(),
                                                         "attachment");

        Node nodeAttachment = XMLNodeUtil.getChildNodeWithValue(attachments,
                                                                "name",
                                                                attachmentName);

        if (nodeAttachment != null) {
            // Get all the documents in the attachment.
            ArrayList listItems = XMLNodeUtil.getChildList(nodeAttachment,
                                                           "document");
            // listItems is an ArrayList filled before the loop, so replacing nodes in the DOM does
            // not disturb the iteration.
            for (int i = 0; i < listItems.size(); i++) {
                Node nodeItem = (Node) listItems.get(i);

                Node nodeMimeType = XMLNodeUtil.getChildNode(nodeItem,
                                                             "mimetype");

                // Documents without a mimetype child are skipped.
                if (nodeMimeType != null) {
                    // If not an unassigned, unresolved or reference attachment
                    // item, then get the document's properties again.
                    String mimeType = XMLNodeUtil.getNodeText(nodeMimeType);
                    // Empty mimetype text is mapped to external, which is not one of the excluded
                    // types, so such documents are refreshed.
                    if (mimeType == null) {
                        mimeType = "external";
                    }

                    // Unassigned, unresolved and reference items have no repository object to
                    // refetch.
                    if (!mimeType.equals(MIMETYPE_UNASSIGNED)
                        && !mimeType.equals(MIMETYPE_UNRESOLVED)
                        && !mimeType.equals(MIMETYPE_REFERENCE)) {
                        // Find document's object store details.
                        Node nodeObjectStoreName = XMLNodeUtil.getSelectNode(nodeItem,
                                                                             "objectstore/name");
                        // The object store name is read from objectstore/name and used as given
                        // for the fetch.
                        String objectStoreName = XMLNodeUtil.getNodeText(nodeObjectStoreName);

                        Node nodeVersionId = XMLNodeUtil.getChildNode(nodeItem,
                                                                      "verserid");
                        String verSerId = XMLNodeUtil.getNodeText(nodeVersionId);

                        Node nodeObjectId = XMLNodeUtil.getChildNode(nodeItem,
                                                                     "id");
                        String objectId = XMLNodeUtil.getNodeText(nodeObjectId);

                        // Get the new updated properties of the item.
                        String versionType = objectId;
                        Node nodeVersionType = XMLNodeUtil.getChildNode(nodeItem,
                                                                        "versiontype");
                        // A stored versiontype replaces the id, so getObjectPropertiesXML resolves
                        // current or release through the version series instead of fetching the
                        // old version id.
                        if (nodeVersionType != null) {
                            versionType = XMLNodeUtil.getNodeText(nodeVersionType);
                            objectId = versionType;
                        }

                        // The literal 1 is the object type code that doProcessPropertyMap also
                        // uses for documents. authoringDataProvider must already be set, because
                        // this method does not look it up.
                        Document domObjectXML = getObjectPropertiesXML(objectStoreName,
                                                                       objectId,
                                                                       verSerId,
                                                                       1);

                        if (domObjectXML != null) {
                            // Get the document node.
                            Node nodeDocumentXML = XMLNodeUtil.getSelectNode(domObjectXML.getDocumentElement(),
                                                                             "objectset/document");

                            // versiontype is set on the fetched node before the import so the copy
                            // carries it.
                            if (nodeDocumentXML != null) {
                                // Set version type if new item is a document.
                                setContentEngineVersionId(
                                                          domObjectXML,
                                                          nodeDocumentXML,
                                                          BaseObject.TYPE_DOCUMENT,
                                                          versionType);

                                Node newObject = stepAttachmentsXML.importNode(
                                                                               nodeDocumentXML,
                                                                               true);

                                nodeAttachment.insertBefore(newObject,
                                                            nodeItem);
                                // Insert before remove keeps the document's place among the
                                // attachment's items.
                                nodeAttachment.removeChild(nodeItem);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Processes the attachment items and sets them in the process engine data
     * provider's attachment array.
     *
     * @param attachmentName
     *                The attachment name.
     * @param attachmentsXML
     *                The XML representation of the attachment.
     * @return boolean flag indicating if the load is to be dirty or not.
     */
    public boolean doCreateAttachments(String attachmentName,
                                       Object attachmentsXML)
            throws Exception {
        // Copies the items of a single attachment document into the process engine data provider's
        // attachment array. Returns true when any child of the objectset was visited. Input-only
        // attachments, as judged by getAttachmentMode on the shared step element, are skipped and
        // return false.
        boolean isDirty = false;

        // Both arguments are required; a null for either throws before any lookup.
        if ((attachmentName == null) || (attachmentsXML == null)) {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.NoAttachmentInformation",
                                   "No attachment information");
        }

        // Make sure only one attachments is being passed in.
        if (attachmentsXML instanceof String) {
            // A String is refused, because the items must be read from a parsed document.
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.InvalidParameterList",
                                   "Invalid parameter list.");
        }

        // Get the local process engine data provider.
        if (eProcessDataProvider == null) {
            eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }

        Document domAttachmentsXML = (Document) attachmentsXML;
        Node nodeObjectSet = XMLNodeUtil.getChildNode(domAttachmentsXML.getDocumentElement(),
                                                      "objectset");
        // Without an objectset the method returns false and the array is not recreated.
        if (nodeObjectSet != null) {
            // Only process attachment if it is not an input-only parameter.
            if (getAttachmentMode(attachmentName)) {
                // Create the attachment array.
                eProcessDataProvider.createAttachmentArray();

                // Process the attachments and set them in the processengine
                // data provider's attachment array.
                isDirty = processAttachmentItems(nodeObjectSet);
            }
        }

        return isDirty;
    }

    /**
     * Processes each item of an attachment in a step attachments xml and sets
     * them in the process engine data provider's attachment array.
     *
     * @param stepAttachmentsXML
     *                The step attachments xml.
     * @return boolean flag indicating if the load is to be dirty or not.
     */
    public boolean doCreateAttachmentItems(String attachmentName,
                                           Document stepAttachmentsXML)
            throws Exception {
        // Step attachments version of doCreateAttachments. The mode is read from the attachment's
        // own mode child instead of the shared step element, and the items are the attachment
        // element's children.
        boolean isDirty = false;

        // Both arguments are required.
        if ((attachmentName == null) || (stepAttachmentsXML == null)) {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.NoAttachmentInformation",
                                   "No attachment information");
        }

        // Get the local process engine data provider.
        if (eProcessDataProvider == null) {
            eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }

        // Get the attachments list.
        ArrayList attachments = XMLNodeUtil.getChildList(stepAttachmentsXML.getDocumentElement(),
                                                         "attachment");

        // Get the attachment and process the attachment items.
        Node nodeAttachment = XMLNodeUtil.getChildNodeWithValue(attachments,
                                                                "name",
                                                                attachmentName);

        // An unknown attachment name returns false without touching the array.
        if (nodeAttachment != null) {
            // A missing mode child skips the attachment just as in does. The comparison ignores
            // case.
            String mode = XMLNodeUtil.getChildNodeText(nodeAttachment,
                                                       "mode");
            // Only process attachment if it is not an input-only parameter.
            if ((mode != null) && !mode.equalsIgnoreCase("in")) {
                // Create the attachment array.
                eProcessDataProvider.createAttachmentArray();

                // Process the attachments and set them in the processengine
                // data provider's attachment array.
                isDirty = processAttachmentItems(nodeAttachment);
            }
        }

        return isDirty;
    }

    /**
     * Adds the items of an attachment to the process engine data provider's
     * attachment array.
     *
     * @param nodeAttachment
     *                The node holding the items of an attachment.
     */
    private boolean processAttachmentItems(Node nodeAttachment)
            throws Exception {
        // Walks the children of an attachment or objectset node in order and adds one array entry
        // per document, folder, storedsearch, publishtemplate or customobject element. The array
        // order therefore matches the XML order, and other children, such as count or text nodes,
        // add nothing.
        boolean isDirty = false;

        for (Node nodeCurrent = nodeAttachment.getFirstChild(); nodeCurrent != null;
             nodeCurrent = nodeCurrent.getNextSibling()) {
            // These values are reset for each child, so fields that a branch does not read reach
            // addAttachmentToArray as null.
            String name = null;
            String objectStoreName = null;
            String id = null;
            String verSerId = null;
            String objectType = null;

            // Set for every child visited, skipped ones included. Any node with at least one child
            // returns true even when no entry is added.
            isDirty = true;

            objectType = nodeCurrent.getNodeName();
            if (objectType.equals("document")
                || objectType.equals("folder")
                || objectType.equals("storedsearch")
                || objectType.equals("publishtemplate")
                || objectType.equals("customobject")) {
                // Folders and custom objects have no mime type and keep the text default, which
                // sends them down the ordinary property branch.
                String mimeType = "text"; // default

                if (!objectType.equals("folder")
                    && !objectType.equals("customobject")) {
                    Node nodeData = XMLNodeUtil.getChildNode(nodeCurrent,
                                                             "mimetype");
                    if (nodeData != null) {
                        mimeType = XMLNodeUtil.getNodeText(nodeData);
                        // Empty mimetype text also falls back to text.
                        if (mimeType == null) {
                            mimeType = "text";
                        }
                    }
                }

                // Reference items carry their reference type in name and their path in id, as
                // createReferenceAttachmentXML stores them. These become the entry's type and id,
                // while name, object store and version series stay null. Example: name URL with a
                // path in id gives objectType URL.
                if (mimeType.equals(MIMETYPE_REFERENCE)) {
                    Node nodeData = XMLNodeUtil.getChildNode(nodeCurrent,
                                                             "name");

                    objectType = XMLNodeUtil.getNodeText(nodeData);

                    nodeData = XMLNodeUtil.getChildNode(nodeCurrent,
                                                        "id");

                    id = XMLNodeUtil.getNodeText(nodeData);
                } else if (!mimeType.equals(MIMETYPE_UNASSIGNED)) {
                    // Get name and ID. ID is the VersionId if not undefined, or
                    // the ID
                    // if it is undefined.
                    ArrayList propertiesList = XMLNodeUtil.getSelectNodeList(nodeCurrent,
                                                                             "properties/property");

                    // Get the node of the name property.
                    Node nodeProperty = XMLNodeUtil.getChildNodeWithValue(propertiesList,
                                                                          "symname",
                                                                          getNameProperty(objectType));

                    // The display name is the value of the property whose symname getNameProperty
                    // picks for this element type; by default that is FolderName for folders.
                    Node nodeValue = XMLNodeUtil.getChildNode(nodeProperty,
                                                              "value");
                    name = XMLNodeUtil.getNodeText(nodeValue);

                    Node nodeData = XMLNodeUtil.getSelectNode(nodeCurrent,
                                                              "objectstore/name");
                    objectStoreName = XMLNodeUtil.getNodeText(nodeData);

                    // The id follows the process engine convention of getProcessEngineVersionId:
                    // -1 for release, null for current, otherwise the stored id.
                    id = getProcessEngineVersionId(nodeCurrent);

                    // Only types that have versions read a verserid; folders and custom objects
                    // leave it null.
                    if (!objectType.equals("folder")
                        && !objectType.equals("customobject")) {
                        nodeData = XMLNodeUtil.getChildNode(nodeCurrent,
                                                            "verserid");
                        verSerId = XMLNodeUtil.getNodeText(nodeData);
                    }
                } else {
                    // No name or ID for unassigned, but need to set the type.
                    objectType = TYPE_UNASSIGNED;
                }

                // Unassigned items are added as well, with type 0 and every other field null, so
                // their slot is kept in the array.
                eProcessDataProvider.addAttachmentToArray(name,
                                                          objectStoreName,
                                                          id,
                                                          verSerId,
                                                          objectType);
            }
        }

        return isDirty;
    }

    /**
     * Returns the parameter attachment item XML.
     *
     * @param attachmentName
     *                The name of the attachment.
     * @param nodeAttachment
     *                The attachment node.
     *
     * @return The attachment XML.
     */
    private Document doGetObjectXML(String attachmentName,
                                    Node nodeAttachment)
            throws Exception {
        // An Attachment element with any attributes is resolved through getObjectXML. One with no
        // attributes becomes an unassigned item with id 1.
        Document domAttachmentXML;

        NamedNodeMap nodeMap = nodeAttachment.getAttributes();
        if (nodeMap.getLength() > 0) {
            domAttachmentXML = getObjectXML(attachmentName,
                                            nodeMap);
        } else {
            domAttachmentXML = createUnassignedAttachmentXML("1");
        }

        return domAttachmentXML;
    }

    /**
     * Return the attachment items for a parameter attachment.
     *
     * @param attachmentName
     *                The name of the attachment.
     * @param listAttachments
     *                The list of attachment items.
     *
     * @return The Object XML for all items in an attachment parameter.
     */
    private Document doGetObjectsXML(String attachmentName,
                                     ArrayList listAttachments)
            throws Exception {
        // Builds one response/objectset holding a count of all listed items, followed by each
        // resolved item node in list order.
        int size = listAttachments.size();

        Document domAttachmentXML = WcmXMLUtil.getNewDocument();

        Element nodeResponse = domAttachmentXML.createElementNS(
                                                                "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                "response");
        Element nodeObjectset = domAttachmentXML.createElementNS(
                                                                 "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                 "objectset");
        Element nodeCount = domAttachmentXML.createElementNS(
                                                             "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                             "count");
        // The count is the number of listed items and is written before anything is resolved, so
        // an item that yields no recognized node still counts. Example: three items of which one
        // resolves to nothing give count 3 and two item nodes.
        Node nodeCountText = domAttachmentXML.createTextNode(Integer.toString(size));
        nodeCount.appendChild(nodeCountText);
        nodeObjectset.appendChild(nodeCount);
        nodeResponse.appendChild(nodeObjectset);

        // Default namespace declaration as an attribute, as in getStepAttachmentsXML.
        nodeResponse.setAttribute("xmlns",
                                  "http://fentanix.com/namespaces/wcm/apps/1.0");
        domAttachmentXML.appendChild(nodeResponse);

        // Namespace to add to imported object nodes.
        Element nodeWCMNamespace = null;

        // Add the each item to the document set XML.
        for (int index = 0; index < size; index++) {
            Node newNode;
            NamedNodeMap nodeMap = ((Node) listAttachments.get(index)).getAttributes();

            Document domItemXML;
            // Each Attachment element is resolved on its own, so one unresolved item does not stop
            // the others.
            if (nodeMap.getLength() > 0) {
                domItemXML = getObjectXML(attachmentName,
                                          nodeMap);
            } else {
                // Unassigned items get 1-based ids by position, so the third empty Attachment
                // element gets id 3.
                domItemXML = createUnassignedAttachmentXML(Integer.toString(index + 1));
            }

            if (nodeWCMNamespace == null) {
                nodeWCMNamespace = createContentEngineNameSpace(domItemXML);
            }

            // Get the document node.
            Node nodeObject = XMLNodeUtil.getSelectNode(domItemXML.getDocumentElement(),
                                                        "objectset/document");

            // Element names are tried in the order document, folder, storedsearch,
            // publishtemplate, customobject, and the first one present is copied. A response that
            // contains none of them adds nothing.
            if (nodeObject != null) {
                newNode = domAttachmentXML.importNode(nodeObject, true);
                nodeObjectset.appendChild(newNode);
            } else {
                // Get the folder node.
                nodeObject = XMLNodeUtil.getSelectNode(domItemXML.getDocumentElement(),
                                                       "objectset/folder");

                if (nodeObject != null) {
                    newNode = domAttachmentXML.importNode(nodeObject, true);
                    nodeObjectset.appendChild(newNode);
                } else {
                    // Get the stored search node.
                    nodeObject = XMLNodeUtil.getSelectNode(domItemXML
                                                                   .getDocumentElement(),
                                                           "objectset/storedsearch");

                    if (nodeObject != null) {
                        newNode = domAttachmentXML.importNode(nodeObject, true);
                        nodeObjectset.appendChild(newNode);
                    } else {
                        // Get the PublishTemplate node.
                        nodeObject = XMLNodeUtil.getSelectNode(domItemXML
                                                                       .getDocumentElement(),
                                                               "objectset/publishtemplate");

                        if (nodeObject != null) {
                            newNode = domAttachmentXML.importNode(nodeObject,
                                                                  true);
                            nodeObjectset.appendChild(newNode);
                        } else {
                            // Get the CustomObject node.
                            nodeObject = XMLNodeUtil.getSelectNode(domItemXML
                                                                           .getDocumentElement(),
                                                                   "objectset/customobject");
                            if (nodeObject != null) {
                                newNode = domAttachmentXML.importNode(nodeObject,
                                                                      true);
                                nodeObjectset.appendChild(newNode);
                            }
                        }
                    }
                }
            }
        }

        return domAttachmentXML;
    }

    /**
     * Returns the attachment item XML given the node map.
     *
     * @return Document The XML representing the content item.
     */
    private Document getObjectXML(String attachmentName,
                                  NamedNodeMap nodeMap)
            throws Exception {
        // Resolves one Attachment element's Library, Id, Version, Type and Name attributes into a
        // response document. Type is required, otherwise a no object type error is thrown. UNC and
        // URL types become reference items. Other types are fetched through the authoring data
        // provider, and a bad reference, a remote server error or an unresponsive object store
        // produces an unresolved item instead of failing.
        String objectStoreName = null;
        String id = null;
        String version = null;

        Node nodeNamedItem = nodeMap.getNamedItem("Library");
        if (nodeNamedItem != null) {
            objectStoreName = nodeNamedItem.getNodeValue();
        }

        nodeNamedItem = nodeMap.getNamedItem("Id");
        if (nodeNamedItem != null) {
            id = nodeNamedItem.getNodeValue();
        }

        nodeNamedItem = nodeMap.getNamedItem("Version");
        if (nodeNamedItem != null) {
            version = nodeNamedItem.getNodeValue();
        }

        nodeNamedItem = nodeMap.getNamedItem("Type");
        if (nodeNamedItem != null) {
            String type = nodeNamedItem.getNodeValue();

            Document domAttachmentXML;

            // Reference types keep Id as the path: Type URL with Id x gives a reference item named
            // URL with id x.
            if (type.equals(TYPE_UNC) || type.equals(TYPE_URL)) {
                // EContent reference. Create an attachment xml with a reference
                // mimetype.
                domAttachmentXML = createReferenceAttachmentXML(type,
                                                                id);
            } else {
                // Lowering with Locale.ENGLISH keeps the element name independent of the default
                // locale's case rules, so Folder always becomes folder.
                String objectType = type.toLowerCase(Locale.ENGLISH);

                // Folders and custom objects use their id as the version.
                if (objectType.equals("folder")
                    || objectType.equals("customobject")) {
                    // Folders and custom objects use their Id as the version, so they are fetched
                    // by that id in the final branch below.
                    version = id;
                }

                // The original, unlowered Type is converted to the numeric code.
                int objType = WcmParameter.getObjectTypeInt(type);

                // Get the authoring data provider.
                if (authoringDataProvider == null) {
                    authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
                }

                try {
                    // No version means the current version. The Id is treated as a version series
                    // id, resolved to its current document and tagged current.
                    if ((version == null) || (version.length() == 0)) {
                        // If the id is not a guid, then we don't know how to
                        // get
                        // the properties for an EContent item, so just use
                        // the name that is in the attachment for the type
                        // and name.
                        if (!WcmValidate.isGUID(id)) {
                            // An Id that WcmValidate.isGUID rejects cannot be looked up, so an
                            // unresolved item is built from the Name attribute instead.
                            String name = null;
                            nodeNamedItem = nodeMap.getNamedItem("Name");
                            if (nodeNamedItem != null) {
                                name = nodeNamedItem.getNodeValue();
                            }
                            domAttachmentXML = createUnresolvedAttachmentXML(
                                                                             objectStoreName,
                                                                             id,
                                                                             version,
                                                                             objectType,
                                                                             name);
                        } else {
                            String currentVerId = authoringDataProvider.getCurrentVersionDocID(
                                                                                               objectStoreName,
                                                                                               id);
                            domAttachmentXML = authoringDataProvider.getProperties(
                                                                                   objectStoreName,
                                                                                   currentVerId,
                                                                                   objType,
                                                                                   queryProperties,
                                                                                   true);
                            // A null response throws here, whereas the -1 branch below returns the
                            // null as it is.
                            if (domAttachmentXML == null) {
                                throw new WcmException(
                                                       locale,
                                                       "toolkit.WcmEProcessUtil.NoObjectProperties",
                                                       "No object properties for attachment item {0}.",
                                                       attachmentName);
                            }

                            Node nodeObject = XMLNodeUtil.getSelectNode(
                                                                        domAttachmentXML.getDocumentElement(),
                                                                        "objectset/"
                                                                                + objectType);
                            // The versiontype is set only when the response holds an element named
                            // after the lowered type.
                            if (nodeObject != null) {
                                setContentEngineVersionId(domAttachmentXML,
                                                          nodeObject,
                                                          objType, CURRENT);
                            }
                        }
                    } else if (version.equals("-1")) {
                        // Version -1 asks for the released version. The Id is taken as a version
                        // series id, resolved to its current major version and tagged release.
                        String releasedId = authoringDataProvider.getCurrentMajorVersionDocID(
                                                                                              objectStoreName,
                                                                                              id);
                        domAttachmentXML = authoringDataProvider.getProperties(
                                                                               objectStoreName,
                                                                               releasedId,
                                                                               objType,
                                                                               queryProperties,
                                                                               true);
                        if (domAttachmentXML != null) {
                            Node nodeObject = XMLNodeUtil.getSelectNode(
                                                                        domAttachmentXML.getDocumentElement(),
                                                                        "objectset/"
                                                                                + objectType);
                            if (nodeObject != null) {
                                setContentEngineVersionId(domAttachmentXML,
                                                          nodeObject,
                                                          objType,
                                                          RELEASE);
                            }
                        }
                    } else {
                        // Any other Version value is used directly as the object id, and no
                        // versiontype tag is added.
                        domAttachmentXML = authoringDataProvider.getProperties(
                                                                               objectStoreName,
                                                                               version,
                                                                               objType,
                                                                               queryProperties,
                                                                               true);
                    }
                } catch (BadReferenceException e) {
                    // Object unresolved. Create a element in the attachment
                    // XML that shows that the object is unresolved.
                    String name = null;
                    // All three repository failures are handled the same way: an unresolved item
                    // keyed by the original Id and Version and named from the Name attribute.
                    nodeNamedItem = nodeMap.getNamedItem("Name");
                    if (nodeNamedItem != null) {
                        name = nodeNamedItem.getNodeValue();
                    }
                    domAttachmentXML = createUnresolvedAttachmentXML(
                                                                     objectStoreName,
                                                                     id,
                                                                     version,
                                                                     objectType,
                                                                     name);
                } catch (RemoteServerException e) {
                    // Object unresolved. Create a element in the attachment
                    // XML that shows that the object is unresolved.
                    String name = null;
                    nodeNamedItem = nodeMap.getNamedItem("Name");
                    if (nodeNamedItem != null) {
                        name = nodeNamedItem.getNodeValue();
                    }
                    domAttachmentXML = createUnresolvedAttachmentXML(
                                                                     objectStoreName,
                                                                     id,
                                                                     version,
                                                                     objectType,
                                                                     name);
                } catch (ObjectStoreNotRespondingException e) {
                    // Object unresolved. Create a element in the attachment
                    // XML that shows that the object is unresolved.
                    String name = null;
                    nodeNamedItem = nodeMap.getNamedItem("Name");
                    if (nodeNamedItem != null) {
                        name = nodeNamedItem.getNodeValue();
                    }
                    domAttachmentXML = createUnresolvedAttachmentXML(
                                                                     objectStoreName,
                                                                     id,
                                                                     version,
                                                                     objectType,
                                                                     name);
                }
            }

            // The document returned here may be null only through the -1 branch.
            return domAttachmentXML;
        }

        // Reached only when the Type attribute is absent.
        throw new WcmException(locale,
                               "toolkit.WcmEProcessUtil.NoObjectType",
                               "No attachment type.",
                               attachmentName);
    }

    /**
     * Returns the attachment document XML for an unassigned object.
     *
     * @return Document The XML representing an unassigned attachment.
     */
    private Document createUnassignedAttachmentXML(String id)
            throws Exception {
        // Builds response/objectset with count 1 and one document that holds only an id and the
        // unassigned mime type. doGetObjectXML, doGetObjectsXML and removeItemFromAttachment use
        // it for empty slots.
        Document domUnassingedAttachement = WcmXMLUtil.getNewDocument();

        Element nodeResponse = domUnassingedAttachement.createElementNS(
                                                                        "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                        "response");
        Element nodeObjectset = domUnassingedAttachement.createElementNS(
                                                                         "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                         "objectset");
        Element nodeCount = domUnassingedAttachement.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                     "count");
        Element nodeDocument = domUnassingedAttachement.createElementNS(
                                                                        "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                        "document");
        Element nodeId = domUnassingedAttachement.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                  "id");
        Element nodeMimetype = domUnassingedAttachement.createElementNS(
                                                                        "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                        "mimetype");

        // The count is always 1, since exactly one document is built.
        Node nodeCountText = domUnassingedAttachement.createTextNode(Integer.toString(1));
        Node nodeIdText = domUnassingedAttachement.createTextNode(id);
        Node nodeMimeText = domUnassingedAttachement.createTextNode(MIMETYPE_UNASSIGNED);

        nodeCount.appendChild(nodeCountText);
        nodeId.appendChild(nodeIdText);
        nodeMimetype.appendChild(nodeMimeText);
        nodeDocument.appendChild(nodeId);
        nodeDocument.appendChild(nodeMimetype);
        nodeObjectset.appendChild(nodeCount);
        nodeObjectset.appendChild(nodeDocument);
        nodeResponse.appendChild(nodeObjectset);

        nodeResponse.setAttribute("xmlns",
                                  "http://fentanix.com/namespaces/wcm/apps/1.0");
        domUnassingedAttachement.appendChild(nodeResponse);

        return domUnassingedAttachement;
    }

    /**
     * Returns the attachment document XML for a reference object.
     *
     * @return Document The XML representing a reference attachment.
     */
    private Document createReferenceAttachmentXML(String name,
                                                  String id)
            throws Exception {
        // Builds response/objectset with count 1 and one document holding id, name and the
        // reference mime type. Callers pass the reference type as name and the path as id.
        Document domReferenceAttachement = WcmXMLUtil.getNewDocument();

        Element nodeResponse = domReferenceAttachement.createElementNS(
                                                                       "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                       "response");
        Element nodeObjectset = domReferenceAttachement.createElementNS(
                                                                        "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                        "objectset");
        Element nodeCount = domReferenceAttachement.createElementNS(
                                                                    "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                    "count");
        Element nodeDocument = domReferenceAttachement.createElementNS(
                                                                       "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                       "document");
        Element nodeId = domReferenceAttachement.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                 "id");
        Element nodeName = domReferenceAttachement.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                   "name");
        Element nodeMimetype = domReferenceAttachement.createElementNS(
                                                                       "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                       "mimetype");

        Node nodeCountText = domReferenceAttachement.createTextNode(Integer.toString(1));
        Node nodeIdText = domReferenceAttachement.createTextNode(id);
        Node nodeNameText = domReferenceAttachement.createTextNode(name);
        Node nodeMimeText = domReferenceAttachement.createTextNode(MIMETYPE_REFERENCE);

        nodeCount.appendChild(nodeCountText);
        nodeId.appendChild(nodeIdText);
        nodeName.appendChild(nodeNameText);
        nodeMimetype.appendChild(nodeMimeText);
        nodeDocument.appendChild(nodeId);
        nodeDocument.appendChild(nodeName);
        nodeDocument.appendChild(nodeMimetype);
        nodeObjectset.appendChild(nodeCount);
        nodeObjectset.appendChild(nodeDocument);
        nodeResponse.appendChild(nodeObjectset);

        nodeResponse.setAttribute("xmlns",
                                  "http://fentanix.com/namespaces/wcm/apps/1.0");
        domReferenceAttachement.appendChild(nodeResponse);

        return domReferenceAttachement;
    }

    /**
     * Returns the attachment document XML for an unresolved object.
     *
     * @return Document The XML representing an unresolved attachment.
     */
    private Document createUnresolvedAttachmentXML(String objectStoreName,
                                                   String id,
                                                   String version,
                                                   String type,
                                                   String name)
            throws Exception {
        // Builds an unresolved item whose element is named after type. It holds the unresolved
        // mime type, an optional verserid, the object store name, one name property and the id.
        // The property's symname comes from getNameProperty, so processAttachmentItems reads the
        // item's name the same way as for a fetched item.
        Document domUnknownAttachment = WcmXMLUtil.getNewDocument();

        Element nodeResponse = domUnknownAttachment.createElementNS(
                                                                    "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                    "response");
        Element nodeObjectset = domUnknownAttachment.createElementNS(
                                                                     "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                     "objectset");
        Element nodeCount = domUnknownAttachment.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                 "count");
        // type becomes the item element's name, so it must be a valid XML name such as document or
        // folder.
        Element nodeObject = domUnknownAttachment.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                  type);

        Element nodeId = domUnknownAttachment.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                              "id");
        Node nodeCountText = domUnknownAttachment.createTextNode(Integer.toString(1));
        Node nodeIdText = domUnknownAttachment.createTextNode(id);

        nodeCount.appendChild(nodeCountText);
        nodeId.appendChild(nodeIdText);

        Element nodeMimetype = domUnknownAttachment.createElementNS(
                                                                    "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                    "mimetype");
        Node nodeMimeText = domUnknownAttachment.createTextNode(MIMETYPE_UNRESOLVED);
        nodeMimetype.appendChild(nodeMimeText);

        nodeObject.appendChild(nodeMimetype);

        // The version is stored as verserid only when it is non-empty. getObjectPropertiesXML
        // passes the version series id here.
        if ((version != null) && (version.length() > 0)) {
            Element nodeVersion = domUnknownAttachment.createElementNS(
                                                                       "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                       "verserid");
            Node nodeVersionText = domUnknownAttachment.createTextNode(version);
            nodeVersion.appendChild(nodeVersionText);
            nodeObject.appendChild(nodeVersion);
        }

        Element nodeObjectStore = domUnknownAttachment.createElementNS(
                                                                       "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                       "objectstore");
        Element nodeName = domUnknownAttachment.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                "name");
        Node nodeNameText = domUnknownAttachment.createTextNode(objectStoreName);
        nodeName.appendChild(nodeNameText);
        nodeObjectStore.appendChild(nodeName);
        nodeObject.appendChild(nodeObjectStore);

        Element nodeProperties = domUnknownAttachment.createElementNS(
                                                                      "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                      "properties");
        Element nodeProperty = domUnknownAttachment.createElementNS(
                                                                    "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                    "property");
        Element nodeSymName = domUnknownAttachment.createElementNS(
                                                                   "http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                   "symname");
        Element nodeValue = domUnknownAttachment.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                 "value");
        // The symname follows getNameProperty, so an unknown type gets DocumentTitle.
        Node nodeSymNameText = domUnknownAttachment.createTextNode(getNameProperty(type));
        Node nodeValueText = domUnknownAttachment.createTextNode(name);
        nodeSymName.appendChild(nodeSymNameText);
        nodeValue.appendChild(nodeValueText);
        nodeProperty.appendChild(nodeSymName);
        nodeProperty.appendChild(nodeValue);
        nodeProperties.appendChild(nodeProperty);
        nodeObject.appendChild(nodeProperties);

        // id is appended after the properties.
        nodeObject.appendChild(nodeId);
        nodeObjectset.appendChild(nodeCount);
        nodeObjectset.appendChild(nodeObject);
        nodeResponse.appendChild(nodeObjectset);

        nodeResponse.setAttribute("xmlns",
                                  "http://fentanix.com/namespaces/wcm/apps/1.0");
        domUnknownAttachment.appendChild(nodeResponse);

        return domUnknownAttachment;
    }

    /**
     * Process the subscriptions in the subscription list and add processor
     * information to the properties of the workflow subscription.
     *
     * @param domSubscriptionXML
     *                The subscription list.
     * @param objectStoreName
     *                The object store name of the object that fired the event.
     * @param objectId
     *                The ID of the object that fired the event or the object
     *                that is the source for the workflow.
     * @param versionSeriesId
     *                The versionSeriesId of the object that fired the event
     *                or the object that is the source for the workflow.
     * @param objectType
     *                The type of the object that fired the event or the object
     *                that is the source for the workflow.
     */
    public void doProcessSubscriptions(Document domSubscriptionXML,
                                       String objectStoreName,
                                       String objectId,
                                       String versionSeriesId,
                                       int objectType,
                                       List policyProcessors)
            throws Exception {
        // Filters a subscription response in place and adds launch details to the workflow
        // subscriptions that remain. Each workflowsubscription with a target class id is checked.
        // Manual-launch ones flagged 0 are removed, ones whose expressions evaluate false are
        // removed, ones whose evaluation throws stay unchanged, and the rest get processor
        // information. A null document returns at once.
        if (domSubscriptionXML == null) {
            return;
        }

        // Get the local process engine data provider.
        if (eProcessDataProvider == null) {
            // Looked up here because expression evaluation goes through this provider.
            eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }

        // Iterate through the list of subscriptions and remove the ones that do
        // not meet the expression criteria and add processor information to
        // those that do.
        Node nodeObjectSet = XMLNodeUtil.getChildNode(domSubscriptionXML.getDocumentElement(),
                                                      "objectset");

        if (nodeObjectSet != null) {
            Node nodeNext;
            Node nodeCurrent = nodeObjectSet.getFirstChild();
            while (nodeCurrent != null) {
                // The next sibling is taken before any removal, because a removed node no longer
                // has siblings to continue from.
                nodeNext = nodeCurrent.getNextSibling();
                if (nodeCurrent.getNodeName().equals("workflowsubscription")) {
                    Node nodeTargetClassId = XMLNodeUtil.getSelectNode(nodeCurrent,
                                                                       "target/classdesc/id");
                    // Subscriptions without target/classdesc/id are left untouched, as are
                    // children that are not workflowsubscription elements.
                    if (nodeTargetClassId != null) {
                        ArrayList properties = XMLNodeUtil.getSelectNodeList(nodeCurrent,
                                                                             "properties/property");
                        String isManualLaunch = XMLNodeUtil.getChildNodeText(nodeCurrent,
                                                                             "ismanlaunch");
                        // Only the value 0 counts as manual launch and leads to removal. A missing
                        // ismanlaunch element keeps the subscription in processing.
                        if ((isManualLaunch == null)
                            || !isManualLaunch.equals("0")) {
                            String workflowExpression = null;
                            String eventExpression = null;

                            try {
                                // If the property map maps the subject, set
                                // the subject to the mapped property value.
                                Node nodePropertyMap = XMLNodeUtil.getChildNodeWithValue(
                                                                                  properties,
                                                                                  "symname",
                                                                                  "PropertyMap");
                                // A PropertyMap entry beginning with F_Subject names a property of
                                // the triggering object whose value becomes the subscription's
                                // subject. Only the first entry that yields a value is used.
                                if (nodePropertyMap != null) {
                                    Node propertyMapNode = XMLNodeUtil.getChildNode(
                                                                                    nodePropertyMap,
                                                                                    "values");
                                    if (propertyMapNode != null) {
                                        ArrayList propertyMapValues = XMLNodeUtil.getChildList(
                                                                                               propertyMapNode,
                                                                                               "value");
                                        for (int i = 0; i < propertyMapValues.size(); i++) {
                                            Node valueNode = (Node) propertyMapValues.get(i);

                                            if (valueNode != null) {
                                                String propertyMapping = XMLNodeUtil.getNodeText(valueNode);
                                                if ((propertyMapping != null)
                                                    && (propertyMapping.startsWith("F_Subject"))) {
                                                    String[] mappedProperty = new String[1];
                                                    // Strips the prefix up to and including the equals
                                                    // sign: F_Subject=DocumentTitle gives DocumentTitle.
                                                    mappedProperty[0] = propertyMapping.substring("F_Subject=".length());

                                                    // authoringDataProvider is used without the lazy
                                                    // lookup, so it must already be set, for example by
                                                    // initialize.
                                                    Hashtable propertyValueTable = authoringDataProvider.getPropertyValue(
                                                                                                                          objectStoreName,
                                                                                                                          objectId,
                                                                                                                          objectType,
                                                                                                                          mappedProperty);

                                                    // The subject changes only when the lookup returns a
                                                    // non-empty table. An empty result moves on to the
                                                    // remaining values.
                                                    if ((propertyValueTable != null)
                                                        && (propertyValueTable.size() > 0)) {
                                                        String propertyValue = (String) propertyValueTable.get(mappedProperty[0]);

                                                        Node subjectNode = XMLNodeUtil.getChildNode(nodeCurrent,
                                                                                                    "subject");
                                                        // A subscription without a subject element keeps
                                                        // none, but the loop still stops.
                                                        if (subjectNode != null) {
                                                            XMLNodeUtil.setNodeText(subjectNode,
                                                                                    propertyValue);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                workflowExpression = XMLNodeUtil.getChildNodeText(nodeCurrent,
                                                                                  "expression");
                                // A workflow expression is rewritten against the target class's
                                // property descriptions before it is evaluated.
                                if (workflowExpression != null) {
                                    String classId = XMLNodeUtil.getNodeText(nodeTargetClassId);
                                    Document propDescXML = authoringDataProvider.getClassProperties(
                                                                                                    objectStoreName,
                                                                                                    classId,
                                                                                                    false);
                                    workflowExpression = getWorkflowExpression(
                                                                               propDescXML,
                                                                               workflowExpression);
                                }

                                eventExpression = XMLNodeUtil.getChildNodeText(nodeCurrent,
                                                                               "filterexpression");

                                // With neither a workflow nor an event expression, the
                                // subscription always qualifies.
                                if ((workflowExpression == null)
                                        && (eventExpression == null)) {
                                    // Add property information given the
                                    // subscribed object type and the object id.
                                    addProcessorInformation(domSubscriptionXML,
                                                            nodeCurrent,
                                                            policyProcessors);
                                } else {
                                    String name = XMLNodeUtil.getChildNodeText(nodeCurrent,
                                                                               "name");

                                    boolean valid;
                                    boolean error = false;
                                    try {
                                        // Both expressions are evaluated together against the
                                        // triggering object.
                                        valid = eProcessDataProvider.doEvaluateSubscriptionExpression(
                                                                                                      name,
                                                                                                      workflowExpression,
                                                                                                      eventExpression,
                                                                                                      objectStoreName,
                                                                                                      objectId,
                                                                                                      objectType);
                                    } catch (Exception e) {
                                        // The expression could not be
                                        // evaluated, so the subscription is
                                        // kept without processor information.
                                        valid = false;
                                        error = true;
                                    }

                                    // true adds processor information, false without an error
                                    // removes the subscription, and a failed evaluation sets error
                                    // and leaves the subscription as it was.
                                    if (valid) {
                                        // Event and source meets criteria, add
                                        // property information given the
                                        // subscribed object type and the object
                                        // id.
                                        addProcessorInformation(
                                                                domSubscriptionXML,
                                                                nodeCurrent,
                                                                policyProcessors);
                                    } else if (!error) {
                                        // Subscription does not meet expression
                                        // criteria, so remove it.
                                        nodeObjectSet.removeChild(nodeCurrent);
                                    }
                                }
                            } catch (WcmException e) {
                                String key = e.getKey();
                                // A missing form policy reported by addProcessorInformation
                                // removes only this subscription instead of failing the whole
                                // list. Every other WcmException is rethrown.
                                if (key.equals("toolkit.WcmEProcessUtil.NoWorkflowPolicy")) {
                                    nodeObjectSet.removeChild(nodeCurrent);
                                } else {
                                    throw e;
                                }
                            }
                        } else {
                            // Manual launch processor has been selected,
                            // remove the subscription.
                            nodeObjectSet.removeChild(nodeCurrent);
                        }
                    }
                }
                // Advances to the sibling saved before any removal.
                nodeCurrent = nodeNext;
            }
        }
    }

    /**
     * Process the subscriptions in the subscription list and add processor
     * information to the properties of the workflow subscription.
     *
     * @param domSubscriptionXML
     *                The subscription list.
     * @param objectStoreName
     *                The object store name of the object that fired the event.
     * @param objectId
     *                The ID of the object that fired the event or the object
     *                that is the source for the workflow.
     * @param versionSeriesId
     *                The versionSeriesId of the object that fired the event
     *                or the object that is the source for the workflow.
     * @param objectType
     *                The type of the object that fired the event or the object
     *                that is the source for the workflow.
     */
    public void doProcessSubscriptions(Document domSubscriptionXML,
                                       String objectStoreName,
                                       String objectId,
                                       String versionSeriesId,
                                       int objectType)
            throws Exception {
        // XPath version that also requires IsEnabled to be 1 and uses the three-argument
        // addProcessorInformation. Disabled subscriptions are kept unchanged, and one class id is
        // shared by all subscriptions.
        if (domSubscriptionXML == null) {
            return;
        }

        // Get the document node of the subscription.
        Node nodeDocument = domSubscriptionXML.getDocumentElement();

        // Create a namespace node for the content engine.
        Element nodeWCMNamespace = createContentEngineNameSpace(
                                                                domSubscriptionXML);

        // Iterate through the list of subscriptions and remove the ones that do
        // not meet the expression criteria and add processor information to
        // those that do.

        // Get the objectset node of the subscription response.
        String sXPathExpression = "wcm:objectset";

        // Without an objectset the response is returned unchanged.
        Node nodeObjectSet = XPathUtil.selectSingleNode(nodeDocument,
                                                        sXPathExpression,
                                                        XPathUtil.WCM_NS);

        if (nodeObjectSet != null) {
            // Get the local process engine data provider.
            if (eProcessDataProvider == null) {
                eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
            }

            // XPath expressions for the subscription values.
            String sXPathExpressionEnabled = "wcm:properties/wcm:property[wcm:symname='IsEnabled']/wcm:value";

            String sXPathExpressionName = "wcm:name";
            String sXPathExpressionIsManual = "wcm:ismanlaunch";

            String workflowExpression = null;
            String eventExpression = null;

            // Processing starts from the objectset's first child; when it has none, nothing is
            // done.
            Node nodeCurrent = nodeObjectSet.getFirstChild();
            Document propDescXML = null;
            if (nodeCurrent != null) {
                // The leading // starts the search at the document root, so the first target id
                // anywhere in the response supplies classId for every subscription. Without one,
                // nothing is processed.
                Node nodeTarget = XPathUtil.selectSingleNode(nodeCurrent,
                                                             "//wcm:target/*/wcm:id",
                                                             XPathUtil.WCM_NS);

                if (nodeTarget != null) {
                    // The target id's text node supplies the class id used for every expression
                    // rewrite below.
                    String classId = nodeTarget.getFirstChild().getNodeValue();

                    Node nodeNext;
                    while (nodeCurrent != null) {
                        // The next sibling is saved before any removal, as in the list-based
                        // version.
                        nodeNext = nodeCurrent.getNextSibling();
                        String sNodeName = nodeCurrent.getNodeName();
                        if (sNodeName.equals("workflowsubscription")) {
                            String isEnabled = getNodeValue(
                                                            nodeCurrent,
                                                            sXPathExpressionEnabled,
                                                            nodeWCMNamespace);

                            // Only an IsEnabled value of exactly 1 is processed; other values
                            // leave the subscription unchanged.
                            if ((isEnabled != null) && isEnabled.equals("1")) {
                                String isManualLaunch = getNodeValue(
                                                                     nodeCurrent,
                                                                     sXPathExpressionIsManual,
                                                                     nodeWCMNamespace);
                                // Only 0 means manual launch and leads to removal.
                                if ((isManualLaunch == null)
                                    || !isManualLaunch.equals("0")) {
                                    // Reset for each subscription, so one subscription's
                                    // expressions never carry over to the next.
                                    workflowExpression = null;
                                    eventExpression = null;
                                    try {
                                        sXPathExpression = "wcm:expression";

                                        Node nodeExpression = XPathUtil.selectSingleNode(
                                                                                         nodeCurrent,
                                                                                         sXPathExpression,
                                                                                         XPathUtil.WCM_NS);

                                        // An expression element without text counts as no
                                        // expression.
                                        if ((nodeExpression != null)
                                            && (nodeExpression.getFirstChild() != null)) {
                                            workflowExpression = nodeExpression.getFirstChild().getNodeValue();
                                            // Class properties are fetched again for each
                                            // subscription that has an expression, and
                                            // authoringDataProvider must already be set.
                                            propDescXML = authoringDataProvider.getClassProperties(
                                                                                                   objectStoreName,
                                                                                                   classId,
                                                                                                   false);
                                            workflowExpression = getWorkflowExpression(
                                                                                       propDescXML,
                                                                                       workflowExpression);
                                        }

                                        sXPathExpression = "wcm:filterexpression";

                                        nodeExpression = XPathUtil.selectSingleNode(
                                                                                    nodeCurrent,
                                                                                    sXPathExpression,
                                                                                    XPathUtil.WCM_NS);
                                        if ((nodeExpression != null)
                                            && (nodeExpression.getFirstChild() != null)) {
                                            eventExpression = nodeExpression.getFirstChild().getNodeValue();
                                        }

                                        // With no expressions at all, the subscription qualifies
                                        // without evaluation.
                                        if ((workflowExpression == null)
                                                && (eventExpression == null)) {
                                            // Add property information given
                                            // the subscribed object type and
                                            // the
                                            // object id.
                                            addProcessorInformation(
                                                                    domSubscriptionXML,
                                                                    nodeCurrent,
                                                                    nodeWCMNamespace);
                                        } else {
                                            String name = getNodeValue(
                                                                       nodeCurrent,
                                                                       sXPathExpressionName,
                                                                       nodeWCMNamespace);
                                            // Same outcome rules as the list-based version: true
                                            // adds information, false removes the subscription,
                                            // and an evaluation error keeps it unchanged.
                                            boolean valid = true;
                                            boolean error = false;
                                            try {

                                                valid = eProcessDataProvider.doEvaluateSubscriptionExpression(
                                                                                                              name,
                                                                                                              workflowExpression,
                                                                                                              eventExpression,
                                                                                                              objectStoreName,
                                                                                                              objectId,
                                                                                                              objectType);
                                            } catch (Exception e) {
                                                // The expression could not be
                                                // evaluated, so the
                                                // subscription is kept
                                                // without processor
                                                // information.
                                                valid = false;
                                                error = true;
                                            }

                                            if (valid) {
                                                // Event and source meets
                                                // criteria, add property
                                                // information given the
                                                // subscribed
                                                // object type and the object id.
                                                addProcessorInformation(
                                                                        domSubscriptionXML,
                                                                        nodeCurrent,
                                                                        nodeWCMNamespace);
                                            } else if (!error) {
                                                // Subscription does not meet
                                                // expression criteria, so
                                                // remove
                                                // it.
                                                nodeObjectSet.removeChild(nodeCurrent);
                                            }
                                        }
                                    } catch (WcmException e) {
                                        String key = e.getKey();
                                        // A missing policy removes only this subscription; other
                                        // errors stop the whole pass.
                                        if (key.equals("toolkit.WcmEProcessUtil.NoWorkflowPolicy")) {
                                            nodeObjectSet.removeChild(nodeCurrent);
                                        } else {
                                            throw e;
                                        }
                                    }
                                } else {
                                    // Manual launch processor has been
                                    // selected, remove the subscription.
                                    nodeObjectSet.removeChild(nodeCurrent);
                                }
                            }
                        }
                        nodeCurrent = nodeNext;
                    }
                }
            }
        }
    }

    /**
     * Gets the value of a node.
     */
    public String getNodeValue(Node current,
                               String xPathExpression,
                               Node namespace)
            throws Exception {
        // Returns the text of the first node the XPath matches under current, or null when current
        // is null or nothing matches. The wcm prefixes resolve through XPathUtil.WCM_NS.
        String value = null;
        if (current != null) {
            Node nodeValue = XPathUtil.selectSingleNode(current,
                                                        xPathExpression,
                                                        XPathUtil.WCM_NS);
            if (nodeValue != null) {
                value = nodeValue.getFirstChild().getNodeValue();
            }
        }
        return value;
    }

    /**
     * Add process engine property information to the workflow subscription.
     */
    public String addProcessorInformation(Document domObjectXML,
                                          Node nodeObject,
                                          List policyProcessors)
            throws Exception {
        // Finds the launch step processor of a workflow definition, appends its style, policy,
        // application type and processor id as ep-namespace children of nodeObject, and returns
        // the processor name. It throws not transferred when there is no vwversion and no
        // processor info when the provider returns nothing.
        if (nodeObject == null) {
            return null;
        }

        // Get the local process engine data provider.
        if (eProcessDataProvider == null) {
            eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }

        String processorName = null;

        String objectId;
        String versionId;
        String objectStoreId;
        String objectStoreName;
        String vwVersion = null;

        String objectName = nodeObject.getNodeName();
        // A subscription describes its source document under source/document. Any other node is
        // treated as the definition document itself.
        if (objectName.equals("workflowsubscription")) {
            Node nodeDocument = XMLNodeUtil.getSelectNode(nodeObject,
                                                          "source/document");
            objectId = XMLNodeUtil.getChildNodeText(nodeDocument,
                                                    "id");
            versionId = XMLNodeUtil.getChildNodeText(nodeDocument,
                                                     "verserid");
            Node nodeObjectStore = XMLNodeUtil.getChildNode(nodeDocument,
                                                            "objectstore");

            objectStoreId = XMLNodeUtil.getChildNodeText(nodeObjectStore,
                                                         "id");
            objectStoreName = XMLNodeUtil.getChildNodeText(nodeObjectStore,
                                                           "name");
            vwVersion = XMLNodeUtil.getChildNodeText(nodeObject,
                                                     "vwversion");
        } else {
            objectId = XMLNodeUtil.getChildNodeText(nodeObject,
                                                    "id");
            versionId = XMLNodeUtil.getChildNodeText(nodeObject,
                                                     "verserid");

            Node nodeObjectStore = XMLNodeUtil.getChildNode(nodeObject,
                                                            "objectstore");
            objectStoreId = XMLNodeUtil.getChildNodeText(nodeObjectStore,
                                                         "id");

            objectStoreName = XMLNodeUtil.getChildNodeText(nodeObjectStore,
                                                           "name");

            ArrayList properties = XMLNodeUtil.getSelectNodeList(nodeObject,
                                                                 "properties/property");

            // For a definition item, the version comes from its VWVersion property instead of a
            // vwversion child.
            Node nodeVWVersion = XMLNodeUtil.getChildNodeWithValue(properties,
                                                                   "symname",
                                                                   "VWVersion");
            if (nodeVWVersion != null) {
                vwVersion = XMLNodeUtil.getChildNodeText(nodeVWVersion,
                                                         "value");
            }
        }

        // The errors built in this method carry a return URL that closes the window.
        if (vwVersion != null) {
            // Get the launch processor information, by vw version id.
            Document domProcessorInfoXML = (Document) eProcessDataProvider.getLaunchProcessorInfo(
                                                                                                  vwVersion,
                                                                                                  objectStoreId,
                                                                                                  objectStoreName,
                                                                                                  objectId,
                                                                                                  versionId,
                                                                                                  true);
            if (domProcessorInfoXML != null) {
                Node nodeProcessor = XMLNodeUtil.getChildNode(
                                                              domProcessorInfoXML.getDocumentElement(),
                                                              "StepProcessorInfo");

                // The processor info root must contain a StepProcessorInfo element, whose
                // attributes supply the values below.
                NamedNodeMap processorAttributes = nodeProcessor.getAttributes();

                Node nodeName = processorAttributes.getNamedItem("Name");

                // Policy details are added only when the processor name matches a configured
                // processor whose type is Launch, compared ignoring case.
                if (nodeName != null) {
                    processorName = XMLNodeUtil.getNodeText(nodeName);

                    PolicyProcessorPrefs policyProcessor = WorkflowUtil.getProcessor(
                                                                                   policyProcessors,
                                                                                   processorName);

                    if ((policyProcessor != null)
                        && policyProcessor.getType().equalsIgnoreCase("Launch")) {
                        // Add the processor style to the object node.
                        Element nodeNewName = domObjectXML.createElementNS(
                                                                           WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                           "ProcessorStyle");
                        Node nodeNewNameText = domObjectXML.createTextNode(policyProcessor.getStyle());
                        nodeNewName.appendChild(nodeNewNameText);
                        nodeObject.appendChild(nodeNewName);

                        // Get the search data provider used for the policy
                        // query.
                        WcmSearchDataProvider searchDataProvider = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

                        // The search provider is looked up on each call; without one the method
                        // throws.
                        if (searchDataProvider == null) {
                            throw new WcmException(
                                                   locale,
                                                   "toolkit.WcmEProcessUtil.NoSearchDataProvider",
                                                   "No search data provider configured.");
                        }

                        // Create an instance of the Policy Util class to
                        // query the workflow policies.
                        PolicyUtil policyUtil = new PolicyUtil();
                        policyUtil.setSearchDataProvider(searchDataProvider);
                        policyUtil.setBasePath(WcmConfiguration.getBasePath());

                        // Get the document's policy.
                        Document searchResults = policyUtil.getWorkflowPoliciesfromQuery(
                                                                                         objectStoreName,
                                                                                         objectId);

                        // No search result, or no document in it, throws NoWorkflowPolicy, which
                        // doProcessSubscriptions catches in order to drop the subscription.
                        if (searchResults == null) {
                            WcmException we = new WcmException(
                                                               locale,
                                                               "toolkit.WcmEProcessUtil.NoWorkflowPolicy",
                                                               "Can not Launch the Workflow. A Form Template has been specified on the Launch Step, but no Form Policy has been created for the Workflow.");
                            we.setReturnUrl("javascript:window.close()");
                            throw we;

                        }

                        Node nodePolicy = XMLNodeUtil.getSelectNode(
                                                                    searchResults.getDocumentElement(),
                                                                    "objectset/document");
                        if (nodePolicy == null) {
                            WcmException we = new WcmException(
                                                               locale,
                                                               "toolkit.WcmEProcessUtil.NoWorkflowPolicy",
                                                               "Can not Launch the Workflow. A Form Template has been specified on the Launch Step, but no Form Policy has been created for the Workflow.");
                            we.setReturnUrl("javascript:window.close()");
                            throw we;
                        }

                        // PolicyId and PolicyVsId are added only when present, while PolicyOsId
                        // always holds the object store name, not its id.
                        String policyId = XMLNodeUtil.getChildNodeText(
                                                                       nodePolicy,
                                                                       "id");
                        if (policyId != null) {
                            Element nodeNewPolicyId = domObjectXML.createElementNS(
                                                                                   WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                                   "PolicyId");
                            Node nodeNewPolicyIdText = domObjectXML.createTextNode(policyId);
                            nodeNewPolicyId.appendChild(nodeNewPolicyIdText);
                            nodeObject.appendChild(nodeNewPolicyId);
                        }

                        String policyVersionId = XMLNodeUtil.getChildNodeText(
                                                                   nodePolicy,
                                                                   "verserid");
                        if (policyVersionId != null) {
                            Element nodeNewPolicyVsId = domObjectXML.createElementNS(
                                                                                     WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                                     "PolicyVsId");
                            Node nodeNewPolicyVsIdText = domObjectXML.createTextNode(policyVersionId);
                            nodeNewPolicyVsId.appendChild(nodeNewPolicyVsIdText);
                            nodeObject.appendChild(nodeNewPolicyVsId);
                        }

                        Element nodeNewPolicyOsId = domObjectXML.createElementNS(
                                                                                 WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                                 "PolicyOsId");
                        Node nodeNewPolicyOsIdText = domObjectXML.createTextNode(objectStoreName);
                        nodeNewPolicyOsId.appendChild(nodeNewPolicyOsIdText);
                        nodeObject.appendChild(nodeNewPolicyOsId);
                    }
                }

                // AppType and ProcessorId are appended whether or not the processor matched a
                // configured one.
                Node nodeAppType = processorAttributes.getNamedItem("AppType");

                if (nodeAppType != null) {
                    // Add the application type to the object node.
                    Element nodeNewAppType = domObjectXML.createElementNS(
                                                                          WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                          "AppType");
                    Node nodeNewAppTypeText = domObjectXML.createTextNode(nodeAppType.getFirstChild().
                            getNodeValue());
                    nodeNewAppType.appendChild(nodeNewAppTypeText);
                    nodeObject.appendChild(nodeNewAppType);
                }

                Node nodeProcId = processorAttributes.getNamedItem("Id");

                if (nodeProcId != null) {
                    // Add the processor id to the object node.
                    Element nodeNewProcId = domObjectXML.createElementNS(
                                                                 WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                 "ProcessorId");
                    Node nodeNewProcIdText = domObjectXML.createTextNode(nodeProcId.getFirstChild().
                            getNodeValue());
                    nodeNewProcId.appendChild(nodeNewProcIdText);
                    nodeObject.appendChild(nodeNewProcId);
                }

                // Returns the processor name, or null when the processor info has no Name
                // attribute.
                return processorName;
            }

            WcmException we = new WcmException(locale,
                                               "toolkit.WcmEProcessUtil.NoProcessorInfo",
                                               "No launch processor information found.");
            we.setReturnUrl("javascript:window.close()");
            throw we;
        }

        WcmException we = new WcmException(locale,
                                           "toolkit.WcmEProcessUtil.NotTransferred",
                                           "The workflow definition has not been transferred.");
        we.setReturnUrl("javascript:window.close()");
        throw we;
    }

    /**
     * Add process engine property information to the workflow subscription.
     */
    public String addProcessorInformation(Document domObjectXML,
                                          Node nodeObject,
                                          Node nodeWCMNamespace,
                                          List policyProcessors)
            throws Exception {
        // XPath form of the list-based version. It reads the definition's values with wcm-prefixed
        // paths chosen by node name and the processor attributes with ep-prefixed paths through
        // BPM_NS. The children appended and the errors thrown, including their return URL, match
        // the list-based version.
        String processorName = null;

        if (nodeObject == null) {
            return null;
        }

        // Get the local process engine data provider.
        if (eProcessDataProvider == null) {
            eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }

        String sNodeName = nodeObject.getNodeName();

        String sXPathExpressionValue;
        String sXPathExpressionObjectId;
        String sXPathExpressionVersionSeriesId;
        String sXPathExpressionObjectStoreId;
        String sXPathExpressionObjectStoreName;
        // For a subscription the paths point into its source/document; for a definition item they
        // are relative to the item.
        if (sNodeName.equals("workflowsubscription")) {
            sXPathExpressionValue = "wcm:vwversion";
            sXPathExpressionObjectStoreId = "wcm:source/wcm:document/wcm:objectstore/wcm:id";
            sXPathExpressionObjectStoreName = "wcm:source/wcm:document/wcm:objectstore/wcm:name";
            sXPathExpressionObjectId = "wcm:source/wcm:document/wcm:id";
            sXPathExpressionVersionSeriesId = "wcm:source/wcm:document/wcm:verserid";
        } else {
            sXPathExpressionValue = "wcm:properties/wcm:property[wcm:symname='VWVersion']/wcm:value";
            sXPathExpressionObjectStoreId = "wcm:objectstore/wcm:id";
            sXPathExpressionObjectStoreName = "wcm:objectstore/wcm:name";
            sXPathExpressionObjectId = "wcm:id";
            sXPathExpressionVersionSeriesId = "wcm:verserid";
        }

        String objectId = null;
        String versionSeriesId = null;
        String objectStoreId = null;
        String objectStoreName = null;
        String vwVersion;

        Node nodeData = XPathUtil.selectSingleNode(nodeObject,
                                                   sXPathExpressionValue,
                                                   XPathUtil.WCM_NS);
        // A missing or empty vwversion value throws before any other lookup.
        if ((nodeData != null) && (nodeData.getFirstChild() != null)) {
            // Get the vwVersion string used to get the launch processor info.
            vwVersion = nodeData.getFirstChild().getNodeValue();
        } else {
            WcmException we = new WcmException(locale,
                                               "toolkit.WcmEProcessUtil.NotTransferred",
                                               "The workflow definition has not been transferred.");
            we.setReturnUrl("javascript:window.close()");
            throw we;
        }

        nodeData = XPathUtil.selectSingleNode(nodeObject,
                                              sXPathExpressionObjectStoreId,
                                              XPathUtil.WCM_NS);
        if (nodeData != null) {
            // Each remaining value stays null when its node is missing.
            objectStoreId = nodeData.getFirstChild().getNodeValue();
        }

        nodeData = XPathUtil.selectSingleNode(nodeObject,
                                              sXPathExpressionObjectStoreName,
                                              XPathUtil.WCM_NS);
        if (nodeData != null) {
            objectStoreName = nodeData.getFirstChild().getNodeValue();
        }

        nodeData = XPathUtil.selectSingleNode(nodeObject,
                                              sXPathExpressionObjectId,
                                              XPathUtil.WCM_NS);
        if (nodeData != null) {
            objectId = nodeData.getFirstChild().getNodeValue();
        }

        nodeData = XPathUtil.selectSingleNode(nodeObject,
                                              sXPathExpressionVersionSeriesId,
                                              XPathUtil.WCM_NS);
        if (nodeData != null) {
            versionSeriesId = nodeData.getFirstChild().getNodeValue();
        }

        Document domProcessorInfoXML = (Document) eProcessDataProvider.getLaunchProcessorInfo(
                                                                                              vwVersion,
                                                                                              objectStoreId,
                                                                                              objectStoreName,
                                                                                              objectId,
                                                                                              versionSeriesId,
                                                                                              true);

        if (domProcessorInfoXML != null) {
            Node nodeDocument = domProcessorInfoXML.getDocumentElement();

            String xpathExpression = "ep:StepProcessorInfo/@Name";

            // Selects the Name attribute node; its first child is the attribute's text.
            Node nodeName = XPathUtil.selectSingleNode(nodeDocument,
                                                       xpathExpression,
                                                       BPM_NS);

            if (nodeName != null) {
                // Get the processor name.
                processorName = nodeName.getFirstChild().getNodeValue();

                PolicyProcessorPrefs policyProcessor = WorkflowUtil.getProcessor(
                                                                                 policyProcessors,
                                                                                 processorName);

                // Only a configured Launch processor triggers the style and policy additions,
                // compared ignoring case.
                if ((policyProcessor != null)
                    && policyProcessor.getType().equalsIgnoreCase("Launch")) {
                    // Add the processor style to the object node.
                    Element nodeNewName = domObjectXML.createElementNS(
                                                                       WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                       "ProcessorStyle");
                    Node nodeNewNameText = domObjectXML.createTextNode(policyProcessor.getStyle());
                    nodeNewName.appendChild(nodeNewNameText);
                    nodeObject.appendChild(nodeNewName);

                    // Get the search data provider used for the policy query.
                    WcmSearchDataProvider searchDataProvider = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

                    if (searchDataProvider == null) {
                        throw new WcmException(
                                               locale,
                                               "toolkit.WcmEProcessUtil.NoSearchDataProvider",
                                               "No search data provider configured.");
                    }

                    // Create an instance of the Policy Util class to query
                    // the workflow policies.
                    PolicyUtil policyUtil = new PolicyUtil();
                    policyUtil.setSearchDataProvider(searchDataProvider);
                    policyUtil.setBasePath(WcmConfiguration.getBasePath());

                    // Get the document's policy.
                    Document searchResults = policyUtil.getWorkflowPoliciesfromQuery(
                                                                                     objectStoreName,
                                                                                     objectId);

                    // Missing search results throw NoWorkflowPolicy with the window-closing return
                    // URL.
                    if (searchResults == null) {
                        WcmException we = new WcmException(
                                                           locale,
                                                           "toolkit.WcmEProcessUtil.NoWorkflowPolicy",
                                                           "Can not Launch the Workflow. A Form Template has been specified on the Launch Step, but no Form Policy has been created for the Workflow.");
                        we.setReturnUrl("javascript:window.close()");
                        throw we;
                    }

                    Node nodeSearchResults = searchResults.getDocumentElement();
                    xpathExpression = "wcm:objectset/wcm:document";
                    Node nodePolicy = XPathUtil.selectSingleNode(
                                                                 nodeSearchResults,
                                                                 xpathExpression,
                                                                 XPathUtil.WCM_NS);

                    if (nodePolicy == null) {
                        WcmException we = new WcmException(
                                                           locale,
                                                           "toolkit.WcmEProcessUtil.NoWorkflowPolicy",
                                                           "Can not Launch the Workflow. A Form Template has been specified on the Launch Step, but no Form Policy has been created for the Workflow.");
                        we.setReturnUrl("javascript:window.close()");
                        throw we;
                    }

                    xpathExpression = "wcm:id";

                    Node nodeId = XPathUtil.selectSingleNode(nodePolicy,
                                                             xpathExpression,
                                                             XPathUtil.WCM_NS);

                    if (nodeId != null) {
                        Element nodeNewPolicyId = domObjectXML.createElementNS(
                                                                               WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                               "PolicyId");
                        Node nodeNewPolicyIdText = domObjectXML.createTextNode(nodeId.getFirstChild().
                                getNodeValue());
                        nodeNewPolicyId.appendChild(nodeNewPolicyIdText);
                        nodeObject.appendChild(nodeNewPolicyId);
                    }
                    xpathExpression = "wcm:verserid";

                    Node nodeVsId = XPathUtil.selectSingleNode(nodePolicy,
                                                               xpathExpression,
                                                               XPathUtil.WCM_NS);

                    if (nodeVsId != null) {
                        Element nodeNewPolicyVsId = domObjectXML.createElementNS(
                                                                                 WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                                 "PolicyVsId");
                        Node nodeNewPolicyVsIdText = domObjectXML.createTextNode(nodeVsId.getFirstChild().
                                getNodeValue());
                        nodeNewPolicyVsId.appendChild(nodeNewPolicyVsIdText);
                        nodeObject.appendChild(nodeNewPolicyVsId);
                    }

                    Element nodeNewPolicyOsId = domObjectXML.createElementNS(
                                                                             WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                             "PolicyOsId");
                    // PolicyOsId receives the object store name here as well.
                    Node nodeNewPolicyOsIdText = domObjectXML.createTextNode(objectStoreName);
                    nodeNewPolicyOsId.appendChild(nodeNewPolicyOsIdText);
                    nodeObject.appendChild(nodeNewPolicyOsId);
                }
            }

            // Application type and processor id are read for every processor, matched or not.
            xpathExpression = "ep:StepProcessorInfo/@AppType";

            Node nodeAppType = XPathUtil.selectSingleNode(nodeDocument,
                                                          xpathExpression,
                                                          BPM_NS);
            if (nodeAppType != null) {
                // Add the application type to the object node.
                Element nodeNewAppType = domObjectXML.createElementNS(
                                                                      WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                      "AppType");
                Node nodeNewAppTypeText = domObjectXML.createTextNode(nodeAppType.getFirstChild().
                                                                              getNodeValue());
                nodeNewAppType.appendChild(nodeNewAppTypeText);
                nodeObject.appendChild(nodeNewAppType);
            }

            xpathExpression = "ep:StepProcessorInfo/@Id";

            Node nodeProcId = XPathUtil.selectSingleNode(nodeDocument,
                                                         xpathExpression,
                                                         BPM_NS);

            if (nodeProcId != null) {
                // Add the processor id to the object node.
                Element nodeNewProcId = domObjectXML.createElementNS(
                                                                     WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                     "ProcessorId");
                Node nodeNewProcIdText = domObjectXML.createTextNode(nodeProcId.getFirstChild().
                                                                             getNodeValue());
                nodeNewProcId.appendChild(nodeNewProcIdText);
                nodeObject.appendChild(nodeNewProcId);
            }
        } else {
            WcmException we = new WcmException(locale,
                                               "toolkit.WcmEProcessUtil.NoProcessorInfo",
                                               "No launch processor information found.");
            we.setReturnUrl("javascript:window.close()");
            throw we;
        }

        // null when the processor info has no Name attribute.
        return processorName;
    }

    /**
     * Add process engine property information to the workflow subscription.
     */
    public String addProcessorInformation(Document domObjectXML,
                                          Node nodeObject,
                                          Node nodeWCMNamespace)
            throws Exception {
        // Version used by the five-argument doProcessSubscriptions. It always appends a
        // ProcessorName element and runs the policy query only for one fixed processor name,
        // without consulting configured processors. Its errors carry no return URL.
        String processorName = null;

        if (nodeObject == null) {
            return null;
        }

        // Get the local process engine data provider.
        if (eProcessDataProvider == null) {
            eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }

        String sNodeName = nodeObject.getNodeName();

        String sXPathExpressionValue;
        String sXPathExpressionObjectId;
        String sXPathExpressionVersionSeriesId;
        String sXPathExpressionObjectStoreId;
        String sXPathExpressionObjectStoreName;
        if (sNodeName.equals("workflowsubscription")) {
            sXPathExpressionValue = "wcm:vwversion";
            sXPathExpressionObjectStoreId = "wcm:source/wcm:document/wcm:objectstore/wcm:id";
            sXPathExpressionObjectStoreName = "wcm:source/wcm:document/wcm:objectstore/wcm:name";
            sXPathExpressionObjectId = "wcm:source/wcm:document/wcm:id";
            sXPathExpressionVersionSeriesId = "wcm:source/wcm:document/wcm:verserid";
        } else {
            sXPathExpressionValue = "wcm:properties/wcm:property[wcm:symname='VWVersion']/wcm:value";
            sXPathExpressionObjectStoreId = "wcm:objectstore/wcm:id";
            sXPathExpressionObjectStoreName = "wcm:objectstore/wcm:name";
            sXPathExpressionObjectId = "wcm:id";
            sXPathExpressionVersionSeriesId = "wcm:verserid";
        }

        String objectId = null;
        String versionSeriesId = null;
        String objectStoreId = null;
        String objectStoreName = null;
        String vwVersion;

        Node nodeData = XPathUtil.selectSingleNode(nodeObject,
                                                   sXPathExpressionValue,
                                                   XPathUtil.WCM_NS);
        if ((nodeData != null) && (nodeData.getFirstChild() != null)) {
            // Get the vwVersion string used to get the launch processor info.
            vwVersion = nodeData.getFirstChild().getNodeValue();
        } else {
            // Not transferred is thrown without a return URL in this version.
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.NotTransferred",
                                   "The workflow definition has not been transferred.");
        }

        nodeData = XPathUtil.selectSingleNode(nodeObject,
                                              sXPathExpressionObjectStoreId,
                                              XPathUtil.WCM_NS);
        if (nodeData != null) {
            objectStoreId = nodeData.getFirstChild().getNodeValue();
        }

        nodeData = XPathUtil.selectSingleNode(nodeObject,
                                              sXPathExpressionObjectStoreName,
                                              XPathUtil.WCM_NS);
        if (nodeData != null) {
            objectStoreName = nodeData.getFirstChild().getNodeValue();
        }

        nodeData = XPathUtil.selectSingleNode(nodeObject,
                                              sXPathExpressionObjectId,
                                              XPathUtil.WCM_NS);
        if (nodeData != null) {
            objectId = nodeData.getFirstChild().getNodeValue();
        }

        nodeData = XPathUtil.selectSingleNode(nodeObject,
                                              sXPathExpressionVersionSeriesId,
                                              XPathUtil.WCM_NS);
        if (nodeData != null) {
            versionSeriesId = nodeData.getFirstChild().getNodeValue();
        }

        Document domProcessorInfoXML = (Document) eProcessDataProvider.getLaunchProcessorInfo(
                                                                                              vwVersion,
                                                                                              objectStoreId,
                                                                                              objectStoreName,
                                                                                              objectId,
                                                                                              versionSeriesId,
                                                                                              true);

        if (domProcessorInfoXML != null) {
            Node nodeDocument = domProcessorInfoXML.getDocumentElement();

            String xpathExpression = "ep:StepProcessorInfo/@Name";

            Node nodeName = XPathUtil.selectSingleNode(nodeDocument,
                                                       xpathExpression,
                                                       BPM_NS);

            if (nodeName != null) {
                // Add the processor name to the object node.
                Element nodeNewName = domObjectXML.createElementNS(
                                                                   WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                   "ProcessorName");
                // The name is read and appended before the policy check, so ProcessorName is
                // present even if the policy query later throws.
                processorName = nodeName.getFirstChild().getNodeValue();
                Node nodeNewNameText = domObjectXML.createTextNode(processorName);
                nodeNewName.appendChild(nodeNewNameText);
                nodeObject.appendChild(nodeNewName);

                // Policy details are added only for this exact processor name, compared
                // case-sensitively.
                if (processorName.equals("Form Launch HTML (FileNet)")) {
                    // Get the search data provider used for the policy query.
                    WcmSearchDataProvider searchDataProvider = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

                    if (searchDataProvider == null) {
                        throw new WcmException(
                                               locale,
                                               "toolkit.WcmEProcessUtil.NoSearchDataProvider",
                                               "No search data provider configured.");
                    }

                    // Create an instance of the Policy Util class to query
                    // the workflow policies.
                    PolicyUtil policyUtil = new PolicyUtil();
                    policyUtil.setSearchDataProvider(searchDataProvider);
                    policyUtil.setBasePath(WcmConfiguration.getBasePath());

                    // Get the document's policy.
                    Document searchResults = policyUtil.getWorkflowPoliciesfromQuery(
                                                                                     objectStoreName,
                                                                                     objectId);

                    // A missing policy throws NoWorkflowPolicy, which the calling loop turns into
                    // removing the subscription.
                    if (searchResults == null) {
                        throw new WcmException(
                                               locale,
                                               "toolkit.WcmEProcessUtil.NoWorkflowPolicy",
                                               "Can not Launch the Workflow. A Form Template has been specified on the Launch Step, but no Form Policy has been created for the Workflow.");
                    }

                    Node nodeSearchResults = searchResults.getDocumentElement();
                    xpathExpression = "wcm:objectset/wcm:document";
                    Node nodePolicy = XPathUtil.selectSingleNode(
                                                                 nodeSearchResults,
                                                                 xpathExpression,
                                                                 XPathUtil.WCM_NS);

                    if (nodePolicy == null) {
                        throw new WcmException(
                                               locale,
                                               "toolkit.WcmEProcessUtil.NoWorkflowPolicy",
                                               "Can not Launch the Workflow. A Form Template has been specified on the Launch Step, but no Form Policy has been created for the Workflow.");
                    }

                    xpathExpression = "wcm:id";

                    Node nodeId = XPathUtil.selectSingleNode(nodePolicy,
                                                             xpathExpression,
                                                             XPathUtil.WCM_NS);

                    if (nodeId != null) {
                        Element nodeNewPolicyId = domObjectXML.createElementNS(
                                                                               WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                               "PolicyId");
                        Node nodeNewPolicyIdText = domObjectXML.createTextNode(nodeId.getFirstChild().
                                getNodeValue());
                        nodeNewPolicyId.appendChild(nodeNewPolicyIdText);
                        nodeObject.appendChild(nodeNewPolicyId);
                    }
                    xpathExpression = "wcm:verserid";

                    Node nodeVsId = XPathUtil.selectSingleNode(nodePolicy,
                                                               xpathExpression,
                                                               XPathUtil.WCM_NS);

                    if (nodeVsId != null) {
                        Element nodeNewPolicyVsId = domObjectXML.createElementNS(
                                                                                 WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                                 "PolicyVsId");
                        Node nodeNewPolicyVsIdText = domObjectXML.createTextNode(nodeVsId.getFirstChild().
                                getNodeValue());
                        nodeNewPolicyVsId.appendChild(nodeNewPolicyVsIdText);
                        nodeObject.appendChild(nodeNewPolicyVsId);
                    }

                    Element nodeNewPolicyOsId = domObjectXML.createElementNS(
                                                                             WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                             "PolicyOsId");
                    // PolicyOsId holds the object store name.
                    Node nodeNewPolicyOsIdText = domObjectXML.createTextNode(objectStoreName);
                    nodeNewPolicyOsId.appendChild(nodeNewPolicyOsIdText);
                    nodeObject.appendChild(nodeNewPolicyOsId);
                }
            }

            xpathExpression = "ep:StepProcessorInfo/@AppType";

            Node nodeAppType = XPathUtil.selectSingleNode(nodeDocument,
                                                          xpathExpression,
                                                          BPM_NS);
            if (nodeAppType != null) {
                // Add the application type to the object node.
                Element nodeNewAppType = domObjectXML.createElementNS(
                                                                      WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                      "AppType");
                Node nodeNewAppTypeText = domObjectXML.createTextNode(nodeAppType.getFirstChild().
                                                                              getNodeValue());
                nodeNewAppType.appendChild(nodeNewAppTypeText);
                nodeObject.appendChild(nodeNewAppType);
            }

            xpathExpression = "ep:StepProcessorInfo/@Id";

            Node nodeProcId = XPathUtil.selectSingleNode(nodeDocument,
                                                         xpathExpression,
                                                         BPM_NS);

            if (nodeProcId != null) {
                // Add the processor id to the object node.
                Element nodeNewProcId = domObjectXML.createElementNS(
                                                                     WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                     "ProcessorId");
                Node nodeNewProcIdText = domObjectXML.createTextNode(nodeProcId.getFirstChild().
                                                                             getNodeValue());
                nodeNewProcId.appendChild(nodeNewProcIdText);
                nodeObject.appendChild(nodeNewProcId);
            }
        } else {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.NoProcessorInfo",
                                   "No launch processor information found.");
        }

        return processorName;
    }

    /**
     * Checks a property map (e.g. "DocTitle=name1,IsParallel=name2,
     * IsDynamicSteps=name3...etc") and sets parameters in the step element
     * XML using the parameterName specified on the left side of the property
     * map.
     *
     * @param domStepElementXML
     *                The step element XML document.
     * @param propertyMap
     *                The property map (e.g. "DocTitle=name1,IsParallel=name2,
     *                IsDynamicSteps=name3").
     * @param attachmentId
     *                The attachment to get the properties from, as fields
     *                separated by '|': the third field is the attachment type,
     *                the fifth the object store name and the remainder the
     *                version series id.
     *
     * @return boolean flag indicating if the load is to be dirty or not.
     */
    public boolean doProcessPropertyMap(Document domStepElementXML,
                                        String propertyMap,
                                        String attachmentId)
            throws Exception {
        // Copies property values of one attachment's object into step element parameters,
        // following a comma-separated map of dataField=property pairs. Returns true when any
        // parameter was set. Single-valued properties go through
        // setParameterValuesUsingAuthoredName and multi-valued ones through setParameterValues.
        boolean modified = false;

        // propertyMap is not checked here, and StringTokenizer does not accept a null string.
        if ((domStepElementXML == null) || (attachmentId == null)) {
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessUtil.InvalidParameterList",
                                   "Invalid parameter list.");
        }

        // Get the local process engine data provider.
        if (eProcessDataProvider == null) {
            eProcessDataProvider =
                (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }

        // Get the authoring data provider.
        if (authoringDataProvider == null) {
            authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }

        // Get the attachment type from the attachment id.
        int iEndIndex = attachmentId.indexOf('|');
        // Each indexOf skips one separator. Trace for a|b|3|c|OS1|V1: after two separators the
        // type is 3, after two more the store is OS1, and the rest, V1, is the version series id.
        // Fewer than five separators make substring throw.
        int iBeginIndex = iEndIndex + 1;
        iEndIndex = attachmentId.indexOf('|', iBeginIndex);
        iBeginIndex = iEndIndex + 1;
        iEndIndex = attachmentId.indexOf('|', iBeginIndex);
        String attachmentType = attachmentId.substring(iBeginIndex, iEndIndex);
        iBeginIndex = iEndIndex + 1;
        iEndIndex = attachmentId.indexOf('|', iBeginIndex);
        iBeginIndex = iEndIndex + 1;
        iEndIndex = attachmentId.indexOf('|', iBeginIndex);
        String objectStoreName = attachmentId.substring(iBeginIndex, iEndIndex);
        iBeginIndex = iEndIndex + 1;
        iEndIndex = attachmentId.length();
        String versionSeriesId = attachmentId.substring(iBeginIndex, iEndIndex);

        int objType = -1;
        String id = null;
        String objTypeName = null;
        // Attachment type codes map to object type codes: 2 to 2 for folders, 6 to 15 for custom
        // objects, 3 to 1 for documents and 4 to -100 for stored searches. Folders and custom
        // objects are fetched by the version series id itself, documents and stored searches by
        // their current version id.
        if (attachmentType.equals("2")) {
            objType = 2;
            objTypeName = "folder";
            id = versionSeriesId;
        }
        else if (attachmentType.equals("6")) {
            objType = 15;
            objTypeName = "customobject";
            id = versionSeriesId;
        }
        else if (attachmentType.equals("3")) {
            objType = 1;
            objTypeName = "document";
            id = authoringDataProvider.getCurrentVersionDocID(objectStoreName,
                                                               versionSeriesId);
        }
        else if (attachmentType.equals("4")) {
            objType = -100;
            objTypeName = "storedsearch";
            id = authoringDataProvider.getCurrentVersionDocID(objectStoreName,
                                                               versionSeriesId);
        }

        // Get all the properties of the attachment.
        Document domAttachmentXML = authoringDataProvider.getProperties(
                                                                        objectStoreName,
                                                                        id,
                                                                        objType,
                                                                        null,
                                                                        false);

        // getProperties is called with null instead of queryProperties. If it returns null, the
        // method returns false.
        if (domAttachmentXML != null) {
            Node nodeAttachment = domAttachmentXML.getDocumentElement();

            // Parse the property mappings.
            StringTokenizer pt = new StringTokenizer(propertyMap, ",");
            while (pt.hasMoreTokens()) {
                // Each token needs an equals sign. The data field name is left of the first one
                // and the property name right of it, so F1=DocumentTitle copies property
                // DocumentTitle into data field F1. A token without an equals sign makes substring
                // throw.
                String sItemMap = pt.nextToken();

                // Get the PE data field name that maps to the property.
                String dataFieldName = sItemMap.substring(0,
                                              sItemMap.indexOf('='));

                // Get the property name.
                String propertyName = sItemMap.substring(sItemMap.indexOf(
                        '=') + 1, sItemMap.length());

                // Get the property data type.
                // (e.g. "wcm:objectset/wcm:document/wcm:properties/wcm:property[wcm:symname='DocTitle']/wcm:datatype").
                String sXPathExpression = "wcm:objectset/wcm:"
                                          + objTypeName
                                          + "/"
                                          + "wcm:"
                                          + "properties"
                                          + "/"
                                          + "wcm:"
                                          + "property"
                                          + "["
                                          + "wcm:"
                                          + "symname"
                                          + "="
                                          + toXPathLiteral(propertyName)
                                          + "]/"
                                          + "wcm:"
                                          + "datatype";

                // type stays null when the property has no datatype, and getPropertyValue then
                // returns the raw text.
                String type = null;

                Node nodePropType = XPathUtil.selectSingleNode(nodeAttachment,
                                sXPathExpression,
                                XPathUtil.WCM_NS);
                if ((nodePropType != null)
                    && (nodePropType.getFirstChild() != null)) {
                    // Get the property data type.
                    type = nodePropType.getFirstChild().getNodeValue();
                }

                // Get the single value property value node of the form
                // "wcm:objectset/wcm:document/wcm:properties/wcm:property[wcm:symname='DocTitle']/wcm:value".
                sXPathExpression = "wcm:objectset/wcm:"
                                   + objTypeName
                                   + "/"
                                   + "wcm:"
                                   + "properties"
                                   + "/"
                                   + "wcm:"
                                   + "property"
                                   + "["
                                   + "wcm:"
                                   + "symname"
                                   + "="
                                   + toXPathLiteral(propertyName)
                                   + "]/"
                                   + "wcm:"
                                   + "value";

                boolean setParameterValue = false;

                // Get the value node.
                Node nodePropValue = XPathUtil.selectSingleNode(nodeAttachment,
                                                                sXPathExpression,
                                                                XPathUtil.WCM_NS);

                // A direct value child means a single-valued property. Otherwise the values/value
                // list is tried as a multi-valued one.
                if ((nodePropValue != null)
                    && (nodePropValue.getFirstChild() != null)) {
                    String[] values = new String[1];
                    values[0] = getPropertyValue(nodePropValue,
                                                 type);
                    // Single values are set by the parameter's authored name.
                    setParameterValue = eProcessDataProvider.setParameterValuesUsingAuthoredName(domStepElementXML,
                                                                                  dataFieldName,
                                                                                  values);
                } else {
                    // Get the multi value property values node list of the form
                    // "wcm:objectset/wcm:document/wcm:properties/wcm:property[wcm:symname='DocTitle']/wcm:values/wcm:value".
                    sXPathExpression = "wcm:objectset/wcm:"
                                       + objTypeName
                                       + "/"
                                       + "wcm:"
                                       + "properties"
                                       + "/"
                                       + "wcm:"
                                       + "property"
                                       + "["
                                       + "wcm:"
                                       + "symname"
                                       + "="
                                       + toXPathLiteral(propertyName)
                                       + "]/"
                                       + "wcm:"
                                       + "values"
                                       + "/"
                                       + "wcm:"
                                       + "value";

                    List nodelistPropValues = XPathUtil.selectNodes(
                                                                    nodeAttachment,
                                                                    sXPathExpression,
                                                                    XPathUtil.WCM_NS);
                    // A property that has neither form sets nothing for that pair.
                    if ((nodelistPropValues != null)
                        && (nodelistPropValues.size() > 0)) {
                        int length = nodelistPropValues.size();
                        String[] values = new String[length];
                        // Every value is converted with the same datatype code read above.
                        for (int index = 0; index < length; index++) {
                            values[index] = getPropertyValue((Node) nodelistPropValues.get(index),
                                                             type);
                        }

                        setParameterValue = eProcessDataProvider.setParameterValues(domStepElementXML,
                                                                                  dataFieldName,
                                                                                  values);
                    }
                }

                // modified becomes true if any pair set a parameter.
                if (setParameterValue) {
                    modified = true;
                }
            }
        }

        return modified;
    }

    // Gets the value of the node and formats if necessary.
    private String getPropertyValue(Node nodeValue, String type)
            throws Exception {
        // Returns the node's first text unchanged except for two datatype codes, which are
        // compared as strings. Code 2 maps 1 to true and anything else to false.
        String value = nodeValue.getFirstChild().getNodeValue();

        if (type != null) {
            if (type.equals("2")) {
                if (value.equals("1")) {
                    value = "true";
                } else {
                    value = "false";
                }
            } else if (type.equals("3")) {
                // Format the date or dateTime value.
                OptimizedDateFormat sdfContent = new OptimizedDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss'Z'");
                Date date = sdfContent.parse(value);
                OptimizedDateFormat sdfProcess = new OptimizedDateFormat(
                        "yyyyMMdd'T'HHmmss'Z'");
                value = sdfProcess.format(date);
            }
        }

        return value;
    }

    /**
     * Create namespace "ep" to add to XML that is going to be submitted for
     * execution to the process engine.
     */
    private Element createProcessEngineNameSpace(Document domXML)
            throws Exception {
        // Returns a detached ns element whose xmlns:ep attribute declares the process engine
        // namespace. It is created by domXML but not inserted into it.
        Element elemProcessEngineNameSpace = domXML.createElement("ns");
        elemProcessEngineNameSpace.setAttribute("xmlns:ep",
                                                WcmXMLTagsProcessEngine.NAMESPACE_URI);
        return elemProcessEngineNameSpace;
    }

    /**
     * Creates a node declaring the namespace "wcm" of the content engine.
     */
    private Element createContentEngineNameSpace(Document domXML)
            throws Exception {
        // Create the name space for the Content Engine.
        Element elemContentEngineNameSpace = domXML.createElement("ns");
        // Detached ns element declaring the wcm prefix; like the ep version, it is not attached to
        // domXML.
        elemContentEngineNameSpace.setAttribute("xmlns:wcm",
                                                "http://fentanix.com/namespaces/wcm/apps/1.0");
        return elemContentEngineNameSpace;
    }

    /**
     * Returns the properties to query.
     */
    private String[] getQueryProperties()
            throws Exception {
        // Returns the stored array itself.
        return queryProperties;
    }

    /**
     * Sets the properties to query.
     */
    public void setQueryProperties(String[] properties)
            throws Exception {
        // Stored by reference, so later changes to the caller's array affect the fetches made by
        // getObjectXML and getObjectPropertiesXML.
        queryProperties = properties;
    }

    /**
     * Returns the name of the attachment.
     */
    public String getAttachmentName(String objectStoreName, String id, String type)
        throws Exception {
        // Get the authoring data provider.
        if (authoringDataProvider == null) {
            authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }

        // Reads the display-name property that getNameProperty picks for the type, and falls back
        // to the localized undefined text when the value is missing or empty. Example: type folder
        // reads FolderName by default.
        String attachmentName = null;

        // Get the name property.
        String nameProperty = getNameProperty(type);
        String[] props = new String[1];
        props[0] = nameProperty;

        // Get the name property of the attachment.
        Hashtable ht = authoringDataProvider.getPropertyValue(
                                                              objectStoreName,
                                                              id,
                                                              WcmParameter.getObjectTypeInt(type),
                                                              props);

        // Absent keys and empty values both lead to the fallback below.
        if (ht.containsKey(nameProperty)) {
            attachmentName = (String) ht.get(nameProperty);
        }

        if ((attachmentName == null) || (attachmentName.length() == 0)) {
            attachmentName = wsUndefined.toString(locale);
        }

        return attachmentName;
    }

    /**
     * Returns the object xml, or an unresolved object xml if the object
     * reference is bad.
     */
    public Document getObjectPropertiesXML(String objectStoreName,
                                           String objectId,
                                           String verSerId,
                                           int objectType)
            throws Exception {
        // Fetches an object's properties, choosing the version from objectId. null or release take
        // the version series' current major version, current takes its current version, and any
        // other value is used as the id itself. A BadReferenceException yields an unresolved item
        // named with the undefined text; other exceptions propagate. authoringDataProvider must
        // already be set.
        Document domObjectXML;
        try {
            // A null objectId is treated the same as release.
            if (objectId == null) {
                String releaseVerId = authoringDataProvider.getCurrentMajorVersionDocID(objectStoreName,
                                                                                        verSerId);
                domObjectXML = authoringDataProvider.getProperties(objectStoreName,
                                                                   releaseVerId,
                                                                   objectType,
                                                                   queryProperties,
                                                                   true);
            } else if (objectId.equals(RELEASE)) {
                String releaseVerId = authoringDataProvider.getCurrentMajorVersionDocID(objectStoreName,
                                                                                        verSerId);
                domObjectXML = authoringDataProvider.getProperties(objectStoreName,
                                                                   releaseVerId,
                                                                   objectType,
                                                                   queryProperties,
                                                                   true);
            } else if (objectId.equals(CURRENT)) {
                String currentVerId = authoringDataProvider.getCurrentVersionDocID(objectStoreName,
                                                                                    verSerId);
                domObjectXML = authoringDataProvider.getProperties(objectStoreName,
                                                                   currentVerId,
                                                                   objectType,
                                                                   queryProperties,
                                                                   true);
            } else {
                domObjectXML = authoringDataProvider.getProperties(objectStoreName,
                                                                   objectId,
                                                                   objectType,
                                                                   queryProperties,
                                                                   true);
            }
        } catch (BadReferenceException e) {
            String name = wsUndefined.toString(locale);
            // The unresolved item's element name comes from WcmParameter.getObjectTypeString, and
            // verSerId is stored as its verserid.
            domObjectXML = createUnresolvedAttachmentXML(
                                                         objectStoreName,
                                                         objectId,
                                                         verSerId,
                                                         WcmParameter.getObjectTypeString(objectType),
                                                         name);
        }
        return domObjectXML;
    }

    /**
     * Set the version type of a document or stored search in the object xml.
     */
    private void setContentEngineVersionId(Document objectXML,
                                           Node object,
                                           int objectType,
                                           String objectId)
        throws Exception {
        // If document or stored search, set the version type to current or
        // release.
        if ((objectType == BaseObject.TYPE_DOCUMENT)
            || (objectType == BaseObject.TYPE_STORED_SEARCH)) {
            // Only documents and stored searches carry a versiontype. An existing one is
            // overwritten only with the exact keywords current or release, and any other objectId
            // leaves it unchanged. Without one, a versiontype holding objectId as given is
            // appended, so a concrete id can end up stored there.
            Node versionType = XMLNodeUtil.getChildNode(object, "versiontype");

            // Versiontype node already exists, so just set the value.
            if (versionType != null) {
                if (objectId.equals("current")) {
                    // Writes into the existing text child, which must be present.
                    versionType.getFirstChild().setNodeValue("current");
                } else if (objectId.equals("release")) {
                    versionType.getFirstChild().setNodeValue("release");
                }
            } else {
                // Versiontype node does not exist, so create it and add a child
                // text node and append it to the object.
                Element nodeVersopnType = objectXML.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0",
                                                                    "versiontype");
                // The new element is created by objectXML and appended to object, so objectXML
                // must be object's owner document.
                Node nodeVersionTypeText = objectXML.createTextNode(objectId);
                nodeVersopnType.appendChild(nodeVersionTypeText);

                object.appendChild(nodeVersopnType);
            }
        }
    }

    /**
     * Get the processengine version id which is either "-1" for release, null
     * for current or the id if a specific version has been chosen.
     */
    private String getProcessEngineVersionId(Node object)
            throws Exception {
        // Converts the stored version choice to the process engine form. versiontype release gives
        // -1, current gives null, any other versiontype text is returned as it is, and without a
        // versiontype the id child's text is returned. Example: versiontype current returns null,
        // so the engine is given no fixed version.
        String id;

        // Check current and release.
        Node versionType = XMLNodeUtil.getChildNode(object, "versiontype");

        if (versionType != null) {
            id = XMLNodeUtil.getNodeText(versionType);

            if (id.equals("release")) {
                // This is a major version.
                id = "-1";
            } else if (id.equals("current")) {
                id = null;
            }
        } else {
            Node nodeId = XMLNodeUtil.getChildNode(object, "id");
            id = XMLNodeUtil.getNodeText(nodeId);
        }

        return id;
    }

    /**
     * Gets the name property used to display to the user.
     */
    private String getNameProperty(String objectType)
            throws Exception {
        // Documents, version series and stored searches share documentNameProperty, while folders
        // and custom objects have their own fields. Any other type gets DocumentTitle whatever
        // setNameProperties stored.
        if (objectType.equals("document")) {
            return documentNameProperty;
        } else if (objectType.equals("versionseries")) {
            return documentNameProperty;
        } else if (objectType.equals("folder")) {
            return folderNameProperty;
        } else if (objectType.equals("storedsearch")) {
            return documentNameProperty;
        } else if (objectType.equals("customobject")) {
            return customObjectNameProperty;
        } else {
            return "DocumentTitle";
        }
    }

    /**
     * Sets the symbolic name properties displayed to the user.
     */
    public void setNameProperties(String documentNameProperty,
                                  String folderNameProperty,
                                  String customObjectNameProperty) {
        // Null or empty arguments keep the current value, so callers can change one name alone.
        // Example: setNameProperties(Title, null, empty) changes only the document name property.
        if ((documentNameProperty != null) && (documentNameProperty.length() > 0)) {
            this.documentNameProperty = documentNameProperty;
        }
        if ((folderNameProperty != null) && (folderNameProperty.length() > 0)) {
            this.folderNameProperty = folderNameProperty;
        }
        if ((customObjectNameProperty != null) && (customObjectNameProperty.length() > 0)) {
            this.customObjectNameProperty = customObjectNameProperty;
        }
    }

    /**
     * Returns the subscription expression as rewritten by
     * SubscriptionExpressionUtil, or the original expression if it contains
     * an unsupported operator.
     *
     * @param domPropDesc
     *     The class property description XML.
     * @param expression
     *     The expression of the workflow subscription.
     * @return String
     */
    private String getWorkflowExpression(
                                         Document domPropDesc,
                                         String expression)
            throws Exception {
        // Starts from the original text and uses the rewritten expression only when
        // SubscriptionExpressionUtil reports no unsupported operator. Parsing uses the JVM's
        // default locale.
        String modifiedExpression = expression;

        SubscriptionExpressionUtil expressionUtil = new SubscriptionExpressionUtil(
                domPropDesc,
                expression,
                Locale.getDefault());

        if (!expressionUtil.hasUnsupportedOperator()) {
            modifiedExpression = expressionUtil.getExpression();
        }

        return modifiedExpression;
    }

    /**
     * Print the contents of a Document object.
     */
    private void domToString(Document document)
            throws Exception {
        // Writes the serialized document to standard output.
        System.out.println(WcmXMLUtil.saveToString(document));
    }
}
