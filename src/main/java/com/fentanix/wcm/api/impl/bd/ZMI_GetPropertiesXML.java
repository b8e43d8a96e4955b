/*
 * Answers a get-properties request by loading the request's target object through BdConverter and
 * writing its properties into an XML response. execute reads the target and the "proplist"
 * parameter, converts the target's object store, and builds one property filter in a single
 * XmlFilterMap. When the store still lacks its Id or DisplayName, a RetrievingBatch is started so
 * those values come back in the same retrieval as the target. A switch on the object type then
 * converts the target, adds a type-specific property group to the filter, loads the object and
 * passes it to the matching XmlHelper writer. getPropertyDescription serves property-description
 * targets by scanning class descriptions instead of converting the target.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.AddOn;
import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.Link;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.events.Event;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.MarkingSet;
import com.fentanix.api.security.Realm;
import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.StyleTemplate;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * Implementation of getPropertiesXML: returns the properties of the target
 * object as an XML response.
 */
public class ZMI_GetPropertiesXML extends MethodImplementation
{
    /**
     * Constructor.
     * @param logger log writer
     */
    public ZMI_GetPropertiesXML(Logger logger)
    {
        super(logger);
    }

//------------------------------------------------------------------------------
// Properties

    protected String conversionAuthor()         { return "dev1"; }
    /**
     * Fixed settings reported by this implementation: one trip per call with an empty comment, no
     * trips per result item with a null comment, and no preference, strong or otherwise, for a
     * remote venue.
     */
    protected int tripsPerCall()                { return 1; }
    protected String tripsPerCallComment()      { return ""; }
    protected int tripsPerResultItem()          { return 0; }
    protected String tripsPerResultItemComment() { return null; }
        protected boolean prefersRemoteVenue()  { return false; }
        protected boolean stronglyPrefersRemoteVenue() { return false; }


    /**
     * Runs in three phases: validation plus setup of the object store and optional batch, one
     * type-specific load into the shared filter and XML helper, then writing the count and the
     * response string. Each failure along the way is raised as an ExceptionUtil exception built
     * with the session's locale, and setResponse comes last, so an exception means no response is
     * set by this method.
     */
    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef;
        String[] propList;

        // A request without a target object is rejected as an invalid parameter before any
        // conversion or filter work starts.
        objRef = mctx.getTargetObject();
        if (objRef == null)
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        // The value is cast to String[] and its length is read directly below, so the parameter is
        // expected to be an array; an empty array means no names were requested and selects the
        // type-based filter.
        propList = (String[])
                mctx.rctx.getNamedParameter("proplist");

