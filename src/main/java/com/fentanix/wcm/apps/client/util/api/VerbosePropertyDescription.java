package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Choice;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.MarkingSet;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.SearchClassInfo;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 ***************************************************************************************************
 * A simplified, flattened property descriptor object built as a wrapper around the property
 * descriptor.
 */

public class VerbosePropertyDescription
{
	
	// Property Descriptor we're based on, plus its Standard Property Descriptor (could be the same)
	private PropertyDescription m_propDesc;
	/**
	 * Cached full description used for the marking-set lookup; filled on the first successful
	 * getHasMarkingSet so later calls skip the object store fetch.
	 */
	private PropertyDescription m_stdPropDesc;

	// Member variables for meta-property data
	private String m_symbolicName;
	private int m_dataType;
	private int m_cardinality;
	private boolean m_isSelectable;
	private boolean m_isSearchable;
	private boolean m_isOrderable;
	private boolean m_isSystemGenerated;
	private boolean m_isReadOnly;
	private boolean m_isValueRequired;
	private boolean m_isHidden;
	// ID of the property description
	private String m_id;
	// default value of the property in question
	private Object m_defaultValue;
	private String m_displayName;
	private int m_settability;
	private Properties m_queryOperatorDescriptions;
	// the marking set of the property
	private MarkingSet m_markingSet = null;
	private String m_defaultOS;	

	/**
	 * Constructor, initialize with the propDesc that has the meta-propDescs that we will see
	 * @param propDesc The propDesc
	 * @throws Exception
	 */
	public VerbosePropertyDescription(PropertyDescription propDesc) throws Exception
	{
		// Subclasses override initialize, so their version runs here, before their own field
		// initializers have run.
		initialize(propDesc);
	}

	/**
	 * Initialize
	 *
	 * @param propDesc The propDesc that will get its meta-propDescs read.
	 * @throws Exception
	 */
	public void initialize(PropertyDescription propDesc) throws Exception 
	{
		// Remember the propDesc
		m_propDesc = null;

		// Initialization
		m_dataType = 0;
		m_cardinality = 0;
		m_isSelectable = false;
		m_isSearchable = false;
		m_isOrderable = false;
		// System-generated, read-only and hidden start as true. Search descriptions do not request
		// these, so they keep these defaults unless the fallback full read below returns them.
		m_isSystemGenerated = true;
		m_isReadOnly = true;
		m_isValueRequired = false;
		m_isHidden = true;
		m_queryOperatorDescriptions = null;
		m_defaultValue = null;
		m_settability = 0;

		// Get the meta-propDescs if succeed, parse them
		if(propDesc != null)
		{
			// The id is captured even if parsing later fails, so getId still answers when
			// getPropertyDescription returns null.
			m_id = propDesc.getId();
			Properties metaProps = null;
			// The list depends on the description kind and on subclass overrides. A null list
			// means every property is read.
			String[] propList = getMetaProperties(propDesc);

			if(propList != null)
			{
				metaProps = propDesc.getProperties(propList); 
			}
			  
			// Fallback when the list was null or the filtered read gave nothing back.
			if(metaProps == null) 
			{
				metaProps = propDesc.getProperties();
			}

			boolean success = parseMetaProperties(metaProps);

			// Only a successful parse keeps the description. getHasCVL and getHasMarkingSet treat
			// a failed parse as having no description.
			if (success)
			{
				m_propDesc = propDesc; 
			}
		}
	}

	/**
	 * Set a new default ObjectStore 
	 * @param newDefaultOS default object store symbolic name
	 */
	public void setDefaultOS(String newDefaultOS) {
		m_defaultOS = newDefaultOS; 
	}
	
	
	/**
	 * Parse meta-property values
	 *
	 * @param metaProps The meta-property values
	 */
	protected boolean parseMetaProperties(Properties metaProps)
	{
		// Returns false on null input or on any exception, such as a bad cast in
		// rememberMetaPropVal. Fields stored before the exception keep their values.
		if (metaProps == null)
			return false;

		try { 
	
			// Built per call so subclass overrides add their own names; unknown names are skipped.
			Map m = createMetaPropMap();
	
			// Go through all the meta-property values
			Iterator it = metaProps.iterator();
			while (it.hasNext())
			{
				Property metaProp = (Property) it.next();
	
				// Determine which meta-property we're looking at
				Object metaPropNumFromMap = m.get(metaProp.getName());
	
				// Get its value
				Object metaPropVal = metaProp.getValue();
	
				// If we recognize it and aren't null, remember it
				if (metaPropNumFromMap != null && metaPropVal != null)
				{
					int metaPropNum = ((Integer)metaPropNumFromMap).intValue();
					rememberMetaPropVal(metaPropNum, metaPropVal);
				}
			}
	
			return true;
		} 
		catch (Exception e) {
			System.out.println("VerbosePropertyDescription: Failed to parse the meta properties");
			e.printStackTrace();
		}

		return false;
	}
	
