package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.publishing.PublishStyleTemplate;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Util;
import com.fentanix.wcm.api.impl.WcmString;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;

public class PublishUtils {
    // Not instantiable, intentionally.
    private PublishUtils(){}
    
    /**
     * "contentElements" is always set before the XML is parsed. If parsing then fails, the
     * parameter stays set while the BaseRuntimeException propagates.
     */
    protected static void doPublishTemplateSetContentExtraStuff(
            MiContext mctx, 
            Document dapDoc, 
            byte[] contentAsBytes) 
    {        
        // PublishTemplates have no storage mechanism for raw content, 
        // the raw content states effectively relates to the StyleTemplate
        // property on the target PublishTemplate object.
        // So what we have to do in order to create the content is 
        // create the base document, supply the XML content as
        // a standard content element, and then pluck off the 
        // StyleTemplateGuid, turn it into a reference to an object on the 
        // server, and then shove that reference into the StyleTemplate as
        // an object value (not its id!).
        //
        // The content element is put into the current context, where the
        // result handler can use it.
       
        TransportInputStream tis = 
            new TransportInputStream(new ByteArrayInputStream(contentAsBytes),
            contentAsBytes.length,
            1, // contentType=ContentTypeImpl 
            "application/x-filenet-publishtemplate",
            "PubTempl.xml"
            );
        
        // The parameter is registered with Vector as its declared type, holding exactly one
        // content element.
        Vector v = new Vector(1);
        v.add(tis);
        mctx.rctx.putNamedParameter("contentElements", v.getClass(), v);
        
        // Now, more stuff.  Fetch the StyleTemplateGuid from the raw content
        // and plug it into the StyleTemplate property object value.
        String stId = findStIdInBlob(mctx, contentAsBytes);
        // A missing or empty id leaves the StyleTemplate property untouched rather than clearing
        // it.
        if (stId == null || stId.length() == 0) {
            return;
        }
        Id id = new Id(stId);
        ObjectStore dapOS = dapDoc.getObjectStore();
        PublishStyleTemplate st = Factory.PublishStyleTemplate.getInstance(dapOS, id);
        dapDoc.getProperties().putObjectValue("StyleTemplate", st);
        
    }

    /**
     * Element names handed to Util.getValueAtNodePath, starting from the document element:
     * publishtemplatecontent, then newinstructions, then styletemplateid.
     */
    private static String[] stPath 
        = new String[] {  "publishtemplatecontent", 
                "newinstructions", 
                "styletemplateid" 
        };
    /**
     * One factory is shared and configured once. A new DocumentBuilder is made per parse, because
     * DocumentBuilder instances are not thread-safe.
     */
    private static DocumentBuilderFactory dbf;
    static {
        dbf = DocumentBuilderFactory.newInstance();
        // Merge CDATA sections into the adjacent text.
        dbf.setCoalescing(true);
        // Do not load external entities or DTDs referenced by the content.
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // If a feature is unsupported, the remaining setFeature calls in this block are
            // skipped. Parsing then continues with the parser's defaults.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // The parser does not support these features.
        }
    }
    
    private static String findStIdInBlob (
            MiContext mctx, 
            byte[] contentAsBytes) {
        
        org.w3c.dom.Document domDoc;
        
        try {
            DocumentBuilder docBld = dbf.newDocumentBuilder();
            // Any failure, whether malformed XML or a read error, is wrapped in a
            // BaseRuntimeException carrying a localized message and the original cause.
            domDoc = docBld.parse(new ByteArrayInputStream(contentAsBytes));
        } catch (Exception e) {
            Locale locale = mctx.rctx.getSessionForCredentials().getLocale();
            WcmString ws = new WcmString(locale, "api.publishutils.badparse",
                    "The PublishTemplate XML content failed parsing.");
            BaseRuntimeException bre = new BaseRuntimeException(ws.toString());
            ExceptionUtil.initCause(bre, e);
            throw bre;
        }
        
        Node rootNode = domDoc.getDocumentElement();
        String stId = Util.getValueAtNodePath(rootNode, stPath);
        return stId;
    }
    
}
