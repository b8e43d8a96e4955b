package com.fentanix.wcm.toolkit.server.util.workflow;

import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A workflow step template class.
 */
public class WcmWorkflowStep {
  /** implicit step assigns participant(s) based on rules */
  public static final String TYPE_IMPLICIT = "implicit";
  /** static step uses a list of optionally assigned participant(s) */
  public static final String TYPE_STATIC = "static";
  /** dynamic step allows any defined participant to be selected */
  public static final String TYPE_DYNAMIC = "dynamic";


  /** name of this workflow step */
  private String name;
  /** step processor Id */
  private String processorId;
  /** instructions for process step */
  private String instructions;

  /** true if participant can re-assign step */
  private boolean canReassign = true;
  /** true if step's P8 workflow has a reject route */
  private boolean addRejectRoute = true;

  /** deadline */
  private long deadline = 0;
  /** whether to allow the nodes to be counted in voting */
  private boolean voting = false;
  /** voting max limit */
  private String votingLimit = "0";

  /** step assignment type; dynamic by default. */
  private String type = WcmWorkflowStep.TYPE_DYNAMIC;
  /** participant list */
  private ArrayList participants = new ArrayList();
  /** response choices for the step */
  private String[] responses;
  /** data field parameter list */
  private ArrayList fields = new ArrayList();
  /** attachment parameter list */
  private ArrayList attachments = new ArrayList();


  /**
   * Returns the name of the step.
   *
   * @return workflow step name.
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of this step, which matches against a step name in the workflow map.
   *
   * @param name -
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the workflow step processor ID.
   *
   * @return workflow step processor ID.
   */
  public String getProcessorId() {
    return processorId;
  }

  /**
   * Specifies a workflow step processor Id recognized by P8.
   *
   * @param processorId -processor Id to associate with this step.
   */
  public void setProcessorId(String processorId) {
    this.processorId = processorId;
  }

  /**
   * Returns the instructions
   *
   * @return instructions for the step
   */
  public String getInstructions() {
    return instructions;
  }

  /**
   * set the workflow user instructions
   *
   * @param instruction -
   */
  public void setInstructions(String instruction) {
    this.instructions = instruction;
  }

  /**
   * returns true if the participant is allowed to reassign this step.
   *
   * @return true if the participant is allowed to reassign this step.
   */
  public boolean getCanReassign() {
    return canReassign;
  }

  /**
   * determines if participant is allowed to reassign the step
   *
   * @param reassign -
   */
  public void setCanReassign(boolean reassign) {
    this.canReassign = reassign;
  }

  /**
   * Returns the step type. Possible values specified below.
   * TYPE_IMPLICIT ... step type implicit
   * TYPE_DYNAMIC  ... step type dynamic
   * TYPE_STATIC   ... step type static
   *
   * @return The step's type
   */
  public String getType() {
    return type;
  }

  /**
   * sets the step's assignment type
   *
   * @param type TYPE_* static variable values
   *       - TYPE_IMPLICIT
   *      - TYPE_STATIC
   *      - TYPE_DYNAMIC
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * Returns if the task is to add a reject route at runtime
   *
   * @return true if a "Reject" route was added to the step, otherwise false.
   */
  public boolean getAddRejectRoute() {
    return addRejectRoute;
  }

  /**
   * add "Reject" step route at runtime for the step
   *
   * @param addRejectRoute -
   */
  public void setAddRejectRoute(boolean addRejectRoute) {
    this.addRejectRoute = addRejectRoute;
  }

  /**
   * Returns the deadline.
   *
   * @return long, the deadline value.
   */
  public long getDeadline() {
    return deadline;
  }

  /**
   * Sets the deadline.
   *
   * @param deadline -
   */
  public void setDeadline(long deadline) {
    this.deadline = deadline;
  }

  /**
   * Returns whether the voting flag is on or off.
   *
   * @return true if voting is on, otherwise false.
   */
  public boolean getVoting() {
    return voting;
  }

  /**
   * on or off voting.
   *
   * @param voting -
   */
  public void setVoting(boolean voting) {
    this.voting = voting;
  }

  /**
   * Returns the voting limit.
   *
   * @return the string representing the voting limit.
   */
  public String getVotingLimit() {
    return votingLimit;
  }

  /**
   * set the voting limit.
   *
   * @param votingLimit -
   */
  public void setVotingLimit(String votingLimit) {
    this.votingLimit = votingLimit;
  }

  /**
   * Returns an iterator of the participants.
   *
   * @return an iterator of participants.
   * @exception Exception
   */
  public Iterator getParticipants()
  throws Exception {
    // This iterates the step's own list, in insertion order unless getParticipants(true) has
    // sorted it, and its remove() deletes from the step.
    return participants.iterator();
  }

