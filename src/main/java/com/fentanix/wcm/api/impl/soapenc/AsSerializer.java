/*
 * Converts the API's remotable objects to and from SOAP-encoded XML for an Apache SOAP mapping
 * registry, acting as both its serializer and its deserializer. marshall picks a writer by the
 * runtime class of the source: permission collections go to a shared CollectionSerializer, while
 * properties, object references and content streams get hand-written child elements. A few bean
 * classes are written by introspection, and anything else goes to the registry's non-Buzz
 * serializer. unmarshall dispatches on the QName's local part, ignoring case, to dedicated readers
 * or to a generic setter-based bean reader, and wraps the result in a Bean. The readers share
 * state through the registry's sctx (the current property parent, the batch item number and an
 * object-reference cache), so nested calls must save and restore it in order.
 */
package com.fentanix.wcm.api.impl.soapenc;

import org.apache.soap.Fault;
import org.apache.soap.encoding.soapenc.CollectionSerializer;
import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.RPCConstants;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.StringUtils;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.impl.AccessPermissionDescriptionImpl;
import com.fentanix.wcm.api.impl.ActiveMarkingImpl;
import com.fentanix.wcm.api.impl.AuditDefinitionImpl;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.BaseObjectsImpl;
import com.fentanix.wcm.api.impl.Batch;
import com.fentanix.wcm.api.impl.BatchRequestItemImpl;
import com.fentanix.wcm.api.impl.BatchResultItemImpl;
import com.fentanix.wcm.api.impl.ChoiceImpl;
import com.fentanix.wcm.api.impl.ChoiceListImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.MarkingImpl;
import com.fentanix.wcm.api.impl.PermissionImpl;
import com.fentanix.wcm.api.impl.PermissionsImpl;
import com.fentanix.wcm.api.impl.PropertyImpl;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.SecurityTemplateImpl;
import com.fentanix.wcm.api.impl.SerializableTransportInputStream;
import com.fentanix.wcm.api.impl.SubscribedEventImpl;
import com.fentanix.wcm.api.impl.Util;
import com.fentanix.wcm.api.impl.ValueImpl;
import com.fentanix.wcm.api.impl.ValuesImpl;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Serializer plug-in for BuzzObjects.
 * 
 *  It is not possible to use ordinary JavaBeans serialization for these
 *  objects.  Rather, we have hooked in custom serialization to do the job.
 * 
 */
public final class AsSerializer implements Serializer, Deserializer
{
    /** Serializer to which collections are delegated. */
    private static final CollectionSerializer collSer;

    /** Map of Java classes to matching QNames for their XML representation. */
    private static Map class2qname;

    // Stats...
    public static int beanDeserTotal = 0;
    /**
     * Counts property elements read by unmarshall; like the other counters it is a plain static
     * int updated without synchronization.
     */
    public static int piDeserTotal = 0;
    /**
     * Counts choice elements read by unmarshall.
     */
    public static int chDeserTotal = 0;
    /**
     * Counts objRef reads; unmarshall and unmarshallBOI each add one, so every objRef element
     * raises this total by two.
     */
    public static int orDeserTotal = 0;
    /**
     * Counts object references resolved from the sctx cache, either inside the properties branch
     * of unmarshallBOI or in the check after its loop.
     */
    public static int orDeserCacheHit = 0;

    static {
        // One shared instance serves PermissionsImpl in both directions: marshall delegates to it
        // for writing, and unmarshall hands it "permissions" elements for reading.
        collSer = new CollectionSerializer();

        // Keys are exact classes, so a subclass is found only because classToQName first folds
        // BaseObjectImpl and TransportInputStream subtypes onto these two keys; any other unlisted
        // class gets null back.
        class2qname = new HashMap();
        class2qname.put(PermissionImpl.class,
                new QName("urn:javaapi0", "permission") );
        class2qname.put(PermissionsImpl.class,
                new QName("urn:javaapi0", "permissions") );

        class2qname.put(PropertyImpl.class,
                new QName("urn:javaapi0", "property") );
        class2qname.put(BaseObjectImpl.class,
                new QName("urn:javaapi0", "objRef") );

        class2qname.put(TransportInputStream.class,
                new QName("urn:javaapi0", "contentTransport") );

        class2qname.put(Batch.class,
                new QName("urn:javaapi0", "batch") );

        class2qname.put(BatchRequestItemImpl.class,
                new QName("urn:javaapi0", "batchRequestItem") );

        class2qname.put(SecurityTemplateImpl.class,
                new QName("urn:javaapi0", "securityTemplate") );

        class2qname.put(SubscribedEventImpl.class,
                new QName("urn:javaapi0", "SubscribedEvent") );
    } // static AsSerializer()


    /**
     * Resolves the XML type name for a Java class; for example, any subclass of BaseObjectImpl
     * yields the objRef QName, while a class that is neither mapped nor a subtype of the two
     * folded types yields null.
     */
    protected static QName classToQName(Class clazz)
    {           // Special processing to "pick up" subclasses of interfaces
                // and map them to their core remotable classes.
        if (BaseObjectImpl.class.isAssignableFrom(clazz))
        {
            clazz = BaseObjectImpl.class;
        }
        else if (TransportInputStream.class.isAssignableFrom(clazz))
        {
            clazz = TransportInputStream.class;
        }

        return (QName)class2qname.get(clazz);
    }

