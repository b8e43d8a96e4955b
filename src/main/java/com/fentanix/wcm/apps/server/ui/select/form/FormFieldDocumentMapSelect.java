/*
 * Runs a page where the user picks which property of the entry class one form field maps to, and
 * in which direction (in, out or in-out). The same page serves a document form and a workflow step
 * form; the "type" page parameter chooses between them. initialize reads the page parameters and
 * resolves the form template through FormState, building and caching one on a miss. It then adds
 * the path views, the nested WcmFormFieldModule and a links bar as children. The nested module
 * loads the current selection and the list of available properties into fields of its parent, and
 * the parent's event handlers and render share those fields. Choosing a property posts a
 * SelectField event that validates the choice and redraws the page. Continue validates again and,
 * on success, stores the mapping in the document policy or in each workflow step, then redirects
 * or closes the window.
 */
package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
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
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.form.DocumentUtil;
import com.fentanix.wcm.toolkit.server.util.form.FieldRef;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.ParameterRef;
import com.fentanix.wcm.toolkit.server.util.form.PropertyRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.Validator;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Layout module that holds the per-page state for the mapping page: field identity, URLs,
 * template, property list and the last validation result. The nested WcmFormFieldModule reads
 * these private fields directly through its parent reference, so renaming or retyping them affects
 * both classes.
 */
public class FormFieldDocumentMapSelect extends WcmWorkplaceLayoutModule
{
    //  Resource keys
    private static final WcmString wsPageTitle                  = new WcmString( "server.FormFieldDocumentMapSelect.pageTitle", "Map Form Fields - Select Property" );        //$NON-NLS-1$
    private static final WcmString wsStepPathTitle              = new WcmString( "server.FormFieldDocumentMapSelect.stepTitle", "Step" );                                    //$NON-NLS-1$
    private static final WcmString wsEntryPathTitle             = new WcmString( "server.FormFieldDocumentMapSelect.entryTitle", "Class" );                                  //$NON-NLS-1$
    private static final WcmString wsFormField                  = new WcmString( "server.FormFieldDocumentMapSelect.fieldName", "Form Field" );                              //$NON-NLS-1$
    private static final WcmString wsDirection                  = new WcmString( "server.FormFieldDocumentMapSelect.direction", "Direction" );                               //$NON-NLS-1$
    private static final WcmString wsPropertyName               = new WcmString( "server.FormFieldDocumentMapSelect.propertyName", "Property" );                             //$NON-NLS-1$
    private static final WcmString wsContinueText               = new WcmString( "server.FormFieldDocumentMapSelect.continueText", "To proceed with changes, click {0}Continue{1}" );               //$NON-NLS-1$
    private static final WcmString wsExitText                   = new WcmString( "server.FormFieldDocumentMapSelect.exitText", "To exit Map Form Field, click {0}Exit{1}" );                    //$NON-NLS-1$
    private static final WcmString wsCloseText                  = new WcmString( "server.FormFieldDocumentMapSelect.closeText", "To exit Map Form Field, click {0}Close{1}" );                    //$NON-NLS-1$
    /**
     * The placeholders are filled in validatePropertySelection in this order: the property data
     * type label, the property name, the field data type label and the field display name.
     */
    private static final WcmString wsDataTypeErr                = new WcmString( "server.FormFieldDocumentMapSelect.dataTypeError", "The selected {0} property ({1}) cannot be mapped to a {2} form field ({3})" );             //$NON-NLS-1$
    private static final WcmString wsCannotMapWarning           = new WcmString( "server.FormFieldDocumentMapSelect.cannotMap", "The selected property cannot be mapped to this field." );                 //$NON-NLS-1$
    private static final WcmString wsDirectionWarning           = new WcmString( "server.FormFieldDocumentMapSelect.directionWarning", "The mapping direction has been changed based on the selected property." );           //$NON-NLS-1$
    /**
     * Used when the property is multi-valued and the field is single-valued; {0} is the property
     * name and {1} is the field display name.
     */
    private static final WcmString wsPropMultiValueErr          = new WcmString( "server.FormFieldDocumentMapSelect.propMultiValueErr", "The selected multi value property ({0}) cannot be mapped to a single value form field ({1})" );     //$NON-NLS-1$
    /**
     * The reverse case of the message above: the field is multi-valued and the property is
     * single-valued, with the same argument order.
     */
    private static final WcmString wsFieldMultiValueErr         = new WcmString( "server.FormFieldDocumentMapSelect.fieldMultiValueErr", "The selected single value property ({0}) cannot be mapped to a multi value form field ({1})" );  //$NON-NLS-1$
    /**
     * render wraps the HTML-escaped validation message with this text in the note row below the
     * mapping row; the bold tag in the pattern itself is left unescaped.
     */
    private static final WcmString wsNote                       = new WcmString( "server.FormFieldDocumentMapSelect.note", "<b>Note:</b> {0}" );  //$NON-NLS-1$


