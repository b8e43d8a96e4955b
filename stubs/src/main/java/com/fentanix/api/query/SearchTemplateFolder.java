// Stands in for the content repository server's client API: one folder of a stored search's parameters.
package com.fentanix.api.query;

import com.fentanix.api.core.Folder;

public class SearchTemplateFolder {

    private String itemId;
    private Folder folder;
    private Boolean searchSubFolders;

    public SearchTemplateFolder() {
    }

    String itemId() {
        return itemId;
    }

    Folder folder() {
        return folder;
    }

    Boolean searchSubFolders() {
        return searchSubFolders;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public void setSearchSubFolders(Boolean searchSubFolders) {
        this.searchSubFolders = searchSubFolders;
    }
}