    /**
     * The first matching instanceof test wins, so a class that passed several tests would take the
     * earliest branch; PermissionsImpl is checked before everything else, and the hand-written
     * branches come before the introspected bean classes.
     */
    public void marshall(String inScopeEncStyle,
            Class javaType,
            Object src, Object context,
            Writer sink, NSStack nsStk,
            XMLJavaMappingRegistry xjmr, SOAPContext ctx)
        throws IllegalArgumentException, IOException
    {   // Some special cases to the typical JavaBeans-ish serializer

        // This branch skips commonTopMatter and commonBottomMatter, leaving the whole element,
        // wrapper included, to the collection serializer.
        if (src instanceof PermissionsImpl) // This one delegates to CollectionSerializer.
            collSer.marshall(inScopeEncStyle, javaType, src, context, sink, nsStk, xjmr, ctx);
        else
        if (src instanceof PropertyImpl) {  // cannot go via generic introspection into properties!
            // Each hand-written branch brackets its body between commonTopMatter and
            // commonBottomMatter, so the namespace scope pushed for the opening tag is popped only
            // after the closing tag is written.
            commonTopMatter(inScopeEncStyle, javaType, context, sink, nsStk, xjmr);
            marshallProperty(inScopeEncStyle, sink, nsStk, xjmr, ctx, (PropertyImpl)src, context);
            commonBottomMatter(context, sink, nsStk);

        } else if (src instanceof BaseObjectImpl) {
            commonTopMatter(inScopeEncStyle, javaType, context, sink, nsStk, xjmr);
            marshallBOI(inScopeEncStyle, sink, nsStk, xjmr, ctx, (BaseObjectImpl)src, context);
            commonBottomMatter(context, sink, nsStk);

        } else if (src instanceof TransportInputStream) {
            commonTopMatter(inScopeEncStyle, javaType, context, sink, nsStk, xjmr);
            marshallTIS(inScopeEncStyle, sink, nsStk, xjmr, ctx, (TransportInputStream)src, context);
            commonBottomMatter(context, sink, nsStk);

        } else
        if (src instanceof PermissionImpl
        ||  src instanceof SecurityTemplateImpl
        ||  src instanceof SubscribedEventImpl
        ||  src instanceof Batch
        ||  src instanceof BatchRequestItemImpl ) { // these follow the natural JavaBeans way
            commonTopMatter(inScopeEncStyle, javaType, context, sink, nsStk, xjmr);
            // The declared javaType, not the runtime class of src, selects which bean properties
            // are introspected and written.
            marshallJavaBean(inScopeEncStyle, sink, nsStk, xjmr, ctx, src, javaType, context);
            commonBottomMatter(context, sink, nsStk);

        } else {

            // The cast requires the registry to be an OrSOAPMappingRegistry; another registry type
            // makes this branch fail with a ClassCastException.
            Serializer otherSer = ((OrSOAPMappingRegistry)xjmr).queryNonBuzzSerializer(javaType, inScopeEncStyle);
            otherSer.marshall(inScopeEncStyle, javaType, src, context, sink, nsStk, xjmr, ctx); // Delegate to internal or external serializer object.
        }
    } // marshall (...)

