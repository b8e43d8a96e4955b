package com.fentanix.wcm.api;

/**
 * This class represents a ReadableMetadataObject that can be written to.
 */
public interface WriteableMetadataObject extends ReadableMetadataObject
{
    public void setProperties(Properties properties);
    /**
     * The strict flag is the only difference from the one-argument form.
     */
    public void setProperties(Properties properties, boolean strict);
}
