package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.User;

public class UserImpl extends BaseObjectImpl implements User, SessionAware
{
    protected UserImpl(BaseObjectImpl boi)
    {
        super(boi);
        if (logger.isDebugEnabled())
            logger.debug("[enter] UserImpl BaseObjectImpl:<"+boi+">");
        else
            logger.info("[enter] UserImpl");
        // Marks the copied object with the serialization type "User".
        setSerializationObjectType("User");
        logger.info("[exit] UserImpl");
    }
    
    /**
     * Get the parent groups of a user, without requesting all of them.
     * 
     * @return the parent groups
     */
    public Groups getParentGroups() {
        // Defaults to not requesting all parent groups.
        return getParentGroups(false);
    }

    /**
     * Get the parent groups
     * 
     * @param getAll 
     *              {@code true} requests all the parent groups
     * 
     * @return returns the parent groups
     */
    public Groups getParentGroups(boolean getAll) {
        logger.info("[getter] getParentGroups");
        // Sends a remote "GetGroups" command on "User" with the getAll flag, and expects Group
        // objects back.
        RemoteCommand rCmd = getRemoteCommandObject("User", "GetGroups");
        rCmd.addParameter("getAll",getAll);
        return (Groups)rCmd.executeExpectingBOs(this,Group.class,false); 
    }
    private static final Logger logger = Logger.getLogger(UserImpl.class);
}
