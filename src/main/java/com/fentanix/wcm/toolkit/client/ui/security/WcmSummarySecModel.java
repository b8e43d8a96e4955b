/*
 * Shows a list of per-grantee security maps as a read-only Swing table and turns that list back
 * into a Permissions collection. The constructor first asks WcmSecurityMapUtil to build the maps
 * and sorts them. It then builds the columns from the access rights of the first map: the grantee
 * in column 0, then one Boolean column per right. Rows change through addRow, removeRow and
 * updateRow, each of which raises isModified until clearModified. recomputeSecMap changes a map
 * object without touching the list. The shared mapUtil holds a working mask, so each setAccessMask
 * call must come before the getAccessRights or getAccessMask read that depends on it.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.security.WcmSecurityAccessUtil;

import java.awt.Dimension;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class WcmSummarySecModel extends AbstractTableModel
{
	/**
	 * Pairs each access-right key, as found in a map's accessRights, with its header text;
	 * initColumnAttributes fills slots from the right, so later entries here end up further left.
	 */
	private static String[][] keys =
	{
		{"View Properties", WcmSecurityAccessUtil.NAME_VIEWPROPS.toString()},
		{"View Content", WcmSecurityAccessUtil.NAME_VIEWCONTENT.toString()},
		{"Add to Folder", WcmSecurityAccessUtil.NAME_ADDTOFOLDER.toString()},
		{"Modify Properties", WcmSecurityAccessUtil.NAME_MODIFYPROPS.toString()},
		{"Modify Content", WcmSecurityAccessUtil.NAME_MODIFYCONTENT.toString()},
		{"Promote Version", WcmSecurityAccessUtil.NAME_PROMOTEVERSION.toString()},
		{"Full Control", WcmSecurityAccessUtil.NAME_OWNERCTRL.toString()}
	};

	/**
	 * One entry per column, index 0 being the grantee; the panel reads colWidth from here
	 * directly.
	 */
	public  ColumnAttribute[] colAttributes;
	/**
	 * Table rows, sorted by grantee name after initialization and after addRow; updateRow keeps an
	 * entry at its index.
	 */
	private SecurityMaps secMaps;

	private boolean isModified;
	/**
	 * Stateful helper: recomputeAccessRights reads its results back with getAccessMask and
	 * getAccessRights after grant, deny or revoke, so the mask it holds must belong to the map
	 * being changed.
	 */
	private WcmSecurityMapUtil mapUtil;
	private int objType;


	public WcmSummarySecModel(Session session, Permissions objPerms,
						      Permissions templatePerms, int objType,
							  String userName) throws Exception
	{
		try
		{
			// initModel must run first, because initColumnAttributes reads the first map's access
			// rights and fails on an empty list.
			initModel(session, objPerms, templatePerms, objType, userName);
			initColumnAttributes();

			this.objType = objType;
		}

		catch(Exception e)
		{
			throw e;
		}
	}

	public int getObjectType() { return objType; }

	public boolean isModified() { return isModified; }
	public void clearModified() { isModified = false; }


	public Permissions getPermissions()
	{
		return buildPermissions(secMaps);
	}


	/**
	 * Emits up to two Permission entries per grantee, one from the explicit allow mask and one
	 * from the deny mask, and skips zero masks. Inherited and policy bits never reach the result.
	 * An empty or missing list yields null rather than an empty collection.
	 */
	private Permissions buildPermissions(SecurityMaps secMaps)
	{
		if(secMaps == null || secMaps.size() == 0)
			return null;

		Permissions perms = ObjectFactory.getPermissions();

		if(perms != null)
		{
			for(int i = 0; i < secMaps.size(); i++)
			{
				SecurityMap secMap = (SecurityMap)secMaps.get(i);

				// process allow mask
				int access = secMap.accessMask.allow;
				if(access != 0)
					perms.add(ObjectFactory.getPermission(access, Permission.TYPE_ALLOW, secMap.granteeInfo.name,
														  secMap.granteeInfo.type));

				// process deny mask
				access = secMap.accessMask.deny;
				if(access != 0)
					perms.add(ObjectFactory.getPermission(access, Permission.TYPE_DENY, secMap.granteeInfo.name,
														  secMap.granteeInfo.type));
			}
		}

		return perms;
	}


	public int getRowCount()
	{
		return (secMaps.size() == 0) ? 0 : secMaps.size();
	}

    
	public int getColumnCount()
	{
		return (colAttributes.length == 0) ? 0 : colAttributes.length;
	}

    
	public String getColumnName(int col)
	{
		return (colAttributes.length == 0) ? "" : colAttributes[col].colName;
	}

    
	public Class getColumnClass(int col)
	{
		// Always return String
		return String.class;
	}

    
	public boolean isCellEditable(int row, int col)
	{
		// disable all editings,
		// use the update panel instead
		return false;
	}

    
	/**
	 * Column 0 returns the grantee's display object. Other columns look up the right by the
	 * column's access key and resolve it in the order explicit allow, explicit deny, system allow,
	 * so an explicit deny outranks a system allow. Out-of-range cells and rights this grantee
	 * lacks give null, which CheckRenderer shows as an empty cell.
	 */
	public Object getValueAt(int row, int column)
	{
		if(!(row >= 0 && row < getRowCount() && column >= 0 && column < colAttributes.length))
			return null;

		SecurityMap secMap = (SecurityMap)secMaps.get(row);
		String key = colAttributes[column].accessKey;

		if(column == 0)	// grantee name column
			return secMap.granteeUI;

		AccessRight right = (AccessRight)secMap.accessRights.get(key);

		if(right != null)
		{
			if(right.secAccess.isExplicitAllowSet()) return new Boolean(true);
			if(right.secAccess.isExplicitDenySet()) return new Boolean(false);
			if(right.secAccess.isSystemAllowSet()) return new Boolean(true);

			return new Boolean(false);
		}

		return null;
	}



	/**
	 * Finds the grantee by name through mapUtil and returns a clone rather than the stored map;
	 * putting changes back goes through updateRow.
	 */
	public SecurityMap getRowData(String lookupKey)
	{
		if(lookupKey != null)
		{
			int i = mapUtil.findItemByName(secMaps, lookupKey);
			if(i >= 0)
			{
				SecurityMap secMap = (SecurityMap)secMaps.get(i);
				return(SecurityMap)(secMap.clone());
			}
		}

		return null;
	}


	public SecurityMap getRowData(int row)
	{
		if(row >= 0 && row < getRowCount())
			return(SecurityMap)(((SecurityMap)secMaps.get(row)).clone());

		return null;
	}


	public boolean addRow(SecurityMap secMap)
	{
		if(secMap == null)
			return false;

		if(secMaps != null)
		{
			if(secMaps.add(secMap))
			{
				// Re-sorting after each add keeps rows in grantee-name order, which getValueAt and
				// getRowData(int) rely on for row indexes.
				Collections.sort(secMaps, new SecMapComparator());
				isModified = true;
				return true;
			}
		}

		return false;
	}


	public boolean removeRow(String granteeName)
	{

		boolean bModified = false;


		if((granteeName == null) || (secMaps == null))
			return bModified;


		int i = mapUtil.findItemByName(secMaps, granteeName);

		if(i >= 0)
		{
			try
			{
				// if there is inherited or security policy rights,
				// only remove explicit allow and explicit deny rigths
				SecurityMap secMap = (SecurityMap)secMaps.get(i);
				AccessMask accessMask = secMap.accessMask;

				if(accessMask.inheritedAllow > 0 || accessMask.inheritedDeny > 0 ||
				   accessMask.secPolicyAllow > 0 || accessMask.secPolicyDeny > 0)
				{
					accessMask.allow = 0;
					accessMask.deny = 0;
					// Loads the now-cleared mask into mapUtil so the following getAccessRights
					// reflects only the inherited and policy bits that kept the row alive.
					mapUtil.setAccessMask(secMap.accessMask.allow, secMap.accessMask.deny,
										  secMap.accessMask.inheritedAllow, secMap.accessMask.inheritedDeny,
										  secMap.accessMask.secPolicyAllow, secMap.accessMask.secPolicyDeny);

					secMap.accessRights = mapUtil.getAccessRights();
				}

				else	// completely remove the entry
					secMaps.remove(i);

				// Set on either branch; an exception skips it and the method returns false.
				isModified = true;
				bModified = true;
			}

			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return bModified;
	}


	/**
	 * Matches by granteeInfo.name and replaces the entry at the same index, so order holds only
	 * while the name is unchanged; a grantee not already in the list is not added.
	 */
	public boolean updateRow(SecurityMap secMap)
	{
		boolean success = false;

		if(secMap != null)
		{
			int i = mapUtil.findItemByName(secMaps, secMap.granteeInfo.name);

			if(i >= 0)
			{
				secMaps.remove(i);
				secMaps.add(i, secMap);
				isModified = true;
				success = true;
			}
		}

		return success;
	}

    
	/**
	 * Loads this map's six mask fields into mapUtil before changing one right, so the
	 * recomputation starts from this grantee and not from whatever mask mapUtil last held.
	 */
	public void recomputeSecMap(String key, boolean check, int allowDeny, SecurityMap secMap)
	{
		mapUtil.setAccessMask(secMap.accessMask.allow, secMap.accessMask.deny,
							  secMap.accessMask.inheritedAllow, secMap.accessMask.inheritedDeny,
							  secMap.accessMask.secPolicyAllow, secMap.accessMask.secPolicyDeny);

		// set the new mask
		recomputeAccessRights(key, check, allowDeny, secMap);

	}

    
	/**
	 * Called directly, this relies on mapUtil already holding this map's mask. An unknown key
	 * yields a null right; the resulting exception is printed and the map is left unchanged.
	 */
	public void recomputeAccessRights(String key, boolean check, int allowDeny, SecurityMap secMap)
	{
		try
		{
			AccessRight accessRight = (AccessRight)( secMap.accessRights.get(key));

			// if "true" was set, then we need to
			// grant or deny an access depending on
			// whether this was an allow or deny column.

			if(check)
			{
				if(allowDeny == Permission.TYPE_ALLOW)
					mapUtil.grantAccess(accessRight.accessMask);

				else
				if(allowDeny == Permission.TYPE_DENY)
					mapUtil.denyAccess(accessRight.accessMask);
			}

			// if "false" was set, then we need to
			// revoke the access
			else
				mapUtil.revokeAccess(accessRight.accessMask, allowDeny);

			//recompute the accessright mask and map
			secMap.accessMask = mapUtil.getAccessMask();
			secMap.accessRights = mapUtil.getAccessRights();
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	public String getSystemNotes(AccessRight accessRight)
	{
		return accessRight.secAccess.systemNote;
	}


	/**
	 * Builds a new row from mapUtil's default allow and deny masks, with no inherited or policy
	 * bits. If a mapUtil call throws, the row carries an empty rights map and a null mask.
	 */
	public SecurityMap getDefaultSecMap(String name, String dispname,
							      String distinguishedName, int userType)
	{
		HashMap accessRights = new HashMap();
		AccessMask accessPerm = null;

		try
		{
			int allow = mapUtil.getDefaultAllowMask();
			int deny = mapUtil.getDefaultDenyMask();

			mapUtil.setAccessMask(allow, deny, 0, 0, 0, 0);
			accessRights = mapUtil.getAccessRights();
			accessPerm = new AccessMask(allow, deny, 0, 0, 0, 0);
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		return new SecurityMap(name, dispname, distinguishedName,
							   userType, accessRights, accessPerm);
	}


	/**
	 * mapUtil and the list are created only when absent; the empty list goes to initSecurityMap,
	 * and the list it returns replaces it before sorting.
	 */
	private void initModel(Session session, Permissions objPerms,
						   Permissions templatePerms, int objType,
						   String userName) throws Exception
	{
		try
		{
			if(mapUtil == null)
				mapUtil = new WcmSecurityMapUtil(objType);

			if(secMaps == null)
				secMaps = new SecurityMaps();

			if(secMaps != null)
			{
				secMaps = mapUtil.initSecurityMap(session, secMaps, objPerms,
						                          templatePerms, userName);
			}


			if(secMaps != null)
				Collections.sort(secMaps, new SecMapComparator());
		}

		catch(Exception e)
		{
			throw e;
		}
	}


	// This function will initialize
	// the column header names based upon the
	// authorized pemissions listed within the security map.
    
	private void initColumnAttributes()
	{
		// Columns come only from the first grantee, so every map is expected to carry the same set
		// of right keys.
		HashMap accessRights = ((SecurityMap)secMaps.get(0)).accessRights;
		int size = accessRights.size() + 1;

		if(colAttributes == null)
			colAttributes = new ColumnAttribute[size];
       
		Dimension dim = WcmStringUtil.stringToDimension(WcmSecurityResource.secPanelDim);
       
		if(dim == null)
			dim = new Dimension(566, 350);

		// Example: with the default 566-pixel width and eight rights, size is 9, each right column
		// is 566 / 20 = 28 pixels and the grantee column 84.
		int colWidth = dim.width / (size + 11);
       
		// Slots fill from the right: Publish, if present, takes the last index, then each matching
		// keys entry takes the next slot to its left. Index 0 is left for the grantee only when
		// every right key is Publish or one of keys.
		AccessRight right = (AccessRight)accessRights.get("Publish");

		if(right != null)
		{
			colAttributes[size - 1] =
					new ColumnAttribute("Publish", WcmSecurityAccessUtil.NAME_PUBLISH.toString(), colWidth, SwingConstants.LEFT);
			size--;
		}

		for(int i = 0; i < keys.length; i++)
		{
			right = (AccessRight)accessRights.get(keys[i][0]);

			if(right != null)
			{
				colAttributes[size - 1] =
						new ColumnAttribute(keys[i][0], keys[i][1], colWidth, SwingConstants.LEFT);
				size--;
			}
		}

		colAttributes[size - 1] =
		        new ColumnAttribute("", WcmSecurityResource.NAME_GRANTEE, colWidth*3, SwingConstants.LEFT);
	}


	//======================================
	// Class ColumnAttribute
	//======================================
	class ColumnAttribute
	{
		/**
		 * Header text; the panel splits it on whitespace into stacked header lines.
		 */
		public String colName;
		/**
		 * Key into a map's accessRights; empty for the grantee column, which getValueAt handles
		 * before any lookup.
		 */
		public String accessKey;
		public int colWidth;
		public int colAlignment;

		public ColumnAttribute(String key, String name, int width, int alignment)
		{
			accessKey = key;
			colName = name;
			colWidth = width;
			colAlignment = alignment;
		}
	}


	//----------------------------------------------
	// implement a comparator for sorting grantee names
	//----------------------------------------------
	class SecMapComparator implements Comparator
	{
		public boolean equals(Object obj)
		{
			return obj != null && obj instanceof SecMapComparator;
		}

		/**
		 * Null or non-SecurityMap arguments return 1; otherwise entries order by granteeInfo.name
		 * through WcmString.compare.
		 */
		public int compare(Object obj1, Object obj2)
		{
			if(obj1 == null || obj2 == null ||
			   !(obj1 instanceof SecurityMap) || !(obj2 instanceof SecurityMap))
				return 1;


			SecurityMap secMap1 = (SecurityMap)obj1;
			SecurityMap secMap2 = (SecurityMap)obj2;

			return WcmString.compare(secMap1.granteeInfo.name, secMap2.granteeInfo.name);
		}
	}
}
