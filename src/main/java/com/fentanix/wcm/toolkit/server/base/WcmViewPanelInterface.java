/*
 * Extends the panel contract with modified-state and apply-button queries.
 */
package com.fentanix.wcm.toolkit.server.base;

public interface WcmViewPanelInterface extends WcmPanelInterface
{
  boolean isModified() throws Exception;
  boolean isApplyButtonRequired() throws Exception;
}
