// Stand-in for the forms product's ModifierList: changes made to a template for one rendering
// (choice lists, a cell's choice list or entry type, the whole template read-only).
package com.fentanix.forms.api.modifiers;

import com.fentanix.forms.api.types.CellEntryType;

import java.util.Hashtable;

public class ModifierList
{
    private Hashtable choiceLists = new Hashtable();
    private Hashtable cellChoiceListNames = new Hashtable();
    private Hashtable cellEntryTypes = new Hashtable();
    private boolean templateReadOnly = false;

    public ModifierList()
    {
    }

    /** Sets (or adds) the choice list with this name. */
    public void modifyChoiceList(String name, String[] choices)
    {
        choiceLists.put(name, choices.clone());
    }

    public void modifyCellChoiceListName(String cellName, String choiceListName)
    {
        cellChoiceListNames.put(cellName, choiceListName);
    }

    public void modifyCellEntryType(String cellName, CellEntryType entryType)
    {
        cellEntryTypes.put(cellName, entryType);
    }

    public void modifyTemplateReadOnly(boolean readOnly)
    {
        templateReadOnly = readOnly;
    }

    /** The choices set for this list name, or null. */
    public String[] getChoiceList(String name)
    {
        return (String[]) choiceLists.get(name);
    }

    /** The choice list name set for this cell, or null. */
    public String getCellChoiceListName(String cellName)
    {
        return (String) cellChoiceListNames.get(cellName);
    }

    /** The entry type set for this cell, or null. */
    public CellEntryType getCellEntryType(String cellName)
    {
        return (CellEntryType) cellEntryTypes.get(cellName);
    }

    public boolean isTemplateReadOnly()
    {
        return templateReadOnly;
    }
}
