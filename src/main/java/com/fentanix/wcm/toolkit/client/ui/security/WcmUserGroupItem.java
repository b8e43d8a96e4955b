/*
 * Wraps a directory user or group as a participant item that carries long, short, display and
 * distinguished names, an SID and a type code. Items are built either from explicit strings or
 * from a User or Group object. For User and Group, each optional property that cannot be found
 * falls back to a name already set, so a missing property never leaves that field unset. A null
 * User or Group yields empty strings. The inherited m_shortName is read and written through the
 * accessors here.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.User;

import filenet.vw.api.VWException;
import filenet.vw.toolkit.utils.table.VWParticipantItem;

public class WcmUserGroupItem extends VWParticipantItem implements Cloneable
{
    /**
     * Name from getName() for User and Group; it is the fallback for the short and distinguished
     * names.
     */
    String m_longName;
    String m_SID;
    String m_dispName;

    /**
     * Set to 0 by the User constructor and 1 by the Group constructor; the string constructors
     * store the caller's value as given.
     */
    int m_nUserGroupType;
    String m_distinguishedName;

    /**
     * With no separate distinguished name, the long name is stored in both m_longName and
     * m_distinguishedName.
     */
    public WcmUserGroupItem(
        String displayName,
        String longName,
        String shortName,
        String SID,
        int userGroupType) throws VWException
    {
        super(shortName, 3);

        m_longName = longName;
        m_distinguishedName = longName;
        m_SID = SID;
        m_dispName = displayName;
        m_nUserGroupType = userGroupType;

    }

    public WcmUserGroupItem(
        String displayName,
        String longName,
        String shortName,
        String distinguishedName,
        String SID,
        int userGroupType) throws VWException
    {
        super(shortName, 3);

        m_longName = longName;
        m_distinguishedName = distinguishedName;
        m_SID = SID;
        m_dispName = displayName;
        m_nUserGroupType = userGroupType;

    }

    public WcmUserGroupItem(User user) throws VWException
    {
        // The short name passed up is empty, and m_shortName is overwritten below when user is
        // non-null.
        super("", 3);

        m_nUserGroupType = 0;

        if (user != null)
        {
            // Long name must be set before the short-name lookup, because it is that lookup's
            // fallback.
            m_longName = user.getName();
            m_SID = user.getId();

            try
            {
                m_shortName = user.getPropertyStringValue("ShortName");
            }
            catch (PropertyNotFoundException pnfe) //In case getPropertyStringValue throw a property NF exception
            {
                m_shortName = m_longName;
            }

            try
            {
                // Runs after the short name is resolved, since a missing DisplayName falls back to
                // it; e.g. no ShortName and no DisplayName gives all three names equal to
                // getName().
                m_dispName = user.getPropertyStringValue("DisplayName");
            }
            catch (PropertyNotFoundException pnfe)
            {
                m_dispName = m_shortName;
            }

            try
            {
                m_distinguishedName =
                    user.getPropertyStringValue("DistinguishedName");
            }
            catch (PropertyNotFoundException pnfe)
            {
                m_distinguishedName = m_longName;
            }
        }
        else
        {
            // m_shortName is not touched here, so it keeps whatever the superclass constructor set
            // from the empty string.
            m_longName = "";
            m_SID = "";
            m_dispName = "";
            m_distinguishedName = "";
        }
    }

    public WcmUserGroupItem(Group group) throws VWException
    {
        // Same fallback order as the User constructor: long name, then short name, then display
        // name, then distinguished name.
        super("", 3);

        m_nUserGroupType = 1;

        if (group != null)
        {
            m_longName = group.getName();
            m_SID = group.getId();

            try
            {
                m_shortName = group.getPropertyStringValue("ShortName");
            }
            catch (PropertyNotFoundException pnfe)
            {
                m_shortName = m_longName;
            }

            try
            {
                m_dispName = group.getPropertyStringValue("DisplayName");
            }
            catch (PropertyNotFoundException pnfe)
            {
                m_dispName = m_shortName;
            }
            try
            {
                m_distinguishedName =
                    group.getPropertyStringValue("DistinguishedName");
            }
            catch (PropertyNotFoundException pnfe)
            {
                m_distinguishedName = m_longName;
            }
        }
        else
        {
            m_longName = "";
            m_SID = "";
            m_dispName = "";
            m_distinguishedName = "";
        }
    }

    public String getLongName()
    {
        return m_longName;
    }

    public void setLongName(String name)
    {
        m_longName = name;
    }

    public String getShortName()
    {
        return m_shortName;
    }

    public void setShortName(String sname)
    {
        m_shortName = sname;
    }

    public String getDisplayName()
    {
        return m_dispName;
    }

    public String getSID()
    {
        return m_SID;
    }

    public void setSID(String sSID)
    {
        m_SID = sSID;
    }

    public String getDistinguishedName()
    {
        return m_distinguishedName;
    }

    /**
     * Returns the argument it stored, not the previous value.
     */
    public String setDistinguishedName(String distinguishedName)
    {
        m_distinguishedName = distinguishedName;
        return distinguishedName;
    }

    public int getType()
    {
        return m_nUserGroupType;
    }

    /**
     * Shallow copy via super.clone(), so the String fields are shared with the original; prints a
     * message and returns null if CloneNotSupportedException is thrown.
     */
    public Object clone()
    {
        WcmUserGroupItem obj = null;
        try
        {
            obj = (WcmUserGroupItem) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            System.err.println("WcmUserGroupItem can't be clone");
        }
        return obj;
    }
}
