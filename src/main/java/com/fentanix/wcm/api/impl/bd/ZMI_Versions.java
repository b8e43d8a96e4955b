/*
 * Returns the versions of a document target as a list of converted objects. The target is
 * refreshed with a filter that includes Versions and Id, plus any names from the proplist
 * argument. Each version is then converted with BdConverter.daphne2buzz, and the list is reversed
 * from the set's iteration order.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class ZMI_Versions  extends MethodImplementation
{
    public ZMI_Versions( Logger logger )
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


   // valid contexts = O:Document
   // List versions( P propertiesFormatSpec )
   protected void execute( MiContext mctx )
    {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if( objRef == null )
      {
         throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
      }

      Object objArg = mctx.rctx.getNamedParameter( "proplist" );
        String[] sPropNames = null;
      if( objArg instanceof String[] )
      {
         sPropNames = (String[])objArg;
      }

        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

      PropertyFilter pf = new PropertyFilter();
      // The name string holds two space-separated names, Versions and Id.
      pf.addIncludeProperty(1, null, null, "Versions Id", null);
      if ( sPropNames != null && sPropNames.length > 0 )
      {
         // Names are joined with a trailing space each, so {"Title", "Owner"} gives "Title Owner
         // ".
         StringBuffer propsToGet = new StringBuffer();
         for (int index = 0; index < sPropNames.length; index++)
         {
            propsToGet.append(sPropNames[index] + " ");
         }
         // Added only when proplist has entries; otherwise only the Versions and Id entry is
         // requested.
         pf.addIncludeProperty(2, null, null, propsToGet.toString(), null);
      }

        IndependentObject io = (IndependentObject)eo;
        io.refresh(pf);

        VersionableSet vers = (VersionableSet)io.getProperties().getObjectValue("Versions");

      // A missing Versions value is reported with the version-series-failed exception.
      if ( vers == null )
      {
         throw ExceptionUtil.getVersionSeriesFailed( mctx.rctx.getSessionForCredentials().getLocale());
      }

      Vector vVersions = new Vector();
      Iterator it = vers.iterator();
      while (it.hasNext())
      {
         IndependentObject ver = (IndependentObject)it.next();
         BaseObjectImpl buzzver = BdConverter.daphne2buzz( mctx, ver, BdConverter.PROPS_CONVENIENT, null );
         vVersions.add(buzzver);
      }
      // Puts the versions in the opposite order to the set's iteration, and an empty set gives an
      // empty list.
      Collections.reverse(vVersions);

      // out parameter equivalents
        mctx.setResponse( vVersions );
   }
}
