/*
 * Carries the state of one method-implementation call: the RPC context, the domain, the
 * application-id property name and the owning RcBd, plus a response slot that the implementation
 * fills and RcBd reads after execute returns. It also owns at most one TxHelper at a time, created
 * by txBegin and released by commit or rollback. Calling commit, rollback or setRollbackOnly with
 * no active transaction throws a localized TransactionConstraintException.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.Domain;
import com.fentanix.wcm.api.TransactionConstraintException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.WcmString;

import java.util.Locale;

public class MiContext {

    /**
     * Created by RcBd.doRpc once per call, so response and transaction state never carry over
     * between calls.
     */
    MiContext(RpcContext rctx, Domain domain, String appIdPropertyName, RcBd rcbd) {
        this.rctx = rctx;
        this.domain = domain;
        this.appIdPropertyName = appIdPropertyName;
        this.rcbd = rcbd;
    }
    
    final RpcContext rctx;
    
    private Object response;
    Object getResponse() {
        return response;
    }
    void setResponse(Object response) {
        this.response = response;
    }
        
    private final Domain domain;
    Domain getDomain() {
        return domain;
    }
    
    /**
     * Delegates to the RPC context; this object holds no flag of its own.
     */
    boolean discardResults() {
        return rctx.discardResults();
    }
    
    private final String appIdPropertyName;
    String getAppIdPropertyName() {
        return appIdPropertyName;
    }
    
    /**
     * Reads the "objRef" named parameter; a value that is not a BaseObjectImpl fails with
     * ClassCastException, and an absent one comes back as null.
     */
    BaseObjectImpl getTargetObject() {
        return (BaseObjectImpl) rctx.getNamedParameter("objRef");
    }

    private final RcBd rcbd;
    RcBd getRcBd() {
        return rcbd;
    }
    
    // TX stuff
    
    private TxHelper tx;
    
    /**
     * A no-op when a transaction is already active, so a second begin joins the first rather than
     * starting a nested one.
     */
    void txBegin() {
        if (tx == null) {
            tx = new TxHelper(this);
            tx.begin();
        }
    }
    
    boolean txActive() {
        return (tx != null);
    }
    
    void txCommit() {
        if (tx == null) {
            Locale locale = this.rctx.getSessionForCredentials().getLocale();
            WcmString ws = new WcmString(locale, "api.micontext.txcommit1", 
                    "No transaction active for commit.");
            throw new TransactionConstraintException(ws.toString());
        }
        // The field is cleared before delegating, so even if commit throws, txActive reports false
        // and a later txBegin creates a new TxHelper.
        final TxHelper tmpTx = tx;
        tx = null;
        tmpTx.commit();
    }
    
    void txRollback() {
        if (tx == null) {
            Locale locale = this.rctx.getSessionForCredentials().getLocale();
            WcmString ws = new WcmString(locale, "api.micontext.txrollback1", 
                    "No transaction active for rollback.");
            throw new TransactionConstraintException(ws.toString());
        }
        final TxHelper tmpTx = tx;
        tx = null;
        tmpTx.rollback();
    }
    
    /**
     * Unlike commit and rollback, this leaves the transaction active.
     */
    void txSetRollbackOnly() {
        if (tx == null) {
            Locale locale = this.rctx.getSessionForCredentials().getLocale();
            WcmString ws = new WcmString(locale, "api.micontext.txsetrollbackonly1", 
                    "No transaction active for rollback.");
            throw new TransactionConstraintException(ws.toString());
        }
        tx.setRollbackOnly();
    }


    
}
