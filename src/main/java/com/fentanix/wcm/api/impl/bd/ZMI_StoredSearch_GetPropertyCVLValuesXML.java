/*
 * Performs the same stored-search choice-list lookup as the ChoiceLists variant but answers with
 * an XML string. Engine choice lists come from SearchUtils.getDaphneChoiceLists, which also fills
 * a vector of property descriptions. The two vectors are paired by position. Each choice list is
 * written through XmlHelper with the symbolic name of its matching description, when one can be
 * read. The XML built under "propdescs" is set as the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Vector;

/**
 * This class represents the XML variation of 
 * Buzz core method StoredSearch.GetPropertyCVLValuesXML,
 * for Daphne back-dispatching
 */
public class ZMI_StoredSearch_GetPropertyCVLValuesXML extends MethodImplementation
{

   /**
    * Constructor for ZMI_StoredSearch_GetPropertyCVLValuesXML
    * @param logger Logger to be used for this instance.
    */
   public ZMI_StoredSearch_GetPropertyCVLValuesXML(Logger logger)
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
      // A missing classNames value, or one of another type, stays null, which selects the
      // where-clause path below.
      if (objArg instanceof String[]) {
         sClassNames = (String[])objArg;
      }
      
      objArg = mctx.rctx.getNamedParameter("propertyNames");
      String[] sPropNames = null;
      if (objArg instanceof String[]) {
         sPropNames = (String[])objArg;
      }

      // get properties from search object
      dapSearch.fetchProperties(IO_PF);

      // set up search execution
      StoredSearchExecute ssUtil = new StoredSearchExecute(dapSearch,0);

      // prepare object stores
      String[] objStores = ssUtil.getObjectStores();
      ObjectStore[] dapObjStores = new ObjectStore[objStores.length];
      for (int i = 0; i < objStores.length; i++)
      {
         Id osId = new Id(objStores[i]);
         ObjectStore os = Factory.ObjectStore.getInstance(
          mctx.getDomain(), osId);
         dapObjStores[i] = os;
      }

      // find out how to merge list
      MergeMode mergeMode = MergeMode.INTERSECTION;
      // Any merge option other than "intersection" (case ignored) gives UNION. With no object
      // stores, the option is never read and INTERSECTION stays.
      if (dapObjStores.length > 0) {
          String mergeOption = ssUtil.getMergeOption();
          if (mergeOption.compareToIgnoreCase("intersection") == 0) {
              mergeMode = MergeMode.INTERSECTION;
          }
          else {
             mergeMode = MergeMode.UNION;
          }
      }

      Vector dapChoiceLists = null;
      // Passed into getDaphneChoiceLists and later read by index: entry i is taken as the
      // description for choice list i.
      Vector propdescs = new Vector();
      if ((sClassNames == null) || (sClassNames.length == 0)) {
         // get class names and property names from where clause
         Vector propsPairs = ssUtil.getWhereProps(true);
         if (propsPairs != null) {
            String[] classes = (String[])propsPairs.get(0);
            String[] props = (String[])propsPairs.get(1);

            // If either array is empty, dapChoiceLists stays null and the XML response carries no
            // choice lists.
            if ((classes != null) && (classes.length > 0) &&
               (props != null) && (props.length > 0))
            {
               dapChoiceLists = SearchUtils.getDaphneChoiceLists(
                      dapObjStores, mergeMode, classes, props, propdescs,
                      mctx.rctx.getSessionForCredentials());
            }
         }
      }
      else {
         dapChoiceLists = SearchUtils.getDaphneChoiceLists(
                dapObjStores, mergeMode, sClassNames, sPropNames, propdescs,
                mctx.rctx.getSessionForCredentials());
      }

      //      create xml response
      XmlHelper xml = new XmlHelper(mctx);
      // A null result skips the loop, but a response document is still built and sent.
      if (dapChoiceLists != null) 
      {
         for (int i = 0 ; i < dapChoiceLists.size(); i++)
         {
            ChoiceList cl = (ChoiceList) dapChoiceLists.elementAt(i);
            String symname = null;
            try {
                // If propdescs has no entry at i, or holds null there, the exception is caught and
                // the list is written with a null name. A description without SymbolicName also
                // leaves the name null.
                PropertyDescription propdesc = (PropertyDescription) propdescs.elementAt(i);
                if (propdesc.getProperties().isPropertyPresent("SymbolicName"))
                    symname = propdesc.get_SymbolicName();
            }
            catch (Exception eae) {
                // ignored; the choice list is added without a symbolic name
            }
            xml.addStoredSearchChoiceList(cl, symname);
         }
      }
      // The XmlHelper document is converted to a string, so the response is text rather than a
      // node.
      mctx.setResponse( xml.getXMLResponse("propdescs").toString() );
   }
}
