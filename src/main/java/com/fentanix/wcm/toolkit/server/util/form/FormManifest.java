package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class of form framework used to store template, policies and form data.
 * FormManifest is a XML document.
 */
public class FormManifest
{
    
    /**
     * XML document
     */
    protected WcmDocumentImpl   doc = null;

	/**
	 * Namespace element, can be NULL.
	 */
	protected Element nameSpace = null;

    /**
     * Invalid chars in java.io.File
     */
    private static final String invalidChars = "/:*?\"<>\\|";

    /**
     * XML element names
     */

    protected static final String ELEM_FORMMANIFEST = "formmanifest";
    
    protected static final String ELEM_FORMTEMPLATE = "formtemplate";
    protected static final String ELEM_DOCUMENTPOLICY = "objectpolicy";
    protected static final String ELEM_WORKFLOWPOLICY = "workflowpolicy";
    protected static final String ELEM_FORMDATA = "refdata";
    protected static final String ELEM_WORKFLOW = "workflow";
    
    protected static final String ELEM_QUEUENAME = "queuename";
    protected static final String ELEM_WOBNUM = "wobnum";
    protected static final String ELEM_STEPNAME = "stepname";

    /**
     * Default constructor.
     */
    public FormManifest()
    {
    }
    
    /**
     * Constructor.
     * @param document wrap WcmDocumentImpl with given Document.
     */
    public FormManifest(org.w3c.dom.Document document)
    {
        // The document is wrapped without a null check; a null here leaves the manifest in a state
        // the null checks on doc do not catch.
        doc = new WcmDocumentImpl(document);
    }
    
    /**
     * Get XML document.
     * @return Document object or NULL if object is not loaded.
     * @throws Exception
     */
    public Document getDocumentElement() throws Exception
    {
        // Returns null until a document is loaded, wrapped, or created by one of the set methods.
        if ( doc == null ) return null;
        
        return doc.getThis();
    }
    
    /**
     * Load XML document from a stream.
     * @param stream The stream to load.
     * @throws Exception
     */
    public void doLoadFromStream(TransportInputStream stream) throws Exception
    {
        FormManifest.checkParam(stream);

        // Replaces any document already held; earlier edits are dropped.
        doc = new WcmDocumentImpl(WcmXMLUtil.getDocumentFromInputStream(stream));
    }

    /**
     * Get content of this object.
     * @return A TransportInputStream object. Or NULL if object is empty.
     * @param filename Optional; file name of stream.
     */
    public TransportInputStream getContents(String filename) throws Exception
    {
        if ( doc == null ) return null;
        
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        // The writer encodes as UTF-8, so the stream holds UTF-8 bytes.
        java.io.Writer  w = new java.io.BufferedWriter(new java.io.OutputStreamWriter(baos, "UTF-8"));
        WcmXMLUtil.writeXML(w, doc.getThis());
        
        // Closing flushes the buffered writer; reading baos before this could return a truncated
        // or empty document.
        w.close();
        java.io.ByteArrayInputStream  bais = new java.io.ByteArrayInputStream(baos.toByteArray());
        java.io.BufferedInputStream  bin = new java.io.BufferedInputStream(bais);
        TransportInputStream  tstream = new TransportInputStream(bin);
        // A null or empty name falls back to "_FormManifest.xml".
        if ( filename != null && filename.length() > 0 )
        	tstream.setFilename(filename);
        else
        	tstream.setFilename("_FormManifest.xml");
        
        return tstream;
    }

