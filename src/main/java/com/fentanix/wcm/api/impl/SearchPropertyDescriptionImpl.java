/*
 * Describes a property returned by a search and can fetch that property's choice list by running a
 * one-off choice-list search over the same object stores and merge option it was built with. The
 * merge option travels through Java serialization inside a map field, and readResolve rebuilds the
 * object through the constructor so the stores and option are applied again.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.SearchPropInfo;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Implementation of the PropertyDescription for searches.
 */
public final class SearchPropertyDescriptionImpl extends PropertyDescriptionImpl 
						implements SearchPropertyDescription, Serializable
{
	//
    // factory
	//
	// cons
    protected SearchPropertyDescriptionImpl(BaseObjectImpl boi, ObjectStores objectStores, 
		String mergeOption)
    {
		// The parent state comes from boi; the stores and merge option are kept for getChoices.
		super(boi);
		setSerializationObjectType("PropertyDescription");
		
		setSearchObjectStores( objectStores );
		
		this.mergeOption = mergeOption;
    }

    //
    // public interface (additional)
    //

	 @Override
	 public ChoiceList getChoices(int depth)
	 {
		// Inside a batch the session's batch is suspended, the lookup is repeated, and the batch
		// is resumed in finally even if the lookup throws.
		if ( isInBatch() ) 
        {
            Object batch = getSession().suspendBatch();
            
            try
            {
                return getChoices(depth);
            }
            finally
            {
                getSession().resumeBatch(batch);
            }
        }
		
		String propName = null;
		
		try
		{
			 // A missing SymbolicName is logged and rethrown as a runtime exception carrying the
			 // same localized message.
			 propName = getPropertyStringValue("SymbolicName");
		}
		catch(PropertyNotFoundException pnfe)
		{
			ExceptionUtil.logCatch(pnfe);
			
			throw new BaseRuntimeException( pnfe.getLocalizedMessage() );
		}
		
		// One entry pairs this property's parent class id with its symbolic name.
		SearchPropInfo[] propInfo = new SearchPropInfo[]{ new SearchPropInfo(getParentClassId(), propName) };
		
		// create temp parent
		SearchImpl si = new SearchImpl();
		// The temporary Search needs the session before getChoiceLists, which uses it to create a
		// further Search and to hold the remote command.
		si.setSession(super.getSession());
		
		// Non-null stores send the call through the delegating branch; justOne true makes the
		// result a single ChoiceList.
		return (ChoiceList)si.getChoiceLists(getSearchObjectStores(), mergeOption,
			propInfo, 
			true /*justOne*/ );
	 }
	 
	 //
	 // helpers
	 //
	 
	 protected void setMergeOption(String mergeOption)
	 {
	 	this.mergeOption = mergeOption;
	 }
	
	// instance variables
	private String mergeOption;
	
	// CONSTANTS
	private static final long serialVersionUID = -4846791583317622779L;

	// The mergeOption is serialized inside the ibmap.
    private static final String MERGE_OPTION = "mergeOption";
	private static final String IBMAP = "ibmap";

	/**
	 * Only ibmap is declared as serial state, so writeObject and readObject must both use the
	 * "ibmap" name.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
    { 
        new ObjectStreamField("ibmap", HashMap.class) // instance blob map   
    };

	// override of parent
	@Override
	protected Object readResolve() throws ObjectStreamException 
	{
		// Wraps the parent's resolved object in a new instance built with this instance's search
		// stores and the merge option restored by readObject.
		BaseObjectImpl boi = (BaseObjectImpl)super.readResolve();

		SearchPropertyDescriptionImpl rr = new SearchPropertyDescriptionImpl(boi, 
			getSearchObjectStores(), mergeOption);
			
		return rr;
	}

	/**
	 * The merge option is stored under "mergeOption" in a fresh map; a null option is stored as a
	 * null value.
	 */
	private void writeObject( ObjectOutputStream s ) throws IOException
	{
		ObjectOutputStream.PutField pf = s.putFields();
		
		HashMap ibmap = new HashMap();

		ibmap.put(MERGE_OPTION, mergeOption);

		pf.put(IBMAP, ibmap);

		s.writeFields();
	}
	
	private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
	{
		ObjectInputStream.GetField gf = s.readFields();
	
		HashMap ibmap = (HashMap)gf.get(IBMAP, null);

		// Restores the value that writeObject stored in the map.
		mergeOption = (String)ibmap.get(MERGE_OPTION);
	}

	private static void main(String[] args) throws Exception
	{
		testSerialization();
	}

	/**
	 * Fetches one property description from a live server, writes it to a byte array, reads it
	 * back, and prints its hash, text and parent class id before and after for comparison.
	 */
	private static void testSerialization() throws Exception
	{	
		Session sess = ObjectFactory.getSession(
			"search-server.example",
			"Clear", 
			"<username>", 
			"<password>"
		);

		ObjectStore os = ObjectFactory.getObjectStore("BagOfFun", sess);

		ObjectStores libraries = ObjectFactory.getObjectStores();

		libraries.add(os);

		Search doSearch =  ObjectFactory.getSearch( sess );

		SearchPropInfo[] spropis = new SearchPropInfo[1];
		SearchPropInfo spropi = new SearchPropInfo("CustomObject", "ID");

		spropis[0] = spropi;

		SearchPropertyDescriptions searchPropDescs = doSearch.getPropertyDescriptions( libraries, "none" , spropis); 

    	SearchPropertyDescription pdo = (SearchPropertyDescription)searchPropDescs.get(0);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		ObjectOutputStream oo = new ObjectOutputStream(bout);

		oo.writeObject( pdo );
	
		System.out.println(pdo.hashCode()+ " " + pdo + " " + ((BaseObjectImpl)pdo).getParentClassId());

		oo.close();

		ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());

		ObjectInputStream oi = new ObjectInputStream(bin);

		SearchPropertyDescription pdi = (SearchPropertyDescription)oi.readObject();
		oi.close();

		System.out.println(pdi.hashCode()+ " " + pdi + " " + ((BaseObjectImpl)pdi).getParentClassId());
	}
}