  /**
   * Returns an iterator of all participants in the workflow step.
   * Participants are optionally sorted by their displayName.
   *
   * @param sort True if the participants should be sorted alphabetically.
   * @return An iterator over the participants.
   * @exception Exception
   */
  public Iterator getParticipants(boolean sort)
  throws Exception {
    if (sort) {
      // Sorts the stored list in place, so later unsorted calls and toXML also see this order.
      // Ordering follows ParticipantRef.compareTo: by displayName with the default locale's
      // collator, and entries without a displayName compare as equal.
      Collections.sort(participants);
    }
    return participants.iterator();
  }

  /**
   * Returns the number of participants in this workflow step.
   *
   * @return The number of participants.
   * @exception Exception
   */
  public int getParticipantsCount()
  throws Exception {
    return participants.size();
  }

  /**
   * adds participants to the list.
   *
   * @param participant a participant.
   * @exception Exception
   */
  public void putParticipant(ParticipantRef participant)
  throws Exception {
    // skip duplicate participant
    if (participants.indexOf(participant) == -1) {
      // ParticipantRef does not override equals, so indexOf matches by identity. Only the same
      // instance is skipped; two refs with the same names are both kept.
      participants.add(participant);
    }
  }

  /**
   * removes all the participants
   *
   * @exception Exception
   */
  public void deleteParticipants()
  throws Exception {
    participants.clear();
  }

  /**
   *  returns the step's response field.
   *
   * @return the step's list of responses. Returns NULL if there are no responses.
   */
  public String[] getResponses()
  throws Exception {
    return responses;
  }

  /**
   * sets the step response fields. Some step may not have response field.
   *
   * @param responses -
   */
  public void setResponses(String[] responses)
  throws Exception {
    // Stores the caller's array without copying, so later changes to it show through getResponses.
    // Null means the step has no responses.
    this.responses = responses;
  }

  /**
   * Adds data field parameter to the list.
   *
   * @param name Name of the new parameter.
   * @param type Data type of the parameter.
   * @param isArray True if the parameter is an array type.
   */
  public void putField(String name, int type, boolean isArray)
  throws Exception {
    // Duplicate names are accepted; getField and deleteField then act on the first one added.
    if (name == null) {
      throw new WcmException("server.WcmWorkflowStep.InvalidField",
                             "Invalid field parameters");
    }

    WcmWorkflowParameter workflowParameter =
            new WcmWorkflowParameter(name, type, isArray);
    fields.add(workflowParameter);
  }

  /**
   * Adds data field parameter to the list.
   *
   * @param workflowParameter WcmWorkflowParameter A field parameter to
   * add a field to the step.
   */
  public void putField(WcmWorkflowParameter workflowParameter)
  throws Exception {
    if (workflowParameter == null) {
      throw new WcmException("server.WcmWorkflowStep.InvalidField",
                             "Invalid field parameters");
    }
    fields.add(workflowParameter);
  }

  /**
   * Returns a field matched by name.
   *
   * @param name of field
   * @return The matched field WorkflowParameter. Returns null if no match is
   * found.
   */
  public WcmWorkflowParameter getField(String name)
  throws Exception {
    // Linear search that returns the first match in insertion order, or null for a null name or no
    // match.
    WcmWorkflowParameter hit = null;
    if (name == null) {
      return hit;
    }
    WcmWorkflowParameter p = null;
    Iterator i = getFields();
    while (i.hasNext()) {
      p = (WcmWorkflowParameter) i.next();
      if (name.equals(p.getName())) {
        hit = p;
        break;
      }
    }
    return hit;
  }

  /**
   * Deletes a field matched by name.
   *
   * @param name Field name.
   */
  public void deleteField(String name)
  throws Exception {
    WcmWorkflowParameter p = null;
    if (name == null) {
      return;
    }
    Iterator i = getFields();
    while (i.hasNext()) {
      p = (WcmWorkflowParameter) i.next();
      if (name.equals(p.getName())) {
        // getFields returns the list's own iterator, so this removes from the step. Only the first
        // matching field is removed.
        i.remove();
        break;
      }
    }
  }

  /**
   * Removes all fields.
   */
  public void deleteFields()
  throws Exception {
    fields.clear();
  }

  /**
   * Returns an Iterator of field parameters for this step.
   *
   * @return Iterator of workflow parameters.
   */
  public Iterator getFields()
  throws Exception {
    return fields.iterator();
  }

  /**
   * add attachment parameter to the step.
   *
   * @param name of the attachment.
   * @param isArray True if this attachment is an array.
   * @exception Exception
   */
  public void putAttachment(String name, boolean isArray)
  throws Exception {
    if (name == null) {
      throw new WcmException("server.WcmWorkflowStep.InvalidAttachmentName",
                             "Invalid attachment name");
    }

    WcmWorkflowParameter workflowParameter =
            new WcmWorkflowParameter(name, WcmWorkflowParameter.TYPE_ATTACHMENT,
                                     isArray);
    // Always stored with TYPE_ATTACHMENT, whatever the caller intends.
    attachments.add(workflowParameter);
  }

