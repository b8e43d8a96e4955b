package com.fentanix.wcm.api;

/**
 * <p/>
 * Describes the events for which the ObjectStore records an audit trail.
 * An AuditDefinition is a column in the AuditDefinitionTable of the AuditConfiguration instance.
 */
public interface AuditDefinition extends BaseObject {

    /**
     * <p/>
     * Whether to audit failure events associated with this audit definition.
     *
     * @return <code>true</code> to audit failure events, otherwise <code>false</code>
     */
    public abstract boolean getAuditFailure();

    /**
     * <p/>
     * Whether to audit success events associated with this audit definition.
     *
     * @return <code>true</code> to audit success events, otherwise <code>false</code>
     */
    public abstract boolean getAuditSuccess();

    /**
     * <p/>
     * Returns the identifier for the event class to which this audit definition applies.
     *
     * @return event class identifier
     */
    public abstract String getEventClassId();

    /**
     * <p/>
     * Whether to audit events for subclasses of the class specified in this audit definition.
     *
     * @return <code>true</code> to audit events for subclasses; <code>false</code> otherwise.
     */
    public abstract boolean getIncludeSubclassesRequested();

}
