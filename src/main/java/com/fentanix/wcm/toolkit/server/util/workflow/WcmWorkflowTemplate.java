/*
 * Holds an in-memory workflow template: a style fixed at construction, a name, a work class, a
 * routing flag, a default processor id, an attached workflow definition object, and ordered lists
 * of data fields, attachments, steps and step processors. Fields, attachments and steps are found
 * by name with a linear scan that returns the first match. Removing a field or attachment by name
 * also tells every step to drop that name, so the steps stay in line with the template's lists.
 * toXML writes the template into a buffer supplied by the caller, and each element writes its own
 * XML through its own toXML.
 */
package com.fentanix.wcm.toolkit.server.util.workflow;

import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.api.VWWorkflowDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Callers build an instance with put methods and read it back through iterators over the live
 * lists, so removing through an iterator changes the template itself.
 */
public class WcmWorkflowTemplate {

    /**
     * WcmWorkflowUtil.doLaunchWorkflow compares an entry template's style case-insensitively
     * against STYLE_DESIGNER to choose its launch path.
     */
    public static final String STYLE_APROVAL    = "Approval";
    public static final String STYLE_SEQUENCE   = "Sequence";
    public static final String STYLE_DESIGNER   = "Designer";

	public static final String KEY = "_workflowTemplate";

	private String style;
	private String name;

	private String workClassName;
	/**
	 * Starts false and is exposed only through getRouteToEditor and setRouteToEditor.
	 */
	private boolean routing = false;

    /**
     * Raw lists: fields and attachments hold WcmWorkflowParameter, steps hold WcmWorkflowStep,
     * processors hold WcmWorkflowStepProcessor, all kept in insertion order, which is also the
     * order toXML writes them.
     */
    private ArrayList fields;
	private ArrayList attachments;
	private ArrayList steps;
    private ArrayList processors;
    
    private String defaultStepProcessorId;
    
    /**
     * Stays null until setWorkflowDefinition is called.
     */
    private VWWorkflowDefinition workflowDefinition = null;
    
    //------------------------------------------------------------------------
    public WcmWorkflowTemplate(String style) {

        // No setter exists, so the style chosen here lasts for the life of the template.
        this.style = style;

        fields = new ArrayList();
		attachments = new ArrayList();
		// The 4 is only a starting capacity, and the list grows past it as steps are added.
		steps = new ArrayList(4);
        processors = new ArrayList();
    }

    //------------------------------------------------------------------------
    public String getStyle() {

        return style;
    }

    //------------------------------------------------------------------------
    public String getName() {

        return name;
    }

    //------------------------------------------------------------------------
    public void setWorkClassName( String wc ) {

        this.workClassName = wc;
    }

    //------------------------------------------------------------------------
    public String getWorkClassName() {

        return workClassName;
    }

    //------------------------------------------------------------------------
    public void setName(String name) {

        this.name = name;
    }

    //------------------------------------------------------------------------
    public boolean getRouteToEditor() {

        return routing;
    }

    //------------------------------------------------------------------------
    public void setRouteToEditor(boolean routing) {

        this.routing =  routing;
    }

    //------------------------------------------------------------------------
    public WcmWorkflowParameter putField(String name, int type, boolean list) throws Exception {

        // Duplicate names are not rejected, so after two puts of "amount" getField("amount")
        // returns the first one added.
        WcmWorkflowParameter p = null;
        if (name != null) {
            p = new WcmWorkflowParameter(name, type, list);
            fields.add(p);
        }
        else {
		    // A null name throws at once and nothing is added to the list.
		    throw new WcmException("server.WcmWorkflowTemplate.InvalidField", "Invalid field parameters");
        }
        return p;
    }

    //------------------------------------------------------------------------
    public void putField(WcmWorkflowParameter p) throws Exception {

        if (p != null) {
            // Stores the caller's object reference, so later changes to p are visible through the
            // template.
            fields.add(p);
        }
        else {
		    throw new WcmException("server.WcmWorkflowTemplate.InvalidField", "Invalid field parameters");
        }
    }

    //------------------------------------------------------------------------
    public WcmWorkflowParameter getField(String name) throws Exception {

        // A null name returns null instead of throwing.
        if (name == null) return null;
        WcmWorkflowParameter p = null;
        for (Iterator i = getFields(); i.hasNext(); ) {
            p = (WcmWorkflowParameter) i.next();
            if (name.equals(p.getName())) {
                return p;
            }
            // Resetting p after each mismatch is what makes the method return null when nothing
            // matches; without it the last field scanned would be returned.
            p = null;
        }
        return p;
    }

