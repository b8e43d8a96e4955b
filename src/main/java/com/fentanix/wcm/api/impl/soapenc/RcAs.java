package com.fentanix.wcm.api.impl.soapenc;

import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.NameTypeValue;
import com.fentanix.wcm.api.impl.PermissionsImpl;
import com.fentanix.wcm.api.impl.RcImplementation;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.WcmString;
import com.fentanix.wcm.api.impl.content.ContentRetrieval;
import com.fentanix.wcm.api.impl.content.ContentSave;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Performs a call as a SOAP RPC over HTTP to the remote server URL, encoded by the shared
 * AsSerializer. Document content goes over plain HTTP instead: GetContent through
 * ContentRetrieval and a Document's SetContent through ContentSave.
 */
public class RcAs extends RcImplementation {

    public RcAs (Logger lgr) {
        super(lgr);
    }

    public void clearState() {
        this.rctx = null;
    }

    public Object doRpc (RpcContext rctx) {
        this.rctx = rctx;
        String method = rctx.getTargetMethod();
        if (method.equals("GetContent"))
            return new ContentRetrieval(logger).getContent(rctx);
        if (method.equals("SetContent") && "Document".equals(rctx.getTargetObject())) {
            new ContentSave().saveContent(rctx);
            return null;
        }
        // Any other SetContent goes to the upload server, at the path of the SOAP servlet.
        String urlString = rctx.getUrlString(true);
        Locale locale = rctx.getSessionForCredentials().getLocale();
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            ExceptionUtil.logCatch(e);
            throw ExceptionUtil.badListenerUrl(urlString, locale);
        }
        if (logger.isWarningEnabled()) logger.warn(rctx.getObjectSlashMethod() + " AS impl: " + urlString);

        OrSOAPMappingRegistry smr = new OrSOAPMappingRegistry();
        smr.sctx.setRpcContext(rctx);
        // the call's target is the parent of the objects it answers, as a batch item's target is of its result
        smr.sctx.setPropertyParent(rctx.getTargetBaseObject());
        smr.sctx.setLogger(logger);
        ConnectionWrapper connection = new ConnectionWrapper(rctx, logger);
        connection.setBuzzSmr(smr);

        Call call = new Call();
        call.setSOAPMappingRegistry(smr);
        call.setSOAPTransport(connection);
        call.setTargetObjectURI("urn:" + rctx.getTargetObject());
        call.setMethodName(method);
        call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
        call.setParams(ntvsToParams(rctx.getNtvList()));
        try {
            Response response = call.invoke(url, "");
            if (response.generatedFault())
                throw SOAPFacilities.convertSoapFault(urlString, rctx.getObjectSlashMethod(),
                    rctx.getTargetBaseObject(), response.getFault(), locale);
            Parameter ret = response.getReturnValue();
            return ret == null ? null : ret.getValue();
        } catch (SOAPException e) {
            ExceptionUtil.logCatch(e);
            WcmString errMsg = new WcmString (locale,"api.rcas.dorpc1","There was a problem while sending the request to {0} or reading its response; exception was {1}",urlString,e.toString());
            BaseRuntimeException bre = new BaseRuntimeException(errMsg.toString());
            ExceptionUtil.initCause(bre,e);
            throw bre;
        } finally {
            smr.sctx.clear();
        }
    }

    /**
     * Turns a list of NameTypeValue parameters into SOAP Parameters, in the same order. A
     * collection the AsSerializer does not encode itself is sent as a Vector.
     */
    public static Vector ntvsToParams (Vector ntvs) {
        if (ntvs == null)
            return null;
        Vector params = new Vector(ntvs.size());
        for (Iterator it = ntvs.iterator(); it.hasNext();) {
            NameTypeValue ntv = (NameTypeValue)it.next();
            Class type = ntv.getType();
            Object value = ntv.getValue();
            if (value instanceof Collection && !(value instanceof Vector) && !(value instanceof PermissionsImpl)) {
                value = new Vector((Collection)value);
                type = Vector.class;
            }
            params.add(new Parameter(ntv.getName(), type, value, null));
        }
        return params;
    }
}
