/*
 * Lists the objects held in a target folder as a collection of wrapper objects, filtered by
 * requested class ids and by hidden state. execute reads three optional parameters: the class ids,
 * a property list and an include-hidden flag. getReturnTypes turns the ids into a flag array that
 * every later step reads, and makePropertyFilter builds the filter used to refresh the folder.
 * Sub-folders are read from SubFolders. Other containees are read from Containees or
 * ContainedDocuments, and each entry goes through checkIfRequestedContainee before it is converted
 * and added. A target that is not a folder is rejected.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 *  Method implementation class
 */
public class ZMI_Containees extends MethodImplementation
{
  /**
   * Positions in the flag array built by getReturnTypes. NUM_TYPES sets that array's length, so
   * any new index must come with a larger NUM_TYPES.
   */
  private interface ObjTypeIndx
  {
    public  static final    int     DOCUMENT = 0;
    public  static final    int     FOLDER   = 1;
    public  static final    int     CUSTOM_OBJECT  = 2;
    public  static final    int     STORED_SEARCH = 3;
    public  static final    int     PUBLISH_TEMPLATE = 4;
    public  static final    int     WORKFLOW_DEF = 5;
    public  static final    int     PUBLISH_REQ = 6;
    public  static final    int     STYLE_TEMPLATE = 7;
    public  static final    int     NUM_TYPES = 8;
  }

  public   ZMI_Containees(Logger buzzLogger) { super(buzzLogger); }

  protected  String     conversionAuthor()      { return "jl"; }

  protected  int        tripsPerCall()          { return  1; }
  protected  String     tripsPerCallComment()   { return ""; }

  protected  int        tripsPerResultItem()    { return  0; }
  protected  String     tripsPerResultItemComment() { return null; }

  protected  boolean    prefersRemoteVenue()    { return false; }
  protected  boolean    stronglyPrefersRemoteVenue()    { return false; }
  
  /**
   * Turns the caller's class ids into one flag per ObjTypeIndx slot. The loop only sets flags, so
   * duplicate ids are harmless, and unmatched ids are skipped.
   */
  private boolean[] getReturnTypes( int[] returnTypes )
  {
    boolean[] objTypes = new boolean[ ObjTypeIndx.NUM_TYPES];
    
    boolean[] allTrue = { true, true, true, true, true, true, true, true, true };
    boolean[] allFalse = { false, false, false, false, false, false, false, false, false };
    
    // No ids, whether null or an empty array, means every type is selected. Any non-empty array
    // starts from all false, so {99}, which matches no case, selects nothing and the call returns
    // an empty collection.
    if( returnTypes == null || returnTypes.length == 0 )
      objTypes = allTrue;
    else
    {
      objTypes = allFalse;
      
      // Map class ids to object type indexes
      for( int i = 0; i < returnTypes.length; i++ )
      {
        // Worked example: {1, 2, -103} sets DOCUMENT, FOLDER and STYLE_TEMPLATE and leaves the
        // other five flags false.
        switch( returnTypes[ i ] )
        {
        case 1:
          objTypes[ ObjTypeIndx.DOCUMENT ] = true;
          break;
        case 2:
          objTypes[ ObjTypeIndx.FOLDER ] = true;
          break;
        case 15:
          objTypes[ ObjTypeIndx.CUSTOM_OBJECT ] = true;
          break;
        case -100:
          objTypes[ ObjTypeIndx.STORED_SEARCH ] = true;
          break;
        case -101:
          objTypes[ ObjTypeIndx.PUBLISH_TEMPLATE ] = true;
          break;
        case 1160:
          objTypes[ ObjTypeIndx.WORKFLOW_DEF ] = true;
          break;
        case -102:
          objTypes[ ObjTypeIndx.PUBLISH_REQ ] = true;
          break;
        case -103:
          objTypes[ ObjTypeIndx.STYLE_TEMPLATE ] = true;
          break;
        default:
          break;
        }
      }
    }
    
    return objTypes;
  }

