package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmEntryFileSelectWizardPage extends WcmFileSelectWizardPage implements WcmSequencePanelInterface
{

	/**
	 * Compared case-insensitively with the authoring state's classID to choose the marker class
	 * rendering.
	 */
	private static final String MARKER_CLASS_ID    =
			"{0ACAB956-D0D0-4A03-B7BE-CEFD6FF2F994}";

	/**
	 * This constructor allows a integer to set the type
	 * of the WcmEntryFileSelectWizardPage
	 *
	 * @param category The type of wizard page.
	 */
	public WcmEntryFileSelectWizardPage(int category) throws Exception
	{
		super(category);
	}

	/**
	 * Determines if this modules is rendering for the Records Management Marker Class.
	 * 
	 * @return Returns true if the marker class metadata is being rendered, false otherwise
	 * @throws Exception
	 */
	protected boolean isRecordsManagementMarkerClass() throws Exception
	{
		// The state key is switched to read the classification authoring state, then restored so
		// later WcmAuthoringState lookups for this module use their original key.
		String oldStateKey= WcmAuthoringState.getKey(this);
		WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
		WcmAuthoringState aState = WcmAuthoringState.getInstance(adp);
		WcmAuthoringState.setKey(oldStateKey, this);

		// A missing state or a null classID yields false.
		boolean isMarkerClass = aState != null && aState.classID != null && (aState.classID==null || aState.classID.equalsIgnoreCase(MARKER_CLASS_ID));
		return isMarkerClass;
	}

	/**
	 * Used by render() to render the Records Management Marker Class
	 * @param w
	 * @throws Exception
	 */
	protected void renderForRecordsManagementMarkerClass(Writer w) throws Exception
	{
		w.write("<br>");
		w.write("<table align='center' border='0' cellSpacing='1' cellPadding='3' width='100%' >");
		w.write("<form enctype='multipart/form-data' "
				+"name='WcmFileSelectWizardPage' "
				+"method='POST' action='");
		// The form posts to the "action" module property, or to the base URL when that property is
		// null or empty.
		String sURL = (String) getModuleProperty("action");
		if ((sURL == null) || (sURL.equals("")))
			w.write(getBaseUrl());
		else
			w.write(sURL);
		w.write("'>");
		w.write(getEventFormFields());
		renderHeaderSection(w);
		renderExternalSection(w);
		w.write("</form>");
		w.write("</table>");
		renderFooterSection(w);
	}

	/**
	 * Renders the page, using the Records Management Marker Class rendering when it applies.
	 * @param w
	 * @exception Exception if any rendering problems occur.
	 */
	public void render(Writer w) throws Exception
	{
		if (isRecordsManagementMarkerClass()) renderForRecordsManagementMarkerClass(w);
		else super.render(w);
	}



	/**
	 * Called when the wizard is finished.
	 * Sets the AutoClassify value based in the setting of Enable Classification field.
	 * Calls super.panelFinish to handle the remaining panel tasks.
	 *
	 * @param request   - The http request calling the page.
	 * @param response  - The http response from the panel.
	 *
	 * @exception Exception is thrown if error updating local values
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//Need to set the AutoClassify here
		WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
		if (entryTemplate != null)
		{
			String autoClassify = entryTemplate.getInstructionValue("autoclassify");
			// Only "1", in any case, enables auto-classify. Without an entry template the current
			// value is kept.
			this.bAutoClassify = (autoClassify != null && autoClassify.equalsIgnoreCase("1"));
		}
		// bAutoClassify is set before this call so the value is in place when the base panelFinish
		// runs.
		super.panelFinish(request,response);
	}

	/**
	 * Does nothing on this page.
	 * @exception Exception on any error completing the wizard.
	 */
	protected void completeWizard()  throws Exception
	{
	}
	public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Shortcuts are added only after the base continue processing returns without throwing.
		super.onContinue(request,response);

		//add shortcuts to the document
		addShortcut();
	}
}
