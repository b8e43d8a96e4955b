package com.fentanix.wcm.api;

/**
 * <p/>
 * A collection of audit definitions.
 */
public interface AuditDefinitions extends BaseObjects {

}
