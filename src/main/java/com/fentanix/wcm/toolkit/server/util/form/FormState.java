package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;

import filenet.vw.api.VWWorkflowDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The FormState object is used to store form data, policies and other meta data 
 * used by the Form Data Processor.
 *
 */
public class FormState 
{
	/**
	 * Default key to information store in session and on client.
	 */
	private static final String KEY = "_formState";
	
	private Form form;
	private VWWorkflowDefinition workflowDefinition  = null;
	/**
	 * This one slot holds either a WorkflowPolicy or a DocumentPolicy. The getters cast it, so
	 * reading it with the getter that does not match the stored type throws ClassCastException.
	 */
	private XMLFormObject workingPolicy = null;
	private XMLFormObject originalPolicy = null;
	private FormData formData = null;
	private WcmEntryTemplate entryTemplate = null;
	private ObjectRef proxyRef = null;
    private FormManifest formManifest = null;

	/* Used by the UI to controll the flow of the processor */
	public boolean readOnly = false;
	public boolean saveForm = false;
	public boolean validateForm = false;
	public boolean validateEntryTemplate = false;
	/**
	 * state always holds one of the STATE_ constants, because setState assigns only those.
	 */
	public String state = STATE_NORMAL;
    public StepRef stepRef = null;
    
    /**
     * These three collections are created in the constructor and are only ever cleared, never set
     * to null.
     */
    private ArrayList arraySteps = null;
    private Map mapFormTemplates = null;
    private Hashtable ht  = null;

    /** Normal state. */
	public static final String STATE_NORMAL = "normal";

    /** Used by Form Builder in test mode. */
	public static final String STATE_TESTMODE = "test";

    /** Used by the processor if object is in read only access mode. */
	public static final String STATE_READONLY = "readonly";
    
    /** Used by the processor if a policy has not been created for object. */
	public static final String STATE_NOPOLICY = "nopolicy";

    /** Used by the processor if document has been checked out. */
	public static final String STATE_CHECKEDOUT = "checkedout";

    /** Used by the processor if a permissions error has been detected. */
	public static final String STATE_PERMISSIONS = "permissions";

    /** Used by the UI if workflow was launched from the form processor. */
	public static final String STATE_WORKFLOW = "workflow";

    /** Used by Router if a Entry Template has been previously launched for the given step. */
	public static final String STATE_PRIVIOUS = "privious";
	
	 /** Used when viewing an object in Router. */
	public static final String STATE_ROUTER = "router";
	
	public FormState() 
	{
	    mapFormTemplates = new HashMap();
	    arraySteps = new ArrayList();
        ht = new Hashtable(4);
	}

    /**
     * Clear internal data stored in object.
     * @param clearPolicies Clears internal form and policy objects and constructs.
     */
	public void clearData(boolean clearPolicies)
	{
		// Clearing with clearPolicies false keeps both the working and the original policy, but
		// resets everything else, including the UI flags.
		form = null;
		workflowDefinition = null;
		if(clearPolicies)
		{
			workingPolicy = null;
			originalPolicy = null;
		}
		formData = null;
		entryTemplate = null;
		proxyRef = null;
		stepRef = null;
		formManifest = null;
		
		readOnly = false;
		saveForm = false;
		validateForm = false;
        validateEntryTemplate = false;
		state = STATE_NORMAL;
        
        // These collections are cleared in place, so lists or iterators handed out earlier see the
        // cleared contents.
        mapFormTemplates.clear();
        arraySteps.clear();
        ht.clear();
	}

    /**
     * Saves the instance of the Form object.
     * @param form The instnace of the Form object to store.
     * @see com.fentanix.ecm.forms.api.Form
     */
	public void setForm(Form form)
	{
		this.form = form;
	}
	
    /**
     * Get the instance of the current Form object being modified.
     * @return The instnace of the Form object.
     * @see com.fentanix.ecm.forms.api.Form
     */
	public Form getForm()
	{
		return form;
	}
	
    /**
     * Set the instance of the current Workflow Policy.
     * @param policy The instance of the Workflow Policy.
     */
	public void setWorkflowPolicy(WorkflowPolicy policy)
	{
		// The document policy setter writes the same field, so the last setter called decides
		// which getter can be used.
		workingPolicy = policy;
	}
 
    /**
     * Get the instance of the current Workflow Policy.
     * @return The instance of the Workflow Policy.
     */
	public WorkflowPolicy getWorkflowPolicy()
	{
		return (WorkflowPolicy) workingPolicy;
	}
	
    /**
     * Set the instance of the current Document Policy.
     * @param policy The instance of the Document Policy.
     */
	public void setDocumentPolicy(DocumentPolicy policy)
	{
		workingPolicy = policy;
	}
  
    /**
     * Get the instance of the current Document Policy.
     * @return The instance of the Document Policy.
     */
	public DocumentPolicy getDocumentPolicy()
	{
		return (DocumentPolicy) workingPolicy;
	}
	
    /**
     * Set the instance of the original unmodified policy.
     * @param policy The original policy If workflow or document. 
     */
	public void setOriginalPolicy(XMLFormObject policy)
	{
		originalPolicy = policy;
	}

