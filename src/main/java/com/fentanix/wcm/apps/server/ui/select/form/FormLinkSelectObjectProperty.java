/*
 * Drives a workplace page where the user maps one form link field to a property of the entry
 * template's class, picking a direction and a property, then saves that mapping and returns. The
 * initialize method reads the field and return details from page parameters and registers three
 * child modules: a path view, the nested form field module and a text links bar offering Continue
 * and Exit. The nested module loads the list of available properties, caches it on the data
 * provider under "availablePropertyList" and stores it in the owner's propertyList. Its rendered
 * option values are indexes into that list, which onSelectField and onContinue use to look entries
 * up. The current choice travels as the child's "selectedPropertyRef" module property until
 * cleanup clears it.
 */
package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.BaseTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.DocumentUtil;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.PropertyRef;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The nested WcmFormFieldModule reads this class's private adp, formState and fieldName fields
 * directly and writes propertyList, so these fields must be set before the child initializes or
 * renders.
 */
public class FormLinkSelectObjectProperty extends WcmWorkplaceLayoutModule {
	private static final WcmString wsPageTitle = new WcmString("server.FormLinkSelectObjectProperty.pageTitle", "Define Field Map - Map Form Link");
    private static final WcmString wsPathTitle = new WcmString("server.FormLinkSelectObjectProperty.className", "Class");

    private static final WcmString wsLinkField = new WcmString("server.FormLinkSelectObjectProperty.linkName", "Form Link Name");
    private static final WcmString wsPropertyName = new WcmString("server.FormLinkSelectObjectProperty.propertyName", "Property Name");
    
    /**
     * The {0} and {1} placeholders bracket the word Continue (and Exit below) within the sentence
     * shown in the text links bar.
     */
    private static final WcmString wsContinueText = new WcmString("server.FormLinkSelectObjectProperty.continueText", "To proceed with changes, click {0}Continue{1}");
    private static final WcmString wsExitText = new WcmString("server.FormLinkSelectObjectProperty.exitText", "To exit Map Form Field, click {0}Exit{1}");
    
    /**
     * Looked up in initialize; the event handlers query it again if it is still null.
     */
    private WcmAuthoringDataProvider adp;

    private FormState formState;

    private PathView pathView;

    private WcmFormFieldModule formFieldModule;

    private WcmTextLinksBar textLinksBar;

    /**
     * Only kept when the controller reports it as a local target; otherwise it is null and
     * onContinue skips its redirect.
     */
    private String returnUrl;

    private String fieldName;

    private String fieldType;

    private String index;

    /**
     * Set by the nested module's initialize; entries are PropertyRef objects, and the position in
     * this list is the value posted back as "propertyInfo".
     */
    private ArrayList propertyList;

    public FormLinkSelectObjectProperty() {
        adp = null;
        formState = null;
        pathView = null;
        formFieldModule = null;
        textLinksBar = null;
    }

