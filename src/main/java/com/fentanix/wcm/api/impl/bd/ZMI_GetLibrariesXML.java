/*
 * Answers a request for the domain's object stores with an XML string. execute requires a target
 * object and builds a property filter from ObjectStores, ObjectStoreProps and the optional
 * proplist names. It fetches the domain with that filter, writes the stores through XmlHelper, and
 * adds a count element holding the number that addObjectStores returns. A null domain or a null
 * store set raises getServerObjectFailed.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.core.Domain;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_GetLibrariesXML extends MethodImplementation
{

  public ZMI_GetLibrariesXML(Logger logger) { super(logger); }

  @Override
  protected String conversionAuthor() { return "tb"; }
  @Override
  protected int tripsPerCall() { return 1; }
  @Override
  protected String tripsPerCallComment() { return ""; }
  @Override
  protected int tripsPerResultItem() { return 0; }
  @Override
  protected String tripsPerResultItemComment() { return null; }
  @Override
  protected boolean prefersRemoteVenue() { return false; }
  @Override
  protected boolean stronglyPrefersRemoteVenue() { return false; }

  @Override
  protected void execute(MiContext mctx) {

    // The target is only checked for presence; the object stores come from the context's domain.
    BaseObjectImpl objRef = mctx.getTargetObject();
    if(objRef == null) {
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    }

    Domain domain = mctx.getDomain();
    String[] propList = (String[])mctx.rctx.getNamedParameter(
        "proplist");
    XmlFilterMap filterMap = new XmlFilterMap();
    XmlHelper xml = new XmlHelper(mctx);
    long count = 0;

    if(domain != null) {
      filterMap.setFilterProperty("ObjectStores",
          1);
      filterMap.setFilterProperty("ObjectStoreProps",
          1);
      // The requested names go into the fetch filter at level 1, and propList is also passed on to
      // addObjectStores.
      filterMap.setFilterProperty(propList, 1); //for object stores
      domain.fetchProperties(filterMap.getPropertyFilter()); //get objectStores
      ObjectStoreSet objStores = domain.get_ObjectStores();
      if(objStores == null) {
        throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                                                  "ObjectStores");
      }
      // The count element uses the value returned by addObjectStores, not a separate size of the
      // set.
      count = xml.addObjectStores(objStores, propList);
      //also add the # of object stores
      xml.addLong("count", count);
    }
    else {
      throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                                                2005);
    }
    mctx.setResponse(xml.getXMLResponse().toString());

    return;
  }
}