    //------------------------------------------------------------------------
    public void deleteField(String name) throws Exception {

        // A null name is ignored silently, and the steps are not touched either.
        if (name == null) return;

		WcmWorkflowParameter wp = null;

        for (Iterator i = getFields(); i.hasNext();) {

            wp = (WcmWorkflowParameter)i.next();
            if (name.equals(wp.getName())) {
                // Removing through the iterator avoids a ConcurrentModificationException, and the
                // break means only the first field with that name goes.
                i.remove();
                break;
            }
        }

		WcmWorkflowStep ws = null;
        // Every step is asked to drop the name, even when the template had no such field.
        for (Iterator i = getSteps(); i.hasNext(); ){

            ws = (WcmWorkflowStep) i.next();
            ws.deleteField(name);
        }
    }

    //------------------------------------------------------------------------
    public void deleteFields() throws Exception {

        // Only the template's list is cleared; unlike deleteField, the steps keep any fields they
        // reference.
        fields.clear();
    }

    //------------------------------------------------------------------------
    public Iterator getFields() throws Exception {

        return fields.iterator();
    }

    //------------------------------------------------------------------------
    public WcmWorkflowParameter putAttachment(String name, boolean list) throws Exception {

        WcmWorkflowParameter p = null;
        if (name != null) {
            // Every attachment gets the fixed type code 32, in place of a type chosen by the
            // caller.
            p = new WcmWorkflowParameter(name, 32, list);
            attachments.add(p);
        }
        else {
		    throw new WcmException("server.WcmWorkflowTemplate.InvalidAttachmentName", "Invalid attachment name");
        }
        return p;
    }

    //------------------------------------------------------------------------
    public void putAttachment(WcmWorkflowParameter p) throws Exception {

        if (p != null) {
            attachments.add(p);
        }
        else {
		    throw new WcmException("server.WcmWorkflowTemplate.InvalidAttachment", "Invalid attachment");
        }
    }

    //------------------------------------------------------------------------
    public WcmWorkflowParameter getAttachment(String name) throws Exception {

        if (name == null) return null;
        WcmWorkflowParameter p = null;
        for (Iterator i = getAttachments(); i.hasNext(); ) {
            p = (WcmWorkflowParameter) i.next();
            if (name.equals(p.getName())) {
                return p;
            }
            // Same first-match scan as getField; the reset gives null on a miss.
            p = null;
        }
        return p;
    }

    //------------------------------------------------------------------------
    public void deleteAttachment(String name) throws Exception {

        if  (name == null) return;

		WcmWorkflowParameter wp = null;

        for (Iterator i = getAttachments(); i.hasNext();) {

            wp = (WcmWorkflowParameter) i.next();
            if (name.equals(wp.getName())) {
                // Only the first attachment with the name is removed; any later duplicates stay.
                i.remove();
                break;
            }
        }

		WcmWorkflowStep ws = null;
        for (Iterator i = getSteps(); i.hasNext();) {

            ws = (WcmWorkflowStep) i.next();
            // Each step drops its own reference to the attachment, mirroring deleteField.
            ws.deleteAttachment(name);
        }
    }

    //------------------------------------------------------------------------
    public void deleteAttachments() throws Exception {

        // Like deleteFields, this leaves any step-level attachment references in place.
        attachments.clear();
    }

    //------------------------------------------------------------------------
    public Iterator getAttachments() throws Exception {

        return attachments.iterator();
    }

    //------------------------------------------------------------------------
    public WcmWorkflowStep putStep(String name, String processorType, String processorId, boolean canReassign, ParticipantRef[] participantRef) throws Exception {

		WcmWorkflowStep ws = null;
		if (name != null) {

			ws = new WcmWorkflowStep();
			ws.setName(name);
            // A null type or processor id leaves the step's own default unchanged, and a null or
            // empty participant array adds no participants.
            if (processorType != null) ws.setType(processorType);
            if (processorId != null) ws.setProcessorId(processorId);
			ws.setCanReassign(canReassign);

            if (participantRef != null && participantRef.length > 0) {
                for (int i = 0; i < participantRef.length; i++) {
			        ws.putParticipant(participantRef[i]);
                }
            }
			// Steps are appended without a duplicate-name check, and the list order is the order
			// toXML writes them.
			steps.add(ws);
		}
		else {
		    throw new WcmException("server.WcmWorkflowTemplate.InvalidStep", "Invalid step name");
        }
        return ws;
    }

