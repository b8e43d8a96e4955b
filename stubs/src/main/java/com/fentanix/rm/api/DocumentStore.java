// Stand-in for the records API's DocumentStore: the repository object store holding the documents
// that are declared as records.
package com.fentanix.rm.api;

import com.fentanix.wcm.api.ObjectStore;

public class DocumentStore
{
    private ObjectStore objectStore;

    public DocumentStore(ObjectStore objectStore)
    {
        this.objectStore = objectStore;
    }

    ObjectStore getObjectStore()
    {
        return objectStore;
    }
}
