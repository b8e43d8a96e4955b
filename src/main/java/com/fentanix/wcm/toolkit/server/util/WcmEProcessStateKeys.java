/*
 * Holds only public static final String constants, each tying a KEY_ name to a fixed text value;
 * it has no state or methods, so callers read the text through these names instead of repeating
 * the literal.
 */
package com.fentanix.wcm.toolkit.server.util;

/**
 * Every member is static, so an instance made through the implicit public constructor holds
 * nothing.
 */
public class WcmEProcessStateKeys {

    /**
     * Each field is a compile-time constant, so Java copies its text into every class that reads
     * it; after changing a value, recompile those classes or they keep the old text.
     */
    public static final String KEY_ATTACHMENTS = "attachments";
    public static final String KEY_ATTACHMENT_NAME = "attachmentName";
    public static final String KEY_GROUPS_LIST = "groupsList";
    public static final String KEY_LAUNCHED_WORKFLOWS = "launchedWorkflows";
    /**
     * Code that matches on the stored text must use this value exactly as written; it is not
     * derived from the constant's name.
     */
    public static final String KEY_LAUNCHED_WORKFLOWS_COUNT = "lcunchedWorkflowsCount";
    /**
     * The same holds for these three: their text is fixed as written here and does not follow from
     * the constant names.
     */
    public static final String KEY_LAUNCH_PROCESSOR_INFOS = "lauchProcessorInfos";
    public static final String KEY_LAUNCH_PROCESSOR_INFO = "lauchProcessorInfo";
    public static final String KEY_LAUNCH_PROCESSOR_TEMP = "lauchProcessorTemp";
    public static final String KEY_LOG_ELEMENT = "logElement";
    public static final String KEY_LOG_ELEMENTS = "logElements";
    public static final String KEY_MAP_NAMES = "mapNames";
    public static final String KEY_MILESTONES = "milestones";
    public static final String KEY_PARAMETER_NAME = "parameterName";
    public static final String KEY_PUBLIC_QUEUES = "publicQueues";
    public static final String KEY_QUEUE_ELEMENT = "queueElement";
    public static final String KEY_QUEUE_ELEMENTS = "queueElements";
    public static final String KEY_QUEUE_ELEMENTS_BUFFER = "queueElementsBuffer";
    public static final String KEY_QUEUE_ELEMENTS_COUNT = "queueElementsCount";
    public static final String KEY_QUEUE_ELEMENTS_MAX = "queueElementsMax";
    public static final String KEY_QUEUE_NAME = "queueName";
    public static final String KEY_QUEUE_NAME_LOCALIZED = "queueNameLocalized";
    public static final String KEY_QUEUE_QUERY = "queueQuery";
    public static final String KEY_QUEUE_TAB = "queueTab";
    public static final String KEY_QUEUE_TYPE = "queueType";
    public static final String KEY_REALMS_LIST = "realmsList";
    public static final String KEY_REFRESH = "refresh";
    public static final String KEY_STEP_ELEMENT = "stepElement";
    public static final String KEY_STEP_ELEMENTS = "stepElements";
    public static final String KEY_STEP_HISTORY = "stepHistory";
    public static final String KEY_STEP_PROCESSOR_INFOS = "stepProcessorInfos";
    public static final String KEY_STEP_PROCESSOR_INFO = "stepProcessorInfo";
    public static final String KEY_STEP_PROCESSOR_TEMP = "stepProcessorTemp";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_USERS_LIST = "usersList";
    public static final String KEY_USERSGROUPS_LIST = "usersGroupsList";
    public static final String KEY_USER_QUEUES = "userQueues";
    public static final String KEY_USER_QUEUE_NAMES = "userQueueNames";
    public static final String KEY_VW_SESSION = "vwSession";
    public static final String KEY_WORK_OBJECT = "workObject";
    public static final String KEY_WORK_OBJECTS = "workObjects";
    /**
     * All values in this class are distinct; two constants sharing text would address the same
     * entry wherever these strings are used as keys.
     */
    public static final String KEY_WOB_NUM = "wobNum";

}