    /**
     * Create or get the root element of form manifest.
     * @return A Element object.
     * @throws Exception
     */
    protected Element getFormManifest() throws Exception
    {
    	// Creates the document on first use, so every set method creates a manifest when none is
    	// loaded; get methods check doc first and never create one.
    	Element  entity = null;
    	if ( doc == null )
    	{
    		org.w3c.dom.Document  newDoc = WcmXMLUtil.getNewDocument();
    		entity = newDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", ELEM_FORMMANIFEST);
        	// The default namespace is also set as a plain attribute so it is written out when the
        	// document is serialized.
        	entity.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");	//required attributes
        	newDoc.appendChild(entity);

            doc = new WcmDocumentImpl(newDoc);
    	} else
    	{
    		// With a loaded document, the root is used whatever its name; it is not checked to be
    		// formmanifest.
    		entity = doc.getThis().getDocumentElement();
    	}
    	
    	return entity;
    }

    /**
     * Set form template data; create a new node if it does not exist.
     * @param objStore Object store of form template.
     * @param id Guid of form template.
     * @param vsId Version guid of form template.
     * @param name Name of form template.
     * @param majVer Major version number of form template.
     * @param minVer Minor version number of form template.
     * @throws Exception
     */
    public void setFormTemplateData(String objStore, String id, String vsId, String name, String majVer, String minVer) throws Exception
    {
    	// Only the object store and version series id are required; id, name and version numbers
    	// may be null.
    	FormManifest.checkParam(objStore);
    	FormManifest.checkParam(vsId);
    	
    	Element manifest = getFormManifest();
    	if ( manifest != null )
    	{
			// Only the first formtemplate child is used, so a manifest holds one template
			// reference.
			Node template = XMLNodeUtil.getChildNode(manifest, ELEM_FORMTEMPLATE);
    		if ( template == null )	//create a new one
    		{
    			Element element = doc.createChildElement(manifest, ELEM_FORMTEMPLATE);
	    		doc.createChildElement(element, "id", id);
	    		doc.createChildElement(element, "verserid", vsId);
	    		doc.createChildElement(element, "name", name);
	    		// Version numbers are written only when given; the getters never read them back.
	    		if ( majVer != null ) doc.createChildElement(element, "majorvernum", majVer);
	    		if ( minVer != null ) doc.createChildElement(element, "minorvernum", minVer);
	    		
	    		Element objstore = doc.createChildElement(element, "objectstore");
	    		doc.createChildElement(objstore, "name", objStore);
	    		
    		} else	//modify data
    		{
    			// The update path only rewrites children that already exist; a missing id,
    			// verserid, name or objectstore/name is not added here, unlike the version numbers
    			// below.
    			Node child = XMLNodeUtil.getChildNode(template, "id");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, id);
    			child = XMLNodeUtil.getChildNode(template, "verserid");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, vsId);
    			child = XMLNodeUtil.getChildNode(template, "name");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, name);
    			child = XMLNodeUtil.getSelectNode(template, "objectstore/name");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, objStore);
    			
    			if ( majVer != null )
    			{
    				child = XMLNodeUtil.getChildNode(template, "majorvernum");
    				if ( child != null ) XMLNodeUtil.setNodeText(child, majVer);
    				else doc.createChildElement((Element) template, "majorvernum", majVer);
    			}
    			if ( minVer != null )
    			{
    				child = XMLNodeUtil.getChildNode(template, "minorvernum");
    				if ( child != null ) XMLNodeUtil.setNodeText(child, minVer);
    				else doc.createChildElement((Element) template, "minorvernum", minVer);
    			}
    		}
    	} else
    	{
    		throw new WcmException("server.FormManifest.NoObject", "Invalid object");
    	}
    }
    
    /**
     * Get form template data.
     * @return A ObjectRef object. Or NULL if template not found.
     * @throws Exception
     */
    public ObjectRef getFormTemplateData() throws Exception
    {
        // Returns null without creating a document, so reading never changes the manifest.
        if ( doc == null ) return null;
        
    	ObjectRef  objRef = null;
		Element  manifest = getFormManifest();
    	if ( manifest != null )
    	{
	        Node template = XMLNodeUtil.getChildNode(manifest, ELEM_FORMTEMPLATE);
	        if ( template != null )
	        {
				objRef = new ObjectRef();
				Node store = XMLNodeUtil.getChildNode(template, "objectstore");
				objRef.objectStoreName = XMLNodeUtil.getChildNodeText(store, "name");
				objRef.objectId = XMLNodeUtil.getChildNodeText(template, "id");
				objRef.versionId = XMLNodeUtil.getChildNodeText(template, "verserid");
				objRef.objectLabel = XMLNodeUtil.getChildNodeText(template, "name");
				// Always "document", even though the template is identified by id and version
				// series.
				objRef.objectType = "document";
	        }
    	}
    	
    	return objRef;
    }
    
    /**
     * Set form policy data; create a new node if it does not exist.
     * @param objStore Object store of policy.
     * @param id Guid of policy.
     * @param vsId Version guid of policy.
     * @param name Name of policy.
     * @param elemName Policy element name; eg. objectpolicy.
     * @param majVer Major version number of policy.
     * @param minVer Minor version number of policy.
     * @throws Exception
     */
    public void setFormPolicyData(String objStore, String id, String vsId, String name, String elemName, String majVer, String minVer) throws Exception
    {
    	FormManifest.checkParam(objStore);
    	FormManifest.checkParam(vsId);
    	
    	Element manifest = getFormManifest();
    	if ( manifest != null )
    	{
			// elemName is not checked; getFormPolicyData finds only objectpolicy or
			// workflowpolicy, so other names are written but never read back.
			Node policy = XMLNodeUtil.getChildNode(manifest, elemName);
    		if ( policy == null )	//create a new one
    		{
    			Element element = doc.createChildElement(manifest, elemName);
    			doc.createChildElement(element, "id", id);
    			doc.createChildElement(element, "verserid", vsId);
    			doc.createChildElement(element, "name", name);
        		if ( majVer != null ) doc.createChildElement(element, "majorvernum", majVer);
        		if ( minVer != null ) doc.createChildElement(element, "minorvernum", minVer);
        		
        		Element objstore = doc.createChildElement(element, "objectstore");
        		doc.createChildElement(objstore, "name", objStore);
	    		
    		} else	//modify data
    		{
    			Node child = XMLNodeUtil.getChildNode(policy, "id");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, id);
    			child = XMLNodeUtil.getChildNode(policy, "verserid");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, vsId);
    			child = XMLNodeUtil.getChildNode(policy, "name");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, name);
    			child = XMLNodeUtil.getSelectNode(policy, "objectstore/name");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, objStore);
    			
    			if ( majVer != null )
    			{
    				child = XMLNodeUtil.getChildNode(policy, "majorvernum");
    				if ( child != null ) XMLNodeUtil.setNodeText(child, majVer);
    				else doc.createChildElement((Element) policy, "majorvernum", majVer);
    			}
    			if ( minVer != null )
    			{
    				child = XMLNodeUtil.getChildNode(policy, "minorvernum");
    				if ( child != null ) XMLNodeUtil.setNodeText(child, minVer);
    				else doc.createChildElement((Element) policy, "minorvernum", minVer);
    			}
    		}
    	} else
    	{
    		throw new WcmException("server.FormManifest.NoObject", "Invalid object");
    	}
    }
    
    /**
     * Get form policy data.
     * @param type Should be {@link FormProperty#TYPE_DOCUMENT} or {@link FormProperty#TYPE_WORKFLOW}
     * @return A ObjectRef object. Or NULL if policy not found.
     * @throws Exception
     */
    public ObjectRef getFormPolicyData(String type) throws Exception
    {
    	// The type is validated before the doc check, so a null or empty type throws even when
    	// nothing is loaded.
    	FormManifest.checkParam(type);
        if ( doc == null ) return null;
        
    	ObjectRef  objRef = null;
		Element  manifest = getFormManifest();
    	if ( manifest != null )
    	{
            Node policy = null;
            // Case-insensitive match on "Workflow"; any other value, including an unknown one,
            // reads the objectpolicy element.
            if ( type.equalsIgnoreCase(FormProperty.TYPE_WORKFLOW) )
            	policy = XMLNodeUtil.getChildNode(manifest, ELEM_WORKFLOWPOLICY);
            else
            	policy = XMLNodeUtil.getChildNode(manifest, ELEM_DOCUMENTPOLICY);
            
            if ( policy != null )
            {
            	objRef = new ObjectRef();
    			Node store = XMLNodeUtil.getChildNode(policy, "objectstore");
    			objRef.objectStoreName = XMLNodeUtil.getChildNodeText(store, "name");
    			objRef.objectId = XMLNodeUtil.getChildNodeText(policy, "id");
    			objRef.versionId = XMLNodeUtil.getChildNodeText(policy, "verserid");
    			objRef.objectLabel = XMLNodeUtil.getChildNodeText(policy, "name");
    			objRef.objectType = "document";
            }
    	}
    	
    	return objRef;
    }
    
    /**
     * Set form data data; create a new node if it does not exist.
     * @param objStore Object store of form data.
     * @param id Guid of form data.
     * @param vsId Version guid of form data.
     * @param name Name of form data.
     * @param instType Instance type.
     * @param majVer Major version number of form data.
     * @param minVer Minor version number of form data.
     * @throws Exception
     */
    public void setFormDataData(String objStore, String id, String vsId, String name, String instType, String majVer, String minVer) throws Exception
    {
    	FormManifest.checkParam(objStore);
    	FormManifest.checkParam(vsId);
    	
    	Element manifest = getFormManifest();
    	if ( manifest != null )
    	{
			// Form data is stored under the refdata element.
			Node refData = XMLNodeUtil.getChildNode(manifest, ELEM_FORMDATA);
    		if ( refData == null )	//create a new one
    		{
    			Element element = doc.createChildElement(manifest, ELEM_FORMDATA);
    			doc.createChildElement(element, "id", id);
    			doc.createChildElement(element, "verserid", vsId);
    			doc.createChildElement(element, "name", name);
    			// instancetype is always written here, unlike the optional version numbers.
    			doc.createChildElement(element, "instancetype", instType);
        		if ( majVer != null ) doc.createChildElement(element, "majorvernum", majVer);
        		if ( minVer != null ) doc.createChildElement(element, "minorvernum", minVer);
        		
        		Element objstore = doc.createChildElement(element, "objectstore");
        		doc.createChildElement(objstore, "name", objStore);
	    		
    		} else	//modify data
    		{
    			Node child = XMLNodeUtil.getChildNode(refData, "id");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, id);
    			child = XMLNodeUtil.getChildNode(refData, "verserid");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, vsId);
    			child = XMLNodeUtil.getChildNode(refData, "name");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, name);
    			child = XMLNodeUtil.getChildNode(refData, "instancetype");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, instType);
    			child = XMLNodeUtil.getSelectNode(refData, "objectstore/name");
    			if ( child != null ) XMLNodeUtil.setNodeText(child, objStore);
    			
    			if ( majVer != null )
    			{
    				child = XMLNodeUtil.getChildNode(refData, "majorvernum");
    				if ( child != null ) XMLNodeUtil.setNodeText(child, majVer);
    				else doc.createChildElement((Element) refData, "majorvernum", majVer);
    			}
    			if ( minVer != null )
    			{
    				child = XMLNodeUtil.getChildNode(refData, "minorvernum");
    				if ( child != null ) XMLNodeUtil.setNodeText(child, minVer);
    				else doc.createChildElement((Element) refData, "minorvernum", minVer);
    			}
    		}
    	} else
    	{
    		throw new WcmException("server.FormManifest.NoObject", "Invalid object");
    	}
    }
    
    /**
     * Get form data data.
     * @return A ObjectRef object. Or NULL if data not found. The 'instanceType'
     * value of ObjectRef is the instance type of data.
     * @throws Exception
     */
    public ObjectRef getFormDataData() throws Exception
    {
        if ( doc == null ) return null;
        
    	ObjectRef  objRef = null;
		Element  manifest = getFormManifest();
    	if ( manifest != null )
    	{
            Node formData = XMLNodeUtil.getChildNode(manifest, ELEM_FORMDATA);
            if ( formData != null )
            {
            	objRef = new ObjectRef();
            	Node store = XMLNodeUtil.getChildNode(formData, "objectstore");
            	// A refdata element created by setFormDataInstType alone has no objectstore child,
            	// so it is checked here.
            	if ( store != null )
            		objRef.objectStoreName = XMLNodeUtil.getChildNodeText(store, "name");
    			objRef.objectId = XMLNodeUtil.getChildNodeText(formData, "id");
    			objRef.versionId = XMLNodeUtil.getChildNodeText(formData, "verserid");
    			objRef.objectLabel = XMLNodeUtil.getChildNodeText(formData, "name");
    			objRef.objectType = "document";
    			// The instance type comes back as the "instanceType" value, not as a field.
    			objRef.setValue("instanceType", XMLNodeUtil.getChildNodeText(formData, "instancetype"));
            }
    	}
    	
    	return objRef;
    }
    
    /**
     * Set form data instance type; create a new node if it does not exist.
     * @param instType Instance type.
     * @throws Exception
     */
    public void setFormDataInstType(String instType) throws Exception
    {
    	FormManifest.checkParam(instType);
    	
    	Element manifest = getFormManifest();
    	if ( manifest != null )
    	{
			Node refData = XMLNodeUtil.getChildNode(manifest, ELEM_FORMDATA);
    		// A refdata element created here holds only instancetype. If it exists first, a later
    		// setFormDataData takes its update path and never adds id, verserid, name or
    		// objectstore. Call setFormDataData first.
    		if ( refData == null )	//create a new one
    		{
    			Element element = doc.createChildElement(manifest, ELEM_FORMDATA);
    			doc.createChildElement(element, "instancetype", instType);
    		} else	//modify data
    		{
    			Node child = XMLNodeUtil.getChildNode(refData, "instancetype");
    			// An existing refdata element with no instancetype child is left unchanged.
    			if ( child != null ) XMLNodeUtil.setNodeText(child, instType);
    		}
    	} else
    	{
    		throw new WcmException("server.FormManifest.NoObject", "Invalid object");
    	}
    }
    
    /**
     * Set workflow data.
     * @param queue Queue name that launched workflow.
     * @param num Workflow business object number.
     * @param  stepDescript Step descriptor of workflow.
     * @throws Exception
     */
    public void setFormWorkflowData(String queue, String num, String stepDescript) throws Exception
    {
    	// Queue name and work object number are required; the step name may be null.
    	FormManifest.checkParam(queue);
    	FormManifest.checkParam(num);
    	
    	Element manifest = getFormManifest();
    	if ( manifest != null )
    	{
			Node workflow = XMLNodeUtil.getChildNode(manifest, ELEM_WORKFLOW);
    		if ( workflow == null )	//create a new one
    		{
    			Element element = doc.createChildElement(manifest, ELEM_WORKFLOW);
    			doc.createChildElement(element, ELEM_QUEUENAME, queue);
    			doc.createChildElement(element, ELEM_WOBNUM, num);
    			doc.createChildElement(element, ELEM_STEPNAME, stepDescript);
	    		
    		} else	//modify data
    		{
    			Node child = XMLNodeUtil.getChildNode(workflow, ELEM_QUEUENAME);
    			if ( child != null ) XMLNodeUtil.setNodeText(child, queue);
    			child = XMLNodeUtil.getChildNode(workflow, ELEM_WOBNUM);
    			if ( child != null ) XMLNodeUtil.setNodeText(child, num);
    			child = XMLNodeUtil.getChildNode(workflow, ELEM_STEPNAME);
    			if ( child != null ) XMLNodeUtil.setNodeText(child, stepDescript);
    		}
    	} else
    	{
    		throw new WcmException("server.FormManifest.NoObject", "Invalid object");
    	}
    }
    
    /**
     * Get workflow data.
     * @return A ObjectRef object. Or NULL if data not found. There are three property values in ObjectRef:
     * "queueName", "wobNum" and "stepName".
     * @throws Exception
     */
    public ObjectRef getWorkflowData() throws Exception
    {
        if ( doc == null ) return null;
        
    	ObjectRef  objRef = null;
		Element  manifest = getFormManifest();
    	if ( manifest != null )
    	{
            Node workflow = XMLNodeUtil.getChildNode(manifest, ELEM_WORKFLOW);
            if ( workflow != null )
            {
            	// The result carries no object type, only the three named values.
            	objRef = new ObjectRef();
            	String queueName = XMLNodeUtil.getChildNodeText(workflow, ELEM_QUEUENAME);
            	String wobNum = XMLNodeUtil.getChildNodeText(workflow, ELEM_WOBNUM);
            	String stepName = XMLNodeUtil.getChildNodeText(workflow, ELEM_STEPNAME);
            	objRef.setValue("queueName", queueName);
            	objRef.setValue("wobNum", wobNum);
            	objRef.setValue("stepName", stepName);
            }
    	}
    	
    	return objRef;
    }
    
    /**
     * Append form data content to the form manifest; used when form data stored as internal XML document.
     * @param  document Form data document which to be appended to form manifest.
     * @throws Exception
     */
    public void setFormDataContent(com.fentanix.wcm.api.Document document) throws Exception
    {
    	FormManifest.checkParam(document);
    	
    	Node manifest = getFormManifest();
    	if ( manifest != null )
    	{
    		// A document with no content appends nothing and raises no error.
    		TransportInputStream  stream = document.getContent();
    		if ( stream != null )
    		{
    	    	org.w3c.dom.Document  ddoc = WcmXMLUtil.getDocumentFromInputStream(stream);
    			Element element = ddoc.getDocumentElement();
    			// A node from another DOM document must be imported before it can be appended. The
    			// copy is deep. Each call appends another copy rather than replacing one already
    			// there.
    			Node refData = doc.getThis().importNode(element, true);	//append content to form manifest
    			manifest.appendChild(refData);
    		}
    		
    	} else
    	{
    		throw new WcmException("server.FormManifest.NoObject", "Invalid object");
    	}
    }
    
    /**
     * Append form data document to the form manifest; used when form data stored as internal XML document.
     * @param  document Form data document which to be set to form manifest.
     * @throws Exception
     */
    public void setFormDataDocument(org.w3c.dom.Document document) throws Exception
    {
    	FormManifest.checkParam(document);
    	
    	Node manifest = getFormManifest();
    	if ( manifest != null )
    	{
			Element element = document.getDocumentElement();
			// Same as setFormDataContent: deep import, then append; repeated calls add duplicates.
			Node formData = doc.getThis().importNode(element, true);	//set document to form manifest
			manifest.appendChild(formData);
    	} else
    	{
    		throw new WcmException("server.FormManifest.NoObject", "Invalid object");
    	}
    }
    
    /**
     * Get form data content; used when form data stored as internal XML document.
     * @return A XML document copy of the formData node in form manifest.
     * @throws Exception
     */
    public org.w3c.dom.Document getFormDataContent() throws Exception
    {
        if ( doc == null ) return null;
        
		org.w3c.dom.Document  dcopy = null;
		Element  manifest = getFormManifest();
    	if ( manifest != null )
    	{
            // This looks up a child named formData, not refdata, so it finds only appended content
            // whose root element has that name.
            Node refData = XMLNodeUtil.getChildNode(manifest, "formData");
        	if ( refData != null )
        	{
                dcopy = WcmXMLUtil.getNewDocument();
                Node   copy = dcopy.importNode(refData, true);
                dcopy.appendChild(copy);
        	}
    	}
    	
    	return dcopy;
    }

    /**
     * Write to a file.
     * @param filePath Full path name of a file.
     * @throws Exception
     */
    public void writeToFile(String filePath) throws Exception
    {
    	FormManifest.checkParam(filePath);
    	
    	java.io.File  file = new java.io.File(filePath);
    	String xml = WcmXMLUtil.saveToString(doc.getThis());
    	// An existing file at this path is overwritten.
    	java.io.FileOutputStream	fos = new java.io.FileOutputStream(file);
    	try
    	{
    		// Written as UTF-8 bytes regardless of the platform default encoding.
    		fos.write(xml.getBytes("UTF-8"));
    		fos.flush();
    	} finally
    	{
    		fos.close();
    	}
    }
    
    /**
     * Replace a value of a XML element node.
     * @param elName Element name; utility like "/ABCD/EFGH" can be used.
     * @param element Value which will be used to replace the old value.
     * @return false if specified element is not found.
     */
    protected boolean replaceValue(String elName, String element) throws Exception
    {
    	// Throws WcmException when no document is loaded.
    	FormManifest.checkParam(doc);
    	
    	Element n = doc.getElement(elName);
    	if ( n != null )
    	{
    		WcmXMLUtil.setElementText(n, element);
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Check parameter; throws WcmException if invalid.
     * @param param
     * @return true
     * @throws Exception
     */
    protected static boolean checkParam(Object param) throws Exception
    {
    	if ( param == null )
    		throw new WcmException("server.FormManifest.InvalidParameter", "Invalid parameter.");
    	
    	// Only String arguments are also checked for emptiness; other types pass once they are
    	// non-null.
    	if ( param.getClass().getName().equalsIgnoreCase("java.lang.String") )
    	{
    		String str = (String)param;
    		if ( str == null || str.length() == 0 ) throw new WcmException("server.FormManifest.InvalidParameter", "Invalid parameter.");
    	}
    	
    	return true;
    }
    
    /**
     * Check whether any invalid chars in file name.
     * @param filename
     * @exception Throws WcmException if find any invalid chars in filename.
     */
    protected void checkInvalidChars(String filename) throws Exception
    {
    	// These characters are rejected by common file systems. Both slashes are in the list, so
    	// the argument must be a bare file name, not a path.
    	char[] chars = invalidChars.toCharArray();
    	for ( int i=0, len=chars.length; i<len; i++ )
    	{
    		for ( int j=0; j<filename.length(); j++ )
    		{
    			if ( filename.charAt(j) == chars[i] )
    				throw new WcmException("server.FormManifest.InvalidChars", "A filename[{0}] can not contains any of following characters\n \\/:*?\"<>|", filename);
    		}
    	}
    }
    
	/**
	 * Create the namespace element with default value.
	 * @return An Element used to store namespaces defined by you for namespace prefixes used in FormManifest.
	 */
	public Element createNamespace()
	{
		if ( nameSpace == null )
		{
			// The element is created by the manifest document but not inserted into it. It is
			// built once and reused, and it needs a loaded or created document.
			nameSpace = doc.getThis().createElement("ns");
			// Binds the wcm prefix to the same namespace as the manifest root.
			nameSpace.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
		}
		
        return nameSpace;
	}
	
	/**
	 * Get XML component of this class and place the XML string in a StringBuffer.
	 * @param xml The StringBuffer which stores the result.
	 * @throws Exception If buffer is NULL.
	 */
	public void toXML(StringBuffer xml) throws Exception
	{
		if ( xml == null )
			throw new WcmException("server.FormManifest.NullBuffer", "Buffer parameter cannot be null.");
		
		// Appends to the buffer; existing contents are kept.
		xml.append(WcmXMLUtil.saveToString(doc.getThis()));
	}
	
}
