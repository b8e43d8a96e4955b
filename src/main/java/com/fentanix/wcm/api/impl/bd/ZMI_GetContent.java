package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.SerializableTransportInputStream;

import java.io.InputStream;
import java.util.Vector;

/**
 * Get a content (ContentTransfer) of a Document object
 * <p>
 * <b>This is a convenience method of the Document interface,
 * and is <i>not</i> a CMBdocument method</b>.
 * <p> 
 * If the target is a VersionSeries, the content of its current version is used.
 * The first entry of contentElements selects the content element of the 
 * Document object.
 *
 * <p>
 * Input parameters:<br>
 * <UL>
 * <LI> contentElements (Vector) - first entry (Integer) specifies the content element, 1..N
 * <LI> deferredOpen (Boolean) - if true, the content stream is not opened here
 * </UL>
 * <p>
 * Result: an array with a single TransportInputStream object - the requested content
 *
 * @exception InvalidParameterException if no target object or content element was provided 
 */

public class ZMI_GetContent extends MethodImplementation {

	public ZMI_GetContent( Logger logger) { super(logger); }
	
	protected String conversionAuthor () {
		return "jl"; 
	}
	
	protected int tripsPerCall() {
		return 1;
	}
	protected String tripsPerCallComment() {
		return "";
	}
	protected int tripsPerResultItem() {
		return 0; 
	}
	protected String tripsPerResultItemComment() {
		return null;
	}
	protected boolean prefersRemoteVenue() {
		return false;
	}
	protected boolean stronglyPrefersRemoteVenue() {
		return false;
	}

	/**
	 * IO_PF1 asks for the content properties one level deeper than IO_PF2, because for a
	 * VersionSeries they are read from the CurrentVersion object, not from the target.
	 */
	private static final PropertyFilter IO_PF1 = new PropertyFilter();
	private static final PropertyFilter IO_PF2;
	static {
		//IO_PF1 is used for a VersionSeries (content of the current version), IO_PF2 for a Document
    	IO_PF1.addIncludeProperty(1, null, null, "CurrentVersion", null);
		StringBuffer propsToGet = new StringBuffer();
		propsToGet.append("ContentElements ");
		propsToGet.append("RetrievalName ");
    	propsToGet.append("ContentSize ");
    	propsToGet.append("ContentType ");
    	propsToGet.append("ElementSequenceNumber");
    	IO_PF1.addIncludeProperty(2, null, null, propsToGet.toString(), null);
    	IO_PF2 = new PropertyFilter();
    	IO_PF2.addIncludeProperty(1, null, null, propsToGet.toString(), null);


	}

	
	protected void execute( MiContext mctx) {
		// Get the target object
		BaseObjectImpl objRef = mctx.getTargetObject();
		if (objRef == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());	
		
	   // get the input parameters
		Object objArg = mctx.rctx.getNamedParameter("contentElements");
    	// 0 means "not given". A missing parameter, a non-Vector, an empty Vector or a non-Integer
    	// first entry all leave it at 0 and are rejected below. Only the first Vector entry is
    	// used.
    	int iContElement = 0;
    	if (objArg instanceof Vector) { 
			Vector vElement = (Vector) objArg;
			if (vElement.size() > 0 ) {
				Object objElement = vElement.get(0);
				if(objElement instanceof Integer) iContElement = ((Integer)objElement).intValue();
			}
		}
		if(iContElement==0) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());	
    	
    	objArg = mctx.rctx.getNamedParameter("deferredOpen"); 
    	// A missing or non-Boolean deferredOpen means the stream is opened right away.
    	boolean deferredOpen = false;
    	if(objArg instanceof Boolean) deferredOpen = ((Boolean)objArg).booleanValue();

    	IndependentObject indobj = (IndependentObject) BdConverter.buzz2daphne(mctx,objRef,BdConverter.PROPS_NONE);
    	// For a VersionSeries, the rest of the method works on its current version. The element
    	// list then comes from that version.
    	if (indobj instanceof VersionSeries) {
    		//loadObject and retrieve indobj as a Version Series
    		indobj.refresh(IO_PF1);
    		indobj = (IndependentObject)indobj.getProperties().getObjectValue("CurrentVersion");
    	} else {
    		//loadObject and retrieve indobj as a Document
    		indobj.refresh(IO_PF2);
    	}
    	ContentElementList contElements = (ContentElementList) indobj.getProperties().getObjectValue("ContentElements");
		Object element; //ContentElement
		ContentTransfer contTrans = null;
		// The element number is 1-based. With 3 elements, 1 to 3 pass and 4 raises
		// badRefContentElement.
		if(contElements.size()>=iContElement) {
			// find the referenced content
			element = contElements.get(iContElement-1); //content Element index in client is 1..N, in server is 0..N-1
			// Only ContentTransfer elements carry a stream; any other element kind raises
			// badRefNoContent.
			if(!(element instanceof ContentTransfer)) throw ExceptionUtil.badRefNoContent(mctx.rctx.getSessionForCredentials().getLocale());
			contTrans = (ContentTransfer)element;
			InputStream contentStream = null;
			// When deferred, contentStream stays null. The target base object is attached to the
			// stream object after it is built.
			if (!deferredOpen) 
				contentStream = contTrans.accessContentStream();
			Double dblContentSize = contTrans.get_ContentSize();
			String strFileName = contTrans.get_RetrievalName();
			String strType = contTrans.get_ContentType();
			Integer elementSeqNumber = contTrans.get_ElementSequenceNumber();
			// Initial content size. It may change after access (creation) of a stream.
			long lSize = -1;
			// -1 means the size is unknown; a null or NaN ContentSize leaves it at -1. Example:
			// 1024.0 becomes 1024.
			if(dblContentSize != null) {
				boolean isNan = dblContentSize.isNaN();
				if ( !isNan ) {	
					lSize = dblContentSize.longValue();
				}
			}
			TransportInputStream trans = (TransportInputStream) (new SerializableTransportInputStream.RetrievalInputStream(contentStream, lSize, iContElement, strType, strFileName, elementSeqNumber.intValue()) );
			if(deferredOpen) {
				SerializableTransportInputStream.RetrievalInputStream rit = (SerializableTransportInputStream.RetrievalInputStream) trans;
				rit.setDeferredOpen(deferredOpen);
				rit.setBaseObject(mctx.rctx.getTargetBaseObject());
			}

			// The result is a one-element Vector holding the stream.
			Vector vResults = new Vector(1);
			vResults.add(trans);
			mctx.setResponse(vResults);
		}	//End if size >= contentElementNo
		else  throw ExceptionUtil.badRefContentElement(mctx.rctx.getSessionForCredentials().getLocale());	
	}	//End execute method
}
