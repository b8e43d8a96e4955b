/*
 * Describes one remote call: the target object and method names, its named parameters, and the
 * sessions that supply credentials, server configuration and propagation. It also holds an
 * optional controlling batch and flags for the expected result and for discarding it. It is
 * Serializable so that a tunnel can write the whole call to a stream. Accessors pick the server
 * URL from the configuration session according to the method, resolve the targets of single batch
 * items, and read or replace named parameters in place.
 */
package com.fentanix.wcm.api.impl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class RpcContext implements Serializable {
   /**
    * Ordered NameTypeValue entries; the constructor keeps the caller's Vector, so
    * putNamedParameter changes that same list.
    */
   private final Vector ntvList;
   private final String appId;
   private final int expectation;
   private final String targetObject;
   private final String targetMethod;
   private final boolean discardResults;
   private final BaseObjectImpl targetBaseObject;
   private final Batch controllingBatch;
   /**
    * Not final, unlike the propagation session: the credentials and configuration sessions can be
    * swapped after construction through their setters.
    */
   private SessionImpl sessionForCredentials;
   private SessionImpl sessionForConfiguration;
   private final SessionImpl sessionForPropagation;
   /**
    * Transient cache of the "object/method" label; it is null after deserialization, and
    * getObjectSlashMethod rebuilds it.
    */
   private transient String objectSlashMethod;
   
   public RpcContext (final String appId,
   		              final int expectation, 
						   final String targetObject, 
						   final String targetMethod, 
						   final BaseObjectImpl targetObjRef,
						   final Batch batch,
						   final Vector ntvList,
						   final SessionImpl sessionForCredentials,
						   final SessionImpl sessionForConfiguration,
                                                   final SessionImpl sessionForPropagation,
						   final boolean discardResults) {
      this.appId = appId;
	  this.expectation = expectation;
	  this.targetObject = targetObject;
	  this.targetMethod = targetMethod;
	  this.targetBaseObject = targetObjRef;
	  this.controllingBatch = batch;
	  this.ntvList = ntvList;
	  this.sessionForConfiguration = sessionForConfiguration;
	  this.sessionForCredentials = sessionForCredentials;
         this.sessionForPropagation = sessionForPropagation;
	  this.discardResults = discardResults;
   }

   public int getExpectation () {
      return this.expectation;
   }
   
   public Vector getNtvList () {
      return this.ntvList;
   }
   
   public String getObjectSlashMethod () {
      // Built on first use; for example, object "Realm" and method "GetUsers" give
      // "Realm/GetUsers".
      if (this.objectSlashMethod == null)
         this.objectSlashMethod = this.targetObject + "/" + this.targetMethod;
      return this.objectSlashMethod;
   }
   
   public String getTargetMethod () {
      return this.targetMethod;
   }

   public String getTargetObject () {
      return this.targetObject;
   }

   public String getUrlString () {
      return getUrlString(false);
   }

   /**
    * The flag only changes the result for SetContent, where it rewrites the upload URL's last path
    * segment.
    */
   public String getUrlString (boolean fiddleUploadUrl) {
      return selectUrlString(this.sessionForConfiguration,this.targetMethod,fiddleUploadUrl);
   }

   private static String selectUrlString (final SessionImpl configSession, String method, boolean fiddleUploadUrl) {
      String urlString;
      // Only SetContent and GetContent use the dedicated upload and download URLs. Any other
      // method uses the default remote server URL, as does either of these when its URL getter
      // throws.
      if (method.equals("SetContent")) {
         String notTheUrl = configSession.getRemoteServerUrl();
         String theUrl = null;
         try {
            theUrl = configSession.getRemoteServerUploadUrl();
         } catch (Exception e) {
            ExceptionUtil.logCatch(e);
            theUrl = notTheUrl;
         }
         urlString = theUrl;
         // Replace the suffix (servlet URL text) of the upload URL with the suffix of the default URL.
         if (fiddleUploadUrl) {
            int lastSlashAt = notTheUrl.lastIndexOf('/');
            String desiredSuffix = notTheUrl.substring(lastSlashAt);
            lastSlashAt = theUrl.lastIndexOf('/');
            String desiredPrefix = theUrl.substring(0,lastSlashAt);
            urlString = desiredPrefix + desiredSuffix;
         }
      } else if (method.equals("GetContent")) {
         String notTheUrl = configSession.getRemoteServerUrl();
         String theUrl = null;
         try {
            theUrl = configSession.getRemoteServerDownloadUrl();
         } catch (Exception e) {
            ExceptionUtil.logCatch(e);
            theUrl = notTheUrl;
         }
         urlString = theUrl;
      } else {
         urlString = configSession.getRemoteServerUrl();
      }
      return urlString;
   }

   public BaseObjectImpl getTargetBaseObject () {
      return this.targetBaseObject;
   }

   /**
    * A negative index means the call itself rather than a batch item. Otherwise the index selects
    * an item of the controlling batch, and null is returned when there is no batch.
    */
   public BaseObjectImpl getTargetBaseObjectFromBatch (int batchItem) {
      if (batchItem < 0)
         return this.targetBaseObject;
      if (this.controllingBatch == null)
         return null;
      // Batch items are expected to be BatchRequestItemImpl instances; the cast fails for any
      // other type.
      BatchRequestItemImpl breq = (BatchRequestItemImpl) this.controllingBatch.getBatchRequestItems().get(batchItem); 
      BaseObjectImpl thisItemTarget = breq.getTargetBaseObject();
      return thisItemTarget;
   }
   
   public String getTargetObjectFromBatch (int batchItem) {
      if (batchItem < 0)
         return this.targetObject;
      if (this.controllingBatch == null)
         return null;
      BatchRequestItemImpl breq = (BatchRequestItemImpl) this.controllingBatch.getBatchRequestItems().get(batchItem); 
      String thisItemTarget = breq.getObject();
      return thisItemTarget;
   }

   public String getTargetMethodFromBatch (int batchItem) {
      if (batchItem < 0)
         return this.targetMethod;
      if (this.controllingBatch == null)
         return null;
      BatchRequestItemImpl breq = (BatchRequestItemImpl) this.controllingBatch.getBatchRequestItems().get(batchItem); 
      String thisItemTarget = breq.getMethod();
      return thisItemTarget;
   }

   /**
    * With a non-negative index and no batch, both parts are null, so string concatenation yields
    * "null/null".
    */
   public String getTargetOSMFromBatch (int batchItem) {
      return getTargetObjectFromBatch(batchItem) + '/' + getTargetMethodFromBatch(batchItem);
   }

   public Batch getControllingBatch () {
      return this.controllingBatch;
   }
   
   public void setSessionForCredentials (SessionImpl sessionForCredentials) {
      this.sessionForCredentials = sessionForCredentials;
   }

   public SessionImpl getSessionForCredentials () {
      return this.sessionForCredentials;
   }
   
   public void setSessionForConfiguration (SessionImpl sessionForConfiguration) {
      this.sessionForConfiguration = sessionForConfiguration;
   }

   public SessionImpl getSessionForConfiguration () {
      return this.sessionForConfiguration;
   }

   public SessionImpl getSessionForPropagation () {
      return this.sessionForPropagation;
   }

   /**
    * Returns the value of the first entry whose name matches exactly, with case counted. A null
    * result means either that no entry matches or that the entry's stored value is null.
    */
   public Object getNamedParameter (String name) {
      for (Iterator it = this.ntvList.iterator(); it.hasNext();) {
         NameTypeValue ntv = (NameTypeValue)it.next();
         if (ntv.getName().equals(name))
            return ntv.getValue();
      }
      return null;
   }

   public void putNamedParameter (String name, Class type, Object value) {
      NameTypeValue newNTV = new NameTypeValue(name,type,value);
      // Only the first entry with the same name is replaced, and it keeps its position. A name not
      // yet present is appended at the end.
      for (int ii=0, ntvSize=this.ntvList.size(); ii<ntvSize; ii++) {
         NameTypeValue ntv = (NameTypeValue)this.ntvList.get(ii);
         if (ntv.getName().equals(name)) {
            this.ntvList.remove(ii);
            this.ntvList.add(ii,newNTV);
            return;
         } 
      }
      this.ntvList.add(newNTV);
   }
   
   public String getAppId() {
      return this.appId;
   }

   public boolean discardResults() {
      return this.discardResults;
   }
}
