package com.fentanix.wcm.api;

/**
 * createFeatureAddOn takes FeatureAddOn.TYPE_RECOMMENDED or TYPE_OPTIONAL as type, and a
 * SCRIPT_TYPE_ string as scriptlanguage.
 */
public interface Domain extends BaseObject, ReadableMetadataObject {
    public com.fentanix.wcm.api.ObjectStores getObjectStores();
    public String getObjectStoresXML(String[] propertyNames);
    /** returns a collection Feature Add-Ons available in this domain */
    public com.fentanix.wcm.api.FeatureAddOns getFeatureAddOns() ;
    /** Returns a Feature Add-On created in this domain */
    public com.fentanix.wcm.api.FeatureAddOn createFeatureAddOn(String name, int type, String scriptlanguage, 
            String displayName, String description, String script, String[] adminUserInterfaces);

} // end Domain interface
