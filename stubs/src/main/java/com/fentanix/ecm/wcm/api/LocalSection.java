// Stand-in for the web content API's LocalSection: content with a layout, properties and the values
// it gives the layout's reference definitions. A local section lives only inside the web content
// server (it is not a repository document); sections and pages extend it.
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.collection.ReferenceValues;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.PropertyNotFoundException;

public interface LocalSection extends WcmBaseObject
{
    public Layout getLayout();

    public void setLayout(Layout layout);

    public Properties getProperties() throws PropertyNotFoundException;

    public void setProperties(Properties properties);

    /** The properties as repository property XML: response/objectset/<object>/properties/property. */
    public String getPropertiesXML(String[] propertyNames);

    /** The value given to the reference definition with this id (its own, else the layout's), or null. */
    public ReferenceValue getReferenceValueById(String referenceDefinitionId);

    /** The value given to the reference definition with this name (its own, else the layout's), or null. */
    public ReferenceValue getReferenceValueByName(String referenceDefinitionName);

    /** Its own values. */
    public ReferenceValues getReferenceValues();

    /** Replaces its own values; local sections among them that were never stored are stored. */
    public void setReferenceValues(ReferenceValues values);

    /** The values for each reference definition of the layout, own or taken from the layout. */
    public String getReferenceValuesXML();
}