  /**
   * Adds a new parameter definition to the list of attachments.
   *
   * @param workflowParameter A new attachment workflowParameter to add.
   * @exception Exception
   */
  public void putAttachment(WcmWorkflowParameter workflowParameter)
  throws Exception {
    if (workflowParameter == null) {
      throw new WcmException("server.WcmWorkflowStep.InvalidAttachment", "Invalid attachment");
    }
    // The type is kept as given, so a parameter of another type here renders as a datafield
    // element inside attachments.
    attachments.add(workflowParameter);
  }

  /**
   * Returns an attachment matched by name.
   *
   * @param name Name of attachment to return.
   * @return Matching attachment. Returns null if no match found.
   * @exception Exception
   */
  public WcmWorkflowParameter getAttachment(String name)
  throws Exception {

    if (name == null) {
      return null;
    }

    WcmWorkflowParameter hit = null;

    WcmWorkflowParameter p = null;

    Iterator i = getAttachments();
    while (i.hasNext()) {
      p = (WcmWorkflowParameter) i.next();
      if (name.equals(p.getName())) {
        hit = p;
        break;
      }
    }

    return hit;
  }

  /**
   * Deletes an attachment by name.
   *
   * @param name Name of the attachment to delete.
   * @exception Exception
   */
  public void deleteAttachment(String name)
  throws Exception {

    WcmWorkflowParameter p = null;
    if (name == null) {
      return;
    }

    Iterator i = getAttachments();
    while (i.hasNext()) {
      p = (WcmWorkflowParameter) i.next();
      if (name.equals(p.getName())) {
        // As in deleteField, only the first match is removed.
        i.remove();
        break;
      }
    }
  }

  /**
   * Removes all attachments from this workflow step.
   *
   * @exception Exception
   */
  public void deleteAttachments()
  throws Exception {
    attachments.clear();
  }

  /**
   * Returns an iterator of attachments.
   *
   * @exception Exception
   * @return an iterator for the list of attachments.
   */
  public Iterator getAttachments()
  throws Exception {
    return attachments.iterator();
  }

  /**
   * Prints the contents of a step in Xml.
   *
   * @param buf Buffer to use to append the Xml data.
   * @exception Exception
   */
  public void toXML(StringBuffer buf)
  throws Exception {
    // Element order is fixed: name, type, processorid, instructions, reassign, deadline, voting,
    // datafields, attachments, participants. The name, processor id, instructions and participant
    // short names are passed through encodeForXML.
    if (buf == null) {
      throw new WcmException("server.WcmWorkflowStep.NullBuffer",
                             "Buffer parameter cannot be null.");
    }

    // construct xml string

    // name
    buf.append("<step>")
            .append("<name>")
            .append(WcmXMLUtil.encodeForXML(getName()))
            .append("</name>")

            .append("<type>")
            .append(getType())
            .append("</type>")

            .append("<processorid>")
            .append(WcmXMLUtil.encodeForXML(getProcessorId()))
            .append("</processorid>")

            .append("<instructions>")
            .append(WcmXMLUtil.encodeForXML(getInstructions()))
            .append("</instructions>")

            .append("<reassign>")
            .append(getCanReassign())
            .append("</reassign>")

            .append("<deadline>")
            .append(getDeadline())
            .append("</deadline>");

    // voting information
    buf.append("<voting>")
                .append("<value>");

    // Voting is written as 1 or 0, while reassign above is written as true or false by
    // StringBuffer.append(boolean).
    if (getVoting()) {
      buf.append("1")
              .append("</value>");

    } else {
      buf.append("0")
              .append("</value>");
    }
    // The limit is the stored string as given, "0" by default.
    buf.append("<limit>")
            .append(getVotingLimit())
            .append("</limit>")
            .append("</voting>");

    // data fields
    buf.append("<datafields>");
    WcmWorkflowParameter wp = null;
    // Fields are written before attachments, each in the order added; an empty list still yields
    // its empty wrapper element.
    Iterator i = getFields();
    while (i.hasNext()) {
      wp = (WcmWorkflowParameter) i.next();
      wp.toXML(buf);
    }
    buf.append("</datafields>");

    // attachment
    buf.append("<attachments>");
    i = getAttachments();
    while (i.hasNext()) {
      wp = (WcmWorkflowParameter) i.next();
      wp.toXML(buf);
    }
    buf.append("</attachments>");


    // participants
    buf.append("<participants>");
    // Participants appear in list order, which is sorted only if getParticipants(true) ran
    // earlier. Only shortName is written, so displayName and the other fields are not part of the
    // XML.
    i = getParticipants();
    while (i.hasNext()) {
      ParticipantRef currentParticipant = (ParticipantRef) i.next();
      buf.append("<participant>")
              .append(WcmXMLUtil.encodeForXML(currentParticipant.shortName))
              .append("</participant>");
    }
    buf.append("</participants>");

    buf.append("</step>");

  }

}
