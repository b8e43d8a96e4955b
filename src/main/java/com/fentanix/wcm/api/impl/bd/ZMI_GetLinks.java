/*
 * Answers GetLinks by finding the Link objects in the target's object store whose property, named
 * by the linktype parameter, points to the target, and returning them as a Buzz Links collection.
 * execute checks the target and link type, resolves the store and the target's Id, and builds a
 * SearchSQL query over Link and its subclasses. It runs the query through a SearchScope with SS_PF
 * and converts each Link result with BdConverter. An optional proplist chooses the selected
 * properties; otherwise Id, Name, Head and Tail are selected.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.Link;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.Links;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * GetLinks
 */
public class ZMI_GetLinks extends MethodImplementation
{
  /**
   *
   * @param logger The parent Logger object.
   */
  public ZMI_GetLinks(Logger logger) {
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

  private static final PropertyFilter SS_PF =
      new PropertyFilter();
  static{
    // Includes Id at level 1, with dependent objects at that level and recursion capped at 1.
    SS_PF.addIncludeProperty(1, null, null, "Id", null);
    SS_PF.setLevelDependents(true);
    SS_PF.setMaxRecursion(1);
  }
  @Override
  protected void execute(MiContext  mctx)
  {
    BaseObjectImpl objRef = mctx.getTargetObject();
    if (null == objRef)
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

    // linktype is required and must be a String; otherwise invalidParameter is thrown.
    Object objArg = mctx.rctx.getNamedParameter("linktype");
    if (!(objArg instanceof String))
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    String strLinkType = (String)objArg;
    //the link type goes into the query as a property name
    if (!strLinkType.matches("\\w*"))
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    
    // proplist is optional, and any value other than a String array is treated as absent.
    objArg = mctx.rctx.getNamedParameter("proplist");
    String[] propsList = null;
    if (objArg instanceof String[])  {
      propsList = (String[])objArg;
    }

    ObjectStore daphneOS = null;
    
    // The store is the target's own object store, converted with no properties; a null result
    // throws invalidParameter.
    BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
    daphneOS = (ObjectStore)
               BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
    
    if (null == daphneOS)
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

    // When the local id is not a valid Id string, the target is converted and refreshed to read
    // its Id, so the where clause compares against an Id value.
    String strId = objRef.getIdLocally();
    if(!Id.isId(strId))
    {
      IndependentObject indobj =
          (IndependentObject)BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
      indobj.refresh(new String[] { "Id" });
      Id objid = indobj.getProperties().getIdValue("Id");
      strId = objid.toString();
    }
    
    Links links = (Links)ObjectFactory.getCollection(Links.class);
    SearchSQL sql = null;
    sql = new SearchSQL();
    sql.setFromClauseInitialValue("Link", null, true); //sub classes
    // For a link type of Tail and a target id X, the clause reads Tail = Object('X'); the
    // character check above leaves only letters, digits and underscores in the name.
    sql.setWhereClause(strLinkType + " = Object('" + strId + "')");
    
    String sellist = null;
    if(propsList != null && propsList.length>0)
    {
      //validate properties as they may not all be valid properties of the target object
      propsList = BdUtil.validateSelectableProps(propsList, "Link", daphneOS);
      // Builds a bracketed, comma-separated list of the validated names and then appends [Id];
      // names Name and Head give [Name], [Head], [Id], and an empty list after validation gives
      // just [Id].
      StringBuffer buff = new StringBuffer();
      for(int i=0; i<propsList.length; i++)
      {
        if(buff.length()==0)
          buff.append("[" + propsList[i] + "]");
        else
          buff.append(", [" + propsList[i] + "]");
      }
      if(buff.length()==0)
        buff.append("[Id]");
      else
        buff.append(", [Id]");
      sellist = buff.toString();
    }
    else
      sellist = "[Id], " +
                "[Name], " +
                "[Head], " +
                "[Tail]";
    
    sql.setSelectList(sellist);
    SearchScope ss = new SearchScope(daphneOS);
    Boolean continuable = Boolean.FALSE;
    // Continuation is turned on only when SearchUtils.useContinuation accepts the final query
    // text.
    if (SearchUtils.useContinuation(sql.toString()))
        continuable = Boolean.TRUE;    
    IndependentObjectSet objs = ss.fetchObjects(sql, null, SS_PF, continuable);
    
    Iterator iter = objs.iterator();
    while(iter.hasNext())
    {
      IndependentObject obj = (IndependentObject)iter.next();
      // Results that are not Link instances are skipped.
      if(obj instanceof Link)
      {
        Link daphneLink = (Link)obj;
        com.fentanix.wcm.api.Link buzzLink = (com.fentanix.wcm.api.Link)
        BdConverter.daphne2buzz(mctx, daphneLink, BdConverter.PROPS_CONVENIENT, null);
        links.add(buzzLink);
      }
    }
    
    mctx.setResponse(links);
  }
}
