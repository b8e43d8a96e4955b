/*
 * Answers a GetLinksXML call for the target object by searching Link objects, subclasses included,
 * whose property named by the "linktype" parameter refers to that object. It first resolves the
 * target's object store and the target's Id, then builds the select list and property filter from
 * fixed link columns plus the optional "proplist". Each Link returned is written through
 * XmlHelper.addLink, and the trailing count holds only the links addLink accepted. A missing
 * target, non-String link type or unresolved object store raises the invalid-parameter exception
 * in the session's locale.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.Link;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * GetLinksXML: the links found as ZMI_GetLinks finds them, as XML link elements followed by a
 * "count" element.
 */
public class ZMI_GetLinksXML extends MethodImplementation
{
  public ZMI_GetLinksXML(Logger logger) {
    super(logger);
  }

  protected String conversionAuthor() { return "kv"; }

  protected int     tripsPerCall()          { return 1; }
  protected String  tripsPerCallComment()   { return ""; }
  protected int     tripsPerResultItem()    { return 0; }
  protected String  tripsPerResultItemComment() { return null; }
  protected boolean prefersRemoteVenue()    { return false; }
  protected boolean stronglyPrefersRemoteVenue() { return false; }

  protected void execute(MiContext mctx)
  {
    BaseObjectImpl objRef = mctx.getTargetObject();
    if (null == objRef)
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

    Object objArg = mctx.rctx.getNamedParameter("linktype");
    // A missing parameter also fails here, because instanceof is false for null.
    if (!(objArg instanceof String))
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    String strLinkType = (String)objArg;
    //the link type goes into the query as a property name
    if (!strLinkType.matches("\\w*"))
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

    // Without a "proplist" the link elements carry no properties.
    objArg = mctx.rctx.getNamedParameter("proplist");
    String[] propsList = null;
    // A proplist of any other type, or none, is ignored rather than rejected, so propsList stays
    // null.
    if (objArg instanceof String[])  {
      propsList = (String[])objArg;
    }

    BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
    ObjectStore os = (ObjectStore)
               BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_CONVENIENT);
    if (null == os)
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

    XmlFilterMap filterMap = new XmlFilterMap();
    // Each link element names its object store by Id and DisplayName.
    if (!(os.getProperties().isPropertyPresent("Id") && os.getProperties().isPropertyPresent("DisplayName")))
    {
      filterMap.setFilterProperty("ObjectStoreProps");
      os.refresh(filterMap.getPropertyFilter());
      filterMap.clear();
    }

    String strId = objRef.getIdLocally();
    // A local id not in Id form is replaced by the Id property fetched from the server, which
    // costs one more round trip.
    if(!Id.isId(strId))
    {
      IndependentObject indobj =
          (IndependentObject)BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
      indobj.refresh(new String[] { "Id" });
      Id objid = indobj.getProperties().getIdValue("Id");
      strId = objid.toString();
    }

    SearchSQL sql = new SearchSQL();
    sql.setFromClauseInitialValue("Link", null, true); //sub classes
    // With linktype "Head" the clause reads Head = Object('<id>'), matching links whose Head is
    // the target.
    sql.setWhereClause(strLinkType + " = Object('" + strId + "')");

    // The columns addLink writes always come first, then the requested ones the Link class can
    // select.
    StringBuffer buff = new StringBuffer("[Id], [Name], [ClassDescription]");
    if(propsList != null)
    {
      // Only names that validateSelectableProps returns join the select list, while the property
      // filter below still receives the full propsList.
      String[] selectable = BdUtil.validateSelectableProps(propsList, "Link", os);
      for(int i=0; i<selectable.length; i++)
        buff.append(", [" + selectable[i] + "]");
    }
    sql.setSelectList(buff.toString());

    filterMap.setFilterProperty("LinkProps", 0);
    if(propsList != null)
      filterMap.setFilterProperty(propsList, 1);
    // Head and Tail values are written with their own name and id.
    filterMap.setFilterProperty("Name", 2);
    filterMap.setFilterProperty("Id", 2);

    SearchScope ss = new SearchScope(os);
    // Continuation is requested only when SearchUtils judges the generated query string to need
    // it.
    Boolean continuable = SearchUtils.useContinuation(sql.toString()) ? Boolean.TRUE : Boolean.FALSE;
    IndependentObjectSet objs = ss.fetchObjects(sql, null, filterMap.getPropertyFilter(), continuable);

    XmlHelper xml = new XmlHelper(mctx);
    long count = 0;
    Iterator iter = objs.iterator();
    while(iter.hasNext())
    {
      IndependentObject obj = (IndependentObject)iter.next();
      // Results that are not Link instances are skipped and never counted.
      if(obj instanceof Link)
      {
        if (xml.addLink(os, (Link)obj, propsList))
          count++;
      }
    }

    // The count can be lower than the number of results, since links that addLink rejects are left
    // out.
    xml.addLong("count", count);
    mctx.setResponse(xml.getXMLResponse().toString());
  }
}
