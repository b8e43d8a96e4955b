/*
 * Runs one operation (check out, cancel checkout, file, delete, assign security policy or move)
 * across the objects held in the multi-select state, then renders a status header, the selected
 * item list and a close link. initialize reads the request parameters. When no new "op" parameter
 * is present, it restores the failed IDs, warning URLs and title saved in module properties, so
 * the report can be redrawn without repeating the work. onStartPage calls doOperation only on a
 * fresh request. doOperation validates inputs and clears caches per item, queues each change into
 * one session batch, runs it, and turns each failed result into a warning-prompt URL. The inner
 * header module reads the command and the outcome flags of the outer class to pick its label and
 * result text.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.SecurityPolicy;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.MultiSelectOperationListView;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.NodeList;

/** This class represents the WcmBatchAction UI module.
 * It applies an operation to many selected objects and shows a report page.
*/

public class WcmBatchAction extends WcmWorkplaceLayoutModule
{
    /**
     * Localized strings, each built from a resource key and a fallback text. The Batch ones label
     * the header, the plain ones become the title of warning prompts, and the Failed ones prefix
     * the error message in each warning URL.
     */
    private static final WcmString wsStatusTitle = new WcmString("server.WcmBatchAction.OperationTitle", "Status");
    private static final WcmString wsCloseText = new WcmString("server.WcmBatchAction.CloseTxt", "To exit, click {0}Close{1}");
    private static final WcmString wsCheckout = new WcmString("server.WcmBatchAction.Checkout", "Check Out");
    private static final WcmString wsBatchCheckout = new WcmString("server.WcmBatchAction.BatchCheckout", "Batch Check Out");
    private static final WcmString wsMove = new WcmString("server.WcmBatchAction.Move", "Move");
    private static final WcmString wsCancelCheckout = new WcmString("server.WcmBatchAction.CancelCheckout",
            "Cancel Checkout");
    private static final WcmString wsBatchCancelCheckout = new WcmString("server.WcmBatchAction.BatchCancelCheckout",
            "Batch Cancel Checkout");
    private static final WcmString wsFile = new WcmString("server.WcmBatchAction.File", "File");
    private static final WcmString wsBatchFile = new WcmString("server.WcmBatchAction.BatchFile", "Batch File");
    private static final WcmString wsDelete = new WcmString("server.WcmBatchAction.Delete", "Delete");
    private static final WcmString wsBatchDelete = new WcmString("server.WcmBatchAction.BatchDelete", "Batch Delete");
    private static final WcmString wsAssign = new WcmString("server.WcmBatchAction.Assign", "Assign Security Policy");
    private static final WcmString wsBatchAssign = new WcmString("server.WcmBatchAction.BatchAssign",
            "Batch Assign Security Policy");
    private static final WcmString wsInvalidCommand = new WcmString("server.WcmBatchAction.InvCommand",
            "Operation failed due to invalid command: ");
    private static final WcmString wsNotCheckedOut = new WcmString("server.WcmBatchAction.NotCheckedOut",
            "Document is not currently checked out.");
    private static final WcmString wsFailedCheckout = new WcmString("server.WcmBatchAction.FailedCheckout",
            "Check Out failed with this error: ");
    private static final WcmString wsFailedCancelCheckout = new WcmString("server.WcmBatchAction.FailedCancelCheckout",
            "Cancel Checkout failed with this error: ");
    private static final WcmString wsFailedFile = new WcmString("server.WcmBatchAction.FailedFile",
            "File failed with this error: ");
    private static final WcmString wsFailedDelete = new WcmString("server.WcmBatchAction.FailedDelete",
            "Delete failed with this error: ");
    private static final WcmString wsFailedAssign = new WcmString("server.WcmBatchAction.FailedAssign",
            "Assign failed with this error: ");
    private static final WcmString wsFailedMove = new WcmString("server.WcmBatchAction.FailedMove",
            "Move failed with this error: ");
    /**
     * Codes passed to handleException to choose the message of the exception it throws; any other
     * code yields a generic failure message.
     */
    private static final int INVALID_PARAMETER_EXCEPTION = 0;
    private static final int INVALID_COMMAND_EXCEPTION = 1;
    private static final int INVALID_OBJECT_TYPE_EXCEPTION = 2;
   	private static final int INVALID_MULTI_OS_EXCEPTION = 3;