  /**
   * Builds the filter that refresh uses to load the folder. The first argument of
   * addIncludeProperty is the depth: 1 is the folder itself, and higher depths reach objects
   * behind its properties. The three arrays are the default property sets and are used only when
   * the caller gives no property list.
   */
  private PropertyFilter makePropertyFilter( boolean[] objTypes, boolean incHidden, String[] propsList )
  {
    String[] DocumentProps = { "DocumentTitle",
                               "ContentSize",
                               "Creator",
                               "DateLastModified",
                               "LastModifier",
                               "MajorVersionNumber",
                               "MinorVersionNumber",
                               "MimeType",
                               "IsReserved",
                               "IsCurrentVersion" };
  
    String[] FolderProps = { "FolderName",
                             "DateCreated",
                             "DateLastModified" };
  
    String[] CustomObjectProps = { "Name",
                                   "DateLastModified" };

    PropertyFilter pf = new PropertyFilter();

    // SubFolders is fetched only when folders are wanted. IsHiddenContainer is also fetched when
    // hidden folders must be filtered out, because execute tests that property on each sub-folder.
    if( objTypes[ ObjTypeIndx.FOLDER ] )
    {
      pf.addIncludeProperty( 1, null, null, "SubFolders", null);
      if( incHidden == false )
        pf.addIncludeProperty( 1, null, null, "IsHiddenContainer", null);
    }

    // Containees yields relationship objects whose Head is the real containee, one level deeper
    // than ContainedDocuments. recursionoffset shifts the containee properties down by that extra
    // level.
    int recursionoffset = 0;
    // The custom-object path wins when both groups are requested. Because Containees also covers
    // documents through Head, ContainedDocuments is then not fetched, and execute's
    // isPropertyPresent check follows the same choice.
    if( objTypes[ ObjTypeIndx.CUSTOM_OBJECT ] || objTypes[ ObjTypeIndx.PUBLISH_REQ ]
          || objTypes[ ObjTypeIndx.STYLE_TEMPLATE ] )
    {
      pf.addIncludeProperty( 1, null, null, "Containees", null);
      pf.addIncludeProperty( 2, null, null, "Head", null);
      recursionoffset = 1;
    }
    else if( objTypes[ ObjTypeIndx.DOCUMENT ] ||
               objTypes[ ObjTypeIndx.STORED_SEARCH ] ||
               objTypes[ ObjTypeIndx.PUBLISH_TEMPLATE ] ||
               objTypes[ ObjTypeIndx.WORKFLOW_DEF ])
    {
      pf.addIncludeProperty( 1, null, null, "ContainedDocuments", null);
    }

    pf.addIncludeProperty( 1 + recursionoffset, null, null, "Id", null);

    // A caller list replaces all the defaults. The names are joined into one space-separated
    // string, so {"Name","Creator"} with no custom types becomes "Name Creator " at depth 2, and
    // at depth 3 when Containees is used.
    if( propsList != null && propsList.length > 0 )
    {
      StringBuffer propsToGet = new StringBuffer();
      
      for( int i = 0; i < propsList.length; i++ )
      {
        propsToGet.append( propsList[ i ] + " ");
      }
      
      pf.addIncludeProperty( 2 + recursionoffset, null, null, propsToGet.toString(), null);
    }
    else
    {
      if( objTypes[ ObjTypeIndx.DOCUMENT ] ||
          objTypes[ ObjTypeIndx.STORED_SEARCH ] ||
          objTypes[ ObjTypeIndx.PUBLISH_TEMPLATE ] ||
          objTypes[ ObjTypeIndx.WORKFLOW_DEF ])
      {
        StringBuffer propsToGet = new StringBuffer();
        
        for( int i = 0; i < DocumentProps.length; i++ )
        {
          propsToGet.append( DocumentProps[ i ] + " ");
        }
        pf.addIncludeProperty( 1 + recursionoffset, null, null, propsToGet.toString(), null);
      }
      
      if( objTypes[ ObjTypeIndx.FOLDER ])
      {
        StringBuffer propsToGet = new StringBuffer();
        
        for( int i = 0; i < FolderProps.length; i++ )
        {
          propsToGet.append( FolderProps[ i ] + " ");
        }
        // Unlike the other groups, the folder defaults are always added at depth 1, whatever
        // recursionoffset is.
        pf.addIncludeProperty( 1, null, null, propsToGet.toString(), null);
      }

      if( objTypes[ ObjTypeIndx.CUSTOM_OBJECT ] ||
          objTypes[ ObjTypeIndx.PUBLISH_REQ ] ||
          objTypes[ ObjTypeIndx.STYLE_TEMPLATE ] )
      {
        StringBuffer propsToGet = new StringBuffer();
        
        for( int i = 0; i < CustomObjectProps.length; i++ )
        {
          propsToGet.append( CustomObjectProps[ i ] + " ");
        }

        pf.addIncludeProperty( 1 + recursionoffset, null, null, propsToGet.toString(), null);
      }    	
    }
    return pf;
  }
  