    /**
     * Get the instance of the original unmodified Workflow Policy.
     * @return The instance of the Workflow Policy.
     */
	public WorkflowPolicy getOriginalWorkflowPolicy()
	{
		return (WorkflowPolicy) originalPolicy;
	}
	
    /**
     * Get the instance of the original unmodified Document Policy.
     * @return The instance of the Document Policy.
     */
	public DocumentPolicy getOriginalDocumentPolicy()
	{
		return (DocumentPolicy) originalPolicy;
	}
	
    /**
     * Set the instance of the FormManifest.
     * @param manifest The instance of the FormManifest.
     */
	public void setFormManifest(FormManifest manifest)
	{
		formManifest = manifest;
	}

    /**
     * Get the instance of the FormManifest.
     * @return The instance of the FormManifest.
     */
	public FormManifest getFormManifest()
	{
		return formManifest;
	}

	/**
	 * This returns the single stepRef field, not the list built by addStepReference.
	 */
	public StepRef getStepReference()
	{
		return stepRef;
	}	
	
    /**
     * Set a reference to the Entry Template data.
     * @param formData Document reference to the Entry Template data.
     * @see com.fentanix.wcm.toolkit.server.util.form.FormData
     */	
	public void setFormData(FormData formData)
	{
		this.formData = formData;
	}

    /**
     * Get a reference to the Entry Template data.
     * @return Document reference to the Entry Template data.
     * @see com.fentanix.wcm.toolkit.server.util.form.FormData
     */	    
	public FormData getFormData()
	{
		return formData;
	}
	
    /**
     * Set a Wcm reference to the ITX Entry Template.
     * @param formData Wcm reference to the ITX Entry Template.
     * @see com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate
     */	   	
	public void setEntryTemplate(WcmEntryTemplate formData)
	{
		this.entryTemplate = formData;
	}	

    /**
     * Get the Wcm reference to the ITX Entry Template.
     * @return Wcm reference to the ITX Entry Template.
     * @see com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate
     */	   	

	public WcmEntryTemplate getEntryTemplate()
	{
		return entryTemplate;
	}
	
	public void setProxyRef(ObjectRef ref)
	{
		proxyRef = ref;
	}
	
	public ObjectRef getProxyRef()
	{
		return proxyRef;
	}

	public void setWorkflowDefinition(VWWorkflowDefinition definition)
	{
		this.workflowDefinition = definition;
	}
	
	public VWWorkflowDefinition getWorkflowDefinition()
	{
		return this.workflowDefinition;
	}

    public void addStepReference(StepRef stepRef) throws Exception
    {
        // Duplicates and nulls are accepted. The list keeps insertion order.
        arraySteps.add(stepRef);
    }

    public ArrayList getStepReferences() throws Exception
    {
        // This returns the live list, not a copy, so changes made by callers affect this state.
        return arraySteps;
    }

    public Iterator getFormTemplates() throws Exception
    {
        // The iterator runs over the step reference keys, not the FormTemplate values, in HashMap
        // order, which is unspecified.
        return mapFormTemplates.keySet().iterator();
    }

    public FormTemplate getFormTemplate(StepRef step) throws Exception
    {
        // Lookups by StepRef use step.getStepReference() as the key, so the StepRef and String
        // overloads share entries. A null step throws NullPointerException.
        return (FormTemplate) mapFormTemplates.get(step.getStepReference());
    }

    public FormTemplate getFormTemplate(String ref) throws Exception
    {
        return (FormTemplate) mapFormTemplates.get(ref);
    }

    public void setFormTemplate(StepRef step, Object formTemplate) throws Exception
    {
        String refId = step.getStepReference();
        // Values are stored as Object, but getFormTemplate casts them, so anything that is not a
        // FormTemplate makes that lookup throw ClassCastException.
        mapFormTemplates.put(refId, formTemplate);
    }

    public void setFormTemplate(String ref, Object formTemplate) throws Exception
    {
        mapFormTemplates.put(ref, formTemplate);
    }

	
	/**
	 * Return the last instance of FormState object to WcmDpModule.
	 * 
	 * @param module The current instance of the WcmDataProcessorModule.
	 * @return Current instance of FormState.
	 * @exception Exception Threw if unable to resolve the current instance of FormState.
	 */
	public static FormState getInstance(WcmDpModule module) throws Exception
	{
		// The key is the one saved by setKey, or "_formState" when none was saved.
		String key = getKey(module);
		return FormState.getInstance(module, key);
	}

	/**
	 * Return the last instance of FormState object to WcmDpModule using given key.
	 * 
	 * @param module The current instance of the WcmDataProcessorModule.
	 * @param key The key to use to find FormState object.
	 * @return Current instance of FormState.
	 * @exception Exception Threw if unable to resolve the current instance of FormState.
	 */
	public static FormState getInstance(WcmDpModule module, String key) throws Exception
	{
		// A missing instance is created and stored, so this never returns null. This
		// class-property store is separate from the window-property store used by
		// getGlobalInstance, so the same key can map to two different instances.
		FormState state = (FormState) module.getClassProperty(key);
		if(state == null)
		{
		    state = new FormState();
		    module.setClassProperty(key, state);
		}
		return state;
	}

