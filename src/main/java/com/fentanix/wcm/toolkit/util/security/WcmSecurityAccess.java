package com.fentanix.wcm.toolkit.util.security;

public class WcmSecurityAccess
{
    public int accessLevel; /*value*/
    public String accessName; /*corresponding direct access string name*/
    public int explicitRight;/*direct access right to the current access level*/
    public int systemRight;/*systems access right*/
    public String systemNote;/*system access right description (where applicable)*/

    /**
     * An explicitRight of 1 means allow and 2 means deny; any other value is neither.
     */
    public boolean isExplicitAllowSet()
    {
        return (explicitRight==1);
    }
    public boolean isExplicitDenySet()
    {
        return (explicitRight==2);
    }
    /**
     * Allow and deny sets are disjoint: 3, 5 and 7 allow, 4, 6 and 8 deny, and all other values
     * report neither.
     */
    public boolean isSystemAllowSet()
    {
        switch (systemRight)
        {
            case 3: return true;
            case 5: return true;
            case 7: return true;
            default:
        }
        return false;
    }
    public boolean isSystemDenySet()
    {
        switch (systemRight)
        {
            case 4: return true;
            case 6: return true;
            case 8: return true;
            default:
        }
        return false;
    }
}
