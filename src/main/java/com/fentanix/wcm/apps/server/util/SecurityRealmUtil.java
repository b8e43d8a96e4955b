package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Realms;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Users;

/**
 * The realms and the sort-support flags are static, so all callers share them.
 */
public class SecurityRealmUtil {

	private static Realms m_realms = null;
	private static boolean bSupportSingleCharSortedUserSearch = true;
	private static boolean bSupportSingleCharSortedGroupSearch = true;
	/**
	 * The user realm of the caller's session, or null when there is no session or network.
	 */
	private static Realm getCurrentUserRealm(Session session)
	{
		if(session != null)
		{
			EntireNetwork enetwork = ObjectFactory.getEntireNetwork(session);
			if(enetwork != null)
			{
				return enetwork.getUserRealm();
			}
		}
		return null;
	}
	
	public static Realms getRealms(Session session)
	{
		if (session != null) {
			EntireNetwork enetwork = ObjectFactory.getEntireNetwork(session);
			if (enetwork != null) {
				m_realms = enetwork.getRealms();
			}
		}
		// With a null session this returns whatever an earlier call stored, or null.
		return m_realms;
	}
	
	public static Users findUsers(Session session, String filterString, int nFilterType, int nBlockSize)
	{
		// The user realm is looked up from the caller's session on every call.
		Realm userRealm = getCurrentUserRealm(session);
		if(userRealm != null)
			return findUsers(userRealm, filterString, nFilterType, nBlockSize);
		return null;
	}

	public static Users findUsers(Realm theRealm, String filterString, int nFilterType, int nBlockSize)
	{
		Users users = null;

		if (theRealm != null) {
			try
			{
				// A null filterString throws here. A sorted search (fourth argument 1) is tried
				// unless an earlier single-character search showed the realm rejects it.
				if(bSupportSingleCharSortedUserSearch || (filterString.length() != 1)) {
					users = theRealm.findUsers(filterString, nFilterType, 2, 1, nBlockSize);
				}
				else {		// don't do sorted searching for single character filter
					users = theRealm.findUsers(filterString, nFilterType, 2, 0, nBlockSize);
				}
			}
			catch (Exception e)
			{
				//  Realms that do not support sorted results will throw an exception, so accommodate
				users = theRealm.findUsers(filterString, nFilterType, 2, 0, nBlockSize);
				// Only single-character failures turn sorting off. Longer filters try sorted first
				// every time, and an exception from the unsorted retry propagates.
				if(filterString.length() == 1)
					bSupportSingleCharSortedUserSearch = false;
			}
		}
		return users;
	}

	public static Groups findGroups(Session session, String filterString, int nFilterType, int nBlockSize)
	{
		// The user realm is looked up from the caller's session on every call.
		Realm userRealm = getCurrentUserRealm(session);
		if(userRealm != null)
			return findGroups(userRealm, filterString, nFilterType, nBlockSize);
		return null;
	}

	public static Groups findGroups(Realm theRealm, String filterString, int nFilterType, int nBlockSize)
	{
		Groups groups = null;
		if (theRealm != null) {
			try
			{
				if(bSupportSingleCharSortedGroupSearch || (filterString.length() != 1)) {
					groups = theRealm.findGroups(filterString, nFilterType, 2, 1, nBlockSize);
				}
				else {		// don't do sorted searching for single character filter
					groups = theRealm.findGroups(filterString, nFilterType, 2, 0, nBlockSize);
				}
			}
			catch (Exception e)
			{
				//  Realms that do not support sorted results will throw an exception, so accommodate
				groups = theRealm.findGroups(filterString, nFilterType, 2, 0, nBlockSize);
				if(filterString.length() == 1)
					bSupportSingleCharSortedGroupSearch = false;
			}
		}
		return groups;
	}
}
