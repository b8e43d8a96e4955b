// Stands in for the content repository server's client API: which properties a fetch brings into the cache.
package com.fentanix.api.property;

import com.fentanix.api.constants.FilteredPropertyType;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PropertyFilter {

    private final List includeProperties = new ArrayList();
    private final List includeTypes = new ArrayList();
    private int maxRecursion = 0;
    private boolean levelDependents = false;
    private int pageSize = 0;

    public PropertyFilter() {
    }

    public void addIncludeProperty(FilterElement element) {
        includeProperties.add(element);
    }

    public void addIncludeProperty(Integer maxRecursion, Long maxSize, Boolean levelDependents, String names) {
        addIncludeProperty(new FilterElement(maxRecursion, maxSize, levelDependents, names));
    }

    public void addIncludeProperty(Integer maxRecursion, Long maxSize, Boolean levelDependents, String names, Integer pageSize) {
        addIncludeProperty(new FilterElement(maxRecursion, maxSize, levelDependents, names, pageSize));
    }

    /**
     * Only the type is recorded in this stub: the recursion, size, dependents and page-size
     * arguments are dropped and limit nothing, whereas the client API keeps them with the type as
     * a filter element.
     */
    public void addIncludeType(Integer maxRecursion, Long maxSize, Boolean levelDependents, FilteredPropertyType type, Integer pageSize) {
        includeTypes.add(type);
    }

    public void setMaxRecursion(int maxRecursion) {
        this.maxRecursion = maxRecursion;
    }

    public int getMaxRecursion() {
        return maxRecursion;
    }

    public void setLevelDependents(boolean levelDependents) {
        this.levelDependents = levelDependents;
    }

    public boolean getLevelDependents() {
        return levelDependents;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    /** The property names the filter includes by name. */
    public List getIncludedNames() {
        List names = new ArrayList();
        for (int i = 0; i < includeProperties.size(); i++) {
            String value = ((FilterElement) includeProperties.get(i)).getValue();
            if (value == null) {
                continue;
            }
            StringTokenizer st = new StringTokenizer(value, " ,");
            while (st.hasMoreTokens()) {
                names.add(st.nextToken());
            }
        }
        return names;
    }

    /** The FilteredPropertyTypes the filter includes. */
    public List getIncludedTypes() {
        return includeTypes;
    }
}
