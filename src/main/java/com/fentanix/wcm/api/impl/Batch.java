package com.fentanix.wcm.api.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A batch of BatchRequestItemImpl objects, optionally looked up by label.
 */
public class Batch 
implements Serializable
{
    Batch(boolean asTransaction, boolean discardResults,
            boolean stopOnException, SessionImpl session) {
        this.asTransaction = asTransaction;
	    this.discardResults = discardResults;
        this.stopOnException = stopOnException;
        this.session = session; // pointer needed for creating exceptions.
    }

    /**
     * This is the vector of BatchRequestItemImpl for this Batch.
     */
    public Vector getBatchRequestItems() { return requests; }

    /**
     * whether batch is processed as transaction.
     */ 
    public boolean getAsTransaction() { return asTransaction; }

    /**
     * whether batch processing stops at first error.
     */ 
    public boolean getStopOnException() { return stopOnException; }

    /**
     * should results be withheld.
     */
    public boolean getDiscardResults() { return discardResults; }

    /**
     * Sets whether the results of the last added request item are discarded.
     */
    protected void setDiscardResults(boolean discardResults) {
        if (requests.size() == 0)
            throw ExceptionUtil.noPreviousBatchItem(session.getLocale());
        getLastBatchRequestItem().setDiscardResults(discardResults);
    }

    /**
     * Labels the last added request item; an item that held the label
     * before gets a new unique one.
     */
    protected void setLabel(String label) {
        if (label == null || label.length() == 0)
            throw ExceptionUtil.emptyBatchLabel(session.getLocale());
        if (requests.size() == 0)
            throw ExceptionUtil.noPreviousBatchItem(session.getLocale());
        BatchRequestItemImpl bri = getLastBatchRequestItem();
        synchronized (byLabel) {
            // The label moves to the last item, and any other item that held it gets a fresh
            // unique label. Each label then maps to one item. Example: with item 0 labeled "x",
            // setLabel("x") after adding item 1 labels item 1 "x" and item 0 something like
            // "b0.42...".
            BatchRequestItemImpl prince =
                (BatchRequestItemImpl) byLabel.get(label);
            bri.setLabel(label);
            byLabel.put(bri.getLabel(), bri);
            // Labeling the same item twice with the same label renames nothing.
            if (prince != null && prince != bri) {
                prince.setLabel(getUniqueLabel());
                byLabel.put(prince.getLabel(), prince);
            }
        }
    }
    
    /**
    * retrieve last batch request item
    */
    protected BatchRequestItemImpl getLastBatchRequestItem() {
    
        // The last item is tracked per thread. When this thread has added none, for example after
        // deserialization, the last item in the vector is used.
        BatchRequestItemImpl bri = 
            (BatchRequestItemImpl) getThreadLast().get();

	    if (bri == null && requests.size() > 0) {
	        bri =  (BatchRequestItemImpl) requests.lastElement();
	    }

        return bri;
    }

    /**
    * creates an internal unique label for single batch request items 
    */
    private String getUniqueLabel() {
        String label = null;
        synchronized(byLabel) {
            while (true) {
                // Random labels are retried until one is unused. The byLabel lock is held here
                // and, reentrantly, by callers until they put, so no other thread can take the
                // label in between.
                label = "b" + Math.random();
                if (!byLabel.containsKey(label))
                    break;
            }
        }
        return label;
    }

    /**
    * Add batch request item to batch
    */
    protected void add(BatchRequestItemImpl bri) {
        synchronized (requests) {
            // The number is the item's zero-based index; numbering and append share one lock so
            // the two stay equal.
            bri.setNumber(requests.size());
            requests.add(bri);
        }

        getThreadLast().set(bri);

	    if (bri.getLabel() == null) {
            synchronized (byLabel) {
                bri.setLabel(getUniqueLabel());
                byLabel.put(bri.getLabel(), bri);
            }
        }

        // The batch-wide setting overrides the item's value at add; setDiscardResults can change
        // it afterwards for the last item.
        bri.setDiscardResults(discardResults);
    }

    /**
     * This object needed to create exceptions.
     */
    protected SessionImpl getSession() { return session; }
    
    /**
     * Created lazily because the transient field is null after deserialization.
     */
    private synchronized ThreadLocal getThreadLast() {
        if (threadLast == null) {
            threadLast = new ThreadLocal();
        }
        return threadLast;
    }
    
    private Vector requests = new Vector();
    private Map byLabel = new HashMap();
    private boolean asTransaction, discardResults, stopOnException;
    private SessionImpl session;
    private transient ThreadLocal threadLast = null;
}
