/*
 * Exports objects from the target's object store as an XML manifest string. execute first finds
 * the target's object store. It then parses the caller's "filter" string into a DOM element and
 * reads an optional Integer "flags". Next it creates an empty ObjectManifest root, lets
 * ExportXML.export fill it from the store under that filter, and writes the root out as the
 * response. A missing target or store ends the call with an invalid-parameter error before any
 * parsing, a filter that does not parse gives an invalid-import error, and a failure to build the
 * output document gives an invalid-export error.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.apiimpl.util.ExportXML;
import com.fentanix.apiimpl.util.ImportExportUtil;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ZMI_Library_ExportObjects
   extends
      MethodImplementation
{
   public ZMI_Library_ExportObjects(
      Logger logger)
   {
      super(logger);
   }

   protected String conversionAuthor()
   {
      return "aim";
   }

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
      return 0;
   }

   protected String tripsPerResultItemComment()
   {
      return null;
   }

   protected boolean prefersRemoteVenue()
   {
      return false;
   }

   protected boolean stronglyPrefersRemoteVenue()
   {
      return false;
   }

   protected void execute(
      MiContext mctx)
   {
      BaseObjectImpl objRef = mctx.getTargetObject();
      if (objRef == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      ObjectStore daphneOS = null;
      // The store is taken from the target object and converted with no properties requested, and
      // a null result is rejected the same way as a missing target.
      BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
      daphneOS = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
      if (daphneOS == null)
      {
         throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
      }

      // An absent or non-String filter keeps this empty string, which the DOM parser cannot parse
      // as a document, so such a call ends in the invalid-import error below.
      String exportFilter = "";
      Object objArg = mctx.rctx.getNamedParameter("filter");
      if (objArg instanceof String)
      {
         exportFilter = (String)objArg;
      }

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // The filter comes from the caller, so external entities and DTDs are not resolved
      try
      {
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch (ParserConfigurationException e)
      {
      }
      DocumentBuilder parser = null;
      Document exportFilterDOMDoc = null;
      try
      {
         // Any failure while building the parser or parsing, including a malformed filter, is
         // reported as invalid import XML rather than passed on.
         parser = factory.newDocumentBuilder();
         InputSource inputStream = new InputSource(new StringReader(exportFilter));
         exportFilterDOMDoc = parser.parse(inputStream);
      }
      catch (Exception e)
      {
         throw ExceptionUtil.invalidImportXML(mctx.rctx.getSessionForCredentials().getLocale());
      }
      // Only the root element of the parsed filter is handed to the exporter.
      Element exportFilterNode = exportFilterDOMDoc.getDocumentElement();

      // flags stays null unless the caller supplied an Integer, and null is passed to the exporter
      // as it is.
      Integer flags = null;
      objArg = mctx.rctx.getNamedParameter("flags");
      if (objArg instanceof Integer)
      {
         flags = (Integer)objArg;
      }

      Element exportXMLNode = null;
      try
      {
         // The output goes into a fresh document from the same factory, with ObjectManifest as its
         // only root element, and export then fills it.
         Document exportXMLDOMDoc = factory.newDocumentBuilder().newDocument();
         exportXMLNode = exportXMLDOMDoc.createElement("ObjectManifest");
         exportXMLDOMDoc.appendChild(exportXMLNode);
      }
      catch (Exception e)
      {
         throw ExceptionUtil.invalidExportXML(mctx.rctx.getSessionForCredentials().getLocale());
      }
      ExportXML.export(mctx.getDomain(), daphneOS, exportXMLNode, exportFilterNode, flags, null);
      // The filled manifest is written out as text, and that text becomes the response string.
      StringBuffer sb = new StringBuffer();
      ImportExportUtil.nodeToBuffer(exportXMLNode, sb, 0, false);
      mctx.setResponse(sb.toString());
   }
}
