/*
 * Answers a request for the versions of a document or version series with an XML response. The
 * target and its object store are converted to engine objects. The store's Id and DisplayName are
 * fetched only when absent. The target's Versions are then fetched through one filter built from
 * the "proplist" parameter. When a RetrievingBatch can be created, the store fetch and the target
 * fetch go out in a single retrieveBatch; otherwise each object is refreshed on its own. Each
 * version goes through XmlHelper.addDocument, and the number added is appended as "count".
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

public class ZMI_VersionsXML extends MethodImplementation {

    public ZMI_VersionsXML(Logger logger) {
        super(logger);
    }

    protected String conversionAuthor() { return "xyz"; }
    /**
     * The cost hints declare a fixed single trip per call and per result item, with empty comment
     * text for both.
     */
    protected int tripsPerCall() { return 1; };
    protected String tripsPerCallComment() { return ""; };
    protected int tripsPerResultItem() { return 1; };
    protected String tripsPerResultItemComment() { return ""; };

    protected boolean prefersRemoteVenue() { return false; };

    protected boolean stronglyPrefersRemoteVenue() { return false; };

    protected void execute(MiContext mctx) {

        BaseObjectImpl objRef = mctx.getTargetObject();

        if (objRef == null) {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        // PROPS_NONE is used here because the properties this method reads are requested
        // explicitly below through filterMap.
        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

        String[] propList = (String[]) mctx.rctx.getNamedParameter("proplist");

        VersionableSet vs = null;

        XmlFilterMap filterMap = new XmlFilterMap();

        // We need the Id and DisplayName properties of the object store for building the XML output.
        ObjectStore os = null;
        BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
        os = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_CONVENIENT);

        if (os == null) {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        RetrievingBatch batch = null;

        // fetch the missing object store properties
        if (!os.getProperties().isPropertyPresent("Id") || !os.getProperties().isPropertyPresent("DisplayName")) {
            // With a batch, the store fetch is only queued so that it travels with the target
            // fetch in one retrieveBatch; with no batch, the store is refreshed at once.
            batch = RetrievingBatch.createRetrievingBatchInstance(mctx.getDomain());
            filterMap.setFilterProperty("ObjectStoreProps");
            if (batch == null) {
                os.refresh(filterMap.getPropertyFilter());
            } else {
                batch.add(os, filterMap.getPropertyFilter());
            }
            // The same filterMap is reused for the target, so clearing it keeps ObjectStoreProps
            // out of the version fetch.
            filterMap.clear();
        }

        // The filter is rebuilt from empty: Versions and DocumentProps at level 1, and either the
        // named proplist entries or every singleton and list property at level 2.
        filterMap.setFilterProperty("Versions", 1);
        if (propList.length > 0) {

          filterMap.setFilterProperty(propList, 2);

        } else { // An empty list selects all singleton and list properties.
          filterMap.setFilterType(FilteredPropertyType.ANY_SINGLETON.getStringValue(), 2);
          filterMap.setFilterType(FilteredPropertyType.ANY_LIST.getStringValue(), 2);
        }

        filterMap.setFilterProperty("DocumentProps", 1);

        // Any target that is not a VersionSeries is cast to Document; either way its Versions
        // collection is read only after the fetch.
        if (eo instanceof VersionSeries) {

            VersionSeries verSeries = (VersionSeries)eo;

            if (batch == null) {
               verSeries.refresh(filterMap.getPropertyFilter());
            } else {
               batch.add(verSeries, filterMap.getPropertyFilter());
               // Retrieving here also fetches the queued store, and checkBatchExceptions is called
               // before get_Versions reads the result.
               batch.retrieveBatch();
               BdUtil.checkBatchExceptions(batch);
            }
            vs = verSeries.get_Versions();

        } else {

            // We have a document, not a version series.

            Document doc = (Document)eo;

            if (batch == null) {
              doc.refresh(filterMap.getPropertyFilter());
            } else {
              batch.add(doc, filterMap.getPropertyFilter());
              batch.retrieveBatch();
              BdUtil.checkBatchExceptions(batch);
            }
            vs = doc.get_Versions();

        }

        XmlHelper xml = new XmlHelper(mctx);
        // count includes only versions for which addDocument returns true, so it can be smaller
        // than the collection; an empty collection gives 0.
        long count = 0;
        if (vs != null) {
            Iterator iter = vs.iterator();
            while (iter.hasNext()) {
                Document doc = (Document)iter.next();
                if (xml.addDocument(os, doc, propList, null)) {
                  count++;
                }
            }

            xml.addLong("count", count);
            mctx.setResponse(xml.getXMLResponse().toString());

        } else {
            // Only a null collection is treated as a failure to get Versions; an empty one still
            // produces a response.
            throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(), "Versions");
        }
    }
}
