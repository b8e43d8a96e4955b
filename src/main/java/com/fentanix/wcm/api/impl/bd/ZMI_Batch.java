/*
 * Runs every request item of the controlling batch in order through the RcBd dispatcher, and
 * returns one result entry per item that was run. Each item gets its own RpcContext, built from
 * the item's fields plus the parent's app id, sessions and discard flag. An item's result is its
 * return value, null when results are discarded, or the exception it threw. In transaction mode
 * the connection is set to take part in transactions, and failures mark the transaction
 * rollback-only. Only a transaction begun here is committed or rolled back at the end.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.wcm.api.TransactionConstraintException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Batch;
import com.fentanix.wcm.api.impl.BatchRequestItemImpl;
import com.fentanix.wcm.api.impl.BatchResultItemImpl;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.SessionImpl;
import com.fentanix.wcm.api.impl.WcmString;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class ZMI_Batch extends MethodImplementation {
	public ZMI_Batch(Logger logger) {
		super(logger);
	}

	protected String conversionAuthor() {
		return "dev2";
	}

	protected int tripsPerCall() {
		return 0;
	}

	protected String tripsPerCallComment() {
		return null;
	}

	protected int tripsPerResultItem() {
		return 1;
	}

	protected String tripsPerResultItemComment() {
		return "a trip per batch item, each of which could have its own multiple trips";
	}

	protected boolean prefersRemoteVenue() {
		return true;
	}

	protected boolean stronglyPrefersRemoteVenue() {
		return true;
	}

	protected void execute(MiContext mctx) {
		RpcContext rctx = mctx.rctx;
		String appId = rctx.getAppId();
		Batch batch = rctx.getControllingBatch();
		boolean stopOnException = batch.getStopOnException();
		boolean asTransaction = batch.getAsTransaction();
		boolean discardResults = batch.getDiscardResults();
		Vector breqs = batch.getBatchRequestItems();

        RcBd rcbd = mctx.getRcBd();

        boolean beganTx = false;

        if (asTransaction) {
            try {
                mctx.getDomain().getConnection().setParameter(ConfigurationParameter.CONNECTION_PARTICIPATES_IN_TRANSACTION, Boolean.TRUE);
            } catch (RuntimeException e) {
                Locale locale = rctx.getSessionForCredentials().getLocale();
                WcmString ws = new WcmString(locale, "api.micontext.zmibatch1",
                        "Connection does not support transaction propagation.");
                TransactionConstraintException tce = new TransactionConstraintException(ws.toString());
                tce.initCause(e);
                throw tce;
            }
            // beganTx records ownership, so an already active outer transaction is never finished
            // by this method.
            if (!mctx.txActive()) {
                mctx.txBegin();
                beganTx = true;
            }
        }

		// Sized for all items, but it holds fewer entries when stopOnException ends the loop
		// early.
		Vector rawBatchResults = new Vector(breqs.size());
		int exceptionsSeen = 0;
		for (Iterator it = breqs.iterator(); it.hasNext();) {
			BatchRequestItemImpl breq = (BatchRequestItemImpl) it.next();
			int expectation = breq.getExpectation();
			String object = breq.getObject();
			String method = breq.getMethod();
            BaseObjectImpl targetBoi = breq.getTargetBaseObject();
			Vector params = breq.getParameters();
            SessionImpl s4cred = rctx.getSessionForCredentials();
            SessionImpl s4conf = rctx.getSessionForConfiguration();
            SessionImpl s4prop = rctx.getSessionForPropagation();
            RpcContext rctxBitem = new RpcContext(appId, expectation, object, method,
					targetBoi, null, params, s4cred, s4conf, s4prop,
					discardResults);
			Object itemResult = null;
			try {
	            itemResult = rcbd.doRpc(rctxBitem, mctx);
				// Only successful results are discarded; exceptions still reach the result list.
				if (discardResults) {
					itemResult = null;
				}
			} catch (Exception e) {
				// Item failures are recorded as that item's result instead of propagating, so
				// later items still run unless stopOnException is set.
				itemResult = e;
			}

			int number = breq.getNumber();
			String label = breq.getLabel();
			BatchResultItemImpl bres = new BatchResultItemImpl(number, label,
					itemResult);
			rawBatchResults.add(bres);

			// For example, with three items where the second throws and stopOnException is true,
			// two entries are recorded, exceptionsSeen is 1, and the transaction is marked
			// rollback-only.
			if (itemResult instanceof Exception) {
				++exceptionsSeen;				
				if (asTransaction) {
					mctx.txSetRollbackOnly();
				}					
				if (stopOnException) {
					break;
				}
			}
		}

		// Without beganTx, neither commit nor rollback happens here, and any rollback-only mark is
		// left for the owner of the outer transaction.
		if (asTransaction) {
			if (exceptionsSeen > 0) {
				if (beganTx) {
					mctx.txRollback();
				}
			} else if(beganTx) {
			    mctx.txCommit();
			}
		}

		mctx.setResponse(rawBatchResults);
	}

}
