/*
 * Answers a stored-search request for choice lists. It converts the target into an engine object,
 * reads the optional classNames and propertyNames arrays, loads the search's ContentElements, and
 * asks StoredSearchExecute for the search's object store ids and merge option. Each id becomes an
 * ObjectStore in the session's domain. If no class names are passed, the classes and properties
 * come from the search's where clause. The resulting ChoiceLists collection is set as the
 * response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Vector;

public class ZMI_StoredSearch_GetPropertyCVLValues 
extends MethodImplementation
{
   public ZMI_StoredSearch_GetPropertyCVLValues(Logger logger)
   {
      super(logger);
   }

   protected String conversionAuthor()
   {
      return "jl";
   }

   protected int tripsPerCall()
   {
   	return 1;
   }
   
   protected String tripsPerCallComment()
   {
   	return "";
   }

   protected int tripsPerResultItem()
   {
   	return 0;
   }

   protected String tripsPerResultItemComment()
   {
   	return null;
   }

   protected boolean prefersRemoteVenue()
   {
      return false;
   }

   protected boolean stronglyPrefersRemoteVenue()
   {
      return false;
   }
   
   private static final PropertyFilter IO_PF;

   static {
              
      IO_PF = new PropertyFilter();
      // Initialize property filter to fetch ContentElements, which we need 
   	// to determine WhereClause
   	
      IO_PF.addIncludeProperty(0, null, null, 
          "ContentElements", null);
       
   }
   
   protected void execute(MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if (objRef == null) {
         throw ExceptionUtil.invalidParameter(
         	mctx.rctx.getSessionForCredentials().getLocale());
      }
      
      // translate object to daphne object
      IndependentObject dapSearch = null;
      dapSearch = (IndependentObject)BdConverter.buzz2daphne(mctx, objRef, 
      	BdConverter.PROPS_NONE);

      // get class names and property names
      Object objArg = mctx.rctx.getNamedParameter("classNames");
      String[] sClassNames = null;
      // A missing classNames value, or one of another type, stays null, which later selects the
      // where-clause path.
      if (objArg instanceof String[]) {
      	sClassNames = (String[])objArg;
      }
      
      objArg = mctx.rctx.getNamedParameter("propertyNames");
      String[] sPropNames = null;
      if (objArg instanceof String[]) {
      	sPropNames = (String[])objArg;
      }
      
      // Fetched before StoredSearchExecute is built, so the object it receives already carries
      // ContentElements.
      dapSearch.fetchProperties(IO_PF);

      StoredSearchExecute ssUtil = new StoredSearchExecute(dapSearch,0);

      String[] objStores = ssUtil.getObjectStores();
      
      ObjectStore[] dapObjStores = new ObjectStore[objStores.length];
      
      // One ObjectStore per id string, in the same order, so an empty id list gives an empty
      // array.
      for (int i = 0; i < objStores.length; i++)
      {
         Id osId = new Id(objStores[i]);
         ObjectStore os = Factory.ObjectStore.getInstance(
        		 mctx.getDomain(), osId);
         dapObjStores[i] = os;
      }
      
      // find out how to merge list
      MergeMode mergeMode = MergeMode.INTERSECTION;
      // With no object stores, getMergeOption is never called and the mode stays INTERSECTION.
      // Otherwise any option other than "intersection" (case ignored), such as "Union" or "any",
      // gives UNION.
      if (dapObjStores.length > 0) {
          String mergeOption = ssUtil.getMergeOption();
          if (mergeOption.compareToIgnoreCase("intersection") == 0) {
              mergeMode = MergeMode.INTERSECTION;
          }
          else {
             mergeMode = MergeMode.UNION;
          }
      }
      
      // This collection is the response unless a getChoiceLists call below replaces it, for
      // example when the where clause yields no classes.
      ChoiceLists buzzChoiceLists =
         (ChoiceLists)ObjectFactory.getCollection(ChoiceLists.class);
      // When classNames is null or empty, propertyNames is ignored. When classNames is given, both
      // arrays are passed as they are, even if sPropNames is null.
      if ((sClassNames == null) || (sClassNames.length == 0)) {
      	// get class names and property names from where clause
      	Vector propsPairs = ssUtil.getWhereProps(true);      	
      	if (propsPairs != null) {
      		// getWhereProps(true) returns class names at index 0 and property names at index 1.
      		String[] classes = (String[])propsPairs.get(0);
            String[] props = (String[])propsPairs.get(1);
            
            // Both arrays must be non-empty; otherwise the initial collection from ObjectFactory
            // is returned.
            if ((classes != null) && (classes.length > 0) &&
            	 (props != null) && (props.length > 0))
            {
               buzzChoiceLists = SearchUtils.getChoiceLists(
                      dapObjStores, mergeMode, classes, props, mctx);      		
            }
      	}
      }
      else {
         buzzChoiceLists = SearchUtils.getChoiceLists(
                dapObjStores, mergeMode, sClassNames, sPropNames, mctx);
      }

      mctx.setResponse(buzzChoiceLists);
   }

}