	/*
	 * ----------------------------------------------
	 * Getters
	 * ----------------------------------------------
	 */
	public PropertyDescription getPropertyDescription()
	{
		return m_propDesc;
	}

	public String getSymbolicName()
	{
		return m_symbolicName;
	}

	public int getDataType()
	{
		return m_dataType;
	}

	public int getCardinality()
	{
		return m_cardinality;
	}

	public boolean getIsSelectable()
	{
		return m_isSelectable;
	}

	public boolean getIsSearchable()
	{
		return m_isSearchable;
	}

	public boolean getIsOrderable()
	{
		return m_isOrderable;
	}

	public boolean getIsSystemGenerated()
	{
		return m_isSystemGenerated;
	}

	public boolean getIsReadOnly()
	{
		return m_isReadOnly;
	}

	public boolean getIsValueRequired()
	{
		return m_isValueRequired;
	}

	public boolean getIsHidden()
	{
		return m_isHidden;
	}
	
	public String getDisplayName()
	{
		return m_displayName;
	}

	public Object getDefaultValue()
	{
		return m_defaultValue;
	}

	public int getSettability()
	{
		return m_settability;
	}
	
	// Currently, we don't differentiate between display name and label
	public String getLabel() { return getDisplayName(); }

	//Name == symbolic name for now
	public String getName() { return getSymbolicName(); }

	public Properties getQueryOperatorDescriptions()
	{
		return m_queryOperatorDescriptions;
	}

	/**
	 * True when HasChoices says so. Otherwise true whenever getChoices returns any list, even an
	 * empty one; false if that call throws.
	 */
	public boolean getHasCVL()
	{
		boolean hasCVL = false;
		
		if (m_propDesc != null)
		{
			// check by call to HasChoices, if that fails then call getChoices and 
			// see if the choicelist has something

			Boolean haschoices = null;
			// Only search descriptions are asked for HasChoices. A missing, non-Boolean or failing
			// value falls through to the slower choice-list fetch.
			if ( m_propDesc instanceof SearchPropertyDescription )
			{
				// call Property Description
				try
				{
					Object objval = m_propDesc.getPropertyValue("HasChoices");
					if (objval != null && objval instanceof java.lang.Boolean)
						haschoices = (Boolean)objval;
				}
				catch (Exception exc)
				{
				}
			}
			
			if (haschoices == null)
			{
				// if here then do the slow search for the choice lists
				try
				{
					ChoiceList  choiceList = m_propDesc.getChoices(0);
					hasCVL = (choiceList != null);
				}
				catch (Exception ex)
				{
					System.out.println("Exception from propDesc.getChoices() : "+ex.getMessage() );
					ex.printStackTrace();
				}
			}
			else
			{
				hasCVL = haschoices.booleanValue() == true;
			}
		}
		return hasCVL;
	}

	public MarkingSet getMarkingSet()
	{
		return m_markingSet;
	}

	/**
	 * get from library the full propertyDescription for a search propertyDescription
	 * @param sDesc 	the search propertyDescription
	 * @param objType type of object 
	 * @return full propertyDescription
	 */
	public PropertyDescription getStandardPropDescr(SearchPropertyDescription sDesc, int objType)
	{
		PropertyDescription propDesc = null;
		// False only when sDesc is null, which returns null. objType is not used here.
		if (sDesc instanceof SearchPropertyDescription ) 
		{
			// call library to get the full propertyDescription for get marking set
			ObjectStore objStore = ObjectFactory.getObjectStore( sDesc.getObjectStoreId(), sDesc.getSession());
			propDesc = (PropertyDescription) objStore.getObject(BaseObject.TYPE_PROPERTYDESCRIPTION, sDesc.getId());
		}
		return propDesc;
	}
	