    //------------------------------------------------------------------------
    public WcmWorkflowStep getStep(String name) throws Exception {

        if (name == null) return null;
        WcmWorkflowStep ws = null;
        for (Iterator i = getSteps(); i.hasNext(); ) {
            ws = (WcmWorkflowStep) i.next();
            if (name.equals(ws.getName())) {
                return ws;
            }
            ws = null;
        }
        return ws;
    }

    //------------------------------------------------------------------------
    public void deleteStep(String name) throws Exception {

        // Removes only the first step with that name; fields and attachments are not affected.
        if (name == null) return;
		WcmWorkflowStep ws = null;
        for (Iterator i = getSteps(); i.hasNext();) {

            ws = (WcmWorkflowStep) i.next();
            if (name.equals(ws.getName())) {
                i.remove();
                break;
            }
        }
    }

    //------------------------------------------------------------------------
    public ListIterator getSteps() throws Exception {

        // A ListIterator lets callers walk backward or insert and remove steps in place.
        return steps.listIterator();
    }

    //------------------------------------------------------------------------
    public void putStepProcessor(String id, String name) throws Exception {

        // Both id and name are required; a processor with an id already in the list is not
        // rejected.
        if (name == null || id == null) {
		    throw new WcmException("server.WcmWorkflowTemplate.InvalidProcessor", "Invalid processor information");
        }
        WcmWorkflowStepProcessor p = new WcmWorkflowStepProcessor();
        p.setName(name);
        p.setId(id);
        processors.add(p);
    }

    //------------------------------------------------------------------------
    public ListIterator getStepProcessors() {

        return processors.listIterator();
    }
    
    //------------------------------------------------------------------------
    public String getDefaultProcessorId() {
        
        // The id is stored as given and is never checked against the processors list.
        return defaultStepProcessorId;
    }
    
    //------------------------------------------------------------------------
    public void setDefaultProcessorId( String id ) {
        
        this.defaultStepProcessorId = id;
    }
    
    //------------------------------------------------------------------------
    public VWWorkflowDefinition getWorkflowDefinition() {
        
        return workflowDefinition;
    }
    
    //------------------------------------------------------------------------
    public void setWorkflowDefinition( VWWorkflowDefinition wd ) {
        
        this.workflowDefinition = wd;
    }

    //------------------------------------------------------------------------
    public void toXML(StringBuffer xml) throws Exception {

        if (xml == null) {
            // A null buffer throws before anything is written; a failure in a later element's
            // toXML leaves the buffer partly written.
            throw new WcmException("server.WcmWorkflowTemplate.NullBuffer", "Buffer parameter cannot be null.");
        }

        xml.append("<workflowtemplate")
		    .append(" xmlns=\"")
            .append("http://fentanix.com./namespaces/wcm/apps/workflow/1.0")
            .append("\">");

		// Output order is fixed: style, name, datafields, attachments, steps. Each wrapper is
		// written even when its list is empty, so no fields gives <datafields></datafields>.
		xml.append("<style>").append(getStyle()).append("</style>");
		xml.append("<name>").append(getName()).append("</name>");

Iterator iter;
WcmWorkflowParameter wp;
WcmWorkflowStep step;

        //
        // Fields
        //
        xml.append("<datafields>");
        for (iter = this.getFields(); iter.hasNext();) {

            wp = (WcmWorkflowParameter) iter.next();
            // Each parameter appends its own element straight into the shared buffer.
            wp.toXML(xml);
        }
        xml.append("</datafields>");

        //
        //	Attachments
        //

            xml.append("<attachments>");
            for (iter = this.getAttachments(); iter.hasNext();) {

                wp = (WcmWorkflowParameter) iter.next();
                wp.toXML(xml);
            }
            xml.append("</attachments>");


        //
        //	Steps
        //

            xml.append("<steps>");
            for (ListIterator i = this.getSteps(); i.hasNext();) {

                step = (WcmWorkflowStep) i.next();
                // Steps are serialized in list order, which is the order they were added or
                // rearranged through getSteps.
                step.toXML(xml);
            }
            xml.append("</steps>");

        xml.append("</workflowtemplate>");
    }

}
