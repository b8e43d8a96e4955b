/*
 * Keeps values behind soft references in a HashMap, so the garbage collector may reclaim a value
 * while its key stays mapped. put, putAll and the copy constructor wrap each value in a new
 * SoftReference, and get, remove, the entry view and the values view unwrap it. A get that finds a
 * cleared reference drops the entry. Size and key lookups come from HashMap unchanged, so they
 * still count entries whose values are gone.
 */
package com.fentanix.wcm.toolkit.util;

import java.lang.ref.SoftReference;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

public class WcmSoftReferenceMap extends HashMap {

    public WcmSoftReferenceMap() {
	}

	public WcmSoftReferenceMap(int initialCapacity) {
		super(initialCapacity);
	}

	public WcmSoftReferenceMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public WcmSoftReferenceMap(Map t) {
		// copy through put so every value gets wrapped in a SoftReference
		Iterator iter = t.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Returns null both when the key was absent and when its value had already been reclaimed.
	 */
	public Object remove(Object key) {
		SoftReference sr = null;
		
		sr = (SoftReference) super.remove(key);
		if (sr != null) {
			return sr.get();
		}
		
		return null;
	}
	
	/**
	 * Scans the unwrapping entry view, so reclaimed values and stored nulls never match.
	 */
	public boolean containsValue(Object value) {
		Set entries = entrySet();
		
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object o = entry.getValue();
			if (o != null && o.equals(value)) {
				return true; // contains value
			}
		}
		
		return false;
	}


	public Set entrySet() {
		Set realSet = super.entrySet();
		
		return new WcmEntrySetWrapper(realSet);
	}
	

	/**
	 * A cleared referent removes the key; a stored null reads the same way and is dropped on its
	 * first get.
	 */
	public Object get(Object key) {
		SoftReference sr = (SoftReference) super.get(key);
		
		if (sr != null) {
			Object o = sr.get();
			if (o == null) {
				remove(key);
			}
			return o;
		}
		
		return null;
	}
	
	public Collection values() {
		Collection real = super.values();
		return new WcmValuesCollectionWrapper(real);
	}

	/**
	 * Wraps every value, null included, and returns the previous referent, which is null if it was
	 * reclaimed.
	 */
	public Object put(Object key, Object value) {
		SoftReference sr = new SoftReference(value);
		SoftReference osr = (SoftReference)super.put(key, sr);
		
		return (osr == null ? null : osr.get());
	}

	public void putAll(Map m) {
		Iterator iter = m.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Treats a reclaimed value as absent; after inserting it returns put's result, which is null
	 * because get found no live value.
	 */
	public Object putIfAbsent(Object key, Object value) {
		Object v = get(key);
		if (v == null) {
			v = put(key, value);
		}
		return v;
	}

	/**
	 * Works on unwrapped values: a missing or reclaimed old value takes value as is, and a null
	 * result removes the key.
	 */
	public Object merge(Object key, Object value, BiFunction remappingFunction) {
		Object oldValue = get(key);
		Object newValue = (oldValue == null) ? value : remappingFunction.apply(oldValue, value);
		if (newValue == null) {
			remove(key);
		} else {
			put(key, newValue);
		}
		return newValue;
	}
		
	/**
	 * The iterator wraps each backing entry so callers see referents; removal through it goes to
	 * the backing map.
	 */
	private class WcmEntrySetWrapper extends AbstractSet {
		
		private Set realSet = null;
		
		private WcmEntrySetWrapper(Set real) {
			this.realSet = real;
		}
		
		public int size() {
			return realSet.size();
		}
		
		public Iterator iterator() {
			return new Iterator() {
				
				private Iterator realIterator = realSet.iterator();

				public boolean hasNext() {
					return realIterator.hasNext();
				}

				public Object next() {
					Map.Entry entry = (Map.Entry) realIterator.next();
					WcmMapEntryWrapper wrappedEntry = new WcmMapEntryWrapper(entry);
					
					return wrappedEntry;
				}

				public void remove() {
					realIterator.remove();
					
				}
				
			};
		}
		
	}
	
	private class WcmValuesCollectionWrapper extends AbstractCollection {
		
		private Collection realCollection = null;
		
		private WcmValuesCollectionWrapper(Collection real) {
			this.realCollection = real;
		}
		
		public Iterator iterator() {
			return new Iterator() {
				
				private Iterator realIterator = realCollection.iterator();

				public boolean hasNext() {
					return realIterator.hasNext();
				}

				// Returns null for entries whose referent has been reclaimed.
				public Object next() {
					SoftReference sr = (SoftReference) realIterator.next();
					return sr.get();
				}

				public void remove() {
					realIterator.remove();
				}
				
			};
		}
		
		public int size() {
			return realCollection.size();
		}
		
	}
	
	private class WcmMapEntryWrapper implements Map.Entry {
		
		private Map.Entry realMapEntry = null;
		
		private WcmMapEntryWrapper(Map.Entry real) {
			this.realMapEntry = real;
		}

		public Object getKey() {
			return realMapEntry.getKey();
		}

		/**
		 * Null once the referent is reclaimed.
		 */
		public Object getValue() {
			SoftReference sr = (SoftReference) realMapEntry.getValue();
			return sr.get();
		}

		/**
		 * Stores a fresh SoftReference in the backing entry and returns the old referent, which
		 * may already be null.
		 */
		public Object setValue(Object value) {
			SoftReference sr = (SoftReference) realMapEntry.getValue();
			Object oldValue = sr.get();
			
			SoftReference nsr = new SoftReference(value);
			
			realMapEntry.setValue(nsr);
			
			return oldValue;
		}
		
		/**
		 * Hashes the key and the referent.
		 */
		public int hashCode() {
			Object key = getKey();
			Object value = getValue();
			return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}		
	}
}
