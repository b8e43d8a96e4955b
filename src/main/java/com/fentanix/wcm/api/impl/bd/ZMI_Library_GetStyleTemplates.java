/*
 * Lists every PublishStyleTemplate in an object store as converted objects. execute converts the
 * target to an ObjectStore. It converts each object from getStyleTemplates back with
 * PROPS_CONVENIENT and adds it to a BaseObjects collection, which becomes the response.
 * getStyleTemplates builds its query from two fixed property lists rather than from caller
 * parameters.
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

public class ZMI_Library_GetStyleTemplates
    extends
      MethodImplementation
{
  public ZMI_Library_GetStyleTemplates(Logger logger)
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
    EngineCollection eoc = getStyleTemplates(dapOs);

    // An empty query result gives an empty collection as the response.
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
   * These are the base columns, each checked before it is used in the select list.
   */
  private static String[] wpProps = new String[]
   { "Id", "Name", "ClassDescription" };

/**
 * Extra template columns; like wpProps, they are checked for the select list and are also named in
 * the property filter.
 */
private static String[] propNames = new String[]
   { "ProviderID", "Description", "Title", "OutputFormat" };

  /**
   * Example: if every name is known, the query is SELECT OIID, Id, Name, ClassDescription,
   * ProviderID, Description, Title, OutputFormat FROM PublishStyleTemplate WHERE 1=1.
   */
  private static EngineCollection getStyleTemplates(ObjectStore dapOs)
  {
    String className = "PublishStyleTemplate";

    String selectList = "OIID";
    for (int ii = 0; ii < wpProps.length; ii++)
    {
      String pn = wpProps[ii];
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
    // WHERE 1=1 puts no condition on the rows, so every template is returned; the leading space is
    // needed because no space is added after className.
    String whereClause = " WHERE 1=1";
    String queryString = "SELECT " + selectList + " FROM " + className + whereClause;
    SearchSQL sql = new SearchSQL(queryString);

    PropertyFilter pf = new PropertyFilter();
    StringBuffer propsToGet = new StringBuffer();
    for (int ii = 0; ii < wpProps.length; ii++)
    {
      propsToGet.append(wpProps[ii] + " ");
    }
    pf.addIncludeProperty(2, null, null, propsToGet.toString(), null);

    // A second include entry covers the extra names; unlike the select list, the filter lists
    // every name without checking it.
    propsToGet = new StringBuffer();
    for (int ii = 0; ii < propNames.length; ii++)
    {
      propsToGet.append(propNames[ii] + " ");
    }
    pf.addIncludeProperty(2, null, null, propsToGet.toString(), null);

    // As in the stored search query, continuation depends only on the SQL text.
    Boolean continuable = SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE;
    EngineCollection eoc = scope.fetchObjects(sql, null, pf, continuable);
    return eoc;
  }
}
