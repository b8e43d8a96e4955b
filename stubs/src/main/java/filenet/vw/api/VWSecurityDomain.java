/*
 * Stand-in for the workflow engine client API: the security domain (realm) the engine's users
 * come from.
 */
package filenet.vw.api;

public class VWSecurityDomain
{
    private String domainName;

    VWSecurityDomain(String domainName)
    {
        this.domainName = domainName;
    }

    public String getDomainName()
    {
        return domainName;
    }

    /** User directory names are compared ignoring case. */
    public boolean isNameCaseSensitive()
    {
        return false;
    }
}
