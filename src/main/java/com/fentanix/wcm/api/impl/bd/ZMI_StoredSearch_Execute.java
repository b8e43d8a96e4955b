package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import org.w3c.dom.Node;

/**
 * This class represents the Buzz core method StoredSearch.Execute,
 * for Daphne back-dispatching.
 */
public class ZMI_StoredSearch_Execute extends MethodImplementation
{

   /**
    * Constructor for ZMI_StoredSearch_Execute
    * @param logger Logger to be used for this instance.
    */
   public ZMI_StoredSearch_Execute(Logger logger)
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

   /**
    * Properties StoredSearchExecute reads from the search object, fetched in a single call before
    * it is built.
    */
   private static final PropertyFilter IO_PF;

   static {
              
      // Initialize property filter to fetch ContentElements
      // and SearchingObjectType
      IO_PF = new PropertyFilter();
      IO_PF.addIncludeProperty(0,
            null, null, "ContentElements", null);
      IO_PF.addIncludeProperty(1,
            null, null, "SearchingObjectType", null);
   }

   
   /**
    * Runs the target stored search with the caller's executeData XML and responds with the matches
    * as BaseObjects.
    */
   protected void execute(MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if (objRef == null) {
         throw ExceptionUtil.invalidParameter(
               mctx.rctx.getSessionForCredentials().getLocale());
      }
    
      // translate object to daphne object
      IndependentObject dapSearch = null;
      // The cast assumes the target converts to an IndependentObject.
      dapSearch = (IndependentObject)BdConverter.buzz2daphne(
            mctx, objRef, BdConverter.PROPS_NONE);

      // get executeData parameters
      Object objArg = mctx.rctx.getNamedParameter("executeData");
      String sExecuteData = null;
      // executeData is required and must be a String; a missing value or any other type is
      // rejected.
      if (objArg instanceof String) {
         sExecuteData = (String)objArg;
      }
      else {
         throw ExceptionUtil.invalidParameter(
               mctx.rctx.getSessionForCredentials().getLocale());
      }

      // get properties from search object
      dapSearch.fetchProperties(IO_PF);

      // now get execution data
      Node nExecuteData = SearchUtils.getExeData(sExecuteData);

      // do the search
      StoredSearchExecute ssEx = new StoredSearchExecute(dapSearch, 0);
      // The search must run before getSearchResults is called on the same instance.
      ssEx.execute(mctx,nExecuteData);
      
      // get search results
      BaseObjects buzzObjects = ssEx.getSearchResults(mctx);
      mctx.setResponse(buzzObjects);
      return;
   }
}
