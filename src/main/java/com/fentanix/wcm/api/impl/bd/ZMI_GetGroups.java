/*
 * Answers a GetGroups request by gathering the groups tied to the request's target object and
 * returning them as a Buzz Groups collection. execute first reads the target and the named search
 * parameters through getMethodArgs. It then branches on the kind of Daphne object it got: a Realm
 * is searched with findGroups, a User yields the groups it is a member of, and a Group yields its
 * Groups property. Each Daphne group passes through convertGroups and makeBuzzGroup, which convert
 * it with BdConverter and drop anything that does not come back as a Buzz Group. Any other kind of
 * target produces an empty collection.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.PageIterator;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.Realm;
import com.fentanix.api.security.User;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * GetGroups
 */
public class ZMI_GetGroups extends MethodImplementation
{
  /**
   * Constructor for the GetGroups method implementation class.
   * @param logger The parent Logger object.
   */
  public ZMI_GetGroups(Logger logger) {
    super(logger);
  }

  /**
   * For maintenance purposes: by whom was this method converted
   * from Buzz to Daphne?
   */
  protected String conversionAuthor() { return "kv"; }

  /**
   * Fixed cost and venue hints reported to MethodImplementation: one trip per call, none per
   * result item, and no preference for a remote venue.
   */
  protected int     tripsPerCall()          { return 1; }
  protected String  tripsPerCallComment()   { return ""; }
  protected int     tripsPerResultItem()    { return 0; }
  protected String  tripsPerResultItemComment() { return null; }
  protected boolean prefersRemoteVenue()    { return false; }
  protected boolean stronglyPrefersRemoteVenue() { return false; }

  /**
   * Appends every convertible group of dGroups to bGroups. A positive maxResults reads only the
   * first page the page iterator returns, so later pages are never fetched. A null, zero or
   * negative maxResults walks the whole set instead; for example, 50 reads one page, while null or
   * 0 reads every group.
   */
  private void convertGroups(MiContext      mctx,
                             GroupSet       dGroups,
                             Groups         bGroups,
                             Integer        maxResults)
  {
    if (null != maxResults && maxResults.intValue() > 0)  {
      // take only the first page of groups
      PageIterator pi = dGroups.pageIterator();
      // nextPage is false when the set has no groups, which leaves bGroups unchanged.
      if (pi.nextPage())  {
        Object[] currentPage = pi.getCurrentPage();
        for (int i=0; i<currentPage.length; i++)  {
          Group dGroup = (Group)currentPage[i];
          com.fentanix.wcm.api.Group bGroup = makeBuzzGroup(mctx, dGroup);
          // Entries that do not convert to a Buzz Group are skipped rather than added as null.
          if (null != bGroup)
            bGroups.add(bGroup);
        }  //for i
      }   //if pi.nextPage
    }   //if max > 0
    else  {  //find all groups
      // Without a positive limit, the plain iterator covers every group in the set.
      Iterator it = dGroups.iterator();
      while (it.hasNext())  {
        Group dGroup = (Group)it.next();
        com.fentanix.wcm.api.Group bGroup = makeBuzzGroup(mctx, dGroup);
        if (null != bGroup)
          bGroups.add(bGroup);
      }
    }   //else find all groups
  }   //convertGroups

  /**
   * Converts one Daphne group with the convenient property set and returns it only when the result
   * is a Buzz Group; any other result, including null, gives null so that callers can skip it.
   */
  private com.fentanix.wcm.api.Group makeBuzzGroup(MiContext  mctx,
                                                  Group      dapGroup)
  {
    BaseObjectImpl boi =
        BdConverter.daphne2buzz(mctx, dapGroup, BdConverter.PROPS_CONVENIENT, null);
    if (boi instanceof com.fentanix.wcm.api.Group)
      return (com.fentanix.wcm.api.Group)boi;
    return null;
  }

  //----------------------------------------
  //get target object (Realm, User or Group) and other params for method
  //----------------------------------------
  private class MethodArgs  {
    /**
     * The Daphne object whose groups are wanted: a User built from the target's local id, or
     * whatever BdConverter returns for any other target.
     */
    EngineObject                eo = null;
    String                      strSearchPattern = null;
    PrincipalSearchType         searchType = null;
    PrincipalSearchAttribute    searchAttr = null;
    PrincipalSearchSortType     sortType = null;
    /**
     * Stays null unless maxResults arrives as an Integer; execute hands it both to findGroups and
     * to convertGroups.
     */
    Integer                     maxResults = null;
  }   //inner class MethodArgs

