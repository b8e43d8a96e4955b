/*
 * Builds a workflow definition in code, transfers it to the workflow engine and launches it on a
 * new document and a new folder, then checks what its component steps did. The launch step hands
 * the document and folder attachments to a file step on the CE_Operations queue, and the test
 * checks the step's result in the repository. Next, a getStringProperty step copies the document's
 * DocumentTitle into the Title field. Finally a Review step in author's Inbox receives that title,
 * and the test finds the step by this workflow's number.
 */
package com.fentanix.wcm.toolkit.server.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Session;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkflowDefinition;

import org.junit.Test;

/**
 * The operations as workflows call them: component steps on the CE_Operations queue, which the
 * workflow engine runs as the subject its JAAS login through CELoginModule gives.
 */
public class CEOperationsTest
{
	/**
	 * The engine's API takes field types, parameter modes and the query fetch type as plain ints.
	 * These constants are passed to it unchanged.
	 */
	private static final int ATTACHMENT = 32;
	private static final int STRING = 2;
	private static final int IN = 1;
	private static final int OUT = 2;
	private static final int INOUT = 3;
	private static final int FETCH_STEP_ELEMENT = 5;

	@Test
	public void componentStepsFileTheDocumentAndHandItsTitleOn() throws Exception
	{
		// The document and folder are made as administrator through a direct repository session,
		// apart from the engine logon as author below.
		Session session = ObjectFactory.getSession("test", null, "administrator", "admin123");
		ObjectStore os = ObjectFactory.getObjectStore("OS1", session);
		Folder folder = os.getRootFolder().addSubFolder("Filed by workflow", null, null);
		Properties props = ObjectFactory.getProperties();
		Property title = ObjectFactory.getProperty("DocumentTitle");
		title.setValue("Quarterly report");
		props.add(title);
		Document doc = (Document)os.createObject("Document", props, null);
		// The document is checked in before the launch. Its attachment below refers to the
		// document's version series, not to this object.
		doc.checkin(false, true);

		VWWorkflowDefinition definition = new VWWorkflowDefinition();
		definition.setName("File and review");
		// The subject and the field defaults are written as quoted literals inside the string. For
		// example, "\"DocumentTitle\"" gives PropertyName the text DocumentTitle.
		definition.setSubject("\"File and review\"");
		definition.createFieldUsingString("Document", "\"\"", ATTACHMENT, false);
		definition.createFieldUsingString("Folder", "\"\"", ATTACHMENT, false);
		definition.createFieldUsingString("PropertyName", "\"DocumentTitle\"", STRING, false);
		definition.createFieldUsingString("Title", "\"\"", STRING, false);
		VWMapDefinition map = definition.getMainMap();
		VWStepDefinition launch = (VWStepDefinition)map.getStartStep();
		// The launch step exposes Document and Folder as parameters, which start.setParameterValue
		// fills below.
		launch.createParameter("Document", INOUT, "Document", ATTACHMENT, false);
		launch.createParameter("Folder", INOUT, "Folder", ATTACHMENT, false);
		VWStepDefinition file = map.createStep("file");
		file.setQueueName("CE_Operations");
		// Each parameter binds an operation argument name to a workflow field through its third
		// argument. For example, sourceDocument is bound to Document and destFolder to Folder.
		file.createParameter("sourceDocument", IN, "Document", ATTACHMENT, false);
		file.createParameter("destFolder", IN, "Folder", ATTACHMENT, false);
		VWStepDefinition read = map.createStep("getStringProperty");
		read.setQueueName("CE_Operations");
		read.createParameter("sourceDocument", IN, "Document", ATTACHMENT, false);
		read.createParameter("symbolicPropName", IN, "PropertyName", STRING, false);
		// The read step writes the property value out into Title, and the Review step takes Title
		// in.
		read.createParameter("value", OUT, "Title", STRING, false);
		VWStepDefinition review = map.createStep("Review");
		review.setQueueName("Inbox");
		VWParticipant author = new VWParticipant();
		author.setParticipantName("author");
		review.setParticipants(new VWParticipant[] { author });
		review.createParameter("Title", IN, "Title", STRING, false);
		// The routes fix the order: launch, file, getStringProperty, then Review.
		launch.createRoute(file.getStepId());
		file.createRoute(read.getStepId());
		read.createRoute(review.getStepId());

		VWSession engine = new VWSession();
		engine.logon("author", "author123", "CP1");
		// The definition has to be transferred before createWorkflow can use the version string
		// that the transfer returns.
		String version = engine.transfer(definition, null, false, false).getVersion();
		VWStepElement start = engine.createWorkflow(version);
		// The document is attached by its version series id and the folder by its own id, both in
		// library OS1.
		start.setParameterValue("Document", attachment(3, doc.getVersionSeries().getId()), false);
		start.setParameterValue("Folder", attachment(2, folder.getId()), false);
		start.doDispatch();

		// The document is fetched again to read its containers. The first container must be the
		// folder that the file step was given.
		Folder container = (Folder)((Document)os.getObject(1, doc.getId())).getContainers().get(0);
		assertEquals(folder.getId(), container.getId());
		// this workflow's step: other tests' steps may wait in author's inbox too
		VWQueueQuery inbox = engine.getQueue("Inbox").createQuery(null, null, null, 0, "F_WorkFlowNumber = :A",
			new Object[] { start.getWorkflowNumber() }, FETCH_STEP_ELEMENT);
		// The query only matches this workflow's number, so the first element is this run's Review
		// step, or null if the step is not there.
		VWStepElement step = (VWStepElement)inbox.next();
		assertNotNull(step);
		assertEquals("Review", step.getStepName());
		assertEquals("Quarterly report", step.getParameterValue("Title"));
	}

	/**
	 * Builds an attachment in library OS1 from the given type and id.
	 */
	private static VWAttachment attachment(int type, String id)
	{
		VWAttachment a = new VWAttachment();
		a.setType(type);
		a.setLibraryName("OS1");
		a.setId(id);
		return a;
	}
}
