package remoteapi;

import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.impl.NameTypeValue;
import com.fentanix.wcm.api.impl.PermissionImpl;
import com.fentanix.wcm.api.impl.PropertyImpl;
import com.fentanix.wcm.api.impl.SessionImpl;
import com.fentanix.wcm.api.impl.soapenc.SOAPFacilities;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.util.ConfigManager;
import org.apache.soap.util.Provider;

/**
 * Stands in for the remote API server's SOAP service, as Apache SOAP's RPC router reaches it
 * (WEB-INF/soap.xml names this class as the router's configuration manager). Every target object
 * URI "urn:&lt;object&gt;" is a service of this provider, read and written with {@link ApiMappingRegistry}.
 * A call runs as the API method &lt;object&gt;/&lt;method&gt; with the call's parameters on the server-side
 * methods; its result is the "return" value, an exception the fault whose code the client maps back
 * to the exception's class.
 */
public class ApiService implements ConfigManager, Provider
{
    private Call call;

    public DeploymentDescriptor query(String id)
    {
        DeploymentDescriptor dd = new DeploymentDescriptor();
        dd.setID(id);
        dd.setProviderType(DeploymentDescriptor.PROVIDER_USER_DEFINED);
        dd.setServiceClass(ApiService.class.getName());
        dd.setDefaultSMRClass(ApiMappingRegistry.class.getName());
        return dd;
    }

    public String[] list()
    {
        return new String[0];
    }

    public void setContext(ServletContext context)
    {
    }

    public void setOptions(Hashtable options)
    {
    }

    public void init()
    {
    }

    public void deploy(DeploymentDescriptor dd) throws SOAPException
    {
        throw new SOAPException(Constants.FAULT_CODE_SERVER, "Services are not deployed here");
    }

    public DeploymentDescriptor undeploy(String id) throws SOAPException
    {
        throw new SOAPException(Constants.FAULT_CODE_SERVER, "Services are not deployed here");
    }

    public void locate(DeploymentDescriptor dd, Envelope env, Call call, String methodName, String targetObjectURI, SOAPContext reqCtx)
    {
        this.call = call;
    }

    public void invoke(SOAPContext reqCtx, SOAPContext resCtx) throws SOAPException
    {
        HttpServletRequest req = (HttpServletRequest) reqCtx.getProperty(Constants.BAG_HTTPSERVLETREQUEST);
        Vector params = new Vector();
        String appId = null;
        for (Iterator it = call.getParams().iterator(); it.hasNext();)
        {
            Parameter p = (Parameter) it.next();
            params.add(new NameTypeValue(p.getName(), p.getType(), restore(p.getValue())));
            if (p.getName().equals("appId"))
                appId = (String) p.getValue();
        }
        Object result = RemoteApiServlet.run((SessionImpl) req.getAttribute(RemoteApiServlet.SESSION), appId,
            call.getTargetObjectURI().substring("urn:".length()), call.getMethodName(), params);
        if (result instanceof Throwable)
            throw new SOAPException("SOAP-ENV:" + faultCode((Throwable) result), String.valueOf(((Throwable) result).getMessage()));
        if (result instanceof Collection && !(result instanceof Vector))
            result = new Vector((Collection) result);
        try
        {
            Response response = new Response(call.getTargetObjectURI(), call.getMethodName(),
                new Parameter("return", result == null ? String.class : result.getClass(), result, null), null, null, call.getEncodingStyleURI(), resCtx);
            StringWriter envelope = new StringWriter();
            response.buildEnvelope().marshall(envelope, call.getSOAPMappingRegistry(), resCtx);
            resCtx.setRootPart(envelope.toString(), Constants.HEADERVAL_CONTENT_TYPE_UTF8);
        }
        catch (Exception e)
        {
            throw new SOAPException(Constants.FAULT_CODE_SERVER, e.toString(), e);
        }
    }

    /** The client sends its Properties and Permissions as Vectors; the server-side methods take them as they are. */
    private static Object restore(Object value)
    {
        Object first = value instanceof Vector && !((Vector) value).isEmpty() ? ((Vector) value).get(0) : null;
        List list = first instanceof PropertyImpl ? ObjectFactory.getProperties() : first instanceof PermissionImpl ? ObjectFactory.getPermissions() : null;
        if (list == null)
            return value;
        list.addAll((Vector) value);
        return list;
    }

    /**
     * The fault code (after "SOAP-ENV:") of the client's fault table that names the exception's
     * class, e.g. "Server.Unknown.8004021a" for a BadReferenceException; with the error's own code
     * where it has one.
     */
    private static String faultCode(Throwable t)
    {
        int code = t instanceof BaseRuntimeException ? ((BaseRuntimeException) t).getFaultCode() : 0;
        if (code != 0 && SOAPFacilities.exceptionFaultMap.get("Server.Unknown." + Integer.toHexString(code)) == t.getClass())
            return "Server.Unknown." + Integer.toHexString(code);
        for (Iterator it = new TreeSet(SOAPFacilities.exceptionFaultMap.keySet()).iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            if (SOAPFacilities.exceptionFaultMap.get(key) == t.getClass())
                return key.startsWith("server.unknown") ? "Server.Unknown" + key.substring(14) : "Server" + key.substring(6);
        }
        return "Server.Unknown";
    }
}
