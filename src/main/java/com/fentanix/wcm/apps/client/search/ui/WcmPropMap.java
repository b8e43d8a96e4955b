/*
 * Builds, from one or more lists of search property descriptions, a filtered Vector of wrapped
 * descriptions plus two lookup maps: exact property name to id, and id to property info. The
 * builders are initialize (through the full constructor or setPropDescList), the two intersection
 * methods and createUnionList. Each of them clears both maps and starts a new list before filling
 * it, so the latest build replaces earlier content. Filters can drop non-searchable,
 * non-selectable or object-typed properties. The union path sorts the list and then merges
 * same-named neighbours, and getPropInfoBySymName reads back through both maps.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class WcmPropMap {

	/**
	 * Keyed by property id and holding the WcmPropInfo for each accepted description, including
	 * ones whose name repeats an earlier entry; only single calls are synchronized, so a
	 * clear-then-refill is not atomic.
	 */
	private Map m_infoMap = Collections.synchronizedMap( new TreeMap() );
	/**
	 * Maps the exact-case property name to an id (TreeMap natural String order);
	 * getPropInfoBySymName goes through this map to reach m_infoMap.
	 */
	private Map m_nameMap = Collections.synchronizedMap( new TreeMap() );
	/**
	 * These three filter fields are read only by initialize and toString; the intersection and
	 * union builders take their own filter arguments and leave the fields unchanged.
	 */
	private boolean m_filterNonSearchable = false;
	private boolean m_filterNonSelectable = false;
	private boolean m_filterObjectBased = false;
	/**
	 * Set when initialize or addToUnion meets a name already mapped; nothing resets it, so once
	 * true it stays true through later builds and into copies.
	 */
	private boolean m_foundDuplicateProperties = false;
	private Vector m_list = null; //list of WcmWrappedPD objects
	
	public WcmPropMap() {
	}
	
	/**
	 * Stores the filters before building because initialize reads them from the fields.
	 */
	public WcmPropMap( SearchPropertyDescriptions list, boolean filterNonSearchable, boolean filterNonSelectable, 
			boolean filterObjectBased, boolean makeListUnique, int objType ) {
		
		m_filterNonSearchable = filterNonSearchable;
		m_filterNonSelectable = filterNonSelectable;
		m_filterObjectBased = filterObjectBased;
		
		initialize( list, makeListUnique, objType );
	}
	
	//Copy constructor
	public WcmPropMap( WcmPropMap orig ) {
		
		// Copies the maps and shares the list with orig. m_list stops being shared once either
		// object builds a new one. A null orig gives an empty map with all filters off.
		if ( orig != null ) {
			m_infoMap = Collections.synchronizedMap( new TreeMap( orig.m_infoMap ) );
			m_nameMap = Collections.synchronizedMap( new TreeMap( orig.m_nameMap ) );
			m_filterNonSearchable = orig.m_filterNonSearchable;
			m_filterNonSelectable = orig.m_filterNonSelectable;
			m_filterObjectBased = orig.m_filterObjectBased;
			m_foundDuplicateProperties = orig.m_foundDuplicateProperties;
			m_list = orig.m_list; //copies only the reference
		}
	}
	
	/**
	 * Rebuilds an existing object the same way as the full constructor, with the filters stored
	 * first for initialize to read.
	 */
	public void setPropDescList( SearchPropertyDescriptions list, boolean filterNonSearchable, boolean filterNonSelectable, 
			boolean filterObjectBased, boolean makeListUnique, int objType ) {
		
		m_filterNonSearchable = filterNonSearchable;
		m_filterNonSelectable = filterNonSelectable;
		m_filterObjectBased = filterObjectBased;
		
		initialize( list, makeListUnique, objType );
	}
	
	/**
	 * Chooses which lists to intersect from the type codes in nObjType: (1,2) gives documents with
	 * folders, (1,15) documents with custom objects, (2,15) folders with custom objects, and any
	 * three-element array uses all three lists; list itself is only null-checked, and any other
	 * pair or length leaves current content untouched.
	 */
	public void createIntersectedList( SearchPropertyDescriptions list, SearchPropertyDescriptions Doclist, 
			SearchPropertyDescriptions Folderlist, SearchPropertyDescriptions CustomObjectlist, boolean filterNonSearchable, 
			boolean filterNonSelectable, boolean filterObjectBased, int[] nObjType ) {
		
		if ( list == null || nObjType == null || nObjType.length < 2 ) {
			return;
		}

		if ( nObjType.length == 2 ) {
			
			if ( nObjType[0] == 1 && nObjType[1] == 2 ) {

				createIntersectedList( Doclist, Folderlist, filterNonSearchable, filterNonSelectable, filterObjectBased );

			} else if ( nObjType[0] == 1 && nObjType[1] == 15 ) {

				createIntersectedList( Doclist, CustomObjectlist, filterNonSearchable, filterNonSelectable, filterObjectBased );

			} else if ( nObjType[0] == 2 && nObjType[1] == 15 ) {

				createIntersectedList( Folderlist, CustomObjectlist, filterNonSearchable, filterNonSelectable, filterObjectBased );

			}

		} else if ( nObjType.length == 3 ) {

			createIntersectedList( Doclist, Folderlist, CustomObjectlist, filterNonSearchable, filterNonSelectable, filterObjectBased );

		}
		
	}

	/**
	 * Keeps each filtered property of list1 whose name also appears, ignoring case, in list2,
	 * wrapped with source type 0 in list1's order; e.g. list1 [Title, Size] with list2 [title]
	 * keeps only Title, and no duplicate merge runs here.
	 */
	public void createIntersectedList( SearchPropertyDescriptions list1, SearchPropertyDescriptions list2, 
			boolean filterNonSearchable, boolean filterNonSelectable, boolean filterObjectBased ) { 

		SearchPropertyDescription curProp = null;
		
		try {
			
			//make sure both are valid
			if ( list1 != null && list2 != null ) {
				
				// Clearing happens only after both lists are known to be non-null, so a null
				// argument keeps the previous content.
				m_infoMap.clear();
				m_nameMap.clear();
				
				m_list = new Vector();

				for ( Iterator it = list1.iterator(); it.hasNext(); ) {
					curProp = (SearchPropertyDescription)it.next();
					WcmPropInfo info = new WcmPropInfo( curProp );
					
					//check for filtering issues
					if ( ( filterNonSearchable && !info.getIsSearchable() ) || 
						 ( filterNonSelectable && !info.getIsSelectable() ) || 
						 ( filterObjectBased && ( info.getDataType() == Property.TYPE_OBJECT ) ) ) {
						continue;
					}

					
					//check to see if this prop is in the 2nd list
					if ( true == this.FindSearchProp( curProp, list2 ) ) {
						//this is the intersected prop
						
						//add prop name-to-id and id-to-info mapping
						m_nameMap.put( curProp.getName(), curProp.getId() );
						m_infoMap.put( curProp.getId(), info );
						
						//put this prop on list of magic cells
						m_list.add( new WcmWrappedPD( curProp, 0 ) );
					}
				}
				
			}
			
		} catch ( Exception e ) {
			System.out.println( "Caught error in createIntersectedList(): " + e.getMessage() );
		}
		
	}
	

	/**
	 * Like the two-list form, but a property must be found in both list2 and list3, and afterwards
	 * same-named neighbours in list1's order are collapsed by removeDuplicates().
	 */
	public void createIntersectedList( SearchPropertyDescriptions list1, SearchPropertyDescriptions list2, 
			SearchPropertyDescriptions list3, boolean filterNonSearchable, boolean filterNonSelectable, boolean filterObjectBased ) { 

		SearchPropertyDescription curProp = null;
		
		try {
			
			//make sure all are valid
			if ( list1 != null && list2 != null && list3 != null ) {
				
				m_infoMap.clear();
				m_nameMap.clear();
				
				m_list = new Vector();

				for ( Iterator it = list1.iterator(); it.hasNext(); ) {
					curProp = (SearchPropertyDescription)it.next();
					WcmPropInfo info = new WcmPropInfo( curProp );
					
					//check for filtering issues
					if ( ( filterNonSearchable && !info.getIsSearchable() ) || 
						 ( filterNonSelectable && !info.getIsSelectable() ) || 
						 ( filterObjectBased && ( info.getDataType() == Property.TYPE_OBJECT ) ) ) {
						continue;
					}

					
					//check to see if this prop is in the 2nd and 3rd lists
					if ( ( true == this.FindSearchProp( curProp, list2 ) ) && 
					     ( true == this.FindSearchProp( curProp, list3 ) ) ) {
						//this is the intersected prop
						
						//add prop name-to-id and id-to-info mapping
						m_nameMap.put( curProp.getName(), curProp.getId() );
						m_infoMap.put( curProp.getId(), info );
						
						//put this prop on list of magic cells
						m_list.add( new WcmWrappedPD( curProp, 0 ) );
					}
				}
				
				//remove consecutive dups based on name
				this.removeDuplicates();
				
			}
			
		} catch ( Exception e ) {
			System.out.println( "Caught error in createIntersectedList(): " + e.getMessage() );
		}
		
	}
	


	/**
	 * Linear scan comparing names ignoring case, so one intersection costs about size(list1) times
	 * size(list2) comparisons; entries with a null name never match, and an exception is reported
	 * and treated as not found.
	 */
	private boolean FindSearchProp( SearchPropertyDescription theProp, SearchPropertyDescriptions list ) {

		String propName1, propName2;
		
		if ( null == list || null == theProp ) {
			return false;
		}
		
		try {
			for ( Iterator it = list.iterator(); it.hasNext(); ) {
				
				SearchPropertyDescription curProp = (SearchPropertyDescription)it.next();
				propName1 = theProp.getName();
				propName2 = curProp.getName();
				if ( propName1 != null && propName2 != null ) {
					//Do NOT use WcmString here
					if ( 0 == propName1.compareToIgnoreCase( propName2 ) ) {
						return true; //found it
					}
				}
			}
					
		} catch ( Exception e ) {
			System.out.println( "Caught error in FindSearchProp(): " + e.getMessage() );
			return false;
		}
		
		return false;
	}

	/*
	 * Combine the selected property lists into a sorted union of properties.
	 * 
	 * Consecutive properties with the same name are merged afterwards.
	 */
	public void createUnionList( SearchPropertyDescriptions docList, SearchPropertyDescriptions folderList, SearchPropertyDescriptions customObjList, 
    		boolean[] objType, boolean filterNonSearchable, boolean filterNonSelectable, boolean filterObjectBased, boolean makeListUnique ) {
		
		// objType needs at least three entries: index 0 selects docList, 1 folderList and 2
		// customObjList; a shorter array throws after the maps were cleared, leaving only what was
		// added before the failing index.
		try {
			
			m_infoMap.clear();
			m_nameMap.clear();
			
			m_list = new Vector();

			if ( objType[0] ) {
				addToUnion( docList, BaseObject.TYPE_DOCUMENT, filterNonSearchable, filterNonSelectable, filterObjectBased, makeListUnique );
			}
			
			if ( objType[1] ) {
				addToUnion( folderList, BaseObject.TYPE_FOLDER, filterNonSearchable, filterNonSelectable, filterObjectBased, makeListUnique );
			}
			
			if ( objType[2] ) {
				addToUnion( customObjList, BaseObject.TYPE_CUSTOMOBJECT, filterNonSearchable, filterNonSelectable, filterObjectBased, makeListUnique );
			}
			
			// The sorted result replaces m_list; removeDuplicates compares only neighbours, so
			// merging depends on same-named entries being adjacent in this order.
			m_list = PropertyUtil.sort(m_list);
			
			// The number of selected types picks the merge mode: with 3, only names present three
			// times in a row are merged, and with fewer, any adjacent pair is merged.
			int nObjTypeCount = 0;
			if ( objType[0] )
				nObjTypeCount++;
			if ( objType[1] )
				nObjTypeCount++;
			if ( objType[2] )
				nObjTypeCount++;
			
			this.removeDuplicates(nObjTypeCount);
			
		} catch ( Exception e ) {
			System.out.println( "Caught error in createUnionList(): " + e.getMessage() );
		}
		
	}


	/**
	 * Appends each filtered property of one list to m_list, tagged with objType; unlike initialize
	 * it appends repeated names too and only flags them, so the later merge sees every source
	 * type.
	 */
	private void addToUnion( SearchPropertyDescriptions list, int objType, boolean filterNonSearchable, boolean filterNonSelectable, 
			boolean filterObjectBased, boolean makeListUnique ) {
		
		try {
			if ( list != null ) {
				
				for ( Iterator it = list.iterator(); it.hasNext(); ) {
					SearchPropertyDescription prop = (SearchPropertyDescription)it.next();
					WcmPropInfo info = new WcmPropInfo( prop );
					
					if ( ( filterNonSearchable && !info.getIsSearchable() ) || 
							 ( filterNonSelectable && !info.getIsSelectable() ) || 
							 ( filterObjectBased && ( info.getDataType() == Property.TYPE_OBJECT ) ) ) {
							continue;
					}
					
					// Info is stored by id before the duplicate check, so every accepted id is
					// reachable in m_infoMap even when its name is already mapped.
					m_infoMap.put( prop.getId(), info );
					WcmWrappedPD wProp = new WcmWrappedPD( prop, objType );

					// The first selected list that supplies a name keeps the name-to-id entry;
					// e.g. Title from documents wins over Title from folders.
					if ( m_nameMap.containsKey( prop.getName() ) ) {
						m_foundDuplicateProperties = true;
						m_list.add( wProp );
					} else {
						m_nameMap.put( prop.getName(), prop.getId() );
						m_list.add( wProp );
					}
				}
			}
			
		} catch ( Exception e ) {
			System.out.println( "Caught error in addToUnion(): " + e.getMessage() );
		}
		
	}
	
	//Remove consecutive duplicates checking on the full name
	private void removeDuplicates( int nObjTypeCnt ) {
		
		// With fewer than three types, an entry whose name matches the last kept entry (ignoring
		// case) is removed and the kept one gets source type 0; prev does not advance on removal,
		// so [Title(doc), title(folder), Size] becomes [Title(0), Size].
		WcmWrappedPD prev2 = null;
		WcmWrappedPD prev = null;
		WcmWrappedPD curr = null;
		
		if(m_list==null) return;
		
		try {
			//this is "2" select type.
			if(nObjTypeCnt<3) {
				for ( Iterator it=m_list.iterator(); it.hasNext(); ) {
					curr = (WcmWrappedPD)it.next();
					if ( prev != null && WcmString.compareIgnoreCase( curr.getName(), prev.getName() ) == 0 ) {
						prev.setSourceObjType( 0 );
						it.remove();
					} else {
						prev = curr;
					}			
				}
			//this is "3" select type search
			} else if(nObjTypeCnt==3) {
				// With three types a window of three entries is used: when the current name
				// matches both previous names, the current entry gets source type 0 and the two
				// before it are flagged common; names shared by only two types stay as separate
				// entries.
				for ( Iterator it=m_list.iterator(); it.hasNext(); ) {
					curr = (WcmWrappedPD)it.next();
					if ( prev != null && prev2 != null && WcmString.compareIgnoreCase( curr.getName(), prev.getName() ) == 0 &&
						WcmString.compareIgnoreCase( curr.getName(), prev2.getName() ) == 0) 		
					{
						curr.setSourceObjType( 0 );
						prev2.setIsCommonProp( true );
						prev.setIsCommonProp( true );
					} 
					prev2 = prev;
					prev = curr;
				}
				
				// Flagged entries are removed in a second pass, so [A(doc), A(folder), A(custom),
				// B] ends as [A(0), B].
				for ( Iterator it=m_list.iterator(); it.hasNext(); ) {
					curr = (WcmWrappedPD)it.next();
					if ( curr.getIsCommonProp() ) {
						it.remove();
					}			
				}
			}	
		} catch(Exception e) {
			System.out.println( "Error in removeDuplicates(): " + e.getMessage() );
		}
	}
	
	/**
	 * The same adjacent merge as the fewer-than-three branch above, used after a three-list
	 * intersection.
	 */
	private void removeDuplicates() {
		
		WcmWrappedPD prev = null;
		WcmWrappedPD curr = null;
		
		try {

			if ( m_list != null ) {
				
				for ( Iterator it=m_list.iterator(); it.hasNext(); ) {
					curr = (WcmWrappedPD)it.next();
					if ( prev != null && WcmString.compareIgnoreCase( curr.getName(), prev.getName() ) == 0 ) {
						prev.setSourceObjType( 0 );
						it.remove();
					} else {
						prev = curr;
					}			
				}
			} 
		} catch ( Exception e ) {
			System.out.println( "Error in removeDuplicates(): " + e.getMessage() );
		}
		
	}
	
	/**
	 * Builds from one list using the stored filter fields and tags every entry with the single
	 * objType; a null list returns before clearing, so earlier content stays; with makeListUnique
	 * a repeated name is left out of m_list but its info is still stored under its own id.
	 */
	private void initialize( SearchPropertyDescriptions list, boolean makeListUnique, int objType ) {
		
		try {
			if ( list != null ) {
				m_infoMap.clear();
				m_nameMap.clear();

				m_list = new Vector();

				for ( Iterator it = list.iterator(); it.hasNext(); ) {
					SearchPropertyDescription prop = (SearchPropertyDescription)it.next();
					WcmPropInfo info = new WcmPropInfo( prop );
					
					if ( ( m_filterNonSearchable && !info.getIsSearchable() ) || 
							 ( m_filterNonSelectable && !info.getIsSelectable() ) || 
							 ( m_filterObjectBased && ( info.getDataType() == Property.TYPE_OBJECT ) ) ) {
							continue;
					}
					
					m_infoMap.put( prop.getId(), info );
					WcmWrappedPD wProp = new WcmWrappedPD( prop, objType );
					
					if ( m_nameMap.containsKey( prop.getName() ) ) {
						m_foundDuplicateProperties = true;
						if ( !makeListUnique ) {
							m_list.add( wProp );
						}
					} else {
						m_nameMap.put( prop.getName(), prop.getId() );
						m_list.add( wProp );
					}
				}
			}
			
		} catch ( Exception e ) {
			System.out.println( "Caught error in initialize(): " + e.getMessage() );
		}
		
	}
	
	//public methods
	public Vector getSearchPropertyDescriptions() {
		// Returns the internal Vector itself, null until a build has run, so changes made through
		// it reach this object and any copy sharing it.
		return m_list;
	}
	
	/**
	 * Makes two exact-case lookups, name to id and then id to info, and returns a new WcmPropInfo
	 * built from the stored one; an empty or unknown name gives null, and a null name throws
	 * inside the try, is reported, and also gives null.
	 */
	public WcmPropInfo getPropInfoBySymName( String symbolicName ) {
		
		try {

			if ( symbolicName.length() > 0 ) {
				String id = (String)m_nameMap.get( symbolicName );
				if ( id == null )
					return null;
				
				WcmPropInfo info = (WcmPropInfo)m_infoMap.get( id );
				if ( info == null )
					return null;
				
				return new WcmPropInfo( info );	
			}
			
		} catch ( Exception e ) {
			System.out.println( "error in getPropInfoBySymName(): " + e.getMessage() );
		}
		
		return null;
	}
	
	public String toString() {
		// Joins the three filter flags, e.g. "true; false; true".
		String retStr = new String();
		
		retStr += new Boolean( m_filterNonSearchable ).toString() + "; ";
		retStr += new Boolean( m_filterNonSelectable ).toString() + "; ";
		retStr += new Boolean( m_filterObjectBased ).toString();
		
		return retStr; 
	}
	
	public boolean foundDuplicates() {
		return m_foundDuplicateProperties;
	}
	
	
	
}