	/**
	 * if the property (data type 8) has a marking set then 
	 *     save the marking set to m_markingSet
	 * return true if loaded markingset ,else return false
	 * @return if loaded markingset
	 */
	public boolean getHasMarkingSet()
	{
		return getHasMarkingSet(0);
	}

	/**
	 * if the property (data type 8) has a marking set then 
	 *     save the marking set to m_markingSet
	 * return true if loaded markingset ,else return false
	 * @param objType type of object 
	 * @return if loaded markingset
	 */
	public boolean getHasMarkingSet(int objType)
	{
		// Any type other than 8 stops here. If DataType cannot be read, or there is no
		// description, the check is skipped and the lookup still runs.
		if ( m_propDesc != null )
		{
			try 
			{
				int datatype = m_propDesc.getPropertyIntValue("DataType");
				if (datatype != Property.TYPE_STRING)
					return false;
			}
			catch (Exception exc)
			{
			}
		}
		PropertyDescription propDesc = null;
		
		if (m_stdPropDesc != null)
		{		
			propDesc = m_stdPropDesc;
		}
		else if ( m_propDesc != null && m_propDesc instanceof SearchPropertyDescription ) 
		{
			propDesc = getStandardPropDescr((SearchPropertyDescription) m_propDesc, objType);
		}
		else if ( m_propDesc != null )
		{
			propDesc = m_propDesc;
		}
		// Caches the standard description before reading MarkingSet, so a failed read still spares
		// the next call the fetch.
		if ( propDesc != null && propDesc instanceof PropertyDescription ) 
		{
			m_stdPropDesc = propDesc;
			try {
				// get the marking set if it has one.
				m_markingSet = (MarkingSet) propDesc.getPropertyValue("MarkingSet");
				// Returns false if the read throws; m_markingSet then keeps its earlier value.
				return (m_markingSet != null);
			}
			catch (Exception ex){
			}
		}
		return false;
	}

	/**
	 * determine if property is hierarchical CVL.returns false if it is not a hierarchical one
	 * @return if the property is hierarchical CVL
	 */
	public boolean getIsHierarchicalCVL()
	{
	  boolean isHierarchicalCVL = false;
	  if (m_propDesc == null)
	  	return false;
  	  ChoiceList cList = m_propDesc.getChoices(9);
	  if (cList == null)
	  	return false;
	  Iterator it = cList.iterator();
	  while(it.hasNext())
	  {
	  	Choice choice = (Choice)it.next();
	  	// One choice with sub-choices is enough, so the scan stops at the first one found.
	  	if(choice.hasContainedChoices())
	  	{
	  		 isHierarchicalCVL = true;
	  		 break;
	  	}  		
	  }
	  return isHierarchicalCVL;
	}
	
	public String getId()
	{
		// Prefers the id captured by initialize over asking the description again.
		if(m_id != null)
			return m_id;
		else if (m_propDesc != null)
			return m_propDesc.getId();
		else
			return null;
	}
	
	/**
	 * The base class has no bounds; the date/time subclass overrides the min and max getters.
	 */
	public Integer getMaximumLength()
	{
		return null;
	}
	
	public Object getMinimumValue()
	{
		return null;
	}
	
	public Object getMaximumValue()
	{
		return null;
	}

	// Assign numbers to each meta-property
	final static protected int METAPROPNUM_DATATYPE = 0;
	final static protected int METAPROPNUM_CARDINALITY = 1;
	final static protected int METAPROPNUM_ISSELECTABLE = 2;
	final static protected int METAPROPNUM_ISSEARCHABLE = 3;
	final static protected int METAPROPNUM_ISORDERABLE = 4;
	final static protected int METAPROPNUM_ISSYSTEMGENERATED = 5;
	final static protected int METAPROPNUM_ISREADONLY = 6;
	final static protected int METAPROPNUM_ISVALUEREQUIRED = 7;
	final static protected int METAPROPNUM_ISHIDDEN = 8;
	final static protected int METAPROPNUM_DISPLAYNAME = 9;
	final static protected int METAPROPNUM_QUERYOPERATORDESC = 10;
	final static protected int METAPROPNUM_SETTABILITY = 11;
	final static protected int METAPROPNUM_SYMBOLICNAME = 12;
	/**
	 * One past the last number. Subclasses number their own meta-properties from here, for example
	 * date/time uses 13 to 15 and a count of 16.
	 */
	final static protected int METAPROPCOUNT = 13;

