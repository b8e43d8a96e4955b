/*
 * Declares a collection of property-bearing objects that can be narrowed by comparing one named
 * property with a value. The comparison kind is passed as an int code from 0x01 to 0x06.
 * filterByProperty returns a collection of the matches, and findByProperty returns a single
 * object. Each method has one overload per value type. orderByProperty returns nothing, so it
 * sorts this collection itself, optionally with a locale's collator.
 */
package com.fentanix.wcm.api;

public interface ReadableMetadataObjects extends BaseObjects
{
    /**
     * These codes are passed as the int predicate argument of filterByProperty and findByProperty.
     * They run consecutively from 1 to 6, so no code is zero.
     */
    public static final int IS_EQUAL                = 0x01;
    public static final int IS_NOT_EQUAL            = 0x02;
    public static final int IS_GREATER              = 0x03;
    public static final int IS_GREATER_OR_EQUAL     = 0x04;
    public static final int IS_LESS                 = 0x05;
    public static final int IS_LESS_OR_EQUAL        = 0x06;

    public ReadableMetadataObjects filterByProperty(String name, int predicate, byte[] value) throws PropertyNotFoundException;
    public ReadableMetadataObjects filterByProperty(String name, int predicate, boolean value) throws PropertyNotFoundException;
    public ReadableMetadataObjects filterByProperty(String name, int predicate, java.util.Date value) throws PropertyNotFoundException;
    public ReadableMetadataObjects filterByProperty(String name, int predicate, double value) throws PropertyNotFoundException;
    public ReadableMetadataObjects filterByProperty(String name, int predicate, int value) throws PropertyNotFoundException;
    public ReadableMetadataObjects filterByProperty(String name, int predicate, String value) throws PropertyNotFoundException;
    /**
     * This overload takes an object as the comparison value, instead of a primitive, string, date
     * or byte array.
     */
    public ReadableMetadataObjects filterByProperty(String name, int predicate, ReadableMetadataObject value) throws PropertyNotFoundException;

    /**
     * Each findByProperty overload matches a filterByProperty one but returns one
     * ReadableMetadataObject rather than a collection.
     */
    public ReadableMetadataObject findByProperty(String name, int predicate, byte[] value) throws PropertyNotFoundException;
    public ReadableMetadataObject findByProperty(String name, int predicate, boolean value) throws PropertyNotFoundException;
    public ReadableMetadataObject findByProperty(String name, int predicate, java.util.Date value) throws PropertyNotFoundException;
    public ReadableMetadataObject findByProperty(String name, int predicate, double value) throws PropertyNotFoundException;
    public ReadableMetadataObject findByProperty(String name, int predicate, int value) throws PropertyNotFoundException;
    public ReadableMetadataObject findByProperty(String name, int predicate, String value) throws PropertyNotFoundException;
    public ReadableMetadataObject findByProperty(String name, int predicate, ReadableMetadataObject value) throws PropertyNotFoundException;

    /**
     * Order elements by the value of the specified property.
     */
    public void orderByProperty(String propertyName) throws PropertyNotFoundException;

    /**
     * Order elements by the value of the specified property. This method orders
     * results using the collator for the specified locale.
     */
    public void orderByProperty(String propertyName, java.util.Locale collatorLocale)
            throws PropertyNotFoundException;
}
