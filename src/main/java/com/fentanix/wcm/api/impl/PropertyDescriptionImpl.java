package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyNotFoundException;

import java.util.Locale;
import java.util.Vector;

/**
 * A description of a property consists of metadata about the property, plus a reference to a
 * choice list that lists the possible values
 * 
 */
class PropertyDescriptionImpl extends BaseObjectImpl implements PropertyDescription
{
    /**
     * Wraps an existing base object and marks it to serialize as a PropertyDescription.
     */
    public PropertyDescriptionImpl(BaseObjectImpl boi)
    {
        super(boi);
        setSerializationObjectType("PropertyDescription");
        
        return;
    }
    
    /**
     * Get the class ID that owns this property description.
     */
    public String getClassId()
    {
        // A description built with only a property name has no class id, so this throws rather
        // than return null or an empty id.
        String classId = super.getClassId();
        if (classId == null || classId.length() == 0)
        {
            Locale locale = ((SessionImpl)getSession()).getLocale();
            throw ExceptionUtil.localPropDesc(locale);
        }    
        return classId;
    }

    protected PropertyDescriptionImpl(String propertyName, String classId)
    {
        super(new BaseObjectImpl(propertyName, classId, 24, null, null, null));
    }

    protected PropertyDescriptionImpl(String propertyName)
    {
        super(new BaseObjectImpl(propertyName, null, 24, null, null, null));
    }

    /**
     * Obtain the choice list that contains the range of values for this property
     * 
     * @param depth
     *            : Levels of depth into reusable and child choice lists.<br>
     *            depth 1 returns just this property's choice list.<br>
     *            any other depth is passed on to the object store.<br>
     *            returns the property's choice list, null if there is no choice list for this property
     */
    public ChoiceList getChoices(int depth)
    {
        // work in a batchMode
        if (isInBatch())
        {
            // The batch is suspended around a re-entrant call and resumed in finally, even when
            // the fetch throws.
            Object batch = getSession().suspendBatch();
            try
            { return getChoices (depth); }
            finally
            { getSession().resumeBatch(batch); }
        }
        
        // without an object store the choices cannot be fetched
        if (null == getObjectStore())
        {
            Locale locale = ((SessionImpl)getSession()).getLocale();
            throw ExceptionUtil.localPropDesc(locale);
        }
        
        // Depth 1 reads only the ChoiceList property already held here; a missing property is
        // logged and yields null.
        if (depth == 1)
        {
            try
            { return (ChoiceList) getPropertyValue("ChoiceList"); }
            catch (PropertyNotFoundException pnfe)
            {
                ExceptionUtil.logCatch(pnfe);
            }
            return null;   
        }
        ObjectStoreImpl lib = (ObjectStoreImpl)getObjectStore();
        String clid = null;
        Vector cvlids = new Vector();
        try
        {
            ChoiceList level1 = (ChoiceList)getPropertyValue("ChoiceList");
            if (level1 != null)
            { clid = level1.getId(); }
        }
        catch (PropertyNotFoundException pnfe)
        {
            ExceptionUtil.logCatch(pnfe);
            // A missing property gives null for deeper requests too, without asking the object
            // store.
            return null;
        }
         // No choice list id means there is nothing for the object store to expand.
         if (clid == null || clid.length() == 0)  
            return null; 
  
        // put level1 into a vector
        cvlids.add(clid);
        // ask for the rest
        return (ChoiceList)lib.getChoiceLists(cvlids, depth, true); 
    }
}
