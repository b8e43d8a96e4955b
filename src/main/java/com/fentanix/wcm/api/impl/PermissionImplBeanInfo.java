package com.fentanix.wcm.api.impl;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 *	BeanInfo object for the implementation class for interface Permission
 **/

public class PermissionImplBeanInfo
      extends SimpleBeanInfo {


	/**
	 * Exposes the bean setters, so bean tools change properties without checkInherited.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {

		return PermissionImpl.pds;
		
	}

}