  /**
   * Fills a MethodArgs from the request. Each named parameter is used only when it has the
   * expected type, and an absent or differently typed value leaves its field null.
   */
  private MethodArgs getMethodArgs(MiContext  mctx)  {
    MethodArgs args = new MethodArgs();
    BaseObjectImpl objRef = mctx.getTargetObject();
    // A missing target throws invalidParameter; a user target is looked up by id on the domain
    // connection instead of going through BdConverter.
    if (null == objRef)
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    else if (objRef.getObjectType() == BaseObject.TYPE_USER)   //user object type
      args.eo = Factory.User.getInstance(mctx.getDomain().getConnection(),
                                           objRef.getIdLocally());
    else
      args.eo = 
         BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

    Object objArg;
    objArg = mctx.rctx.getNamedParameter("searchPattern");
    if (objArg instanceof String)
      args.strSearchPattern = (String)objArg;
    objArg = mctx.rctx.getNamedParameter("searchType");
    if (objArg instanceof Integer)  {
      try {
        args.searchType =
                PrincipalSearchType.getInstanceFromInt((Integer)objArg);
      } catch (Exception e)  {
        // A rejected integer is rethrown as a localized invalidSearchTypeParam error that carries
        // the lookup failure as its cause.
        RuntimeException re = ExceptionUtil.invalidSearchTypeParam(mctx.rctx.getSessionForCredentials().getLocale());
        ExceptionUtil.initCause(re, e);
        throw re;
      }
    }
    objArg = mctx.rctx.getNamedParameter("searchedAttr");
    if (objArg instanceof Integer)  {
      try {
        args.searchAttr =
            PrincipalSearchAttribute.getInstanceFromInt((Integer)objArg);
      } catch (Exception e)  {
        // Same wrapping for the searched attribute, so callers see which parameter was bad.
        RuntimeException re = ExceptionUtil.invalidSearchAttributeParam(mctx.rctx.getSessionForCredentials().getLocale());
        ExceptionUtil.initCause(re, e);
        throw re;
      }
    }
    objArg = mctx.rctx.getNamedParameter("sortType");
    if (objArg instanceof Integer)  {
      try {
        args.sortType =
            PrincipalSearchSortType.getInstanceFromInt((Integer)objArg);
      } catch (Exception e)  {
        // Same wrapping for the sort type.
        RuntimeException re = ExceptionUtil.invalidSortTypeParam(mctx.rctx.getSessionForCredentials().getLocale());
        ExceptionUtil.initCause(re, e);
        throw re;
      }
    }
    objArg = mctx.rctx.getNamedParameter("maxResults");
    if (objArg instanceof Integer)
      args.maxResults = (Integer)objArg;

    return args;
  }   //getMethodArgs
  
  /**
   * Filters used to refresh the target before its groups are read; each includes Id and Name at
   * level 1, plus MemberOfGroups for users and Groups for groups, so the getters in execute find
   * those values loaded.
   */
  private static final PropertyFilter RLM_PF;
  private static final PropertyFilter USR_PF;
  private static final PropertyFilter GRP_PF;
  
  static{
    RLM_PF = new PropertyFilter();
    RLM_PF.addIncludeProperty(1, null, null, "Id Name", null);
    USR_PF = new PropertyFilter();
    USR_PF.addIncludeProperty(1, null, null, "MemberOfGroups Id Name", null);
    GRP_PF = new PropertyFilter();
    GRP_PF.addIncludeProperty(1, null, null, "Groups Id Name", null);
  }

  //----------------------------------------
  //main method
  //----------------------------------------
  @Override
  protected void execute(MiContext  mctx)
  {
    // Arguments are read first, so a missing target or a bad parameter throws before any refresh
    // or search.
    MethodArgs args = getMethodArgs(mctx);

    Groups buzzGroups =
        (Groups)ObjectFactory.getCollection(Groups.class);

    if (args.eo instanceof Realm)  {
      Realm realm = (Realm)args.eo;
      // Refreshing with RLM_PF loads the realm's Id and Name; the same filter is then passed to
      // findGroups.
      realm.refresh(RLM_PF);
      
      GroupSet daphneGroups =
          realm.findGroups(args.strSearchPattern,
                               args.searchType,
                               args.searchAttr,
                               args.sortType,
                               args.maxResults,
                               RLM_PF);
      // Passing maxResults here makes convertGroups read only the first page when a positive limit
      // was given.
      convertGroups(mctx, daphneGroups, buzzGroups, args.maxResults);
    }   //Realm
    else if (args.eo instanceof User)  {
      User user = (User)args.eo;
      // The membership list is not limited, so maxResults is ignored and the null below makes
      // convertGroups walk every group.
      user.refresh(USR_PF);
      GroupSet daphneGroups = user.get_MemberOfGroups();
      convertGroups(mctx, daphneGroups, buzzGroups, null);
    }   //User
    else if (args.eo instanceof Group)  {
      Group grp = (Group)args.eo;
      // Refreshing with GRP_PF loads the group's Groups property before get_Groups reads it.
      grp.refresh(GRP_PF);
      GroupSet daphneGroups = grp.get_Groups();
      convertGroups(mctx, daphneGroups, buzzGroups, null);
    }   //Group
    //otherwise an empty collection is returned
    
    mctx.setResponse(buzzGroups);
  }
}
