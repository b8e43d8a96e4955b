/*
 * Holds shared string constants for the form framework: class ids with their names, property
 * names, and the type values that FormManifest.getFormPolicyData compares against to choose which
 * policy element to read.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.util.WcmString;

/**
 * IFX Form property keys and names.
 */
public class FormProperty
{
    /**
     * Each class id string is paired with the WcmString name declared on the next line, in the
     * order template, policy, data.
     */
    public static final String FORM_TEMPLATE_CLASS_ID = "{F9A1F1E9-354B-4965-AEC5-8FC81F2B3A11}";
    public static final WcmString FORM_TEMPLATE_CLASS_NAME = new WcmString("server.FormProperty.IFXFormTemplate", "IFX Form Template");
    
    public static final String FORM_POLICY_CLASS_ID = "{AACA69EF-30E9-44DB-A9F9-0C6157A1AFBA}";
    public static final WcmString FORM_POLICY_CLASS_NAME = new WcmString("server.FormProperty.FormPolicy", "Form Policy");
    
    public static final String FORM_DATA_CLASS_ID = "{F007569B-B179-40CB-8EE8-D236AEA6C157}";
    public static final WcmString FORM_DATA_CLASS_NAME = new WcmString("server.FormProperty.FormData", "Form Data");

    public static final String  FORM_DESCRIPTION       = "FormDescription";
    public static final String  FORM_POLICY_DESCRIPTION = "FormPolicyDescription";
    public static final String  FORM_TYPE              = "FormType";
    public static final String  FORM_TEMPLATE          = "FormTemplate";
    public static final String  FORM_POLICY            = "FormPolicy";
    public static final String  FORM_POLICIES          = "FormPolicies";
    public static final String  FORM_POLICY_WORKFLOW_OBJECT_STORE = "FormPolicyWorkflowObjectStore";
    public static final String  FORM_POLICY_WORKFLOW_ID = "FormPolicyWorkflowId";
    public static final String  FORM_POLICY_LAUNCHED_WORKFLOW_NUMBER = "FormPolicyLaunchedWorkflowNumber";
    public static final String  FORM_POLICY_STEP_DESCRIPTOR = "FormPolicyStepDescriptor";
    public static final String  FORM_POLICY_SEQUENCE_NUMBER = "FormPolicySequenceNumber";
    public static final String  FORM_PROXY             = "FormProxy";

    public static final String  ITX_FORM_TEMPLATE      = "ITXFormTemplate";
    public static final String   WEB_FORM_TEMPLATE     = "WebFormTemplate";
    
    public static final String   IFX_FORM_DATAS         = "IFXFormDatas";
    public static final String   FORM_DATAS            = "FormDatas";

    /**
     * getFormPolicyData matches TYPE_WORKFLOW with equalsIgnoreCase, so "workflow" also selects
     * the workflowpolicy element; TYPE_DOCUMENT and any other non-empty value fall through to
     * objectpolicy, while null or empty is rejected earlier by checkParam.
     */
    public static final String   TYPE_DOCUMENT             = "Document";
    public static final String   TYPE_WORKFLOW             = "Workflow";

    public static final String   REGION_DEFAULT             = "default";
    public static final String   REGION_CUSTOM             = "custom";
}