	/**
	 * Map each meta-property name to its number
	 *
	 * @return A table of meta-property names to meta-property numbers
	 */
	protected Map createMetaPropMap()
	{
		// Capacity is count + 1 with load factor 1.0, so every entry fits without a rehash. The
		// overridable count sizes subclass maps too, for example 13 + 1 = 14 slots here and 16 + 1
		// = 17 for date/time.
		HashMap m = new HashMap(getMetaPropCount() + 1, (float)1.0);   // number of mappings, load factor
		m.put("DataType", new Integer(METAPROPNUM_DATATYPE));
		m.put("Cardinality", new Integer(METAPROPNUM_CARDINALITY));
		m.put("IsSelectable", new Integer(METAPROPNUM_ISSELECTABLE));
		m.put("IsSearchable", new Integer(METAPROPNUM_ISSEARCHABLE));
		m.put("IsOrderable", new Integer(METAPROPNUM_ISORDERABLE));
		m.put("IsSystemGenerated", new Integer(METAPROPNUM_ISSYSTEMGENERATED));
		m.put("IsReadOnly", new Integer(METAPROPNUM_ISREADONLY));
		m.put("IsValueRequired", new Integer(METAPROPNUM_ISVALUEREQUIRED));
		m.put("IsHidden", new Integer(METAPROPNUM_ISHIDDEN));
		m.put("DisplayName", new Integer(METAPROPNUM_DISPLAYNAME));
		m.put("QueryOperatorDescriptions", new Integer(METAPROPNUM_QUERYOPERATORDESC));
		m.put("Settability", new Integer(METAPROPNUM_SETTABILITY));
		m.put("SymbolicName", new Integer(METAPROPNUM_SYMBOLICNAME));
		return m;
	}

