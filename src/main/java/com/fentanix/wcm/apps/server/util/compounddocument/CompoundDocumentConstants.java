package com.fentanix.wcm.apps.server.util.compounddocument;

/**
 * Constants used for compound document support.
 * 
 */
public class CompoundDocumentConstants
{
    // Type for a component relationship
    public static final String OBJ_COMPONENT_RELATIONSHIP = "componentrelationship";
    public static final int TYPE_COMPONENT_RELATIONSHIP = -9999;
    public static final String COMPONENT_RELATIONSHIP_CLASS_ID="{CD2256D8-FAD7-4CC8-BF69-DB204B5ABC39}";
    
    // Version Binding Types
    public static final int SPECIFIC_VERSION = 0;
    /**
     * Binding values are plain ints. ComponentRelationshipRef converts its bind type with
     * VersionBindType.getInstanceFromInt when updating.
     */
    public static final int RELEASED_VERSION = 1;
    public static final int CURRENT_VERSION = 2;

    public static final String COMPONENT_BINDING_LABEL = "ComponentBindingLabel";
}
