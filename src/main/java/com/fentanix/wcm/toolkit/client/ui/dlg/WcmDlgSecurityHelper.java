package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.ReadableSecurityObject;
import com.fentanix.wcm.api.SecurityPolicy;
import com.fentanix.wcm.api.SecurityTemplate;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;

import java.util.Iterator;

/**
 * A helper class for managing permissions on a new ClassDescription or
 * an existing Document or Folder.
 */
public class WcmDlgSecurityHelper
{
    /** the class description currently worked on */
    private ClassDescription m_classDescription;

    /** the object permissions */
    private Permissions m_perms;

    /** the permissions from the security template  */
    private Permissions m_templatePerms;

    /** whether the permissions are editable */
    private boolean m_isEditable;

    /** whether permissions have been modified */
    private boolean m_isModified;

    /**
     * Constructor for editing permissions on a new ClassDescription.
     * @param cd the ClassDescription to treat
     */
    public WcmDlgSecurityHelper(ClassDescription cd)
    {
        // m_classDescription is set only by this constructor; the document constructor leaves it
        // null.
        m_classDescription = cd;
        // Permissions start from the class defaults; a security policy may prune them or mark them
        // non-editable.
        m_perms = cd.getDefaultPermissions();
        m_isEditable = true;

        try
        {
            // The policy is the default object of the property whose SymbolicName is
            // SecurityPolicy. Lookup failures are only logged, leaving the defaults editable.
            PropertyDescriptions pds = cd.getPropertyDescriptions(true);
            PropertyDescription pd = (PropertyDescription) pds.findByProperty("SymbolicName",
                    1, "SecurityPolicy");
            if (pd != null)
            {
                SecurityPolicy sp = (SecurityPolicy) pd.getPropertyValue("PropertyDefaultObject");
                applySecurityPolicy(sp);
            }
        }
        catch (PropertyNotFoundException ex1)
        {
            System.out.println(" No security policy found on " + cd.getName());
            System.out.println(" WcmDlgSecurityHelper got exception: " + ex1.getMessage());
        }
        catch (Exception ex2)
        {
            System.out.println(" WcmDlgSecurityHelper got exception: " + ex2.getMessage());
            ex2.printStackTrace();
        }
    }

    /**
     * Constructor for editing permissions on a checked-in Document or Folder.
     * @param doc the Document/Folder to treat
     * @param bWriteACL whether on not user has WRITE_ACL
     */
    public WcmDlgSecurityHelper(ReadableSecurityObject doc, boolean bWriteACL)
    {
        // Permissions are read before the WRITE_ACL check, so they are available even when no
        // policy is applied.
        m_perms = doc.getPermissions("Permissions");

        // default editable to true
        m_isEditable = true;

        // if no WRITE_ACL, do not do permission override
        if (!bWriteACL) return;

        try
        {
            SecurityPolicy sp = (SecurityPolicy) doc.getPropertyValue("SecurityPolicy");
            applySecurityPolicy(sp);
        }
        catch (PropertyNotFoundException ex1)
        {
            System.out.println(" No security policy found on " + doc.getName());
            System.out.println(" WcmDlgSecurityHelper got exception: " + ex1.getMessage());
        }
        catch (Exception ex2)
        {
            System.out.println(" WcmDlgSecurityHelper got exception: " + ex2.getMessage());
            ex2.printStackTrace();
        }
    }

    public Permissions getObjectPermissions()
    {
        return m_perms;
    }
    
    public Permissions getTemplatePermissions()
    {
        return m_templatePerms;
    }

    public boolean isEditable()
    {
        return m_isEditable;
    }
    
    public boolean isModified()
    {
        return m_isModified;
    }

    private void applySecurityPolicy(SecurityPolicy sp)
        throws PropertyNotFoundException, Exception
    {
        // A null policy leaves the permissions, template permissions and editable flag unchanged.
        if (sp == null) return;

        // have security policy, check the user's access on it (mask bit 1);
        //  without it, never retrieve the Security Templates and treat the
        //  permissions as non-editable

        int asMask = sp.getUserAccess().asMask();
        if ((asMask & Permission.RIGHT_READ) != 0)
        {
            Values vls = (Values) sp.getPropertyValue("SecurityTemplates");
            boolean preserveDP = sp.getPropertyBooleanValue("PreserveDirectPermissions");

            // walk the SecurityTemplates, stopping at the one whose ApplyState
            //  GUID matches; otherwise none is used
            SecurityTemplate template = null;
            // With no templates the loop never runs, template stays null and nothing is
            // overridden.
            Iterator iter = vls.iterator();
            while (iter.hasNext())
            {
                SecurityTemplate candidate = (SecurityTemplate) ((Value) iter.next()).getValue();
                if (candidate.getApplyStateId().equalsIgnoreCase("{95AD7AED-DFA0-4459-AE95-2CA2FC041602}"))
                {
                    template = candidate;
                    break;
                }
            }

            // we got back a template that's enabled, so we must apply its security
            //  and perform some processing on the current security -- note that
            //  if template is null, then they don't actually have a template on
            //  the policy, so we wouldn't do any overriding even if enabled...
            if (null != template && template.getIsEnabled())
            {
                m_isModified = true;
                // Without PreserveDirectPermissions, the template permissions take over and the
                // result is non-editable.
                if (!preserveDP)
                {
                    // remove all the current permissions
                    m_perms.removeAll(m_perms);

                    // grab the template permissions and remember that this property
                    //  should be non-editable
                    m_templatePerms = template.getPermissions();
                    m_isEditable = false;
                    return;
                }
                else
                {
                    // sweep the current permissions list and prune the direct
                    //  permissions out, then grab the template permissions
                    Permission perm = null;
                    for (Iterator iter1 = m_perms.iterator(); iter1.hasNext(); )
                    {
                        perm = (Permission) iter1.next();
                        // Only permissions with source 2 are pruned; all others are kept, and the
                        // result stays editable.
                        if (perm.getPermissionSource() == 2)
                        {
                            iter1.remove();
                        }
                    }

                    // keep whatever other permissions were around, and grab the
                    //  template permissions
                    m_templatePerms = template.getPermissions();
                }
            }
        }
        else
        {
            // otherwise this user lacks the required access on the policy,
            //  so just treat the permissions as non-editable
            m_isEditable = false;
        }
    }
}