  /**
   * Returns the object to report, or null to skip it. A Document is taken as is, and a
   * relationship is followed to its Head. The result is then kept only if its general type flag is
   * set, or if it matches one of the requested subclasses. Any other kind of object, including a
   * folder reached through Head, yields null.
   */
  private IndependentObject checkIfRequestedContainee( boolean[] objTypes, IndependentObject obj )
  {
    IndependentObject containee = null;
    IndependentObject returnedcontainee = null;
    
    if( obj instanceof Document )
    {
      containee = (Document) obj;
    }
    else if( obj instanceof ReferentialContainmentRelationship )
    {
      ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) obj;

      // Any failure while reading Head leaves containee null, so that entry is skipped without
      // ending the listing.
      try
      {
        containee = rcr.get_Head();
      }
      catch( Exception e ){}
    }

    if( containee != null )
    {
      if( containee instanceof Document )
      {
        // The general DOCUMENT flag accepts every document. Without it, a document passes only if
        // it also matches a requested subtype, e.g. a StoredSearch when only -100 was asked for.
        if( objTypes[ ObjTypeIndx.DOCUMENT ] )
        {
          returnedcontainee = containee;
        }
        else 
        if( ( objTypes[ ObjTypeIndx.STORED_SEARCH ] ||
          objTypes[ ObjTypeIndx.PUBLISH_TEMPLATE ] ||
          objTypes[ ObjTypeIndx.WORKFLOW_DEF ] ) &&
          ( ( objTypes[ ObjTypeIndx.STORED_SEARCH ] &&
            BdUtil.isOfClass( containee, "StoredSearch" ) ) ||
          ( objTypes[ ObjTypeIndx.PUBLISH_TEMPLATE ] &&
            BdUtil.isOfClass( containee, "PublishTemplate" ) ) ||
          ( objTypes[ ObjTypeIndx.WORKFLOW_DEF ] &&
            containee instanceof WorkflowDefinition ) ) )
        {
          returnedcontainee = containee;
        }
      }
      else if( containee instanceof CustomObject )
      {
        if( objTypes[ ObjTypeIndx.CUSTOM_OBJECT ] )
        {
          returnedcontainee = containee;
        }
        else 
        if( ( objTypes[ ObjTypeIndx.PUBLISH_REQ ] ||
              objTypes[ ObjTypeIndx.STYLE_TEMPLATE ] ) &&
             ( ( objTypes[ ObjTypeIndx.PUBLISH_REQ ] &&
                 BdUtil.isOfClass( containee, "PublishRequest" ) ) ||
             ( objTypes[ ObjTypeIndx.STYLE_TEMPLATE ] &&
                 BdUtil.isOfClass( containee, "PublishStyleTemplate" ) ) ) )
        {
          returnedcontainee = containee;
        }  	  
      }
    }

