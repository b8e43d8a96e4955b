/*
 * Downloads one content element of a document, version series or annotation over HTTP from the
 * session's configured download URL. The public getContent picks the id that matches the target
 * and the requested element number. The private overload builds the query URL with ArgCoding,
 * sends the credentials token and extra transport headers, and reads status and metadata headers.
 * That metadata is kept in instance fields and handed to a RetrievalInputStream, which wraps both
 * the response stream and the open connection.
 */
package com.fentanix.wcm.api.impl.content;

import com.fentanix.wcm.api.Annotation;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.SerializableTransportInputStream;
import com.fentanix.wcm.api.impl.SessionImpl;
import com.fentanix.wcm.api.impl.WcmString;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ContentRetrieval
{
  private Logger logger;
  
  public ContentRetrieval(Logger logger)
  {
    this.logger = logger;
  }
  
  private long contentSize = -1L;
  private String contentType;
  private String filename;
  private int elementSequenceNbr = 0;
  
  public TransportInputStream getContent(RpcContext context)
  {
    Vector contentElements = (Vector)context.getNamedParameter("contentElements");
    // Only the first entry of the contentElements parameter is used; it must be an Integer element
    // number, counted from 1.
    int elementNumber = ((Integer)contentElements.get(0)).intValue();
    BaseObjectImpl target = context.getTargetBaseObject();
    String objectStoreId = target.getObjectStoreIdLocally();
    String documentId = null;
    String versionSeriesId = null;
    String annotationId = null;
    // The checks run in this order and set exactly one id, so an object matching several kinds is
    // treated by its first match. A target of none of these kinds leaves all three null and is
    // rejected below.
    if ((target instanceof Annotation)) {
      annotationId = target.getIdLocally();
    } else if ((target instanceof VersionSeries)) {
      versionSeriesId = target.getIdLocally();
    } else if ((target instanceof Document)) {
      documentId = target.getIdLocally();
    }
    return getContent(objectStoreId, documentId, versionSeriesId, annotationId, context.getSessionForCredentials(), context.getSessionForConfiguration(), elementNumber, false);
  }
  
  private TransportInputStream getContent(String objectStoreId, String documentId, String versionSeriesId, String annotationId, SessionImpl credentialsSession, SessionImpl configurationSession, int elementNumber, boolean isRetry)
  {
    Hashtable transportHeaders = configurationSession.getTransportHeaders();
    String token = credentialsSession.getToken();
    String downloadUrl = configurationSession.getRemoteServerDownloadUrl();
    // The metadata fields are reset on every call, including the retry, so nothing from an earlier
    // response carries into this one.
    this.contentSize = -1L;
    this.contentType = null;
    this.filename = null;
    this.elementSequenceNbr = 0;
    Object unused1 = null;
    if ((objectStoreId == null) || (objectStoreId.length() == 0) || (downloadUrl == null) || (downloadUrl.length() == 0) || ((documentId == null) && (versionSeriesId == null) & (annotationId == null)) || (elementNumber < 1))
    {
      String message = WcmString.localize(credentialsSession.getLocale(), "api.ContentRetrieval.missingParam", "ContentRetrieval: missing or bad parameters");
      IllegalArgumentException illegalArgument = new IllegalArgumentException(message);
      ExceptionUtil.logMe(illegalArgument);
      throw illegalArgument;
    }
    Object unused2 = null;
    Object unused3 = null;
    Object unused4 = null;
    String step = "new URL";
    StringBuffer buffer = new StringBuffer(downloadUrl);
    buffer.append("?obsid=").append(ArgCoding.encode(objectStoreId, false));
    if (versionSeriesId != null) {
      buffer.append("&vsid=").append(ArgCoding.encode(versionSeriesId, false));
    }
    if (documentId != null) {
      buffer.append("&docid=").append(ArgCoding.encode(documentId, false));
    }
    if (annotationId != null) {
      buffer.append("&annoid=").append(ArgCoding.encode(annotationId, false));
    }
    // Element 1 is sent without an elem argument, so a request for element 3 adds "&elem=3" while
    // element 1 adds nothing.
    if (elementNumber > 1) {
      buffer.append("&elem=").append(Integer.toString(elementNumber));
    }
    URL url;
    try
    {
      url = new URL(buffer.toString());
    }
    catch (MalformedURLException e)
    {
      ExceptionUtil.logCatch(e);
      Locale urlErrorLocale = credentialsSession.getLocale();
      throw new BaseRuntimeException(WcmString.localize(urlErrorLocale, "api.ContentRetrieval.malformedUrl", "ContentRetrieval: invalid server URL: {0}", downloadUrl));
    }
    HttpURLConnection connection;
    ResponseStatus status;
    try
    {
      // step names the last operation started, so an IOException in this block is reported
      // together with the stage where it happened.
      step = "openConnection";
      connection = (HttpURLConnection)url.openConnection();
      connection.setDoInput(true);
      connection.setDoOutput(false);
      connection.setUseCaches(false);
      step = "setRequestProperty";
      connection.setRequestProperty("X-Authorization", token);
      if ((transportHeaders != null) && (transportHeaders.size() > 0))
      {
        step = "moreHeaders.keys";
        Enumeration keys = transportHeaders.keys();
        while (keys.hasMoreElements())
        {
          step = "keys.nextElement";
          String headerName = (String)keys.nextElement();
          step = "setRequestProperty.keys";
          connection.setRequestProperty(headerName, (String)transportHeaders.get(headerName));
        }
      }
      step = "connect";
      connection.connect();
      step = "getResponseCode";
      try
      {
        int responseCode = connection.getResponseCode();
        status = new ResponseStatus(responseCode, connection.getResponseMessage());
      }
      catch (FileNotFoundException e)
      {
        ExceptionUtil.logCatch(e);
        // When reading the response code throws, the status is rebuilt from header field 0, the
        // raw status line.
        status = new ResponseStatus(connection.getHeaderField(0));
      }
      catch (IOException e)
      {
        ExceptionUtil.logCatch(e);
        status = new ResponseStatus(connection.getHeaderField(0));
      }
    }
    catch (IOException e)
    {
      ExceptionUtil.logCatch(e);
      Locale ioErrorLocale = credentialsSession.getLocale();
      throw new BaseRuntimeException(WcmString.localize(ioErrorLocale, "api.ContentRetrieval.ioException", "ContentRetrieval {0}: {1}", step, e.toString()));
    }
    if (status.isError())
    {
      status.parseStatusDetail(connection.getHeaderField("X-Status-Detail"));
      // On a clock mismatch, adopt the server's time and retry once.
      if (status.isTimeMismatchError()) {
        // isRetry limits this to one retry: the nested call passes true, so a second clock
        // mismatch falls through to check and fails normally. Without a DATE header no retry is
        // made.
        if (false == isRetry)
        {
          Object unused5 = null;
          String dateHeader = connection.getHeaderField("DATE");
          if ((dateHeader != null) && (dateHeader.length() != 0))
          {
            credentialsSession.setRemoteServerTime(dateHeader);
            connection.disconnect();
            return getContent(objectStoreId, documentId, versionSeriesId, annotationId, credentialsSession, configurationSession, elementNumber, true);
          }
        }
      }
    }
    Locale locale = credentialsSession.getLocale();
    try
    {
      // check throws for an error status, and the connection is closed before the exception
      // propagates, because no stream will take it over.
      status.check("ContentRetrieval", locale);
    }
    catch (RuntimeException e)
    {
      connection.disconnect();
      throw e;
    }
    // An unparsable length or sequence header is ignored, leaving contentSize at -1 and
    // elementSequenceNbr at 0, but an explicit negative sequence number is rejected below.
    String lengthHeader = connection.getHeaderField("content-length");
    try
    {
      if (lengthHeader != null) {
        this.contentSize = Long.parseLong(lengthHeader.trim(), 10);
      }
    }
    catch (NumberFormatException e)
    {
      ExceptionUtil.logIgnore(e);
    }
    String sequenceHeader = connection.getHeaderField("Element-Sequence-Number");
    try
    {
      if (sequenceHeader != null) {
        this.elementSequenceNbr = Integer.parseInt(sequenceHeader.trim(), 10);
      }
    }
    catch (NumberFormatException e)
    {
      ExceptionUtil.logIgnore(e);
    }
    if (this.elementSequenceNbr < 0) {
      throw new BaseRuntimeException(WcmString.localize(locale, "api.ContentRetrieval.invalidElementSequenceNumber", "ContentRetrieval: Invalid Element-Sequence-Number"));
    }
    String typeHeader = connection.getHeaderField("content-type");
    if ((typeHeader != null) && (typeHeader.length() > 0)) {
      // The content type is percent-decoded like the file name, so encoded characters in the
      // header come back as plain text.
      this.contentType = ArgCoding.decode(typeHeader.trim());
    } else {
      this.contentType = null;
    }
    String dispositionHeader = connection.getHeaderField("content-disposition");
    if (dispositionHeader != null)
    {
      String disposition = dispositionHeader.trim();
      // An optional leading "attachment;" is stripped, and the value must then start with
      // "filename=" and have at least one character after it. For "attachment; filename=a%20b.txt"
      // the name decodes to "a b.txt", and a name that trims or decodes to empty is stored as
      // null.
      if ((disposition.length() > 12) && (disposition.substring(0, 11).equalsIgnoreCase("attachment;"))) {
        disposition = disposition.substring(11).trim();
      }
      if ((disposition.length() < 10) || (!disposition.substring(0, 9).equalsIgnoreCase("filename="))) {
        throw new BaseRuntimeException(WcmString.localize(locale, "api.ContentRetrieval.invalidContentDisposition", "ContentRetrieval: Invalid Content-Disposition"));
      }
      this.filename = ArgCoding.decode(disposition.substring(9).trim());
      if (this.filename.length() == 0) {
        this.filename = null;
      }
    }
    Object unused6 = null;
    InputStream inputStream;
    try
    {
      inputStream = connection.getInputStream();
    }
    catch (IOException e)
    {
      ExceptionUtil.logCatch(e);
      throw new BaseRuntimeException(WcmString.localize(locale, "api.ContentRetrieval.ioException2", "ContentRetrieval getInputStream: {0}", e.toString()));
    }
    // The connection is not disconnected here; it is passed to the returned stream together with
    // the response body and the parsed metadata.
    SerializableTransportInputStream.RetrievalInputStream retrievalStream = new SerializableTransportInputStream.RetrievalInputStream(inputStream, connection);
    retrievalStream.setMimeType(this.contentType);
    retrievalStream.setContentElement(elementNumber);
    retrievalStream.setFilename(this.filename);
    retrievalStream.setContentSize(this.contentSize);
    retrievalStream.setElementSequenceNumber(this.elementSequenceNbr);
    return retrievalStream;
  }
}
