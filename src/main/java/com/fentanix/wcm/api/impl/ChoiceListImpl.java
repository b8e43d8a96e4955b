/*
 * ChoiceListImpl is a base object that also behaves as a List of choices. Every List method goes
 * through iList(), which creates the backing ArrayList on first use. internalSetChoices replaces
 * the whole contents in one call. For serialization, the list is stored in a HashMap under the
 * single persistent field "ibmap". After reading, readResolve hands the restored list to the
 * instance that resolution returns.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ChoiceList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * The ChoiceListImpl class is an implementation of
 * <code>com.fentanix.wcm.api.ChoiceList</code>.
 * A ChoiceList is a list of choices; the List operations are
 * delegated to an internal list.
 * 
 */
public class ChoiceListImpl extends BaseObjectImpl
		implements BaseObject,
        ChoiceList,
        Serializable
{
	/** internalChoices holds the List of Choices */
	private List internalChoices;
	/** replaces the contents of the internal list with the passed choices. */
	@SuppressWarnings("unchecked")
	public synchronized void internalSetChoices(Vector listOfChoices)
	{
		// iList() runs first so clear() never meets a null list; the elements of the passed Vector
		// are then copied in, so later changes to that Vector do not change the choices.
		this.internalChoices = iList();
		this.internalChoices.clear();
		this.internalChoices.addAll(listOfChoices);
	}
	
	/**
	 * Lazy creation makes a new or freshly deserialized instance act as an empty list instead of
	 * throwing; the check and the assignment run under the object's lock.
	 */
	private synchronized List iList() {
		if (null == this.internalChoices) this.internalChoices = new ArrayList();
		return this.internalChoices;
	}
	/**
	 * Each method forwards to the same backing list, so for example size() on an untouched
	 * instance returns 0 after creating that list.
	 */
	public int size()                                     {return iList().size();}
	public boolean isEmpty()                              {return iList().isEmpty();}
	public boolean contains(Object o)                     {return iList().contains(o);}
	public Iterator iterator()                            {return iList().iterator();}
	public Object[] toArray()                             {return iList().toArray();}
	public Object[] toArray(Object[] a)                   {return iList().toArray(a);}
	public boolean add(Object o)                          {return iList().add(o);}
	public boolean remove(Object o)                       {return iList().remove(o);}
	public boolean containsAll(Collection c)              {return iList().containsAll(c);}
	public boolean addAll(Collection c)                   {return iList().addAll(c);}
	public boolean addAll(int index, Collection c)        {return iList().addAll(index, c);}
	public boolean removeAll(Collection c)                {return iList().removeAll(c);}
	public boolean retainAll(Collection c)                {return iList().retainAll(c);}
	public void clear()                                   {iList().clear();}
	/**
	 * Equality needs both tests: o must equal the backing list as a List (same elements in the
	 * same order) and must also pass the base object comparison, while hashCode uses only the
	 * list.
	 */
	public boolean equals(Object o)                       {return iList().equals(o) && super.equals(o);}
	public int hashCode()                                 {return iList().hashCode();}
	public Object get(int index)                          {return iList().get(index);}
	public Object set(int index, Object element)          {return iList().set(index, element);}
	public void add(int index, Object element)            {iList().add(index, element);}
	public Object remove(int index)                       {return iList().remove(index);}
	public int indexOf(Object o)                          {return iList().indexOf(o);}
	public int lastIndexOf(Object o)                      {return iList().lastIndexOf(o);}
	public ListIterator listIterator()                    {return iList().listIterator();}
	public ListIterator listIterator(int index)           {return iList().listIterator(index);}
	public List subList(int fromIndex, int toIndex)       {return iList().subList(fromIndex, toIndex);}
	
	/**
	 * Creates a new instance of this class from the passed object.
	 *
	 * @param object BaseObjectImpl object
	 */
	public
	ChoiceListImpl(BaseObjectImpl object)
	{
		super(object);
		// Tags this object as "ChoiceList" after the superclass constructor has copied the state
		// of the passed object.
		setSerializationObjectType("ChoiceList");
	}

    // serialization stuffs
	private static final long serialVersionUID = -4846791583317622779L;
	private static final String INTERNAL_CHOICES = "internalChoices";
	private static final String IBMAP = "ibmap";
	/**
	 * Only "ibmap" is declared persistent, so the stream holds this class's state solely as that
	 * map and not as a direct internalChoices field.
	 */
	private static final ObjectStreamField[] serialPersistentFields = {
		new ObjectStreamField(IBMAP, HashMap.class)
	};

	protected Object
	readResolve() throws ObjectStreamException
	{
		// carry the deserialized choices over to the resolved instance
		ChoiceListImpl cli = (ChoiceListImpl)super.readResolve();
		// A reference is assigned, not a copy, so the resolved instance and this one share the
		// same list object.
		cli.internalChoices = this.internalChoices;
		return cli;
	}
	
	/** ChoiceListImpl members -- to use in serialization */
	private void
	writeObject(java.io.ObjectOutputStream s) throws IOException
	{
		Logger sl = Util.serializableLogger;
		if (sl.isDebugEnabled()) sl.debug("writeObject "+this);
		if (sl.isDebugEnabled()) sl.debug("writeObject s.putFields");
		ObjectOutputStream.PutField pf = s.putFields();
		HashMap ibmap = new HashMap();
		// Writing through iList() stores an empty ArrayList rather than null when the list was
		// never used.
		ibmap.put(INTERNAL_CHOICES, this.iList());

		if (sl.isDebugEnabled()) sl.debug("writeObject pf.put ibmap "+ibmap);
		pf.put(IBMAP, ibmap);

		if (sl.isDebugEnabled()) sl.debug("writeObject s.writeFields");
		s.writeFields();
		if (sl.isDebugEnabled()) sl.debug("writeObject done ChoiceListImpl");
	}

	/** ChoiceListImpl members -- to use in deserialization */
	@SuppressWarnings("unchecked")
	private void
	readObject(java.io.ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		Logger sl = Util.serializableLogger;
		if (sl.isDebugEnabled()) sl.debug("readObject "+this);
		if (sl.isDebugEnabled()) sl.debug("readObject s.readFields");
		ObjectInputStream.GetField gf = s.readFields();
		if (sl.isDebugEnabled()) sl.debug("readObject gf.get ibmap");
		HashMap ibmap = (HashMap)gf.get(IBMAP, null);
		if (sl.isDebugEnabled()) sl.debug("readObject ibmap "+ibmap);

		// A missing key leaves internalChoices null; iList() then builds an empty list on the next
		// access.
		this.internalChoices = (List)ibmap.get(INTERNAL_CHOICES);
		if (sl.isDebugEnabled()) sl.debug("readObject done ChoiceListImpl");
	}
}
