package com.fentanix.wcm.api;

import com.fentanix.wcm.api.impl.ExceptionUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
  Collection of strings representing mime types.
 */
public final class MimeTypes extends Vector {

  /** indicates content has mime type of "application/x-filenet-workflowdefinition" */
  public static final String FILENET_WORKFLOWDEFINITION = "application/x-filenet-workflowdefinition";
  
  /** indicates content has mime type of "application/x-filenet-xpdlworkflowdefinition" */
  public static final String FILENET_XPDLWORKFLOWDEFINITION = "application/x-filenet-xpdlworkflowdefinition";

  /** indicates content has mime type of "application/x-filenet-documentassembly" */
  public static final String FILENET_DOCUMENTASSEMBLY = "application/x-filenet-documentassembly";

  /** indicates content has mime type of "application/x-filenet-publishtemplate" */
  public static final String FILENET_PUBLISHTEMPLATE = "application/x-filenet-publishtemplate";

  /** indicates content has mime type of "application/x-filenet-searchtemplate" */
  public static final String FILENET_SEARCHTEMPLATE = "application/x-filenet-searchtemplate";

  /** indicates content has mime type of "application/x-filenet-search" */
  public static final String FILENET_SEARCH = "application/x-filenet-search";

  /** indicates content has mime type of "application/x-filenet-external" */
  public static final String FILENET_APPLICATION_EXTERNAL = "application/x-filenet-external";

  /** indicates content has mime type of "application/x-filenet-scenariodefinition" */
  public static final String FILENET_APPLICATION_SCENARIODEFINITION = "application/x-filenet-scenariodefinition";

  /** indicates content has mime type of "multipart/x-filenet-external" */
  public static final String FILENET_MULTIPART_EXTERNAL             = "multipart/x-filenet-external";

  /** indicates content has mime type of "application/x-filenet-declarerecordentrytemplate" */
  public static final String FILENET_DECLARE_RECORDTEMPLATE         = "application/x-filenet-declarerecordentrytemplate";
  /**
    Default constructor -- creates a list with no mime types.
  */
  public MimeTypes() { super(); }
  /**
    Constructor -- creates a list using the mime types in the argument list.
  */
  public MimeTypes( MimeTypes toClone ) { super( toClone ); }
  /**
    Constructor -- creates a list with a single mime type from the
    argument.
    @param mimeType mime type to add to the list
  */
  public MimeTypes( String mimeType ) {
    // Calls Vector's add directly, skipping the String check below, so this constructor stores
    // whatever mimeType it is given, null included.
    super.add( mimeType );
  }
  /**
    Adds a new mime type to the list of mime types at an arbitrary
    position.
    @param index position in the list to place the new type
    @param mt new mime type to add
    @exception IllegalArgumentException if mt is not a String
    @see Vector#add(int, Object)
  */
  public void add( int index, Object mt ) throws IllegalArgumentException {
    // The test runs before super.add, so a rejected value leaves the list unchanged. null is not
    // an instance of String, so null is rejected too.
    if( !(mt instanceof String) )
      throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException());
    super.add( index, mt );
  }
  /**
    Adds a new mime type to the end of the list of mime types.
    @param mt mime type to add
    @exception IllegalArgumentException if mt is not a String
    @see Vector#add(Object)
  */
  public boolean add( Object mt ) throws IllegalArgumentException {
    // Same rule as add(int, Object): non-Strings and null throw IllegalArgumentException after
    // passing through ExceptionUtil.logMe, whose result is cast back and thrown.
    if( !(mt instanceof String) )
      throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException());
    // Vector.add always returns true, so this result tells callers nothing.
    return( super.add( mt ) );
  }
  /**
    Adds a collection of mime types to the list.
    @param mtc collection of mime types to add
    @exception IllegalArgumentException if any object in the collection
    is not a String
  */
  public boolean addAll( Collection mtc ) throws IllegalArgumentException {
    // Checks every element before adding any, so one bad element anywhere aborts the whole call:
    // ["text/plain", 5] adds nothing. The collection is read twice, so it must yield the same
    // elements both times; a null collection throws NullPointerException.
    Iterator iColl = mtc.iterator();
    while( iColl.hasNext() )
      if( !(iColl.next() instanceof String) )
        throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException());
    return( super.addAll( mtc ) );
  }
  /**
    Adds a collection of mime types to the list.
    @param index position in the list at which to add the collection.
    @param mtc collection of mime types to add
    @exception IllegalArgumentException if any object in the collection
    is not a String
  */
  public boolean addAll( int index, Collection mtc ) throws IllegalArgumentException {
    // Same all-or-nothing check as addAll(Collection); the index is checked only afterwards by
    // Vector, so a bad element is reported before a bad index.
    Iterator iColl = mtc.iterator();
    while( iColl.hasNext() )
      if( !(iColl.next() instanceof String) )
        throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException());
    return( super.addAll( index, mtc ) );
  }
  /**
    Adds a new mime type to the list.
    @param obj mime type to add. Must be a String object.
    @exception IllegalArgumentException if obj is not a String
    @see Vector#addElement(Object)
  */
  public void addElement(Object obj) throws IllegalArgumentException {
    // The legacy addElement is guarded too; any unguarded mutator would let non-Strings in.
    if( !(obj instanceof String) )
      throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException());
    super.addElement(obj);
  }
  /**
    Inserts a new mime type at a designated point in the list.
    @param obj mime type to insert
    @param index point in the list at which to insert
    @exception IllegalArgumentException if obj is not of class String
    @see Vector#insertElementAt(Object,int)
  */
  public void insertElementAt( Object obj, int index ) throws IllegalArgumentException {
    // An out-of-range index fails in Vector only after the String check has passed.
    if( !(obj instanceof String) )
      throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException());
    super.insertElementAt( obj, index );
  }
  /**
    Sets a new mime type at a designated point in the list.
    @param index position in the list at which to place the supplied mime type
    @param obj mime type. Must be of class String.
    @return the previous mime type at the designated position
    @exception IllegalArgumentException if obj is not a String
    @see Vector#set(int, Object)
  */
  public Object set( int index, Object obj ) throws IllegalArgumentException {
    // Returns the element it replaced, as Vector.set does; nothing is replaced when obj is
    // rejected.
    if( !(obj instanceof String) )
      throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException());
    return( super.set( index, obj ) );
  }
  /**
    Sets a new mime type in the list.
    @param obj mime type to set. Must be of class String.
    @param index position in the list to place the supplied mime type
    @exception IllegalArgumentException if obj is not a String
    @see Vector#setElementAt(Object,int)
  */
  public void setElementAt(Object obj, int index) throws IllegalArgumentException {
    // Legacy argument order: object first, then index, the reverse of set.
    if( !(obj instanceof String) )
      throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException());
    super.setElementAt(obj, index);
  }
}