    /**
     * Values of the "op" request parameter; the same number selects the branch in doOperation and
     * the label in the header.
     */
    public static final int COMMAND_CHECKOUT = 1;
    public static final int COMMAND_CANCELCHECKOUT = 2;
    public static final int COMMAND_FILE = 3;
    public static final int COMMAND_DELETE = 4;
    public static final int COMMAND_ASSIGNSECURITYPOLICY = 5;
    public static final int COMMAND_MOVE = 6;

    private String sReturnURL;
    private String sFileFolderID;
    private String sSecurityPolicyID;
    /**
     * Space-separated IDs of items that failed or were rejected, built in doOperation and passed
     * to the item list as failedItems.
     */
    private String sExceptionIDs;
    private String sTitle;
    /**
     * One node per warning-prompt URL, given to the list's XSL as errURLs.
     */
    private NodeList nodeURLs;
    private MultiSelectState mss;

    private WcmBatchActionHeader checkoutOperationHeader = new WcmBatchActionHeader();
    private MultiSelectOperationListView selectedItemsList = new MultiSelectOperationListView();
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();

    private Session session;

    private WcmController controller;

    private WcmNavigationDataProvider dp;
    private WcmAuthoringDataProvider adp;
    private int command; // operation command
    /**
     * Outcome flags read by the header: noBatchErrors turns false on any failed or rejected item,
     * and noBatchSuccess turns false on any batch result that is not an exception. noOperation
     * marks a redisplay with no new command.
     */
    private boolean noBatchErrors = true;
    private boolean noBatchSuccess = true;
    private boolean noOperation = false;

    /**
     * Reads the page parameters and sets up the child modules.
     */
    public void initialize() throws Exception
    {
        controller = getController();
        controller.getSessionId();

        dp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // The return URL gets an eventName=StateChanged parameter and is kept as the returl module
        // property, which onStartPage later reads for the close link.
        sReturnURL = controller.getPageParameter("returnUrl");
        if (sReturnURL != null)
        {
            WcmURLBuilder url = new WcmURLBuilder(sReturnURL);
            url.addParameter("eventName", "StateChanged");
            System.out.println(" returnurl: " + url.toString());
            setModuleProperty("returl", url.toString());
        }

        // A new "op" parameter means a fresh run, so the saved results of an earlier run are
        // cleared. Without it, the saved IDs, warning nodes and title are restored, and
        // noOperation stops onStartPage from running the operation again.
        String sCommand = controller.getNewPageParameter("op");
        if (sCommand == null)
        {
            sExceptionIDs = (String) getModuleProperty("EXCEPTIONIDS");
            nodeURLs = (NodeList) getModuleProperty("EXCEPTIONNODES");
            sTitle = (String) getModuleProperty("EXCEPTIONTITLE1");
            noOperation = true;
        }
        else
        {
            setModuleProperty("EXCEPTIONIDS", null);
            setModuleProperty("EXCEPTIONNODES", null);
            setModuleProperty("EXCEPTIONTITLE1", null);

        }
        // Parsed on both paths because the header switches on command even when it is only
        // redisplaying; a missing or non-numeric value makes parseInt throw.
        command = Integer.parseInt(controller.getPageParameter("op"));

        // "id" is the target folder for file and move, and "choiceId" is the security policy to
        // assign; doOperation checks each only for the commands that need it.
        sFileFolderID = controller.getPageParameter("id");
        sSecurityPolicyID = controller.getPageParameter("choiceId");
        mss = MultiSelectState.getInstance(getDataStore());
        addModule(checkoutOperationHeader, "checkoutOperationHeader");
        addModule(selectedItemsList, "selectedItemsList");
        addModule(linksBar, "linksBar");

        setOperationTitle(wsStatusTitle);
        this.setMode(OPERATION_MODE);
        super.initialize();
        this.bannerModule.setRenderImage(false);
        this.bannerModule.setVisibleLinks(true, false, false, false, true);
        this.footerLinksBarModule.setHideLeftAnchors(true);

    }

