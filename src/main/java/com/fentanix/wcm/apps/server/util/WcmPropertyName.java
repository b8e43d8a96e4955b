/*
 * Gathers symbolic property names as String constants, grouped into entry-template and target
 * names, WCM publishing names, approved draft XML names, and the custom object and container
 * types. The private constructor blocks instantiation, so the constants are only used statically.
 */
package com.fentanix.wcm.apps.server.util;

/**
 * Symbolic property names.
 *
*/
public class WcmPropertyName
{
//////////////////////////////////////////////////////////////////////
// Public constants
//////////////////////////////////////////////////////////////////////

	/** The workflow subscription entry template customized properties. */
        public static final String DOCUMENT_VERSION = "documentVersion";
        /**
         * Unlike DOCUMENT_VERSION, whose value starts in lower case, these values start in upper
         * case and mirror their constant names.
         */
        public static final String ENTRY_TEMPLATE_DESCRIPTION =
            "EntryTemplateDescription";
        public static final String ENTRY_TEMPLATE_ID =
            "EntryTemplateId";
        public static final String ENTRY_TEMPLATE_OBJECT_STORE_NAME =
            "EntryTemplateObjectStoreName";
        /**
         * The value spells Launched while the constant says LAUNCH, so code should refer to the
         * constant rather than retype the name.
         */
        public static final String ENTRY_TEMPLATE_LAUNCH_WORKFLOW_NUMBER =
            "EntryTemplateLaunchedWorkflowNumber";
        public static final String TARGET_OBJECT_CLASS_ID =
            "TargetObjectClassId";
        public static final String TARGET_OBJECT_STORE_NAME =
            "TargetObjectStoreName";
        public static final String TARGET_OBJECT_TYPE = "TargetObjectType";

	/** The WCM-specific publishing properties. */
	public static final String WCM_CONVERT =
        "WcmConvert";
        public static final String WCM_DOCUMENT_STATUS =
        "WcmDocumentStatus";
        public static final String WCM_PUBLISH_OPTIONS =
        "WcmPublishOptions";
        public static final String WCM_TEMPLATIZE =
        "WcmTemplatize";
        public static final String WCM_VERSION_STATUS =
        "WcmVersionStatus";

    /** The approved draft xml properties. */
    public static final String LAYOUT_ID =
        "LayoutId";
    /**
     * This target name belongs to the approved draft group, apart from the TARGET_ names of the
     * entry-template group above.
     */
    public static final String TARGET_SITE_ID =
        "TargetSiteId";
    public static final String LAYOUT_VERSION_SERIES_ID =
        "LayoutVersionSeriesId";

	/** The custom object type. */
    public static final String CUSTOM_OBJECT_TYPE = "CustomObjectType";

	/** The container type. */
	public static final String CONTAINER_TYPE = "ContainerType";


//////////////////////////////////////////////////////////////////////
// Private constructor
//////////////////////////////////////////////////////////////////////

	// This class can not be instantiated.
	private WcmPropertyName()
	{
	} // private constructor
} // WcmPropertyName
