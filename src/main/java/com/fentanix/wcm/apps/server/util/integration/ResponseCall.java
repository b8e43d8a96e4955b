package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.toolkit.server.util.FrameworkException;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * The answer to an integration command: the id, name and version of the command and the request
 * information of the client, a return code (0 when the command completed, 1020 when the user
 * cancelled it, others for errors), a message, error details and the result parameters.
 * A web-based client gets it as parameters of its response URL (see IntegrationUtil), a thick
 * client reads it as XML from the integration response servlet (see writeXML).
 */
public class ResponseCall
{
    /**
     * The result parameters: each value a String or a String[].
     */
    protected Map parameters;

    private ClientRequestInfo clientRequestInfo;
    private int id;
    private String name;
    private String version;
    private int returnCode;
    private String message;
    private String details;

    public ResponseCall()
    {
    }

    /**
     * A response to the command, carrying its id, name, version and client request information.
     * Without a command (null) these stay unset.
     */
    public ResponseCall(CommandCall command)
    {
        if (command != null)
        {
            clientRequestInfo = command.getClientRequestInfo();
            id = command.getId();
            name = command.getName();
            version = command.getVersion();
        }
    }

    public void setClientRequestInfo(ClientRequestInfo clientRequestInfo)
    {
        this.clientRequestInfo = clientRequestInfo;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setParameters(Map parameters)
    {
        this.parameters = parameters;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setDetails(String details)
    {
        this.details = details;
    }

    /**
     * Makes this the answer to a command that failed with the exception: the return code a
     * ThickClientIntegrationException carries, else 1040 (the command failed), the message of the
     * exception and its stack trace as details.
     */
    public void processException(FrameworkException e)
    {
        Throwable cause = e.getCauseException();
        if (cause instanceof ThickClientIntegrationException)
            returnCode = ((ThickClientIntegrationException) cause).getResponseCode();
        else
            returnCode = 1040;
        message = e.getLocalizedMessage();
        details = e.extractStackTrace();
    }

    /**
     * Writes the response as an XML document, in the form of the command document it answers:
     * <pre>
     * &lt;responsecall&gt;
     *   &lt;clientrequestinfo&gt;...as received with the command...&lt;/clientrequestinfo&gt;
     *   &lt;response&gt;
     *     &lt;id/&gt; &lt;name/&gt; &lt;version/&gt; &lt;returncode/&gt; &lt;message/&gt; &lt;details/&gt;
     *     &lt;parameters&gt;
     *       &lt;parameter&gt;&lt;name/&gt;&lt;value/&gt;...one value element per value...&lt;/parameter&gt;
     *     &lt;/parameters&gt;
     *   &lt;/response&gt;
     * &lt;/responsecall&gt;
     * </pre>
     * Elements without a value are left out.
     */
    public void writeXML(Writer w) throws IOException
    {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.write("<responsecall>\n");
        if (clientRequestInfo != null)
            w.write(clientRequestInfo.toString());
        w.write("<response>\n");
        writeElement(w, "id", String.valueOf(id));
        writeElement(w, "name", name);
        writeElement(w, "version", version);
        writeElement(w, "returncode", String.valueOf(returnCode));
        writeElement(w, "message", message);
        writeElement(w, "details", details);
        w.write("<parameters>\n");
        if (parameters != null)
        {
            Iterator iter = parameters.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                w.write("<parameter>");
                writeElement(w, "name", (String) entry.getKey());
                Object value = entry.getValue();
                if (value instanceof String[])
                {
                    String[] values = (String[]) value;
                    for (int i = 0; i < values.length; i++)
                        writeElement(w, "value", values[i]);
                }
                else if (value != null)
                {
                    writeElement(w, "value", value.toString());
                }
                w.write("</parameter>\n");
            }
        }
        w.write("</parameters>\n");
        w.write("</response>\n");
        w.write("</responsecall>\n");
    }

    private static void writeElement(Writer w, String name, String text) throws IOException
    {
        if (text != null)
            w.write("<" + name + ">" + WcmXMLUtil.encodeForXML(text) + "</" + name + ">\n");
    }
}
