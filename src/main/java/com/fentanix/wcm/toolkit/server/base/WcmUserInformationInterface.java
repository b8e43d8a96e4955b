package com.fentanix.wcm.toolkit.server.base;

import java.util.Map;

/**
 * Identity and group membership of the session user, who may be a guest.
 */
public interface WcmUserInformationInterface 
{   
    /**
     * Id for the session user.  May be distinguished user (signed-in) or guest user
     * (not signed-in.)  This is typically the user login id, but it may vary dependent
     * upon the service provider policy.
     * @return user id of the session.
     * @see #isGuest()
     */
    public String getUserId();
    /**
     * Extra attributes of the session user. Their keys and contents depend on the implementation.
     */
    public Map getUserExtraInformation() throws Exception;
    /**
     * True when the session user has not signed in.
     */
    public boolean isGuest() throws Exception;
    
    /**
     * Returns boolean true if the sign-in user is a member of the group
     * specified by strGroup; boolean false if the user is not a member.  
     * The exact nature of group concepts and 
     * membership is application dependent, but typically means that the user is
     * an actual direct or indirect member of the group specified.
     * @param strGroup group specified as a string value
     */
    public boolean isMemberOf( String strGroup );

    /**
     * Return true if the signed-in user belongs to any one of the groups
     * specified in the <code>groups</code> parameter.
     * @param groups group names specified as string values
     * @see #isMemberOf(String)
     */
    public boolean isMemberOf( String[] groups );
}
