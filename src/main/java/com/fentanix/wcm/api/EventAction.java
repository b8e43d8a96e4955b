/*
 * Combines base, writable security and retrievable contracts without adding members.
 */
package com.fentanix.wcm.api;

public interface EventAction extends BaseObject, WriteableSecurityObject, GettableObject{

}