	/**
	 * Return the list of meta-properties that should be read
	 *
	 * @return The list of meta-properties 
	 */
	protected String[] getMetaProperties(PropertyDescription propDesc)
	{
		// Initialization
		String[] result;
		
		try
		{
			// Search property descriptions get a shorter list of meta-properties
			if (propDesc instanceof SearchPropertyDescription)
			{
				// No Settability, IsSystemGenerated, IsReadOnly, IsValueRequired or IsHidden here,
				// so these keep the defaults from initialize.
				result = new String[]{
						"DataType", 
						"Cardinality", 
						"IsSelectable", 
						"IsSearchable", 
						"IsOrderable", 
						"DisplayName", 
						"SymbolicName", 
						"QueryOperatorDescriptions"	
				};
			}
			else
			{
				// QueryOperatorDescriptions is not requested here, so the operator list stays null
				// for standard descriptions unless the fallback full read supplies it.
				result = new String[]{
						"DataType", 
						"Cardinality", 
						"IsSelectable", 
						"IsSearchable", 
						"IsOrderable", 
						"DisplayName", 
						"SymbolicName", 
						"Settability", 					
						"IsSystemGenerated",
						"IsReadOnly",
						"IsValueRequired",
						"IsHidden"
				};
			}
		}
		catch (Exception ex) 
		{
			System.out.println("Exception getting prop-desc properties from meta prop-descs");
			ex.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Return number of meta-properties 
	 *
	 * @return The number 
	 */
	protected int getMetaPropCount()
	{
		return METAPROPCOUNT;
	}

	/**
	 * Parse meta-property values
	 *
	 * @param metaPropNum The meta-property number
	 * @param metaPropVal The value object of the meta-property
	 */
	protected void rememberMetaPropVal(int metaPropNum, Object metaPropVal) throws Exception
	{
		// Assign the meta-property value
		switch (metaPropNum)
		{
		case METAPROPNUM_DATATYPE:
			// Numeric meta-properties may arrive as Double or Integer. A Double is truncated by
			// intValue, for example 3.0 gives 3. Any other type throws ClassCastException, which
			// fails the whole parse.
			if (metaPropVal instanceof Double)
			{
				Double dataDbl = (Double) metaPropVal;
				m_dataType = dataDbl.intValue();
			}
			else
			{
				m_dataType = ((Integer)metaPropVal).intValue();
			}
			break;
		case METAPROPNUM_CARDINALITY:
			if (metaPropVal instanceof Double)
			{
				Double cardDbl = (Double) metaPropVal;
				m_cardinality = cardDbl.intValue();
			}
			else
			{
				m_cardinality = ((Integer)metaPropVal).intValue();
			}
			break;
		case METAPROPNUM_ISSELECTABLE:
			m_isSelectable = ((Boolean)metaPropVal).booleanValue();
			break;
		case METAPROPNUM_ISSEARCHABLE:
			m_isSearchable = ((Boolean)metaPropVal).booleanValue();
			break;
		case METAPROPNUM_ISORDERABLE:
			m_isOrderable = ((Boolean)metaPropVal).booleanValue();
			break;
		case METAPROPNUM_ISSYSTEMGENERATED:
			m_isSystemGenerated = ((Boolean)metaPropVal).booleanValue();
			break;
		case METAPROPNUM_ISREADONLY:
			m_isReadOnly = ((Boolean)metaPropVal).booleanValue();
			break;
		case METAPROPNUM_ISVALUEREQUIRED:
			m_isValueRequired = ((Boolean)metaPropVal).booleanValue();
			break;
		case METAPROPNUM_ISHIDDEN:
			m_isHidden = ((Boolean)metaPropVal).booleanValue();
			break;
		case METAPROPNUM_DISPLAYNAME:
			m_displayName = (String)metaPropVal;
			break;
		case METAPROPNUM_QUERYOPERATORDESC:
			saveOperatorList((Values) metaPropVal);
			break;
		case METAPROPNUM_SETTABILITY:
			if (metaPropVal instanceof Double)
			{
				Double setDbl = (Double) metaPropVal;
				m_settability = setDbl.intValue();
			}
			else
			{
				m_settability = ((Integer)metaPropVal).intValue();
			}
			break;
		case METAPROPNUM_SYMBOLICNAME:
			m_symbolicName = (String)metaPropVal;
			break;
		// Reached only when the name map holds a number with no case. Subclasses handle their own
		// numbers first and pass the rest here.
		default:
			// If this happens, our internal data structures are bad
			throw new RuntimeException("Internal error");
		}
	}

	/**
	 * Create a properties object from the operator list, filter out SupportsEqual for object-valued properties
	 *
	 * @param valList The QueryOperatorDescriptions
	 */
	private void saveOperatorList(Values valList)
	{
		// Initialization
		Properties propList = ObjectFactory.getProperties();
		// Uses whatever DataType has been stored so far in this parse. If the operator list comes
		// first, m_dataType is still 0 and SupportsEqual is kept.
		boolean isObjValProp = (getDataType() == Property.TYPE_OBJECT);

		// Go through all the values, omit the SupportsEqual if the propertyDescription is an object value
		Iterator it = valList.iterator();
		while (it.hasNext())
		{
			Object blob = it.next();
			// Entries that are not Property objects are dropped.
			if (blob instanceof Property)
			{
				Property item = (Property)blob;
				// The name match ignores case.
				if (isObjValProp && WcmString.compareIgnoreCase(item.getName(), "SupportsEqual")==0)
					continue;
				propList.add((Property)blob);
			}
		}

		// If we got anything, assign the list
		if (propList.size() > 0)
		{
			// An empty result leaves the previous value, which is null after initialize.
			m_queryOperatorDescriptions = propList;
		}
	}

	// simple test harness for WCM classes
	/**
	 * testForPublishDesigner
	 * Lists the settability of every property of every class in the object store
	 */
	static public void testForPublishDesigner() throws Exception
	{
	    // This test and the control factory test let exceptions propagate, so a failure in main
	    // skips the tests that follow.
	    Session m_session = null;
	    ObjectStore lib = ObjectFactory.getObjectStore("TestOS_18", m_session); 
	    
	    // List objectStore class information 
	    ClassDescriptions cColl = lib.getClassDescriptions();
	    Iterator cit = cColl.iterator();
	    ClassDescription classDesc = null;
	    while(cit.hasNext())
	    {
	        classDesc = (ClassDescription)cit.next();
	        System.out.println("<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>");
	        System.out.println("Getting properties from class: " + classDesc.getName() );
	        //List propertyDescription information 
	        PropertyDescriptions sProps  = classDesc.getPropertyDescriptions();               
	        PropertyDescription sProp  =  null;
	        VerbosePropertyDescription vProp = null;  
	        Iterator it = sProps.iterator(); 
	        while (it.hasNext()) 
	        {   
	              sProp = (PropertyDescription) it.next(); 
	              vProp  = new VerbosePropertyDescription(sProp);
	              System.out.println("================");
	              System.out.println("Name: "+vProp.getName()+"; settability: "+vProp.getSettability());
	        }
	    }
	}
	
	static public void testForControlFactory() throws Exception
	{
	    Session m_session = null;
	    ObjectStores libs = ObjectFactory.getObjectStores();
	    ObjectStore lib = ObjectFactory.getObjectStore("TestOS_18", m_session); 
	    libs.add(lib);
	    
	    SearchPropertyDescriptions  sProps ;
	    SearchPropertyDescription sProp ; 
	    VerbosePropertyDescription vProp=null;  
	    VerbosePropertyDescription tempVProp=null; 
	    
	    //get SearchPropertyDescription collection based on all classes
	    Search searchObj = ObjectFactory.getSearch(m_session);
	    sProps = searchObj.getPropertyDescriptions(libs, "union", 1, 
	                                               new SearchClassInfo[0]);
	    Iterator it = sProps.iterator(); 
	    
	    while (it.hasNext()) 
	    {   
	        sProp = (SearchPropertyDescription) it.next(); 
	        tempVProp = new VerbosePropertyDescription(sProp);
	        // Type 2 is the type VerbosePropertyDescriptionBoolean requires, so the factory result
	        // can be compared with the plain wrapper.
	        if (tempVProp.getDataType()==Property.TYPE_BOOLEAN)
	        {
	            System.out.println("================");
	            System.out.println("Name: "+tempVProp.getName()+"; datatype: "+tempVProp.getDataType());
	            vProp = VerbosePropertyDescriptionFactory.createVerbosePropertyDescription(sProp);	            
	            System.out.println("Factory produced: "+vProp.getName()+"; "+vProp.getDataType());
	        }
	    }	  
	}
	
	static public void testForAddWizard() throws Exception
	{
		// Catches its own exceptions, so main still prints its closing line.
		try {
		    Session m_session = null;
		    ObjectStore lib = ObjectFactory.getObjectStore("TestOS_18", m_session);
	
			// List objectStore class information 
			ClassDescriptions cColl = lib.getClassDescriptions();
			Iterator cit = cColl.iterator();
			ClassDescription classDesc = null;		
			while (cit.hasNext())
			{
				classDesc= (ClassDescription)cit.next();
				System.out.println("================================");
				System.out.println("Class: " + classDesc.getName());
				PropertyDescriptions propDescs = classDesc.getPropertyDescriptions();
				Iterator it = propDescs.iterator();
				PropertyDescription propDesc;
				while(it.hasNext())
				{
					propDesc = (PropertyDescription)it.next();
					System.out.println(propDesc.getName());
					VerbosePropertyDescriptionFactory.createVerbosePropertyDescription(propDesc);
				}
			}
		}
		catch (Exception e) {
			System.out.println("Error occurred when getting property descriptions: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * main 
	 * test harness that runs the tests above as a standalone main()
	 * @throws Exception
	 */
	static public void main(String[] args) throws Exception
	{
  		System.out.println("Begin testing...");
		try { 
			
			System.out.println("==================");
			System.out.println("Publish Designer test");
			System.out.println("==================");			
			testForPublishDesigner();
			System.out.println("==================");
			System.out.println("Control Factory test");
			System.out.println("==================");
			testForControlFactory();
			System.out.println("==================");
			System.out.println("Add Wizard test");
			System.out.println("==================");
			testForAddWizard();
	                            
		}
		catch (Exception e) {
			System.out.println("Error occurred when getting property descriptions: " + e.getMessage());
			e.printStackTrace();
		}
		System.out.println("Done testing...");

	}
}
