// Stands in for the content repository server's client API: searches over one or more object
// stores. The SQL text is parsed and run over the stored objects by the in-memory search.
package com.fentanix.api.query;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.collection.EngineSetImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.Search;
import java.util.ArrayList;
import java.util.List;

public class SearchScope {

    private final ObjectStore[] objectStores;
    private final MergeMode mergeMode;

    public SearchScope(ObjectStore objectStore) {
        this(new ObjectStore[] { objectStore }, MergeMode.UNION);
    }

    public SearchScope(ObjectStore[] objectStores, MergeMode mergeMode) {
        this.objectStores = objectStores;
        this.mergeMode = mergeMode;
    }

    public ObjectStore[] getObjectStores() {
        return objectStores;
    }

    public MergeMode getMergeMode() {
        return mergeMode;
    }

    /** The rows of the search, with the selected properties; continuable searches are read page by page. */
    public RepositoryRowSet fetchRows(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
        return new EngineSetImpl(Search.run(objectStores, sql.toString(), false, filter), pageSize == null ? 0 : pageSize.intValue());
    }

    /** The objects of the first FROM class that the search finds. */
    public IndependentObjectSet fetchObjects(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
        return new EngineSetImpl(Search.run(objectStores, sql.toString(), true, filter), pageSize == null ? 0 : pageSize.intValue());
    }

    /** The rows of a stored search's clause for the object type (version), run with the parameters' values. */
    public RepositoryRowSet fetchRows(StoredSearch storedSearch, String version, SearchTemplateParameters parameters,
            Integer pageSize, PropertyFilter filter, Boolean continuable) {
        StoredSearchQuery query = new StoredSearchQuery(storedSearch, version, parameters);
        return new EngineSetImpl(Search.run(objectStores, query.sql.toString(), query.params, false, filter), pageSize == null ? 0 : pageSize.intValue());
    }

    /** The descriptions of the named classes (all searchable classes when names is null) of the object stores. */
    public ClassDescriptionSet fetchSearchableClassDescriptions(String[] classNames, PropertyFilter filter) {
        List result = new ArrayList();
        List seen = new ArrayList();
        for (int i = 0; i < objectStores.length; i++) {
            List classes = Search.searchableClasses(objectStores[i], classNames);
            for (int j = 0; j < classes.size(); j++) {
                EngineObjectImpl cd = (EngineObjectImpl) classes.get(j);
                String name = cd.getProperties().getStringValue("SymbolicName").toLowerCase();
                if (!seen.contains(name)) {
                    seen.add(name);
                    cd.fetchProperties(filter);
                    result.add(cd);
                }
            }
        }
        return new EngineSetImpl(result, 0);
    }
}