    /**
     * Returns the session held by the server credentials in the data store; doOperation calls it
     * twice, once before the checks and again right before the batch starts.
     */
    private Session getSession() throws Exception
    {
        WcmServerCredentials cred = getDataStore().getServerCredentials();
        Session session = cred.getSession();
        return session;
    }

    //do the main work in this function
    // object type ids: 1 = document, 2 = folder, 15 = custom object, 1170 = security policy
    private void doOperation() throws Exception
    {
        // Works in three passes: resolve the target folder or policy, walk every selected item to
        // check it and clear cached data, then queue the changes in one batch and translate the
        // batch results. Because handleException always throws, any failed check in the first two
        // passes stops the run before the batch is started.
        Properties props = ObjectFactory.getProperties();
        Folder fileFolder = null;
        SecurityPolicy sec = null;

        // The main object store of the selection; items whose own store entry is null fall back to
        // it.
        String sObjectStore = mss.objectStoreName;
        session = getSession();
        String commandString = "";
        String warningString = "";
        this.checkParam(sObjectStore);
        switch (command)
        {
            // File and move both need a target folder loaded from the main store; commandString is
            // set to the File label here and replaced per item later.
            case COMMAND_FILE:
            case COMMAND_MOVE:
            {
                commandString = wsFile.toString();
                checkParam(sFileFolderID);
                fileFolder = (Folder) ObjectFactory.getObjectStore(sObjectStore, session).getObject(
                        BaseObject.TYPE_FOLDER, sFileFolderID);
                checkParam(fileFolder);
                break;
            }
            // The policy is loaded once from the main store and reused for every document in the
            // batch.
            case COMMAND_ASSIGNSECURITYPOLICY:
            {
                checkParam(sSecurityPolicyID);
                sec = (SecurityPolicy) ObjectFactory.getObjectStore(sObjectStore, session).getObject(BaseObject.TYPE_SECURITY_POLICY,
                    sSecurityPolicyID);
                checkParam(sec);
                //props valid for assign security policy
                props = ObjectFactory.getProperties();
                break;
            }
            default:
            {
                break;
            }
        }
        // The three arrays are read by the same index, so item i has ID sIDs[i], type sTypes[i]
        // and store os[i].
        String[] sIDs = mss.getIdsAsArray();
		String[] sTypes = mss.getObjectTypesAsArray();
		String [] os = mss.getObjectStoresAsArray();
		
        // First pass, before any change is queued. It rejects empty IDs and, for file, move and
        // assign, any item from a store other than the main one, because the target folder or
        // policy was loaded from the main store. It also clears cached navigation data for each
        // item.
        for (int i = 0; i < sIDs.length; i++)
        {
            Folder folder = null;
            String sCurrID = sIDs[i];
            this.checkParam(sCurrID);
            String currOS = os[i];
            if(currOS == null)
                currOS = sObjectStore;
            String currType = sTypes[i];
            int objectType = WcmParameter.getObjectTypeInt(currType);
            switch (objectType)
			{
				case BaseObject.TYPE_PUBLISH_TEMPLATE:
				case BaseObject.TYPE_STORED_SEARCH:
				case BaseObject.TYPE_DOCUMENT:
				{
					 switch (command)
			        {
			            case COMMAND_FILE:
			            	if(!sObjectStore.equals(currOS))
	            			{
	           					handleException(INVALID_MULTI_OS_EXCEPTION);
	            			}
			            	// The target folder's cache is cleared along with the item, so the
			            	// folder's contents are read again after filing.
			            	String[] filedFolder = {fileFolder.getId()};
			                dp.clearCache(currOS, sCurrID, 1, objectType, filedFolder);
			                break;
			            case COMMAND_ASSIGNSECURITYPOLICY:
							if(!sObjectStore.equals(currOS))
	            			{
	           					handleException(INVALID_MULTI_OS_EXCEPTION);
	            			}
							// Clears the window property whose key is built from "objProps", the
							// item's store and its ID.
							adp.setWindowProperty("objProps" + currOS + sCurrID + null, null, true);
							break;
			            case COMMAND_CHECKOUT:
			                dp.clearCache(currOS, sCurrID, 1, objectType, null);
			                break;
			            case COMMAND_CANCELCHECKOUT:
			                dp.clearCache(currOS, sCurrID, 1, objectType, null);
			                break;
			            case COMMAND_DELETE:
			                dp.clearCache(currOS, sCurrID, 1, objectType, null);
			                break;
			            default:
					}
						break;
				}

				case BaseObject.TYPE_FOLDER:
	            {
	                switch (command)
	                {
	                    case COMMAND_MOVE:
	                        if(!sObjectStore.equals(currOS))
	            			{
	           					handleException(INVALID_MULTI_OS_EXCEPTION);
	            			}
	                        // The folder is loaded before the move so its current parent is known.
	                        // Moving folder F from parent P into T clears the cache for F together
	                        // with both T and P.
	                        folder = (Folder) ObjectFactory.getObjectStore(currOS, session).getObject(BaseObject.TYPE_FOLDER, sCurrID);
	                        String[] movedFolders = {fileFolder.getId(), folder.getParentFolder().getId()};
	                        dp.clearCache(currOS, sCurrID, 1, BaseObject.TYPE_FOLDER, movedFolders);
	                        break;
	                    case COMMAND_DELETE:
	                        dp.clearCache(currOS, sCurrID, 1, BaseObject.TYPE_FOLDER, null);
	                        break;
	                    default:
	                }
	                break;
	            }
				case BaseObject.TYPE_CUSTOMOBJECT:
	            {
	                switch (command)
	                {
	                    case COMMAND_FILE:
	                        if(!sObjectStore.equals(currOS))
	            			{
	           					handleException(INVALID_MULTI_OS_EXCEPTION);
	            			}
	                        String[] filedFolder = {fileFolder.getId()};
	                        dp.clearCache(currOS, sCurrID, 1, BaseObject.TYPE_CUSTOMOBJECT, filedFolder);
	                        break;
	                    case COMMAND_DELETE:
	                        dp.clearCache(currOS, sCurrID, 1, BaseObject.TYPE_CUSTOMOBJECT, null);
	                        break;
	                    default:
	                }
	                break;
	            }
				default:
	            {
	                break;
	            }
            }
        }

        // Second pass: each change is queued in the session batch, and nothing is carried out
        // until executeBatch.
        session = getSession();
        session.startBatch(false, false, false);
        List errs = new ArrayList();
        sExceptionIDs = "";
        String notCheckedOutIDs = "";
        for (int i = 0; i < sIDs.length; i++)
        {
            Document document = null;
            CustomObject co = null;
            Folder folder = null;
            String sCurrID = sIDs[i];
            String currOS = os[i];
            if(currOS == null)
                currOS = sObjectStore;
            String currType = sTypes[i];
            int objectType = WcmParameter.getObjectTypeInt(currType);
            // Publish templates and stored searches are loaded and handled as documents.
            switch (objectType)
            {
                case BaseObject.TYPE_PUBLISH_TEMPLATE:
                case BaseObject.TYPE_STORED_SEARCH:
                case BaseObject.TYPE_DOCUMENT:
                {
                    if (document == null)
                    {
                        ObjectStore objectStore = ObjectFactory.getObjectStore(currOS, session);
                        document = (Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT, sCurrID);
                    }
                    if (document != null)
                    {
                      switch (command)
                        {
                            case COMMAND_CHECKOUT:
                                commandString = wsCheckout.toString();
                                // The batch is suspended so the current version is fetched at once
                                // instead of being queued; it is resumed before checkout is queued
                                // on that version.
                                Object x = session.suspendBatch();
                                document = document.getVersionSeries().getCurrentVersion();
                                session.resumeBatch(x);

                                document.checkout();
                                warningString = wsFailedCheckout.toString(locale);
                                break;
                            case COMMAND_CANCELCHECKOUT:
                            	commandString = wsCancelCheckout.toString();
                            	// The reservation is read with the batch suspended. If one exists,
                            	// its checkout is cancelled; otherwise cancel is still queued on
                            	// the document and its ID is noted, so its failure is reported as
                            	// not checked out.
                            	Object obj = session.suspendBatch();
                            	Document reservedDoc = document.getReservation();
                            	session.resumeBatch(obj);
                            	if(reservedDoc != null)
                            		reservedDoc.cancelCheckout();
                            	else
                            	{
	                                document.cancelCheckout();
	                                notCheckedOutIDs += " " + sCurrID;
                                }
                                warningString = wsFailedCancelCheckout.toString(locale);
                                break;
                            case COMMAND_FILE:
                                commandString = wsFile.toString();
                                document.file(fileFolder, true);
                                warningString = wsFailedFile.toString(locale);
                                break;
                            case COMMAND_DELETE:
                            	commandString = wsDelete.toString();
                                document.delete();
                                warningString = wsFailedDelete.toString(locale);
                                break;
                            case COMMAND_ASSIGNSECURITYPOLICY:
                                commandString = wsAssign.toString();
								// props is shared by every document, so it is cleared and then
								// holds only the SecurityPolicy property.
								props.clear();
								Property prop = ObjectFactory.getProperty("SecurityPolicy");
								prop.setValue(sec);
								props.add(prop);
								document.setProperties(props);
									warningString = wsFailedAssign.toString(locale);
									break;
								default:
									// An unknown command for a document throws and ends the run,
									// unlike folders and custom objects, which record a warning
									// and continue.
									handleException(INVALID_COMMAND_EXCEPTION);
                        }
                    }
					// The label is how a batch result is matched back to its item in the result
					// loop. Documents get it after any command, but folders and custom objects get
					// it only for the commands they queue.
					session.setBatchItemLabel(sCurrID);
					break;
                }
                case BaseObject.TYPE_FOLDER:
                {
                    if (folder == null)
                    {
                        folder = (Folder) ObjectFactory.getObjectStore(currOS, session).getObject(BaseObject.TYPE_FOLDER, sIDs[i]);
                    }
                    if (folder != null)
                    {
                        switch (command)
                        {
                            case COMMAND_DELETE:
                                commandString = wsDelete.toString();
                                folder.delete();
                                session.setBatchItemLabel(sCurrID);
                                warningString = wsFailedDelete.toString(locale);
                                break;
                            case COMMAND_MOVE:
                                commandString = wsMove.toString();
                                folder.move(fileFolder);
                                session.setBatchItemLabel(sCurrID);
                                warningString = wsFailedMove.toString(locale);
                                break;
                            // A command a folder does not support queues nothing. Instead, a
                            // warning-prompt URL with the invalid-command message is built, the ID
                            // is added to the failed list, and noBatchErrors is cleared so the
                            // header cannot show Succeeded.
                            default:
                            {
                            	noBatchErrors = false;
									WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
											getBasePath() + "/operations/WcmWarningPrompt.jsp"));
									url.addParameter("title", commandString, true);
									url.addParameter("path", commandString, true);
									url.addParameter("id", sIDs[i]);

									url.addParameter("warning", wsInvalidCommand.toString(locale), true);
									url.addParameter("returnUrl", WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
									WcmURLBuilder continueUrl =
											new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
									url.addParameter("selectEventTarget", getName());
									url.addParameter("selectEventName", "Update");
									url.addParameter("selectUrl", continueUrl.toString());
									errs.add(url.toString());
									sExceptionIDs += sIDs[i] + " ";
								}
                        }
                    }
                    break;
                }
                case BaseObject.TYPE_CUSTOMOBJECT:
                {
                    if (co == null)
                    {
                        co = (CustomObject) ObjectFactory.getObjectStore(currOS, session).getObject(BaseObject.TYPE_CUSTOMOBJECT, sIDs[i]);
                    }
                    if (co != null)
                    {
                        switch (command)
                        {
                            case COMMAND_FILE:
                            {
                                commandString = wsFile.toString();
                                co.file(fileFolder, true);
                                session.setBatchItemLabel(sCurrID);
                                warningString = wsFailedFile.toString(locale);
                                break;
                            }
                            case COMMAND_DELETE:
                                commandString = wsDelete.toString();
                                co.delete();
                                session.setBatchItemLabel(sCurrID);
                                warningString = wsFailedDelete.toString(locale);
                                break;
                            // A custom object gets the same treatment as a folder: an unsupported
                            // command records a warning URL and a failed ID instead of throwing.
                            default:
                            {
                            	noBatchErrors = false;
									WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
											getBasePath() + "/operations/WcmWarningPrompt.jsp"));
									url.addParameter("title", commandString, true);
									url.addParameter("path", commandString, true);
									url.addParameter("id", sIDs[i]);

									url.addParameter("warning", wsInvalidCommand.toString(locale), true);
									url.addParameter("returnUrl", WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
									WcmURLBuilder continueUrl =
											new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
									url.addParameter("selectEventTarget", getName());
									url.addParameter("selectEventName", "Update");
									url.addParameter("selectUrl", continueUrl.toString());
									errs.add(url.toString());
									sExceptionIDs += sIDs[i] + " ";
									break;
								}
                        }
                    }
                    break;
                }
                default:
                    // Any other object type throws before executeBatch, so none of the changes
                    // queued so far are carried out.
                    handleException(INVALID_OBJECT_TYPE_EXCEPTION);
            }
        }
        // Each result carries the label set when it was queued. Exceptions become warning URLs and
        // failed IDs, and any other result clears noBatchSuccess.
        BatchResultItems brs = session.executeBatch();

        Iterator it = brs.iterator();
        while (it.hasNext())
        {
            BatchResultItem r = (BatchResultItem) it.next();
            String label = r.getLabel();
            if (r.isException())
            {
                Exception e = (Exception) r.getResult();
                String errMsg = e.getMessage();
                noBatchErrors = false;
                // notCheckedOutIDs is searched for the label as text; a match replaces the server
                // message with the not-checked-out text.
                if (notCheckedOutIDs.lastIndexOf(label) >= 0)
                {
                    errMsg = wsNotCheckedOut.toString();
                }
				// The prompt gets the operation label as title and path, the failed ID, and the
				// failure prefix followed by the message. returnUrl and selectUrl point back at
				// this module with an Update event.
				WcmURLBuilder url =
						new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath()
								+ "/operations/WcmWarningPrompt.jsp"));
				url.addParameter("title", commandString, true);
				url.addParameter("path", commandString, true);
				url.addParameter("id", label);
				url.addParameter("warning", warningString + errMsg, true);
				url.addParameter("returnUrl",
						WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl())));
				WcmURLBuilder continueUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
				url.addParameter("selectEventTarget", getName());
				url.addParameter("selectEventName", "Update");
				url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(continueUrl.toString()));
				errs.add(url.toString());
				e.printStackTrace();
				sExceptionIDs += label + " ";
			}
			else
			{
				noBatchSuccess = false;
			}
		}

		// Converted to a node list so it can be passed to the XSL as a parameter.
		nodeURLs = WcmXSLUtil.convertToNodeList(errs);

		WcmNavigationDataProvider ndp =
				(WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		if (ndp != null)
		{
			ndp.setClassProperty("updateContents", "YES");
		}

		// Saved so that a later request without "op" can redraw the same report.
		setModuleProperty("EXCEPTIONIDS", sExceptionIDs);
		setModuleProperty("EXCEPTIONNODES", nodeURLs);

	}

	/**
	 * Always throws. It builds a localized exception for the code and sets where its page returns:
	 * closing the window when the controller is a popup, and otherwise the returnUrl parameter as
	 * received.
	 */
	private void handleException(int type) throws WcmException
	{
		WcmException e;

		switch (type)
		{
            case INVALID_COMMAND_EXCEPTION:
            {
                e = new WcmException(locale, "server.WcmBatchAction.InvalidCommand", "Invalid Command.");
                break;
            }
            case INVALID_OBJECT_TYPE_EXCEPTION:
            {
                e = new WcmException(locale, "server.WcmBatchAction.InvalidObjectType", "Invalid object Type.");
                break;
            }
            case INVALID_PARAMETER_EXCEPTION:
            {
                e = new WcmException(locale, "server.WcmBatchAction.InvalidParameter", "Invalid parameter.");
                break;
            }
            case INVALID_MULTI_OS_EXCEPTION:
            {
                e = new WcmException(locale, "server.WcmBatchAction.InvalidMultiOSCommand", "The operation doesn''t support a multi objectstore item selection.");
                break;
            }
            default:
            {
                e = new WcmException(locale, "server.WcmBatchAction.commandFailed", "The operation failed.");
                break;
            }
        }

        if (controller.isPopup())
        {
            e.setReturnUrl("javascript:window.close();");
        }
        else
        {
            e.setReturnUrl(sReturnURL);
        }

        throw e;
    }

    /**
     * Runs doOperation only when initialize saw a new command. It then reads the warning nodes and
     * the close URL back from module properties, so a fresh run and a redisplay render from the
     * same saved state.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        super.onStartPage(request, response);
        if (!noOperation)
        {
            doOperation();
        }

        nodeURLs = (NodeList) getModuleProperty("EXCEPTIONNODES");
        selectedItemsList.setXSLParameter("errURLs", nodeURLs);
        sReturnURL = (String) getModuleProperty("returl");

        linksBar.addItem(wsCloseText, sReturnURL);
        selectedItemsList.setXSLParameter("failedItems", sExceptionIDs);
        // Status message mode is on whenever any item failed or was rejected.
        selectedItemsList.setXSLParameter("operationStatusMsgMode", !(noBatchErrors));
        selectedItemsList.setXSLParameter("operationStatusMode", true);
    }

    // rejects null and empty string parameters
    protected boolean checkParam(Object o) throws Exception
    {
        // Never returns false: a null value or an empty string makes handleException throw, and
        // anything else, including non-string objects, returns true.
        if (o == null)
        {
            handleException(INVALID_PARAMETER_EXCEPTION);
        }
        if (o instanceof String)
        {
            String str = (String) o;
            if (str.length() == 0)
            {
                handleException(INVALID_PARAMETER_EXCEPTION);
            }
        }
        return true;
    }

    /**
     * Renders the header line from the outer class's command, noBatchErrors, noBatchSuccess and
     * sTitle.
     */
    private class WcmBatchActionHeader extends WcmUiModule
    {
        public void render(Writer w) throws Exception
        {
            WcmString wsTransaction = null;
            WcmString wsResults;
            switch (command)
            {
                case COMMAND_CHECKOUT:
                    wsTransaction = wsBatchCheckout;
                    break;
                case COMMAND_CANCELCHECKOUT:
                    wsTransaction = wsBatchCancelCheckout;
                    break;
                case COMMAND_FILE:
                    wsTransaction = wsBatchFile;
                    break;
                case COMMAND_DELETE:
                    wsTransaction = wsBatchDelete;
                    break;
                case COMMAND_ASSIGNSECURITYPOLICY:
                    wsTransaction = wsBatchAssign;
                    break;
                case COMMAND_MOVE:
                    wsTransaction = wsMove;
                    break;
				default:
					break;
            }

            // With three items of which one fails, both flags are false and the text is Partial
            // Failure. With no errors, including an empty selection, the text is Succeeded. Failed
            // appears only when errors occurred and no batch result succeeded.
            if (noBatchErrors)
			{
				wsResults = new WcmString(locale, "server.WcmBatchActionHeader.Results3", "Succeeded");
			}
			else if (noBatchSuccess)
			{
				wsResults = new WcmString(locale, "server.WcmBatchActionHeader.Results5", "Failed");
			}
			else
			{
				wsResults = new WcmString(locale, "server.WcmBatchActionHeader.Results4", "Partial Failure");
			}

            String results = wsResults.toString(locale);

            // On a redisplay the saved title is used. On a fresh run the computed text is stored
            // in the parent's EXCEPTIONTITLE1, so later redisplays show the same result.
            if (sTitle != null)
            {
               results = sTitle;
            }
            else
            {
            	// save the title for the next screens
            	WcmBatchAction myParent = (WcmBatchAction) getParent();
   				myParent.setModuleProperty("EXCEPTIONTITLE1", results);
            }

            // Writes one full-width table row with a spacer image, the operation label and the
            // result text.
            w.write("<br/>");
            w.write("<table align='center' border='0' cellpadding='0' cellspacing='0' width='100%'>");
            w.write("<tr>");
            w.write("<td class='wcmFormText' width='1%'>");
            w.write("<img alt='' src='images/web/common/Spacer.gif' width='16' height='16' />");
            w.write("</td>");
            w.write("<td class='wcmPathText'>");
            w.write("<span class='wcmPathLabel'>" + wsTransaction.toString(locale) + ":&#160;</span>");
            w.write("<span class='wcmPathLinkEnd'>" + results + "</span>");
            w.write("</td>");
            w.write("</tr>");
            w.write("</table>");
            w.write("<br/>");
        }
    }
}
