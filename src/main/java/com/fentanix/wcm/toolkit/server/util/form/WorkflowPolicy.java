package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides methods for working with the workflow and object policy mapping to a
 * particular form (webform).
 */
public class WorkflowPolicy extends XMLFormObject {

    /**
     * Wraps a workflowpolicy XML document. Steps live under workflow/maps/map/steps/step and are
     * identified by the map's name (the sheet name) and the step's stepid child. Object policies
     * are shared. A step carries an objectpolicy holding only an index, and the
     * objectpolicies/objectpolicy with that index holds the object, with its entry template and
     * entry maps, for every step using it. Getters mostly return null when there is no document;
     * setters create one through getWorkflowPolicy.
     */
    public static final String KEY = "_workflowPolicy";
    public static final String MIME_TYPE = "application/x-filenet-workflowpolicy";

    protected static final String XPATH_WORKFLOWPOLICY = "/wcm:workflowpolicy";
    protected static final String XPATH_WORKFLOW = "/wcm:workflowpolicy/wcm:workflow";

    protected static final String XPATH_MAPS = "/wcm:workflowpolicy/wcm:workflow/wcm:maps";
    protected static final String XPATH_OBJECTPOLICIES = "/wcm:workflowpolicy/wcm:objectpolicies";
    protected static final String XPATH_OBJECTPOLICY = "/wcm:workflowpolicy/wcm:objectpolicies/wcm:objectpolicy";

    protected static final String ELEM_WORKFLOWPOLICY = "workflowpolicy";
    protected static final String ELEM_WORKFLOW = "workflow";
    protected static final String ELEM_MAPS = "maps";
    protected static final String ELEM_MAP = "map";
    protected static final String ELEM_STEPS = "steps";
    protected static final String ELEM_STEP = "step";
    protected static final String ELEM_FORMMAPS = "formmaps";
    protected static final String ELEM_FORMMAP = "formmap";
    protected static final String ELEM_OBJECTPOLICIES = "objectpolicies";
    protected static final String ELEM_OBJECTPOLICY = "objectpolicy";
    protected static final String ELEM_INDEX = "index";
    protected static final String ELEM_OBJECT = "object";
    protected static final String ELEM_ENTRYMAPS = "entrymaps";
    protected static final String ELEM_ENTRYMAP = "entrymap";
    protected static final String ELEM_LINK = "link";
    protected static final String ELEM_DOCUMENT = "document";
    protected static final String ELEM_NAME = "name";
    protected static final String ELEM_STEPID = "stepid";
    protected static final String ELEM_SHEETNAME = "sheetname";
    protected static final String ELEM_TYPE = "type";
    protected static final String ELEM_ISMULTIVALUE = "ismultivalue";
    protected static final String ELEM_DATATYPE = "datatype";
    protected static final String ELEM_DIRECTION = "direction";
    protected static final String ELEM_FIELD = "field";
    protected static final String ELEM_PARAMETER = "parameter";
    protected static final String ELEM_PROPERTY = "property";
    protected static final String ELEM_SYMNAME = "symname";
    protected static final String ELEM_FORMTEMPLATE = "formtemplate";
    protected static final String ELEM_PAGES = "pages";
    protected static final String ELEM_PAGE = "page";
    protected static final String ELEM_ENTRYTEMPLATE = "entrytemplate";
    protected static final String ELEM_ATTACHMENTS = "attachments";
    protected static final String ELEM_ATTACHMENT = "attachment";
    protected static final String ELEM_ISARRAY = "isarray";
    protected static final String ELEM_ALIAS = "alias";
    protected static final String ELEM_COMMANDS = "commands";
    protected static final String ELEM_COMMAND = "command";
    protected static final String ELEM_ISDISPLAYED = "isdisplayed";
    protected static final String ELEM_TOOLBAR = "toolbar";
    protected static final String ELEM_TOOLTIP = "tooltip";

    // cached step information
    private StepRef stepRef;
    /**
     * Holds the last node found by getStep(String, String, String), with stepRef holding the sheet
     * name, step name and id used to find it. Both are set together, so stepRef is non-null
     * whenever step is. Both are cleared by every lookup that misses the cache. Many methods
     * declare a local named step that hides this field.
     */
    private Node step = null;

    public WorkflowPolicy() {
        super();
    }

    /**
     * Processing constructor - takes existing DOM Document for use in processing.
     *
     * @param xmlDoc existing DOM Document
     */
    public WorkflowPolicy(Document xmlDoc) {
        doc = new WcmDocumentImpl(xmlDoc);
    }

    /**
     * Get the workflow for the workflow policy.
     * 
     * @return reference to the workflow node.
     * @throws Exception
     */
    public Node getWorkflow() throws Exception {
        if (null == doc)
            return null;

        // Only a direct child of the root element named workflow counts.
        return XMLNodeUtil.getChildNode(doc.getThis().getDocumentElement(),
                ELEM_WORKFLOW);
    }

    /**
     * Set the workflow for the workflow policy.
     * 
     * @param node node containing information about the workflow
     * @throws Exception
     */
    public void setWorkflow(Node node) throws Exception {
        // node replaces any existing workflow element, or is appended when there is none.
        // getWorkflowPolicy creates the document first if needed.
        checkParam(node);

        Node wfPolicy = getWorkflowPolicy();
        Node workflow = getWorkflow();

        // import a clone of the new workflow
        if (null == workflow) {
            // The deep imported copy is what goes into the tree; the argument itself is not
            // attached.
            wfPolicy.appendChild(doc.getThis().importNode(node, true));
        } else {
            wfPolicy.replaceChild(doc.getThis().importNode(node, true), workflow);
        }
        // drop the cached step, which may belong to the replaced workflow
        step = null;
        stepRef = null;
    }

    /**
     * Get the workflow data reference for the workflow policy.
     * 
     * @return workflow data reference information
     * @throws Exception
     */
    public ObjectRef getWorkflowData() throws Exception {
        if (null == doc)
            return null;

        ObjectRef workflowData = null;

        Node workflow = getWorkflow();
        if (null != workflow) {

            // An ObjectRef is produced only when a workflow element exists, and its objectType is
            // set to "document".
            workflowData = new ObjectRef();
            // The object store name sits one level deeper, at objectstore/name, while id, verserid
            // and name are direct children.
            workflowData.objectStoreName = XMLNodeUtil.getNodeText(XMLNodeUtil.getSelectNode(workflow, "objectstore/"
                    + ELEM_NAME));
            workflowData.objectId = XMLNodeUtil.getChildNodeText(workflow, "id");
            workflowData.versionId = XMLNodeUtil.getChildNodeText(workflow, "verserid");
            workflowData.objectLabel = XMLNodeUtil.getChildNodeText(workflow, ELEM_NAME);
            workflowData.objectType = ELEM_DOCUMENT;
        }

        return workflowData;
    }