    return returnedcontainee;	
  }

  /**
   *  @param mctx the per-method-call context
   */
  protected  void       execute(MiContext mctx)
    {
      BaseObjectImpl objRef = mctx.getTargetObject();
      
      if( objRef == null  )
      {
          throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );  // null ok for getTargetObject()
      }

      // Get input parameters
      Object o = mctx.rctx.getNamedParameter("objTypesReturned");
      int[] returnTypes = null;
      
      // A parameter of the wrong type is ignored, like a missing one. The defaults then apply: all
      // types, the built-in property sets, and hidden folders left out.
      if( o instanceof int[] )
      {
        returnTypes = (int[]) o;
      }

      o = mctx.rctx.getNamedParameter( "proplist" );
      String[] propsList = null;
      
      if( o instanceof String[] )
      {
        propsList = (String[]) o;
      }

      o = mctx.rctx.getNamedParameter("includeHidden");
      boolean incHidden = false;

      if( o instanceof Boolean )
      {
        incHidden = ((Boolean) o).booleanValue();
      }
      
      // Convert input parameters to work with
      boolean objTypes[] = getReturnTypes( returnTypes );
      
	  // Create return parameter
	  BaseObjects containees = ObjectFactory.getCollection(BaseObjects.class);
      
      // Get the Daphne object
      EngineObject eo = BdConverter.buzz2daphne(mctx,objRef,BdConverter.PROPS_NONE);

      // Only a folder can have containees. Any other target ends with invalidParameter.
      if( eo instanceof com.fentanix.api.core.Folder )
      {
    	  Folder fld = (Folder) eo;
    	  // The folder is refreshed with this filter so that SubFolders, IsHiddenContainer and the
    	  // containee properties are loaded before they are read below.
    	  PropertyFilter oPF = makePropertyFilter( objTypes, incHidden, propsList );

    	  // Fetch the objects again to get the containees property
    	  fld.refresh( oPF );

    	  if( objTypes[ ObjTypeIndx.FOLDER ] )
    	  {
    	    FolderSet subFlds = fld.get_SubFolders();
    	    
    	    Iterator it = subFlds.iterator();
    	    
    	    while( it.hasNext() )
    	    {
    	      // A sub-folder is kept when hidden folders are included, when IsHiddenContainer was
    	      // not fetched, or when its value is anything but TRUE, which includes null.
    	      com.fentanix.api.core.Folder subFld = (com.fentanix.api.core.Folder) it.next();
    	      // if incHidden is TRUE then we want to return the folder regardless of whether or not it is hidden
    	      // if incHidden is FALSE then only return the folder if it is NOT HIDDEN
    	      if( incHidden || !subFld.getProperties().isPropertyPresent( "IsHiddenContainer" ) ||
    	        !Boolean.TRUE.equals( subFld.getProperties().getBooleanValue( "IsHiddenContainer") ) )
    	      {
    	        BaseObjectImpl boi = BdConverter.daphne2buzz( mctx, subFld, BdConverter.PROPS_CONVENIENT, null );
    	        com.fentanix.wcm.api.Folder buzzFld = (com.fentanix.wcm.api.Folder) boi; 
    	        containees.add( buzzFld );
    	      }
    	    }
    	  }
    	  
    	  // Get the containees
    	  if( objTypes[ ObjTypeIndx.DOCUMENT ] ||
    	      objTypes[ ObjTypeIndx.STORED_SEARCH ] ||
    	      objTypes[ ObjTypeIndx.PUBLISH_TEMPLATE ] ||
    	      objTypes[ ObjTypeIndx.WORKFLOW_DEF ] ||
    	      objTypes[ ObjTypeIndx.CUSTOM_OBJECT ] ||
    	      objTypes[ ObjTypeIndx.PUBLISH_REQ ] ||
    	      objTypes[ ObjTypeIndx.STYLE_TEMPLATE ] )
    	  {
    	    // Use whichever containee property was fetched
    	    o = null;
    	    // Containees is checked first because makePropertyFilter fetches it in place of
    	    // ContainedDocuments whenever custom-object types are wanted. If neither property is
    	    // present, o stays null and no containees are added.
    	    if( fld.getProperties().isPropertyPresent("Containees"))
    	        o =  fld.get_Containees();
    	    else  if(fld.getProperties().isPropertyPresent("ContainedDocuments"))
    	        o = fld.get_ContainedDocuments();      	      
    	      
    	    if (o != null)
    	    {
    	        Iterator it = ((EngineCollection)o).iterator();
    	        while( it.hasNext() )
    	        {
    	            IndependentObject obj = (IndependentObject) it.next();
    	            IndependentObject cont = checkIfRequestedContainee( objTypes, obj );
    	            if( cont != null )
    	            {
    	              BaseObjectImpl boi = BdConverter.daphne2buzz( mctx, cont, BdConverter.PROPS_CONVENIENT, null );
    	              containees.add( boi );
    	            }
    	        }
    	    }
    	  }
      }
      else
      {
        throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
      }

      // The response is set even when no object matched, so callers get an empty collection rather
      // than null.
      mctx.setResponse(containees);
    }
}
