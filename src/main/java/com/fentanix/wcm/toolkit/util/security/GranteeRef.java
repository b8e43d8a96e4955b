package com.fentanix.wcm.toolkit.util.security;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;

import java.text.CollationKey;
import java.text.Collator;

/**
 * Instances are ordered by DisplayName under the default-locale collator; compareTo returns 0
 * whenever the argument is not a GranteeRef or either side has a null DisplayName.
 */
public class GranteeRef implements Comparable {

    private static final Collator collator = Collator.getInstance() ;

    public String Name;//The name of this grantee
    public String ShortName;//The short name of this grantee
    public String DisplayName;//The display name of this grantee
    public String Id;//The id of the grantee
    public int Type;//The token object type of the grantee
    public int AccessType = Permission.TYPE_ALLOW;//Allow or deny access type (defaults to allow)

    // Lazily built from DisplayName for locale-aware ordering
    private CollationKey collationKey ;

    public int compareTo(Object o)
    {
        if (o instanceof GranteeRef) {
            GranteeRef other = (GranteeRef)o ;
            if (DisplayName != null && other.DisplayName != null) {
                // The collation key is cached on first comparison, so later changes to DisplayName
                // do not affect ordering.
                if (this.collationKey == null) {
                    this.collationKey = collator.getCollationKey(DisplayName) ;
                }
                if (other.collationKey == null) {
                    other.collationKey = collator.getCollationKey(other.DisplayName) ;
                }
                return this.collationKey.compareTo(other.collationKey);
            }
        }
        return 0 ;
    }

    /**
     * AccessType, Name and Type are read at call time and go with the given access level.
     */
    public Permission getPermission(int PermissionNumber) {
        return 
                ObjectFactory.getPermission(
                        PermissionNumber, // access level
                        AccessType, // allow or deny
                        Name, // this GranteeRef's name
                        Type // this GranteeRef's type
                        );

    }

}