    /**
     * Update the workflow data reference for the workflow policy.
     * 
     * @param objectStoreName ObjectStore name of workflow
     * @param workflowId The workflow id reference.
     * @param workflowVersionId The workflow version id reference.
     * @param workflowDispName The workflow display name label.
     * @throws Exception
     */
    public void setWorkflowData(String objectStoreName, String workflowId, String workflowVersionId,
            String workflowDispName) throws Exception {

        // The store name is stored in the form returned by WcmEncodingUtil.decodeLabel, not as
        // passed in.
        objectStoreName = WcmEncodingUtil.decodeLabel(objectStoreName);

        // get the workflow element information
        Element wfPolicy = getWorkflowPolicy();
        Node workflow = getWorkflow();
        if (null == workflow) {

            // create elements and content
            Element elemWorkflow = doc.createChildElement(wfPolicy, ELEM_WORKFLOW);

            // On creation, a null argument produces no element for that value. The objectstore
            // container is always created, even when objectStoreName is null.
            if (null != workflowDispName) {
                doc.createChildElement(elemWorkflow, ELEM_NAME, workflowDispName);
            }
            if (null != workflowId) {
                doc.createChildElement(elemWorkflow, "id", workflowId);
            }
            if (null != workflowVersionId) {
                doc.createChildElement(elemWorkflow, "verserid", workflowVersionId);
            }

            // ObjectStore
            Element elemOSName = doc.createChildElement(elemWorkflow, "objectstore");
            if (null != objectStoreName) {
                doc.createChildElement(elemOSName, ELEM_NAME, objectStoreName);
            }
        } else {
            // modify the element content
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(workflow, ELEM_NAME), workflowDispName);
            // For an existing workflow, each value is written into the matching child, including
            // null values.
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(workflow, "id"), workflowId);
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(workflow, "verserid"), workflowVersionId);
            // objectstore
            XMLNodeUtil.setNodeText(XMLNodeUtil.getSelectNode(workflow, "objectstore/"
                    + ELEM_NAME), objectStoreName);
        }
    }

    /**
     * Get the workflow step maps.
     * 
     * @return nodelist containing references to the workflow step map list
     * @throws Exception
     */
    public NodeList getWorkflowMaps() throws Exception {
        if (null == doc)
            return null;

        return doc.getNodeList(XPATH_MAPS + "/wcm:" + ELEM_MAP);
    }

    /**
     * Get the references for the workflow steps in all maps.
     * 
     * @return arraylist of references to the workflow steps (ie. [sheetname,
     *         stepname, stepid])
     * @throws Exception
     */
    public ArrayList getStepReferences() throws Exception {
        if (null == doc)
            return null;

        Node mapStep = null;
        NodeList mapSteps = doc.getNodeList(XPATH_MAPS + "/wcm:" + ELEM_MAP + "/wcm:" + ELEM_STEPS + "/wcm:" + ELEM_STEP);
        int size = mapSteps.getLength();
        ArrayList stepList = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            mapStep = mapSteps.item(i);
            String stepId = XMLNodeUtil.getChildNodeText(mapStep, ELEM_STEPID);
            String stepName = XMLNodeUtil.getChildNodeText(mapStep, ELEM_NAME);
            // A step sits under steps, which sits under map, so the map and its name are two
            // levels up.
            Node node = mapStep.getParentNode();
            node = node.getParentNode();
            String sheetName = XMLNodeUtil.getChildNodeText(node, ELEM_NAME);
            // Entry i matches the i-th step in document order across all maps.
            stepList.add(i, new StepRef(sheetName, stepName, stepId));
        }

        return stepList;
    }

    /**
     * Get all of the steps for the specified workflow step map.
     * 
     * @param sheetName workflow map name identifying the sheet.
     * @return nodelist containing references for the workflow steps in the step
     *         map.
     * @throws Exception
     */
    public NodeList getSteps(String sheetName) throws Exception {
        checkParam(sheetName);

        if (null == doc)
            return null;

        // The sheet name is compared with the map's name child using XPath string equality, so the
        // match is exact and case-sensitive.
        return doc.getNodeList(XPATH_MAPS + "/wcm:" + ELEM_MAP + "[wcm:"
                + ELEM_NAME + "='" + sheetName + "']" + "/wcm:"
                + ELEM_STEPS + "/wcm:" + ELEM_STEP);
    }

    /**
     * Get all the steps for the specified workflow step map.
     * 
     * @param sheetName workflow map name identifying the sheet.
     * @return arraylist of references for the workflow steps in the step map.
     * @throws Exception
     */
    public ArrayList getStepList(String sheetName) throws Exception {
        checkParam(sheetName);

        if (null == doc)
            return null;

        // Uses an unprefixed path through XMLNodeUtil and returns a list, where getSteps uses a
        // prefixed XPath and returns a NodeList.
        ArrayList mapList = XMLNodeUtil.getSelectNodeList(doc.getThis().getDocumentElement(), "workflow/"
                + ELEM_MAPS + "/" + ELEM_MAP);
        Node mapChild = XMLNodeUtil.getChildNodeWithValue(mapList, ELEM_NAME, sheetName);

        // Null means no map carries this sheet name.
        if (null != mapChild) {
            ArrayList steps = XMLNodeUtil.getSelectNodeList(mapChild, ELEM_STEPS + "/" + ELEM_STEP);
            return steps;
        } else {
            return null;
        }
    }

    /**
     * Update the steps for the specified workflow step map.
     * 
     * @param sheetName workflow map name identifying the sheet.
     * @param steps nodelist of workflow step nodes
     * @throws Exception
     */
    public void setSteps(String sheetName, NodeList steps) throws Exception {
        checkParam(sheetName);
        checkParam(steps);

        int size = steps.getLength();
        // Each node goes through setStep. A step whose stepid already exists in the map replaces
        // that step, and one without a stepid is skipped.
        for (int i = 0; i < size; i++) {
            setStep(sheetName, steps.item(i));
        }
    }

    /**
     * Get the workflow step node for the specified step.
     * 
     * @param sheetName workflow step sheet name
     * @param stepId workflow step id
     * @return step node
     * @throws Exception
     */
    public Node getStep(String sheetName, String stepId) throws Exception {
        checkParam(sheetName);
        checkParam(stepId);

        if (null == doc)
            return null;

        // Queries the document directly by sheet name and stepid. It neither reads nor updates the
        // step cache.
        return doc.getElement(XPATH_MAPS + "/wcm:" + ELEM_MAP + "[wcm:"
                + ELEM_NAME + "='" + sheetName + "']" + "/wcm:"
                + ELEM_STEPS + "/wcm:" + ELEM_STEP + "[wcm:"
                + ELEM_STEPID + "='" + stepId + "']");
    }

    /**
     * Get the workflow step node for the specified step reference.
     * 
     * @param stepRef step reference
     * @return step node
     * @throws Exception
     */
    public Node getStep(StepRef stepRef) throws Exception {
        // Delegates to the three-argument form, which both uses and refreshes the step cache.
        if (null == doc)
            return null;

        checkParam(stepRef);
        return getStep(stepRef.sheetName, stepRef.stepName, stepRef.stepId);
    }

    /**
     * Get the workflow step node for the specified step reference.
     * 
     * @param sheetName workflow step sheet name
     * @param stepName workflow step name
     * @param stepId workflow step id
     * @return step node
     * @throws Exception
     */
    public Node getStep(String sheetName, String stepName, String stepId) throws Exception {

        if (null == doc)
            return null;

        checkParam(sheetName);
        checkParam(stepName);
        checkParam(stepId);

        // check for cached step information
        if (step != null && stepRef.sheetName.equals(sheetName)) {
            // A cache hit needs only the same sheet name and step id. stepName plays no part, so a
            // request with a different name but the same id returns the cached node. The node is
            // returned without querying the document again.
            if (stepRef.stepId.equals(stepId)) {
                return step;
            }
        }

        // The cache is cleared before searching, so a lookup that finds nothing leaves no old
        // entry behind and the method returns null.
        step = null;
        stepRef = null;
        ArrayList steps = getStepList(sheetName);
        if (null != steps) {
            Node stepNd = null;
            for (int i = 0; i < steps.size(); i++) {
                stepNd = (Node) steps.get(i);
                if (stepId.equals(XMLNodeUtil.getChildNodeText(stepNd, ELEM_STEPID))) {
                    step = stepNd;
                    // The cache records the stepName the caller passed, not the name stored in the
                    // step element.
                    stepRef = new StepRef(sheetName, stepName, stepId);
                    break;
                }
            }
        }

        return step;
    }

    /**
     * Set the workflow step node for the specified workflow step map. If the step
     * already exists in the map, replace it.
     * 
     * @param sheetName workflow step sheet name
     * @param node workflow step node
     * @throws Exception
     */
    public void setStep(String sheetName, Node node) throws Exception {
        checkParam(sheetName);
        checkParam(node);

        Node stepMap = getMapSteps(sheetName);

        // find existing step match
        // convert node to new object node in current document

        String stepId = XMLNodeUtil.getChildNodeText(node, ELEM_STEPID);
        // A node without a stepid child is ignored: nothing is appended or replaced.
        if (null != stepId) {
            // The lookup below passes nameSpace, so createNamespace must run before it.
            createNamespace();
            Node existNode = WcmXPathUtil.getNode(stepMap, "wcm:" + ELEM_STEP + "[wcm:" + ELEM_STEPID + "='"
                    + stepId + "']", nameSpace);
            // append node
            if (null == existNode) {
                // importNode makes a deep copy in this document; the caller's node stays in its
                // own document, unchanged.
                stepMap.appendChild(doc.getThis().importNode(node, true));
            } else {
                // replace node
                stepMap.replaceChild(doc.getThis().importNode(node, true), existNode);
                // drop the cached step, which may be the replaced node
                step = null;
                stepRef = null;
            }
        }
    }

    /**
     * Update the properties of a step.
     * 
     * @param sheetName
     * @param stepName
     * @param stepId
     * @param stepType
     * @throws Exception
     */
    public void setStepData(String sheetName, String stepName, String stepId, String stepType) throws Exception {
        checkParam(stepName);
        checkParam(stepId);
        checkParam(stepType);

        // getStep also checks sheetName when a document exists; it is not checked above.
        Node step = getStep(sheetName, stepName, stepId);
        // For an unknown step, a new step with name, stepid and type is appended under the map's
        // steps element. The map and steps container are created on demand.
        if (null == step) {

            Node stepMap = getMapSteps(sheetName);

            // create properties
            Element newStep = doc.createChildElement((Element) stepMap, ELEM_STEP);
            doc.createChildElement(newStep, ELEM_NAME, stepName);
            doc.createChildElement(newStep, ELEM_STEPID, stepId);
            doc.createChildElement(newStep, ELEM_TYPE, stepType);

        } else {
            // For an existing step, name and type are overwritten. stepid is rewritten with the
            // same value it was matched on.
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(step, ELEM_NAME), stepName);
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(step, ELEM_STEPID), stepId);
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(step, ELEM_TYPE), stepType);
        }
    }

    // get map - create map if required
    private Node getMapSteps(String sheetName) throws Exception {
        // Called for its side effect: it creates the document when none exists, so doc is non-null
        // from here on.
        getWorkflowPolicy(); // ensure doc is valid

        Node maps = XMLNodeUtil.getSelectNode(doc.getThis().getDocumentElement(), "workflow/" + ELEM_MAPS);
        // A maps element is added only when a workflow element already exists; this method never
        // creates workflow itself.
        if (null == maps) {
            Node wf = XMLNodeUtil.getChildNode(doc.getThis().getDocumentElement(),
                    ELEM_WORKFLOW);
            if (null != wf) {
                maps = doc.createChildElement((Element) wf, ELEM_MAPS);
            }
        }

        // Looks up the map whose name child equals sheetName exactly. When none matches, a new map
        // with that name is appended.
        Node map = WcmXPathUtil.getNode(maps, "wcm:" + ELEM_MAP + "[wcm:"
                + ELEM_NAME + "='" + sheetName + "']", createNamespace());
        if (map == null) {
            map = doc.createChildElement((Element) maps, ELEM_MAP);
            doc.createChildElement((Element) map, ELEM_NAME, sheetName);
        }

        // Returns the map's steps container and creates it on first use, so callers can append
        // step elements to the result directly.
        Node steps = XMLNodeUtil.getChildNode(map, ELEM_STEPS);
        if (null == steps) {
            steps = doc.createChildElement((Element) map, ELEM_STEPS);
        }

        return steps;
    }

    /**
     * Get the form maps list for the specified step.
     * 
     * @param stepRef step reference
     * @return nodelist containing references to the formmaps.
     * @exception Exception if failure getting information
     */
    public NodeList getStepFormMaps(StepRef stepRef) throws Exception {

        if (null == doc)
            return null;

        checkParam(stepRef);

        NodeList formmaps = null;
        Node step = getStep(stepRef);
        if (null != step) {

            // Form maps hang directly off the step as formmaps/formmap. Null is returned when the
            // step does not exist.
            formmaps = WcmXPathUtil.getNodeList(step, "wcm:" + ELEM_FORMMAPS + "/wcm:" + ELEM_FORMMAP,
                    createNamespace());
        }
        return formmaps;
    }

    /**
     * Get the form maps list for the specified step.
     * 
     * @param stepRef step reference
     * @return arraylist containing references to the formmaps.
     * @exception Exception if failure getting information
     */
    public ArrayList getStepFormMapList(StepRef stepRef) throws Exception {
        if (null == doc)
            return null;

        checkParam(stepRef);

        ArrayList formmapList = null;
        Node step = getStep(stepRef);
        if (null != step) {
            formmapList = XMLNodeUtil.getSelectNodeList(step, ELEM_FORMMAPS + "/" + ELEM_FORMMAP);
        }
        return formmapList;
    }

    /**
     * Get the field node for the specified step form map.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name of the field
     * @return Node containing the field information
     * @exception Exception if failure getting information (ie. the step is an
     *            invalid reference)
     */
    public Node getStepFormMapField(StepRef stepRef, String fieldName) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        Node field = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {

            // selected node list to retrieve child nodes
            ArrayList formmapList = XMLNodeUtil.getSelectNodeList(step, ELEM_FORMMAPS + "/"
                    + ELEM_FORMMAP);
            field = getStepFormMapField(formmapList, fieldName);
        }
        return field;
    }

    /**
     * Get the field node for the specified step form map.
     * 
     * @param formmapList nodelist containing formmap references
     * @param fieldName symbolic name of the field
     * @return Node containing the field information
     * @exception Exception if failure getting information (ie. the step is an
     *            invalid reference)
     */
    public Node getStepFormMapField(ArrayList formmapList, String fieldName) throws Exception {
        checkParam(formmapList);
        checkParam(fieldName);

        Node step = null;
        Node field = null;

        // search for the associated field
        int size = formmapList.size();
        // The loop variable step holds a formmap. The first formmap whose field symname equals
        // fieldName exactly wins. field is reset on every miss, so a full pass without a match
        // returns null.
        for (int i = 0; i < size; i++) {
            step = (Node) formmapList.get(i);
            field = XMLNodeUtil.getChildNode(step, ELEM_FIELD);
            String symName = XMLNodeUtil.getChildNodeText(field, ELEM_SYMNAME);
            if (fieldName.equals(symName)) {
                break;
            } else {
                field = null;
            }
        }
        return field;
    }

    /**
     * Get the field data for the specified step form map.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name of the field
     * @return FieldRef containing the field information
     * @exception Exception if failure getting information (ie. the step is an
     *            invalid reference)
     */
    public FieldRef getStepFormMapFieldData(StepRef stepRef, String fieldName) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        FieldRef fieldRef = null;
        Node step = getStep(stepRef);
        if (null != step) {

            // Matches on the field's symname, case-sensitive. symName in the result is the
            // argument itself, not text read back from the document.
            Node field = WcmXPathUtil.getNode(step, "wcm:" + ELEM_FORMMAPS + "/wcm:" + ELEM_FORMMAP + "/wcm:"
                    + ELEM_FIELD + "[wcm:" + ELEM_SYMNAME + "='" + fieldName + "']", createNamespace());
            if (null != field) {
                fieldRef = new FieldRef();
                fieldRef.symName = fieldName;
                fieldRef.dispName = XMLNodeUtil.getChildNodeText(field, ELEM_NAME);
                fieldRef.dataType = XMLNodeUtil.getChildNodeText(field, ELEM_TYPE);
                String isMultiValue = XMLNodeUtil.getChildNodeText(field, ELEM_ISMULTIVALUE);
                // Only the text "1" means multi-valued. A missing element or any other text, such
                // as "true", reads as false.
                if (null != isMultiValue && isMultiValue.equals("1")) {
                    fieldRef.isMultiValue = true;
                } else {
                    fieldRef.isMultiValue = false;
                }
            }
        }
        return fieldRef;
    }

    /**
     * Get the field data for the specified step form map.
     * 
     * @param step form map node containing field information
     * @return FieldRef containing the field information
     * @exception Exception if failure getting information (ie. the field is an
     *            invalid reference)
     */
    public FieldRef getStepFormMapFieldData(Node step) throws Exception {
        // step is a formmap element here. Its field child supplies the data, and the result is
        // null when there is no field child.
        checkParam(step);

        FieldRef fieldRef = null;
        Node field = XMLNodeUtil.getChildNode(step, ELEM_FIELD);
        if (null != field) {
            fieldRef = new FieldRef();
            fieldRef.symName = XMLNodeUtil.getChildNodeText(field, ELEM_SYMNAME);
            fieldRef.dispName = XMLNodeUtil.getChildNodeText(field, ELEM_NAME);
            fieldRef.dataType = XMLNodeUtil.getChildNodeText(field, ELEM_TYPE);
            String isMultiValue = XMLNodeUtil.getChildNodeText(field, ELEM_ISMULTIVALUE);
            if (null != isMultiValue && isMultiValue.equals("1")) {
                fieldRef.isMultiValue = true;
            } else {
                fieldRef.isMultiValue = false;
            }
        }
        return fieldRef;
    }

    /**
     * Get the field of a parameter with the specified step form map.
     * 
     * @param stepRef step reference
     * @param paramName parameter name
     * @return String containing the name of the parameter mapped field
     * @exception Exception if failure getting information (ie. the parameter is an
     *            invalid reference)
     */
    public String getStepFormMapFieldFromParameter(StepRef stepRef, String paramName) throws Exception {
        checkParam(stepRef);
        checkParam(paramName);

        String field = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {

            Node parameter = WcmXPathUtil.getNode(step, "wcm:" + ELEM_FORMMAPS + "/wcm:" + ELEM_FORMMAP + "/wcm:"
                    + ELEM_PARAMETER + "[wcm:" + ELEM_NAME + "='" + paramName + "']", createNamespace());

            // get the field reference
            if (null != parameter) {
                // Returns the display name (field/name) of the field in the same formmap as the
                // parameter, not the field's symname.
                field = XMLNodeUtil.getNodeText(XMLNodeUtil.getSelectNode(parameter.getParentNode(), ELEM_FIELD
                        + "/" + ELEM_NAME));
            }
        }
        return field;
    }

    /**
     * Get the parameter reference from the specified step form map field.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name of the field
     * @return ParameterRef for the field
     * @exception Exception if failure getting information (ie. the field is an
     *            invalid reference)
     */
    public ParameterRef getStepFormMapParameterDataFromField(StepRef stepRef, String fieldName) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        ParameterRef param = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {

            Node field = WcmXPathUtil.getNode(step, "wcm:" + ELEM_FORMMAPS + "/wcm:" + ELEM_FORMMAP + "/wcm:"
                    + ELEM_FIELD + "[wcm:" + ELEM_SYMNAME + "='" + fieldName + "']", createNamespace());

            // get the parameter reference
            if (null != field) {
                // The parameter lives beside the field in the same formmap. direction is read from
                // the formmap itself, not from the parameter.
                Node parent = field.getParentNode();
                Node infoNode = XMLNodeUtil.getSelectNode(parent, ELEM_PARAMETER + "/" + ELEM_NAME);
                // Null unless the formmap has a parameter with a name child.
                if (null != infoNode) {
                    param = new ParameterRef();
                    param.paramName = XMLNodeUtil.getNodeText(infoNode);
                    param.paramType = XMLNodeUtil.getNodeText(XMLNodeUtil.getSelectNode(parent, ELEM_PARAMETER + "/" + ELEM_TYPE));
                    param.paramMode = XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(parent, ELEM_DIRECTION));
                }
            }
        }
        return param;
    }

    /**
     * Get the parameter reference from the specified step form map.
     * 
     * @param fieldmap step form map node
     * @return ParameterRef for the form map
     * @exception Exception if failure getting information (ie. the parameter is an
     *            invalid reference)
     */
    public ParameterRef getStepFormMapParameterDataFromField(Node fieldmap) throws Exception {
        checkParam(fieldmap);

        ParameterRef param = null;
        // field holds the formmap's parameter child, and direction comes from fieldmap, the
        // formmap.
        Node field = XMLNodeUtil.getChildNode(fieldmap, ELEM_PARAMETER);
        if (null != field) {

            param = new ParameterRef();
            param.paramName = XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(field, ELEM_NAME));
            param.paramType = XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(field, ELEM_TYPE));
            param.paramMode = XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(fieldmap, ELEM_DIRECTION));
        }

        return param;
    }

    /**
     * Returns null when the step or field is missing, but an empty ObjectRef when the field exists
     * without link/document. A null result therefore never means just "no link".
     */
    public ObjectRef getStepFormMapLinkDataFromField(StepRef stepRef, String fieldName) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        ObjectRef link = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {
            Node field = WcmXPathUtil.getNode(step, "wcm:" + ELEM_FORMMAPS + "/wcm:" + ELEM_FORMMAP + "/wcm:"
                    + ELEM_FIELD + "[wcm:" + ELEM_SYMNAME + "='" + fieldName + "']", createNamespace());
            if (null != field) {
                Node parent = field.getParentNode();
                link = new ObjectRef();
                Node infoNode = XMLNodeUtil.getSelectNode(parent, ELEM_LINK + "/" + ELEM_DOCUMENT);
                if (null != infoNode) {
                    link.objectStoreName = XMLNodeUtil.getNodeText(XMLNodeUtil.getSelectNode(infoNode, "objectstore/" + ELEM_NAME));
                    link.objectId = XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(infoNode, "id"));
                    link.versionId = XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(infoNode, "verserid"));
                    link.objectLabel = XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(infoNode, ELEM_NAME));
                    // objectType is set to "document" only when link data was found; the empty
                    // ObjectRef keeps its defaults.
                    link.objectType = ELEM_DOCUMENT;
                }
            }
        }

        return link;
    }

    /**
     * Update the field information in a step form map.
     * 
     * @param stepRef step reference
     * @param field field reference information
     * @exception Exception if failure setting information.
     */
    public void setStepFormMapFieldData(StepRef stepRef, FieldRef field, String direction) throws Exception {
        checkParam(stepRef);
        checkParam(field);

        setStepFormMapFieldData(stepRef, field.symName, field.dispName, field.dataType, field.isMultiValue,
                direction);
    }

    /**
     * Update the field information in a step form map.
     * 
     * @param stepRef step reference
     * @param symName symbolic name for the field
     * @param dispName display name for the field
     * @param dataType type of the field
     * @param isMultiValue multi value field
     * @exception Exception if failure setting information.
     */
    public void setStepFormMapFieldData(StepRef stepRef, String symName, String dispName, String dataType,
            boolean isMultiValue, String direction) throws Exception {
        checkParam(stepRef);
        checkParam(symName);
        checkParam(dispName);

        Element step = (Element) getStep(stepRef);
        // stepRef must name an existing step. Otherwise WcmException
        // "server.WorkflowPolicy.NoStep" is thrown and nothing is written.
        if (null != step) {

            // set is multivalue flag - defaults to false
            String strIsMultiValue = "0";
            // Stored as "1" or "0", the values getStepFormMapFieldData reads back.
            if (isMultiValue) {
                strIsMultiValue = "1";
            }

            // create formmaps element if it is not yet created
            Node formmaps = XMLNodeUtil.getChildNode(step, ELEM_FORMMAPS);
            // formmaps is created on first use so the lookup below always has a container to
            // search.
            if (null == formmaps) {
                formmaps = doc.createChildElement(step, ELEM_FORMMAPS);
            }

            // find an existing formmap
            Element formMap = (Element) WcmXPathUtil.getNode(formmaps, "wcm:" + ELEM_FORMMAP + "/wcm:" + ELEM_FIELD
                    + "[wcm:" + ELEM_SYMNAME + "='" + symName + "']", createNamespace());

            // create if not already existing
            if (null == formMap) {
                // A new formmap's field gets symname, name, optional type and ismultivalue.
                // direction, when given, goes on the formmap beside the field, not inside it.
                Element formmap = doc.createChildElement((Element) formmaps, ELEM_FORMMAP);
                Element child = doc.createChildElement(formmap, ELEM_FIELD);
                doc.createChildElement(child, ELEM_SYMNAME, symName);
                doc.createChildElement(child, ELEM_NAME, dispName);
                if (dataType != null)
                    doc.createChildElement(child, ELEM_TYPE, dataType);
                doc.createChildElement(child, ELEM_ISMULTIVALUE, strIsMultiValue);
                if (direction != null)
                    doc.createChildElement(formmap, ELEM_DIRECTION, direction);
            } else {
                // update existing formmap
                if (dataType != null)
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(formMap, ELEM_TYPE), dataType);
                // The lookup selected the field element, so formMap is the field. type and
                // ismultivalue are its children, and direction sits on its parent formmap.
                // dispName is written only when the entry is created, never on update.
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(formMap, ELEM_ISMULTIVALUE), strIsMultiValue);
                if (direction != null)
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(formMap.getParentNode(), ELEM_DIRECTION),
                            direction);
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    /**
     * Update the field information in a step form map specified with the field
     * parameter.
     * 
     * @param stepRef step reference
     * @param fieldName name of the parameter containing the field mapping
     * @param param field reference information
     * @exception Exception if failure setting information (ie. no such step
     *            exists).
     */
    public void setStepFormMapFieldDataForParameter(StepRef stepRef, String fieldName, FieldRef param, String direction)
            throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);
        checkParam(param);

        setStepFormMapFieldDataForParameter(stepRef, fieldName, param.symName, param.dispName, param.dataType, direction);
    }

    /**
     * Ties a field to the parameter named fieldName. A non-empty symName adds or rewrites the
     * field in that parameter's formmap. A null or empty symName removes the field and the
     * direction but leaves the parameter. A missing parameter throws WcmException
     * "server.WorkflowPolicy.NoParameter".
     */
    public void setStepFormMapFieldDataForParameter(StepRef stepRef, String fieldName, String symName, String dispName,
            String dataType, String direction) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        // get the parameter node
        Node parameter = getStepFormMapParameter(stepRef, fieldName);

        // get parent node
        if (null != parameter) {
            Node parentNode = parameter.getParentNode();
            if (null != symName && symName.length() != 0) {
                // search for associated field
                Node field = XMLNodeUtil.getChildNode(parentNode, ELEM_FIELD);
                if (null == field) {
                    // create with child element data
                    Element child = doc.createChildElement((Element) parentNode, ELEM_FIELD);
                    // No ismultivalue element is written on this path, so getStepFormMapFieldData
                    // reads such a field as single-valued.
                    doc.createChildElement(child, ELEM_SYMNAME, symName);
                    doc.createChildElement(child, ELEM_NAME, dispName);
                    if (dataType != null)
                        doc.createChildElement(child, ELEM_TYPE, dataType);
                    if (direction != null)
                        doc.createChildElement((Element) parentNode, ELEM_DIRECTION, direction);
                } else {
                    // update existing document
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(field, ELEM_SYMNAME), symName);
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(field, ELEM_NAME), dispName);
                    if (dataType != null)
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(field, ELEM_TYPE), dataType);
                    if (direction != null)
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(parentNode, ELEM_DIRECTION), direction);
                }
            } else {
                // remove field elements
                Node field = XMLNodeUtil.getChildNode(parentNode, ELEM_FIELD);
                if (null != field) {
                    parentNode.removeChild(field);
                }
                Node direct = XMLNodeUtil.getChildNode(parentNode, ELEM_DIRECTION);
                if (null != direct) {
                    parentNode.removeChild(direct);
                }
            }
        } else {
            // fieldName is the parameter name here; the exception reports it under that name.
            throw new WcmException("server.WorkflowPolicy.NoParameter", "Invalid parameter {0}", fieldName);
        }
    }

    /**
     * Get the parameter node for the specified step form map.
     * 
     * @param stepRef step reference
     * @param paramName name of the parameter
     * @return Node containing the parameter information
     * @exception Exception if failure getting information (ie. the step is an
     *            invalid reference)
     */
    public Node getStepFormMapParameter(StepRef stepRef, String paramName) throws Exception {
        checkParam(stepRef);
        checkParam(paramName);

        Node param = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {

            // selected node list to retrieve child elements
            ArrayList formmapList = XMLNodeUtil.getSelectNodeList(step, ELEM_FORMMAPS + "/"
                    + ELEM_FORMMAP);

            // search for the associated parameter
            Node formmap = null;
            // The first formmap whose parameter name equals paramName wins, and formmaps without a
            // parameter are skipped. param is cleared on every miss, so the method returns null
            // when none matches.
            int size = formmapList.size();
            for (int i = 0; i < size; i++) {
                formmap = (Node) formmapList.get(i);
                param = XMLNodeUtil.getChildNode(formmap, ELEM_PARAMETER);
                if (null != param) {
                    if (XMLNodeUtil.getChildNodeText(param, ELEM_NAME).equals(paramName)) {
                        break;
                    }
                }
                param = null;
            }
        }
        return param;
    }

    /**
     * Update the parameter information in a step form map.
     * 
     * @param stepRef step reference
     * @param paramName name of the parameter
     * @param paramType type of the parameter
     * @param direction parameter's effect (ie. read/write)
     * @exception Exception if failure setting information (ie. no such step
     *            exists).
     */
    public void setStepFormMapParameterData(StepRef stepRef, String paramName, String paramType, String direction)
            throws Exception {
        checkParam(stepRef);
        checkParam(paramName);

        Element step = (Element) getStep(stepRef);

        // find step and set parameter with specified name
        if (null != step) {

            // create formmaps element if it is not yet created
            Node formmaps = XMLNodeUtil.getChildNode(step, ELEM_FORMMAPS);
            if (null == formmaps) {
                formmaps = doc.createChildElement(step, ELEM_FORMMAPS);
            }

            // search for the associated parameter
            Node param = WcmXPathUtil.getNode(formmaps, "wcm:" + ELEM_FORMMAP + "/wcm:" + ELEM_PARAMETER
                    + "[wcm:" + ELEM_NAME + "='" + paramName + "']", createNamespace());
            // Matched by parameter name. A new parameter gets its own formmap, with direction on
            // the formmap. An existing one keeps its name, and only a non-null type or direction
            // is written.
            if (null == param) {
                // create formmap
                Element formmap = doc.createChildElement((Element) formmaps, ELEM_FORMMAP);
                Element child = doc.createChildElement(formmap, ELEM_PARAMETER);
                doc.createChildElement(child, ELEM_NAME, paramName);
                if (paramType != null)
                    doc.createChildElement(child, ELEM_TYPE, paramType);
                // direction belongs to the formmap, beside the parameter.
                if (direction != null)
                    doc.createChildElement(formmap, ELEM_DIRECTION, direction);
            } else {
                // update existing formmap
                if (paramType != null)
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(param, ELEM_TYPE), paramType);
                if (direction != null)
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(param.getParentNode(), ELEM_DIRECTION),
                            direction);
            }

        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    /**
     * Update the parameter information specified by the associated field name in a
     * step form map.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name for the field containing the parameter mapping
     * @param fieldNameValue name of the parameter; null or empty removes the mapping
     * @param paramType type of the parameter
     * @param direction parameter's effect (ie. read/write)
     * @exception Exception if failure setting information (ie. no such field
     *            exists).
     */
    public void setStepFormMapParameterDataForField(StepRef stepRef, String fieldName, String fieldNameValue,
            String paramType, String direction) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        // search for an existing parameter
        Node param = getStepFormMapField(stepRef, fieldName);

        // get parent node
        if (null != param) {
            // param is the field node. Its formmap is where the parameter and direction are added,
            // updated or removed.
            Node parentNode = param.getParentNode();
            // A null or empty fieldNameValue removes the parameter and the direction but keeps the
            // field. A missing field throws WcmException "server.WorkflowPolicy.NoField".
            if (fieldNameValue != null && fieldNameValue.length() != 0) {
                // search for associated parameter
                Node parameter = XMLNodeUtil.getChildNode(parentNode, ELEM_PARAMETER);
                if (null == parameter) {
                    // create with child element data
                    Element child = doc.createChildElement((Element) parentNode, ELEM_PARAMETER);
                    doc.createChildElement(child, ELEM_NAME, fieldNameValue);
                    if (paramType != null) {
                        doc.createChildElement(child, ELEM_TYPE, paramType);
                    }
                    if (direction != null) {
                        doc.createChildElement((Element) parentNode, ELEM_DIRECTION, direction);
                    }
                } else {
                    // update existing document
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(parameter, ELEM_NAME), fieldNameValue);
                    if (paramType != null)
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(parameter, ELEM_TYPE), paramType);
                    if (direction != null)
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(parentNode, ELEM_DIRECTION), direction);
                }
            } else {
                // remove parameter elements
                Node parameter = XMLNodeUtil.getChildNode(parentNode, ELEM_PARAMETER);
                if (null != parameter) {
                    parentNode.removeChild(parameter);
                }
                Node direct = XMLNodeUtil.getChildNode(parentNode, ELEM_DIRECTION);
                if (null != direct) {
                    parentNode.removeChild(direct);
                }
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoField", "Invalid field {0}", fieldName);
        }
    }

    /**
     * Set the direction for a field node in a step form map.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name for the field containing the parameter
     *        mapping
     * @param direction direction parameter to set for the field
     * @exception Exception if failure setting information (ie. no such field
     *            exists).
     */
    public void setStepFormMapDirection(StepRef stepRef, String fieldName, String direction) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        // search for an existing parameter
        Node param = getStepFormMapField(stepRef, fieldName);

        // get parent node
        if (null != param) {
            Node parentNode = param.getParentNode();
            // A null direction changes nothing. Only the formmap's existing direction element is
            // written; this method adds none of its own.
            if (null != direction) {
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(parentNode, ELEM_DIRECTION), direction);
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoField", "Invalid field {0}", fieldName);
        }
    }

    /**
     * Update the document link information in a step form map.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name for the field containing the link mapping
     * @param objectStoreName name of the document object store; null removes the link
     * @param objectId identifier of the document object
     * @param versionId document version identifier
     * @param objectLabel user friendly name of the linked document object
     * @exception Exception if failure setting information (ie. no such field
     *            exists).
     */
    public void setStepFormMapLinkDataForField(StepRef stepRef, String fieldName, String objectStoreName,
            String objectId, String versionId, String objectLabel) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        // search for an existing parameter
        Node link = getStepFormMapField(stepRef, fieldName);

        // get parent node
        if (null != link) {
            // search for associated link
            Node parentNode = link.getParentNode();
            // A null objectStoreName means removal. The formmap's link element goes, whatever the
            // other arguments hold.
            if (objectStoreName == null) {
                Node linkNode = XMLNodeUtil.getChildNode(parentNode, ELEM_LINK);
                if (null != linkNode) {
                    // remove the link
                    parentNode.removeChild(linkNode);
                }
            } else {
                Node linkNode = XMLNodeUtil.getChildNode(parentNode, ELEM_LINK);
                if (null == linkNode) {
                    // create with child element data
                    Element link1 = doc.createChildElement((Element) parentNode, ELEM_LINK);
                    // link/document
                    Element doc1 = doc.createChildElement(link1, ELEM_DOCUMENT);
                    doc.createChildElement(doc1, "id", objectId);
                    doc.createChildElement(doc1, "verserid", versionId);
                    doc.createChildElement(doc1, ELEM_NAME, objectLabel);
                    // link/document/objectstore
                    Element osName = doc.createChildElement(doc1, "objectstore");
                    // link/document/objectstore/name
                    doc.createChildElement(osName, ELEM_NAME, objectStoreName);

                } else {
                    // update existing linknode
                    Node childNode = XMLNodeUtil.getChildNode(linkNode, ELEM_DOCUMENT);
                    // A link without a document child is left unchanged.
                    if (null != childNode) {
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(childNode, "id"), objectId);
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(childNode, "verserid"), versionId);
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(childNode, ELEM_NAME), objectLabel);
                        // link/document/objectstore
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getSelectNode(childNode, "objectstore/"
                                + ELEM_NAME), objectStoreName);
                    }
                }
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoField", "Invalid field {0}", fieldName);
        }
    }

    /**
     * Update the linked document information in a step form map.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name for the field containing the link mapping
     * @param objectRef entire objectRef xml
     * @exception Exception if failure setting information.
     */
    public void setStepFormMapLinkDataForField(StepRef stepRef, String fieldName, Node objectRef) throws Exception {
        // Unlike the string overload, a missing field is not an error here; nothing is changed.
        checkParam(stepRef);
        checkParam(fieldName);

        // search for an existing parameter
        Node link = getStepFormMapField(stepRef, fieldName);

        // get parent node
        if (null != link) {
            // search for associated link
            Node parentNode = link.getParentNode();
            // Any existing link is dropped first. A fresh link element then holds a deep imported
            // copy of objectRef, so at most one link remains.
            Node linkNode = XMLNodeUtil.getChildNode(parentNode, ELEM_LINK);
            if (null != linkNode) {
                // remove the link
                parentNode.removeChild(linkNode);
            }

            // Append the new objectRef content (importNode)
            linkNode = doc.createChildElement((Element) parentNode, ELEM_LINK);
            linkNode.appendChild(doc.getThis().importNode(objectRef, true));
        }
    }

    /**
     * Remove the form maps for the specified step.
     * 
     * @param stepRef step reference
     * @exception Exception if failure setting information (ie. no such step
     *            exists).
     */
    public void removeStepFormMaps(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        Element step = (Element) getStep(stepRef);
        // Removing formmaps drops every field, parameter, direction and link mapped for the step.
        // An unknown step throws WcmException "server.WorkflowPolicy.NoStep".
        if (null != step) {

            // find the formmaps node in the step
            Node formmaps = XMLNodeUtil.getChildNode(step, ELEM_FORMMAPS);
            if (null != formmaps) {
                step.removeChild(formmaps);
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    /**
     * Get the form template information for the specified step.
     * 
     * @param stepRef step reference
     * @return node containing the form template information.
     * @exception Exception if failure getting information
     */
    public Node getStepFormTemplate(StepRef stepRef) throws Exception {

        if (null == doc)
            return null;

        checkParam(stepRef);

        Node formtemplate = null;
        Node step = getStep(stepRef);
        if (null != step) {
            formtemplate = XMLNodeUtil.getChildNode(step, ELEM_FORMTEMPLATE);
        }
        return formtemplate;
    }

    /**
     * Get the form template data for the specified step.
     * 
     * @param stepRef step reference
     * @return ObjectRef containing references to the form template document.
     * @exception Exception if failure getting information
     */
    public ObjectRef getStepFormTemplateData(StepRef stepRef) throws Exception {

        if (null == doc)
            return null;

        checkParam(stepRef);

        ObjectRef formTemplateData = null;
        Node objectInfo = getStepFormTemplate(stepRef);
        if (null != objectInfo) {

            formTemplateData = new ObjectRef();
            // The object store name is read from the objectstore child. The version number
            // elements are not read here.
            formTemplateData.objectStoreName = XMLNodeUtil.getChildNodeText(XMLNodeUtil.getChildNode(objectInfo,
                    "objectstore"), ELEM_NAME);
            formTemplateData.objectId = XMLNodeUtil.getChildNodeText(objectInfo, "id");
            formTemplateData.versionId = XMLNodeUtil.getChildNodeText(objectInfo, "verserid");
            formTemplateData.objectLabel = XMLNodeUtil.getChildNodeText(objectInfo, ELEM_NAME);
            formTemplateData.objectType = ELEM_DOCUMENT;
        }
        return formTemplateData;
    }

    /**
     * Update the form template data for the specified step.
     * 
     * @param stepRef step reference
     * @param node elementNode to be imported into document before adding to step
     * @exception Exception if failure getting information
     */
    public void setStepFormTemplate(StepRef stepRef, Node node) throws Exception {

        checkParam(stepRef);
        checkParam(node);

        Node step = getStep(stepRef);
        if (null != step) {
            Node formtemplate = XMLNodeUtil.getChildNode(step, ELEM_FORMTEMPLATE);
            if (null == formtemplate) {
                // The imported copy replaces any formtemplate child. node should itself be a
                // formtemplate element, since every later lookup finds the template by that
                // element name.
                step.appendChild(doc.getThis().importNode(node, true));
            } else {
                step.replaceChild(doc.getThis().importNode(node, true), formtemplate);
            }
        }
    }

    /**
     * Update the form template data for the specified step.
     * 
     * @param stepRef step reference
     * @param objectStoreName name of the document object store
     * @param objectId document object identifier
     * @param versionId form template version identifier
     * @param objectLabel user friendly name of the form template
     * @exception Exception if failure getting information
     */
    public void setStepFormTemplateData(StepRef stepRef, String objectStoreName, String objectId, String versionId,
            String objectLabel) throws Exception {
        // Passing null version numbers means majorvernum and minorvernum are not created for a new
        // template and are left as they are on update.
        setStepFormTemplateData(stepRef, objectStoreName, objectId, versionId, objectLabel, null, null);
    }

    /**
     * Update the form template data for the specified step.
     * 
     * @param stepRef step reference
     * @param objectStoreName name of the document object store
     * @param objectId document object identifier
     * @param versionId form template version identifier
     * @param objectLabel user friendly name of the form template
     * @param majorVersion major version number, or null
     * @param minorVersion minor version number, or null
     * @exception Exception if failure getting information
     */
    public void setStepFormTemplateData(StepRef stepRef, String objectStoreName, String objectId, String versionId,
            String objectLabel, String majorVersion, String minorVersion) throws Exception {
        checkParam(stepRef);
        // objectStoreName and versionId are checked; objectId and objectLabel are not.
        checkParam(objectStoreName);
        checkParam(versionId);

        Element step = (Element) getStep(stepRef);
        if (null != step) {
            // find the formtemplate node in the step
            Node objectInfo = XMLNodeUtil.getChildNode(step, ELEM_FORMTEMPLATE);
            if (null == objectInfo) {
                // create with child element data
                Element fNode = doc.createChildElement(step, ELEM_FORMTEMPLATE);
                doc.createChildElement(fNode, "id", objectId);
                doc.createChildElement(fNode, "verserid", versionId);
                doc.createChildElement(fNode, ELEM_NAME, objectLabel);
                if (null != majorVersion) {
                    doc.createChildElement(fNode, "majorvernum", majorVersion);
                }
                if (null != minorVersion) {
                    doc.createChildElement(fNode, "minorvernum", minorVersion);
                }
                // formtemplate/objectstore
                Element osName = doc.createChildElement(fNode, "objectstore");
                // formtemplate/objectstore/name
                doc.createChildElement(osName, ELEM_NAME, objectStoreName);

            } else {
                // form template data
                // id child
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(objectInfo, "id"), objectId);
                // verserid child
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(objectInfo, "verserid"), versionId);

                // name child
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(objectInfo, ELEM_NAME), objectLabel);

                // objectstore child
                XMLNodeUtil.setNodeText(XMLNodeUtil.getSelectNode(objectInfo, "objectstore/"
                        + ELEM_NAME), objectStoreName);

                // majorvernum
                if (null != majorVersion) {
                    // Version numbers are added when missing, while id, verserid, name and
                    // objectstore/name are only rewritten.
                    Node node = XMLNodeUtil.getChildNode(objectInfo, "majorvernum");
                    if (null != node) {
                        XMLNodeUtil.setNodeText(node, majorVersion);
                    } else {
                        doc.createChildElement((Element) objectInfo, "majorvernum", majorVersion);
                    }
                }

                // minorvernum
                if (null != minorVersion) {
                    Node node = XMLNodeUtil.getChildNode(objectInfo, "minorvernum");
                    if (null != node) {
                        XMLNodeUtil.setNodeText(node, minorVersion);
                    } else {
                        doc.createChildElement((Element) objectInfo, "minorvernum", minorVersion);
                    }
                }

            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    /**
     * Get the form template page names for the specified step.
     * 
     * @param stepRef step reference
     * @return nodelist containing references to the form template pages.
     * @exception Exception if failure getting information
     */
    public NodeList getStepFormTemplatePages(StepRef stepRef) throws Exception {

        if (null == doc)
            return null;

        checkParam(stepRef);

        NodeList pageList = null;
        Node step = getStep(stepRef);
        if (null != step) {
            pageList = WcmXPathUtil.getNodeList(step, "wcm:" + ELEM_FORMTEMPLATE + "/wcm:" + ELEM_PAGES + "/wcm:"
                    + ELEM_PAGE, createNamespace());
        }
        return pageList;
    }

    /**
     * Add the specified page name to the step form page list for the specified
     * step.
     * 
     * @param stepRef step reference
     * @param pageName name of the page
     * @exception Exception if failure getting information
     */
    public void addStepFormTemplatePage(StepRef stepRef, String pageName) throws Exception {

        checkParam(stepRef);
        checkParam(pageName);

        Node step = getStep(stepRef);
        if (null != step) {
            Node formtemplate = XMLNodeUtil.getChildNode(step, ELEM_FORMTEMPLATE);
            // A step without a formtemplate gets no page. Nothing is created and no error is
            // raised.
            if (null != formtemplate) {
                // retrieve existing pages node
                Node pages = XMLNodeUtil.getChildNode(formtemplate, ELEM_PAGES);
                if (null == pages) {
                    pages = doc.createChildElement((Element) formtemplate, ELEM_PAGES);
                }

                Node page = WcmXPathUtil.getNode(pages, "wcm:" + ELEM_PAGE + "[wcm:" + ELEM_NAME + "="
                        + "'" + pageName + "']", createNamespace());
                if (null == page) {

                    // add an element containing the pagename to the list of pages
                    doc.createChildElement((Element) pages, ELEM_PAGE, pageName);
                }
            }
        }
    }

    /**
     * Remove the form page list from the specified step.
     * 
     * @param stepRef step reference
     * @exception Exception if failure removing page information.
     */
    public void removeStepFormPages(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        Element step = (Element) getStep(stepRef);
        if (null != step) {
            // find the formtemplate in the step
            Node formtemplate = XMLNodeUtil.getChildNode(step, ELEM_FORMTEMPLATE);
            if (null != formtemplate) {
                Node pages = XMLNodeUtil.getChildNode(formtemplate, ELEM_PAGES);
                if (null != pages) {
                    formtemplate.removeChild(pages);
                }
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    /**
     * Get the region type information for the specified step.
     * 
     * @param stepRef step reference
     * @return String containing the regions type information.
     * @exception Exception if failure getting information
     */
    public String getStepRegionType(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        String regionType = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {
            // The type lives at regions/type, beside the region elements.
            regionType = XMLNodeUtil.getNodeText(XMLNodeUtil.getSelectNode(step, "regions/"
                    + ELEM_TYPE));
        }
        return regionType;
    }

    /**
     * Set the region type information for the specified step.
     * 
     * @param stepRef step reference
     * @param regionType type of the regions within the step
     * @exception Exception if failure setting region type information.
     */
    public void setStepRegionType(StepRef stepRef, String regionType) throws Exception {

        checkParam(stepRef);

        Element step = (Element) getStep(stepRef);
        if (null != step) {

            // replace an existing region type
            Node type = XMLNodeUtil.getSelectNode(step, "regions/" + ELEM_TYPE);
            // When there is no regions/type, a new regions element holding only the type is
            // appended to the step.
            if (null != type) {
                XMLNodeUtil.setNodeText(type, regionType);
            } else { // create new region type
                Node regions = doc.createChildElement(step, "regions");
                doc.createChildElement((Element) regions, ELEM_TYPE, regionType);
            }
        }
    }

    /**
     * Get the region information for the specified step.
     * 
     * @param stepRef step reference
     * @return nodelist containing the regions information.
     * @exception Exception if failure getting information
     */
    public NodeList getStepRegions(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        NodeList regionList = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {
            regionList = WcmXPathUtil.getNodeList(step, "wcm:regions/wcm:region",
                    createNamespace());
        }
        return regionList;
    }

    /**
     * Get the region information for the specified step.
     * 
     * @param stepRef step reference
     * @return list containing the regions information.
     * @exception Exception if failure getting information
     */
    public ArrayList getStepRegionList(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        ArrayList regionList = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {
            regionList = XMLNodeUtil.getSelectNodeList(step, "regions/region");
        }
        return regionList;
    }

    /**
     * Get the region references for the specified step.
     * 
     * @param stepRef step reference
     * @return hashtable containing region references.
     * @exception Exception if failure getting information
     */
    public Hashtable getStepRegionRefs(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        Hashtable regions = null;
        if (null != (Element) getStep(stepRef)) {
            ArrayList regionList = getStepRegionList(stepRef);
            if (null != regionList) {
                int size = regionList.size();
                regions = new Hashtable(size);
                Node temp = null;
                for (int i = 0; i < size; i++) {
                    temp = (Node) regionList.get(i);
                    RegionRef region = new RegionRef();
                    region.name = XMLNodeUtil.getChildNodeText(temp, ELEM_NAME);
                    region.url = XMLNodeUtil.getChildNodeText(temp, "url");
                    region.height = XMLNodeUtil.getChildNodeText(temp, "height");
                    region.width = XMLNodeUtil.getChildNodeText(temp, "width");
                    // Every listed region is marked for rendering.
                    region.render = true;

                    // set the router region settings
                    if (region.name.equalsIgnoreCase(RegionRef.ROUTER)) {
                        // The router region is recognised by name, ignoring case. Its flags are
                        // filled only when it has a settings child; otherwise region.router keeps
                        // its default.
                        Node routerSettings = XMLNodeUtil.getChildNode(temp, "settings");
                        if (null != routerSettings) {
                            RouterRef router = new RouterRef();
                            // update the router settings
                            router.readOnly = getRouterItem(routerSettings, "readonly");
                            router.location = XMLNodeUtil.getChildNodeText(routerSettings, "location");
                            router.showInstructions = getRouterItem(routerSettings, "instructions");
                            router.showDeadline = getRouterItem(routerSettings, "deadline");
                            router.showLaunchedOn = getRouterItem(routerSettings, "launchedon");
                            router.showResponses = getRouterItem(routerSettings, "responses");
                            router.showSubject = getRouterItem(routerSettings, "subject");
                            router.showReceivedOn = getRouterItem(routerSettings, "receivedon");
                            router.showLaunchedBy = getRouterItem(routerSettings, "launchedby");
                            router.showComments = getRouterItem(routerSettings, "comments");
                            region.router = router;
                        }
                    }

                    // Keyed by region name. Hashtable rejects a null key, so every region needs a
                    // name, and a later region with the same name replaces the earlier entry.
                    regions.put(region.name, region);
                }
            }
        }
        return regions;
    }

    /**
     * Set the region information in the specified step.
     * 
     * @param stepRef step reference
     * @param regionName name of the region
     * @param regionUrl url identifying the document to be rendered
     * @param regionHeight height of the region to render the document
     * @param regionWidth width of the region to render the document
     * @exception Exception if failure getting information
     */
    public void setStepRegionData(StepRef stepRef, String regionName, String regionUrl, String regionHeight,
            String regionWidth) throws Exception {
        checkParam(stepRef);

        Element step = (Element) getStep(stepRef);
        if (null != step) {

            ArrayList regionList = getStepRegionList(stepRef);
            // Nothing is written when the region list comes back null.
            if (null != regionList) {

                // search for existing region match
                Node region = null;
                boolean found = false;
                int size = regionList.size();
                for (int i = 0; i < size; i++) {
                    region = (Node) regionList.get(i);
                    String name = XMLNodeUtil.getChildNodeText(region, ELEM_NAME);
                    // Region names match ignoring case, so "Router" and "router" are the same
                    // region.
                    if (name.equalsIgnoreCase(regionName)) {
                        found = true;
                        break;
                    }
                }

                // found tells a real match apart from the last region the loop visited without
                // matching.
                if (found && null != region) {
                    // update the existing region information

                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(region, "url"), regionUrl);
                    // An empty or null height or width leaves any stored value in place; the url
                    // is always rewritten.
                    if (null != regionHeight && regionHeight.length() > 0) {
                        Node regionVal = XMLNodeUtil.getChildNode(region, "height");
                        if (null != regionVal) {
                            XMLNodeUtil.setNodeText(regionVal, regionHeight);
                        } else {
                            doc.createChildElement((Element) region, "height", regionHeight);
                        }
                    }
                    if (null != regionWidth && regionWidth.length() > 0) {
                        Node regionVal = XMLNodeUtil.getChildNode(region, "width");
                        if (null != regionVal) {
                            XMLNodeUtil.setNodeText(regionVal, regionWidth);
                        } else {
                            doc.createChildElement((Element) region, "width", regionWidth);
                        }
                    }
                } else {
                    // create the new region
                    Node regions = XMLNodeUtil.getChildNode(step, "regions");
                    // A regions container created here starts with type "default" before its first
                    // region.
                    if (null == regions) {
                        regions = doc.createChildElement(step, "regions");
                        doc.createChildElement((Element) regions, ELEM_TYPE, "default");
                    }

                    Element region1 = doc.createChildElement((Element) regions, "region");
                    doc.createChildElement(region1, ELEM_NAME, regionName);
                    doc.createChildElement(region1, "url", regionUrl);
                    if (null != regionHeight && regionHeight.length() > 0) {
                        doc.createChildElement(region1, "height", regionHeight);
                    }
                    if (null != regionWidth && regionWidth.length() > 0) {
                        doc.createChildElement(region1, "width", regionWidth);
                    }
                }
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    /**
     * Set the router settings for the specified step.
     * 
     * @param stepRef
     * @param readOnly
     * @param location
     * @param showInstructions
     * @param showDeadline
     * @param showLaunchedOn
     * @param showResponses
     * @param showSubject
     * @param showReceivedOn
     * @param showLaunchedBy
     * @param showComments
     * @throws Exception
     */
    public void setStepRegionRouterData(StepRef stepRef, String readOnly, String location, String showInstructions,
            String showDeadline, String showLaunchedOn, String showResponses, String showSubject,
            String showReceivedOn, String showLaunchedBy, String showComments) throws Exception {
        checkParam(stepRef);

        ArrayList regionList = getStepRegionList(stepRef);
        if (null != regionList) {

            // search for the router region match
            Node router = null;
            int size = regionList.size();
            for (int i = 0; i < size; i++) {
                router = (Node) regionList.get(i);
                String name = XMLNodeUtil.getChildNodeText(router, ELEM_NAME);
                if (name.equalsIgnoreCase(RegionRef.ROUTER)) {
                    break;
                }
                // router is cleared on every miss, so after the loop it is non-null only for a
                // region whose name matches RegionRef.ROUTER, ignoring case.
                router = null;
            }

            // no router region - nothing to set
            if (null == router) {
                // Regions without a router region are not an error; the call simply returns.
                return;
            }

            // set values within the router settings
            Node settings = XMLNodeUtil.getChildNode(router, "settings");
            // On the first call every item is created; later calls rewrite the existing ones. In
            // both cases a null value is stored as "0".
            if (null == settings) {
                settings = doc.createChildElement((Element) router, "settings");

                createRouterItem(settings, "readonly", readOnly);
                createRouterItem(settings, "location", location);
                createRouterItem(settings, "instructions", showInstructions);
                createRouterItem(settings, "deadline", showDeadline);
                createRouterItem(settings, "launchedon", showLaunchedOn);
                createRouterItem(settings, "responses", showResponses);
                createRouterItem(settings, "subject", showSubject);
                createRouterItem(settings, "receivedon", showReceivedOn);
                createRouterItem(settings, "launchedby", showLaunchedBy);
                createRouterItem(settings, "comments", showComments);
            } else {
                setRouterItem(settings, "readonly", readOnly);
                setRouterItem(settings, "location", location);
                setRouterItem(settings, "instructions", showInstructions);
                setRouterItem(settings, "deadline", showDeadline);
                setRouterItem(settings, "launchedon", showLaunchedOn);
                setRouterItem(settings, "responses", showResponses);
                setRouterItem(settings, "subject", showSubject);
                setRouterItem(settings, "receivedon", showReceivedOn);
                setRouterItem(settings, "launchedby", showLaunchedBy);
                setRouterItem(settings, "comments", showComments);
            }

        } else {
            // Only the absence of a region list raises an exception; a missing router region does
            // not.
            throw new WcmException("server.WorkflowPolicy.NoRegions", "No regions have been specified.");
        }
    }

    // create child elements for router items
    private void createRouterItem(Node parent, String elem, String value) throws Exception {
        // A null value becomes "0", which getRouterItem reads as false. This applies to location
        // too.
        if (null != value) {
            doc.createChildElement((Element) parent, elem, value);
        } else {
            doc.createChildElement((Element) parent, elem, "0");
        }
    }

    // set values for router items
    private void setRouterItem(Node settings, String elem, String value) throws Exception {
        // Rewrites an item that settings already holds. The "0" default matches createRouterItem.
        Node node = XMLNodeUtil.getChildNode(settings, elem);
        if (null != value) {
            XMLNodeUtil.setNodeText(node, value);
        } else {
            XMLNodeUtil.setNodeText(node, "0");
        }
    }

    // get boolean values for each router item
    private boolean getRouterItem(Node settings, String elem) throws Exception {
        boolean isSet = false;
        String value = XMLNodeUtil.getChildNodeText(settings, elem);
        // Only the text "1" counts as set; a missing item or any other text is false.
        if (null != value && value.equals("1")) {
            isSet = true;
        }
        return isSet;
    }

    /**
     * Remove a region in the regions specified for the step.
     * 
     * @param stepRef step reference
     * @param regionName name of the region to be removed
     * @exception Exception if failure setting region information.
     */
    public void removeStepRegion(StepRef stepRef, String regionName) throws Exception {

        // search for existing region match
        ArrayList regionList = getStepRegionList(stepRef);
        if (null != regionList) {
            Node region = null;
            int size = regionList.size();
            for (int i = 0; i < size; i++) {
                region = (Node) regionList.get(i);
                String name = XMLNodeUtil.getChildNodeText(region, ELEM_NAME);
                // Removes only the first region whose name matches ignoring case; later duplicates
                // stay.
                if (name.equalsIgnoreCase(regionName)) {
                    // remove region by name
                    Node parent = region.getParentNode();
                    parent.removeChild(region);
                    break;
                }
            }
        }
    }

    /**
     * Remove the regions node in the step.
     * 
     * @param stepRef step reference
     * @exception Exception if failure setting region information.
     */
    public void removeStepRegions(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        Node regions = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {
            // Only one regions element is looked up and removed.
            regions = WcmXPathUtil.getNode(step, "wcm:regions", createNamespace());
            if (null != regions) {
                step.removeChild(regions);
            }
        }
    }

    /**
     * Get the toolbar command information for the specified step.
     * 
     * @param stepRef step reference
     * @return Nodelist containing the toolbar command information.
     * @exception Exception if failure getting information
     */
    public NodeList getStepToolbarCommands(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        NodeList commandList = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {
            commandList = WcmXPathUtil.getNodeList(step, "wcm:" + ELEM_TOOLBAR + "/wcm:"
                    + ELEM_COMMAND, createNamespace());
        }
        return commandList;
    }

    /**
     * Get the toolbar command information for the specified step.
     * 
     * @param stepRef step reference
     * @return arraylist containing the toolbar command information.
     * @exception Exception if failure getting information
     */
    public ArrayList getStepToolbarCommandList(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        ArrayList commandList = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {
            commandList = XMLNodeUtil.getSelectNodeList(step, ELEM_TOOLBAR + "/"
                    + ELEM_COMMAND);
        }
        return commandList;
    }

    /**
     * Get the toolbar buttons used in the step for rendering.
     * 
     * @param stepRef step reference
     * @return hashtable containing the toolbar button information.
     * @exception Exception if failure getting information
     */
    public Hashtable getStepToolbarCommandButtons(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        Hashtable buttons = null;
        if (null != (Element) getStep(stepRef)) {
            ArrayList commandList = getStepToolbarCommandList(stepRef);
            if (null != commandList) {
                int size = commandList.size();
                buttons = new Hashtable(size);
                Node temp = null;
                for (int i = 0; i < size; i++) {
                    temp = (Node) commandList.get(i);
                    ToolbarButton button = new ToolbarButton();
                    button.name = XMLNodeUtil.getChildNodeText(temp, ELEM_NAME);
                    button.alias = XMLNodeUtil.getChildNodeText(temp, ELEM_ALIAS);
                    String tooltip = XMLNodeUtil.getChildNodeText(temp, ELEM_TOOLTIP);
                    // A missing or empty tooltip leaves ToolbarButton's own default in place.
                    if (null != tooltip && tooltip.length() > 0) {
                        button.tooltip = tooltip;
                    }
                    // Every stored command is shown, and configDisplay starts false for all of
                    // them.
                    button.display = true;
                    button.configDisplay = false;
                    // Keyed by command name. A later command with the same name replaces the
                    // earlier entry, and a null name is rejected by Hashtable.
                    buttons.put(button.name, button);
                }
            }
        }
        return buttons;
    }

    /**
     * Update the toolbar button information in the specified step.
     * 
     * @param stepRef step reference
     * @param commandName name of the toolbar button command
     * @param commandAlias display label for the toolbar button
     * @param commandTooltip tooltip describing the toolbar button
     * @exception Exception if failure setting information
     */
    public void setStepToolbarCommandData(StepRef stepRef, String commandName, String commandAlias,
            String commandTooltip) throws Exception {
        checkParam(stepRef);

        Element step = (Element) getStep(stepRef);
        if (null != step) {

            ArrayList commandList = getStepToolbarCommandList(stepRef);
            // Nothing is written when the command list comes back null.
            if (null != commandList) {

                // search for existing command match
                Node command = null;
                boolean found = false;
                int size = commandList.size();
                for (int i = 0; i < size; i++) {
                    command = (Node) commandList.get(i);
                    String name = XMLNodeUtil.getChildNodeText(command, ELEM_NAME);
                    // Command names match ignoring case.
                    if (name.equalsIgnoreCase(commandName)) {
                        found = true;
                        break;
                    }
                }

                if (found && null != command) {

                    // update existing command
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(command, ELEM_ALIAS), commandAlias);

                    if (null != commandTooltip && commandTooltip.length() > 0) {
                        Node tooltip = XMLNodeUtil.getChildNode(command, ELEM_TOOLTIP);
                        if (null == tooltip) {
                            doc.createChildElement((Element) command, ELEM_TOOLTIP, commandTooltip);
                        } else {
                            XMLNodeUtil.setNodeText(tooltip, commandTooltip);
                        }
                    }
                } else {
                    // create new command

                    Node toolbar = XMLNodeUtil.getChildNode(step, ELEM_TOOLBAR);
                    // toolbar is created on first use, so a command can be added to a step that
                    // has none.
                    if (null == toolbar) {
                        toolbar = doc.createChildElement(step, ELEM_TOOLBAR);
                    }
                    Element command1 = doc.createChildElement((Element) toolbar, ELEM_COMMAND);
                    doc.createChildElement(command1, ELEM_NAME, commandName);
                    doc.createChildElement(command1, ELEM_ALIAS, commandAlias);
                    if (null != commandTooltip && commandTooltip.length() > 0) {
                        doc.createChildElement(command1, ELEM_TOOLTIP, commandTooltip);
                    }
                }
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    /**
     * Remove a command element in the toolbar specified for the step.
     * 
     * @param stepRef step reference
     * @param commandName name of the command to be removed
     * @exception Exception if failure setting toolbar information.
     */
    public void removeStepToolbarCommand(StepRef stepRef, String commandName) throws Exception {

        // search for existing command match
        ArrayList commandList = getStepToolbarCommandList(stepRef);
        if (null != commandList) {
            Node command = null;
            int size = commandList.size();
            for (int i = 0; i < size; i++) {
                command = (Node) commandList.get(i);
                String name = XMLNodeUtil.getChildNodeText(command, ELEM_NAME);
                // Removes only the first command whose name matches ignoring case.
                if (name.equalsIgnoreCase(commandName)) {
                    // remove command by name
                    Node parent = command.getParentNode();
                    parent.removeChild(command);
                    break;
                }
            }
        }
    }

    /**
     * Remove the toolbar node in the step.
     * 
     * @param stepRef step reference
     * @exception Exception if failure setting toolbar information.
     */
    public void removeStepToolbar(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        Node toolbar = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {
            toolbar = WcmXPathUtil.getNode(step, "wcm:" + ELEM_TOOLBAR, createNamespace());
            if (null != toolbar) {
                step.removeChild(toolbar);
            }
        }
    }

    /**
     * Get the toolbar location for display in the wcm client.
     * 
     * @param stepRef
     * @return String location name of the toolbar
     * @throws Exception
     */
    public String getStepToolbarLocation(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        String location = null;
        Element step = (Element) getStep(stepRef);
        if (null != step) {
            Node locationNode = XMLNodeUtil.getSelectNode(step, ELEM_TOOLBAR + "/"
                    + "location");
            if (null != locationNode) {
                location = XMLNodeUtil.getNodeText(locationNode);
            }
        }
        return location;
    }

    /**
     * Update the toolbar location when displayed in the wcm client.
     * 
     * @param stepRef
     * @param location String location description for the toolbar
     * @throws Exception
     */
    public void setStepToolbarLocation(StepRef stepRef, String location) throws Exception {
        checkParam(stepRef);

        Element step = (Element) getStep(stepRef);
        if (null != step) {
            // toolbar is created if needed, so a location can be set before any command exists.
            Node toolbar = XMLNodeUtil.getChildNode(step, ELEM_TOOLBAR);
            if (null == toolbar) {
                toolbar = doc.createChildElement(step, ELEM_TOOLBAR);
            }
            Node locationNode = XMLNodeUtil.getChildNode(toolbar, "location");
            if (null == locationNode) {
                doc.createChildElement((Element) toolbar, "location", location);
            } else {
                XMLNodeUtil.setNodeText(locationNode, location);
            }
        }
    }

    /**
     * Get the entry template information for the specified step.
     * 
     * @param stepRef step reference
     * @return elementNode containing the entry template information.
     * @exception Exception if failure getting information (ie. step does not exist)
     */
    public Node getStepEntryTemplate(StepRef stepRef) throws Exception {

        if (null == doc)
            return null;

        checkParam(stepRef);

        Node entryTemplate = null;
        // Entry templates live on the shared object, not on the step, so every step sharing the
        // index sees the same template.
        if (getObject(stepRef) == null)
            return null;

        entryTemplate = XMLNodeUtil.getChildNode(getObject(stepRef), ELEM_ENTRYTEMPLATE);

        return entryTemplate;
    }

    /**
     * Get the entry template data for the specified step.
     * 
     * @param stepRef step reference
     * @return ObjectRef containing references to the entry template document.
     * @exception Exception if failure getting information (ie. step does not exist)
     */
    public ObjectRef getStepEntryTemplateData(StepRef stepRef) throws Exception {

        if (null == doc)
            return null;

        checkParam(stepRef);

        ObjectRef objectInfo = null;
        Node entryTemplate = getStepEntryTemplate(stepRef);
        if (null != entryTemplate) {

            objectInfo = new ObjectRef();
            objectInfo.objectStoreName = XMLNodeUtil.getChildNodeText(XMLNodeUtil.getChildNode(entryTemplate,
                    "objectstore"), ELEM_NAME);
            objectInfo.objectId = XMLNodeUtil.getChildNodeText(entryTemplate, "id");
            objectInfo.versionId = XMLNodeUtil.getChildNodeText(entryTemplate, "verserid");
            objectInfo.objectLabel = XMLNodeUtil.getChildNodeText(entryTemplate, ELEM_NAME);
            objectInfo.objectType = ELEM_DOCUMENT;
        }
        return objectInfo;
    }

    /**
     * Update the entry template data for the specified step.
     * 
     * @param stepRef step reference
     * @param objectStoreName object store name of the entry template
     * @param objectId document id for the entry template
     * @param versionId document version id for the entry template
     * @param objectLabel user friendly name for the entry template
     * @exception Exception if failure getting information (ie. the step does not
     *            exist)
     */
    public void setStepEntryTemplateData(StepRef stepRef, String objectStoreName, String objectId, String versionId,
            String objectLabel) throws Exception {
        checkParam(stepRef);
        checkParam(objectStoreName);
        checkParam(versionId);
        checkParam(objectId);

        Node step = getStep(stepRef);
        // getObject with create set allocates a shared object policy and the step's index
        // reference on first use. Edits below reach every step sharing that index.
        if (null != step) {
            // find the scenario map
            Node objectpolicy = getObject(step, true);

            Node entryTemplate = XMLNodeUtil.getChildNode(objectpolicy, ELEM_ENTRYTEMPLATE);
            if (null == entryTemplate) {
                // create with child element data
                Element eNode = doc.createChildElement((Element) objectpolicy, ELEM_ENTRYTEMPLATE);
                doc.createChildElement(eNode, "id", objectId);
                doc.createChildElement(eNode, "verserid", versionId);
                doc.createChildElement(eNode, ELEM_NAME, objectLabel);
                // entrytemplate/objectstore
                Element osName = doc.createChildElement(eNode, "objectstore");
                // entrytemplate/objectstore/name
                doc.createChildElement(osName, ELEM_NAME, objectStoreName);

            } else {

                // entry template data
                // id
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryTemplate, "id"), objectId);
                // verserid
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryTemplate, "verserid"), versionId);
                // name
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryTemplate, ELEM_NAME), objectLabel);

                // objectstore child
                XMLNodeUtil.setNodeText(XMLNodeUtil.getSelectNode(entryTemplate, "objectstore/"
                        + ELEM_NAME), objectStoreName);
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    /**
     * Remove the objectPolicy mapped to the step.
     * 
     * @param stepRef step reference
     * @exception Exception if failure removing entry map
     */
    public void removeObjectMap(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        // The step's own objectpolicy holds only the index that names the shared policy; that
        // index drives both removals below.
        Node step = getStepObjectPolicy(stepRef);
        if (null != step) {

            // find the scenario map from object
            String map = XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(step, "index"));

            // find all steps referencing the map and remove them
            NodeList refList = getStepObjectPolicies(map);
            // Every step that references the index loses its objectpolicy, including steps other
            // than stepRef. The shared policy they point to is removed next.
            for (int i = 0; i < refList.getLength(); i++) {
                Node step1 = refList.item(i);
                Node parent = step1.getParentNode();
                parent.removeChild(step1);
            }

            // remove object policy
            Node object = getObjectPolicy(map);
            // The shared entry under objectpolicies goes last, taking its object, entry template
            // and entry maps with it.
            Node parent1 = object.getParentNode();
            parent1.removeChild(object);
        }
    }

    /**
     * Remove the entry maps for the specified step.
     * 
     * @param stepRef step reference
     * @exception Exception if failure setting information.
     */
    public void removeStepEntryMaps(StepRef stepRef) throws Exception {
        checkParam(stepRef);

        Node objectpolicy = getObject(stepRef);
        // The entry maps belong to the shared object, so every step with the same index loses
        // them.
        if (null != objectpolicy) {

            // find the entrymaps node in the object
            Node entrymaps = XMLNodeUtil.getChildNode(objectpolicy, ELEM_ENTRYMAPS);
            if (null != entrymaps) {
                objectpolicy.removeChild(entrymaps);
            }
        }
    }

    /**
     * Get the entry maps list for the specified step.
     * 
     * @param stepRef step reference
     * @return nodelist containing references to the entrymaps.
     * @exception Exception if failure getting information
     */
    public NodeList getStepEntryMaps(StepRef stepRef) throws Exception {

        if (null == doc)
            return null;

        checkParam(stepRef);

        NodeList entrymaps = null;
        Node objectpolicy = getObject(stepRef);
        if (null != objectpolicy) {
            entrymaps = WcmXPathUtil.getNodeList(objectpolicy, "wcm:" + ELEM_ENTRYMAPS + "/wcm:"
                    + ELEM_ENTRYMAP, createNamespace());
        }
        return entrymaps;
    }

    /**
     * Get the entry maps list for the specified step.
     * 
     * @param stepRef step reference
     * @return arraylist containing references to the entrymaps.
     * @exception Exception if failure getting information
     */
    public ArrayList getStepEntryMapList(StepRef stepRef) throws Exception {

        if (null == doc)
            return null;

        checkParam(stepRef);

        ArrayList entrymapList = null;
        Node objectPolicy = getObject(stepRef);
        if (null != objectPolicy) {
            entrymapList = XMLNodeUtil.getSelectNodeList(objectPolicy, ELEM_ENTRYMAPS + "/" + ELEM_ENTRYMAP);
        }
        return entrymapList;
    }

    /**
     * Get the field node for the specified step entry map.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name of the field
     * @return Node containing the field information
     * @exception Exception if failure getting information (ie. the step is an
     *            invalid reference)
     */
    public Node getStepEntryMapField(StepRef stepRef, String fieldName) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        Node field = null;
        Node objectPolicy = getObject(stepRef);
        if (null != objectPolicy) {
            // Field entry maps are matched by symname, case-sensitive. Null is returned when the
            // step has no object.
            field = WcmXPathUtil.getNode(objectPolicy, "wcm:" + ELEM_ENTRYMAPS + "/wcm:" + ELEM_ENTRYMAP
                    + "/wcm:" + ELEM_FIELD + "[wcm:" + ELEM_SYMNAME + "='" + fieldName + "']", createNamespace());
        }
        return field;
    }

    /**
     * Get the property reference from the specified step entry map.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name of the field
     * @return PropertyRef for the field
     * @exception Exception if failure getting information (ie. the field is an
     *            invalid reference)
     */
    public PropertyRef getStepEntryMapPropertyDataFromField(StepRef stepRef, String fieldName) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        PropertyRef property = null;
        Node field = getStepEntryMapField(stepRef, fieldName);
        if (null != field) {
            property = getStepEntryMapPropertyDataFromField(field.getParentNode());
        }
        return property;
    }

    /**
     * Get the property reference from the specified step entry map.
     * 
     * @param field entry map node
     * @return PropertyRef for the entry map
     * @exception Exception if failure getting information (ie. the field is an
     *            invalid reference)
     */
    public PropertyRef getStepEntryMapPropertyDataFromField(Node field) throws Exception {
        checkParam(field);

        PropertyRef property = null;
        Node infoNode = XMLNodeUtil.getSelectNode(field, ELEM_PROPERTY + "/" + ELEM_SYMNAME);
        if (null != infoNode) {
            property = new PropertyRef();
            property.propertySymName = XMLNodeUtil.getNodeText(infoNode);
            // propertyName is set to the symbolic name; the property's name child is not read.
            property.propertyName = property.propertySymName;
            property.propertyType = XMLNodeUtil.getNodeText(XMLNodeUtil.getSelectNode(field, ELEM_PROPERTY + "/"
                    + ELEM_DATATYPE));
            // direction is read from the entrymap, beside the property.
            property.propertyMode = XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(field, ELEM_DIRECTION));
        }

        return property;
    }

    /**
     * Update the field information for a step entry map.
     * 
     * @param stepRef step reference
     * @param field field reference information
     * @exception Exception if failure getting information
     */
    public void setStepEntryMapFieldData(StepRef stepRef, FieldRef field, String direction) throws Exception {
        checkParam(stepRef);
        checkParam(field);

        setStepEntryMapFieldData(stepRef, field.symName, field.dispName, field.dataType, field.isMultiValue, direction);
    }

    /**
     * Update the field information for a step entry map.
     * 
     * @param stepRef step reference
     * @param symName symbolic name for the field
     * @param dispName display name for the field
     * @param dataType type of the field
     * @param isMultiValue multi value field
     * @exception Exception if failure getting information
     */
    public void setStepEntryMapFieldData(StepRef stepRef, String symName, String dispName, String dataType,
            boolean isMultiValue, String direction) throws Exception {
        checkParam(stepRef);
        checkParam(symName);
        checkParam(dispName);

        Node step = getStep(stepRef);
        if (null != step) {
            // The lookup below passes nameSpace, so createNamespace runs first.
            createNamespace();

            // set is multivalue flag - defaults to false
            String strIsMultiValue = "0";
            if (isMultiValue) {
                strIsMultiValue = "1";
            }

            // find parent properties
            Node objectPolicy = getObject(step, true);
            // create entry maps
            Node entryMaps = XMLNodeUtil.getChildNode(objectPolicy, ELEM_ENTRYMAPS);
            if (null == entryMaps) {
                entryMaps = doc.createChildElement((Element) objectPolicy, ELEM_ENTRYMAPS);
            }

            // find an existing field in the entryMap
            Element entryMap = (Element) WcmXPathUtil.getNode(entryMaps, "wcm:" + ELEM_ENTRYMAP + "/wcm:" + ELEM_FIELD
                    + "[wcm:" + ELEM_SYMNAME + "='" + symName + "']", nameSpace);
            // create if not already existing
            if (null == entryMap) {
                // entry map
                Element entry = doc.createChildElement((Element) entryMaps, ELEM_ENTRYMAP);
                // field
                Element field = doc.createChildElement(entry, ELEM_FIELD);

                doc.createChildElement(field, ELEM_SYMNAME, symName);
                doc.createChildElement(field, ELEM_NAME, dispName);
                if (dataType != null)
                    doc.createChildElement(field, ELEM_TYPE, dataType);
                doc.createChildElement(field, ELEM_ISMULTIVALUE, strIsMultiValue);
                if (direction != null)
                    doc.createChildElement(entry, ELEM_DIRECTION, direction);
            } else {
                // update existing entryMap; a type or direction the field was created without is added
                if (dataType != null && XMLNodeUtil.getChildNode(entryMap, ELEM_TYPE) == null)
                    doc.createChildElement(entryMap, ELEM_TYPE, dataType);
                else if (dataType != null)
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryMap, ELEM_TYPE), dataType);
                // The lookup selected the field, so entryMap is the field element and direction is
                // on its parent entrymap. dispName is written only on creation.
                XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryMap, ELEM_ISMULTIVALUE), strIsMultiValue);
                if (direction != null && XMLNodeUtil.getChildNode(entryMap.getParentNode(), ELEM_DIRECTION) == null)
                    doc.createChildElement((Element) entryMap.getParentNode(), ELEM_DIRECTION, direction);
                else if (direction != null)
                    XMLNodeUtil.setNodeText(
                            XMLNodeUtil.getChildNode((Element) entryMap.getParentNode(), ELEM_DIRECTION), direction);
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    /**
     * Update the entry map property data on the specified field.
     * 
     * @param stepRef step reference
     * @param fieldName symbolic name of the field containing the mapping
     * @param propName name of the property
     * @param dataType data type of the property
     * @exception Exception if failure getting information (ie. field does not exist)
     */
    public void setStepEntryMapPropertyDataForField(StepRef stepRef, String fieldName, String propName,
            String propDispName, String dataType, String direction) throws Exception {
        checkParam(stepRef);
        checkParam(fieldName);

        // search for an existing parameter
        Node field = getStepEntryMapField(stepRef, fieldName);

        // get parent node
        if (null != field) {
            createNamespace();
            Node parentNode = field.getParentNode();
            // A null or empty propName removes the property and the direction but keeps the field.
            // A missing field throws WcmException "server.WorkflowPolicy.NoField".
            if (propName != null && propName.length() != 0) {
                // search for associated parameter
                Node property = XMLNodeUtil.getChildNode(parentNode, ELEM_PROPERTY);
                if (null == property) {
                    // create with child element data
                    Element child = doc.createChildElement((Element) parentNode, ELEM_PROPERTY);
                    doc.createChildElement(child, ELEM_SYMNAME, propName);
                    // The display name is written only when non-null.
                    if (propDispName != null)
                        doc.createChildElement(child, ELEM_NAME, propDispName);
                    if (dataType != null)
                        doc.createChildElement(child, ELEM_DATATYPE, dataType);
                    // a direction already set with the field is updated, not added a second time
                    if (direction != null && XMLNodeUtil.getChildNode(parentNode, ELEM_DIRECTION) != null)
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(parentNode, ELEM_DIRECTION), direction);
                    else if (direction != null)
                        doc.createChildElement((Element) parentNode, ELEM_DIRECTION, direction);
                } else {
                    // update existing document
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(property, ELEM_SYMNAME), propName);
                    if (propDispName != null)
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(property, ELEM_NAME), propDispName);
                    if (dataType != null)
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(property, ELEM_DATATYPE), dataType);
                    if (direction != null)
                        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(parentNode, ELEM_DIRECTION), direction);
                }
            } else {
                // remove property elements
                Node property = XMLNodeUtil.getChildNode(parentNode, ELEM_PROPERTY);
                if (null != property) {
                    parentNode.removeChild(property);
                }
                Node direct = XMLNodeUtil.getChildNode(parentNode, ELEM_DIRECTION);
                if (null != direct) {
                    parentNode.removeChild(direct);
                }
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoField", "Invalid field {0}", fieldName);
        }
    }

    /**
     * Update the property settings for a step entry map.
     * 
     * @param stepRef step reference
     * @param propMapName name of the property
     * @param dataType data type of the property
     * @exception Exception if failure getting information
     */
    public void setStepEntryMapPropertyData(StepRef stepRef, String propMapName, String dataType, String direction)
            throws Exception {
        checkParam(stepRef);
        checkParam(propMapName);

        Node step = getStep(stepRef);
        if (null != step) {
            // find parent properties
            Node objectP = getObject(step, true);
            // Property mappings share the entrymaps container with field mappings, and each gets
            // its own entrymap. They are matched by property symname.
            Node properties = XMLNodeUtil.getChildNode(objectP, ELEM_ENTRYMAPS);
            if (null == properties) {
                properties = doc.createChildElement((Element) objectP, ELEM_ENTRYMAPS);
            }

            // find an existing property in the properties list
            Element property = (Element) WcmXPathUtil.getNode(properties, "wcm:" + ELEM_ENTRYMAP + "/wcm:"
                    + ELEM_PROPERTY + "[wcm:" + ELEM_SYMNAME + "='" + propMapName + "']", createNamespace());
            // create if not already existing
            if (null == property) {
                // entry map
                Element entry = doc.createChildElement((Element) properties, ELEM_ENTRYMAP);
                // property
                Element mapping = doc.createChildElement(entry, ELEM_PROPERTY);

                // property - entry map
                doc.createChildElement(mapping, ELEM_SYMNAME, propMapName);
                if (dataType != null)
                    doc.createChildElement(mapping, ELEM_DATATYPE, dataType);
                if (direction != null)
                    doc.createChildElement(entry, ELEM_DIRECTION, direction);
            } else {
                // update existing entryMap
                if (dataType != null)
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(property, ELEM_DATATYPE), dataType);
                if (direction != null)
                    XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode((Element) property.getParentNode(), ELEM_DIRECTION),
                            direction);
            }
        } else {
            throw new WcmException("server.WorkflowPolicy.NoStep", "Invalid step {0}", stepRef.getStepReference());
        }
    }

    // get workflow policy if it exists or create if does not exist
    protected Element getWorkflowPolicy() throws Exception {
        Element wfPolicy = null;
        // With no document yet, a new one is built whose root is the workflowpolicy element, so
        // setters can run before any document exists.
        if (null == doc) {
            Document wfDoc = WcmXMLUtil.getNewDocument();
            wfPolicy = wfDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", ELEM_WORKFLOWPOLICY);
            // createElementNS records the namespace on the element but adds no xmlns attribute to
            // the DOM. Setting it explicitly puts the default namespace declaration into the tree
            // itself.
            wfPolicy.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");
            wfDoc.appendChild(wfPolicy);
            doc = new WcmDocumentImpl(wfDoc);
        } else {
            // With a document present, its root element is returned as is. Its name is not checked
            // against workflowpolicy.
            wfPolicy = doc.getThis().getDocumentElement();
        }
        return wfPolicy;
    }

    // get step object policy
    public Node getStepObjectPolicy(StepRef stepRef) throws Exception {

        if (null == doc) {
            return null;
        }

        checkParam(stepRef);

        Node objectPolicy = null;
        Node step = getStep(stepRef);
        if (null != step) {
            // The result is the step's own reference element, holding the index, not the shared
            // policy.
            objectPolicy = XMLNodeUtil.getChildNode(step, ELEM_OBJECTPOLICY);
        }

        return objectPolicy;
    }

    // get index value
    public String getStepObjectPolicyIndex(StepRef stepRef) throws Exception {
        // Unlike the getters around it, a missing document is an error here.
        if (null == doc) {
            throw new WcmException("server.WorkflowPolicy.NoDocument", "No Policy information");
        }

        checkParam(stepRef);

        // "-1" is returned for an unknown step. It is below every index getObjectPolicyIndex hands
        // out.
        String index = "-1";
        Node step = getStep(stepRef);
        if (null != step) {
            Node indexNode = XMLNodeUtil.getSelectNode(step, ELEM_OBJECTPOLICY + "/" + ELEM_INDEX);
            index = XMLNodeUtil.getNodeText(indexNode);
        }

        return index;
    }

    // append the object policy to the step, or remove it when null
    public void setStepObjectPolicy(StepRef stepRef, Node objectPolicy) throws Exception {
        // Does nothing when there is no document.
        if (null != doc) {
            checkParam(stepRef);

            if (null == objectPolicy) {
                // remove object policy from step
                Node oPolicy = getStepObjectPolicy(stepRef);
                Node parent = oPolicy.getParentNode();
                parent.removeChild(oPolicy);
            } else {
                Node step = getStep(stepRef);
                // objectPolicy is appended without importNode, so it must already belong to this
                // document; DOM raises WRONG_DOCUMENT_ERR otherwise.
                step.appendChild(objectPolicy);
            }
        }
    }

    // get workflow object policy from documents (specified index value)
    public Node getObjectPolicy(String index) throws Exception {
        if (null == doc)
            return null;

        checkParam(index);

        Node object = null;
        ArrayList nodes = XMLNodeUtil.getSelectNodeList(doc.getThis().getDocumentElement(), ELEM_OBJECTPOLICIES + "/"
                + ELEM_OBJECTPOLICY);
        // Null when there are no policies or none has this index.
        if ((null != nodes) && (nodes.size() > 0)) {
            object = XMLNodeUtil.getChildNodeWithValue(nodes, ELEM_INDEX, index);
        }
        return object;
    }

    // get object associated with object policy
    public Node getObject(StepRef stepRef) throws Exception {
        if (null == doc)
            return null;

        checkParam(stepRef);

        Node object = null;
        Node step = getStep(stepRef);
        if (null != step) {
            // Read-only: null when the step has no objectpolicy/index, and nothing is created.
            Node index = XMLNodeUtil.getSelectNode(step, ELEM_OBJECTPOLICY + "/" + ELEM_INDEX);
            if (null != index) {
                String value = XMLNodeUtil.getNodeText(index);
                object = XMLNodeUtil.getChildNode(getObjectPolicy(value), ELEM_OBJECT);
            }
        }
        return object;
    }

    /**
     * Resolves the object under the shared objectpolicy whose index the step references. With
     * create false this only reads and may return null. With create true a missing object is
     * built, along with its policy and the step's index reference.
     */
    public Node getObject(Node step, boolean create) throws Exception {
        checkParam(step);

        Node object = null;
        String index = null;
        Node indexNode = XMLNodeUtil.getSelectNode(step, ELEM_OBJECTPOLICY + "/" + ELEM_INDEX);
        if (null != indexNode) {
            index = XMLNodeUtil.getNodeText(indexNode);
            object = XMLNodeUtil.getChildNode(getObjectPolicy(index), ELEM_OBJECT);
        }

        // No object was found and creation is allowed. A new objectpolicy holding only its index
        // child is cloned onto the step, and the object element is added afterwards to the entry
        // under objectpolicies alone. The order matters: the step's copy carries just the index,
        // while the one shared object holds the entry template and entry maps. Every step whose
        // objectpolicy has the same index reaches that same object.
        if ((null == object) && create) {
            // create the object policies container if missing
            Element obPolicies = doc.getElement(XPATH_OBJECTPOLICIES);
            // The objectpolicies container is created under the root element on first use, so the
            // new policy always has a parent.
            if (null == obPolicies) {
                obPolicies = doc.createChildElement(doc.getThis().getDocumentElement(),
                        ELEM_OBJECTPOLICIES);
            }

            // An index the step already names is reused as is, even if no policy with that index
            // exists yet. Otherwise the next free value is taken from getObjectPolicyIndex.
            if (null == index) {
                index = getObjectPolicyIndex();
            }

            // create object policy
            Element objectPolicy = doc.createChildElement(obPolicies, ELEM_OBJECTPOLICY);
            // set index value
            doc.createChildElement(objectPolicy, ELEM_INDEX, index);
            // append reference index to the step
            step.appendChild(objectPolicy.cloneNode(true));

            // create object
            object = doc.createChildElement(objectPolicy, ELEM_OBJECT);
        }

        return object;
    }

    // generate a unique index value for the policy object
    private String getObjectPolicyIndex() throws Exception {
        // The search starts below every valid index, so with no policies present the result is
        // "0". With indexes 0, 2 and 5 present, the loop ends at 5 and the method returns "6".
        // Gaps left by removed policies are never filled.
        int value = -1;
        NodeList indexValues = WcmXPathUtil.getNodeList(doc.getThis().getDocumentElement(), XPATH_OBJECTPOLICIES + "/wcm:" + ELEM_OBJECTPOLICY
                + "/wcm:" + ELEM_INDEX + "/text()", createNamespace());
        for (int i = 0; i < indexValues.getLength(); i++) {
            // Integer.parseInt throws NumberFormatException on any index text that is not a plain
            // integer, so every stored index must be numeric for a new one to be handed out.
            int index = Integer.parseInt(indexValues.item(i).getNodeValue());
            if (index > value) {
                value = index;
            }
        }

        value++;
        return String.valueOf(value);
    }

    // get the step object policies referencing the index
    private NodeList getStepObjectPolicies(String index) throws Exception {
        if (null == doc)
            return null;

        checkParam(index);

        NodeList references = null;
        Node workflow = getWorkflow();
        if (null != workflow) {
            // The index is placed in the predicate without quotes, so the index element and the
            // argument are compared as numbers rather than as strings. Returns null when there is
            // no workflow element.
            references = WcmXPathUtil.getNodeList(workflow, "wcm:" + ELEM_MAPS + "/wcm:" + ELEM_MAP
                    + "/wcm:" + ELEM_STEPS + "/wcm:" + ELEM_STEP + "/wcm:" + ELEM_OBJECTPOLICY + "["
                    + "wcm:" + ELEM_INDEX + " = " + index + "]", createNamespace());
        }

        return references;
    }

    // get the step object policies sharing the step's object policy
    public NodeList getStepObjectPolicies(StepRef stepRef) throws Exception {
        if (null == doc)
            return null;

        checkParam(stepRef);

        NodeList references = null;
        Node objectPolicy = getStepObjectPolicy(stepRef);
        if (null != objectPolicy) {
            // The result includes the reference held by stepRef's own step.
            references = getStepObjectPolicies(XMLNodeUtil.getNodeText(XMLNodeUtil.getChildNode(objectPolicy, ELEM_INDEX)));
        }

        return references;
    }

    //*****************************************************************************
    //  FORM ATTACHMENT SUPPORT START
    //*****************************************************************************

    /**
     * Removes all attachment commands from the specified attachment.
     * 
     * @param stepRef The step reference for the attachment to be configured.
     * @param attachmentName The name of the attachment to be configured.
     */
    public void removeStepAttachmentCommands(StepRef stepRef, String attachmentName) throws Exception {

        // stepRef itself must be non-null; only its sheet name and step id are checked.
        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);
        checkParam(attachmentName);

        // getStepAttachment() checks the input
        Node attachment = getStepAttachment(stepRef, attachmentName);
        if (attachment != null) {
            // remove commands node
            Node commandsNode = XMLNodeUtil.getChildNode(attachment, ELEM_COMMANDS);
            // The whole commands element goes, with every command in it.
            if (commandsNode != null) {
                attachment.removeChild(commandsNode);
            }
        }
    }

    /**
     * Removes the attachment element for the specified attachment.
     * 
     * @param stepRef The step reference for the form to be configured.
     * @param attachmentName The name of the attachment to be configured.
     */
    public void removeStepAttachment(StepRef stepRef, String attachmentName) throws Exception {

        ArrayList attachList = getStepAttachmentList(stepRef);
        if (null != attachList) {
            Node attach = null;
            int size = attachList.size();
            for (int i = 0; i < size; i++) {
                attach = (Node) attachList.get(i);
                String name = XMLNodeUtil.getChildNodeText(attach, ELEM_NAME);
                // Removes only the first attachment whose name matches ignoring case.
                if (name.equalsIgnoreCase(attachmentName)) {
                    // remove attachment by name
                    Node parent = attach.getParentNode();
                    parent.removeChild(attach);
                    break;
                }
            }
        }
    }

    /**
     * Set the step attachment data. If the attachment doesn't exist it is created.
     * 
     * @param stepRef The step reference for the form to be configured.
     * @param attachmentName The name of the attachment to be configured.
     * @param attachmentIsArray Indicates whether the attachment is an array or not.
     * @param attachmentAlias The alias (display name) of the attachment.
     * @param attachmentIsDisplayed Indicates whether the attachment is rendered or not.
     */
    public void setStepAttachmentData(StepRef stepRef, String attachmentName, boolean attachmentIsArray,
            String attachmentAlias, boolean attachmentIsDisplayed) throws Exception {

        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);
        checkParam(attachmentName);

        // find the step
        Element step = (Element) getStep(stepRef.sheetName, stepRef.stepName, stepRef.stepId);
        // An unknown step is ignored without error.
        if (step != null) {

            // create attachments node if required
            Element attachmentsNode = (Element) XMLNodeUtil.getChildNode(step, ELEM_ATTACHMENTS);
            // The attachments container is created before the lookup so a new attachment has a
            // parent.
            if (attachmentsNode == null) {
                attachmentsNode = doc.createChildElement(step, ELEM_ATTACHMENTS);
            }

            // get the attachment element
            Element attachment = (Element) getStepAttachment(stepRef, attachmentName);

            // Flags are stored as "true" or "false", unlike the "1" and "0" used for form map and
            // router flags. createDefaultCommandSettings compares against "true".
            String attachIsArray = (attachmentIsArray) ? "true" : "false";
            String attachIsDisplayed = (attachmentIsDisplayed) ? "true" : "false";
            if (attachment == null) {
                // add the attachment element
                Element attachmentNode = doc.createChildElement(attachmentsNode, ELEM_ATTACHMENT);

                doc.createChildElement(attachmentNode, ELEM_NAME, attachmentName);
                doc.createChildElement(attachmentNode, ELEM_ISARRAY, attachIsArray);
                doc.createChildElement(attachmentNode, ELEM_ALIAS, attachmentAlias);
                doc.createChildElement(attachmentNode, ELEM_ISDISPLAYED, attachIsDisplayed);

            } else {
                // update the attachment name
                Element node = (Element) XMLNodeUtil.getChildNode(attachment, ELEM_NAME);
                // For an existing attachment, only children already present are rewritten; a
                // missing child is not added.
                if (node != null) {
                    WcmXMLUtil.setElementText(node, attachmentName);
                }
                // update the attachment isarray
                node = (Element) XMLNodeUtil.getChildNode(attachment, ELEM_ISARRAY);
                if (node != null) {
                    WcmXMLUtil.setElementText(node, attachIsArray);
                }
                // update the attachment alias
                node = (Element) XMLNodeUtil.getChildNode(attachment, ELEM_ALIAS);
                if (node != null) {
                    WcmXMLUtil.setElementText(node, attachmentAlias);
                }
                // update the attachment isdisplayed
                node = (Element) XMLNodeUtil.getChildNode(attachment, ELEM_ISDISPLAYED);
                if (node != null) {
                    WcmXMLUtil.setElementText(node, attachIsDisplayed);
                }
            }
        }
    }

    /**
     * Sets the default command data for the specified attachment.
     * 
     * @param stepRef The step reference for the attachment to be configured.
     * @param attachmentRef Reference information for the attachment being configured.
     */
    public void createDefaultCommandSettings(StepRef stepRef, AttachmentRef attachmentRef) throws Exception {

        // set default command settings
        if (attachmentRef.attachmentIsArray.equals("true")) {
            // Array attachments also get AddNew and AddUncUrl. Each command is enabled with an
            // empty alias, so an existing command with the same name has its alias overwritten
            // with "".
            setStepAttachmentCommandData(
                    stepRef,
                    attachmentRef,
                    new CommandRef("AddNew", "", "true"));
            setStepAttachmentCommandData(
                    stepRef,
                    attachmentRef,
                    new CommandRef("AddUncUrl", "", "true"));
        }
        // These four are set for every attachment, array or not.
        setStepAttachmentCommandData(
                stepRef,
                attachmentRef,
                new CommandRef("Assign", "", "true"));
        setStepAttachmentCommandData(
                stepRef,
                attachmentRef,
                new CommandRef("AssignUncUrl", "", "true"));
        setStepAttachmentCommandData(
                stepRef,
                attachmentRef,
                new CommandRef("Unassign", "", "true"));
        setStepAttachmentCommandData(
                stepRef,
                attachmentRef,
                new CommandRef("GetInfo", "", "true"));
    }

    /**
     * Gets the attachment reference data defined for the specified step.
     * 
     * @param stepRef The step reference from which to get the attachment reference data.
     * @return The ArrayList of AttachmentRef objects configured for the step.
     */
    public ArrayList getStepAttachmentRefList(StepRef stepRef) throws Exception {

        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);

        // A missing document gives null, but a missing step or attachments element gives an empty
        // list.
        if (null == doc)
            return null;

        ArrayList attachRefList = new ArrayList();
        String attachmentName = null;
        String attachmentIsArray = null;
        String attachmentAlias = null;
        String attachmentIsDisplayed = null;

        // get the attachments node of the step
        Node attachNode;
        Node step = getStepAttachmentsNode(stepRef);
        if (null != step) {

            ArrayList attachNodes = XMLNodeUtil.getChildList(step, ELEM_ATTACHMENT);
            int i, size = attachNodes.size();
            for (i = 0; i < size; i++) {

                attachNode = (Node) attachNodes.get(i);
                attachmentName = XMLNodeUtil.getChildNodeText(attachNode, ELEM_NAME);
                attachmentAlias = XMLNodeUtil.getChildNodeText(attachNode, ELEM_ALIAS);
                // A missing alias is reported as "".
                if (attachmentAlias == null) {
                    attachmentAlias = "";
                }
                attachmentIsArray = XMLNodeUtil.getChildNodeText(attachNode, ELEM_ISARRAY);
                attachmentIsDisplayed = XMLNodeUtil.getChildNodeText(attachNode, ELEM_ISDISPLAYED);

                // Entry i matches the i-th attachment in document order.
                attachRefList.add(i,
                        new AttachmentRef(attachmentName, attachmentAlias, attachmentIsArray, attachmentIsDisplayed));
            }

        }
        return attachRefList;
    }

    /**
     * Gets the attachment data nodes defined for the specified step.
     * 
     * @param stepRef The step reference from which to get the attachment data.
     * @return The ArrayList of attachment nodes configured for the step.
     */
    public ArrayList getStepAttachmentList(StepRef stepRef) throws Exception {

        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);

        if (null == doc)
            return null;

        Node stepAttachments = getStepAttachmentsNode(stepRef);
        ArrayList attachList = null;
        // Null when the step is unknown or has no attachments element.
        if (null != stepAttachments) {
            attachList = XMLNodeUtil.getChildList(stepAttachments, ELEM_ATTACHMENT);
        }
        return attachList;
    }

    /**
     * Gets the attachments element for the specified step.
     * 
     * @param stepRef The step reference from which to get the attachments data.
     * @return The attachments node
     */
    public Node getStepAttachmentsNode(StepRef stepRef) throws Exception {

        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);

        if (null == doc)
            return null;

        Node attachments = null;
        // get the step
        Node step = getStep(stepRef);
        if (null != step) {
            // get the attachments node
            attachments = XMLNodeUtil.getChildNode(step, ELEM_ATTACHMENTS);
        }
        return attachments;
    }

    /**
     * Gets the attachment node for the specified attachment.
     * 
     * @param stepRef The step reference for the attachment.
     * @param attachmentName The name of the attachment to be configured.
     * @return The attachment node
     */
    public Node getStepAttachment(StepRef stepRef, String attachmentName) throws Exception {

        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);
        checkParam(attachmentName);

        Node step = getStep(stepRef);
        ArrayList attachmentList = XMLNodeUtil.getSelectNodeList(step, ELEM_ATTACHMENTS + "/"
                + ELEM_ATTACHMENT);
        // Matches the attachment's name child; the result is null when none matches.
        return XMLNodeUtil.getChildNodeWithValue(attachmentList, ELEM_NAME, attachmentName);
    }

    /**
     * Gets the attachment reference data defined in the step for the specified
     * attachment.
     * 
     * @param stepRef The step reference to get the attachment data.
     * @param attachmentName The name of the attachment for which data will be returned.
     * @return An AttachmentRef object for the named attachment configured for the form.
     */
    public AttachmentRef getStepAttachmentRef(StepRef stepRef, String attachmentName) throws Exception {

        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);
        checkParam(attachmentName);

        AttachmentRef attachRef = null;
        Node attachment = getStepAttachment(stepRef, attachmentName);
        if (null != attachment) {

            String attachmentIsArray = null;
            String attachmentAlias = null;
            String attachmentIsDisplayed = null;

            attachmentName = XMLNodeUtil.getChildNodeText(attachment, ELEM_NAME);
            attachmentAlias = XMLNodeUtil.getChildNodeText(attachment, ELEM_ALIAS);
            if (attachmentAlias == null) {
                attachmentAlias = "";
            }
            attachmentIsArray = XMLNodeUtil.getChildNodeText(attachment, ELEM_ISARRAY);
            attachmentIsDisplayed = XMLNodeUtil.getChildNodeText(attachment, ELEM_ISDISPLAYED);

            attachRef = new AttachmentRef(attachmentName, attachmentAlias, attachmentIsArray, attachmentIsDisplayed);
        } else {
            // An attachment that is not found yields an empty AttachmentRef, not null.
            attachRef = new AttachmentRef();
        }

        return attachRef;
    }

    /**
     * Get information about the object used as the entry template for the specified
     * attachment.
     * 
     * @param stepRef The step reference to get the attachment entry template data.
     * @param attachRef The reference to the attachment that has been configured.
     * @return An ObjectRef referencing the document used as the entry template.
     */
    public ObjectRef getStepAttachmentEntryTemplateData(StepRef stepRef, AttachmentRef attachRef) throws Exception {

        checkParam(stepRef.stepId);
        checkParam(stepRef.sheetName);
        checkParam(attachRef.attachmentName);

        if (null == doc)
            return null;

        Node attachment = getStepAttachment(stepRef, attachRef.attachmentName);
        Node entryTemplate = XMLNodeUtil.getChildNode(attachment, ELEM_ENTRYTEMPLATE);
        // Null means no entry template has been configured.
        if (entryTemplate == null) {
            // nothing configured
            return null;
        }

        String entryTemplateId = XMLNodeUtil.getChildNodeText(entryTemplate, "id");
        String entryTemplateVersionId = XMLNodeUtil.getChildNodeText(entryTemplate, "verserid");
        String entryTemplateLabel = XMLNodeUtil.getChildNodeText(entryTemplate, ELEM_NAME);
        String entryTemplateMajor = XMLNodeUtil.getChildNodeText(entryTemplate, "majorvernum");
        String entryTemplateMinor = XMLNodeUtil.getChildNodeText(entryTemplate, "minorvernum");

        Node objectStoreNode = XMLNodeUtil.getChildNode(entryTemplate, "objectstore");
        String objectStoreName = XMLNodeUtil.getChildNodeText(objectStoreNode, ELEM_NAME);

        // build ObjectRef and return value
        ObjectRef objectRef = new ObjectRef(objectStoreName, entryTemplateId, entryTemplateVersionId,
                entryTemplateLabel, null);
        // Version numbers travel as named values on the ObjectRef, under the same keys as their
        // element names.
        objectRef.setValue("majorvernum", entryTemplateMajor);
        objectRef.setValue("minorvernum", entryTemplateMinor);
        return objectRef;
    }

    /**
     * Configures the specified attachment with the entry template definition.
     * 
     * @param stepRef The step reference for the attachment to be configured.
     * @param attachmentName The name of the attachment to be configured.
     * @param objectRef The object reference containing the entry template definition.
     */
    public void setStepAttachmentEntryTemplateData(StepRef stepRef, String attachmentName, ObjectRef objectRef)
            throws Exception {

        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);
        checkParam(attachmentName);

        // create namespace for xpath use
        createNamespace();

        // get the attachment
        Node attachment = getStepAttachment(stepRef, attachmentName);
        Element entryTemplate = (Element) XMLNodeUtil.getChildNode(attachment, ELEM_ENTRYTEMPLATE);

        // There are three cases. An absent entrytemplate with a non-null objectRef is created. A
        // null objectRef removes any entrytemplate. Otherwise the existing one is rewritten.
        if (entryTemplate == null && objectRef != null) {
            // create the entry template element
            Element entryTemplateNode = doc.createChildElement((Element) attachment, ELEM_ENTRYTEMPLATE);

            doc.createChildElement(entryTemplateNode, "id", objectRef.objectId);
            doc.createChildElement(entryTemplateNode, "verserid", objectRef.versionId);
            doc.createChildElement(entryTemplateNode, ELEM_NAME, objectRef.objectLabel);
            // majorvernum and minorvernum come from the ObjectRef's named values, the keys
            // getStepAttachmentEntryTemplateData sets.
            doc.createChildElement(entryTemplateNode, "majorvernum", (String) objectRef.getValue(
                    "majorvernum"));
            doc.createChildElement(entryTemplateNode, "minorvernum", (String) objectRef.getValue(
                    "minorvernum"));

            Element objectStore = doc.createChildElement(entryTemplateNode, "objectstore");
            doc.createChildElement(objectStore, ELEM_NAME, objectRef.objectStoreName);

        } else if (objectRef == null) {
            // remove entry template element and all its children
            WcmXPathUtil.removeNode(attachment, "wcm:" + ELEM_ENTRYTEMPLATE, nameSpace);

        } else {
            // already configured - update all values
            Node node;
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryTemplate, "id"), objectRef.objectId);
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryTemplate, "verserid"), objectRef.versionId);
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryTemplate, ELEM_NAME), objectRef.objectLabel);
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryTemplate, "majorvernum"), (String) objectRef
                    .getValue("majorvernum"));
            XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(entryTemplate, "minorvernum"), (String) objectRef
                    .getValue("minorvernum"));
            node = XMLNodeUtil.getChildNode(entryTemplate, "objectstore");
            if (node != null) {
                node = XMLNodeUtil.getChildNode(node, ELEM_NAME);
                XMLNodeUtil.setNodeText(node, objectRef.objectStoreName);
            }
        }
    }

    /**
     * Set the command data for the specified command from the CommandRef. Overwrites
     * any existing data.
     * 
     * @param stepRef The step reference for the attachment to be configured.
     * @param attachRef A reference to the attachment being configured.
     * @param commandRef The command reference that specifies the command and it's data
     *        (name, alias, isdisplayed).
     */
    public void setStepAttachmentCommandData(StepRef stepRef, AttachmentRef attachRef, CommandRef commandRef)
            throws Exception {

        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);
        checkParam(attachRef.attachmentName);
        checkParam(commandRef.commandName);

        // get the attachment
        Node attachNode = getStepAttachment(stepRef, attachRef.attachmentName);
        // Read before any change, so commandList reflects the commands present on entry.
        Node commandsNode = XMLNodeUtil.getChildNode(attachNode, ELEM_COMMANDS);
        // get the commands
        ArrayList commandList = XMLNodeUtil.getSelectNodeList(attachNode, ELEM_COMMANDS + "/" + ELEM_COMMAND);

        // see if the command is to be enabled
        if (commandRef.commandSelected.equals("true")) {

            // create the commands element if there isn't one already
            if (commandsNode == null) {
                commandsNode = doc.createChildElement((Element) attachNode, ELEM_COMMANDS);
                // A commands element created just now has no children, so there is nothing to
                // match.
                commandList = null; // none to search
            }

            // get the command node that matches the command name
            Node commandNode = XMLNodeUtil.getChildNodeWithValue(commandList, ELEM_NAME, commandRef.commandName);
            if (commandNode == null) {
                // create the command element
                Element commandElement = doc.createChildElement((Element) commandsNode, ELEM_COMMAND);

                // Only name and alias are written, with no isdisplayed element.
                // getStepAttachmentCommandList reports a missing isdisplayed as "false".
                doc.createChildElement(commandElement, ELEM_NAME, commandRef.commandName);
                doc.createChildElement(commandElement, ELEM_ALIAS, commandRef.commandAlias);
            } else {
                // set the alias for the command
                XMLNodeUtil.setNodeText((Element) XMLNodeUtil.getChildNode(commandNode, ELEM_NAME),
                        commandRef.commandName);
                XMLNodeUtil.setNodeText((Element) XMLNodeUtil.getChildNode(commandNode, ELEM_ALIAS),
                        commandRef.commandAlias);
            }
        } else if (commandsNode != null) {
            // remove command
            Node commandNode = XMLNodeUtil.getChildNodeWithValue(commandList, ELEM_NAME, commandRef.commandName);
            // Not selected means removal: the named command is removed when present, and nothing
            // happens when there is no commands element.
            if (commandNode != null) {
                commandsNode.removeChild(commandNode);
            }
        }
    }

    /**
     * Get the commands defined for the specified attachment.
     * 
     * @param stepRef The step reference for the attachment to be configured.
     * @param attachmentName The name of the attachment to get the command list for.
     * @return The list of commands defined for the attachment.
     */
    public ArrayList getStepAttachmentCommandList(StepRef stepRef, String attachmentName) throws Exception {

        checkParam(stepRef.sheetName);
        checkParam(stepRef.stepId);
        checkParam(attachmentName);

        // get the attachment
        Element attachment = (Element) getStepAttachment(stepRef, attachmentName);

        // get command elements
        Element commands = (Element) XMLNodeUtil.getChildNode(attachment, ELEM_COMMANDS);
        ArrayList commandNodes = new ArrayList();
        // No commands element gives an empty list rather than null.
        if (commands != null) {
            commandNodes = XMLNodeUtil.getChildList(commands, ELEM_COMMAND);
        }

        ArrayList commandList = new ArrayList();
        String commandName = null;
        String commandAlias = null;
        String commandIsDisplayed = null;
        CommandRef command;
        Node commandNode;
        if (commandNodes != null) {
            int i, size = commandNodes.size();
            for (i = 0; i < size; i++) {

                commandNode = (Node) commandNodes.get(i);
                commandName = XMLNodeUtil.getChildNodeText(commandNode, ELEM_NAME);
                commandAlias = XMLNodeUtil.getChildNodeText(commandNode, ELEM_ALIAS);
                commandIsDisplayed = XMLNodeUtil.getChildNodeText(commandNode, ELEM_ISDISPLAYED);
                // A missing alias reads as "" and a missing isdisplayed as "false".
                if (commandAlias == null) {
                    commandAlias = "";
                }
                if (commandIsDisplayed == null) {
                    commandIsDisplayed = "false";
                }

                // create command reference and add to list
                command = new CommandRef(commandName, commandAlias, commandIsDisplayed);
                commandList.add(i, command);
            }
        } else {
            return commandList; // empty list
        }

        return commandList;
    }

    //*****************************************************************************
    //  FORM ATTACHMENT SUPPORT END 
    //*****************************************************************************

}