    /**
     * Opens a structure element: pushes a new namespace scope, writes the opening tag and type
     * information through SoapEncUtils, then a line break; it must always be paired with
     * commonBottomMatter.
     */
    private static void commonTopMatter(String inScopeEncStyle, Class javaType,
            Object context, Writer sink, NSStack nsStk, XMLJavaMappingRegistry xjmr)
            throws IOException
    {   // Shared group of calls for start of each kind of 'bean'.
        nsStk.pushScope();

        SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType, context, sink, nsStk, xjmr);
        sink.write(StringUtils.lineSeparator);
    }

    private static void commonBottomMatter(Object context, Writer sink, NSStack nsStk)
            throws IOException
    {
        sink.write(StringUtils.lineSeparator);
        // The closing tag is built from context's string form, so context must be the same element
        // name that generateStructureHeader used for the opening tag.
        sink.write("</"+context+'>');
        // Popping last discards namespace declarations made inside this element, keeping nsStk
        // balanced for the enclosing element.
        nsStk.popScope();
    }

    /**
     * Writes every readable property of javaType as a child element named after the property,
     * through the registry's Parameter serializer; the element order follows the descriptor order
     * returned by the Introspector.
     */
    private static void marshallJavaBean(String inScopeEncStyle, Writer sink, NSStack nsStk, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Object src, Class javaType, Object context) throws IOException
    {   // Generic macro for most of the serialization work of JavaBeans-style classes.
        final PropertyDescriptor[] pds = getPropertyDescriptors(javaType);

        for (int i=0; i < pds.length; i++)
        {
            final String propName = pds[i].getName();
            final Class propClass = pds[i].getPropertyType();
            // The Introspector reports getClass as a property named "class"; skipping every
            // Class-typed property keeps it, and any other Class-valued property, out of the XML.
            if (!propClass.equals(Class.class)) // Ignore 'class' property!
            {
                final Method getter = pds[i].getReadMethod();
                // Write-only properties have no getter and are skipped, so they never appear in
                // the output.
                if (getter != null)
                {
                    Object value = null;

                    try {
                        // With a null source, every property is still written, each with a null
                        // value.
                        if (src != null)
                            value = getter.invoke(src);
                    }
                    catch (Exception x) {
                        ExceptionUtil.logCatch(x);
                        // A failing getter aborts the whole marshal, and the exception message
                        // names the property, e.g. "Unable to retrieve 'label' property value:
                        // ...".
                        throw (IllegalArgumentException)ExceptionUtil.logMe(
                            new IllegalArgumentException("Unable to retrieve '"+propName+"' property value: "+x.getMessage()+'.'));
                    }

                    // Only a Vector-typed property named exactly "parameters" is converted; other
                    // Vectors are passed through unchanged.
                    if ( propClass.equals(Vector.class)
                         && propName.equals("parameters") )
                        value = RcAs.ntvsToParams((Vector)value);   // convert to SOAP Parameters

                    
                    // The Parameter carries the declared property type rather than the value's
                    // runtime class, so the registry picks the serializer by that declared type.
                    Parameter param = new Parameter(propName, propClass, value,
                            null);

                    // Nested values dispatch through the registry, which can route remotable
                    // values back into this class, so one bean may produce a tree of nested
                    // elements.
                    xjmr.marshall(inScopeEncStyle, Parameter.class,
                            param, null, sink, nsStk, ctx);
                }
            }
        }
    } // marshallJavaBean (...)

    /**
     * Matches a local name against refQName without regard to case, and accepts the namespace only
     * when it is null or "urn:javaapi0". For example ("Property", "urn:javaapi0", "property") is
     * true, ("property", "urn:x", "property") is false, and passing null as nsUri turns the
     * namespace check off.
     */
    private static boolean isOurThing(String nLocal, String nsUri, String refQName)
    {
        boolean weGiveIt = nLocal.equalsIgnoreCase(refQName);   // local name is matched without regard to case

        if (weGiveIt)
        {
            if (nsUri == null)
                weGiveIt = true;
            else
                weGiveIt = nsUri.equals( "urn:javaapi0" );
        }

        return weGiveIt;
    } // isOurThing (...)

    /** Unmarshall the input for the QNames handled by this serializer;
     * all other QNames are deferred to the other serializer.
     */
    public Bean unmarshall(String inScopeEncStyle, QName className, Node xmlNode, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
        throws IllegalArgumentException
    {
        // destClass stays Object.class only on the delegated branch, where a non-Bean result is
        // wrapped as Object; every other branch sets the class that matches its reader.
        Object dest = null;
        Class destClass = Object.class;
        // The cast assumes the node is an Element; every reader below walks child elements from
        // it.
        Element e = (Element)xmlNode;

        String nLocal = className.getLocalPart();   // Java bean naming style!
        String nsUri = className.getNamespaceURI();

        if (isOurThing(nLocal, nsUri, "property"))
        {
            dest = unmarshallProperty(inScopeEncStyle, xjmr, ctx, e);
            destClass = PropertyImpl.class;
            piDeserTotal++;
        }
        else
        if (isOurThing(nLocal, nsUri, "choice"))
        {
            dest = unmarshallChoice(inScopeEncStyle, xjmr, ctx, e);
            destClass = ChoiceImpl.class;
            chDeserTotal++;
        }
        else
        if (isOurThing(nLocal, nsUri, "objRef"))
        {
            dest = unmarshallBOI(inScopeEncStyle, xjmr, ctx, e);
            // For some object types unmarshallBOI returns a value list instead of an object, so
            // the Bean's declared class follows the actual result.
            destClass = dest instanceof ValuesImpl ?
                ValuesImpl.class :
                BaseObjectImpl.class;
            orDeserTotal++;
        }
        else
        if (isOurThing(nLocal, nsUri, "batchResultItem"))
        {
            dest = unmarshallBatchResultItem(inScopeEncStyle, xjmr, ctx, e);
            destClass = BatchResultItemImpl.class;
        }
        else
        if (isOurThing(nLocal, nsUri, "contentTransport"))
        {
            dest = unmarshallTIS(inScopeEncStyle, xjmr, ctx, e);
            destClass = TransportInputStream.class;
        }
        else
        if (isOurThing(nLocal, nsUri, "batchFault"))
        {
            dest = unmarshallFault(inScopeEncStyle, xjmr, ctx, e);
            // The converted fault is returned as a value, not thrown, so the batch result carrying
            // it can still be built and inspected by the caller.
            destClass = RuntimeException.class;
        }
        else
        if (isOurThing(nLocal, null, "dateTime") || isOurThing(nLocal, null, "timeInstant"))    // our date/time is not defined by namespace
        {
            dest = unmarshallDate(inScopeEncStyle, xjmr, ctx, e);
            destClass = Date.class;
        }
        else
        if (isOurThing(nLocal, nsUri, "permissions"))
        {
            // Returns the collection serializer's Bean as it is, bypassing the wrapping at the end
            // of this method.
            return collSer.unmarshall(inScopeEncStyle, className, xmlNode, xjmr, ctx);
        }
        else
        {       // General case: built-in Java type supported by helper, or BuzzObject.
                // Use our brands of JavaBeans layer "native/plug-in" style unmarshalling.
            Class useClass = null;

            // No dedicated reader matched, so the name is mapped to a bean class that
            // unmarshallJavaBean fills through its setters; both "acl" and "permission" map to
            // PermissionImpl.
            if (isOurThing(nLocal, nsUri, "objList"))
                useClass = BaseObjectsImpl.class;
            else

            if (isOurThing(nLocal, nsUri, "acl")
            ||  isOurThing(nLocal, nsUri, "permission"))
                useClass = PermissionImpl.class;
            else

            if (isOurThing(nLocal, nsUri, "batch"))
                useClass = Batch.class;
            else   // built-in type helpers

            if (isOurThing(nLocal, nsUri, "AccessPermissionDescription"))
                useClass = AccessPermissionDescriptionImpl.class;
            else
            if (isOurThing(nLocal, nsUri, "securityTemplate") )
                useClass = SecurityTemplateImpl.class;
            else
            if (isOurThing(nLocal, nsUri, "Marking") )
                useClass = MarkingImpl.class;
            else
            if (isOurThing(nLocal, nsUri, "ActiveMarking") )
                useClass = ActiveMarkingImpl.class;
            else
            if (isOurThing(nLocal, nsUri, "AuditDefinition") )
                useClass = AuditDefinitionImpl.class;
            else
            if (isOurThing(nLocal, nsUri, "SubscribedEvent") )
                useClass = SubscribedEventImpl.class;

            // A null useClass means no known name matched, and the element goes to the registry's
            // non-Buzz deserializer.
            if (useClass != null)
            {
                dest = unmarshallJavaBean(inScopeEncStyle, xjmr, ctx, e, useClass);
                destClass = useClass;
                beanDeserTotal++;
            }
            else    // everything else goes to the other deserializer
            {
                Deserializer brandA = ((OrSOAPMappingRegistry)xjmr).queryNonBuzzDeserializer(className, inScopeEncStyle); // Extensibility for customers.
                dest = brandA.unmarshall(inScopeEncStyle, className, xmlNode, xjmr, ctx);
            }
        }
        // And now we package up the Object as a Java Bean.

        final Bean retVal;

        // A delegated deserializer may already return a Bean, which is passed on as is rather than
        // wrapped a second time.
        if (dest instanceof Bean)
            retVal = (Bean)dest;
        else
            retVal = new Bean(destClass, dest);

        return retVal;
    } // unmarshall (...)

    /**
     * Expects the first child element to be a SOAP Fault and converts it into a runtime exception.
     * The conversion uses the RPC URL, the target object store of the current batch item, the
     * current property parent and the credentials session's locale. The batch item number is the
     * value unmarshallBatchResultItem last stored before it read a result element.
     */
    private static RuntimeException unmarshallFault(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Element e)
    {
        Element faultEl = DOMUtils.getFirstChildElement(e);
        Fault soapFault = Fault.unmarshall(inScopeEncStyle, faultEl, xjmr, ctx);

        OrSOAPMappingRegistry mr = (OrSOAPMappingRegistry)(xjmr);

        Session currSes = null;

        RpcContext rpc = mr.sctx.getRpcContext();
        int batItmNo = mr.sctx.getBatchItemNumber();
        Locale lcl = rpc.getSessionForCredentials().getLocale();

        // Convert to a runtime exception...
        return SOAPFacilities.convertSoapFault(rpc.getUrlString(),
                                           rpc.getTargetOSMFromBatch(batItmNo),
                                           mr.sctx.getPropertyParent(),
                                           soapFault, lcl);
    } // unmarshallFault(...)

    /**
     * Returns null both for an element with no text and for text that trims to empty, e.g. "   ",
     * so only non-blank text reaches the ISO parser.
     */
    private static Date unmarshallDate(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Element e)
    {
        Date retVal = null;

        String payload = DOMUtils.getChildCharacterData(e);

        if (payload != null)
        {
            payload = payload.trim();

            if (!payload.equals(""))
                retVal = Util.isoDateParser(payload);
        }

        return retVal;
    } // unmarshallDate(..)

    /**
     * Builds the bean through its no-argument constructor, then reads each child element as a
     * Parameter and calls the setter whose property name matches, ignoring case; children are
     * applied in document order, so a repeated child overwrites the value set by the earlier one.
     */
    private static Object unmarshallJavaBean(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Element e, Class destClass)
    {
        Object dest = instantiateBean(destClass);

        final PropertyDescriptor[] pds = getPropertyDescriptors(destClass);

        Element child = DOMUtils.getFirstChildElement(e);

        while (child != null)
        {
            // Each child must deserialize to a Parameter whose name is the child's element name;
            // that name then selects the setter.
            Parameter p = (Parameter)( xjmr.unmarshall( inScopeEncStyle, RPCConstants.Q_ELEM_PARAMETER, child, ctx).value );

            // Now, set the value on our core object.
            Method setter = getWriteMethod(p.getName(), pds, destClass);

            // A null setter means a read-only property, whose value is dropped; a name that
            // matches no property at all has already thrown inside getWriteMethod.
            if (setter != null) // Ignore otherwise!
            {
                try {
                    Object val = p.getValue();
                    setter.invoke(dest, val);
                }
                catch (Exception x) {
                    // A setter failure, including a value of the wrong type for the setter, aborts
                    // the whole bean with an IllegalArgumentException naming the property.
                    ExceptionUtil.logCatch(x);
                    throw (IllegalArgumentException)ExceptionUtil.logMe(
                        new IllegalArgumentException("Unable to set '"+p.getName()+"' property: "+x.getMessage()+'.'));
                }
            }

            child = DOMUtils.getNextSiblingElement(child);
        } // while()

        // Special processing for BatchResultItems (resolve result Object relative to our "proxy/token" Object).
        if (dest instanceof BatchResultItemImpl)
        {
            int bri = ((BatchResultItemImpl)dest).getNumber();
            OrSOAPMappingRegistry mr = (OrSOAPMappingRegistry)xjmr;

            mr.sctx.clearOrMap();

            BaseObjectImpl rcBo =
                ((BatchRequestItemImpl)mr.sctx.getRpcContext().getControllingBatch().getBatchRequestItems().get(bri)).getTargetBaseObject();

            mr.sctx.setPropertyParent(rcBo);
        }

        return dest;
    } // unmarshallJavaBean(..)

    /**
     * Introspector.getBeanInfo caches per class, so repeated calls for the same bean class are
     * cheap; an IntrospectionException is only logged here and then surfaces as the
     * IllegalArgumentException below, because the descriptors stay null.
     */
    private static PropertyDescriptor[] getPropertyDescriptors(Class destClass) throws IllegalArgumentException
    {
        BeanInfo biDest = null;

        try {
            biDest = Introspector.getBeanInfo(destClass);
        } catch (IntrospectionException x) {
            ExceptionUtil.logIgnore(x);
        }

        PropertyDescriptor[] pds = null;

        if (biDest != null) {
            pds = biDest.getPropertyDescriptors();
        }

        if (pds != null) return pds;
        else throw (IllegalArgumentException)ExceptionUtil.logMe(
            new IllegalArgumentException("Unable to retrieve BeanInfo for '"+StringUtils.getClassName(destClass)+"'."));
    } // getPropertyDescriptors(..)

    /**
     * Returns the write method of the first descriptor whose name equals the given name, ignoring
     * case. For example "Label" finds property "label", and a read-only match returns null. A name
     * that matches no descriptor throws instead of returning null, so callers only have to handle
     * the read-only case.
     */
    private static Method getWriteMethod(String name, PropertyDescriptor[] pds, Class destClass)
    {
        for (int j=0; j < pds.length; j++)
        {
            if ( 0 == name.compareToIgnoreCase(pds[j].getName()) )    // property names are matched ignoring case
            {             // only write methods are returned!
                return pds[j].getWriteMethod();
            }
        } // for()

        throw (IllegalArgumentException)ExceptionUtil.logMe(
            new IllegalArgumentException("Unable to retrieve PropertyDescriptor for property '"+name+"' of class '"+destClass+"'."));
    } // getWriteMethod(..)

    /**
     * Requires an accessible no-argument constructor; any Throwable, including errors raised while
     * initializing the class, is wrapped in an IllegalArgumentException.
     */
    private static Object instantiateBean(Class destClass) throws IllegalArgumentException
    {
        Object dest = null;

        try {
            dest = destClass.newInstance();
        }
        catch (Throwable x)
        {
            ExceptionUtil.logCatch(x);
            throw (IllegalArgumentException)ExceptionUtil.logMe(new IllegalArgumentException("Unable to instantiate '"+StringUtils.getClassName(destClass)+"': "+x.getMessage()));
        }
        return dest;
    } // instantiateBean(..)

    /**
     * Reads the content-transport fields from child elements in any order. Absent fields keep
     * their defaults: content element 1, size -1, sequence number 0, and null for strings and
     * stream. Any unrecognized tag aborts with a serialization error, and malformed numbers throw
     * NumberFormatException.
     */
    private static TransportInputStream unmarshallTIS(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Node xmlNode)
        throws IllegalArgumentException
    {
        int contentElement = 1;
        long contentSize = -1L;
        String mimeType = null;
        String filename = null;
        InputStream contentStream = null;
        int rqstElementSequenceNumber = 0;

        Element child = DOMUtils.getFirstChildElement( (Element)xmlNode );
        while (child != null)
        {
            String thisTag = child.getTagName();

            if      (thisTag.equalsIgnoreCase("contentElement"))
                contentElement = Integer.parseInt( DOMUtils.getChildCharacterData(child));
            else if (thisTag.equalsIgnoreCase("contentSize"))
                contentSize = Long.parseLong( DOMUtils.getChildCharacterData(child) );
            else if (thisTag.equalsIgnoreCase("mimeType"))
                mimeType = DOMUtils.getChildCharacterData(child);
            else if (thisTag.equalsIgnoreCase("filename"))
                filename = DOMUtils.getChildCharacterData(child);
            else
            if (thisTag.equalsIgnoreCase("contentStream"))
            {
                // The contentStream child is read through the registry and must come back as a
                // DataHandler; the stream is opened from it at once and handed to the result
                // without being read here.
                Parameter param = (Parameter)( xjmr.unmarshall( inScopeEncStyle, RPCConstants.Q_ELEM_PARAMETER, child, ctx).value );
                DataHandler dh = (DataHandler)param.getValue();
                try {
                    contentStream = dh.getInputStream();
                } catch (IOException x) {
                    // This error is built with the JVM's default locale, unlike the other readers,
                    // which take the locale from the credentials session.
                    throw ExceptionUtil.serializationDisaster(thisTag,
                        "dh.getInputStream,TransportInputStream", Locale.getDefault());
                }
            }
            else
            if (thisTag.equalsIgnoreCase("elementSequenceNumber"))
                rqstElementSequenceNumber = Integer.parseInt( DOMUtils.getChildCharacterData(child));
            else
                throw ExceptionUtil.serializationDisaster(thisTag, "TransportInputStream", Locale.getDefault());

            child = DOMUtils.getNextSiblingElement(child);

        } // while(child exists)

        // The sequence number read from elementSequenceNumber is passed last.
        return new SerializableTransportInputStream.RetrievalInputStream(contentStream,
            contentSize, contentElement, mimeType, filename,
            rqstElementSequenceNumber);
    } // unmarshallTIS(..)

    /**
     * Reads number, label and result children. The number must come before the result, because the
     * result is unmarshalled against the target object of that batch item; with the result first,
     * the lookup would use the default -1.
     */
    private static BatchResultItemImpl unmarshallBatchResultItem(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Node xmlNode)
        throws IllegalArgumentException
    {
        int number = -1;
        String label = null;
        Object result = null;
        Element child = DOMUtils.getFirstChildElement((Element)xmlNode);
        while (child != null)
        {
            String thisTag = child.getTagName();

            if      (thisTag.equalsIgnoreCase("number"))
                number = Integer.parseInt( DOMUtils.getChildCharacterData(child));
            else if (thisTag.equalsIgnoreCase("label"))
                label = DOMUtils.getChildCharacterData(child);
            else
            if (thisTag.equalsIgnoreCase("result"))
            {
                OrSOAPMappingRegistry mr = (OrSOAPMappingRegistry)xjmr;

                // The object-reference cache is cleared per result, so a reference inside one
                // batch item is never resolved to an instance built for another item.
                mr.sctx.clearOrMap();

                BaseObjectImpl rcBo =
                    mr.sctx.getRpcContext().getTargetBaseObjectFromBatch(number);

                mr.sctx.setBatchItemNumber(number);     // batch item number is needed while unmarshalling the result

                // The property parent is saved and restored in finally, so a failing nested
                // unmarshal still leaves the enclosing reader's parent in place.
                BaseObjectImpl priorRbo = mr.sctx.getPropertyParent();
                Bean bean;
                try {
                    mr.sctx.setPropertyParent(rcBo);
                    bean = xjmr.unmarshall( inScopeEncStyle, RPCConstants.Q_ELEM_PARAMETER, child, ctx );
                } finally {
                    mr.sctx.setPropertyParent(priorRbo);    // restore the prior property parent
                }

                result = ( ((Parameter)bean.value).getValue() );
            }
            else
                throw ExceptionUtil.serializationDisaster(thisTag, "BatchResultItem", ((OrSOAPMappingRegistry)xjmr).sctx.getRpcContext().getSessionForCredentials().getLocale());

            child = DOMUtils.getNextSiblingElement(child);

        } // while(child exists)

        return new BatchResultItemImpl(number, label, result);
    } // unmarshallBatchResultItem(..)

    /**
     * Reads a choice's typeID, label, name, value and optional embedded choice list in any order;
     * an unrecognized tag aborts. When a choice list is present, a stand-alone ChoiceList object
     * is built and attached to the choice.
     */
    private static ChoiceImpl unmarshallChoice(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Node xmlNode)
        throws IllegalArgumentException
    {
        Element child = DOMUtils.getFirstChildElement((Element)xmlNode);
        String label = null;
        String name = null;
        int typeID = 0;
        Object objValue = null;
        Object choiceItems = null;      // Choices of an embedded choice list, if any
        while (child != null)
        {
            String thisTag = child.getTagName();

            if (thisTag.equalsIgnoreCase("typeID"))
                typeID = Integer.parseInt( DOMUtils.getChildCharacterData(child));
            else if (thisTag.equalsIgnoreCase("label"))
                label = DOMUtils.getChildCharacterData(child);
            else if (thisTag.equalsIgnoreCase("name"))
                name = DOMUtils.getChildCharacterData(child);
            else
            if (thisTag.equalsIgnoreCase("value"))
            {
                Parameter param = (Parameter)( xjmr.unmarshall( inScopeEncStyle, RPCConstants.Q_ELEM_PARAMETER, child, ctx).value );
                objValue = param.getValue();
            }
            else
            if (thisTag.equalsIgnoreCase("choiceList"))
            {
                Parameter param = (Parameter)( xjmr.unmarshall( inScopeEncStyle, RPCConstants.Q_ELEM_PARAMETER, child, ctx).value );
                choiceItems = param.getValue();
            }
            else
                throw ExceptionUtil.serializationDisaster(thisTag, "Choice", ((OrSOAPMappingRegistry)xjmr).sctx.getRpcContext().getSessionForCredentials().getLocale());

            child = DOMUtils.getNextSiblingElement(child);

        } // while(child exists)

        // Decoding waits until after the loop because typeID may follow the value element; only a
        // byte-array value with typeID 8 becomes a String.
        objValue = maybeDecodeStringValue(false, typeID, objValue);

        final ChoiceImpl retVal = new ChoiceImpl(name, label, typeID, objValue);


        if (choiceItems != null)    // Create a 'pseudo-ChoiceList' and attach it to the Choice
        {
            OrSOAPMappingRegistry mr = (OrSOAPMappingRegistry)xjmr;
            // The new list is placed with the current property parent: its search stores are
            // reused, and findObjectStore gets that parent with no explicit store id, even when
            // the parent is null.
            BaseObjectImpl parent = mr.sctx.getPropertyParent();

            ObjectStores searchStores =
                parent == null ?
                null : parent.getSearchObjectStores();

            ObjectStore targetObjectStore =
                BaseObjectImpl.findObjectStore(parent, null);

            // The choice's name serves as the list object's id.
            BaseObjectImpl choiceListAsBo = new BaseObjectImpl(
                name,
                "{D32E4F70-AFB2-11D2-8BD6-00E0290F729A}",   // choice list class id
                BaseObject.TYPE_CHOICELIST,
                targetObjectStore, null, searchStores);

            // The cast relies on asSpecificJavaType returning a ChoiceListImpl for object type
            // TYPE_CHOICELIST.
            ChoiceListImpl choiceList = (ChoiceListImpl)choiceListAsBo.asSpecificJavaType(null);

            // Name and SymbolicName of the ChoiceList both take the choice's name.
            PropertyImpl propName = new PropertyImpl(
                "Name", "Name",
                name, 8);

            // Caching Name and SymbolicName lets the list answer those two properties from its own
            // cache, both set to the choice's name.
            choiceList.addPropToCache(propName);

            PropertyImpl propSymName = new PropertyImpl(
                "SymbolicName", "SymbolicName",
                name, 8);

            choiceList.addPropToCache(propSymName);

            // Populate the ChoiceList with its choices.
            choiceList.internalSetChoices( (Vector)choiceItems );

            // And finally, graft it into target.
            retVal.setChoiceList(choiceList);
        }

        return retVal;
    } // unmarshallChoice(..)

    /**
     * Takes name, label, typeID and elttype from attributes, and the value (plus an optional
     * elttype override) from child elements. DOM getAttribute returns an empty string for a
     * missing attribute, so the length checks, not the null checks, decide the defaults.
     * Unrecognized children are skipped here, unlike in the other readers.
     */
    private static PropertyImpl unmarshallProperty(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Element e)
    {
        // Now we've got the parent element.  Find the child elements and build up the pieces
        // we need to construct our output object.
        String nameProp = e.getAttribute("name");
        String labelProp = e.getAttribute("label");
        String prettyValue = e.getAttribute("typeID");
        String prettyEltType = e.getAttribute("elttype");

        int overrideEltType = 0;
        if (prettyEltType != null && prettyEltType.length()>0)
            overrideEltType = Integer.parseInt(prettyEltType);

        Object valueProp = null;

        Element child = DOMUtils.getFirstChildElement(e);

        while (child != null)
        {
            String thisTag = child.getTagName();

            if (thisTag.equalsIgnoreCase("value"))
            {
                Parameter param = (Parameter)( xjmr.unmarshall( inScopeEncStyle, RPCConstants.Q_ELEM_PARAMETER, child, ctx).value );
                valueProp = param.getValue();
            }
            else
            if (thisTag.equalsIgnoreCase("elttype"))    // overridden elt type (vector prop type only)
            {
                Parameter param = (Parameter)( xjmr.unmarshall( inScopeEncStyle, RPCConstants.Q_ELEM_PARAMETER, child, ctx).value );
                // A child elttype replaces the attribute value only when it deserializes to an
                // Integer; any other value leaves the attribute's setting in place.
                Object o = param.getValue();
                if (o instanceof Integer)
                    overrideEltType = ((Integer)o).intValue();
            }

            child = DOMUtils.getNextSiblingElement(child);
        }

        int typeIDProp = 0;
        if (prettyValue != null && prettyValue.length()>0)
            typeIDProp = Integer.parseInt(prettyValue);

        maybeDecodeStringValue(true, typeIDProp, valueProp);

        // Each Vector item becomes a ValueImpl tagged with overrideEltType. For example, a
        // three-item Vector with no elttype at all yields three Values of type 0, and the property
        // type is forced to 7 whatever the typeID attribute said.
        if (valueProp instanceof Vector)    // (typeIDProp should be 7)
        {   // convert to our proprietary ValuesImpl! 
            Vector v = (Vector)valueProp;
            ValuesImpl vi = (ValuesImpl)ObjectFactory.getValues();
            Iterator it = v.iterator();
            while (it.hasNext())
            {
                ValueImpl valItm = (ValueImpl)ObjectFactory.getValue();
                valItm.setTypeAndValue(overrideEltType, it.next());
                vi.add(valItm);
            }
            valueProp = vi;
            typeIDProp = 7;
        }

        // A missing or empty label falls back to the name, so label="" and name="Title" give the
        // label "Title".
        if (labelProp==null || labelProp.length()==0)
            labelProp = nameProp;   // Default!

        return new PropertyImpl(nameProp, labelProp, valueProp, typeIDProp);
    }

    private static void marshallProperty(String inScopeEncStyle, Writer sink, NSStack nsStk, XMLJavaMappingRegistry xjmr, SOAPContext ctx, PropertyImpl prop, Object context)
        throws IOException
    {   // The name, typeID, optional elttype and value elements are written out explicitly rather than
        // through generic reflection, which would have SOAP flag the property as a collection.

        sink.write(StringUtils.lineSeparator);

        // The element order is name, typeID, an optional elttype, then value; unmarshallProperty
        // accepts these, though it reads name and typeID as attributes rather than child elements.
        Parameter param = new Parameter("name", String.class, prop.getName(), null);
        xjmr.marshall(inScopeEncStyle, Parameter.class,
                            param, null, sink, nsStk, ctx);

        sink.write(StringUtils.lineSeparator);

        param = new Parameter("typeID", int.class, new Integer(prop.getTypeId()), null);
        xjmr.marshall(inScopeEncStyle, Parameter.class,
                            param, null, sink, nsStk, ctx);

        sink.write(StringUtils.lineSeparator);

        Object origVal = prop.getValue();
        final Object value;
        // For a value list, the element type is taken from the first item with a non-null value;
        // if every item is null, no elttype element is written. For example [null, x] takes x's
        // type.
        if (origVal instanceof ValuesImpl) // convert to a plain Vector
        {
            ValuesImpl vi = (ValuesImpl)origVal;
            Iterator it = vi.iterator();

            while (it.hasNext())    // element type is taken from the first non-null value
            {
                Value v = (Value)it.next();
                if (v.getValue() == null) continue;

                int eltType = v.getType();
                param = new Parameter("elttype", int.class, new Integer(eltType), null);
                xjmr.marshall(inScopeEncStyle, Parameter.class,
                                    param, null, sink, nsStk, ctx);

                sink.write(StringUtils.lineSeparator);
                break;
            }

            Vector v = new Vector(vi.size());
            it = vi.iterator();
            while (it.hasNext())
            {
                Value valItm = (Value)it.next();
                Object simplifiedItem = convertValueForMarshall(valItm);

                if (simplifiedItem == null)
                {   // leave an "unspecified" empty element...
                    // A null item is replaced by an empty String-typed "item" Parameter, so the
                    // list keeps its length and positions.
                    simplifiedItem = param = new Parameter("item", String.class, null, null);
                }

                v.add(simplifiedItem);
            }

            value = v;
        }
        else
        {
            // Non-list values are simplified in the same way as list items.
            value = convertValueForMarshall( prop.getValueObject() );
        }

        Class valueClass = value == null ? String.class : value.getClass();  // Use "String.class" for null/unspecified values.
        param = new Parameter("value", valueClass, value, null);
        xjmr.marshall(inScopeEncStyle, Parameter.class,
                            param, null, sink, nsStk, ctx);
    }

    /**
     * Object references are reduced to their simplified form, and strings are replaced by the
     * Value's binary form; on input, maybeDecodeStringValue turns byte arrays back into strings
     * when the type ID calls for it.
     */
    private static Object convertValueForMarshall(Value v)
    {
        Object valueObj = v.getValue();

        if (valueObj instanceof BaseObjectImpl)
        {
            valueObj = ((BaseObjectImpl)valueObj).asSimplifiedJavaType();
        }
        else
        if (valueObj instanceof String)
        {   // Marshall as the binary form of the String value.
            valueObj = v.getBinaryValue();
        }

        return valueObj;
    } // convertValueForMarshall


    /** Decodes UTF-16LE encoded bytes into a String where the type calls for it. */
    private static Object maybeDecodeStringValue(boolean havePropertyContext, int typeID, Object valObj)
    {
        // Only byte arrays are decoded. In a property context the type ID must be 1, and in a
        // choice context it must be 8; everything else is returned unchanged. For example, a byte
        // array with property typeID 8 stays bytes. Decoding uses two bytes per character, so a
        // 6-byte array yields 3 characters.
        if (!(valObj instanceof byte[])) return valObj;

        if (havePropertyContext && typeID != 1)
            return valObj;

        if (!havePropertyContext && typeID != 8)
            return valObj;

        byte[] strBytz = (byte[])valObj;
        try {
            valObj = new String(strBytz, "UTF-16LE");
        } catch (UnsupportedEncodingException thisCantHappen) {
            ExceptionUtil.logCatch(thisCantHappen);
            // UTF-16LE is a charset every Java platform must support, so this fallback is not
            // expected to run.
            valObj = new String(strBytz);    // fall back to the default charset
        }

        return valObj;
    }

    /**
     * Reads the identity fields, then builds the object when the properties child arrives. The
     * identity fields must precede properties because the template object is built from whatever
     * has been read at that point. A cache hit reuses the cached instance and skips its
     * properties. A miss registers the object first, then unmarshals its properties with it as the
     * property parent.
     */
    private static Object unmarshallBOI(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Element e)
        throws IllegalArgumentException
    {
        orDeserTotal++;

        Element child = DOMUtils.getFirstChildElement(e);

        BaseObjectImpl bo = null;

        // The cast requires the registry to be an OrSOAPMappingRegistry, whose sctx holds the
        // cache and the current property parent.
        OrSOAPMappingRegistry mr = (OrSOAPMappingRegistry)xjmr;
        Map orMap = mr.sctx.getORMap();
        boolean cacheHit = false;
        int objType = 0;
        String id = null;
        String objectStoreId = null;
        String classId = null;
        String parentClassId = null;

        while (child != null)
        {
            String thisTag = child.getTagName();

            if (thisTag.equalsIgnoreCase("objType"))
                objType = Integer.parseInt( DOMUtils.getChildCharacterData(child));
            else
            if (thisTag.equalsIgnoreCase("id"))
                id = DOMUtils.getChildCharacterData(child);
            else
            if (thisTag.equalsIgnoreCase("objectStoreId"))
                objectStoreId = DOMUtils.getChildCharacterData(child);
            else
            if (thisTag.equalsIgnoreCase("classId"))
                classId = DOMUtils.getChildCharacterData(child);
            else
            if (thisTag.equalsIgnoreCase("parentClassId"))
                parentClassId = DOMUtils.getChildCharacterData(child);
            else
            if (thisTag.equalsIgnoreCase("properties"))
            {
                BaseObjectImpl priorRbo = mr.sctx.getPropertyParent();

                ObjectStores searchStores =
                    priorRbo == null ?
                    null : priorRbo.getSearchObjectStores();

                ObjectStore targetObjectStore =
                    BaseObjectImpl.findObjectStore(priorRbo, objectStoreId);

                BaseObjectImpl basicBoi = new BaseObjectImpl(id, classId, objType, targetObjectStore, parentClassId, searchStores);  // start out with basic template of Java object

                // The session comes from the enclosing property parent when there is one,
                // otherwise from the RPC context's propagation session.
                Session orSes = null;
                if (priorRbo != null)
                    orSes = priorRbo.getSession();

                if (orSes == null)
                    orSes = mr.sctx.getRpcContext().getSessionForPropagation();

                bo = (BaseObjectImpl)basicBoi.asSpecificJavaType(orSes);

                BaseObjectImpl possiblyInCache =
                    (BaseObjectImpl)orMap.get(bo);  // use "find in cache" test, not pointer!

                if (possiblyInCache != null)
                {
                    bo = possiblyInCache;
                    orDeserCacheHit++;
                    cacheHit = true;
                }
                else
                {
                    // The object is cached before its properties are read, so a reference back to
                    // it from inside its own properties resolves to this same instance; references
                    // without an id, store id or class id are never cached.
                    if ( isWellBehavedObjRef(bo) )  // only objects with id, object store id and class id are cached
                    {
                        orMap.put(bo, bo);
                    }

                    // Nested readers such as unmarshallChoice take this object as their parent
                    // while its properties are read; the finally block restores the previous
                    // parent even on failure.
                    mr.sctx.setPropertyParent(bo);

                    Parameter param = null;
                    try {
                        Bean subNode = xjmr.unmarshall( inScopeEncStyle, RPCConstants.Q_ELEM_PARAMETER, child, ctx);
                        param = (Parameter)subNode.value;

                        Vector props = (Vector)( param.getValue() );

                        // For a choice list, Choice entries are pulled out of the property Vector
                        // before the properties are stored, so only the remaining properties are
                        // cached.
                        if (objType == BaseObject.TYPE_CHOICELIST) // ChoiceList: extract choices embedded in the properties
                            lookForChoiceListEmbeddedInProperties(props, (ChoiceListImpl)bo);

                        Properties propsResponse = ObjectFactory.getProperties();
                        propsResponse.addAll(props);
                        bo.replacePropsInCache(propsResponse);
                    } catch (Exception x)
                    {
                        // Any failure while reading or storing properties aborts with a message
                        // that names the Parameter, or the tag when reading failed before the
                        // Parameter existed.
                        ExceptionUtil.logCatch(x);
                        throw (IllegalArgumentException)ExceptionUtil.logMe(
                            new IllegalArgumentException("Unable to set '"+(param == null ? thisTag : param.getName())+"' property: "+x.getMessage()+'.'));
                    } finally {
                        mr.sctx.setPropertyParent(priorRbo);
                    }
                }
            }
            else
                throw ExceptionUtil.serializationDisaster(thisTag, "BaseObject", mr.sctx.getRpcContext().getSessionForCredentials().getLocale());

            child = DOMUtils.getNextSiblingElement(child);
        } // while(child)

        // When the object is already in the cache, the cached reference replaces it.
        if (!cacheHit)
        {
            BaseObjectImpl cached = (BaseObjectImpl)orMap.get(bo);

            if (cached != null)
            {
                bo = cached;
                orDeserCacheHit++;
                cacheHit = true;
            }
        }

        if (objType != 14 && objType != 2002)
            return bo;

        // For these object types the payload list is returned instead of the object itself.
        List v;
        try {
            // The payload property's values are returned; when it is absent, the object's cached
            // properties are returned as a value list instead.
            v = bo.getSingleProperty("ObjectSet.Payload", true).getValuesValue();
        } catch (PropertyNotFoundException x)
        {
            Properties props = null;
            try {
                props = bo.getPropsCachedAsCollection(null, false);
            } catch (PropertyNotFoundException x1) {
            }

            v = ObjectFactory.getValues();
            v.addAll(props);
        }

        return v;
    } // unmarshallBOI(..)

    /**
     * Writes parentClassId, classId, objectStoreId, objType and id, in that order, each followed
     * by a line break; properties are never sent, so the receiving side sees only a reference. A
     * missing object store is written as a null objectStoreId.
     */
    private static void marshallBOI(String inScopeEncStyle, Writer sink, NSStack nsStk, XMLJavaMappingRegistry xjmr, SOAPContext ctx, BaseObjectImpl bo, Object context)
        throws IOException
    {   // Only the identifying fields of the object are sent.

        String pName = "parentClassId";
        String pValue = bo.getParentClassId();

        Parameter param = new Parameter(pName,
            String.class,
            pValue,
            null);

        xjmr.marshall(inScopeEncStyle,
            Parameter.class, param, null, sink, nsStk, ctx);

        sink.write(StringUtils.lineSeparator);

        pName = "classId";
        pValue = bo.getClassIdLocally();
        param = new Parameter(pName, String.class, pValue, null);
        xjmr.marshall(inScopeEncStyle, Parameter.class, param, null, sink, nsStk, ctx);

        sink.write(StringUtils.lineSeparator);

        pName = "objectStoreId";
        ObjectStore os = bo.getObjectStore();
        pValue = null;
        // The cast requires the object store to be a BaseObjectImpl so its locally held id can be
        // read.
        if (os != null)
            pValue = ((BaseObjectImpl)os).getObjectStoreIdLocally();

        param = new Parameter(pName, String.class, pValue, null);
        xjmr.marshall(inScopeEncStyle, Parameter.class,
                            param, null, sink, nsStk, ctx);

        sink.write(StringUtils.lineSeparator);

        pName = "objType";
        Integer xType = new Integer(bo.getObjectType());
        param = new Parameter(pName, Integer.class, xType, null);
        xjmr.marshall(inScopeEncStyle, Parameter.class,
                            param, null, sink, nsStk, ctx);

        sink.write(StringUtils.lineSeparator);

        pName = "id";
        pValue = bo.getIdLocally();
        param = new Parameter(pName, String.class, pValue, null);
        xjmr.marshall(inScopeEncStyle, Parameter.class,
                            param, null, sink, nsStk, ctx);

        sink.write(StringUtils.lineSeparator);
    } // marshallBOI(...)

    /**
     * Writes mimeType, contentSize, contentElement and filename, then the content stream through
     * the registry's non-Buzz serializer for InputStream. No elementSequenceNumber is written, so
     * unmarshallTIS falls back to 0 for it.
     */
    private static void marshallTIS(String inScopeEncStyle, Writer sink, NSStack nsStk, XMLJavaMappingRegistry xjmr, SOAPContext ctx, TransportInputStream tis, Object context)
        throws IOException
    {
        String pName = "mimeType";
        String pValue = tis.getMimeType();
        Parameter param = new Parameter(pName, String.class, pValue, null);
        xjmr.marshall(inScopeEncStyle, Parameter.class,
                            param, null, sink, nsStk, ctx);
        sink.write(StringUtils.lineSeparator);

        pName = "contentSize";
        Long xSize = new Long(tis.getContentSize());
        param = new Parameter(pName, Long.class, xSize, null);
        xjmr.marshall(inScopeEncStyle, Parameter.class, param, null, sink, nsStk, ctx);
        sink.write(StringUtils.lineSeparator);

        pName = "contentElement";
        Integer tisCont = new Integer(tis.getContentElement());
        param = new Parameter(pName, Integer.class, tisCont, null);
        xjmr.marshall(inScopeEncStyle, Parameter.class, param, null, sink, nsStk, ctx);
        sink.write(StringUtils.lineSeparator);

        pName = "filename";
        pValue = tis.getFilename();
        param = new Parameter(pName, String.class, pValue, null);
        xjmr.marshall(inScopeEncStyle, Parameter.class, param, null, sink, nsStk, ctx);
        sink.write(StringUtils.lineSeparator);

        pName = "contentStream";

        InputStream contentStream = tis.getContentStream();

        // The stream itself is handed to the non-Buzz serializer for InputStream together with the
        // enclosing context.
        Serializer otherSer = ((OrSOAPMappingRegistry)xjmr).queryNonBuzzSerializer(InputStream.class, inScopeEncStyle);
        param = new Parameter(pName, InputStream.class, contentStream, null);
        otherSer.marshall(inScopeEncStyle, InputStream.class,
            contentStream, context, sink, nsStk, xjmr, ctx);

        sink.write(StringUtils.lineSeparator);
    } // marshallTIS(..)

    /**
     * Requires a non-empty id, object store id and class id; for example, an id of "" or a null
     * class id returns false, and unmarshallBOI then keeps that reference out of the cache.
     */
    private static boolean isWellBehavedObjRef(BaseObjectImpl bo)
    {
        String id = bo.getIdLocally();

        if (id == null || id.length() == 0) return false;

        String os = bo.getObjectStoreIdLocally();

        if (os == null || os.length() == 0) return false;

        String cls = bo.getClassIdLocally();

        if (cls == null || cls.length() == 0) return false;

        return true;
    } // isWellBehavedObjRef


    private static void lookForChoiceListEmbeddedInProperties(Vector props, ChoiceListImpl choiceListBO)
    {   // Modifies the properties Vector in place: Choice entries are removed,
        // the first Choice's choices are copied into the ChoiceList, and
        // Name and SymbolicName properties derived from it are appended.

        ChoiceImpl firstChoice = null;
        PropertyImpl pSymName = null;
        PropertyImpl pName = null;

        // The explicit iterator lets Choice entries be removed while walking without a
        // ConcurrentModificationException.
        Iterator it = props.iterator();

        while (it.hasNext())
        {
            Object p = it.next();

            if (p instanceof ChoiceImpl)
            {
                if (firstChoice == null)
                {
                    firstChoice = (ChoiceImpl)p;

                    String name = firstChoice.getName();
                    String label = firstChoice.getLabel();
                    // Each falls back to the other, so a first choice with a null name and label
                    // "Colors" gives "Colors" to both properties; if both are null, both stay
                    // null.
                    if (name == null) name = label;
                    if (label == null) label = name;

                    pSymName = new PropertyImpl(
                        "SymbolicName",
                        "SymbolicName",
                        name,
                        8);

                    pName = new PropertyImpl(
                        "Name",
                        "Name",
                        label,
                        8);

                    ChoiceListImpl observedChoiceList = (ChoiceListImpl)firstChoice.getChoiceList();
                    // The choices are copied into a new Vector, so later changes to the observed
                    // list do not reach this ChoiceList.
                    choiceListBO.internalSetChoices( new Vector(observedChoiceList) );  // passing choices vector along
                }
                // else throw away other choices properties
                it.remove();
            }
        } // while most objects

        if (pName != null)
        {   // if one is there, both are always there
            // The derived Name and SymbolicName are appended at the end of the Vector, after the
            // surviving non-Choice properties.
            props.add(pName);
            props.add(pSymName);
        }
    } // lookForChoiceListEmbeddedInProperties(..)

} // class AsSerializer
