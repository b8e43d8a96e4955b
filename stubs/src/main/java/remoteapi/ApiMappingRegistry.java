package remoteapi;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.PermissionImpl;
import com.fentanix.wcm.api.impl.PropertyImpl;
import com.fentanix.wcm.api.impl.SessionImpl;
import com.fentanix.wcm.api.impl.ValueImpl;
import com.fentanix.wcm.api.impl.ValuesImpl;
import com.fentanix.wcm.api.impl.soapenc.AsSerializer;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.soap.Constants;
import org.apache.soap.Utils;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.RPCConstants;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the remote API server's SOAP type mappings, the server's side of the client's
 * OrSOAPMappingRegistry and AsSerializer. It reads object references ("objRef": parentClassId,
 * classId, objectStoreId, objType, id) and properties ("property": name, typeID, elttype and value
 * elements, strings as their UTF-16LE bytes) as the client writes them, and writes objects as object
 * references followed by their properties (objects that properties name without theirs), and
 * properties with name, label, typeID and elttype attributes, as the client reads them. The
 * client's other types (and permissions both ways) go to AsSerializer, the rest to the SOAP encoding.
 */
public class ApiMappingRegistry extends SOAPMappingRegistry implements Serializer, Deserializer
{
    private static final String API = "urn:javaapi0";
    private final AsSerializer clientTypes = new AsSerializer();

    public ApiMappingRegistry()
    {
        mapTypes(Constants.NS_URI_SOAP_ENC, new QName(API, "objRef"), null, null, this);
        mapTypes(Constants.NS_URI_SOAP_ENC, new QName(API, "property"), null, null, this);
        String[] names = { "contentTransport", "permission", "permissions", "batch", "batchRequestItem", "securityTemplate", "SubscribedEvent" };
        for (int i = 0; i < names.length; i++)
            mapTypes(Constants.NS_URI_SOAP_ENC, new QName(API, names[i]), null, null, clientTypes);
    }

    public Serializer querySerializer(Class type, String encodingStyleURI)
    {
        if (type == PermissionImpl.class)
            return clientTypes;
        return BaseObjectImpl.class.isAssignableFrom(type) || type == PropertyImpl.class ? this : super.querySerializer(type, encodingStyleURI);
    }

    public QName queryElementType(Class type, String encodingStyleURI)
    {
        if (BaseObjectImpl.class.isAssignableFrom(type))
            return new QName(API, "objRef");
        if (type == PermissionImpl.class)
            return new QName(API, "permission");
        return type == PropertyImpl.class ? new QName(API, "property") : super.queryElementType(type, encodingStyleURI);
    }

    public void marshall(String enc, Class type, Object src, Object context, Writer sink, NSStack ns, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
        throws IOException
    {
        ns.pushScope();
        if (src instanceof PropertyImpl)
        {
            PropertyImpl p = (PropertyImpl) src;
            Object value = p.getValue();
            String eltType = "";
            if (value instanceof ValuesImpl)
            {
                Vector items = new Vector();
                for (Iterator it = ((ValuesImpl) value).iterator(); it.hasNext();)
                {
                    Value item = (Value) it.next();
                    if (eltType.length() == 0 && item.getValue() != null)
                        eltType = " elttype=\"" + item.getType() + "\"";
                    items.add(simple(item.getValue()));
                }
                value = items;
            }
            else
                value = simple(value);
            sink.write("<" + context);
            String api = ns.getPrefixFromURI(API, sink);
            String xsi = ns.getPrefixFromURI(Constants.NS_URI_CURRENT_SCHEMA_XSI, sink);
            sink.write(" " + xsi + ":type=\"" + api + ":property\" name=\"" + Utils.cleanString(p.getName()) + "\" label=\""
                + Utils.cleanString(p.getLabel() == null ? p.getName() : p.getLabel()) + "\" typeID=\"" + p.getTypeId() + "\"" + eltType + ">");
            write("value", value, enc, sink, ns, xjmr, ctx);
        }
        else
        {
            BaseObjectImpl o = (BaseObjectImpl) src;
            SoapEncUtils.generateStructureHeader(enc, type, context, sink, ns, xjmr);
            write("objType", Integer.valueOf(o.getObjectType()), enc, sink, ns, xjmr, ctx);
            write("id", o.getIdLocally(), enc, sink, ns, xjmr, ctx);
            write("objectStoreId", o.getObjectStoreIdLocally(), enc, sink, ns, xjmr, ctx);
            write("classId", o.getClassIdLocally(), enc, sink, ns, xjmr, ctx);
            write("parentClassId", o.getParentClassId(), enc, sink, ns, xjmr, ctx);
            try
            {
                write("properties", new Vector(o.getPropsCachedAsCollection(null, false)), enc, sink, ns, xjmr, ctx);
            }
            catch (PropertyNotFoundException e)
            {
                throw new IllegalArgumentException(e.toString());
            }
        }
        sink.write("</" + context + ">");
        ns.popScope();
    }

    /** An object a property names is written as a reference without properties, as the client writes it. */
    private static Object simple(Object value)
    {
        return value instanceof BaseObjectImpl ? ((BaseObjectImpl) value).asSimplifiedJavaType() : value;
    }

    private static void write(String name, Object value, String enc, Writer sink, NSStack ns, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
        throws IOException
    {
        xjmr.marshall(enc, Parameter.class, new Parameter(name, value == null ? String.class : value.getClass(), value, null), null, sink, ns, ctx);
    }

    public Bean unmarshall(String enc, QName type, Node node, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
    {
        Map fields = new HashMap();
        for (Element e = DOMUtils.getFirstChildElement((Element) node); e != null; e = DOMUtils.getNextSiblingElement(e))
            fields.put(e.getTagName(), ((Parameter) xjmr.unmarshall(enc, RPCConstants.Q_ELEM_PARAMETER, e, ctx).value).getValue());
        if (type.getLocalPart().equals("property"))
        {
            int typeId = ((Integer) fields.get("typeID")).intValue();
            Object value = string(typeId, fields.get("value"));
            if (value instanceof Vector)
            {
                int eltType = fields.get("elttype") == null ? 0 : ((Integer) fields.get("elttype")).intValue();
                ValuesImpl values = (ValuesImpl) ObjectFactory.getValues();
                for (Iterator it = ((Vector) value).iterator(); it.hasNext();)
                {
                    ValueImpl item = (ValueImpl) ObjectFactory.getValue();
                    item.setTypeAndValue(eltType, string(eltType, it.next()));
                    values.add(item);
                }
                value = values;
            }
            String name = (String) fields.get("name");
            return new Bean(PropertyImpl.class, new PropertyImpl(name, name, value, typeId));
        }
        SessionImpl session = (SessionImpl) ((HttpServletRequest) ctx.getProperty(Constants.BAG_HTTPSERVLETREQUEST)).getAttribute(RemoteApiServlet.SESSION);
        String objectStoreId = (String) fields.get("objectStoreId");
        return new Bean(BaseObjectImpl.class, new BaseObjectImpl((String) fields.get("id"), (String) fields.get("classId"),
            ((Integer) fields.get("objType")).intValue(), objectStoreId == null ? null : ObjectFactory.getObjectStore(objectStoreId, session),
            (String) fields.get("parentClassId"), null));
    }

    /** A value the client sent as bytes (ValueImpl.getBinaryValue) is a string unless its type is binary. */
    private static Object string(int type, Object value)
    {
        return value instanceof byte[] && type != Property.TYPE_BINARY ? new String((byte[]) value, StandardCharsets.UTF_16LE) : value;
    }
}
