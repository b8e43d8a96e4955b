/*
 * Removes the filing of the target object in a given folder. It resolves the target's Id, the
 * target's object store and the folder argument, then queries ReferentialContainmentRelationship
 * objects whose Tail is the folder and whose Head is the target, optionally narrowed by
 * containment name. Each match is deleted and saved. The response is true once the query has run,
 * even when nothing matched.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

public class ZMI_Unfile  extends MethodImplementation
{
    public ZMI_Unfile( Logger logger )
    {
      super( logger );
   }

   protected String conversionAuthor()
   { return  ""; }

   protected int tripsPerCall()
   { return  1; }

   protected String tripsPerCallComment()
   { return  ""; }

   protected int tripsPerResultItem()
   { return  0; }

   protected String tripsPerResultItemComment()
   { return  null; }

   protected boolean prefersRemoteVenue()
   { return  false; }

   protected boolean stronglyPrefersRemoteVenue()
   { return  false; }

   ///////////////////////////////////////////////////////////////////////
   // Implementation of Method
   ///////////////////////////////////////////////////////////////////////

   private static final PropertyFilter SS_PF = new PropertyFilter();

   /**
    * Built once and shared by every call; it sets which properties fetchObjects returns for the
    * relationships found.
    */
   static
   {
       SS_PF.addIncludeProperty( 1, null, null, "ContainmentName", null );
       SS_PF.addIncludeProperty( 1, null, null, "Tail", null );
       SS_PF.addIncludeProperty( 1, null, null, "Id", null );
   }

   // Deletes the containment relationships between the given folder and the target object
   protected void execute( MiContext mctx )
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if( objRef == null )
      {
         throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
      }

        // When the locally known value is not a valid Id, only the Id property is refreshed from
        // the server and used instead.
        String targetId = objRef.getIdLocally();
      if (Id.isId(targetId) == false)
      {  // need to derive the Id
         IndependentObject indobj = (IndependentObject)BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
            indobj.refresh( new String[]{"Id"} );

            Id objId = indobj.getProperties().getIdValue( "Id" );
            targetId = objId.toString();
      }

        // The query is scoped to the target's own object store, and a null conversion is rejected.
        ObjectStore os = (ObjectStore)BdConverter.buzz2daphne( mctx, (BaseObjectImpl)(objRef.getObjectStore()), BdConverter.PROPS_NONE);
      if (os == null)
      {
            throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
      }

      // argument: targetContainmentName
      Object objArg = mctx.rctx.getNamedParameter( "targetContainmentName" );
      String sContName = null;
      // A missing or non-String name leaves the query without a containment-name condition.
      if( objArg instanceof String )
      {
         sContName = (String)objArg;
      }

      // argument: folder
      objArg = mctx.rctx.getNamedParameter( "folder" );
      Folder oTargetFolder = null;
      // Only a wcm Folder is accepted; any other value leaves the folder null and is rejected just
      // below.
      if( objArg instanceof com.fentanix.wcm.api.Folder )
      {
         oTargetFolder = (Folder)BdConverter.buzz2daphne(mctx, (BaseObjectImpl)objArg, BdConverter.PROPS_NONE);
    }

      if (oTargetFolder == null)
      {
            throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
      }

      // Only Id is fetched, which is all get_Id needs.
      oTargetFolder.fetchProperties( new String[] { "Id" } );

      String folderId = oTargetFolder.get_Id().toString();

        SearchSQL sql = new SearchSQL();
        sql.setFromClauseInitialValue("ReferentialContainmentRelationShip", null, true);

      // - Note - proper client behavior would not cause this (multiple files)
      String whereClause = "(" + "Tail" + "= Object('" + folderId + "') and " +
                                "Head" + "= Object('" + targetId + "')";
      // Without a name, every relationship between this folder and the target matches, so repeated
      // filings are all removed.
      if ( sContName != null && sContName.length() > 0 )
      {
         whereClause += " and " + "ContainmentName" + "= '" + sContName.replace("'", "''") + "')";
      }
      else
      {
         whereClause += ")";
      }

      sql.setWhereClause(whereClause);

      String sellist = "[" + "ContainmentName" + "], [" + "Id" + "]";
      sql.setSelectList(sellist);

      SearchScope ss = new SearchScope(os);

      IndependentObjectSet objs = ss.fetchObjects( sql, null, SS_PF, Boolean.TRUE );

      Iterator iter = objs.iterator();
      while ( iter.hasNext() )
      {
         IndependentObject obj = (IndependentObject)iter.next();
         // Results that are not relationships are skipped.
         if ( obj instanceof ReferentialContainmentRelationship )
         {
            ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship)obj; 
                // The delete is only marked here; dealWithAppIdProperty runs before save so its
                // change goes in the same save, and each relationship is saved on its own.
                rcr.delete();
                BdUtil.dealWithAppIdProperty( mctx, rcr );
                rcr.save( RefreshMode.NO_REFRESH);
         }
      }

        mctx.setResponse( new Boolean(true) );
    }
}
