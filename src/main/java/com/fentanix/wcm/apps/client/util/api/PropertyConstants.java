/*
 * Supplies the string keys used to read document properties and property metadata, and the integer
 * codes for cardinality and settability. The class holds only static final constants and a private
 * constructor, so it is never instantiated and callers reference the fields directly. There is no
 * shared mutable state and no required call order. Because every field is a compile-time constant,
 * Java inlines the values into the classes that use them, so changing a value only takes effect in
 * callers after they are recompiled.
 */
package com.fentanix.wcm.apps.client.util.api;

/**
 * PropertyConstants defines string constants used for accessing document
 * and document type properties.
 */
public class PropertyConstants
{
    // document property definition display names
    public static final String PROPKEY_NAME = "Name"; //$NON-NLS-1$
    public static final String PROPKEY_FOLDERNAME = "FolderName"; //$NON-NLS-1$
    /**
     * The value "Id" is identical to METAPROPKEY_ID, just as "Name" matches METAPROPKEY_NAME, so a
     * string comparison cannot tell the document key from the metadata key.
     */
    public static final String PROPKEY_ID = "Id"; //$NON-NLS-1$
    public static final String PROPKEY_ISRESERVED = "IsReserved"; //$NON-NLS-1$
    public static final String PROPKEY_ISCURRENTVERSION = "IsCurrentVersion"; //$NON-NLS-1$
    public static final String PROPKEY_DESCRIPTION = "Description"; //$NON-NLS-1$
    public static final String PROPKEY_TITLE = "Title"; //$NON-NLS-1$
    /**
     * "DocumentTitle" and "Title" are different strings, so one cannot be used in place of the
     * other as a lookup key.
     */
    public static final String PROPKEY_DOCUMENTTITLE = "DocumentTitle"; //$NON-NLS-1$
    /**
     * The value is the same as METAPROPKEY_DISPLAYNAME, so both constants select the same key.
     */
    public static final String PROPKEY_DISPLAYNAME = "DisplayName"; //$NON-NLS-1$
    public static final String PROPKEY_INPUTFORMATS = "InputFormats"; //$NON-NLS-1$
    public static final String PROPKEY_OUTPUTFORMAT = "OutputFormat"; //$NON-NLS-1$

    // property meta data names
    public static final String METAPROPKEY_SYMBOLICNAME = "SymbolicName"; //$NON-NLS-1$
    public static final String METAPROPKEY_DISPLAYNAME = "DisplayName"; //$NON-NLS-1$
    public static final String METAPROPKEY_DATATYPE = "DataType"; //$NON-NLS-1$
    public static final String METAPROPKEY_CARDINALITY = "Cardinality"; //$NON-NLS-1$
    public static final String METAPROPKEY_ISSELECTABLE = "IsSelectable"; //$NON-NLS-1$
    public static final String METAPROPKEY_ISSEARCHABLE = "IsSearchable"; //$NON-NLS-1$
    public static final String METAPROPKEY_ISORDERABLE = "IsOrderable"; //$NON-NLS-1$
    public static final String METAPROPKEY_ISSYSTEMGENERATED = "IsSystemGenerated"; //$NON-NLS-1$
    public static final String METAPROPKEY_ISREADONLY = "IsReadOnly"; //$NON-NLS-1$
    public static final String METAPROPKEY_ISVALUEREQUIRED = "IsValueRequired"; //$NON-NLS-1$
    public static final String METAPROPKEY_ISHIDDEN = "IsHidden"; //$NON-NLS-1$
    public static final String METAPROPKEY_LABEL = "Label"; //$NON-NLS-1$
    public static final String METAPROPKEY_NAME = "Name"; //$NON-NLS-1$
    public static final String METAPROPKEY_ID = "Id"; //$NON-NLS-1$
    public static final String METAPROPKEY_CHOICELIST = "ChoiceList"; //$NON-NLS-1$
    public static final String METAPROPKEY_QUERYOPERATORDESCRIPTIONS = "QueryOperatorDescriptions"; //$NON-NLS-1$
    /**
     * The stored key is "HasChoices", which does not follow the constant's name, so searching the
     * code for the literal will not find this constant by its name.
     */
    public static final String METAPROPKEY_HASCVL = "HasChoices"; //$NON-NLS-1$

