package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.SubscriptionExpressionUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Panel that builds either a workflow expression or an event filter expression for a subscription,
 * chosen by type. Builder state is kept in module properties between requests.
 */
public class WorkflowExpressionModule extends WcmXSLModule implements WcmPanelInterface, WcmPanelValidationInterface
{
   /**
    * type is compared case-insensitively with this value, and any other value is handled as an
    * event expression.
    */
   public static final String WORKFLOW_EXPRESSION_TYPE = "0";
   public static final String EVENT_EXPRESSION_TYPE = "1";
   private static final WcmString wsSelectUser = 
      new WcmString("server.WorkflowExpressionModule.SelectUser", "Select User");
   private static final WcmString wsWorkflowExpression = new WcmString(
      "server.WorkflowExpressionModule.WorkflowExpression", "Workflow expression:");
   private static final WcmString wsWorkflowExpressionBuilder = new WcmString(
      "server.WorkflowExpressionModule.WorkflowExpressionBuilder", "Workflow expression builder");
   private static final WcmString wsEventExpression = new WcmString(
      "server.WorkflowExpressionModule.EventExpression", "Event expression:");
   private static final WcmString wsEventExpressionBuilder = new WcmString(
      "server.WorkflowExpressionModule.EventExpressionBuilder", "Event expression builder");
   /**
    * Module property holding the SubscriptionExpressionUtil between requests. When it is null,
    * onStartPage rebuilds the util from the subscription XML.
    */
   private final String utilityCacheKey = "_expresion_utility";
   private final String propSymNameKey = "_prop_symname_";
   private WcmAuthoringDataProvider authoringDataProvider = null; // dataprovider
   private WcmXMLSubscription subscriptionXML = null;
   private String sOSID = null;
   private String targetID = null;

   private SubscriptionExpressionUtil expressionUtil;
   private Locale dateLocale = null;
   private String type;
   private boolean readOnly;
   private String expression;
   private String symName;

   public WorkflowExpressionModule(String type)
   {
      this.type = type;
   }

   public void initialize() throws Exception
   {
      authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      if (authoringDataProvider == null)
         throw new WcmException(this.locale, "server.WorkflowExpressionModule.NoDataProvider", "No data provider", this.getName());

      setXSL("WorkflowExpressionModule.xsl");

      // get subscription information
      Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");

      subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);

      sOSID = subscriptionXML.getObjectStoreId();

      targetID = subscriptionXML.getTargetId();

      WcmController controller = getController();
      dateLocale = DateControlUtil.getLocale(controller);

      setXSLParameter("locale", WcmUi.encodeLocale(dateLocale));

      // set up date time control
      DateTimeControl.includeHeaders(controller, DateControlUtil.getLocale(controller));
      DateControlUtil.setXSLParameters(controller, this, null);

      // These fields are reloaded from module properties on every initialize. Any state that must
      // outlast a request has to be written back with setModuleProperty.
      expressionUtil = (SubscriptionExpressionUtil)getModuleProperty(utilityCacheKey);
      readOnly = ((Boolean)getModuleProperty("readOnly", Boolean.FALSE)).booleanValue();
      expression = (String)getModuleProperty("expression");
      symName = (String)getModuleProperty(propSymNameKey);

      // Check whether the selected workflow subscription id is changed
      WcmAuthoringState authState = WcmAuthoringState.getInstance(authoringDataProvider);
      String currentWorflowSubscriptionId = (String) getModuleProperty("id", "");

