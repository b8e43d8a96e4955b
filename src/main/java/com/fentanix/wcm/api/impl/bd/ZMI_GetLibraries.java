/*
 * Answers GetLibraries by returning the domain's object stores as a Buzz ObjectStores collection.
 * execute fetches the domain's ObjectStores property with DOM_PF and converts each store with
 * BdConverter. It adds only those results that come back as Buzz ObjectStore instances. The
 * request's target object is not read.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * GetLibraries
 */
public class ZMI_GetLibraries extends MethodImplementation
{
  /**
   *
   * @param logger The parent Logger object.
   */
  public ZMI_GetLibraries(Logger logger) {
    super(logger);
  }

  /**
   * For maintenance purposes: by whom was this method converted
   * from Buzz to Daphne?
   */
  protected String conversionAuthor() { return "kv"; }

  protected int     tripsPerCall()          { return 1; }
  protected String  tripsPerCallComment()   { return ""; }
  protected int     tripsPerResultItem()    { return 0; }
  protected String  tripsPerResultItemComment() { return null; }
  protected boolean prefersRemoteVenue()    { return false; }
  protected boolean stronglyPrefersRemoteVenue() { return false; }

  /**
   * Includes the domain's ObjectStores property at level 1, and Id, Name and DisplayName at level
   * 2 for the stores it lists.
   */
  private static final PropertyFilter DOM_PF =
      new PropertyFilter();
  static{
    DOM_PF.addIncludeProperty(1, null, null, "ObjectStores", null);
    DOM_PF.addIncludeProperty(2, null, null, "Id Name DisplayName", null);
  }
  @Override
  protected void execute(MiContext  mctx)
  {
    Domain dapDomain = mctx.getDomain();
    // The fetch must come before get_ObjectStores so that the property is loaded when it is read.
    dapDomain.fetchProperties(DOM_PF);
    ObjectStoreSet dapObjStores = dapDomain.get_ObjectStores();
    ObjectStores buzzObjStores =
        (ObjectStores)ObjectFactory.getCollection(ObjectStores.class);

    for (Iterator it = dapObjStores.iterator(); it.hasNext(); )  {
      ObjectStore dapObjStore = (ObjectStore)it.next();
      BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapObjStore,
                                                       BdConverter.PROPS_CONVENIENT,
                                                       null);
      // Conversion results of any other type are dropped silently.
      if (boi instanceof com.fentanix.wcm.api.ObjectStore)  {
        com.fentanix.wcm.api.ObjectStore buzzObjStore =
            (com.fentanix.wcm.api.ObjectStore)boi;
        buzzObjStores.add(buzzObjStore);
      }   //if (boi as buzz os)
    }   //for it

    mctx.setResponse(buzzObjStores);
  }
}