    // property default, minimum and maximum value names
    public static final String METAPROPKEY_PROPERTYDEFAULTSTRING = "PropertyDefaultString"; //$NON-NLS-1$
    /**
     * Default, minimum and maximum keys are split by data type suffix: String has only a default
     * and a maximum length, Boolean only a default, while Integer32, Float64 and DateTime each
     * have a default, minimum and maximum.
     */
    public static final String METAPROPKEY_MAXIMUMLENGTHSTRING = "MaximumLengthString"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYDEFAULTBOOLEAN = "PropertyDefaultBoolean"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYDEFAULTINTEGER32 = "PropertyDefaultInteger32"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYMINIMUMINTEGER32 = "PropertyMinimumInteger32"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYMAXIMUMINTEGER32 = "PropertyMaximumInteger32"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYDEFAULTFLOAT64 = "PropertyDefaultFloat64"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYMINIMUMFLOAT64 = "PropertyMinimumFloat64"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYMAXIMUMFLOAT64 = "PropertyMaximumFloat64"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYDEFAULTDATETIME = "PropertyDefaultDateTime"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYMINIMUMDATETIME = "PropertyMinimumDateTime"; //$NON-NLS-1$
    public static final String METAPROPKEY_PROPERTYMAXIMUMDATETIME = "PropertyMaximumDateTime"; //$NON-NLS-1$

    /**
     * These keys name per-operator flags; the values do not always match the constant names, for
     * example GREATERTHANEQUAL maps to "SupportsGreaterThanOrEqual".
     */
    public static final String METAPROPKEY_SUPPORTS_EQUAL = "SupportsEqual"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_GREATERTHANEQUAL = "SupportsGreaterThanOrEqual"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_GREATERTHAN = "SupportsGreaterThan"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_NOTNULL = "SupportsNotNull"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_ISNULL = "SupportsIsNull"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_LESSTHANEQUAL = "SupportsLessThanOrEqual"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_LESSTHAN = "SupportsLessThan"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_LIKE = "SupportsLike"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_NOTEQUAL = "SupportsNotEqual"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_NOTLIKE = "SupportsNotLike"; //$NON-NLS-1$
    public static final String METAPROPKEY_SUPPORTS_IN = "SupportsIn"; //$NON-NLS-1$

    // cardinality definition file values
    public static final int CARDINALITY_SINGLE = 0;
    /**
     * The cardinality codes are the contiguous values 0, 1 and 2, so any other integer is not a
     * defined cardinality here.
     */
    public static final int CARDINALITY_ENUM = 1;
    public static final int CARDINALITY_LIST = 2;

    // Each cardinality maps to a constant integer value.
    public static final int idmCardSingle = CARDINALITY_SINGLE;
    /**
     * Each alias is assigned from its CARDINALITY_ constant, so idmCardEnum equals
     * CARDINALITY_ENUM (both 1) and the two names can be used interchangeably.
     */
    public static final int idmCardEnum = CARDINALITY_ENUM;
    public static final int idmCardList = CARDINALITY_LIST;

    // settability definition file values
    public static final int SETTABILITY_READ_WRITE = 0;
    /**
     * The settability codes run from 0 (read-write) to 3 (read-only), with 1 and 2 for the two
     * "only before" cases in between.
     */
    public static final int SETTABILITY_ONLY_BEFORE_CHECKIN = 1;
    public static final int SETTABILITY_ONLY_BEFORE_CREATE = 2;
    public static final int SETTABILITY_READ_ONLY = 3;

    /**
     * Constructs a PropertyConstants object.
     */
    private PropertyConstants()
    {
        // no implementation
    }

}
