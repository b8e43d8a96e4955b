/*
 * Builds an XML string describing the target object's workflow subscriptions for a given isolated
 * region, with a running count of what was added. execute converts the target to its engine form
 * and loads its object store, queuing a batched fetch of the store's Id and DisplayName when
 * either is missing. It then branches: a class description leads to fetching its class definition,
 * while any other target is refreshed and its own subscription set is read. When
 * GetAllSubscriptions is true, it also adds subscriptions from the document's version series and
 * from the class definition, summing the counts into one count element.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.InstanceWorkflowSubscriptionSet;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Get a XML document containing information describing results of getting
 * workflow subscriptions that match the given IsolatedRegionNumber.
 */
public class ZMI_GetWorkflowSubscriptionsXML extends MethodImplementation
{

    public ZMI_GetWorkflowSubscriptionsXML(Logger a_log)
    {
        super(a_log);
    }

    protected String conversionAuthor()
    {
        return "aim";
    }

    /**
     * Cost and venue hints reported to the base class: one trip per call, one per result item, no
     * remote preference.
     */
    protected int tripsPerCall()
    {
        return 1;
    }

    protected String tripsPerCallComment()
    {
        return "";
    }

    protected int tripsPerResultItem()
    {
        return 1;
    }

    protected String tripsPerResultItemComment()
    {
        return "";
    }

