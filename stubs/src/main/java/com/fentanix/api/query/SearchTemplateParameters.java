// Stands in for the content repository server's client API: the values a stored search is run with.
package com.fentanix.api.query;

import java.util.List;

public class SearchTemplateParameters {

    private int maximumRecords;
    private List augmentedSelectList;
    private SearchTemplateContent content;
    private List folders;
    private List subclasses;
    private List whereProperties;

    public SearchTemplateParameters() {
    }

    int maximumRecords() {
        return maximumRecords;
    }

    List whereProperties() {
        return whereProperties;
    }

    List folders() {
        return folders;
    }

    List subclasses() {
        return subclasses;
    }

    public void setMaximumRecords(int maximumRecords) {
        this.maximumRecords = maximumRecords;
    }

    public List getAugmentedSelectList() {
        return augmentedSelectList;
    }

    public void setAugmentedSelectList(List augmentedSelectList) {
        this.augmentedSelectList = augmentedSelectList;
    }

    /**
     * Stored but never read in this stub, so content criteria never narrow a run; the server
     * applies them.
     */
    public void setContent(SearchTemplateContent content) {
        this.content = content;
    }

    public void setFolders(List folders) {
        this.folders = folders;
    }

    public void setSubclasses(List subclasses) {
        this.subclasses = subclasses;
    }

    public void setWhereProperties(List whereProperties) {
        this.whereProperties = whereProperties;
    }
}
