/*
 * Wraps an input stream together with its content size, content element number, MIME type and file
 * name. The size starts as CONTENT_SIZE_UNKNOWN, and getContentSize then falls back to the bytes
 * left in a wrapped ByteArrayInputStream. On serialization the class writes no fields of its own.
 * Instead it is replaced by a RetrievalInputStream built from the getters, so its metadata travels
 * in that form.
 */
package com.fentanix.wcm.api;

import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.SerializableTransportInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;

public class TransportInputStream extends
        SerializableTransportInputStream implements
        Serializable
{
    /**
     * This marks a size that is not yet known; getContentSize tests for -1 directly.
     */
    public static final long CONTENT_SIZE_UNKNOWN = -1;

    public TransportInputStream(InputStream in, long contentSize,
                                int contentElement, String mimeType,
                                String filename)
    {
        super(in);
        this.contentSize = contentSize;
        this.contentElement = contentElement;
        this.mimeType = mimeType;
        this.filename = filename;
    }


    /**
     * Leaves the metadata at its defaults: size unknown, element 1, and no MIME type or file name.
     */
    public TransportInputStream(InputStream in) {
        super(in);
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public long getContentSize()
    {
        // An unknown size of an in-memory stream is taken from the bytes still available
        if (contentSize == -1 && in instanceof ByteArrayInputStream)
        {
            try
            {
                // For example, a 10-byte array stream with 4 bytes already read reports 6, so the
                // value shrinks as the stream is consumed.
                return in.available();
            }
            catch (IOException e)
            {
                // A failed read is only logged, and the stored -1 is returned below.
                ExceptionUtil.logIgnore(e);
            }
        }
        return contentSize;
    }

    public void setContentSize(long contentSize)
    {
        this.contentSize = contentSize;
    }

    public int getElementSequenceNumber()
    {
        return 0;
    }

    public int getContentElement()
    {
        return contentElement;
    }

    public void setContentElement(int contentElement)
    {
        this.contentElement = contentElement;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public InputStream getContentStream() {
    	return in;
    }

    private String mimeType = null;
    private long contentSize = CONTENT_SIZE_UNKNOWN;
    private int contentElement = 1;
    private String filename = null;

    private static final long serialVersionUID = -4846791583317622778L;

    // Serialized in the form of a RetrievalInputStream
    private Object writeReplace() throws ObjectStreamException
    {
        RetrievalInputStream orit = new RetrievalInputStream(in, getContentSize(),
            getContentElement(), getMimeType(), getFilename(), 
            getElementSequenceNumber());
        return orit;
    }

    /**
     * With an empty field list, default serialization writes no fields of this class.
     */
    private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];
}