        // Get prereq objects from daphne that we'll need to calculate the
        // response.
        EngineObject eo;
        // Starts from the target's own reported type; the style-template check below may replace
        // it before the switch.
        int objType = objRef.getObjectType();
        ObjectStore os = null;
            // The target's object store is cast to BaseObjectImpl so that its local id can be
            // compared below.
            BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
            // The store is converted only when its local id differs from this fixed id string;
            // otherwise os stays null, which the object-store case below reports as a failed
            // fetch.
            if (!"{00000000-0000-0000-0000-000000000000}".equals(boiOS.getIdLocally()))
            {
                // The store is converted with PROPS_CONVENIENT rather than PROPS_NONE, and a null
                // result counts as an invalid parameter, not as a server failure like the per-type
                // lookups.
                os = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS,
                        BdConverter.PROPS_CONVENIENT);
                if (os == null)
                {
                    throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
                }
            }

        // The helper accumulates the whole reply: each case adds its object, and the count and
        // response are written once after the switch.
        XmlHelper xml = new XmlHelper(mctx);
        // One filter map serves the whole request; after the store's entry is cleared, everything
        // set on it is merged into the single filter used to load the target.
        XmlFilterMap filterMap = new XmlFilterMap();
        // Stays null unless the store needs its Id or DisplayName; each case below checks it to
        // choose between a plain refresh and a batched retrieval.
        RetrievingBatch batch = null;
        // Fetch the object store's id and name in the same batch as the target
        // object if they are not present yet.
        if ((os != null) && (!os.getProperties().isPropertyPresent("Id") ||
                !os.getProperties().isPropertyPresent("DisplayName")))
        {
           // The batch is built on the context's domain and receives the store first, filtered to
           // the ObjectStoreProps group, so a later retrieveBatch call loads store and target
           // together.
           batch = RetrievingBatch.createRetrievingBatchInstance(mctx.getDomain());
           filterMap.setFilterProperty("ObjectStoreProps");
           batch.add(os, filterMap.getPropertyFilter());
           // Clearing here keeps ObjectStoreProps out of the target's filter; without it the
           // target request would carry the store group as well.
           filterMap.clear();
        }

        // Filter on the requested properties, or on all singleton and list
        // properties if none were requested.
        if (propList.length > 0)
        {
            // Requested names become explicit filter entries; for example a proplist of Title and
            // Id adds just those two, and the switch adds a type group on top.
            filterMap.setFilterProperty(propList);

            // The same list is passed to deprecatedPropertiesParameterHack, and its result is
            // stored in the helper's depProps field before any object is written.
            xml.depProps = filterMap.deprecatedPropertiesParameterHack(propList);
        }
        else
        {
            // With nothing requested, the filter is set by property type instead, covering
            // singleton and list properties, each with the same second argument of 1.
            filterMap.setFilterType(FilteredPropertyType.ANY_SINGLETON.
                    getStringValue(), 1);
            filterMap.setFilterType(FilteredPropertyType.ANY_LIST.
                    getStringValue(), 1);
        }
        // Style templates are handled as their own object type
        if (mctx.rctx.getTargetBaseObject() instanceof StyleTemplate)
        {
            // The runtime class takes priority over the reported type: any StyleTemplate is routed
            // to the style-template case whatever getObjectType returned.
            objType = BaseObject.TYPE_STYLE_TEMPLATE;
        }

        // Most cases follow one pattern: convert with PROPS_NONE, throw getServerObjectFailed with
        // a case-specific code when conversion yields null, add a named property group, load, then
        // write. When a batch exists the target joins it, one retrieveBatch loads store and
        // target, and BdUtil.checkBatchExceptions raises failures; otherwise refresh loads the
        // target alone.
        switch (objType)
        {
            case BaseObject.TYPE_DOCUMENT:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                Document doc = (Document)eo;
                if (doc == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            1);
                }
                // DocumentProps is added to the requested or type-based entries, so documents
                // carry that group whatever proplist held.
                filterMap.setFilterProperty("DocumentProps", 0);
                if (batch == null)
                {
                    // Without a batch the store already has Id and DisplayName, so refreshing the
                    // document alone is enough.
                    doc.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    // The document is added after the store and a single retrieval fills both;
                    // checkBatchExceptions follows so that a failed item surfaces as an exception
                    // before any XML is written.
                    batch.add(doc, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addDocument(os, doc, propList, null);
                break;

            // Folders use the same flow with the FolderProps group and failure code 2.
            case BaseObject.TYPE_FOLDER:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                Folder fldr = (Folder)eo;
                if (fldr == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            2);
                }
                filterMap.setFilterProperty("FolderProps", 0);
                if (batch == null)
                {
                    fldr.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(fldr, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addFolder(os, fldr, propList);
                break;

            // Annotations load the generic PropertiesProps group rather than a type-named one, and
            // fail with code 3.
            case BaseObject.TYPE_ANNOTATION:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                Annotation anno = (Annotation)eo;
                if (anno == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            3);
                }
                /*
                 * Class-specific props should be in the native type instance.
                 */
                filterMap.setFilterProperty("PropertiesProps", 0);
                if (batch == null)
                {
                    anno.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(anno, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addAnnotation(os, anno, propList);
                break;

            // This case reuses os from setup instead of converting the target, so a target whose
            // store id matched the fixed id reaches the failure below. Its own refresh with
            // ObjectStoreProps loads the store, and any batch built above is not retrieved here.
            case BaseObject.TYPE_OBJECT_STORE:
                if (os == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            4);
                }
                filterMap.setFilterProperty("ObjectStoreProps", 0);
                os.refresh(filterMap.getPropertyFilter());
                xml.addObjectStore(os, propList, null);
                break;

            // Publish requests are loaded as CustomObject with the publishRequestProps group; this
            // case and the style-template case use negative failure codes.
            case BaseObject.TYPE_PUBLISH_REQUEST:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                CustomObject pubreq = (CustomObject)eo;
                if (pubreq == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            -102);
                }
                filterMap.setFilterProperty("publishRequestProps", 0);
                if (batch == null)
                {
                    pubreq.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(pubreq, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addPublishRequest(os, pubreq, propList, null);
                break;

            // Reached for objects reporting this type and for any StyleTemplate rerouted above;
            // the object is loaded as a CustomObject with StyleTemplateProps.
            case BaseObject.TYPE_STYLE_TEMPLATE:
                // exec goes here if target object is a style template
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                CustomObject template = (CustomObject)eo;
                if (template == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            -103);
                }
                filterMap.setFilterProperty("StyleTemplateProps", 0);
                if (batch == null)
                {
                    template.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(template, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addStyleTemplate(os, template, propList, null);
                break;

            // Plain custom objects use PropertiesProps and failure code 15, and their writer takes
            // no trailing argument.
            case BaseObject.TYPE_CUSTOMOBJECT:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                CustomObject co = (CustomObject)eo;
                if (co == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            15);
                }
                /*
                 * Class-specific props should be in the native type instance.
                 */
                filterMap.setFilterProperty("PropertiesProps", 0);
                if (batch == null)
                {
                    co.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(co, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addCustomObject(os, co, propList);
                break;

            // Both relationship types share one branch and are loaded as a
            // ReferentialContainmentRelationship with PropertiesProps.
            case BaseObject.TYPE_DYNAMICREFERENTIALCONTAINMENTRELATIONSHIP:
            case BaseObject.TYPE_REFERENTIALCONTAINMENTRELATIONSHIP:
                 eo = BdConverter.buzz2daphne(mctx, objRef, 
                         BdConverter.PROPS_NONE);
                 ReferentialContainmentRelationship rcr
                     = (ReferentialContainmentRelationship)eo;
                 if (rcr == null)
                 {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                    		1124);
                 }
                 filterMap.setFilterProperty("PropertiesProps", 0);
                 if (batch == null)
                 {
                     rcr.refresh(filterMap.getPropertyFilter());
                 }
                 else
                 {
                     batch.add(rcr, filterMap.getPropertyFilter());
                     batch.retrieveBatch();
                     BdUtil.checkBatchExceptions(batch);
                 }
                 xml.addRCR(os, rcr, propList);
                 break;

            // Add-ons skip the batch: four named properties are set with flag 1 and refreshed
            // directly, so a pending store batch is not retrieved here, and the writer receives
            // neither the store nor proplist.
            case BaseObject.TYPE_FEATUREADDON:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                AddOn addOn = (AddOn)eo;
                if (addOn == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            1202);
                }
                filterMap.setFilterProperty("Id", 1);
                filterMap.setFilterProperty("DisplayName", 1);
                filterMap.setFilterProperty("AddOnType", 1);
                filterMap.setFilterProperty("ScriptType", 1);
                addOn.refresh(filterMap.getPropertyFilter());
                xml.addAddOn(addOn);
                break;

            // Users, and groups below, also skip the batch and are written without the store,
            // using the UserProps or GroupProps group with flag 1.
            case BaseObject.TYPE_USER:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                User user = (User)eo;
                if (user == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            2000);
                }
                filterMap.setFilterProperty("UserProps", 1);
                user.refresh(filterMap.getPropertyFilter());
                xml.addUser(user, propList);
                break;

            case BaseObject.TYPE_GROUP:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                Group group = (Group)eo;
                if (group == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            2001);
                }
                filterMap.setFilterProperty("GroupProps", 1);
                group.refresh(filterMap.getPropertyFilter());
                xml.addGroup(group, propList);
                break;

            // The domain comes from the request context rather than from converting the target;
            // only Name is added to the filter before it is refreshed.
            case BaseObject.TYPE_DOMAIN:
                Domain dom = mctx.getDomain();
                if (dom == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            2005);
                }
                filterMap.setFilterProperty("Name", 1);
                dom.refresh(filterMap.getPropertyFilter());
                xml.addDomain(dom, propList);
                break;

            // Realms are converted, given Name with flag 1 and refreshed directly, like the
            // domain.
            case BaseObject.TYPE_REALM:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                Realm realm = (Realm)eo;
                if (realm == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            2006);
                }
                filterMap.setFilterProperty("Name", 1);
                realm.refresh(filterMap.getPropertyFilter());
                xml.addRealm(realm, propList);
                break;

            // Version series use VersionSeriesProps and may join the batch like documents.
            case BaseObject.TYPE_VERSIONSERIES:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                VersionSeries vs = (VersionSeries) eo;
                if (vs == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            1140);
                }
                filterMap.setFilterProperty("VersionSeriesProps", 0);
                if (batch == null)
                {
                    vs.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(vs, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addVersionSeries(os, vs, propList);
                break;

            // Choice lists load PropertiesProps and are written by addChoiceListObj with the
            // store.
            case BaseObject.TYPE_CHOICELIST:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                ChoiceList cl = (ChoiceList)eo;
                if (cl == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            1026);
                }
                /*
                 * Class-specific props should be in the native type instance.
                 */
                filterMap.setFilterProperty("PropertiesProps", 0);
                if (batch == null)
                {
                    cl.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(cl, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addChoiceListObj(os, cl, propList);
                break;

            // Links follow the generic PropertiesProps path with failure code 1156.
            case BaseObject.TYPE_LINK:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                Link link = (Link)eo;
                if (link == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            1156);
                }
                /*
                 * Class-specific props should be in the native type instance.
                 */
                filterMap.setFilterProperty("PropertiesProps", 0);
                if (batch == null)
                {
                    link.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(link, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addLink(os, link, propList);
                break;

            // Events follow the generic PropertiesProps path with failure code 1180.
            case BaseObject.TYPE_EVENT:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                Event event = (Event)eo;
                if (event == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            1180);
                }
                /*
                 * Class-specific props should be in the native type instance.
                 */
                filterMap.setFilterProperty("PropertiesProps", 0);
                if (batch == null)
                {
                    event.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(event, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addEvent(os, event, propList);
                break;

            // Event actions follow the generic PropertiesProps path with failure code 1143.
            case BaseObject.TYPE_EVENTACTION:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                EventAction ea = (EventAction)eo;
                if (ea == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            1143);
                }
                filterMap.setFilterProperty("PropertiesProps", 0);
                if (batch == null)
                {
                    ea.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(ea, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addEventAction(os, ea, propList);
                break;

            // Three subscription types share one conversion; the subscription's type id then
            // chooses the property groups and the writer.
            case BaseObject.TYPE_WORKFLOWSUBSCRIPTION:
            case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION:
            case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                Subscription sub = (Subscription)eo;
                if (sub == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            1144);
                }
                // The type id is compared, ignoring case, against two pairs of fixed ids: the
                // first pair writes a plain subscription, the second a workflow subscription, and
                // an id in neither pair adds nothing before the break.
                String id = BdUtil.getSubscriptionType(sub);
                if (id.equalsIgnoreCase("{8A782BAB-E5EE-4914-94C7-B4481A54E385}") 
                    || id.equalsIgnoreCase("{B504B8D1-BD9D-44BD-BF53-D6221EFF203C}"))
                {
                    /*
                     * Class-specific props should be in the native type instance.
                     */
                    filterMap.setFilterProperty("SubscriptionProps", 0);
                    filterMap.setFilterProperty("SubscriptionTargetProps", 0);
                    // In this branch the requested names are added again on top of the
                    // subscription and target groups before loading.
                    filterMap.setFilterProperty(propList);
                    if (batch == null)
                    {
                        sub.refresh(filterMap.getPropertyFilter());
                    }
                    else
                    {
                        batch.add(sub, filterMap.getPropertyFilter());
                        batch.retrieveBatch();
                        BdUtil.checkBatchExceptions(batch);
                    }
                    xml.addSubscription(os, sub, propList);
                }
                else if (id.equalsIgnoreCase("{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}") || 
                         id.equalsIgnoreCase("{C4984168-0059-4FDD-9826-979D44C7E3D2}"))
                {
                    /*
                     * Class-specific props should be in the native type instance.
                     */
                    filterMap.setFilterProperty("WorkflowSubscriptionProps2", 0);
                    // The workflow branch differs only in using WorkflowSubscriptionProps2
                    // alongside SubscriptionTargetProps, and in its writer.
                    filterMap.setFilterProperty("SubscriptionTargetProps", 0);
                    filterMap.setFilterProperty(propList);
                    if (batch == null)
                    {
                        sub.refresh(filterMap.getPropertyFilter());
                    }
                    else
                    {
                        batch.add(sub, filterMap.getPropertyFilter());
                        batch.retrieveBatch();
                        BdUtil.checkBatchExceptions(batch);
                    }
                    xml.addWorkflowSubscription(os, sub, propList);
                }
                break;
    
            // Security policies use their own SecurityPolicyProps group and failure code 1170.
            case BaseObject.TYPE_SECURITY_POLICY:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                        BdConverter.PROPS_NONE);
                SecurityPolicy sp = (SecurityPolicy)eo;
                if (sp == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                           1170);
                }
                /*
                 * Class-specific props should be in the native type instance.
                 */
                filterMap.setFilterProperty("SecurityPolicyProps", 0);
                if (batch == null)
                {
                    sp.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(sp, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addSecurityPolicy(os, sp, propList);
                break;

            // Marking sets also request DisplayName with flag 1, and their failure passes the
            // label "MarkingSet" rather than a number.
            case BaseObject.TYPE_MARKINGSET:
                eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
                MarkingSet ms = (MarkingSet)eo;
                if (ms == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            "MarkingSet");
                }
                filterMap.setFilterProperty("PropertiesProps", 0);
                filterMap.setFilterProperty("DisplayName", 1);
                if (batch == null)
                {
                    ms.refresh(filterMap.getPropertyFilter());
                }
                else
                {
                    batch.add(ms, filterMap.getPropertyFilter());
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addMarkingSet(os, ms, propList);
                break;

            // Property descriptions are not converted but found by scanning class descriptions of
            // os. A batch, if present, is retrieved only for the store's Id and DisplayName, and a
            // null result from the lookup is passed to the writer as it is.
            case BaseObject.TYPE_PROPERTYDESCRIPTION:
                PropertyDescription pd = getPropertyDescription(objRef, os);
                if (batch != null)
                {
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }
                xml.addPropertyDescriptionObject(os, pd, propList);
                break;

            // Class descriptions are converted, then swapped for the cached copy; a batch, if
            // present, is retrieved only for the store.
            case BaseObject.TYPE_CLASSDESCRIPTION:
                eo = BdConverter.buzz2daphne(mctx, objRef, 
                    BdConverter.PROPS_NONE);
                ClassDescription cd = (ClassDescription)eo;
                if (cd == null)
                {
                    throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(),
                            25);
                }
                // Replace the CD with its cached version.
                cd = MC.getCachedCD(cd);
                if (batch != null)
                {
                    batch.retrieveBatch();
                    BdUtil.checkBatchExceptions(batch);
                }

                // The class description is wrapped in an objectstore element carrying the store's
                // id and display name, which is why the batch above must fill those in first.
                xml.startCollection("objectstore");
                xml.addString("id", os.get_Id().toString());
                xml.addString("name", os.get_DisplayName());
                xml.addClassDescription(cd, propList);
                xml.endCollection("objectstore");

                break;

            // Unlisted types add no object element; the count and response are still written.
            default:
                break;
        }
        // Written as 1 for every type, since a call writes at most one target object.
        xml.addLong("count", 1L);

        // The response is set only after the switch completes, so an exception in any case leaves
        // it unset by this method.
        mctx.setResponse(xml.getXMLResponse().toString());
    }


    /**
     * Get the property description
     * @param objRef - The object pointer of this property description object
     * @param os - The object store to search in
     * @return property description of the object reference, or null if not found
     */
    private PropertyDescription getPropertyDescription(BaseObjectImpl objRef, ObjectStore os)
    {
        // Looks up a property description across every class description in the store or within
        // one parent class, matching by Id when the target's local id parses as an Id and by
        // symbolic name otherwise; the first match is returned, and null when nothing matches.
        PropertyDescription pd = null;
        // Holds either an Id string or a symbolic name; Id.isId decides which comparison the loops
        // use.
        String propDescId = objRef.getIdLocally();
        String parentClass = objRef.getParentClassId();
        if (parentClass == null)
        {
            // A missing parent class falls back to the same marker a caller's object can carry,
            // which selects the search over all class descriptions.
            parentClass = "##ANYCLASSID##";
        }

        // Look for the property in all ClassDescription objects in the Object
        // Store
        if (parentClass.equalsIgnoreCase("##ANYCLASSID##"))
        {
            // Search over all CDs
            // Get class-specific properties
            Iterator cdIter;
            // Called on the store before its class descriptions are read.
            MC.osGetCDs(os);
            cdIter = os.get_ClassDescriptions().iterator();
            // Classes are searched in collection order and property descriptions in each class's
            // own order, so when two classes share a matching description the first one met is
            // returned.
            while (cdIter.hasNext())
            {
                ClassDescription cd = (ClassDescription) cdIter.next();

                Iterator pdIter;                                   
                pdIter = cd.get_PropertyDescriptions().iterator(); 
                while (pdIter.hasNext())
                {
                    pd = (PropertyDescription)pdIter.next();
                    // Compare the object local ID and the propertyDescription obj ID
                    if (Id.isId(propDescId))
                    {
                        // Example: a local id in Id form is compared, ignoring case, to each
                        // description's Id string, so upper-case and lower-case spellings of the
                        // same Id match.
                        Id id = pd.get_Id();
                        if (propDescId.equalsIgnoreCase(id.toString()))
                        {
                            return pd;
                        }
                    }
                    // Compare the object local symbolic name and the propertyDescription obj Symbolic Name
                    else
                    {
                        // Example: a local id of Title matches a description whose symbolic name
                        // is title, since the comparison ignores case.
                        String symbolicName=pd.get_SymbolicName();
                        if (propDescId.equalsIgnoreCase(symbolicName))
                        {
                            return pd;
                        }
                    }
                }
            }
        }
        else
        {
            // With a specific parent, only that class's cached description is searched, using the
            // same two comparisons.
            ClassDescription cd = 
                    MC.getCachedCD(os, parentClass);
            Iterator pdIter;
            // Get class-specific properties
            pdIter = cd.get_PropertyDescriptions().iterator(); 
            while (pdIter.hasNext())
            {
                pd = (PropertyDescription)pdIter.next();
                // Compare the object local ID and the propertyDescription obj ID
                if (Id.isId(propDescId))
                {
                    Id id = pd.get_Id();
                    if (propDescId.equalsIgnoreCase(id.toString()))
                    {
                        return pd;
                    }
                }
                // Compare the object local symbolic name and the propertyDescription obj Symbolic Name
                else
                {
                    String symbolicName=pd.get_SymbolicName();
                    if (propDescId.equalsIgnoreCase(symbolicName))
                    {
                        return pd;
                    }
                }
            }
        }
        // Reached when no description matched; pd may still hold the last one examined, so the
        // explicit null is what signals not found.
        return null;
    }

}
