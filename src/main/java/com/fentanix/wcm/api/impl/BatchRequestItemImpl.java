package com.fentanix.wcm.api.impl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

/**
 * A batch request item is a batched method call.  It has a target object
 * name, a method name, and a parameter vector, plus optional deferred
 * refreshes and post-processors.
 */
public class BatchRequestItemImpl
implements Serializable
{
    /**
     * Whether the result of this method call is discarded.
     */
    private boolean discardResults = false;
    public void setDiscardResults(boolean t) { discardResults = t; }
    public boolean getDiscardResults() { return discardResults; }

    /**
     * The (zero-based) batch item number.
     */
    private int number = 0;
    /**
     * Batch.add sets this to the item's index in the batch.
     */
    public void setNumber(int n) { number = n; }
    public int getNumber() { return number; }

    /**
     * The label used to identify the batch item; optional.
     * If null, there isn't one.
     */
    private String label = null;
    /**
     * Batch sets this from setLabel or to a generated unique label.
     */
    public void setLabel(String l) { label = l; }
    public String getLabel() { return label; }

    /**
     * The name of the target object.
     */
    private String object = null;
    public void setObject(String o) { object = o; }
    public String getObject() { return object; }

    /**
     * The name of the method being invoked.
     */
    private String method = null;
    public void setMethod(String m) { method = m; }
    public String getMethod() { return method; }

    /**
     * The parameter vector; may be null.
     */
    private Vector parameters = null;
    public void setParameters(Vector p) { parameters = p; }
    public Vector getParameters() { return parameters; }

    /**
     * The expected kind of result; -1 when none is set.
     */
    private int expectation = -1;

    /**
     * Allows the user to specify the expectation, if any.
     */
    private Object p1 = null, p2 = null, p3 = null;
    /**
     * Stores the expectation kind with its three extra arguments; expectation stays -1 until this
     * is called.
     */
    protected void setExpectation(int e, Object zP1, Object zP2, Object zP3) {
        expectation = e; p1 = zP1; p2 = zP2; p3 = zP3;
    }
    public int getExpectation() { return expectation; }
    protected Object getP1() { return p1; }
    protected Object getP2() { return p2; }
    protected Object getP3() { return p3; }

    /**
     * If the user expects this to be a base object, then when
     * it gets back, this is the remote object to populate and
     * sometimes refresh.
     */
    private BaseObjectImpl targetBaseObject = null;
    protected void setTargetBaseObject(BaseObjectImpl boi) {
        targetBaseObject = boi;
    }
    public BaseObjectImpl getTargetBaseObject() {
        return targetBaseObject;
    }

    /**
     * A refresh of the given properties of an object, run after the
     * batch item is complete.
     */
    private static class DeferredRefresh implements Serializable
    {
        protected BaseObjectImpl boi = null;
        protected String[] propNames = null;
        DeferredRefresh(BaseObjectImpl zBoi, String[] zPropNames) {
            boi        = zBoi;
            propNames  = zPropNames;
        }
    }

    /**
     * Refreshes to be done after the batch item is complete.
     */
    private Vector deferredRefreshes = null;
    /**
     * The list stays null until the first refresh is added.
     */
    protected void addDeferredRefresh(BaseObjectImpl boi, String[] propNames) {
        if (deferredRefreshes == null)
            deferredRefreshes = new Vector();
        deferredRefreshes.add(new DeferredRefresh(boi, propNames));
    }
    /**
     * Refreshes run in the order they were added, then the list is cleared, so a second call does
     * nothing. If one refresh throws, the list is kept, the rest are skipped, and a later call
     * repeats the ones already done.
     */
    protected void doDeferredRefreshes() {
        if (deferredRefreshes != null) {
            Iterator it = deferredRefreshes.iterator();
            while (it.hasNext()) {
                DeferredRefresh dr = (DeferredRefresh)it.next();
                dr.boi.refresh(dr.propNames);
            }
            deferredRefreshes = null; // No repeat copies.
        }
    }

    // Post-processors applied to the result.
    private Vector postProcessors = null;
    /**
     * The list stays null until the first post-processor is added, so getPostProcessors may return
     * null.
     */
    protected void addPostProcessor(Object o, Method m, Object[] ppParms) {
        if (postProcessors == null)
            postProcessors = new Vector();
        postProcessors.add(new PostProcessor(o, m, ppParms));
    }
    protected Vector getPostProcessors() { return postProcessors; }
}
