/*
 * Answers a get-properties request for the target object. It fetches the target's properties as
 * "daphne" objects and converts each one to a "buzz" property for the response. execute picks one
 * of three paths by the target's object type. Property descriptions are found by scanning class
 * descriptions. A class description asked only for "Id" has its class Id looked up directly. Any
 * other object is refreshed with a property filter built from the optional "proplist" parameter.
 * Results then pass through BdUtil.skipProperty, unevaluated properties are dropped, and the rest
 * are converted and set as the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

/**
 * One instance serves a call through execute, which reads the target and parameters from the
 * MiContext and writes the result back to it; the overrides below only return fixed values.
 */
public class ZMI_GetProperties extends MethodImplementation {

    /*
     * (non-Javadoc)
     * 
     * @see MethodImplementation#MethodImplementation(Logger log)
     */
    public ZMI_GetProperties(Logger log) {
        super(log);
    }

    protected String conversionAuthor() {
        return "jl";
    }

    /**
     * Reports one trip for the whole call and none per returned property, matching the single
     * refresh or lookup that execute makes.
     */
    protected int tripsPerCall() {
        return 1;
    }

    protected String tripsPerCallComment() {
        return "";
    }

    protected int tripsPerResultItem() {
        return 0;
    }

    protected String tripsPerResultItemComment() {
        return null;
    }

    protected boolean prefersRemoteVenue() {
        return false;
    }

    protected boolean stronglyPrefersRemoteVenue() {
        return false;
    }

    /**
     * Finds the property description within the target's parent class. It converts the buzz object
     * store to a daphne one, takes the cached class description for the parent class Id, and
     * returns the first property description whose Id string equals the target's local Id. Returns
     * null when none matches.
     */
    private PropertyDescription getPropertyDescription(MiContext mctx, BaseObjectImpl objRef) {
        ObjectStore daphneOS = 
            (ObjectStore) BdConverter.buzz2daphne(mctx, (BaseObjectImpl) objRef.getObjectStore(),
                BdConverter.PROPS_NONE);
        String sClassId = objRef.getParentClassId();
        ClassDescription cd = MC.getCachedCD(daphneOS, sClassId);

        PropertyDescriptionList propDescs = cd.get_PropertyDescriptions();

        String strPropId = objRef.getIdLocally();
        Iterator it = propDescs.iterator();
        while (it.hasNext()) {
            PropertyDescription pdesc = (PropertyDescription) it.next();
            Id pdescId = pdesc.get_Id();
            // The comparison ignores case, so the Id's string form and the local Id need not share
            // letter case.
            if (strPropId.equalsIgnoreCase(pdescId.toString())) {
                return pdesc;
            }
        }
        return null;
    }

