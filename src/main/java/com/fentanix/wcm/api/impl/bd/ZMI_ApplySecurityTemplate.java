/*
 * Applies a security template to the engine object behind the target, which must be a Document,
 * Folder or CustomObject, and saves the change without refreshing. The template id comes from the
 * ApplyStateId parameter. A document with no id given takes one chosen from its VersionStatus
 * instead. A missing target or any other object type throws an invalid-parameter error.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.VersionStatusId;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_ApplySecurityTemplate extends MethodImplementation {
	public ZMI_ApplySecurityTemplate(Logger logger) {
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

	protected void execute(MiContext mctx) {
		BaseObjectImpl objRef = mctx.getTargetObject();
		if (objRef == null)
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		
		// A value that is not a String, or an empty string, counts as no template id.
		Object objArg = mctx.rctx.getNamedParameter("ApplyStateId");
		String sApplyStateId = null;
		if (objArg instanceof String){
			sApplyStateId = (String) objArg;
		}

		EngineObject engObj = null;
		engObj = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

		Object o = null;
		if (sApplyStateId != null && sApplyStateId.length() != 0){ 
			o = new Id(sApplyStateId);
		}
		if (engObj instanceof Document) {
			Document doc = (Document) engObj;
			if (o == null){
				doc.refresh(new String[] {"VersionStatus"});
				// For example, VersionStatus 2 selects IN_PROCESS. Any value outside 1 to 4 leaves
				// the id null, and null is what gets passed on.
				int iVerStat = doc.getProperties().getInteger32Value("VersionStatus");
				// pick the template matching the document's version status
				switch (iVerStat) {
				case 1:
					o = VersionStatusId.RELEASED;
					break;				
				case 2:
					o = VersionStatusId.IN_PROCESS;
					break;				
				case 3:
					o = VersionStatusId.RESERVATION;
					break;				
				case 4:
					o = VersionStatusId.SUPERSEDED;
					break;								
				}
			}
			doc.applySecurityTemplate((Id) o);
			doc.save(RefreshMode.NO_REFRESH);
		} else if (engObj instanceof Folder) {
			Folder fld = (Folder) engObj;
			// Folders and custom objects get no derived default, so a missing ApplyStateId passes
			// null here.
			fld.applySecurityTemplate((Id) o);
			fld.save(RefreshMode.NO_REFRESH);
		} else if (engObj instanceof CustomObject) {
			CustomObject cust = (CustomObject) engObj;
			cust.applySecurityTemplate((Id) o);
			cust.save(RefreshMode.NO_REFRESH);
		} else {
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}
	}
}
