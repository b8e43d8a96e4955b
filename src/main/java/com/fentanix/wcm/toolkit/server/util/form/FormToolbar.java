/*
 * Defines the shared constants for a form toolbar: a string identifier for each toolbar action,
 * label, accelerator and tooltip text for every action except postback, and the values that say
 * where the toolbar is placed. Processors look buttons up by these identifiers, for example
 * toolbarButtons.get(FormToolbar.LAUNCH), and report their own kind with them. An identifier
 * therefore has to stay equal to the key its button entry is stored under. There is no state here
 * beyond these static finals.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.util.WcmString;

public class FormToolbar
{
	//--- form toolbar --- //
	public static final String POSTBACK = "postback";	
	/**
	 * The launch processor returns LAUNCH from getProcessorType and looks up buttons with LAUNCH,
	 * SAVE, ATTACHMENTS, GROUPS and CLOSE, so changing a value changes which button entry is
	 * found.
	 */
	public static final String COMPLETE = "complete";
	public static final String LAUNCH = "launch";
    public static final String SAVE = "save";	
	public static final String ATTACHMENTS = "attachments";
	/**
	 * The value of GROUPS is workflowgroups, not the constant's own name, so code should go
	 * through the constant rather than spell the text itself.
	 */
	public static final String GROUPS = "workflowgroups";
	public static final String REASSIGN = "reassign";
	public static final String MOVETOINBOX = "movetoinbox";
	public static final String RETURNTOSENDER = "returntosender";
    public static final String EXIT = "exit";
    public static final String CLOSE = "close";  
	public static final String PDF = "pdf";

	/**
	 * Each button's text comes as a set of name, accelerator and tooltip. The letter in
	 * parentheses at the end of the name matches the accelerator value: PDF(P) goes with (P). Each
	 * value is built from a key under server.FormToolbar plus the text given here.
	 */
	public static final WcmString pdfName = new WcmString("server.FormToolbar.pdfName", "PDF(P)");
	public static final WcmString pdfAltKey = new WcmString("server.FormToolbar.pdfAltKey", "(P)");
	public static final WcmString pdfTooltip = new WcmString("server.FormToolbar.pdfTooltip", "Request a high quality printable PDF version of this form");

	public static final WcmString launchName = new WcmString("server.FormToolbar.launchName", "Launch(L)");
	public static final WcmString launchAltKey = new WcmString("server.FormToolbar.launchAltKey", "(L)");
	public static final WcmString launchTooltip = new WcmString("server.FormToolbar.launchTooltip", "Launch the workflow");	
	
	public static final WcmString completeName = new WcmString("server.FormToolbar.completeName", "Complete(C)");
	public static final WcmString completeAltKey = new WcmString("server.FormToolbar.completeAltKey", "(C)");
	public static final WcmString completeTooltip = new WcmString("server.FormToolbar.completeTooltip", "Complete the form data");
	
	public static final WcmString saveName = new WcmString("server.FormToolbar.saveName", "Save(S)");
	public static final WcmString saveAltKey = new WcmString("server.FormToolbar.saveAltKey", "(S)");
	public static final WcmString saveTooltip = new WcmString("server.FormToolbar.saveTooltip", "Save the form data");
    
	public static final WcmString reassignName = new WcmString("server.FormToolbar.reassignName", "Reassign(R)");
	public static final WcmString reassignAltKey = new WcmString("server.FormToolbar.reassignAltKey", "(R)");
	public static final WcmString reassignTooltip = new WcmString("server.FormToolbar.reassignTooltip", "Reassign");	
	
	public static final WcmString movetoinboxName = new WcmString("server.FormToolbar.movetoinboxName", "Move To Inbox(M)");
	public static final WcmString movetoinboxAltKey = new WcmString("server.FormToolbar.movetoinboxAltKey", "(M)");
	public static final WcmString movetoinboxTooltip = new WcmString("server.FormToolbar.movetoinboxTooltip", "Move To Inbox");	
	
	public static final WcmString returntosenderName = new WcmString("server.FormToolbar.returntosenderName", "Return To Sender(D)");
	public static final WcmString returntosenderAltKey = new WcmString("server.FormToolbar.returntosenderAltKey", "(D)");
	public static final WcmString returntosenderTooltip = new WcmString("server.FormToolbar.returntosenderTooltip", "Return To Sender");	
	
	public static final WcmString attachName = new WcmString("server.FormToolbar.attachName", "Attachments(A)");
	public static final WcmString attachAltKey = new WcmString("server.FormToolbar.attachAltKey", "(A)");
	public static final WcmString attachTooltip = new WcmString("server.FormToolbar.attachTooltip", "View the attachments");
	
	public static final WcmString groupName = new WcmString("server.FormToolbar.groupName", "Workflow Groups(G)");
	public static final WcmString groupAltKey = new WcmString("server.FormToolbar.groupAltKey", "(G)");
	public static final WcmString groupTooltip = new WcmString("server.FormToolbar.groupTooltip", "View the workflow groups");               
	
    /**
     * Exit has a name and a tooltip but no accelerator constant, and its name carries no letter in
     * parentheses; close uses (E).
     */
    public static final WcmString exitName = new WcmString("server.FormToolbar.exitName", "Exit");
    public static final WcmString exitTooltip = new WcmString("server.FormToolbar.exitTooltip", "Exit the form");
    
    public static final WcmString closeName = new WcmString("server.FormToolbar.closeName", "Close(E)");
    public static final WcmString closeAltKey = new WcmString("server.FormToolbar.closeAltKey", "(E)");    
    public static final WcmString closeTooltip = new WcmString("server.FormToolbar.closetTooltip", "Close the form");

	// --- form toolbar location --- //
	public static final String TOOLBAR_TOP = "top";	
	/**
	 * Placement values are plain strings, so they must be compared with equals and not by
	 * identity.
	 */
	public static final String TOOLBAR_BOTTOM = "bottom";
	public static final String TOOLBAR_BOTH = "both";	
	public static final String TOOLBAR_NONE = "none";
}
