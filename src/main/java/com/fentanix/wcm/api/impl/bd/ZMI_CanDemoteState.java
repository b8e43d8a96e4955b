/*
 * Reports whether the target document's current lifecycle state can be demoted. It refreshes the
 * document with a filter covering the current state, its lifecycle policy, and the policy states'
 * names and demote flags. It then returns the CanBeDemoted value of the first state whose name
 * exactly matches the current state, wrapped as a Boolean. The answer is false when there is no
 * policy or no state matches. A target that is not a Document throws a server-object-failed error.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.DocumentStateList;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.events.DocumentLifecyclePolicy;
import com.fentanix.api.events.DocumentState;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;

public class ZMI_CanDemoteState extends MethodImplementation {
	public ZMI_CanDemoteState(Logger logger) {
		super(logger);
	}

	protected String conversionAuthor() {
		return "dev1";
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
	 * Built once and shared by all calls, so the single refresh fetches the current state, the
	 * policy and each state's name and demote flag together.
	 */
	private static final PropertyFilter DOC_PF = new PropertyFilter();
	
	static {
		DOC_PF.addIncludeProperty(0, null, null, "CurrentState", null);	
		DOC_PF.addIncludeProperty(1, null, null, "DocumentLifecyclePolicy", null);	
		DOC_PF.addIncludeProperty(2, null, null, "DocumentStates StateName CanBeDemoted", null);	
	}
	
	protected void execute(MiContext mctx) {
		BaseObjectImpl objRef = mctx.getTargetObject();
		if (objRef == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

		// Stays false when the document has no lifecycle policy or no state name matches.
		boolean bCanDemote = false;

		EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
		if (eo instanceof Document) {
			Document doc = (Document) eo;
			doc.refresh(DOC_PF);
			String sCurrentState = doc.get_CurrentState();
			DocumentLifecyclePolicy pol = doc.get_DocumentLifecyclePolicy();
			if (pol != null) {
				DocumentStateList states = pol.get_DocumentStates();
				for (Iterator it = states.iterator(); it.hasNext();) {
					DocumentState state = (DocumentState) it.next();
					// The comparison is exact and case-sensitive, and the loop stops at the first
					// match.
					if (state.get_StateName().compareTo(sCurrentState) == 0) {
						bCanDemote = state.get_CanBeDemoted();
						break;
					}
				}
			}
			mctx.setResponse(new Boolean(bCanDemote));
		} else {
			throw ExceptionUtil.getServerObjectFailed(mctx.rctx.getSessionForCredentials().getLocale(), BaseObject.TYPE_DOCUMENT);
		}
	}
}
