/*
 * Finds the current stored searches in an object store and returns them as converted objects.
 * execute converts the target to an ObjectStore and runs getStoredSearches with the caller's
 * "proplist" and "objTypesReturned" parameters. It then converts each result back with
 * PROPS_CONVENIENT and adds it to a BaseObjects collection, which is used as the response.
 * getStoredSearches builds the SQL itself and is also called by the XML variant, so any change to
 * its query affects both responses.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

public class ZMI_Library_GetStoredSearches
    extends
      MethodImplementation
{
  public ZMI_Library_GetStoredSearches(Logger logger)
  {
    super(logger);
  }

  @Override
  protected String conversionAuthor()
  {
    return "wjc";
  }

  @Override
  protected int tripsPerCall()
  {
    return 1;
  }

  @Override
  protected String tripsPerCallComment()
  {
    return null;
  }

  @Override
  protected int tripsPerResultItem()
  {
    return 0;
  }

  @Override
  protected String tripsPerResultItemComment()
  {
    return null;
  }

  @Override
  protected boolean prefersRemoteVenue()
  {
    return false;
  }

  @Override
  protected boolean stronglyPrefersRemoteVenue()
  {
    return false;
  }

  protected void execute(
      MiContext mctx)
  {
    BaseObjectImpl os = mctx.getTargetObject();
    ObjectStore dapOs = (ObjectStore)BdConverter.buzz2daphne(mctx, os, BdConverter.PROPS_NONE);
    String[] propNames = (String[])mctx.rctx.getNamedParameter("proplist");
    int[] types = (int[])mctx.rctx.getNamedParameter("objTypesReturned");
    EngineCollection eoc = getStoredSearches(types, propNames, dapOs);

    BaseObjects sss = ObjectFactory.getCollection(BaseObjects.class);
    for (Iterator it = eoc.iterator(); it.hasNext(); )
    {
      EngineObject eo = (EngineObject)it.next();
      BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, eo, BdConverter.PROPS_CONVENIENT, null);
      sss.add(boi);
    }
    mctx.setResponse(sss);
  }

  /**
   * These are the base columns for the select list, and the only names placed in the property
   * filter.
   */
  private static String[] wpProps = new String[]{
      "Id","Name","IsCurrentVersion",
      "VersionStatus","IsReserved","MimeType","ClassDescription","VersionSeries",
      "MajorVersionNumber","MinorVersionNumber","IsVersioningEnabled",
      "CurrentVersion"
  };

  /**
   * Builds and runs SELECT OIID plus every known base and requested property FROM StoredSearch
   * WHERE IsCurrentVersion = TRUE, with an optional SearchType condition. Example: types {2, 1}
   * give WHERE IsCurrentVersion = TRUE AND (SearchType = 1 OR SearchType = 2), while types {7}, an
   * empty array or null add no condition.
   */
  protected static EngineCollection getStoredSearches(
      int[] types,
      String[] propNames,
      ObjectStore dapOs)
  {
    String className = "StoredSearch";

    String selectList = "OIID";
    for (int ii = 0; ii < wpProps.length; ii++)
    {
      String pn = wpProps[ii];
      try
      {
        // A name is added only when the display-name lookup returns without a RuntimeException.
        MC.getPropertyDisplayName(dapOs, className, pn);
        selectList += ", " + pn;
      }
      catch (RuntimeException ex)
      {
        // Properties unknown to the server are left out of the select list
      }
    }

    // Caller names are checked the same way and appended after the base columns, and a null or
    // empty proplist adds nothing.
    if (propNames != null && propNames.length > 0)
    {
      for (int ii = 0; ii < propNames.length; ii++)
      {
        String pn = propNames[ii];
        try
        {
          MC.getPropertyDisplayName(dapOs, className, pn);
          selectList += ", " + pn;
        }
        catch (RuntimeException ex)
        {
          // Properties unknown to the server are left out of the select list
        }
      }
    }

    SearchScope scope = new SearchScope(dapOs);
    String whereClause = "WHERE IsCurrentVersion = TRUE";
    boolean typeSearch = false;
    boolean typeTemplate = false;
    if (types != null && types.length > 0)
    {
      // Only codes 1 and 2 count, and a repeated code sets the same flag again, so no term is
      // added twice.
      for (int ii = 0; ii < types.length; ii++)
      {
        int type = types[ii];
        if (type == 1)
        {
          typeSearch = true;
        }
        else if (type == 2)
        {
          typeTemplate = true;
        }
      }
    }
    if (typeSearch || typeTemplate)
    {
      whereClause += " AND (";
      if (typeSearch)
      {
        whereClause += "SearchType = 1";
      }
      if (typeTemplate)
      {
        if (typeSearch)
        {
          whereClause += " OR ";
        }
        whereClause += "SearchType = 2";
      }
      whereClause += ")";
    }
    String queryString = "SELECT " + selectList + " FROM " + className + " " + whereClause;
    SearchSQL sql = new SearchSQL(queryString);

    // The property filter lists only the wpProps names; caller names reach the select list but are
    // not included here.
    PropertyFilter pf = new PropertyFilter();
    StringBuffer propsToGet = new StringBuffer();
    for (int ii = 0; ii < wpProps.length; ii++)
    {
      propsToGet.append(wpProps[ii] + " ");
    }
    pf.addIncludeProperty(2, null, null, propsToGet.toString(), null);

    // Continuation is requested only when SearchUtils.useContinuation returns true for this SQL
    // text.
    Boolean continuable = SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE;
    EngineCollection eoc = scope.fetchObjects(sql, null, pf, continuable);
    return eoc;
  }
}
