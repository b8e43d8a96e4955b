/*
 * Wraps an ArrayList as a java.util.List that records whether it has been changed. Each mutating
 * List method, and remove, set and add on the iterators it hands out, set the isDirty flag before
 * delegating to the backing list, while reads delegate unchanged. subList returns another
 * ValuesImpl over a view of the same backing list and keeps it in sublists. setIsDirty pushes the
 * flag down to those views and to any DirtiableObject elements, and isDirty reports true if any of
 * them is dirty. Serialization writes only the list and the flag.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Values;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * This class contains an implementation of com.fentanix.wcm.api.Values and associated internal methods.
 * 
 * <p>Also see the public interface documentation for this class.
 *
 */
public final class ValuesImpl
implements
    List,
    Values,
    DirtiableObject,
    Serializable
{
     
    // The object implementation is structured internally as an ArrayList (a type of java.util.List).
    // Since this class implements all the methods of the java.util.List interface, users can
    // treat it as a List directly.
    

	protected ValuesImpl()
    {
        // The backing list is the empty ArrayList from the field initializer, and the flag starts
        // false.
        logger.info("[enter] ValuesImpl");
    }

	
	/**
	 * Builds a view over a sub-list of another instance, replacing the field initializer's
	 * ArrayList so that reads and writes go straight to the parent's backing list.
	 */
	private ValuesImpl(List list)
	{
		super();
		this.list = list;
	}

    /**
     * Serialize all the data for this document to a big string for debugging.  This does not use
     * the GetterMap.
     * @return the serialized string
     */
    public String toString()
    {
        logger.info("[enter] toString");
        // Worked example: elements "a" and "b" give "ValuesImpl {2} [[a][b]]", and an empty list
        // gives "ValuesImpl {0} []".
        String desc = "ValuesImpl {" + size() + "} [";
        for (int ii = 0; ii < this.size(); ii++) {
            Object value = this.get(ii);
            desc += ("[" + value + "]");
        }
        desc += "]";
        return desc;
    }

	public void setIsDirty(boolean isDirty)
	{
		String msg = "[setter] setIsDirty";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " value:<" + isDirty + ">");
		}
		else {
			logger.info(msg);
		}
		this.isDirty = isDirty;

		// push the state down to the sub-lists and the contained values
		if (sublists != null) {
			Iterator it = sublists.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof DirtiableObject) {
					DirtiableObject di = (DirtiableObject) o;
					try {
						di.setIsDirty(isDirty);
					} catch (ConcurrentModificationException e) {
						it.remove();
					}
				}
			}
		}
		// Elements are reached through this.iterator(), which is a dirtying wrapper, but only next
		// is called, so walking it marks nothing dirty.
		Iterator it = this.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof DirtiableObject) {
				DirtiableObject di = (DirtiableObject) o;
				di.setIsDirty(isDirty);
			}
		}
	}

	public boolean isDirty()
	{
		String msg = "[enter] isDirty";
		if (logger.isDebugEnabled()) {
			logger.debug(msg);
		} else {
			logger.info(msg);
		}

		// Stops at the first dirty source, checked in this order: own flag, tracked sub-lists,
		// then DirtiableObject elements. The exit log line is reached only when all are clean.
		if (isDirty) {
			return true;
		}
		if (sublists != null) {
			Iterator it = sublists.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof DirtiableObject) {
					DirtiableObject di = (DirtiableObject) o;
					try {
						if (di.isDirty()) {
							return true;
						}
					} catch (ConcurrentModificationException e) {
						it.remove();
					}
				}
			}
		}
		Iterator it = this.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof DirtiableObject) {
				DirtiableObject di = (DirtiableObject) o;
				if (di.isDirty()) {
					return true;
				}
			}
		}
		logger.info("[exit] isDirty");
		return false;
	}

	// delegation methods to list and implementation of subList below (for management of sub-Values)
	public void add(int index, Object element)
	{
		this.isDirty = true;
		list.add(index, element);
	}

	public boolean add(Object o)
	{
		this.isDirty = true;
		return list.add(o);
	}

	public boolean addAll(int index, Collection c)
	{
		this.isDirty = true;
		return list.addAll(index, c);
	}

	public boolean addAll(Collection c)
	{
		this.isDirty = true;
		return list.addAll(c);
	}

	public void clear()
	{
		this.isDirty = true;
		list.clear();
	}

	public Object remove(int index)
	{
		this.isDirty = true;
		return list.remove(index);
	}

	public boolean remove(Object o)
	{
		this.isDirty = true;
		return list.remove(o);
	}

	public Object set(int index, Object element)
	{
		this.isDirty = true;
		return list.set(index, element);
	}

	public List subList(int fromIndex, int toIndex)
	{
		// The view shares storage with this list, so changes made through it show here. It is kept
		// in sublists so dirty state can be pushed down to it and read back from it. Each call
		// adds another entry, even for a range already requested.
		ValuesImpl subv = new ValuesImpl(this.list.subList(fromIndex, toIndex));
		if (sublists == null)
			sublists = new Vector();
		sublists.add(subv);  // remember pointers to the many sub-lists
		return subv;
	}

	// direct delegation methods
	public ListIterator listIterator() 
	{
		return dirtying(list.listIterator());
	}

	public ListIterator listIterator(int index) 
	{
		return dirtying(list.listIterator(index));
	}

	/**
	 * Wraps a list iterator so that remove, set and add mark the creating ValuesImpl dirty before
	 * delegating. Navigation methods pass straight through.
	 */
	private ListIterator dirtying(final ListIterator li)
	{
		return new ListIterator() {
			public boolean hasNext() { return li.hasNext(); }
			public Object next() { return li.next(); }
			public boolean hasPrevious() { return li.hasPrevious(); }
			public Object previous() { return li.previous(); }
			public int nextIndex() { return li.nextIndex(); }
			public int previousIndex() { return li.previousIndex(); }
			public void remove() { ValuesImpl.this.isDirty = true; li.remove(); }
			public void set(Object o) { ValuesImpl.this.isDirty = true; li.set(o); }
			public void add(Object o) { ValuesImpl.this.isDirty = true; li.add(o); }
		};
	}

	public int lastIndexOf(Object o) 
	{
		return list.lastIndexOf(o);
	}

	public int indexOf(Object o) 
	{
		return list.indexOf(o);
	}

	public Object get(int index)
	{
		return list.get(index);
	}

	public boolean retainAll(Collection c)
	{
		this.isDirty = true;
		return list.retainAll(c);
	}

	public boolean removeAll(Collection c)
	{
		this.isDirty = true;
		return list.removeAll(c);
	}

	public boolean contains(Object o)
	{
		return list.contains(o);
	}

	public boolean containsAll(Collection c)
	{
		return list.containsAll(c);
	}

	public Object[] toArray() 
	{
		return list.toArray();
	}

	public Object[] toArray(Object[] a) 
	{
		return list.toArray(a);
	}

	public Iterator iterator()
	{
		// Returns the same dirtying list iterator, so a removal during plain iteration also marks
		// this list dirty.
		return dirtying(list.listIterator());
	}

	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	public int size()
	{
		return list.size();
	}
	
	private boolean isDirty = false;
	private List list = new ArrayList();
	/**
	 * Stays null until the first subList call. It is not serialized, so a deserialized instance
	 * tracks no sub-lists.
	 */
	private Vector sublists = null; // sub-lists handed out by subList
    
	private static final long serialVersionUID = -4846791583317622779L;


    private static final String IS_DIRTY = "isDirty";
    private static final String LIST = "list";
	private static final String IBMAP = "ibmap";

	private static final ObjectStreamField[] serialPersistentFields = {
	    new ObjectStreamField(IS_DIRTY, Boolean.TYPE),
		new ObjectStreamField(IBMAP, HashMap.class)
    };

    /**
     * The list travels inside a HashMap under the "list" key, matching the ibmap field declared in
     * serialPersistentFields, and readObject expects that same layout.
     */
    private void writeObject(ObjectOutputStream s)
    	throws IOException
    {
        ObjectOutputStream.PutField pf = s.putFields();
		HashMap ibmap = new HashMap();
		ibmap.put(LIST, list);
        pf.put(IBMAP, ibmap);
        pf.put(IS_DIRTY, isDirty);
        s.writeFields();
    }

    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        ObjectInputStream.GetField gf = s.readFields();
		HashMap ibmap = (HashMap) gf.get(IBMAP, null);
		list = (List) ibmap.get(LIST);
        isDirty = gf.get(IS_DIRTY, false);
    }

	private static final Logger logger = Logger.getLogger(ValuesImpl.class);
}