    //  Data providers
    private WcmAuthoringDataProvider adp             = null;
    /**
     * Obtained from the provider, and fetched again in the event handlers. It supplies the
     * document and workflow policies, the entry template, the step references and the cache of
     * form templates.
     */
    private FormState formState                        = null;

    //  Presentation modules
    private PathView stepPathView                      = null;
    private PathView entryPathView                     = null;
    /**
     * Child module that draws the mapping row. Its "selectedPropertyRef" module property holds the
     * property currently chosen on the page, as opposed to the mapping already stored in a policy.
     */
    private WcmFormFieldModule formFieldModule       = null;
    private WcmTextLinksBar textLinksBar               = null;

    /**
     * Bound to adp in initialize; the nested module uses it to build the property list from the
     * entry template.
     */
    private DocumentUtil documentUtil;

    /**
     * Kept only when the controller reports it as a local target, otherwise null. It decides
     * whether the Exit link is shown and where Continue redirects.
     */
    private String returnUrl;
    /**
     * When present, the Close link replaces the Exit link, and onClose goes through the
     * close-window page and passes this value on.
     */
    private String refreshUrl;
    private String fieldName;
    /**
     * Key used to look up the FieldRef in formTemplate and to read or write this field's mapping
     * in the policies.
     */
    private String fieldSymName;
    /**
     * Raw page parameter, not decoded; it is used only for the data type label shown next to the
     * field name in render.
     */
    private String fieldType;
    private FormTemplate formTemplate;
    /**
     * List of PropertyRef objects. The property combobox posts list indexes as option values, so
     * the list must have the same order when the page is drawn and when the event comes back.
     */
    private ArrayList propertyList;
    /**
     * Result of the latest validatePropertySelection call, or null when there is nothing to
     * report. render shows the error icon only for ERROR_TYPE, but shows the note row for any
     * message.
     */
    private ValidationMessage validationMessage;

    //  0 = document form, 1 = workflow form
    private int type = 0;

    /**
     * Sets up the page in a fixed order. First the provider, the helper and the form state; then
     * the template and the page parameters; then the child modules, which read those fields; and
     * finally the superclass initialization.
     */
    public void initialize() throws Exception
    {
        //
        //  Cache the data providers
        //
        adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );      //$NON-NLS-1$
        // Every later step needs the provider, so a missing one stops initialization with a
        // localized exception.
        if ( adp == null )
        {
            throw new WcmException( getController().getClientLocale(), "server.FormFieldDocumentMapSelect.NoDataProvider",       //$NON-NLS-1$
                                    "No data provider" );                                                                   //$NON-NLS-1$
        }
        documentUtil = new DocumentUtil();
        documentUtil.setAuthoringDataProvider( adp );
        formState = FormState.getInstance( adp );

