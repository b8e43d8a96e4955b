// Part of the stand-in for the content repository server's client API: a folder, which files
// objects under containment names and moves within the folder tree.
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;

public class FolderImpl extends ContainableImpl implements Folder {

    /** A new filing of the object in this folder; it is stored when the caller saves it. */
    public ReferentialContainmentRelationship file(IndependentlyPersistableObject containee, AutoUniqueName autoUniqueName,
            String containmentName, DefineSecurityParentage defineSecurityParentage) {
        resolve();
        String rcrClass = containee instanceof com.fentanix.api.core.Document
                ? "DynamicReferentialContainmentRelationship" : "ReferentialContainmentRelationship";
        ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) engine().create(getObjectStore(),
                rcrClass, null, "ReferentialContainmentRelationship");
        rcr.set_Head(containee);
        rcr.set_Tail(this);
        if (containmentName != null) {
            rcr.set_ContainmentName(containmentName);
        }
        engine().setFilingOptions(rcr, autoUniqueName, defineSecurityParentage);
        return rcr;
    }

    public void move(Folder newParent) {
        actions.add(new Action("move", newParent, null));
    }
}
