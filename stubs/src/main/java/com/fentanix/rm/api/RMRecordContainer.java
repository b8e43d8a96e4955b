// Stand-in for the records API's RMRecordContainer: a file plan folder that takes records. Declaring
// creates a record object of the record class with the given properties and permissions, files it
// here and in the other folders given, and sets the RecordInformation property of each declared
// document to it.
package com.fentanix.rm.api;

import com.fentanix.wcm.api.ContainableObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;

public class RMRecordContainer extends RMFolder
{
    RMRecordContainer(RMObjectStore objectStore, Folder folder)
    {
        super(objectStore, folder);
    }

    /**
     * @param documentStore the store of the documents
     * @param documentIds the documents to declare
     * @param otherFolders further folders to file the record in, or null
     * @param properties the record's properties
     * @param recordClass the class of the record
     * @param permissions the record's permissions, or null
     * @param option not used by this stand-in
     */
    public RecordInfo declare(DocumentStore documentStore, String[] documentIds, RMFolder[] otherFolders,
            Properties properties, String recordClass, Permissions permissions, boolean option)
    {
        Document[] documents = new Document[documentIds.length];
        for (int i = 0; i < documentIds.length; i++)
            documents[i] = (Document) documentStore.getObjectStore().getObject(1, documentIds[i]);
        ContainableObject record = (ContainableObject) objectStore.getObjectStore().createObject(recordClass, properties, permissions);
        record.file(folder, true);
        for (int i = 0; otherFolders != null && i < otherFolders.length; i++)
            record.file(otherFolders[i].folder, true);
        if (record instanceof Document)
            ((Document) record).checkin(false, false);
        for (int i = 0; i < documents.length; i++)
        {
            Properties recordInformation = ObjectFactory.getProperties();
            Property property = ObjectFactory.getProperty("RecordInformation");
            property.setValue(record);
            recordInformation.add(property);
            documents[i].setProperties(recordInformation);
        }
        return new RecordInfo(record.getId(), documentIds.clone());
    }
}
