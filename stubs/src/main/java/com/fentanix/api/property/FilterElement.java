// Stands in for the content repository server's client API: one include entry of a property filter.
package com.fentanix.api.property;

public class FilterElement {

    private final Integer maxRecursion;
    private final Long maxSize;
    private final Boolean levelDependents;
    private final String value;
    private final Integer pageSize;

    public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, String value) {
        this(maxRecursion, maxSize, levelDependents, value, null);
    }

    public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, String value, Integer pageSize) {
        this.maxRecursion = maxRecursion;
        this.maxSize = maxSize;
        this.levelDependents = levelDependents;
        this.value = value;
        this.pageSize = pageSize;
    }

    public Integer getMaxRecursion() {
        return maxRecursion;
    }

    public Long getMaxSize() {
        return maxSize;
    }

    public Boolean getLevelDependents() {
        return levelDependents;
    }

    /** Space-separated property names, or a FilteredPropertyType string value. */
    public String getValue() {
        return value;
    }

    public Integer getPageSize() {
        return pageSize;
    }
}
