// Stand-in for the records API's RecordInfo: the record made when documents are declared, a
// repository object of the record class filed in the record folders.
package com.fentanix.rm.api;

public class RecordInfo
{
    private String id;
    private String[] documentIds;

    RecordInfo(String id, String[] documentIds)
    {
        this.id = id;
        this.documentIds = documentIds;
    }

    public String getId()
    {
        return id;
    }
}