    /**
     * Used when the parent class is the any-class marker. It scans every class description in the
     * store and returns the first property description that matches, so a property found in
     * several classes comes from whichever class the set yields first. Returns null when nothing
     * matches.
     */
    private PropertyDescription getPropertyDescriptionForAnyClass(MiContext mctx,
        BaseObjectImpl objRef)        
    {
        ObjectStore daphneOS = 
            (ObjectStore) BdConverter.buzz2daphne(mctx, (BaseObjectImpl) objRef.getObjectStore(),
                BdConverter.PROPS_NONE);
        String strPropId = objRef.getIdLocally();
        // Decides the match key: a local Id that parses as an Id is compared with each
        // description's Id, and anything else, such as "DocumentTitle", is compared with the
        // symbolic name.
        boolean bIsId = Id.isId(strPropId);

        // Search through all classes
        ClassDescriptionSet classDescs = MC.osGetCDs(daphneOS);
        Iterator itcdesc = classDescs.iterator();
	while (itcdesc.hasNext()) {
	    ClassDescription cd = (ClassDescription) itcdesc.next();
            PropertyDescriptionList propdescs = cd.get_PropertyDescriptions();
            Iterator itprop = propdescs.iterator();
            while (itprop.hasNext()) {
                PropertyDescription prop = (PropertyDescription) itprop.next();
                if (bIsId) {
                    Id idProp = prop.get_Id();
                    if (strPropId.equalsIgnoreCase(idProp.toString())) {
                        return prop;
                    }
                } else {
                    if (strPropId.equalsIgnoreCase(prop.get_SymbolicName())) {
                        return prop;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the matching property description's own properties, or null when no description was
     * found; execute then responds with an empty property set.
     */
    private Properties getPropertyDescriptionProps(MiContext mctx, BaseObjectImpl objRef) {
        String strAnyClassId = "##ANYCLASSID##"; 
        PropertyDescription dapPropDesc = null;
        if (objRef.getParentClassId().equals(strAnyClassId)) {
            dapPropDesc = getPropertyDescriptionForAnyClass(mctx, objRef);
        } else {
            dapPropDesc = getPropertyDescription(mctx, objRef);
        }

        Properties daphneProps = null;
        if (dapPropDesc != null) {
            daphneProps = dapPropDesc.getProperties();
        }
        return daphneProps;
    }

    /**
     * Gets the daphne object behind the target, refreshes it with a filter shaped by the requested
     * names, and returns its property cache.
     */
    private Properties getIndependentObjectProps(MiContext mctx, BaseObjectImpl objRef,
        String[] sPropNames) 
    {
        IndependentObject indObj = null;

        // Object stores (type 4) and the domain (type 2005) are fetched directly.
        if (objRef.getObjectType() == BaseObject.TYPE_OBJECT_STORE) {
            String localId = objRef.getIdLocally();
            // The local Id of an object store may be an Id string or a name, so the matching
            // getInstance overload is chosen.
            if (Id.isId(localId)) {
                Id localDaphneId = new Id(localId);
                indObj = Factory.ObjectStore.getInstance(mctx.getDomain(), localDaphneId);
            } else {
                indObj = Factory.ObjectStore.getInstance(mctx.getDomain(), localId);
            }
        } else if (objRef.getObjectType() == BaseObject.TYPE_DOMAIN) {
            indObj = mctx.getDomain();
        } else {
            indObj = (IndependentObject) BdConverter.buzz2daphne(mctx, objRef,
                BdConverter.PROPS_NONE);
        }

        // This filter is built up below and then passed to refresh, and also to fetchProperty in
        // the ReleasedVersion fallback.
        PropertyFilter oPF = new PropertyFilter();

        // Without a property list, fetch list properties and all singleton types;
        // otherwise fetch the named properties plus the extra levels that the
        // special properties need.
        if (sPropNames == null || sPropNames.length == 0) {
            // Per the code's own comments, the first argument is the recursion level: list
            // properties go one level, object singletons two levels, and scalar singletons stay at
            // the object itself.
            oPF.addIncludeType(1, null, null, FilteredPropertyType.ANY_LIST, null);
            oPF.addIncludeType(0, null, null, FilteredPropertyType.SINGLETON_BOOLEAN, null);
            oPF.addIncludeType(0, null, null, FilteredPropertyType.SINGLETON_DATE, null);
            oPF.addIncludeType(0, null, null, FilteredPropertyType.SINGLETON_DOUBLE, null);
            oPF.addIncludeType(0, null, null, FilteredPropertyType.SINGLETON_GUID, null);
            oPF.addIncludeType(0, null, null, FilteredPropertyType.SINGLETON_LONG, null);
            oPF.addIncludeType(2, null, null, FilteredPropertyType.SINGLETON_OBJECT, null);
            oPF.addIncludeType(0, null, null, FilteredPropertyType.SINGLETON_STRING, null);

            // Go two levels deep with Marking.
            oPF.addIncludeProperty(2, null, null,
                "MarkingValue Id", // List of properties to include
                null);
        } else { // Set specific property filters
            // recLevel is set again on every pass. The VersionSeries test checks the whole array,
            // so it applies only to a single name: {"VersionSeries"} on a document gives level 0,
            // but {"VersionSeries", "Name"} gives level 1 for both.
            int recLevel = 1;
            for (int iInd = 0; iInd < sPropNames.length; iInd++) {
                if (sPropNames.length == 1 && sPropNames[0].equalsIgnoreCase("VersionSeries")
                    && objRef.getObjectType() == BaseObject.TYPE_DOCUMENT)
                {
                    // We don't want all properties for document version series.
                    // If it only asks for VersionSeries, then exclude all the
                    // properties.
                    recLevel = 0;
                } else {
                    // For other objects, use a recursion level of one, so
                    // we can get one level of additional properties
                    recLevel = 1;
                }
                oPF.addIncludeProperty(recLevel, null, null,
                    sPropNames[iInd], // List of properties to include
                    null);

                // Special cases: Markings, SecurityTemplates, PermissionDescriptions, ActiveMarkings
                if (sPropNames[iInd].compareToIgnoreCase("Markings") == 0) {
                    StringBuffer propsToGet = null;
                    // For Custom Object/Id level
                    propsToGet = new StringBuffer();
                    propsToGet.append("ConstraintMask ");
                    propsToGet.append("MarkingValue ");
                    propsToGet.append("MarkingUseGranted");

                    // Level 1 covers the marking objects in the list; the entry at level 2 reaches
                    // the permission objects under each marking.
                    oPF.addIncludeProperty(1, null, null,
                        propsToGet.toString(), // List of properties to include
                        null);

                    // For Permissions object level
                    propsToGet = new StringBuffer();

                    propsToGet.append("Permissions ");
                    propsToGet.append("GranteeName ");
                    propsToGet.append("GranteeType ");
                    propsToGet.append("PermissionSource ");
                    propsToGet.append("AccessMask ");
                    propsToGet.append("AccessType ");
                    propsToGet.append("InheritableDepth");
                    oPF.addIncludeProperty(2, null, null,
                        propsToGet.toString(), // List of properties to include
                        null);
                } else if (sPropNames[iInd].compareToIgnoreCase("SecurityTemplates") == 0) {
                    // For Custom Object/Id level
                    oPF.addIncludeProperty(1, null, null,
                        "ApplyStateID IsEnabled", // List of properties to include
                        null);

                    // For Permissions object level
                    StringBuffer propsToGet = new StringBuffer();
                    propsToGet.append("DisplayName ");
                    propsToGet.append("TemplatePermissions ");
                    propsToGet.append("GranteeName ");
                    propsToGet.append("GranteeType ");
                    propsToGet.append("PermissionSource ");
                    propsToGet.append("AccessMask ");
                    propsToGet.append("AccessType ");
                    propsToGet.append("InheritableDepth ");
                    propsToGet.append("ClassDescription ");
                    propsToGet.append("TemplatePermissionDescriptions ");
                    propsToGet.append("AccessMask ");
                    propsToGet.append("DescriptiveText ");
                    propsToGet.append("PermissionType");
                    oPF.addIncludeProperty(2, null, null,
                        propsToGet.toString(), // List of properties to include
                        null);

                    // Level 3 adds "Id" to the objects reached under the template permission
                    // descriptions.
                    oPF.addIncludeProperty(3, null, null,
                        "Id", // List of properties to include
                        null);
                } else if (sPropNames[iInd].compareToIgnoreCase("PermissionDescriptions") == 0) {
                    // For Permissions object level
                    StringBuffer propsToGet = new StringBuffer();
                    propsToGet.append("DisplayName ");
                    propsToGet.append("AccessMask ");
                    propsToGet.append("DescriptiveText ");
                    propsToGet.append("PermissionType");
                    oPF.addIncludeProperty(1, null, null,
                        propsToGet.toString(), // List of properties to include
                        null);
                } else if (sPropNames[iInd].compareToIgnoreCase("ActiveMarkings") == 0) {
                    // Custom Object/Id
                    oPF.addIncludeProperty(2, null, Boolean.TRUE,
                        "Marking PropertyDisplayName", // List of properties to include
                        null);

                    // Marking
                    StringBuffer propsToGet = new StringBuffer();
                    propsToGet.append("Id ");
                    propsToGet.append("MarkingValue ");
                    propsToGet.append("MarkingUseGranted ");
                    propsToGet.append("ConstraintMask ");
                    propsToGet.append("Permissions");
                    oPF.addIncludeProperty(3, null, Boolean.TRUE,
                        propsToGet.toString(), // List of properties to include
                        null);

                    // Permissions
                    propsToGet = new StringBuffer();
                    propsToGet.append("GranteeName ");
                    propsToGet.append("GranteeType ");
                    propsToGet.append("InheritableDepth ");
                    propsToGet.append("PermissionSource ");
                    propsToGet.append("AccessMask ");
                    propsToGet.append("AccessType");
                    oPF.addIncludeProperty(4, null, Boolean.TRUE,
                        propsToGet.toString(), // List of properties to include
                        null);
                }
            }

            // Added once after the loop for any non-empty list, so objects reached up to two
            // levels down include their Id.
            oPF.addIncludeProperty(2, null, null,
                "Id", // List of properties to include
                null);

            // For subscriptions, eventclass is needed.
            if (indObj instanceof Subscription) {
                oPF.addIncludeProperty(2, null, null,
                    "EventClass", // List of properties to include
                    null);
            }
        }

        // The fallback applies only when the object is a VersionSeries and "ReleasedVersion" is
        // the only name requested; every other case takes a plain refresh.
        if (indObj instanceof VersionSeries && sPropNames != null && sPropNames.length == 1 && sPropNames[0].equalsIgnoreCase("ReleasedVersion")) 
        {
            // If the refresh reports a missing object, fetch the released version
            // property on its own and put it into the property cache.
            try {
                indObj.refresh(oPF);
            } catch (EngineRuntimeException ere) {
                // When the refresh reports a missing object, the property is fetched by itself
                // with the same filter and stored in the local cache. Any other exception code is
                // rethrown, and a failure of fetchProperty itself propagates.
                if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
                    Property prop = indObj.fetchProperty("ReleasedVersion", oPF);
                    String name = prop.getPropertyName();
                    EngineObject value = prop.getEngineObjectValue();
                    indObj.getProperties().putValue(name, value);
                } else {
                    throw ere;
                }
            }
        } else {
            indObj.refresh(oPF);
        }
        // Returns the object's cache as filled by the refresh, or by the fallback fetch.
        Properties daphneProps = indObj.getProperties();

        return daphneProps;
    }

    /**
     * Builds the response. The target object is required, and the "proplist" parameter is
     * optional.
     */
    protected void execute(MiContext mctx) {

        // Suppose we will return all daphne properties.
        boolean getAllProps = true;
        // Starts empty; each path below adds to it, and it is set as the response even if nothing
        // is added.
        com.fentanix.wcm.api.Properties buzzProps = ObjectFactory.getProperties();

        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null) {
            // A missing target fails with an invalid-parameter exception localized to the
            // session's locale.
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        Object objArg = mctx.rctx.getNamedParameter("proplist");
        String []sPropNames = null;
        // A proplist that is absent or not a String array leaves sPropNames null and getAllProps
        // true. A non-empty array turns getAllProps off, and skipProperty later uses that flag.
        if (objArg instanceof String []) {
            sPropNames = (String[]) objArg;
            if (sPropNames.length > 0) {
                // An empty list means all properties.
                getAllProps = false;
            }
        }
        Properties daphneProps = null;
        
        int objRefType = objRef.getObjectType();
        // Type 24: property description
        if (objRefType == BaseObject.TYPE_PROPERTYDESCRIPTION) {
            daphneProps = getPropertyDescriptionProps(mctx, objRef);
        }
        
        // Type 25: class description; if only Id is requested, look the class Id up directly.
        else if ((objRefType == BaseObject.TYPE_CLASSDESCRIPTION) && (sPropNames != null)
			&& (sPropNames.length == 1 && "Id".equalsIgnoreCase(sPropNames[0])))
		{
			// This branch runs only for a class description whose single requested name is "Id",
			// ignoring case; all other requests for class descriptions take the general path.
			com.fentanix.wcm.api.ObjectStore buzzOS = objRef.getObjectStore();
			ObjectStore dapOS = (ObjectStore) BdConverter.buzz2daphne(mctx, (BaseObjectImpl) buzzOS,
					BdConverter.PROPS_NONE);
			Id id = null;
			// With no daphne store, the class Id is looked up in the domain. If the store lookup
			// throws any exception, the lookup is retried in the domain.
			if (dapOS == null) {
				Domain dom = mctx.getDomain();
				id = MC.getCdId(dom, objRef.getIdLocally());
			} else {
				try {
					id = MC.getCdId(dapOS, objRef.getIdLocally());
				} catch (Exception e) {
					// Fall back to looking the class up in the domain.
					Domain dom = mctx.getDomain();
					id = MC.getCdId(dom, objRef.getIdLocally());
				}
			}

			// Just return Id
			com.fentanix.wcm.api.Property pid = ObjectFactory.getProperty("Id");
			// Only the Id's string form is returned. daphneProps stays null, so the conversion
			// loop below is skipped.
			pid.setValue(id.toString());
			buzzProps.add(pid);
		} else {
			// Covers every remaining type, including object stores and the domain, which
			// getIndependentObjectProps fetches directly.
			daphneProps = getIndependentObjectProps(mctx, objRef, sPropNames);
		}

		// Loop over the daphne properties, converting the ones
		// that need to be returned.
		if (daphneProps != null) {
			Iterator it = daphneProps.iterator();
			while (it.hasNext()) {
				Property daphneProp = (Property) it.next();
				// Properties rejected by skipProperty are dropped. getAllProps is passed in
				// because its outcome may depend on whether a list was requested.
				if (!BdUtil.skipProperty(daphneProp, getAllProps)) {
					// Unevaluated properties are skipped, since the filter left them unfetched and
					// they have no value to convert.
					if (daphneProp.getState() != PropertyState.UNEVALUATED) {
						// Need a new object for each Buzz property.
						com.fentanix.wcm.api.Property buzzProperty = null;
						buzzProperty = BdConverter.daphne2buzz(mctx, daphneProp);

						// daphne2buzz may return null, and those properties are left out of the
						// response.
						if (buzzProperty != null) {
							buzzProps.add(buzzProperty);
						}
					}
				}
			}
		}

		// Always sets a response, which may be an empty property set.
		mctx.setResponse(buzzProps);
	}
}
