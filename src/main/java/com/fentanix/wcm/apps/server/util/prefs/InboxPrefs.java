/*
 * Holds the inbox settings: the inbox name, the fields shown, the filter field and operator, the
 * main column field with its date flag, and one label per field. initialize takes each setting out
 * of the loaded prefs with remove, and persist puts it back under the same key, so the two must
 * keep matching key names. The label lookups search fieldLabels by key attribute and, when nothing
 * matches, append a new label whose text is the field name, so reading labels can grow the array.
 * clone(Locale) builds a copy whose labels keep only the text for the given locale, plus each
 * label's keys and default resource.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.util.Locale;

/**
 * Specifies the fields that are exposed in the Inbox, and the filter to use
 * by default.
 */
public class InboxPrefs extends WcmPrefsObject implements Cloneable
{
    private String inboxName;
    private String[] fields;
    private String filterField;
    private String filterOperator;
    private String mainField;
    private PrefsLabel[] fieldLabels;
    private boolean mainFieldIsDate;

    /**
     * @return Returns a copy of this object with field labels in the given locale.
     */
    public InboxPrefs clone(Locale locale)
    {
        try {
            // The copy starts from a new instance rather than super.clone, so only the fields set
            // below carry over; nothing held by the superclass is copied here.
            InboxPrefs clonedPrefs = new InboxPrefs();
            
            // Every string and array field must be non-null: new String(null) or a null array
            // throws NullPointerException, which the catch passes on unchanged.
            clonedPrefs.inboxName = new String(this.inboxName);
            clonedPrefs.fields = this.fields.clone();
            clonedPrefs.fieldLabels = new PrefsLabel[this.fieldLabels.length];
            for (int i = 0; i<this.fieldLabels.length; i++) {
                String resource = this.fieldLabels[i].getResource(locale);
                // A label with no text for this locale gets an empty string, so each copied label
                // still has a resource for that locale.
                if (resource == null)
                	resource = "";
                // Labels are rebuilt in order, e.g. three source labels give cloned labels at
                // indexes 0 to 2 with the same key attributes.
                clonedPrefs.fieldLabels[i] = new PrefsLabel(locale, new String(resource));
                clonedPrefs.fieldLabels[i].setKeyAttribute(this.fieldLabels[i].getKeyAttribute());
                clonedPrefs.fieldLabels[i].setDefaultResource(this.fieldLabels[i].getDefaultResource());
                clonedPrefs.fieldLabels[i].setLocalizationKey(this.fieldLabels[i].getLocalizationKey());
            }
            clonedPrefs.filterField =  new String(this.filterField);
            clonedPrefs.filterOperator =  new String(this.filterOperator);
            clonedPrefs.mainField = new String(this.mainField);
            clonedPrefs.mainFieldIsDate = this.mainFieldIsDate;
            return clonedPrefs;
        } catch (Throwable e) {
            // Rethrow unchanged without declaring it.
            throw rethrow(e);
        }
    }
    
    public void setMainFieldIsDate(boolean isDate)
    {
        this.mainFieldIsDate = isDate;
    }

    public boolean getMainFieldIsDate()
    {
        return this.mainFieldIsDate;
    }


    public void setFilterOperator(String newOp) { this.filterOperator = newOp; }
    public String getFilterOperator() { return this.filterOperator; }
    
    public void setMainColumnField(String newMainField) { this.mainField = newMainField; }
    public String getMainColumnField() { return this.mainField; }

    public void setFilterField(String newFilterField) { this.filterField = newFilterField; }
    public String getFilterField() { return this.filterField; }

    public void setFields(String[] newFields) { this.fields = newFields; }
    public String[] getFields() { return fields; }

    public void setFieldLabels(PrefsLabel[] newLabels) { fieldLabels = newLabels; }
    public PrefsLabel[] getFieldLabels() { return fieldLabels; }

    /**
     * The first label whose key attribute equals fieldName wins; fieldLabels must be non-null, and
     * so must every key attribute.
     */
    public PrefsLabel getFieldLabel(String fieldName, Locale locale)
    {
        PrefsLabel label = null;

        for (int i=0; i<fieldLabels.length; i++) {
            if (fieldLabels[i].getKeyAttribute().equals(fieldName)) {
                label = fieldLabels[i];
                break;
            }
        }

        // A missing field is added with its own name as the label text, which changes this
        // object's fieldLabels.
        if (null == label)
            label = addFieldLabel(fieldName, fieldName, locale);

        return label;
    }
    
    /**
     * Get the string in the desired locale for the given property
     * @param fieldName
     * @param locale
     * @return The label string for the given property or the property itself as default
     */
    public String getFieldLabelString(String fieldName, Locale locale)
    {
        PrefsLabel label = null;

        for (int i=0; i<fieldLabels.length; i++) {
            if (fieldLabels[i].getKeyAttribute().equals(fieldName)) {
                label = fieldLabels[i];
                break;
            }
        }

        if (null == label)
            label = addFieldLabel(fieldName, fieldName, locale);

        // For a newly added label this returns the field name, since that text was set for this
        // same locale.
        return label.getResource(locale);
    }


    /**
     * Add a field label for the given field.
     * @param fieldName the name of the field
     * @param label the label to use
     */
    public PrefsLabel addFieldLabel(String fieldName, String label, Locale locale)
    {
        PrefsLabel prefsLabel = new PrefsLabel(fieldName);
        prefsLabel.setKeyAttribute(fieldName);
        prefsLabel.setResource(locale, label);
        // The array grows by one per call: two labels become three, with the old ones copied to
        // indexes 0 and 1 and the new label placed at index 2.
        int length = this.fieldLabels.length + 1;
        PrefsLabel[] tempLabelArray = new PrefsLabel[length];
        System.arraycopy(fieldLabels, 0, tempLabelArray, 0, fieldLabels.length);
        fieldLabels = tempLabelArray;
        fieldLabels[length-1] = prefsLabel;

        return prefsLabel;
    }

    public void setInboxName(String newName)
    {
        this.inboxName = newName;
    }
    
    public String getInboxName()
    {
        return this.inboxName;
    }

    protected void initialize()
    {
        // Inititialize the inbox name
        this.inboxName = (String) remove("inboxName");

        // Initialize the filter property name.
        filterField = (String) remove("filterField");
        
        // Initialize the filter operator
        filterOperator = (String) remove("filterOperator");

        fields = (String[]) remove("fields");
        // Initialize the main column property name.
        mainField = (String) remove("mainField");
        // Boolean parsing is true only for "true" in any case; a missing key gives null and so
        // false, while a non-String value throws ClassCastException.
        mainFieldIsDate = (new Boolean((String) remove("mainFieldIsDate"))).booleanValue();
        
        // Initialize the property labels.
        Object value = remove("fieldLabels");
        fieldLabels = convertToPrefsLabelArray(value);
    }


    protected void persist()
    {
        put("inboxName", inboxName);
        put("filterField", filterField);
        put("filterOperator", filterOperator);
        put("fields", fields);
        put("mainField", mainField);
        put("fieldLabels", fieldLabels);
        put("mainFieldIsDate", mainFieldIsDate);
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable is thrown unwrapped; the
     * declared return type lets callers write throw rethrow(e) so the compiler sees the method end
     * there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