    protected boolean prefersRemoteVenue()
    {
        return false;
    }

    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }

    protected void execute(MiContext mctx)
    {

        // Get the object (Buzz representation) that this method
        // was invoked on
        BaseObjectImpl objRef = mctx.getTargetObject();

        // If we couldn't get an object to work with, throw an exception
        if (objRef == null)
        {
            // The user didn't specify a target object (throw exception)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        // Converted without properties; the needed ones are loaded later by the refresh or fetch
        // calls with a built filter.
        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

        // These parameters are cast without type checks, and propList and allSubs are dereferenced
        // below, so both must be present; isoRegion is only passed through to XmlHelper.
        String[] propList = (String[]) mctx.rctx.getNamedParameter("proplist");
        Integer isoRegion = (Integer) mctx.rctx.getNamedParameter("isolatedRegion");

        Boolean allSubs = (Boolean) mctx.rctx.getNamedParameter("GetAllSubscriptions");

        // filter object to save creating them
        XmlFilterMap filterMap = new XmlFilterMap();
        XmlHelper xml = new XmlHelper(mctx);
        // Accumulates across every subscription source, so the final count covers all of them.
        long count = 0;

        // set up the object store
        ObjectStore os = null;
        BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
        // Loaded with PROPS_CONVENIENT, so Id and DisplayName may already be present and the batch
        // below can be skipped.
        os = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_CONVENIENT);
        if (os == null)
        {
            // The user didn't specify a target object (throw exception)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        // if we need to we batch up a fetch of the Object store
        RetrievingBatch batch = null;
        // The batch is only queued here; it runs before the class definition fetch, or together
        // with the target refresh, so one round trip serves both.
        if (!os.getProperties().isPropertyPresent("Id")
                || !os.getProperties().isPropertyPresent("DisplayName"))
        {
            batch = RetrievingBatch.createRetrievingBatchInstance(mctx.getDomain());
            filterMap.setFilterProperty("ObjectStoreProps");
            batch.add(os, filterMap.getPropertyFilter());
            // Cleared so the same filter map can be rebuilt for the subscription fetch.
            filterMap.clear();
        }

        // 
        // Work through the different subscriptions
        // 
        if (eo instanceof ClassDescription)
        {
            // Handle work flows for class description
            ClassDescription classDesc = (ClassDescription) eo;
            // Swaps in the cached description, which supplies the Id used to fetch the class
            // definition.
            classDesc = MC.getCachedCD(classDesc);
            
            // Since we may have batched a fetch of the ObjectStore, we need to
            // retrieve its properties before using it below.
            if (batch != null)
            {
                batch.retrieveBatch();
                BdUtil.checkBatchExceptions(batch);
            }

            // fetch the actual class def, since we can't get the work flows
            // from the cached class description
            filterMap.clear();
            // With an empty proplist, the wildcard type filter brings back every subscription
            // property instead of the listed ones.
            filterMap.setFilterProperty("WorkflowSubscriptionProps", 2);
            if (propList.length > 0)
                filterMap.setFilterProperty(propList, 2);
            else
                filterMap.setFilterType("*", 2);
            ClassDefinition classDef = Factory.ClassDefinition.fetchInstance(os,
                    classDesc.get_Id(), filterMap.getPropertyFilter());
            // A missing class definition is reported as a server object failure rather than
            // returning a zero count.
            if (classDef == null)
                throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials()
                        .getLocale(), 1027);

            // Assigned rather than added because this is the first source in this branch.
            count = xml.addWorkflowSubscriptions(os, classDef, propList, isoRegion);

            // A second pass: refresh the definition for its ClassDescription, fetch the definition
            // with that Id, and add its subscriptions to the count.
            if (allSubs)
            {
                // get the ClassDescription of this class definition
                filterMap.clear();
                filterMap.setFilterProperty("ClassDescriptionProps");
                classDef.refresh(filterMap.getPropertyFilter());
                
                Id classDescId = classDef.get_ClassDescription().get_Id();
                filterMap.clear();
                filterMap.setFilterProperty("WorkflowSubscriptionProps", 2);
                if (propList.length > 0)
                    filterMap.setFilterProperty(propList, 2);
                else
                    filterMap.setFilterType("*", 2);
                classDef = Factory.ClassDefinition.fetchInstance(os, classDescId, filterMap
                        .getPropertyFilter());
                count += xml.addWorkflowSubscriptions(os, classDef, propList, isoRegion);
            }
        }
        else
        {
            filterMap.setFilterProperty("WorkflowSubscriptionProps", 2);
            if (propList.length > 0)
                filterMap.setFilterProperty(propList, 2);
            else
                filterMap.setFilterType("*", 2);

            IndependentObject io = (IndependentObject) eo;
            // Without a pending batch the target is refreshed alone; otherwise it joins the object
            // store fetch and any batch errors are raised here.
            if (batch == null)
            {
                io.refresh(filterMap.getPropertyFilter());
            }
            else
            {
                batch.add(io, filterMap.getPropertyFilter());
                batch.retrieveBatch();
                BdUtil.checkBatchExceptions(batch);
            }
            InstanceWorkflowSubscriptionSet wfs = null;
            VersionSeries docVS = null;
            Id cdId = null;

            // Each type supplies its subscription set and class description Id; a target of any
            // other type leaves both null, so wfs is skipped and count stays zero.
            if (eo instanceof CustomObject)
            {
                CustomObject co = (CustomObject) eo;
                wfs = co.get_WorkflowSubscriptions();
                cdId = co.get_ClassDescription().get_Id();
            }
            else if (eo instanceof Document)
            {
                Document doc = (Document) eo;
                wfs = doc.get_WorkflowSubscriptions();
                cdId = doc.get_ClassDescription().get_Id();
                // Only documents record their version series, and only when all subscriptions are
                // wanted.
                if (allSubs)
                    docVS = doc.get_VersionSeries();
            }
            else if (eo instanceof Folder)
            {
                Folder fldr = (Folder) eo;
                wfs = fldr.get_WorkflowSubscriptions();
                cdId = fldr.get_ClassDescription().get_Id();
            }
            else if (eo instanceof VersionSeries)
            {
                VersionSeries vs = (VersionSeries) eo;
                wfs = vs.get_WorkflowSubscriptions();
                // A version series takes its class description from the current version, which is
                // cast to Document.
                Document curDoc = (Document) vs.get_CurrentVersion();
                cdId = curDoc.get_ClassDescription().get_Id();
            }

            // Assigned, not added, since this is the first source for instance targets.
            if (wfs != null)
                count = xml.addWorkflowSubscriptions(os, wfs, propList, isoRegion);

            if (allSubs)
            {
                if (docVS != null)
                {
                    // Reuses the filter built for the target, so the series returns the same
                    // subscription properties.
                    docVS.refresh(filterMap.getPropertyFilter());
                    wfs = docVS.get_WorkflowSubscriptions();
                    if (wfs != null)
                        count += xml.addWorkflowSubscriptions(os, wfs, propList, isoRegion);
                }

                // we also need to get the class definition work flows, so fetch the cd and add its workflows
                filterMap.clear();
                filterMap.setFilterProperty("WorkflowSubscriptionProps", 2);

                if (propList.length > 0)
                    filterMap.setFilterProperty(propList, 2);
                else
                    filterMap.setFilterType("*", 2);
                // cdId comes from the type branch above; this fetch adds the class-level
                // subscriptions to the instance ones.
                ClassDefinition classDef = Factory.ClassDefinition.fetchInstance(os, cdId,
                        filterMap.getPropertyFilter());
                count += xml.addWorkflowSubscriptions(os, classDef, propList, isoRegion);
            }
        }

        // Written after all subscription entries, so it reflects every source that was added.
        xml.addLong("count", count);
        // The response is the XML text, not a collection of subscription objects.
        mctx.setResponse(xml.getXMLResponse().toString());
    }

}
