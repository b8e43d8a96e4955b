/*
 * Static helper that finds the realm of the logged-in session and runs user and group searches
 * against it, caching the realm, the realm list and the latest results in static fields that every
 * caller shares. Each lookup first resolves the current realm through EntireNetwork if none is
 * cached, then queries that realm. getRealmUsers and getRealmGroups drop the cached realm once
 * both a users and a groups result are held, so a later call resolves it again. The two flags
 * remember that a sorted one-character search threw, so later one-character searches skip straight
 * to the unsorted form.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Realms;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Users;
import com.fentanix.wcm.apps.client.util.api.VerboseRealm;

import java.util.Iterator;

//==========================================================
//
// SecUserRealm
// Helper to look up realms, users and groups.
public class SecUserRealm {
   /**
    * Realm list filled by getRealms and reused by getVerboseRealms; freeRealms does not reset it.
    */
   private static Realms m_realms = null;
   /**
    * Realm of the logged-in session, resolved lazily by getCurrentUserRealm and reset to null by
    * freeRealms.
    */
   private static Realm  m_userRealm = null;
   /**
    * Latest group result; the find methods return this field even when they skip the search, so a
    * caller can get an earlier result or null.
    */
   private static Groups groups;
   /**
    * Latest user result, returned the same way as groups, including an earlier result or null when
    * no search runs.
    */
   private static Users users;
   
   //flag to test whether findUsers will throw out exception
   //if the filter string is a single character
   private static boolean bSupportSingleCharSortedUserSearch = true;
   
   //flag to test whether findGroups will throw out exception
   //if the filter string is a single character
   private static boolean bSupportSingleCharSortedGroupSearch = true;

   /**
    * Runs an empty-filter search with block size 1000 on the current realm; with a null session or
    * no realm it returns whatever users already held.
    */
   public static Users getRealmUsers(Session session) {
   	// find the current realm that we are logged in to
       if(m_userRealm == null){
       	getCurrentUserRealm(session);
       }
       if (m_userRealm != null && session != null) {
           users = m_userRealm.findUsers("", 0, 0, 1, 1000);
           // Clears the realm only when groups is also non-null, e.g. getRealmUsers then
           // getRealmGroups leaves the realm after the first call and clears it after the second.
           freeRealms();
       }
      return users;
   }

   public static Groups getRealmGroups(Session session) {
      // find the current realm that we are logged in to
      if(m_userRealm == null)
        getCurrentUserRealm(session);
      if (m_userRealm != null && session != null) {

          groups = m_userRealm.findGroups("", 0, 0, 1, 1000);
          freeRealms();
      }
      return groups;
   }   

    /**
     * Leaves m_userRealm unchanged when the session or EntireNetwork is null.
     */
    private static void getCurrentUserRealm(Session session) {
   	if ( session != null ) {
      // retrieve a reference to EntireNetwork
        EntireNetwork enetwork = ObjectFactory.getEntireNetwork(session);
      if (enetwork != null)
          // get the current realm that we are logged in to
          m_userRealm = enetwork.getUserRealm();
       }
   }
   
   /**
    * Re-queries on every call with a session; with a null session it returns the previously cached
    * list, possibly null.
    */
   public static Realms getRealms(Session session) {
    if (session != null) {
      // retrieve a reference to EntireNetwork
        EntireNetwork enetwork = ObjectFactory.getEntireNetwork(session);
      if (enetwork != null)
          // get the list of realms
          m_realms = enetwork.getRealms();
    }
    return m_realms;
   }

   /**
    * Fetches realms only when none are cached and returns null when none can be obtained; the
    * array is sized from size() and filled in iterator order.
    */
   public static VerboseRealm[] getVerboseRealms(Session session) {
      VerboseRealm[] verRealms = null;
      if(m_realms == null)
      	getRealms(session);
      if (m_realms != null) {
         int nSize = m_realms.size();
         verRealms = new VerboseRealm[nSize];
         Iterator it = m_realms.iterator();
         int idx = 0;
         while (it.hasNext()) {
            verRealms[idx] = new VerboseRealm((Realm)it.next());
            idx++;
         }
      }
      return verRealms;
   }

   /**
    * Wraps m_userRealm even when it is still null after the lookup attempt.
    */
   public static VerboseRealm getCurrentUserVerboseRealm(Session session) {
      if(m_userRealm == null)
      	getCurrentUserRealm(session);	
      return new VerboseRealm(m_userRealm);
   }
   
   private static void freeRealms() {
   	if(groups != null && users != null)
   		m_userRealm = null;
   }
   
   public static Users findUsers(
      Session session, String filterString, int nFilterType, int nBlockSize) {
      if(m_userRealm == null)
        getCurrentUserRealm(session);

      if (m_userRealm != null)
         findUsers(m_userRealm, filterString, nFilterType, nBlockSize);
      return users;
   }

   /**
    * The fourth argument is 1 on the first attempt and 0 on the unsorted retry; an exception from
    * the retry propagates to the caller.
    */
   public static Users findUsers(
      Realm theRealm, String filterString, int nFilterType, int nBlockSize) {

      if (theRealm != null) {
      	try {
      		// Example: a first search for "a" throws, the retry runs unsorted and the flag turns
      		// false; later one-character filters go unsorted at once, while "ab" still tries the
      		// sorted form.
      		if ( !bSupportSingleCharSortedUserSearch && filterString.length() == 1 ){
      		   users = theRealm.findUsers(filterString, nFilterType, 2, 0, nBlockSize);
      		}
      		else{
      		   users = theRealm.findUsers(filterString, nFilterType, 2, 1, nBlockSize);
      		}
      	}
      	catch(Exception e){
      		// retry without sorting and remember single-character failures
      		users = theRealm.findUsers(filterString, nFilterType, 2, 0, nBlockSize);
      		if ( filterString.length() == 1 ) {
      			bSupportSingleCharSortedUserSearch = false;
      		}
      	}
      }
      return users;
   }
   
   /**
    * Searches up to 64 entries, retrying with the fourth argument 0 on failure, then returns the
    * first entry whose ShortName equals userShortName exactly and case-sensitively, or null; it
    * leaves the shared users field untouched.
    */
   public static User findUserByShortName(Session session, String userShortName) {
       Users tempUsers = null;
       
       if(m_userRealm == null)
         getCurrentUserRealm(session);
       
       if (m_userRealm != null && session != null) {
           try {
               tempUsers = m_userRealm.findUsers(userShortName, 2, 1, 1, 64);
           }
           catch (Exception e) {
               tempUsers = m_userRealm.findUsers(userShortName, 2, 1, 0, 64);
           }
           
           if (tempUsers != null) {
               for (int idx = 0; idx < tempUsers.size(); idx++) {
                   try {
                       User aUser = (User) tempUsers.get(idx);
                       String aShortName = aUser.getPropertyStringValue("ShortName");
                       if (aShortName.compareTo(userShortName) == 0) {
                           return aUser;
                       }
                   } catch(Exception e) { }
               }
           }
       }
       return null;
   }
   
   /**
    * Same flow as findUsers, but the search runs only when the session is non-null as well.
    */
   public static Groups findGroups(
      Session session, String filterString, int nFilterType, int nBlockSize) {
      if(m_userRealm == null)
        getCurrentUserRealm(session);
      if (m_userRealm != null && session != null)
         findGroups(m_userRealm, filterString, nFilterType, nBlockSize);
      return groups;
   }

   /**
    * Mirrors the user search, with its own single-character flag for groups.
    */
   public static Groups findGroups(
      Realm theRealm, String filterString, int nFilterType, int nBlockSize) {
      if (theRealm != null) {
      	try {
            if ( !bSupportSingleCharSortedGroupSearch && filterString.length() == 1 ){
               groups = theRealm.findGroups(filterString, nFilterType, 2, 0, nBlockSize);
            }
            else{
               groups = theRealm.findGroups(filterString, nFilterType, 2, 1, nBlockSize);
            }
      	}
      	catch(Exception e){
            // retry without sorting and remember single-character failures
            groups = theRealm.findGroups(filterString, nFilterType, 2, 0, nBlockSize);
      		if ( filterString.length() == 1 )
      			bSupportSingleCharSortedGroupSearch = false;
      	}
      }
      return groups;
   }
}
//   end SecUserRealm
//==========================================================
