/*
 * Points bean introspection of MarkingImpl at its shared descriptors, including the Vector-typed
 * permissions property.
 */
package com.fentanix.wcm.api.impl;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

 public class MarkingImplBeanInfo extends SimpleBeanInfo {
      @Override
      public PropertyDescriptor[] getPropertyDescriptors() {
           return MarkingImpl.pds;
      }
 }
