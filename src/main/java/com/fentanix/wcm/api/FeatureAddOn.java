package com.fentanix.wcm.api;

public interface FeatureAddOn extends WriteableMetadataObject {
    
    /** Feature Add-On either Recommended or Optional */
    static public final int TYPE_RECOMMENDED = 1;
    
    /**
     * Domain.createFeatureAddOn takes TYPE_RECOMMENDED or TYPE_OPTIONAL as its type argument.
     */
    static public final int TYPE_OPTIONAL = 2;
       
    /** Script Type for the JavaScript language */
    static public final String SCRIPT_TYPE_JAVA = "JavaScript";
    
    static public final String SCRIPT_TYPE_VB = "VBScript";
    
    
    public void delete();
    
}
