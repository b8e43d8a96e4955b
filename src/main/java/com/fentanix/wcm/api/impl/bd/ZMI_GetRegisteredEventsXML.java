/*
 * Builds an XML description of one class description and its audit definitions, nested inside its
 * object store. execute converts the target to a ClassDescription and its object store through
 * BdConverter.buzz2daphne, rejecting either if conversion fails. It then fetches the matching
 * ClassDefinition by the class description's Id. After refreshing the store for Id and
 * DisplayName, it writes an objectstore collection holding a classdesc collection. Audit
 * definitions are added only for subscribable class definitions, and the count is always 1.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.SubscribableClassDefinition;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;

public class ZMI_GetRegisteredEventsXML extends MethodImplementation
{

   /*******************************************************************************************/
    public ZMI_GetRegisteredEventsXML(Logger logger)
    {
        super(logger);
    }

    /*******************************************************************************************/
    protected String conversionAuthor()
    {
        return "dev_b";
    }

    /*******************************************************************************************/
    protected int tripsPerCall()
    {
        return 3;
    }

    /*******************************************************************************************/
    protected String tripsPerCallComment()
    {
        return "Minimum of three trips per call - one more for each super classdefinition";
    }

    /*******************************************************************************************/
    protected int tripsPerResultItem()
    {
        return 1;
    }

    /*******************************************************************************************/
    protected String tripsPerResultItemComment()
    {
        return "";
    }

    /*******************************************************************************************/
    protected boolean prefersRemoteVenue()
    {
        return false;
    }

    /*******************************************************************************************/
    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }

    /*******************************************************************************************/
    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        // get the ClassDescription object from Daphne
        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

        // get the parent ObjectStore object from Daphne.
        ObjectStore os = null;
        Object objOS = objRef.getObjectStore();
        // Only an ObjectStoreImpl is converted; any other store leaves os null, and the call fails
        // as an invalid parameter.
        if (objOS instanceof ObjectStoreImpl)
        {
            BaseObjectImpl boiOS = (BaseObjectImpl) objOS;
            os = (ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
        }
        if (os == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        // prepare the ClassDescription
        ClassDescription cd = null;
        if (eo instanceof ClassDescription)
           cd = (ClassDescription) eo;
        else throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        XmlHelper xml = new XmlHelper(mctx);

        // now get the ClassDefinition object for this ClassDescription object,
        // always fetching the audit definition properties.
        XmlFilterMap filterMap = new XmlFilterMap();
        Properties props = cd.getProperties();
        // The class description is refreshed only when Id or Name is missing, since both are
        // needed for the ClassDefinition lookup and the XML output.
        if (!(props.isPropertyPresent("Id") && props.isPropertyPresent("Name")))
        {
            filterMap.setFilterProperty("Id",1);
            filterMap.setFilterProperty("Name",1);
            cd.refresh(filterMap.getPropertyFilter());
        }
        // The map is cleared between uses so properties from the previous filter do not carry into
        // the next one. The ClassDefinition is looked up by the class description's Id with the
        // AuditDefinitionProps set at level 0.
        filterMap.clear();
        filterMap.setFilterProperty("AuditDefinitionProps",0);
        ClassDefinition classDef = (ClassDefinition) os.fetchObject("ClassDefinition",cd.get_Id().toString(),filterMap.getPropertyFilter());

        // refresh the parent ObjectStore
        // we need the Id and DisplayName
        filterMap.clear();
        // Unlike the class description, the store is refreshed on every call, not only when Id or
        // DisplayName is missing.
        filterMap.setFilterProperty("Id",1);
        filterMap.setFilterProperty("DisplayName",1);
        os.refresh(filterMap.getPropertyFilter());

        // The indentation mirrors the XML nesting: classdesc sits inside objectstore, and each
        // startCollection needs its matching endCollection in reverse order.
        xml.startCollection("objectstore");
            xml.addString("id", os.get_Id().toString());
            xml.addString("name", os.get_DisplayName());
            xml.startCollection("classdesc");
                xml.addString("id", cd.get_Id().toString());
                xml.addString("name", cd.get_Name());

                // if the ClassDefinition is subscribable, then add its audit definitions
                if (classDef instanceof SubscribableClassDefinition)
                    xml.addAuditDefinitions(classDef);
            xml.endCollection("classdesc");
        xml.endCollection("objectstore");

        // The count is fixed at 1 because the response describes exactly one class description.
        xml.addLong("count", 1);
        mctx.setResponse(xml.getXMLResponse().toString());
    }
}