    /**
     * Fails with a WcmException when no authoring data provider is available, because every later
     * step reads the form state built from it.
     */
    public void initialize() throws Exception {
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if (adp == null) {
            throw new WcmException(getController().getClientLocale(), "server.FormLinkSelectObjectProperty.NoDataProvider", "No data provider");
        }
        formState = FormState.getInstance(adp);
        // The comparison is by reference: if a different entry template object was stored on an
        // earlier visit, the cached property list belongs to another class and is dropped so the
        // nested module rebuilds it.
        WcmEntryTemplate oldEntryTemplate = (WcmEntryTemplate) getModuleProperty("entryTemplate");
        if (oldEntryTemplate != null && oldEntryTemplate != formState.getEntryTemplate()) {
            adp.setModuleProperty("availablePropertyList", null);
        }
        setModuleProperty("entryTemplate", formState.getEntryTemplate());
        setMode(OPERATION_MODE);
        WcmController controller = getController();
        // The field name arrives encoded as a label and is decoded before it is used as the key
        // into the document policies and shown in the form.
        fieldName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("fieldName"));
        fieldType = controller.getPageParameterString("fieldType");
        index = controller.getPageParameterString("index");
        returnUrl = controller.getPageParameterString("returnUrl");
        // A non-local return URL is discarded here, so later redirects only use a URL the
        // controller accepts as local.
        if (returnUrl != null && !controller.isLocalTarget(returnUrl))
            returnUrl = null;
        setOperationTitle(wsPageTitle);
        pathView = new PathView();
        pathView.setTitle(wsPathTitle);
        addModule(pathView, "pathView");
        formFieldModule = new WcmFormFieldModule(this);
        // The child's select box posts to this module's event URL, which is how the SelectField
        // event reaches onSelectField here rather than the child.
        formFieldModule.eventUrl = getEventUrl();
        addModule(formFieldModule, "formFieldModule");
        textLinksBar = new WcmTextLinksBar();
        addModule(textLinksBar, "textLinksBar");
        // Continue is wired as an event on this module, so clicking it runs onContinue with the
        // form's current values.
        textLinksBar.addItem(wsContinueText, new WcmEventURL(this, "Continue", null));
        textLinksBar.addItem(wsExitText, getEventUrl("Exit"));
        super.initialize();
    }

    /**
     * Adds an anchor holding the class description name of the current entry template to the path
     * view; the cast assumes the entry template is a BaseTemplate.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WcmEntryTemplate entryTemplate = formState.getEntryTemplate();
        BaseTemplate baseTemplate = (BaseTemplate) entryTemplate;
        String className = baseTemplate.getClassDescName();
        ((WcmAnchorList) pathView).addAnchor(null, new WcmString(locale, "server.FormLinkSelectObjectProperty.className", "{0}", className));
        super.onStartPage(request, response);
    }

    public void render(Writer out) throws Exception {
        super.render(out);
    }

    /**
     * Handles a change in the property drop-down by storing the picked entry as the child's
     * selection, so the next render marks it and offers the matching directions.
     */
    public void onSelectField(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String direction = request.getParameter("direction");
        String propertyInfo = request.getParameter("propertyInfo");
        if (propertyInfo != null) {
            if (adp == null) {
                adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
            }
            formState = FormState.getInstance(adp);
            PropertyRef propertyRef = null;
            // The blank option posts "_none", which clears the child's selection instead of
            // parsing an index.
            if (propertyInfo.equalsIgnoreCase("_none"))
                formFieldModule.setModuleProperty("selectedPropertyRef", null);
            else {
                int propertyIndex = Integer.parseInt(propertyInfo);
                // The list entry is cloned before its mode is set, so the cached, shared entry
                // keeps its own mode; for example propertyInfo "2" with direction "in" yields a
                // copy of the third entry with mode "in".
                propertyRef = (PropertyRef) ((PropertyRef) propertyList.get(propertyIndex)).clone();
                propertyRef.propertyMode = direction;
                formFieldModule.setModuleProperty("selectedPropertyRef", propertyRef);
            }
        }
    }

    /**
     * Saves the mapping only when both direction and propertyInfo were posted, then redirects to
     * the return URL if one is set.
     */
    public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mappingType = request.getParameter("direction");
        String propertyInfo = request.getParameter("propertyInfo");
        if (mappingType != null && propertyInfo != null) {
            if (adp == null)
                adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
            formState = FormState.getInstance(adp);
            PropertyRef propertyRef = null;
            if (propertyInfo.equalsIgnoreCase("_none")) {
                mappingType = null;
            } else {
                int propertyIndex = Integer.parseInt(propertyInfo);
                // Here the cached entry is only read, so no clone is needed; the direction is
                // passed separately as mappingType.
                propertyRef = (PropertyRef) propertyList.get(propertyIndex);
            }
            // With no property selected the mapping is cleared
            String propertySymName = propertyRef != null ? propertyRef.propertySymName : null;
            String propertyName = propertyRef != null ? propertyRef.propertyName : null;
            String propertyType = propertyRef != null ? propertyRef.propertyType : null;
            // The same mapping is written to two policies: the form state's document policy and
            // the one the data provider holds as its "viewPolicy" class property.
            DocumentPolicy documentPolicy = formState.getDocumentPolicy();
            documentPolicy.setEntryMapPropertyDataForField(fieldName, propertySymName, propertyName, propertyType, mappingType);
            DocumentPolicy policy = (DocumentPolicy) adp.getClassProperty("viewPolicy");
            policy.setEntryMapPropertyDataForField(fieldName, propertySymName, propertyName, propertyType, mappingType);
            DocumentUtil documentUtility = new DocumentUtil();
            documentUtility.setAuthoringDataProvider(adp);
            // Rebuilds the entry map link field view from the updated view policy so it reflects
            // the new or cleared mapping.
            documentUtility.createEntryMapLinkFieldView(policy);
        }
        if (returnUrl != null) {
            WcmController controller = getController();
            // The return URL gets the event target, name and command appended only when all three
            // page parameters are present; if any is missing, the redirect carries none of them.
            String url = getPageUrl(returnUrl, null);
            WcmURLBuilder urlBuilder = new WcmURLBuilder(url);
            String selectEventTarget = controller.getPageParameterString("selectEventTarget");
            String selectEventName = controller.getPageParameterString("selectEventName");
            String selectEventCommand = controller.getPageParameterString("selectEventCommand");
            if (selectEventTarget != null && selectEventName != null && selectEventCommand != null) {
                urlBuilder.addParameter("eventTarget", selectEventTarget);
                urlBuilder.addParameter("eventName", selectEventName);
                urlBuilder.addParameter("op", selectEventCommand);
            }
            controller.sendRedirect(urlBuilder.toString());
        }
    }

    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WcmController controller = getController();
        controller.sendRedirect(returnUrl);
    }

    /**
     * Clearing the selection means a later initialize of the child reloads the mapping saved in
     * the document policy rather than a stale pick.
     */
    public void cleanup() throws Exception {
        if (formFieldModule != null) {
            formFieldModule.setModuleProperty("selectedPropertyRef", null);
        }
    }

    /**
     * Returns the same form name as the nested module, matching the document.forms.FormFieldModule
     * reference in the rendered script.
     */
    public String getFormName() {
        return "FormFieldModule";
    }

    /**
     * Renders the one-row mapping form: the field name and type, a direction select and a property
     * select whose change submits the form.
     */
    public static class WcmFormFieldModule extends WcmUiModule {

        public String eventUrl;

        private final FormLinkSelectObjectProperty owner;

        public WcmFormFieldModule(FormLinkSelectObjectProperty owner) {
            this.owner = owner;
        }

        /**
         * When no selection is held, it starts from the mapping already stored for this field in
         * the document policy.
         */
        public void initialize() throws Exception {
            PropertyRef selectedPropertyRef = (PropertyRef) getModuleProperty("selectedPropertyRef");
            if (selectedPropertyRef == null) {
                DocumentPolicy documentPolicy = owner.formState.getDocumentPolicy();
                setModuleProperty("selectedPropertyRef", documentPolicy.getEntryMapPropertyDataFromField(owner.fieldName));
            }
            // The property list is built once from the entry template and shared through the data
            // provider; it is only created when the form state has an entry template.
            owner.propertyList = (ArrayList) owner.adp.getModuleProperty("availablePropertyList");
            if (owner.propertyList == null) {
                DocumentUtil documentUtility = new DocumentUtil();
                documentUtility.setAuthoringDataProvider(owner.adp);
                WcmEntryTemplate entryTemplate = owner.formState.getEntryTemplate();
                if (entryTemplate != null) {
                    owner.propertyList = documentUtility.createAvailablePropertyArray(entryTemplate);
                    owner.adp.setModuleProperty("availablePropertyList", owner.propertyList);
                }
            }
        }

        public String getFormName() {
            return "FormFieldModule";
        }

        /**
         * The property select's onChange posts this form to the owner's event URL with
         * eventName=SelectField, carrying both "direction" and "propertyInfo".
         */
        public void render(Writer out) throws Exception {
            out.write(getEventFormTag(null));
            out.write("<table cellspacing='1' cellpadding='3' border='0' width='100%'>\n");
            out.write("<tr>\n");
            out.write("<th class='wcmFormMainHeader' width='1%'><img alt=\"\" src='images/web/common/Spacer.gif' width='1' height='20'></th>\n");
            // Header labels are localized with the module's locale at render time.
            out.write((new StringBuffer()).append("<th align='left' class='wcmFormMainHeader' style='padding: 2px;' width='40%'>").append(wsLinkField.toString(locale)).append("</th>\n").toString());
            out.write("<th class='wcmFormMainHeader' width='5%'>&nbsp;</th>\n");
            out.write((new StringBuffer()).append("<th align='left' class='wcmFormMainHeader' style='padding: 2px;' width='54%'>").append(wsPropertyName.toString(locale)).append("</th>\n").toString());
            out.write("</tr>\n");
            out.write("<tr>\n");
            out.write("<td class='wcmFormRowOdd' width='1%'>&nbsp;</td>\n");
            out.write("<td class='wcmFormRowOdd' width='40%'>&nbsp;</td>\n");
            out.write("<td class='wcmFormRowOdd' width='5%'>&nbsp;</td>\n");
            out.write("<td class='wcmFormRowOdd' width='54%'>&nbsp;</td>\n");
            out.write("</tr>\n");
            out.write("<tr>\n");
            out.write("<td class='wcmFormRowOdd'><img alt=\"\" src='images/web/common/Spacer.gif' width='16' height='16'></td>\n");
            PropertyRef selectedPropertyRef = (PropertyRef) getModuleProperty("selectedPropertyRef");
            // Field name and type are escaped because they come from page parameters and are
            // written into HTML.
            out.write((new StringBuffer()).append("<td class='wcmFormRowOdd' style='padding: 2px;' width='40%'>").append(htmlText(owner.fieldName)).append(" (").append(htmlText(owner.fieldType)).append(")").append("</td>").toString());
            out.write("<td class='wcmFormRowOdd' style='padding: 2px;' width='5%'>\n");
            out.write("<select name='direction' size='1'>\n");
            if (selectedPropertyRef != null) {
                // Offer only the directions the selected property's own mode allows
                boolean showInOut = true;
                boolean showOut = true;
                boolean showIn = true;
                // The search stops at the first list entry whose symbolic name matches the
                // selection, so that entry's mode decides the options: a TYPE_IN entry leaves only
                // "in", a TYPE_OUT entry only "out", and any other mode keeps all three.
                for (int i = 0; i < owner.propertyList.size(); i++) {
                    PropertyRef propertyRef = (PropertyRef) owner.propertyList.get(i);
                    if (!propertyRef.propertySymName.equals(selectedPropertyRef.propertySymName))
                        continue;
                    if (propertyRef.propertyMode.equals(PropertyRef.TYPE_IN)) {
                        showOut = false;
                        showInOut = false;
                    } else if (propertyRef.propertyMode.equals(PropertyRef.TYPE_OUT)) {
                        showIn = false;
                        showInOut = false;
                    }
                    break;
                }

                if (showInOut) {
                    // The selected option follows the selection's own mode, which after
                    // onSelectField is the direction the user last posted.
                    if (selectedPropertyRef.propertyMode.equals(PropertyRef.TYPE_INOUT))
                        out.write("<option value='inout' selected><=></option>\n");
                    else
                        out.write("<option value='inout'><=></option>\n");
                }
                if (showOut) {
                    if (selectedPropertyRef.propertyMode.equals(PropertyRef.TYPE_OUT))
                        out.write("<option value='out' selected><--</option>\n");
                    else
                        out.write("<option value='out'><--</option>\n");
                }
                if (showIn) {
                    if (selectedPropertyRef.propertyMode.equals(PropertyRef.TYPE_IN))
                        out.write("<option value='in' selected>--></option>\n");
                    else
                        out.write("<option value='in'>--></option>\n");
                }
            } else {
                // With no selection all three directions are offered and none is marked selected.
                out.write("<option value='inout'><=></option>\n");
                out.write("<option value='out'><--</option>\n");
                out.write("<option value='in'>--></option>\n");
            }
            out.write("</select>");
            out.write("</td>");
            out.write("<td class='wcmFormRowOdd' style='padding: 2px;' width='50%'>");
            // The event URL is written into the script as-is and followed by
            // "&amp;eventName=SelectField", which the browser decodes to a normal query parameter.
            out.write((new StringBuffer()).append("<select style='width: 100%;' name='propertyInfo' size='1' onChange=\"javascript:document.forms.FormFieldModule.action='").append(eventUrl).append("&amp;eventName=SelectField';document.forms.FormFieldModule.submit();\">\n").toString());
            String selectedPropertySymName = null;
            if (selectedPropertyRef == null) {
                // The blank option carries "_none", which both handlers treat as no property.
                out.write("<option value='_none' selected></option>\n");
            } else {
                out.write("<option value='_none'></option>\n");
                selectedPropertySymName = selectedPropertyRef.propertySymName;
            }
            // Each option's value is its index in propertyList; the entry whose symbolic name
            // equals the selection's is marked selected, e.g. a selection named like entry 3
            // yields option value '3' selected.
            for (int i = 0; i < owner.propertyList.size(); i++) {
                PropertyRef propertyRef = (PropertyRef) owner.propertyList.get(i);
                if (propertyRef.propertySymName.equals(selectedPropertySymName))
                    out.write((new StringBuffer()).append("<option value='").append(i).append("' selected>").append(htmlText(propertyRef.propertyName)).append(" (").append(htmlText(propertyRef.propertyType)).append(")").append("</option>\n").toString());
                else
                    out.write((new StringBuffer()).append("<option value='").append(i).append("'>").append(htmlText(propertyRef.propertyName)).append(" (").append(htmlText(propertyRef.propertyType)).append(")").append("</option>\n").toString());
            }

            out.write("</select>");
            out.write("<br>\n");
            out.write("</td>\n");
            out.write("</tr>\n");
            out.write("<tr>\n");
            out.write("<td class='wcmFormRowOdd' colspan='4'><img alt='' src='images/web/common/Spacer.gif' width='1' height='20'></td>\n");
            out.write("</tr>\n");
            out.write("<table cellspacing='0' cellpadding='0' border='0' width='100%'>\n");
            out.write("<tr>\n");
            out.write("<td class='wcmFormMainHeader' width='100%'><img alt='' src='images/web/common/Spacer.gif' height='3'></td>\n");
            out.write("</tr>\n");
            out.write("</table>\n");
            out.write("</form>");
        }

        /**
         * Escapes the five HTML-special characters, e.g. "A&B" becomes "A&amp;B" and "<x>" becomes
         * "&lt;x&gt;"; null is returned unchanged.
         */
        private static String htmlText(String value) {
            if (value == null)
                return null;
            StringBuffer sb = new StringBuffer(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '&': sb.append("&amp;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&#39;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