        //
        //  Check to see if the entry template changed
        //
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate)getModuleProperty( "entryTemplate" );                        //$NON-NLS-1$
        // The test compares object references, not contents. When the template stored from the
        // previous pass is a different object from the current one, the cached property list is
        // dropped so the nested module rebuilds it for the new class.
        if ( ( entryTemplate != null ) && ( entryTemplate != formState.getEntryTemplate() ) )
        {
            adp.setClassProperty( "availablePropertyList", null );                                                               //$NON-NLS-1$
        }
        // The current template is stored so that the next initialize compares against it.
        setModuleProperty( "entryTemplate", formState.getEntryTemplate() );                                                 //$NON-NLS-1$

        //
        //  Set the display mode
        //
        setMode( OPERATION_MODE );

        //
        //  Check type of form
        //
        ObjectRef formRef;
        WcmController controller = getController();
        // When the parameter is absent, type stays 0 (document form). A non-numeric value makes
        // parseInt throw NumberFormatException.
        String sValue = controller.getPageParameterString( "type" );         //$NON-NLS-1$
        if ( sValue != null )
        {
            type = Integer.parseInt( sValue );
        }

        // Workflow form: only the first step reference decides the template. The cache key is
        // objectStoreName + "." + objectId; for example, store "OS1" and id "42" give "OS1.42".
        if ( type == 1 )
        {
            //
            //  If this is a workflow form, create the step path view
            //
            stepPathView = new PathView();
            stepPathView.setTitle( wsStepPathTitle );
            addModule( stepPathView, "stepPathView" );                                                                    //$NON-NLS-1$

            //
            //  Get the form template
            //
            formRef = formState.getWorkflowPolicy().getStepFormTemplateData( (StepRef)formState.getStepReferences().get( 0 ) );
            formTemplate = formState.getFormTemplate( formRef.objectStoreName + "." + formRef.objectId );                       //$NON-NLS-1$
        }
        else
        {
            //
            //  Get the form template
            //
            formRef = formState.getDocumentPolicy().getFormTemplateData();
            formTemplate = formState.getFormTemplate( formRef.objectStoreName + "." + formRef.objectId );                       //$NON-NLS-1$
        }

        // Cache miss: a template is built from the current form and registered under the same key,
        // so later requests get it from formState.
        if ( formTemplate == null )
        {
            formTemplate = new FormTemplate( formState.getForm() );
            formTemplate.createTemplateSource( adp.getObjectStoreId( formRef.objectStoreName ), formRef.objectId );
            formState.setFormTemplate( formRef.objectStoreName + "." + formRef.objectId, formTemplate );                        //$NON-NLS-1$
        }

        //
        //  Get the current field ID
        //
        fieldName = WcmEncodingUtil.decodeLabel( controller.getPageParameterString( "fieldName" ) );                    //$NON-NLS-1$
        fieldSymName = WcmEncodingUtil.decodeLabel( controller.getPageParameterString( "fieldSymName" ) );                  //$NON-NLS-1$
        fieldType = controller.getPageParameterString( "fieldType" );                                                       //$NON-NLS-1$

        returnUrl = controller.getPageParameterString( "returnUrl" );                                                       //$NON-NLS-1$
        // A return URL that is not a local target is dropped. Neither the Exit link nor the
        // redirect after Continue will then use it.
        if ( returnUrl != null && !controller.isLocalTarget( returnUrl ) )
        {
            returnUrl = null;
        }
        refreshUrl = controller.getPageParameterString( "refreshUrl" );                                                     //$NON-NLS-1$

        //
        //  Create the entry path view
        //
        entryPathView = new PathView();
        entryPathView.setTitle( wsEntryPathTitle );
        addModule( entryPathView, "entryPathView" );                                                                        //$NON-NLS-1$

        //
        //  Create the form field module
        //
        formFieldModule = new WcmFormFieldModule( this );
        // The child's property combobox posts to this URL with eventName=SelectField, which
        // reaches onSelectField of this module.
        formFieldModule.eventUrl = getEventUrl();
        addModule( formFieldModule, "formFieldModule" );                                                                    //$NON-NLS-1$

        //
        //  Create a text links bar
        //
        textLinksBar = new WcmTextLinksBar();
        addModule( textLinksBar, "textLinksBar" );                                                                          //$NON-NLS-1$
        // Continue is always offered. Close is shown when a refresh URL exists, Exit only when
        // there is a return URL and no refresh URL, and neither when both are absent.
        textLinksBar.addItem( wsContinueText, new WcmEventURL( this, "Continue", null ) );                                  //$NON-NLS-1$
        if ( refreshUrl != null )
        {
            textLinksBar.addItem( wsCloseText, getEventUrl( "Close" ) );                                                    //$NON-NLS-1$
        }
        else if ( returnUrl != null )
        {
            textLinksBar.addItem( wsExitText, getEventUrl( "Exit" ) );                                                      //$NON-NLS-1$
        }

        //  Set the page title
        setOperationTitle( wsPageTitle );

        // Called last, after all child modules have been added and the fields they read have been
        // set.
        super.initialize();
    }

    /**
     * Adds the disabled path anchors on each page start, before the superclass handling, and then
     * hides the banner image.
     */
    public void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        String names = null;

        // All step names are joined with ", "; for example, steps "Review" and "Approve" give
        // "Review, Approve". With an empty step list, names stays null and the anchor has a null
        // label.
        if ( type == 1 )
        {
            //
            //  Add the step(s) to the path view
            //
            ArrayList steps = formState.getStepReferences();
            for ( int i = 0; i < steps.size(); i++ )
            {
                if (names == null )
                {
                    names = ( (StepRef)steps.get( i ) ).stepName;
                }
                else
                {
                    names = names + ", " + ( (StepRef)steps.get( i ) ).stepName;                            //$NON-NLS-1$
                }
            }

            // The anchors are non-localized and disabled, so they only display the step and class
            // names and do not link anywhere.
            WcmAnchor stepAnchor = WcmAnchor.createNonLocalized( null, names );
            stepAnchor.setDisabled( true );
            ( (WcmAnchorList)stepPathView ).addAnchor( stepAnchor );
        }

        //
        //  Add the class to the path view
        //
        WcmAnchor entryAnchor = WcmAnchor.createNonLocalized( null, ( (BaseTemplate)formState.getEntryTemplate() ).getClassDescName() );
        entryAnchor.setDisabled( true );
        ( (WcmAnchorList)entryPathView ).addAnchor( entryAnchor );

        super.onStartPage( request, response );

        //  Hide the app image in the banner
        ( (BannerBar)bannerModule ).setRenderImage( false );
        bannerModule.setVisibleLinks( true, false, false, false, true );
    }

    /**
     * Handles a change in the property combobox. It updates the child's selection and records a
     * validation message, but stores nothing in a policy. The boolean result of validation is
     * ignored here: even an invalid choice stays selected, and its error is shown when the page is
     * drawn again.
     */
    public void onSelectField( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        String dirValue = request.getParameter( "direction" );                   //$NON-NLS-1$
        String propValue = request.getParameter( "propertyInfo" );               //$NON-NLS-1$

        // Without a "propertyInfo" parameter the event does nothing.
        if ( propValue != null )
        {
            // The provider is queried again only when the field is null; formState is always
            // fetched again from the provider.
            if ( adp == null )
            {
                adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );      //$NON-NLS-1$
            }
            formState = FormState.getInstance( adp );

            PropertyRef propRef = null;
            // The empty "_none" option clears both the selection and any earlier message.
            if ( propValue.equalsIgnoreCase( "_none" ) )                         //$NON-NLS-1$
            {
                formFieldModule.setModuleProperty( "selectedPropertyRef", null );                           //$NON-NLS-1$
                validationMessage = null;
            }
            else
            {
                // The posted value is an index into propertyList. A non-numeric value throws
                // NumberFormatException, and an index outside the list throws
                // IndexOutOfBoundsException.
                int index = Integer.parseInt( propValue );
                // The list entry is cloned, and the chosen mode is set on the returned clone, not
                // directly on the list entry. validatePropertySelection later compares that mode
                // with the entry's own mode.
                propRef = (PropertyRef)( (PropertyRef)propertyList.get( index ) ).clone();

                // No posted direction (for example, from a direction list with no options)
                // defaults to in-out.
                if ( dirValue == null )
                {
                    dirValue = PropertyRef.TYPE_INOUT;
                }
                propRef.propertyMode = dirValue;
                formFieldModule.setModuleProperty( "selectedPropertyRef", propRef );                        //$NON-NLS-1$
                validatePropertySelection( formTemplate.getField( fieldSymName ), propRef );
            }
        }
    }

    /**
     * Commits the posted choice. Unlike onSelectField, the "_none" option here gives a null
     * property and a null direction. Validation returns true for that case, so the stored mapping
     * is overwritten with an all-null PropertyRef, which clears it.
     */
    public void onContinue( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        String dirValue = request.getParameter( "direction" );                   //$NON-NLS-1$
        String propValue = request.getParameter( "propertyInfo" );               //$NON-NLS-1$

        if ( propValue != null )
        {
            if ( adp == null )
            {
                adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );      //$NON-NLS-1$
            }
            formState = FormState.getInstance( adp );

            PropertyRef propRef = null;
            // The child's selection is not reset on this path; cleanup does that when onClose
            // runs.
            if ( propValue.equalsIgnoreCase( "_none" ) )                         //$NON-NLS-1$
            {
                dirValue = null;
            }
            else
            {
                int index = Integer.parseInt( propValue );
                propRef = (PropertyRef)( (PropertyRef)propertyList.get( index ) ).clone();

                if ( dirValue == null )
                {
                    dirValue = PropertyRef.TYPE_INOUT;
                }
                propRef.propertyMode = dirValue;
                formFieldModule.setModuleProperty( "selectedPropertyRef", propRef );                        //$NON-NLS-1$
            }

            //
            //  Validate property selection and redirect back to return url page
            //
            if ( validatePropertySelection( formTemplate.getField( fieldSymName ), propRef ) )
            {
                if ( propRef == null )
                {
                    propRef = new PropertyRef( null, null, null, null, null );
                }

                // Workflow form: the same mapping and direction are written to every step
                // reference. A null step list writes nothing and still goes on to the redirect or
                // close.
                if ( type == 1 )
                {
                    ArrayList steps = formState.getStepReferences();
                    if ( steps != null )
                    {
                        for ( int i = 0; i < steps.size(); i++ )
                        {
                            StepRef stepRef = (StepRef)steps.get( i );
                            formState.getWorkflowPolicy().setStepEntryMapPropertyDataForField( stepRef, fieldSymName,
                                propRef.propertySymName, propRef.propertyName, propRef.propertyType, dirValue );
                        }
                    }
                }
                else
                {
                    formState.getDocumentPolicy().setEntryMapPropertyDataForField( fieldSymName, propRef.propertySymName,
                        propRef.propertyName, propRef.propertyType, dirValue );
                }

                // With a local return URL the handler redirects there. Otherwise onClose clears
                // the selection and closes the window, through the refresh page when a refresh URL
                // is set.
                if ( returnUrl != null )
                {
                    getController().sendRedirect( returnUrl );
                }
                else
                {
                    onClose( request, response );
                }
            }
        }
    }

    /**
     * Reached from the Exit link, which is added only when returnUrl is non-null and refreshUrl is
     * null. Unlike onClose, it leaves the child's selection in place.
     */
    public void onExit( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        //  Redirect back to return url page
        getController().sendRedirect( returnUrl );
    }

    /**
     * cleanup runs first. The child's initialize reads the stored policy mapping only when no
     * selection is held, so clearing it makes the next opening show the stored mapping and not a
     * leftover choice.
     */
    public void onClose( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        cleanup();

        if ( refreshUrl != null )
        {
            //  Close the window through the close page, passing the refresh url on
            WcmURLBuilder pageUrlBuilder = new WcmURLBuilder(
                WcmUi.encodeWindowId( getController().getWindowId(), getBasePath() + "/WcmCloseWindow.jsp" ) ); //$NON-NLS-1$
            // The refresh URL is URL-encoded as a single parameter value, so its own "?" and "&"
            // do not split into the close page's query. The one-argument encode uses the platform
            // default charset.
            pageUrlBuilder.addParameter( "refreshUrl", URLEncoder.encode( refreshUrl ) ); //$NON-NLS-1$
            response.sendRedirect( pageUrlBuilder.toString() );
        }
        else
        {
            //  Close window
            getController().closeWindow();
        }
    }

    /**
     * The null check allows cleanup before the child module has been created.
     */
    public void cleanup() throws Exception
    {
        if ( formFieldModule != null )
        {
            formFieldModule.setModuleProperty( "selectedPropertyRef", null );                                       //$NON-NLS-1$
        }
    }

    /**
     * Matches the child's form name and the document.forms.FormFieldModule reference in the
     * combobox script.
     */
    public String getFormName()
    {
        return "FormFieldModule";                                                                                   //$NON-NLS-1$
    }

    /**
     * Returns true when the choice may be stored, and leaves any message in validationMessage. A
     * null propRef passes with no message; fieldRef is dereferenced only when propRef is non-null.
     * A mismatch in multi-valued status, in either direction, is an error. Next, the data types
     * are checked against the chosen mode. If they fail but would pass for "in", a single-valued
     * field is accepted with a direction warning, and a multi-valued field gets an error. Any
     * other type mismatch is an error. Only when the choice is accepted does the last check look
     * at the property's own mode.
     */
    private boolean validatePropertySelection( FieldRef fieldRef, PropertyRef propRef ) throws Exception
    {
        boolean matchMode = true;
        validationMessage = null;

        if ( propRef != null )
        {
            //
            //  First check - Field to property multi valued check
            //
            if ( fieldRef.isMultiValue && !propRef.getIsMultiValue() )
            {
                matchMode = false;
                validationMessage = new ValidationMessage( wsFieldMultiValueErr.toString( locale, new String[] { propRef.propertyName, fieldRef.dispName } ), ValidationMessage.ERROR_TYPE );
            }
            else if ( !fieldRef.isMultiValue && propRef.getIsMultiValue() )
            {
                matchMode = false;
                validationMessage = new ValidationMessage( wsPropMultiValueErr.toString( locale, new String[] { propRef.propertyName, fieldRef.dispName } ), ValidationMessage.ERROR_TYPE );
            }
            else
            {
                //
                //  Second check - Field to property datatype check
                //
                matchMode = Validator.validateDataTypes( fieldRef.dataType, propRef.propertyMode, DocumentUtil.getPropertyDataType( propRef.propertyType ) );
                if ( matchMode )
                {
                    // The types match for the chosen mode, so no message is needed.
                    ;
                }
                else if ( Validator.validateDataTypes( fieldRef.dataType, PropertyRef.TYPE_IN, DocumentUtil.getPropertyDataType( propRef.propertyType ) ) )
                {
                    if ( fieldRef.isMultiValue )
                    {
                        validationMessage = new ValidationMessage( wsCannotMapWarning.toString( locale ), ValidationMessage.ERROR_TYPE );
                    }
                    else
                    {
                        validationMessage = new ValidationMessage( wsDirectionWarning.toString( locale ), ValidationMessage.WARNING_TYPE );
                        matchMode = true;
                    }
                }
                else
                {
                    validationMessage = new ValidationMessage(
                        wsDataTypeErr.toString( locale, new String[]
                        {
                            DocumentUtil.getPropertyDataTypeLabel( propRef.propertyType, locale ), propRef.propertyName,
                            DocumentUtil.getFieldDataTypeLabel( fieldRef.dataType, locale ), fieldRef.dispName
                        } ),
                        ValidationMessage.ERROR_TYPE );
                }
            }

            // The entry with the same symbolic name is found case-insensitively; only the first
            // match counts. For example, an entry with mode "in" and a chosen mode of "inout"
            // produces the direction warning and still returns true. That warning replaces any
            // earlier one.
            if ( matchMode )
            {
                //
                //  Third check - Did user change map property to automatically become "IN" parameter
                //
                for ( int i = 0; i < propertyList.size(); i++ )
                {
                    PropertyRef propItem = (PropertyRef)propertyList.get( i );
                    if ( propItem.propertySymName.equalsIgnoreCase( propRef.propertySymName ) )
                    {
                        if ( propItem.propertyMode.equalsIgnoreCase( PropertyRef.TYPE_IN ) &&
                             !propRef.propertyMode.equalsIgnoreCase( PropertyRef.TYPE_IN ) )
                        {
                            validationMessage = new ValidationMessage( wsDirectionWarning.toString( locale ), ValidationMessage.WARNING_TYPE );
                        }
                        break;
                    }
                }
            }
        }

        return matchMode;
    }

    /**
     * Child module that draws the mapping form. It reads the parent's fields (type, formState,
     * fieldSymName, adp, documentUtil, formTemplate, propertyList, validationMessage) and fills
     * propertyList in its own initialize. eventUrl is set by the parent before the module is
     * added.
     */
    public static class WcmFormFieldModule extends WcmUiModule
    {
        public String eventUrl;
        private final FormFieldDocumentMapSelect parentModule;

        public WcmFormFieldModule( FormFieldDocumentMapSelect parentModule )
        {
            this.parentModule = parentModule;
        }

        /**
         * Loads the stored mapping only when no selection is held. For a workflow form it reads
         * from formState.getStepReference(), while Continue writes to every step reference. It
         * then takes the property list from the provider cache, or builds the list from the entry
         * template and caches it. When there is no cached list and no entry template, propertyList
         * stays null.
         */
        public void initialize() throws Exception
        {
            //
            //  Get the current direction and property - if any
            //
            PropertyRef propRef = (PropertyRef)getModuleProperty( "selectedPropertyRef" );                              //$NON-NLS-1$
            if ( propRef == null )
            {
                if ( parentModule.type == 1 )
                {
                    propRef = parentModule.formState.getWorkflowPolicy().getStepEntryMapPropertyDataFromField( parentModule.formState.getStepReference(), parentModule.fieldSymName );
                }
                else
                {
                    propRef = parentModule.formState.getDocumentPolicy().getEntryMapPropertyDataFromField( parentModule.fieldSymName );
                }
                // The value from the policy is stored even when it is null, in which case no
                // selection is held.
                setModuleProperty( "selectedPropertyRef", propRef );                                                    //$NON-NLS-1$
            }

            //  Check the cache
            parentModule.propertyList = (ArrayList)parentModule.adp.getClassProperty( "availablePropertyList" );                 //$NON-NLS-1$
            if ( parentModule.propertyList == null )
            {
                WcmEntryTemplate entryTemplate = parentModule.formState.getEntryTemplate();
                //  Get editable property data for current entry
                if ( entryTemplate != null )
                {
                    parentModule.propertyList = parentModule.documentUtil.createAvailablePropertyArray( entryTemplate );
                    parentModule.adp.setClassProperty( "availablePropertyList", parentModule.propertyList );             //$NON-NLS-1$
                }
            }
        }

        public void onStartPage()
        {
        }

        public String getFormName()
        {
            return "FormFieldModule";                                                                                   //$NON-NLS-1$
        }

        /**
         * Replaces the five characters that are special in HTML text and quoted attributes; null
         * stays null. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
         */
        private static String escapeHtml( String text )
        {
            if ( text == null )
            {
                return null;
            }
            StringBuffer sb = new StringBuffer( text.length() );
            for ( int i = 0; i < text.length(); i++ )
            {
                char c = text.charAt( i );
                switch ( c )
                {
                    case '<':  sb.append( "&lt;" );   break;      //$NON-NLS-1$
                    case '>':  sb.append( "&gt;" );   break;      //$NON-NLS-1$
                    case '&':  sb.append( "&amp;" );  break;      //$NON-NLS-1$
                    case '"':  sb.append( "&quot;" ); break;      //$NON-NLS-1$
                    case '\'': sb.append( "&#39;" );  break;      //$NON-NLS-1$
                    default:   sb.append( c );
                }
            }
            return sb.toString();
        }

        /**
         * Writes one HTML form containing a header row, an empty spacer row, the mapping row
         * (status icon, field label, direction list, property list), an optional note row and a
         * thin footer table.
         */
        public void render( Writer out ) throws Exception
        {
            //
            //  Write out the module - rendering an HTML form
            //
            out.write( getEventFormTag( null ) );

            //  New table - select property mode and name
            out.write( "<table cellspacing='1' cellpadding='3' border='0' width='100%'>\n" );                           //$NON-NLS-1$
            out.write( "<tr>\n" );                                                                                      //$NON-NLS-1$
            out.write( "<th class='wcmFormMainHeader' width='1%'><img alt=\"\" " +                                                             //$NON-NLS-1$
                "src='images/web/common/Spacer.gif' width='1' height='20'></th>\n" );                                   //$NON-NLS-1$
            out.write( "<th align='left' class='wcmFormMainHeader' style='padding: 2px;' width='40%'>" +                //$NON-NLS-1$
                wsFormField.toString( locale ) + "</th>\n" );                                                           //$NON-NLS-1$
            out.write( "<th class='wcmFormMainHeader' width='5%'>" +                                                    //$NON-NLS-1$
                wsDirection.toString( locale ) + "</th>\n" );                                                           //$NON-NLS-1$
            out.write( "<th align='left' class='wcmFormMainHeader' style='padding: 2px;' width='54%'>" +                //$NON-NLS-1$
                wsPropertyName.toString( locale ) + "</th>\n" );                                                        //$NON-NLS-1$
            out.write( "</tr>\n" );                                                                                     //$NON-NLS-1$
            out.write( "<tr>\n" );                                                                                      //$NON-NLS-1$
            out.write( "<td class='wcmFormRowOdd' width='1%'>&nbsp;</td>\n" );                                          //$NON-NLS-1$
            out.write( "<td class='wcmFormRowOdd' width='40%'>&nbsp;</td>\n" );                                         //$NON-NLS-1$
            out.write( "<td class='wcmFormRowOdd' width='5%'>&nbsp;</td>\n" );                                          //$NON-NLS-1$
            out.write( "<td class='wcmFormRowOdd' width='54%'>&nbsp;</td>\n" );                                         //$NON-NLS-1$
            out.write( "</tr>\n" );                                                                                     //$NON-NLS-1$
            out.write( "<tr>\n" );                                                                                      //$NON-NLS-1$

            PropertyRef propRef = (PropertyRef)getModuleProperty( "selectedPropertyRef" );                              //$NON-NLS-1$
            FieldRef fieldRef = parentModule.formTemplate.getField( parentModule.fieldSymName );
            // Only an error message is put into the icon's title tooltip, escaped for the
            // attribute; warnings get a blank spacer image in that cell.
            if ( ( parentModule.validationMessage != null ) &&
                 ( parentModule.validationMessage.messageType.equalsIgnoreCase( ValidationMessage.ERROR_TYPE ) ) )
            {
                out.write( "<td class='wcmFormRowOdd'><img title='" +                                                           //$NON-NLS-1$
                    escapeHtml( parentModule.validationMessage.message ) + "' src='images/state/Error16.gif' width='16' height='16'></td>\n" ); //$NON-NLS-1$
            }
            else
            {
                out.write( "<td class='wcmFormRowOdd'><img alt=\"\" src='images/web/common/Spacer.gif' " +
                    "width='16' height='16'></td>\n" );                                                             //$NON-NLS-1$
            }

            // Only the symbolic name is escaped. The label comes from the raw fieldType parameter,
            // whereas validation uses fieldRef.dataType. For example, a multi-valued field named
            // "Amount" shows as Amount[] followed by the type label in parentheses.
            out.write( "<td class='wcmFormRowOdd' style='padding: 2px;' width='40%'>" +                                 //$NON-NLS-1$
                escapeHtml( parentModule.fieldSymName ) + ( fieldRef.isMultiValue ? "[]" : "" ) + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                " (" + DocumentUtil.getFieldDataTypeLabel( parentModule.fieldType, locale ) + ")" + "</td>" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            out.write( "<td class='wcmFormRowOdd' style='padding: 2px;' width='5%'>\n" );                               //$NON-NLS-1$
            out.write( "<select style='width: 100%;' name='direction' size='1'>\n" );                                   //$NON-NLS-1$
            // All three directions start as allowed. If the property's list entry has mode "in",
            // only "in" remains. A multi-valued field removes "in" and "in-out". If the types fail
            // for in-out but pass for "in", "out" and "in-out" are removed. Example: a
            // multi-valued field with an "in"-only property ends with no options at all, so no
            // direction is posted and the handlers default to in-out.
            if ( propRef != null )
            {
                boolean showIn = true;
                boolean showInOut = true;
                boolean showOut = true;

                //
                //  In this case, we need to show not only the set property direction but also other possible directions
                //  that the selected property can have
                //
                for ( int i = 0; i < parentModule.propertyList.size(); i++ )
                {
                    PropertyRef propItem = (PropertyRef)parentModule.propertyList.get( i );
                    if ( propItem.propertySymName.equals( propRef.propertySymName ) )
                    {
                        if ( propItem.propertyMode.equals( PropertyRef.TYPE_IN ) )
                        {
                            showIn = true;
                            showOut = false;
                            showInOut = false;
                        }
                        break;
                    }
                }
                if ( fieldRef.isMultiValue )
                {
                    showIn = false;
                    showInOut = false;
                }

                //
                //  Check the datatypes for both the field and property
                //
                String propValue = DocumentUtil.getPropertyDataType( propRef.propertyType );
                if ( !Validator.validateDataTypes( fieldRef.dataType, ParameterRef.TYPE_INOUT, propValue ) )
                {
                    if ( Validator.validateDataTypes( fieldRef.dataType, ParameterRef.TYPE_IN, propValue ) )
                    {
                        showOut = false;
                        showInOut = false;
                    }
                }

                //  Write out the allowed directions, marking the current one as selected
                if ( showInOut )
                {
                    if ( propRef.propertyMode.equals( PropertyRef.TYPE_INOUT ) )
                    {
                        out.write( "<option value='inout' selected><=></option>\n" );                               //$NON-NLS-1$
                    }
                    else
                    {
                        out.write( "<option value='inout'><=></option>\n" );                                        //$NON-NLS-1$
                    }
                }
                if ( showOut )
                {
                    if ( propRef.propertyMode.equals( PropertyRef.TYPE_OUT ) )
                    {
                        out.write( "<option value='out' selected>--></option>\n" );                                 //$NON-NLS-1$
                    }
                    else
                    {
                        out.write( "<option value='out'>--></option>\n" );                                          //$NON-NLS-1$
                    }
                }
                if ( showIn )
                {
                    if ( propRef.propertyMode.equals( PropertyRef.TYPE_IN ) )
                    {
                        out.write( "<option value='in' selected><--</option>\n" );                                  //$NON-NLS-1$
                    }
                    else
                    {
                        out.write( "<option value='in'><--</option>\n" );                                           //$NON-NLS-1$
                    }
                }
            }
            else
            {
                if ( !fieldRef.isMultiValue )
                {
                    out.write( "<option value='inout'><=></option>\n" );                                                //$NON-NLS-1$
                    out.write( "<option value='in'><--</option>\n" );                                                   //$NON-NLS-1$
                }
                out.write( "<option value='out'>--></option>\n" );                                                    //$NON-NLS-1$
            }
            out.write( "</select>" );                                                                                   //$NON-NLS-1$
            out.write( "</td>" );                                                                                       //$NON-NLS-1$

            out.write( "<td class='wcmFormRowOdd' style='padding: 2px;' width='50%'>" );                                //$NON-NLS-1$
            //  Combobox selection with onChange event - and no button to continue
            out.write( "<select style='width: 100%;' name='propertyInfo' size='1' onChange=\"javascript:document.forms." +   //$NON-NLS-1$
                "FormFieldModule.action='" + eventUrl + "&amp;eventName=SelectField';" +                             //$NON-NLS-1$ //$NON-NLS-2$
                "document.forms.FormFieldModule.submit();\">\n" );                                                   //$NON-NLS-1$
            // The "_none" option comes first. The other option values are indexes into
            // propertyList, which is what onSelectField and onContinue parse.
            String propName = null;
            if ( propRef == null )
            {
                out.write( "<option value='_none' selected></option>\n" );                                          //$NON-NLS-1$
            }
            else
            {
                out.write( "<option value='_none'></option>\n" );                                                   //$NON-NLS-1$
                propName = propRef.propertySymName;
            }

            for ( int i = 0; i < parentModule.propertyList.size(); i++ )
            {
                PropertyRef propItem = (PropertyRef)parentModule.propertyList.get( i );
                String multiValFlagAdd = "";
                if ( propItem.getIsMultiValue() )
                {
                    multiValFlagAdd = "[]";
                }
                // The comparison ignores case. With no selection propName is null,
                // equalsIgnoreCase returns false, and only "_none" is marked selected.
                if ( propItem.propertySymName.equalsIgnoreCase( propName ) )
                {
                    out.write( "<option value='" + i + "' selected>" +                                              //$NON-NLS-1$ //$NON-NLS-2$
                        propItem.propertySymName + multiValFlagAdd + " (" +                                         //$NON-NLS-1$
                        DocumentUtil.getPropertyDataTypeLabel( propItem.propertyType, locale ) + ")" + "</option>\n" );  //$NON-NLS-1$ //$NON-NLS-2$

                }
                else
                {
                    out.write( "<option value='" + i + "'>" +                                                       //$NON-NLS-1$ //$NON-NLS-2$
                        propItem.propertySymName + multiValFlagAdd  + " (" +                                        //$NON-NLS-1$
                        DocumentUtil.getPropertyDataTypeLabel( propItem.propertyType, locale ) + ")" + "</option>\n" );  //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            out.write( "</select>" );                                                                                   //$NON-NLS-1$
            out.write( "<br>\n" );                                                                                      //$NON-NLS-1$
            out.write( "</td>\n" );                                                                                     //$NON-NLS-1$

            out.write( "</tr>\n" );                                                                                     //$NON-NLS-1$

            // The note row appears for warnings as well as errors, with the message escaped.
            if ( parentModule.validationMessage != null )
            {
                out.write( "<tr>\n" );                                                                                      //$NON-NLS-1$
                out.write( "<td class='wcmFormRowOdd' width='1%'>&nbsp;</td>\n" );                                          //$NON-NLS-1$
                out.write( "<td class='wcmFormRowOdd' colspan='3'>\n" );                                                    //$NON-NLS-1$
                out.write( wsNote.toString( locale, escapeHtml( parentModule.validationMessage.message ) ) );
                out.write( "</td>\n" );                                                                                       //$NON-NLS-1$
                out.write( "</tr>\n" );                                                                                     //$NON-NLS-1$
            }

            out.write( "</table>\n" );                                                                                  //$NON-NLS-1$

            //  Table footer
            out.write( "<table cellspacing='0' cellpadding='0' border='0' width='100%'>\n" );                           //$NON-NLS-1$
            out.write( "<tr>\n" );                                                                                      //$NON-NLS-1$
            out.write( "<td class='wcmFormMainHeader' width='100%'><img alt='' " +
                "src='images/web/common/Spacer.gif' height='3'></td>\n" );                                              //$NON-NLS-1$
            out.write( "</tr>\n" );                                                                                     //$NON-NLS-1$
            out.write( "</table>\n" );                                                                                  //$NON-NLS-1$
            //  End the form
            out.write( "</form>" );                                                                                     //$NON-NLS-1$

        }
    }

    /**
     * Text and severity of one validation result. Severity is the string "0" for a warning or "1"
     * for an error, and render compares it case-insensitively.
     */
    private class ValidationMessage
    {
        public static final String WARNING_TYPE = "0";
        public static final String ERROR_TYPE = "1";
        public String messageType;
        public String message;

        public ValidationMessage( String message, String messageType )
        {
            this.message = message;
            this.messageType = messageType;
        }
    }
}