    /**
     * Set the instance of the FormState using the last instance.
     * @param module The current instance of the WcmDataProcessorModule.
     * @param state The last instance of the FormState.
     * @exception Exception Threw if unable to set the current instance of FormState.
     */
	public static void setInstance(WcmDpModule module, FormState state) throws Exception
	{
		String key = getKey(module);	
	    module.setClassProperty(key, state);
	}

	/**
	 * Return the last instance of FormState object to WcmDpModule.
	 * 
	 * @param module The current instance of the WcmDataProcessorModule.
	 * @return Current instance of FormState.
	 * @exception Exception Threw if unable to resolve the current instance of FormState.
	 */
	public static FormState getGlobalInstance(WcmDpModule module) throws Exception
	{
		String key = getKey(module);
		return FormState.getGlobalInstance(module, key);
	}

	/**
	 * Return the last instance of FormState object to WcmDpModule using given key.
	 * 
	 * @param module The current instance of the WcmDataProcessorModule.
	 * @param key The key to use to find FormState object.
	 * @return Current instance of FormState.
	 * @exception Exception Threw if unable to resolve the current instance of FormState.
	 */
	public static FormState getGlobalInstance(WcmDpModule module, String key) throws Exception
	{
		// A missing instance is created and stored in the window properties, so this never returns
		// null.
		FormState state = (FormState) module.getWindowProperty(key);
		if(state == null)
		{
		    state = new FormState();
		    module.setWindowProperty(key, state, false);
				
		}
		return state;
	}

    /**
     * Set the instance of the FormState using the last instance.
     * @param module The current instance of the WcmDataProcessorModule.
     * @param state The last instance of the FormState.
     * @exception Exception Threw if unable to set the current instance of FormState.
     */
	public static void setGlobalInstance(WcmDpModule module, FormState state) throws Exception
	{
		String key = getKey(module);
	    module.setWindowProperty(key, state, false);
	}

	public static void setGlobalInstance(WcmDpModule module, FormState state, String key) throws Exception
	{
	    module.setWindowProperty(key, state, false);
	}

    /**
     * Set the key to use to store instance of the FormState in the session and on client.
     * @param key The key to set.
     * @param module instance of the WcmModule.
     * @exception Exception Threw if unable to set the key to use to find the current FormState.
     */
	public static void setKey(String key, WcmModule module) throws Exception
	{
		// The chosen key is stored under the fixed "_formState" name, which is where getKey looks
		// for it.
		module.getController().setWindowProperty(KEY, key);
	}
	
    /**
     * Get the key to use to find the current instance of the FormState.
     * @param module instance of the WcmModule.
     * @return The key to use to find the current instance of the FormState.
     * @exception Exception Threw if unable to resolve the current FormState.
     */
	public static String getKey(WcmModule module) throws Exception
	{
		String key = (String) module.getController().getWindowProperty(KEY);
		// The fixed key is the fallback when setKey was never called for this controller.
		if(key == null)
		    key = KEY;
		return key;
	}

    /**
     * Set a temporary property to be stored in internal hash table.
     * @param key The key to use to store the property.
     * @param value The value of the property.
     */
    public void setValue(String key, Object value)
    {
        // Hashtable rejects null values, so a null value removes the entry instead. A null key
        // throws NullPointerException.
        if(value == null)
            ht.remove(key);
        else
        	ht.put(key, value);
    }

    /**
     * Get a temporary property stored in internal hash table.
     * @param key the Key of the property.
     * @return The value of the property.
     */
    public Object getValue(String key)
    {
        // A null key throws NullPointerException, because this is a Hashtable.
        return ht.get(key);
    }
    
    /**
     * Set the state of the current FormState object.
     * @param value Text name of the state to assign.
     * @see com.fentanix.wcm.toolkit.server.util.form.FormState
     */
	public void setState(String value) 
	{
	    // Null or unknown values fall back to normal: setState("bogus") gives "normal". Each match
	    // stores the constant itself, not the argument.
	    state = STATE_NORMAL;
	    
	    if(value != null)
	    {
		    if (value.equals(STATE_READONLY)) 
		    {
				state = STATE_READONLY;
		    }
		    else if (value.equals(STATE_TESTMODE)) 
		    {
				state = STATE_TESTMODE;
		    }
		    else if (value.equals(STATE_NOPOLICY)) 
			{
				state = STATE_NOPOLICY;
			}
		    else if (value.equals(STATE_CHECKEDOUT)) 
			{
				state = STATE_CHECKEDOUT;
			}
		    else if (value.equals(STATE_PERMISSIONS)) 
			{
				state = STATE_PERMISSIONS;
			}
		    else if (value.equals(STATE_WORKFLOW)) 
			{
				state = STATE_WORKFLOW;
			}
		    else if (value.equals(STATE_PRIVIOUS)) 
			{
                state = STATE_PRIVIOUS;
			}
		    else if (value.equals(STATE_ROUTER)) 
			{
                state = STATE_ROUTER;
			}
	    }
	}
}
