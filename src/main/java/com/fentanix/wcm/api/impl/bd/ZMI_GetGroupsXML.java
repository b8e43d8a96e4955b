/*
 * Answers a request for a realm's groups with an XML string. execute checks for a target, reads
 * the optional searchPattern, searchType, searchedAttr, sortType and maxResults parameters, and
 * turns the numeric ones into constants, wrapping lookup failures in localized errors. When the
 * target converts to a Realm, it makes sure the realm's Name is loaded and searches its groups. It
 * then writes a realm element holding the name and the groups, followed by a count of 1. For any
 * other target, the response is the XmlHelper output with no realm element.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.security.Realm;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Returns the groups of a realm as XML; the optional maxResults parameter
 * limits the number of groups returned.
 */
public class ZMI_GetGroupsXML extends MethodImplementation
{

  public ZMI_GetGroupsXML(Logger logger) {
    super(logger);
  }

  @Override
  protected String conversionAuthor() {
    return "tb";
  }

  @Override
  protected int tripsPerCall() {
    // Reports two trips per call, with no per-item trips and no remote venue preference.
    return 2;
  }

  @Override
  protected String tripsPerCallComment() {
    return "";
  }

  @Override
  protected int tripsPerResultItem() {
    return 0;
  }

  @Override
  protected String tripsPerResultItemComment() {
    return null;
  }

  @Override
  protected boolean prefersRemoteVenue() {
    return false;
  }

  @Override
  protected boolean stronglyPrefersRemoteVenue() {
    return false;
  }

  @Override
  protected void execute(MiContext mctx) {

    BaseObjectImpl objRef = mctx.getTargetObject();
    if(objRef == null) {
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    }
    
    // Get list of search parameters
    String searchPattern = (String)mctx.rctx.getNamedParameter("searchPattern");
    
    Integer paramValue = (Integer)mctx.rctx.getNamedParameter("searchType");
    PrincipalSearchType searchType = null;
    if (paramValue != null) {
      try {
        searchType = PrincipalSearchType.getInstanceFromInt(paramValue);
      }
      catch(Exception e) {
        RuntimeException re = ExceptionUtil.invalidSearchTypeParam(mctx.rctx.getSessionForCredentials().getLocale());
        ExceptionUtil.initCause(re, e);
        throw re;
      }
    }

    paramValue = (Integer)mctx.rctx.getNamedParameter("searchedAttr");
    PrincipalSearchAttribute searchAttribute = null;
    if (paramValue != null) {
      try {
        searchAttribute = PrincipalSearchAttribute.getInstanceFromInt(paramValue);
      }
      catch(Exception e) {
        RuntimeException re = ExceptionUtil.invalidSearchAttributeParam(mctx.rctx.getSessionForCredentials().getLocale());
        ExceptionUtil.initCause(re, e);
        throw re;
      }
    }

    paramValue = (Integer)mctx.rctx.getNamedParameter("sortType");
    PrincipalSearchSortType searchSortType = null;
    if (paramValue != null) {
      try {
        searchSortType = PrincipalSearchSortType.getInstanceFromInt(paramValue);
      }
      catch(Exception e) {
        RuntimeException re = ExceptionUtil.invalidSortTypeParam(mctx.rctx.getSessionForCredentials().getLocale());
        ExceptionUtil.initCause(re, e);
        throw re;
      }
    }
    
    Integer maxResults = (Integer)mctx.rctx.getNamedParameter("maxResults");
    // A missing or negative maxResults becomes 0, which both selects the unfiltered findGroups
    // call and is passed to addGroups; for example, -5 becomes 0 while 20 stays 20.
    if (maxResults == null || maxResults.intValue() < 0) {
      maxResults = new Integer(0);
    }

    EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
    XmlHelper xml = new XmlHelper(mctx);

    if(eo instanceof Realm) {
      //get the groups from the realm
      XmlFilterMap filterMap = new XmlFilterMap();
      Realm realm = (Realm)eo;
      //first load the Realm Name property of the realm for the XML response
      if(!eo.getProperties().isPropertyPresent("Name"))
      {
        // Name is fetched only when it is not already present, so a realm that already holds it
        // skips the refresh.
        filterMap.setFilterProperty("Name", 1);
        realm.refresh(filterMap.getPropertyFilter());
      }
      if(realm == null || !eo.getProperties().isPropertyPresent("Name"))
      {
        // If Name is still absent after the refresh, the realm is reported as not found.
        throw ExceptionUtil.realmNotFound(mctx.rctx.getSessionForCredentials().getLocale());
      }
      
      // The map is reused, so clearing it drops the Name filter and leaves the search filter
      // holding only GroupProps.
      filterMap.clear();
      //for every group set the filters
      filterMap.setFilterProperty("GroupProps", 1);
      GroupSet groups = null;
      // Call findGroups depending on optional parameters
      if (((searchPattern != null) && (searchPattern.length()>0)) || 
          (searchType != null) || 
          (searchAttribute != null) || 
          (maxResults.intValue() > 0)) {
        // Any search criterion or a positive limit passes all parameters through; an empty pattern
        // counts as no pattern.
        groups = realm.findGroups(searchPattern, searchType, searchAttribute, 
          searchSortType, maxResults, filterMap.getPropertyFilter());
      }
      else {
        // With no criteria, the realm is searched with null criteria and a limit of 0, keeping
        // only the sort type.
        groups = realm.findGroups(null, null, null, searchSortType, 
                                  new Integer(0), filterMap.getPropertyFilter());
      }
      xml.startCollection("realm"); 
      //add the Realm Name element
      xml.addString("name", realm.get_Name());
      // addGroups gets the same maxResults value that the search used.
      xml.addGroups(groups, maxResults);
      xml.endCollection("realm");
      xml.addLong("count", 1L);  // There is only one realm object per domain.
    }
    mctx.setResponse(xml.getXMLResponse().toString());
    return;
  }
}
