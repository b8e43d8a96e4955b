/*
 * Returns the current stored searches of an object store as XML. execute reuses
 * ZMI_Library_GetStoredSearches.getStoredSearches with the same "proplist" and "objTypesReturned"
 * parameters. It makes sure the store's Id and DisplayName are loaded, then has
 * XmlHelper.addDocuments write each result as a storedsearch entry with the requested properties.
 * The number returned by addDocuments becomes the count element.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_Library_GetStoredSearchesXML
    extends
      MethodImplementation
{
  public ZMI_Library_GetStoredSearchesXML(Logger logger)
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

  /**
   * These store properties must be present before the XML is written.
   */
  private static final String[] wpOsProps = new String[]
      { "Id", "DisplayName" };

  // Fetches only those object store properties that are not already present
  private void maybeRefreshOS(ObjectStore dapOs)
  {
    Properties ps = dapOs.getProperties();
    // pf is created only when a property is missing, so a store that already holds both names
    // causes no fetch. Example: with Id present and DisplayName missing, only "DisplayName " is
    // fetched.
    PropertyFilter pf = null;
    StringBuffer propsToGet = new StringBuffer();
    for (int ii = 0; ii < wpOsProps.length; ii++)
    {
      String pn = wpOsProps[ii];
      if (!ps.isPropertyPresent(pn))
      {
        if (pf == null)
        {
          pf = new PropertyFilter();
        }
        propsToGet.append(pn + " ");
      }
    }
    if (pf != null)
    {
      pf.addIncludeProperty(1, null, null, propsToGet.toString(), null);
      dapOs.fetchProperties(pf);
    }
  }

  protected void execute(
      MiContext mctx)
  {
    BaseObjectImpl os = mctx.getTargetObject();
    String[] propNames = (String[])mctx.rctx.getNamedParameter("proplist");
    int[] types = (int[])mctx.rctx.getNamedParameter("objTypesReturned");

    ObjectStore dapOs = (ObjectStore)BdConverter.buzz2daphne(mctx, os, BdConverter.PROPS_NONE);
    EngineCollection eoc = ZMI_Library_GetStoredSearches.getStoredSearches(types, propNames, dapOs);
    // This runs after the search and before addDocuments, so the store passed to addDocuments
    // already carries Id and DisplayName.
    maybeRefreshOS(dapOs);

    XmlHelper xml = new XmlHelper(mctx);
    long count = xml.addDocuments(dapOs, eoc, propNames, "storedsearch");
    xml.addLong("count", count);
    mctx.setResponse(xml.getXMLResponse().toString());
  }
}
