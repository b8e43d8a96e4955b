/*
 * Works out which permissions an object dialog should show, and whether the user may edit them. It
 * starts from either a class's default permissions or a document's own permissions. Each
 * constructor then reads the SecurityPolicy, if there is one, and passes it to
 * applySecurityPolicy. That method may clear or prune the object permissions, record a template's
 * permissions and set the editable and modified flags, which the getters then expose. Lookup
 * failures are printed to standard output, and the state stays as the constructor had already set
 * it.
 */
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

public class WcmDlgSecurityHelper
{
    /**
     * Set only by the class-description constructor; the document constructor leaves it null.
     */
    private ClassDescription m_classDescription;
    private Permissions m_perms;
    /**
     * Stays null unless an enabled template matching the apply-state ID is applied, so
     * getTemplatePermissions can return null.
     */
    private Permissions m_templatePerms;
    /**
     * Starts true and is cleared only when a template replaces every permission or the policy's
     * user access lacks bit 1.
     */
    private boolean m_isEditable; 
    /**
     * Becomes true only when an enabled matching template is applied; otherwise it stays at the
     * default false.
     */
    private boolean m_isModified;
    
    
    public WcmDlgSecurityHelper(ClassDescription cd)
    {
	m_classDescription = cd;
        // Defaults are loaded before the policy lookup so they remain when the class has no
        // SecurityPolicy property or the lookup throws.
        m_perms = m_classDescription.getDefaultPermissions();
	m_isEditable = true;
	try
	{
        	PropertyDescriptions pds = cd.getPropertyDescriptions(true);
            	// Looks up the property description whose SymbolicName equals SecurityPolicy; the
            	// policy itself is read from that description's PropertyDefaultObject value.
            	PropertyDescription pd = (PropertyDescription) pds.findByProperty("SymbolicName", 1, "SecurityPolicy");
            	if (pd != null) 
            	{
               		SecurityPolicy sp = (SecurityPolicy) pd.getPropertyValue("PropertyDefaultObject");
			applySecurityPolicy(sp);
            	}
	}
	catch(PropertyNotFoundException ex1)
	{
		// A missing property leaves the class defaults in place with editing still allowed.
		System.out.println(" No security policy found on " + cd.getName() );
		System.out.println(" WcmDlgSecurityHelper got exception: " + ex1.getMessage() );
	}
	catch(Exception ex2)
	{
		System.out.println(" WcmDlgSecurityHelper got exception: " + ex2.getMessage() );
		ex2.printStackTrace();
	}
    }

    public WcmDlgSecurityHelper(ReadableSecurityObject doc, boolean bWriteACL)
    {
        m_perms = doc.getPermissions("Permissions");
	m_isEditable = true;

	// Without write-ACL access the policy is never read, so the document's own permissions stay
	// editable and no template permissions are recorded.
	if (bWriteACL == false)
		return;

	try
	{
        	SecurityPolicy sp = (SecurityPolicy) doc.getPropertyValue("SecurityPolicy");
		applySecurityPolicy(sp);
	}
	catch(PropertyNotFoundException ex1)
	{
		System.out.println(" No security policy found on " + doc.getName() );
		System.out.println(" WcmDlgSecurityHelper got exception: " + ex1.getMessage() );
	}
	catch(Exception ex2)
	{
		System.out.println(" WcmDlgSecurityHelper got exception: " + ex2.getMessage() );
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

    /**
     * A null policy changes nothing. Otherwise bit 1 of the user's access mask decides the
     * outcome: if it is clear, the dialog becomes read-only; if it is set, the first template
     * whose apply-state ID matches is used. With PreserveDirectPermissions false, every object
     * permission is removed; with it true, only source-2 entries go. Property errors propagate to
     * the constructors' catch blocks.
     */
    private void applySecurityPolicy(SecurityPolicy sp) throws PropertyNotFoundException, Exception
    {
    	if (sp==null)
	{
		return;
	}

	int asMask = sp.getUserAccess().asMask();
	if ((asMask & 1) != 0)
	{
		// user access allows using the policy: apply its template
		Values vls = (Values)sp.getPropertyValue("SecurityTemplates");
	            	
		boolean preserveDP = sp.getPropertyBooleanValue("PreserveDirectPermissions");
		SecurityTemplate template = null;
	
	        	// Stops at the first template whose apply state ID matches. If none matches, or
	        	// the list is empty, it stays null and nothing
	        	// changes.
	        	Iterator iter = vls.iterator();
		while (iter.hasNext())
		{
			SecurityTemplate candidate = (SecurityTemplate)((Value)iter.next()).getValue();
			if (candidate.getApplyStateId().equalsIgnoreCase("{95AD7AED-DFA0-4459-AE95-2CA2FC041602}"))
			{
			    template = candidate;
		  	    // state is governed -- apply this template
		  	    break;
		  	}
		}

	    	// A matching template that is disabled counts as no match, so no flag or permission
	    	// changes.
	    	if (template != null && template.getIsEnabled()) 
	    	{
			m_isModified = true;
			if (!preserveDP)
			{
		    		// replace all permissions with the template permissions
		  		m_perms.removeAll(m_perms);
	      			m_templatePerms = template.getPermissions();
				// The template now supplies every permission, so editing is turned off in this
				// branch.
				m_isEditable = false;
			}
			else
			{
		  		// remove template perms from the group, keep direct permissions
		  		Permission perm = null;
       				// Entries are removed through the iterator itself so the collection can shrink
       				// while it is being walked.
       				Iterator iter1 = m_perms.iterator();

				while (iter1.hasNext())
				{
    					perm = (Permission) iter1.next();
					// permission source 2: inherited from a template
					if (perm.getPermissionSource() == 2) {
		      				iter1.remove();
					}
				}
				m_templatePerms = template.getPermissions();
			}
		}
	}
	else
	{
		// user may not use the policy
		m_isEditable = false;
	}
    }

}