      // If selected subscription id is different, then clear the module properties
      if (authState.selectedID != null && !currentWorflowSubscriptionId.equalsIgnoreCase(authState.selectedID))
      {
         symName = null;
         expressionUtil = null;
         readOnly = false;
         setModuleProperty("readOnly", null);
         setModuleProperty(utilityCacheKey, null);
         setModuleProperty("targetObjectClassId", targetID);
         setModuleProperty("id", authState.selectedID);
      }
   }

   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // This must run before the util is built or used, so that a changed target class resets
      // symName and feeds the util the new property descriptions.
      validateTarget();
      
      Document propDescXML = getPropDescXML();
      this.setXML(propDescXML);

      // The util is null only on a first visit or after a reset in initialize. In that case the
      // expression is read fresh from the subscription.
      if (expressionUtil == null)
      {
         if (type.equalsIgnoreCase(WORKFLOW_EXPRESSION_TYPE))
         {
            expression = subscriptionXML.getPropertyValueByName("Expression");
         }
         else
         {
            expression = subscriptionXML.getPropertyValueByName("FilterExpression");
         }
         expressionUtil = new SubscriptionExpressionUtil(propDescXML, expression, dateLocale);

         // An empty or absent expression is never read-only. Once set, read-only stays on through
         // the stored "readOnly" property until cleanup or a change of subscription clears it.
         if (expression != null && expression.length() > 0)
         {
            // cannot edit this expression, so view only
            if (expressionUtil.hasUnsupportedOperator())
            {
               readOnly = true;
               setModuleProperty("readOnly", Boolean.TRUE);
            }

            setModuleProperty("expression", expression);
         }

         setModuleProperty(utilityCacheKey, expressionUtil);
      }

      // get the returned exceptions messages from constructing
      // the tree based on the expression string
      ArrayList exceptions = expressionUtil.getExceptionsArray();

      if (exceptions != null && exceptions.size() > 0)
      {
         // make the error messages viewable in a popup
         initExceptionPage(request, exceptions);
      }

      // read-only: render the expression string as is
      if (readOnly)
      {
         // Read-only shows the raw string; otherwise the parsed node list is rendered.
         setXSLParameter("expression", expression);
      }
      else
      {
         // build the nodelist for the expression
         setXSLParameter("expressionArray", expressionUtil.getExpressionNodeList());
      }

      // symName may remain null if no property qualifies as a default.
      if (symName == null)
      {
         // get the default property name. just pick one if
         // user doesn't select one from the property list
         symName = getDefaultSymName();
         setModuleProperty(propSymNameKey, symName);
      }

      if (type.equalsIgnoreCase(WORKFLOW_EXPRESSION_TYPE))
      {
         setXSLParameter("expressionOperators", expressionUtil.getWorkflowExpressionOperatorNodeList(symName));
         setXSLParameter("expressionText", wsWorkflowExpression.toString(locale));
         setXSLParameter("builderLabel", wsWorkflowExpressionBuilder.toString(locale));
      }
      else
      {
         setXSLParameter("expressionOperators", expressionUtil.getEventExpressionOperatorNodeList(symName));
         setXSLParameter("expressionText", wsEventExpression.toString(locale));
         setXSLParameter("builderLabel", wsEventExpressionBuilder.toString(locale));
      }

      setXSLParameter("expressionType", type);
      setXSLParameter("formAction", getEventUrl());
      setXSLParameter("formName", getFormName());

      Object selectedUser = getModuleProperty("selectedUser");
      if (selectedUser != null)
      {
         // selectedUser is only set by onAddUser, as a GranteeRef.
         setXSLParameter("currentValue", ((GranteeRef) selectedUser).ShortName);
         setXSLParameter("displayName", ((GranteeRef) selectedUser).DisplayName);
      }

      setXSLParameter("propSymname", symName);
      String operator = (String) getModuleProperty("operator");
      if (operator != null)
      {
         setXSLParameter("selectedOperator", operator);
      }
   }

   /**
    * onClick of '=>' Add button on workflow expression builder screen
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onAdd(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      WcmXMLPropDescs props = WcmXMLPropDescs.getXMLPropDescs(getPropDescXML());
      String prop = request.getParameter("property"); // symname

      String operator = request.getParameter("operator");

      String value = request.getParameter("newValue");

      String propType = props.getPropTypeByName(prop);

      // propType must be a numeric string. A property missing from the descriptions gives null
      // here and parseInt throws NumberFormatException.
      int nType = Integer.parseInt(propType);

      switch (nType)
      {
         case 2: // boolean
            // Any value other than "1", including an absent one, becomes "false".
            if (value != null && value.equals("1"))
            {
               value = "true";
            }
            else
            {
               value = "false";
            }
            break;
         case 3: // date
            // Dates are converted to ISO form from the date-time control fields named "newValue".
            value = DateTimeControl.getISODate(dateLocale, request, "newValue", true);
            break;
         default:
            break;
      }

      String[] chosen = request.getParameterValues("Expression");

      if (chosen != null) // there is a selection to insert the new expression
      {
         // remember previous selection is numbered
         // from index 1, not 0
         int begin = Integer.parseInt(chosen[0]) - 1;

         expressionUtil.insert(prop, operator, value, begin);
      }
      else
      // add to the end
      {
         expressionUtil.add(prop, operator, value);
      }

      // reset the current property selected to
      // the one that was used in this add operation
      if (prop != null && !prop.equals(""))
      {
         setXSLParameter("propSymname", prop);
      }

      // reset the current user and operator selected
      setModuleProperty("selectedUser", null);
      setModuleProperty("operator", null);

   }

   /**
    * onClick of 'And' button on workflow expression builder screen
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onAnd(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String[] chosen = request.getParameterValues("Expression");

      if (chosen != null) // there is a selection to insert the new expression
      {
         // remember previous selection is numbered
         // from index 1, not 0
         int begin = Integer.parseInt(chosen[0]) - 1;

         expressionUtil.insertExpressionOperator("and", begin);
      }
      else
      // add to the end
      {
         expressionUtil.addExpressionOperator("and");
      }

      // reset the current property selected to
      // the one that was used in this add operation
      String prop = request.getParameter("property");

      if (prop != null && !prop.equals(""))
      {
         setXSLParameter("propSymname", prop);
      }
   }

   /**
    * onClick of 'Or' button on workflow expression builder screen
    * 
    * @param request
    * @param response
    * @throws Exception
    */

   public void onOr(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String[] chosen = request.getParameterValues("Expression");

      if (chosen != null) // there is a selection to insert the new expression
      {
         // remember previous selection is numbered
         // from index 1, not 0
         int begin = Integer.parseInt(chosen[0]) - 1;

         expressionUtil.insertExpressionOperator("or", begin);
      }
      else
      // add to the end
      {
         expressionUtil.addExpressionOperator("or");
      }

      // reset the current property selected to
      // the one that was used in this add operation
      String prop = request.getParameter("property");

      if (prop != null && !prop.equals(""))
      {
         setXSLParameter("propSymname", prop);
      }
   }

   /**
    * onClick of 'Not' button on workflow expression builder screen
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onNot(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String[] chosen = request.getParameterValues("Expression");

      if (chosen != null) // there is a selection to insert the new expression
      {
         // remember previous selection is numbered
         // from index 1, not 0
         int begin = Integer.parseInt(chosen[0]) - 1;
         expressionUtil.insertExpressionOperator("not", begin);
      }
      else
      // add to the end
      {
         expressionUtil.addExpressionOperator("not");
      }

      // reset the current property selected to
      // the one that was used in this add operation
      String prop = request.getParameter("property");
      if (prop != null && !prop.equals(""))
      {
         setXSLParameter("propSymname", prop);
      }
   }

   /**
    * onClick of ')' button on workflow expression builder screen
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onRight(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String[] chosen = request.getParameterValues("Expression");

      if (chosen != null) // there is a selection to insert the new expression
      {
         // remember previous selection is numbered
         // from index 1, not 0
         int begin = Integer.parseInt(chosen[0]) - 1;

         expressionUtil.insertExpressionOperator(")", begin);
      }
      else
      // add to the end
      {
         expressionUtil.addExpressionOperator(")");
      }

      // reset the current property selected to
      // the one that was used in this add operation
      String prop = request.getParameter("property");
      if (prop != null && !prop.equals(""))
      {
         setXSLParameter("propSymname", prop);
      }
   }

   /**
    * onClick of '(' button on workflow expression builder screen
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onLeft(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String[] chosen = request.getParameterValues("Expression");

      if (chosen != null) // there is a selection to insert the new expression
      {
         // remember previous selection is numbered
         // from index 1, not 0
         int begin = Integer.parseInt(chosen[0]) - 1;

         expressionUtil.insertExpressionOperator("(", begin);
      }
      else
      // add to the end
      {
         expressionUtil.addExpressionOperator("(");
      }

      // reset the current property selected to
      // the one that was used in this add operation
      String prop = request.getParameter("property");
      if (prop != null && !prop.equals(""))
      {
         setXSLParameter("propSymname", prop);
      }
   }

   /**
    * onClick of 'Remove' button on workflow expression builder screen
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onRemove(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String[] chosen = request.getParameterValues("Expression");

      if (chosen != null && chosen.length > 0) // there is a selection to remove
      {
         // Removes from the last selection to the first, so each removal leaves the positions of
         // the ones still to be removed unchanged. This relies on the selections arriving in
         // ascending order. For example, "2" and "5" remove index 4 and then index 1; removing
         // index 1 first would shift the old fifth entry to index 3.
         for (int i = chosen.length - 1; i >= 0; i--)
         {
            // remember previous selection is numbered
            // from index 1, not 0
            int begin = Integer.parseInt(chosen[i]) - 1;
            expressionUtil.remove(begin);
         }
      }

      // reset the current property selected to
      // the one that was used in this operation
      String prop = request.getParameter("property");
      if (prop != null && !prop.equals(""))
      {
         setXSLParameter("propSymname", prop);
      }
   }

   /**
    * onClick of 'Move Up' button on workflow expression builder screen
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onMoveUp(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String[] chosen = request.getParameterValues("Expression");
      String[] newIndex;
      if (chosen != null)
      {
         expressionUtil.moveUp(chosen);
         newIndex = new String[chosen.length];
         // Items cannot move above the first position, so a selection starting at "1" is kept as
         // it is. Otherwise each index moves up by one, e.g. "3","4" become "2","3" so the moved
         // items stay selected.
         if (chosen[0].equalsIgnoreCase("1"))
         {
            // no change in selected index
            newIndex = chosen;
         }
         else
         {
            for (int i = 0; i < chosen.length; i++)
            {
              int index = Integer.parseInt(chosen[i]) - 1;
              newIndex[i] = String.valueOf(index);
            }
         }
         setXSLParameter("selectedIndex", WcmXSLUtil.convertToNodeList(newIndex));
      }

   }

   /**
    * onClick of 'Move Down' button on workflow expression builder screen
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onMoveDown(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String[] chosen = request.getParameterValues("Expression");
      String[] newIndex;
      if (chosen != null)
      {
         expressionUtil.moveDown(chosen);
         int length = chosen.length;
         String lastIndex = request.getParameter("maxIndex");
         newIndex = new String[chosen.length];
         // maxIndex comes from the request as the number of the last entry. If the last selection
         // already holds it, nothing moved and the selection is kept. Otherwise each index moves
         // down by one, e.g. "2","3" become "3","4".
         if (chosen[length - 1].equalsIgnoreCase(lastIndex))
         {
            // no change in selected index
            newIndex = chosen;
         }
         else
         {
            for (int i = 0; i < length; i++)
            {
               int index = Integer.parseInt(chosen[i]) + 1;
               newIndex[i] = String.valueOf(index);
            }
         }
         setXSLParameter("selectedIndex", WcmXSLUtil.convertToNodeList(newIndex));
      }

   }

   /**
    * Property selected from the list.
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onSelectProperty(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // The operator is cleared because the operators offered depend on the chosen property.
      symName = request.getParameter("property");
      setModuleProperty(propSymNameKey, symName);
      setModuleProperty("operator", null);
   }

   /**
    * Popup a user/group grantee search dialog that allows the user
    * to select a user or group to be used in expression builder
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onSelectUser(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String operator = request.getParameter("operator");
      setModuleProperty("operator", operator);
      
      // get the path of this module
      // append "/operations/SelectGrantee.jsp"
      String sURL = getPageUrl(getBasePath()+"/operations/SelectGrantee.jsp", null);

      // let callee know where to return the popup window when selection is done
      WcmURLBuilder url = new WcmURLBuilder(sURL);

      url.addParameter("title", wsSelectUser.toString(locale), true);
      url.addParameter("excludeCreatorOwner", true);

      // target module on which the selection event is performed
      url.addParameter("selectEventTarget", getName());

      // event called on the target once the selection is done
      url.addParameter("selectEventName", "AddUser");

      url.addParameter("searchMode", 0);
      url.addParameter("selectionMode", 1);
      // createpopup
      url.addParameter("windowIdMode", "CREATE_POPUP");

      // encode windowId
      url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(request, getBaseUrl())));

      getController().openPopup(url.toString(), "Select_User", 650, 500);
   }

   /**
    * Adds user or group to the local "AddUser" event above
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onAddUser(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      
      // Only the first grantee is kept, so the list is expected to hold at least one entry.
      GranteeRef[] granteeRefs = (GranteeRef[]) adp.getClassProperty("GranteeList");
      if (granteeRefs != null)
      {
         setModuleProperty("selectedUser", granteeRefs[0]);
      }
   }

   /**
    * open the error messages in a popup window when
    * user selects the 'viewException' button when reading
    * expression
    * 
    * @param request
    * @param response
    * @throws Exception
    */
   public void onViewException(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // read the key from the request
      String key = WcmEncodingUtil.decodeLabel(request.getParameter("exceptionKey"));

      String exeUrl = getBasePath()+"/utils/ExceptionPage.jsp" 
         + "?" + "exceptionKey" + "=" + WcmEncodingUtil.encodeLabel(key)
         + "&" + "windowIdMode" + "=" + "CREATE_POPUP";

      // A random number is passed where onSelectUser passes the fixed name "Select_User".
      getController().openPopup(exeUrl, WcmEncodingUtil.getRandomNumber(), 700, 350, true);
   }

   /**
    * Get or generate the propdesc xml.
    * 
    * @return
    * @throws Exception
    */
   private Document getPropDescXML() throws Exception
   {
      // Property descriptions are cached per object store and target class, with labels already
      // swapped in. cleanup clears this same key.
      Document propDescXML = (Document)authoringDataProvider.getClassProperty("PropertyDescriptionsXML" + sOSID + targetID);
      // get the property descriptions
      if (propDescXML == null)
      {
         propDescXML = authoringDataProvider.getClassProperties(sOSID, targetID, false);

         // replace property names with the configured labels
         replacePropertyNames(propDescXML, this.locale);

         authoringDataProvider.setClassProperty("PropertyDescriptionsXML" + sOSID + targetID, propDescXML);
      }

      return propDescXML;
   }

   /**
    * Replace the property names in the XML parameter with the configured
    * property labels.
    * 
    * @param domPropDescs
    *           XML of the property descriptions
    * @param locale
    *           Locale
    * @throws Exception
    */
   private static void replacePropertyNames(Document domPropDescs, Locale locale) throws Exception
   {
      Element classdesc = (Element)XMLNodeUtil.getSelectNode(domPropDescs.getDocumentElement(), "objectset/objectstore/classdesc");
      Element propDescs = WcmXMLUtil.getChildElement(classdesc, "propdescs");
      // If either element is missing, the document is left unchanged.
      if ((classdesc != null) && (propDescs != null))
      {
         NodeList props = propDescs.getElementsByTagName("propdesc");
         int len = props.getLength();

         for (int i = 0; i < len; i++)
         {
            Node item = props.item(i);
            String symName = WcmXMLUtil.getChildElementText((Element)item, "symname");
            String label = LabelConfiguration.getPropertyLabel(symName, locale);

            // A null or empty label leaves the original property name in place.
            if ((label != null) && (label.length() > 0))
            {
               // replace the name with the configured label
               Element nameElement = WcmXMLUtil.getChildElement((Element)item, "name");
               WcmXMLUtil.removeAllChildren(nameElement);
               WcmXMLUtil.setElementText(nameElement, label);
            }
         }
      }

   }

   /**
    * Wraps the XSL output in a POST form. A non-empty "action" module property overrides the base
    * URL.
    */
   public void render(Writer w) throws Exception
   {
      w.write("<form name='");
      w.write(getFormName());
      w.write("' method='POST' action='");
      String sURL = (String) getModuleProperty("action");
      if (sURL != null && !sURL.equals(""))
      {
         w.write(sURL);
      }
      else
      {
         w.write(getBaseUrl());
      }
      w.write("'>");

      super.render(w);

      w.write("</form>");
   }

   /**
    * Nothing is saved here because panelValidate has already written the expression into
    * subscriptionXML.
    */
   public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // do nothing, the value is already in the subscriptionXML document
   }

   public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // nothing to do
   }

   /**
    * Clears every module property this class sets, along with the cached property descriptions, so
    * the next visit starts from the subscription again.
    */
   public void cleanup() throws Exception
   {
      // clean up workflow expression module
      // property
      setModuleProperty(propSymNameKey, null);
      setModuleProperty(utilityCacheKey, null);
      authoringDataProvider.setClassProperty("PropertyDescriptionsXML" + sOSID + targetID, null);
      setModuleProperty("selectedUser", null);
      setModuleProperty("operator", null);
      setModuleProperty("readOnly", null);
      setModuleProperty("expression", null);
      setModuleProperty("id", null);
      setModuleProperty("targetObjectClassId", null);
   }

   public String getFormName()
   {
      return "ExpressionForm";
   }

   /**
    * Returns false only when the util rejects the expression. A read-only panel, or one never
    * rendered (no util), passes without writing anything back.
    */
   public boolean panelValidate() throws Exception
   {
      // if readonly, then there is no editing needed
      if (!readOnly && expressionUtil != null)
      {
         validateTarget();
         
         if (expressionUtil.validateExpression())
         {
            String expression = expressionUtil.getExpression();
            if (type.equalsIgnoreCase(WORKFLOW_EXPRESSION_TYPE))
            {
               // The 1023-character limit is checked only for workflow expressions, and it throws
               // rather than returning false.
               if (expression.length() > 1023)
                  throw new WcmException(this.locale, "server.WorkflowExpressionModule.expresionIsToLong", 
                     "The expression is too long.  An expression is limited to 1023 characters.");
   
               // update workflow property
               subscriptionXML.setPropertyElement(null, "Expression", expression, "8", false, null);
            }
            else
            // filter expression
            {
               // update event property
               subscriptionXML.setPropertyElement(null, "FilterExpression", expression, "8", false, null);
            }
         }
         else
         {
            // expression error
            return false;
         }
      }

      return true;
   }

   public Iterator getValidationErrors()
   {
      return null;
   }

   /**
    * Creates a unique key to be used to view the error messages
    * on another popup window. The messages are stored in the
    * data store under this key.
    * 
    * @param request
    * @param exceptions
    *           ArrayList with error message strings
    */
   private void initExceptionPage(HttpServletRequest request, ArrayList exceptions) throws Exception
   {
      WcmController controller = getController();
      WcmDataStore dataStore = controller.getDataStore();

      // this is a key to get the error message array
      String key = "_exceptionsKey." + this.getName() + "." + controller.getWindowId();

      // save in data store so page can get it
      dataStore.setValue(key, exceptions);

      String exceptionUrl = WcmUi.encodeWindowId(request, getEventUrl("ViewException", "exceptionKey" + "=" + WcmEncodingUtil.encodeLabel(key)));

      setXSLParameter("exceptionUrl", exceptionUrl);
   }

   /**
    * Returns the symbolic name of the first visible property
    * that is not of data type 1 or 7, or null if there is none.
    * 
    * @return
    * @throws Exception
    */
   private String getDefaultSymName() throws Exception
   {
      String symNameValue = null;

      Document doc = getPropDescXML();

      // get the node using wcm namespace & xpath
      Node nodeSymName = XPathUtil
         .selectSingleNode(doc, "//wcm:propdesc[wcm:ishidden!=1][wcm:datatype!=1][wcm:datatype!=7][position()=1]/wcm:symname", XPathUtil.WCM_NS);
         
      if (nodeSymName != null)
         symNameValue = nodeSymName.getFirstChild().getNodeValue();

      return symNameValue;
   }
   
   /**
    * Checks whether the target object id is changed
    * 
    * @throws Exception
    */
   private void validateTarget() throws Exception
   {
      String currentTargetId = (String) getModuleProperty("targetObjectClassId", "");
      // The stored value defaults to "", so the first call with no stored target always takes this
      // branch. The expression itself is kept; only the property choice is reset.
      if (!currentTargetId.equalsIgnoreCase(targetID))
      {
         symName = null;
   
         if (expressionUtil != null)
         {
            expressionUtil.setPropDescsXML(getPropDescXML());
         }
         setModuleProperty("targetObjectClassId", targetID);
         setModuleProperty(propSymNameKey, null);
      }
   }
}
