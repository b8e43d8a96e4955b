package com.fentanix.wcm.api.impl;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The Introspector finds this class by its name, the bean class name plus "BeanInfo", in the same
 * package.
 */
public class SecurityTemplateImplBeanInfo extends SimpleBeanInfo
{
	public SecurityTemplateImplBeanInfo()
	{
	}

	// tell beaninfo introspection which of our methods are serialization getters & setters.
	public PropertyDescriptor[] getPropertyDescriptors()
	{
		// Returns the shared array, not a copy.
		return SecurityTemplateImpl.pds;
	}
}
