/*
 * Holds shared constants for the web content data providers: class ID strings, a layout
 * presentation symbolic name, lowercase XML element names for reference definitions and reference
 * values, and integer codes for reference value types and web content object types.
 */
package com.fentanix.wcm.toolkit.server.util.webcontent;

/**
 * Constants for Web Content Data Providers.
 * 
 */

public class WebContentConstants
{
	/**
	 * These class IDs are brace-wrapped GUID strings, and the braces are part of each value.
	 */
	public static final String LAYOUT_CLASS_ID = "{FB6CFCED-618D-4133-BC03-92E42FFF26EA}";
	public static final String SECTION_CLASS_ID = "{3821592A-FFCE-4A5D-9C57-40D31019D0E8}";
	public static final String CFW_LINK_CLASS_ID = "{146A31EA-781F-4E78-9A70-3D10C4B25683}";
    
	public static final String LAYOUT_PRESENTATION_SYMNAME = "WcmLayoutPresentation";
  
    /**
     * Every element name here is lowercase; XML names are case-sensitive, so a change in case
     * would be a different element.
     */
    public static final String ELEM_DATE_LAST_MODIFIED = "datelastmodified";
    public static final String ELEM_REFERENCE_DEFINITIONS = "referencedefinitions";
    public static final String ELEM_REFERENCE_DEFINITION = "referencedefinition";
    public static final String ELEM_REFERENCE_VALUE = "referencevalue";
    
    public static final String ELEM_IS_LAYOUT_DEFINITION = "islayoutdefinition";
    public static final String ELEM_IS_CHOICE_LIST = "ischoicelist";
    public static final String ELEM_IS_LAYOUT_VALUE = "islayoutvalue";
    public static final String ELEM_IS_CR_VALUE = "iscrvalue";
    public static final String ELEM_ALLOW_NULL_VALUE = "allownullvalue";
    public static final String ELEM_VALID_WCM_TYPES = "validwcmtypes";
    public static final String ELEM_VALID_WCM_TYPE = "validwcmtype";
    public static final String ELEM_VALID_MIME_TYPES = "validmimetypes";
    public static final String ELEM_VALID_MIME_TYPE = "validmimetype";
    public static final String ELEM_VALID_OBJECT_TYPE = "validobjecttype";
        
    /**
     * Unlike most names above, these are short generic words such as "type" and "value" that do
     * not carry their owner element's name.
     */
    public static final String ELEM_REFERENCE_VALUE_TYPE = "type";
	public static final String ELEM_REFERENCE_VALUE_OBJECT_TYPE = "objecttype";
	public static final String ELEM_REFERENCE_VALUE_DATATYPE = "datatype";
	public static final String ELEM_REFERENCE_VALUE_VALUE = "value";
	public static final String ELEM_SITE = "site";
	public static final String ELEM_LOCAL_SECTION = "localsection";

	/**
     * Reference Value Types for Reference Values Class Description class.
     * 
     */
	public static final int REF_VALUE_TYPE_DOCUMENT = 2;
	/**
	 * Reference value type codes use 0 to 4 with no gaps; NOTSET is 0, which is also the default
	 * of an unset Java int field.
	 */
	public static final int REF_VALUE_TYPE_FOLDER = 4;
	public static final int REF_VALUE_TYPE_NOTSET = 0;
	public static final int REF_VALUE_TYPE_SECTION = 1;
	public static final int REF_VALUE_TYPE_STRING = 3;

	/**
	 * Web Content Object Types
	 * 
	 */
	public static final int WCM_OBJ_TYPE_LAYOUT = 3003;
	/**
	 * Object codes are grouped: 3001 to 3007 for content objects, 3050 to 3054 for folders, and
	 * 3501 and 3551 for the render and macro functions.
	 */
	public static final int WCM_OBJ_TYPE_LOCAL_SECTION = 3005;
	public static final int WCM_OBJ_TYPE_MACRO_FUNCTION = 3551;
	public static final int WCM_OBJ_TYPE_PAGE = 3007;
	public static final int WCM_OBJ_TYPE_REFERENCE_DEFINITION = 3001;
	public static final int WCM_OBJ_TYPE_REFERENCE_VALUE = 3002;
	public static final int WCM_OBJ_TYPE_RENDER_FUNCTION = 3501;
	public static final int WCM_OBJ_TYPE_SECTION = 3006;
	public static final int WCM_OBJ_TYPE_LOCAL_TEXT = 3004;
    public static final int WCM_OBJ_TYPE_FOLDER = 3050;
    public static final int WCM_OBJ_TYPE_FOLDER_CATEGORY = 3053;
	public static final int WCM_OBJ_TYPE_FOLDER_RESOURCES = 3051;
	public static final int WCM_OBJ_TYPE_FOLDER_LAYOUT = 3052;
	public static final int WCM_OBJ_TYPE_FOLDER_SITE = 3054;
    
    /**
     * Document Item Type
     * 
     */
    public static final int WCM_OBJ_TYPE_DOCUMENT = 1;
    /**
     * Both document constants equal 1, as does REF_VALUE_TYPE_SECTION, so a bare 1 means nothing
     * without knowing which code set it belongs to.
     */
    public static final int OBJ_TYPE_DOCUMENT = 1;
    
}
