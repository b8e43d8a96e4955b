/*
 * Provides input streams for document content that can pass through Java serialization. The nested
 * RetrievalInputStream either reads from a wrapped stream or, when deferredOpen is set, fetches
 * its stream on the first stream call from the owning annotation, version series or document. On
 * serialization, writeObject stores the metadata and, unless the open is deferred, the full
 * content bytes. readObject restores that state, and readResolve then swaps in a fresh stream over
 * those bytes, or a deferred one with no wrapped stream that carries the base object. The outer
 * class is a plain FilterInputStream wrapper that may hold no stream.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Annotation;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersionSeries;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;

@SuppressWarnings("serial")
public class SerializableTransportInputStream extends FilterInputStream
{

  // constructor used to create null SerializableTransportInputStream
  public SerializableTransportInputStream()
  {
    super(null);
  }

    public SerializableTransportInputStream(InputStream in)
    {
    	super(in);
    }

    /**
     * Content stream that also records the content element, size, sequence number and the base
     * object it came from. Each overridden stream method first checks deferredOpen. If it is set,
     * the method loads the real stream and then repeats the same call, which now takes the
     * non-deferred branch because the load cleared the flag.
     */
    public static class RetrievalInputStream extends TransportInputStream implements Serializable
    {

        // if non-null, must be disconnected when disposing of stream
        private HttpURLConnection http = null;

        /**
         * Constructor.
         * @param in The input stream.
         * @param http The http connection, may be null.
         */
        public RetrievalInputStream(InputStream in,HttpURLConnection http) {
        	super(in);
        	// Keeping the connection lets close() disconnect it; with null, a non-deferred close()
        	// closes the wrapped stream instead.
        	this.http = http;
        }

        /**
         * Builds a stream without a connection and sets all metadata at once; the sequence number
         * given here later selects the element fetched by a deferred open.
         */
        public RetrievalInputStream(InputStream in,
        		                           long contentSize,
                                           int contentElement,
                                           String mimeType,
                                           String filename,
                                           int    elementSeqNbr)
        {
            this(in,(HttpURLConnection)null);
            setContentSize(contentSize);
            setContentElement(contentElement);
            setMimeType(mimeType);
            setFilename(filename);
            setElementSequenceNumber(elementSeqNbr);
        }

        /**
         * With a deferred open the content is fetched first, so closing a deferred stream that was
         * never read still performs that retrieval. A held connection is disconnected and cleared,
         * so a second close reaches super.close; without a connection the wrapped stream is closed
         * directly.
         */
        public void close() throws IOException {
            if(deferredOpen)
            {
                retrieveDeferredDocContent();
                close();
            }
            else if (http != null)
            {
               http.disconnect();
               http = null;
            }
            else
            {
                super.close();
            }
        }

        /**
         * The recursive call runs at most once, because retrieveDeferredDocContent clears
         * deferredOpen before it returns normally.
         */
        public int available() throws IOException {
            if(deferredOpen)
            {
                retrieveDeferredDocContent();
                return available();
            }
            else
            {
                return super.available();
            }
        }

        /**
         * mark declares no IOException, and retrieveDeferredDocContent declares none either, so
         * the same deferred pattern fits here.
         */
        public void mark(int readlimit) {
            if(deferredOpen)
            {
                retrieveDeferredDocContent();
                mark(readlimit);
            }
            else
            {
                super.mark(readlimit);
            }
        }
        public boolean markSupported() {
            if(deferredOpen)
            {
                retrieveDeferredDocContent();
                return markSupported();
            }
            else
            {
                return super.markSupported();
            }
        }
        public int read() throws IOException {
            if(deferredOpen)
            {
                retrieveDeferredDocContent();
                return read();
            }
            else
            {
                return super.read();
            }
        }
        public int read(byte[] b) throws IOException {
            if(deferredOpen)
            {
                retrieveDeferredDocContent();
                return read(b);
            }
            else
            {
                return super.read(b);
            }
        }
        public int read(byte[] b, int off, int len) throws IOException {
            if(deferredOpen)
            {
                retrieveDeferredDocContent();
                return read(b,off,len);
            }
            else
            {
                return super.read(b,off,len);
            }
        }
        public void reset() throws IOException {
            if(deferredOpen)
            {
                retrieveDeferredDocContent();
                reset();
            }
            else
            {
                super.reset();
            }
        }
        public long skip(long n) throws IOException {
            if(deferredOpen)
            {
                retrieveDeferredDocContent();
                return skip(n);
            }
            else
            {
                return super.skip(n);
            }
        }


        /**
         * Looks up this stream's content element on the base object and adopts its content stream
         * as the wrapped stream. The base object is tested as Annotation, then VersionSeries, then
         * Document; if it is none of these, or null, nothing is fetched.
         */
        private void retrieveDeferredDocContent()
        {
        	BaseObjectImpl boi = getBaseObject();
        	TransportInputStream tis = null;
        	if(boi instanceof Annotation)
        	{
        		Annotation anno = (Annotation)boi;
                // The stored sequence number is passed plus one, so a stream with sequence number
                // 0 asks for content element 1.
                tis = anno.getContentElement(getElementSequenceNumber()+1);
        	}
        	else if(boi instanceof VersionSeries)
        	{
        		VersionSeries vs = (VersionSeries)boi;
               	tis = vs.getContentElement(getElementSequenceNumber()+1);
        	}
        	else if(boi instanceof Document)
        	{
        		Document doc = (Document)boi;
               	tis = doc.getContentElement(getElementSequenceNumber()+1);
        	}
        	// When nothing was found, the wrapped stream stays as it was; after readResolve of a
        	// deferred stream that is null.
        	if(tis != null)
        	{
        	   this.in = tis.getContentStream();
        	}
            // Cleared on every completed call, even when no stream was found, so the delegating
            // methods recurse only once.
            deferredOpen = false;
        }

        /**
         * Selects the content element for a deferred open; readObject uses 0 when the field is
         * absent.
         */
        private int elementSeqNbr = 0;
        public int getElementSequenceNumber() {
            return elementSeqNbr;
        }
        public void setElementSequenceNumber(int elementSeqNbr) {
            this.elementSeqNbr = elementSeqNbr;
        }

        /**
         * Cached copy of the whole content, filled when the stream is gathered for serialization
         * or restored by readObject.
         */
        private byte[] bytes = null;
        protected byte[] getBytes() {
            return bytes;
        }
        /**
         * On the first call, gathers the wrapped stream into the cache; later calls return the
         * cached array, so serializing twice reuses the same bytes.
         */
        protected byte[] getOrGatherBytes() throws IOException {
            if(bytes == null)
            {
                bytes = Util.gatherStreamToBytes(this.in);
            }
            return bytes;
        }
        protected void setBytes(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * When true, no stream has been opened yet, and one is fetched through the base object on
         * first use.
         */
        private boolean deferredOpen = false;
        public boolean getDeferredOpen() {
            return deferredOpen;
        }
        public void setDeferredOpen(boolean deferredOpen) {
            this.deferredOpen = deferredOpen;
        }

        /**
         * Owner of the content; only a deferred open reads it, but it is written into the
         * serialized map in both modes.
         */
        private BaseObjectImpl baseObject = null;

        public BaseObjectImpl getBaseObject() {
			return baseObject;
		}
		public void setBaseObject(BaseObjectImpl baseObject) {
			this.baseObject = baseObject;
		}
		/*
         * Serialization support
         */

        protected static final String FILENAME = "filename";
        /**
         * FILENAME, MIMETYPE, BYTES and BASEOBJECT are keys inside the serialized map; ELEMENT,
         * SIZE, SEQUENCENUMBER and DEFERREDOPEN name top-level persistent fields.
         */
        protected static final String MIMETYPE = "mimetype";
        protected static final String ELEMENT = "element";
        protected static final String SIZE = "size";
        protected static final String BYTES = "bytes";
        protected static final String SEQUENCENUMBER = "seqno";
        protected static final String DEFERREDOPEN = "deferredopen";
        protected static final String BASEOBJECT = "baseobject";

        private static final long serialVersionUID = -4846791583317622777L;
        /**
         * Name of the persistent field holding a HashMap with the filename, mime type, bytes and
         * base object.
         */
        private static final String IBMAP = "ibmap";
        /**
         * Declares the fields that writeObject puts and readObject gets; each name and type must
         * match both, or PutField.put and GetField.get throw IllegalArgumentException.
         */
        private static final ObjectStreamField[] serialPersistentFields =
        {
            new ObjectStreamField(ELEMENT,int.class),
            new ObjectStreamField(SIZE,long.class),
            new ObjectStreamField(SEQUENCENUMBER,int.class),
            new ObjectStreamField(IBMAP,HashMap.class),
            new ObjectStreamField(DEFERREDOPEN,boolean.class)
        };

        // called to convert deserialized object into object to be used by client
        private Object readResolve() throws ObjectStreamException
        {
            // The deserialized instance is discarded in favour of a new stream built from its
            // restored state. A non-deferred result reads the restored bytes from the start; a
            // deferred one gets a null wrapped stream plus the base object, so its first stream
            // call triggers retrieval.
            boolean defOpen = getDeferredOpen();

            ByteArrayInputStream bytesIn = null;
            if(!defOpen)
            {
                bytesIn = new ByteArrayInputStream(getBytes());
            }
            RetrievalInputStream rit = new RetrievalInputStream(bytesIn,
                                                                (HttpURLConnection)null);
            rit.setContentSize(getContentSize());
            rit.setContentElement(getContentElement());
            rit.setMimeType(getMimeType());
            rit.setFilename(getFilename());
            rit.setElementSequenceNumber(getElementSequenceNumber());
            rit.setDeferredOpen(defOpen);

            if(defOpen)
            {
                rit.setBaseObject(getBaseObject());
            }

            return rit;
        }

        // writes the persistent fields; the content bytes are gathered unless the open is deferred
        private void writeObject(ObjectOutputStream s) throws IOException
        {
            // Every value goes into a PutField and writeFields sends them together, so the order
            // of the put calls does not affect the stream format.
            Logger sl = Util.serializableLogger;
            if(sl.isDebugEnabled()) sl.debug("writeObject " + this);

            if(sl.isDebugEnabled()) sl.debug("writeObject s.putFields");
            ObjectOutputStream.PutField pf = s.putFields();
            boolean defOpen = getDeferredOpen();
            pf.put(DEFERREDOPEN,defOpen);

            HashMap ibmap = new HashMap();
            ibmap.put(FILENAME,getFilename());
            ibmap.put(MIMETYPE,getMimeType());
            // Gathering reads the whole wrapped stream into memory; a deferred stream has no
            // opened stream to read, so only its metadata and base object are written.
            if(!defOpen)
            {
                ibmap.put(BYTES,getOrGatherBytes());
            }
            // Written in both modes, so a non-null base object must itself be serializable or
            // writing the map fails.
            ibmap.put(BASEOBJECT, getBaseObject());
            if(sl.isDebugEnabled()) sl.debug("writeObject pf.put " + IBMAP + " " + ibmap);
            pf.put(IBMAP,ibmap);

            if(sl.isDebugEnabled()) sl.debug("writeObject pf.put " + ELEMENT + " " + getContentElement());
            pf.put(ELEMENT, getContentElement());
            if(sl.isDebugEnabled()) sl.debug("writeObject pf.put " + SIZE + " " + getContentSize());
            pf.put(SIZE, getContentSize());
            if(sl.isDebugEnabled()) sl.debug("writeObject pf.put " + SEQUENCENUMBER + " " + getElementSequenceNumber());
            pf.put(SEQUENCENUMBER,getElementSequenceNumber());
            if(sl.isDebugEnabled()) sl.debug("writeObject s.writeFields");
            s.writeFields();
            if(sl.isDebugEnabled()) sl.debug("writeObject done RetrievalInputStream");
        }

        // reads the persistent fields written by writeObject
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
        {
            Logger sl = Util.serializableLogger;
            if(sl.isDebugEnabled()) sl.debug("readObject " + this);

            if(sl.isDebugEnabled()) sl.debug("readObject s.readFields");
            ObjectInputStream.GetField gf = s.readFields();

            // Defaults apply when a field is absent from the stream: deferredopen false here,
            // element 1, size -1 and sequence number 0 below.
            boolean defOpen = gf.get(DEFERREDOPEN,false);
            setDeferredOpen(defOpen);

            if(sl.isDebugEnabled()) sl.debug("readObject gf.get " + IBMAP);
            // The filename and mime type are read from the map in both modes; the bytes are read
            // only when the open is not deferred.
            HashMap ibmap = (HashMap)gf.get(IBMAP,null);
            
            if(sl.isDebugEnabled()) sl.debug("readObject " + IBMAP + " " + ibmap);
            setFilename((String)ibmap.get(FILENAME));
            setMimeType((String)ibmap.get(MIMETYPE));

            if(!defOpen)
            {
                setBytes((byte[])ibmap.get(BYTES));
            }
            setBaseObject((BaseObjectImpl)ibmap.get(BASEOBJECT));
            setContentElement(gf.get(ELEMENT,1));
            setContentSize(gf.get(SIZE,-1L));
            setElementSequenceNumber(gf.get(SEQUENCENUMBER,0));
            if(sl.isDebugEnabled()) sl.debug("readObject done RetrievalInputStream");
        }
    }
}
