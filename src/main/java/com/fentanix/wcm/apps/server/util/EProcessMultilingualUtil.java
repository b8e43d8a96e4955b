/*
 * Wraps calls to a WcmEProcessDataProvider so that they run with the provider's VW session locale
 * set to this object's locale, then clears that locale to null, both on return and before
 * rethrowing any exception. Most methods pass their arguments and results through unchanged. The
 * methods that fetch or create a step element also record, in the provider's step element state, a
 * map from locale-qualified parameter names to authored names, which setParameterValues later uses
 * to turn a localized name back into the authored one. Localized and authored queue names are
 * cached in two static tables shared by every instance and keyed by locale and queue name.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;

import filenet.vw.api.VWExposedFieldDefinition;
import filenet.vw.api.VWParameter;

import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Document;

public class EProcessMultilingualUtil {

    /**
     * Provider whose session locale each wrapped call sets and then clears; it also holds the step
     * element state that parameter name mappings are written to and read from.
     */
    private WcmEProcessDataProvider eProcessDataProvider;
    /**
     * Applied as the session locale for each wrapped call; its toString() form, such as "fr_FR",
     * also prefixes the keys of both name caches and of the parameter name mappings.
     */
    private Locale locale;
    /**
     * Static, so shared by all instances, mapping "locale.queueName" to the authored queue name;
     * nothing in this class removes entries, so a name stays cached for as long as the class is
     * loaded.
     */
    private static Hashtable authoredQueueNames = new Hashtable();
    /**
     * Same key form as authoredQueueNames but holding localized queue names; the two tables are
     * filled independently of each other.
     */
    private static Hashtable localizedQueueNames = new Hashtable();

    /**
     * Keeps references to both arguments without checking them; a null locale makes the cache
     * lookups, setParameterValues and the parameter name mapping throw NullPointerException when
     * they call toString() on it.
     */
    public EProcessMultilingualUtil(
            WcmEProcessDataProvider eProcessDataProvider,
            Locale locale) {
        this.eProcessDataProvider = eProcessDataProvider;
        this.locale = locale;
    }

    /**
     * Fetches the queue's exposed field definitions with the locale applied; the null reset
     * appears in both the try and the catch so the provider is left without a locale whether the
     * fetch returns or throws.
     */
    public VWExposedFieldDefinition[]  getQueueFieldDefinitionsTranslated(String queueName) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            VWExposedFieldDefinition[] exposedFieldDefinitions = eProcessDataProvider.getQueueFieldDefinitions(queueName);
            eProcessDataProvider.setVWSessionLocale(null);
            return exposedFieldDefinitions;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Same bracketing around getStepProcessorInfo; refresh is forwarded and the result is returned
     * exactly as the provider gives it.
     */
    public Object getStepProcessorInfoTranslated(boolean refresh) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object stepProcessorInfo = eProcessDataProvider.getStepProcessorInfo(refresh);
            eProcessDataProvider.setVWSessionLocale(null);
            return stepProcessorInfo;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Filtered queue query: all eight arguments go to the provider's matching getQueueElements
     * overload in the same order.
     */
    public Object getQueueElementsTranslated(
           String queueName,
           String queueType,
           String filterType,
           String filterData,
           Object[] filterValues,
           int maxCount,
           String[] exposedFields,
           boolean refresh
            )  throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object vwqueueElements = eProcessDataProvider.getQueueElements(queueName, queueType, filterType, filterData, filterValues, maxCount, exposedFields, refresh);
            eProcessDataProvider.setVWSessionLocale(null);
            return vwqueueElements;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Variant addressed by connection point name with a perspective; the ten arguments are
     * forwarded in order to the provider's matching overload.
     */
    public Object getQueueElementsTranslated(
           String connectionPointName,
           String queueType,
           String filterType,
           String filterData,
           Object[] filterValues,
           int maxCount,
           String[] exposedFields,
           boolean refresh,
           String perspectiveOid,
           String perspectiveName
            )  throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object vwqueueElements = eProcessDataProvider.getQueueElements(connectionPointName, queueType, filterType, filterData, filterValues, maxCount, exposedFields, refresh, perspectiveOid, perspectiveName);
            eProcessDataProvider.setVWSessionLocale(null);
            return vwqueueElements;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Unfiltered form of the queue query, bounded by maxCount and the listed exposed fields.
     */
    public Object getQueueElementsTranslated(
            String queueName,
            String queueType,
            int maxCount,
            String[] exposedFields,
            boolean refresh
             )  throws Exception {
         try{
             eProcessDataProvider.setVWSessionLocale(locale);
             Object vwqueueElements = eProcessDataProvider.getQueueElements(queueName, queueType, maxCount, exposedFields, refresh);
             eProcessDataProvider.setVWSessionLocale(null);
             return vwqueueElements;
         }catch(Exception e){
             eProcessDataProvider.setVWSessionLocale(null);
             throw e;
         }
     }


    /**
     * Forwards maxCount and the three flags to getLaunchedWorkflows while the locale is set.
     */
    public Object getLaunchedWorkflowsTranslated(
            int maxCount,
            boolean getExposedFields,
            boolean getOtherStepInfo,
            boolean refresh
            ) throws Exception{
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object vwqueueElements = eProcessDataProvider.getLaunchedWorkflows(maxCount, getExposedFields, getOtherStepInfo, refresh);
            eProcessDataProvider.setVWSessionLocale(null);
            return vwqueueElements;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
     }


    /**
     * Returns the user queue names as the provider lists them under the locale; unlike
     * getQueueLocalizeddName, nothing here is cached.
     */
    public String[] fetchUserQueueNamesTranslated(boolean refresh) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            String[] userQueueNames = eProcessDataProvider.fetchUserQueueNames(refresh);
            eProcessDataProvider.setVWSessionLocale(null);
            return userQueueNames;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Returns the provider's user queues read under the locale, forwarding refresh.
     */
    public Object getUserQueuesTranslated(boolean refresh) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object userQueues = eProcessDataProvider.getUserQueues(refresh);
            eProcessDataProvider.setVWSessionLocale(null);
            return userQueues;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Returns the provider's public queues read under the locale, forwarding refresh.
     */
    public Object getPublicQueuesTranslated(boolean refresh) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object publicQueues = eProcessDataProvider.getPublicQueues(refresh);
            eProcessDataProvider.setVWSessionLocale(null);
            return publicQueues;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Fetches the step element by queue and work object number, then records its parameter name
     * mappings before the locale is cleared, so setParameterValues can later resolve localized
     * names for this element.
     */
    public Object getStepElementTranslated(String queueName,
            String workObjectNumber, boolean refresh)  throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object stepElement = eProcessDataProvider.getStepElement(queueName, workObjectNumber, refresh);
            // If this throws, for example when there is no step element state, the fetched element
            // is not returned: the catch clears the locale and rethrows.
            mapTransalatedParameterNames();
            eProcessDataProvider.setVWSessionLocale(null);
            return stepElement;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Creates a workflow and, like the step element fetches, records the new step element's
     * parameter name mappings while the locale is still set.
     */
    public Object doCreateWorkflowTranslated(
            String eProcessName,
            String subject,
            String priority) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object stepElement = eProcessDataProvider.doCreateWorkflow(eProcessName, subject, priority);
            mapTransalatedParameterNames();
            eProcessDataProvider.setVWSessionLocale(null);
            return stepElement;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Makes the same provider call as setStepElementGeneralInfoTranslated, with the same locale
     * bracketing.
     */
    public void setTranslatedStepElementGeneralInfo(int stepElementFetchLevel) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            eProcessDataProvider.setStepElementGeneralInfo(stepElementFetchLevel);
            eProcessDataProvider.setVWSessionLocale(null);
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
        return;
    }

    /**
     * Makes the same provider call as setStepElementParametersTranslated, with the same locale
     * bracketing.
     */
    public void setTranslatedStepElementParameters(String paramValuesNodeName) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            eProcessDataProvider.setStepElementParameters(paramValuesNodeName);
            eProcessDataProvider.setVWSessionLocale(null);
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
        return;
    }

    /**
     * Passes the caller's DOM document and flag to setStepElementAttachments;
     * setStepElementAttachmentsTranslated uses the overload that takes no document.
     */
    public void setTranslatedStepElementAttachments(Document doc, boolean includeChildElements) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            eProcessDataProvider.setStepElementAttachments(doc, includeChildElements);
            eProcessDataProvider.setVWSessionLocale(null);
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
        return;
    }

    /**
     * Fetches the step element with only the lock flag, then records its parameter name mappings
     * as the other step element fetches do.
     */
    public Object getStepElementTranslated(boolean lockStepElement)  throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object stepElement = eProcessDataProvider.getStepElement(lockStepElement);
            mapTransalatedParameterNames();
            eProcessDataProvider.setVWSessionLocale(null);
            return stepElement;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Reads the subject from the VWStepElement held in the provider's current step element state
     * while the locale is set.
     */
    public String getLocalzedSubjectValue() throws Exception {
        try{
            WcmStepElementState stepElementState = eProcessDataProvider.getStepElementState();

            // With no state there is nothing to read; this return happens before the locale is
            // set, so this path needs no reset.
            if (stepElementState == null) {
                return "";
            }

            eProcessDataProvider.setVWSessionLocale(locale);
            // A state whose getVWStepElement() returns null throws NullPointerException here,
            // which the catch handles by clearing the locale and rethrowing.
            String localizedSubjectValue = stepElementState.getVWStepElement().getSubject();
            eProcessDataProvider.setVWSessionLocale(null);
            return localizedSubjectValue;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Milestones for a work object in a queue; the six arguments are forwarded to getMilestones in
     * the same order.
     */
    public Object getMilestonesTranslated(
            String queueName,
            String workObjectNumber,
            int type,
            boolean fetchExposedFieldValues,
            boolean currentStepOnly,
            boolean realtime
            ) throws Exception  {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object milestones = eProcessDataProvider.getMilestones(queueName,workObjectNumber,type,fetchExposedFieldValues,currentStepOnly,realtime);
            eProcessDataProvider.setVWSessionLocale(null);
            return milestones;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Milestones addressed by workspace type, process id and workflow number rather than by queue
     * name.
     */
    public Object getMilestonesTranslated(
            int workspaceTypeId,
            int processId,
            String workFlowNumber,
            int type,
            boolean fetchExposedFieldValues,
            boolean currentStepOnly)  throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object milestones = eProcessDataProvider.getMilestones(workspaceTypeId,processId,workFlowNumber,type,fetchExposedFieldValues,currentStepOnly);
            eProcessDataProvider.setVWSessionLocale(null);
            return milestones;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Milestones read from a roster; the argument order matches getMilestonesFromRoster.
     */
    public Object getMilestonesTranslatedFromRoster(
            String rosterName,
            String workFlowNumber,
            int milestoneType,
            boolean currentMilestoneOnly,
            boolean getExposedFields,
            boolean refresh) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object milestones = eProcessDataProvider.getMilestonesFromRoster(rosterName,workFlowNumber,milestoneType,currentMilestoneOnly,getExposedFields,refresh);
            eProcessDataProvider.setVWSessionLocale(null);
            return milestones;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Returns the map name of one step element, read while the locale is set.
     */
    public String getStepElementMapNameTranslated(String queueName,
            String workObjectNumber) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            String stepElementMapName = eProcessDataProvider.getStepElementMapName(queueName, workObjectNumber);
            eProcessDataProvider.setVWSessionLocale(null);
            return stepElementMapName;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Step element fetch that also forwards isFlowAdmin; parameter name mappings are recorded as
     * in the other step element fetches.
     */
    public Object getStepElementTranslated(String queueNameOrWorkFlowProfileName,
            String workObjectNumber, boolean refresh, boolean isFlowAdmin) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object stepElement = eProcessDataProvider.getStepElement(queueNameOrWorkFlowProfileName, workObjectNumber, refresh, isFlowAdmin);
            mapTransalatedParameterNames();
            eProcessDataProvider.setVWSessionLocale(null);
            return stepElement;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Fetches a roster element; unlike the step element fetches it records no parameter name
     * mappings.
     */
    public Object getRosterElementTranslated(String queueNameOrWorkFlowProfileName,
            String rosterId, boolean refresh, boolean isFlowAdmin) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object rosterElement = eProcessDataProvider.getRosterElement(queueNameOrWorkFlowProfileName, rosterId, refresh, isFlowAdmin);
            eProcessDataProvider.setVWSessionLocale(null);
            return rosterElement;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Returns the map names for a work object as the provider lists them under the locale.
     */
    public String[] fetchMapNamesTranslated(
            String queueName,
            String workObjectNumber,
            boolean refresh) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            String [] mapNames = eProcessDataProvider.fetchMapNames(queueName, workObjectNumber, refresh);
            eProcessDataProvider.setVWSessionLocale(null);
            return mapNames;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Returns the step history for one map of a work object, read while the locale is set.
     */
    public Object getStepHistoryTranslated(String queueName, String workObjectNumber, String mapName,
            boolean refresh) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Object stepHistory = eProcessDataProvider.getStepHistory(queueName, workObjectNumber, mapName, refresh);
            eProcessDataProvider.setVWSessionLocale(null);
            return stepHistory;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Writes parameter values under the authored parameter name. Example: with locale de_DE and
     * "Kommentar", the key "de_DE.Kommentar" is looked up; if a prior step element fetch stored
     * "Comment" there, "Comment" goes to the provider, otherwise "Kommentar" is passed unchanged.
     */
    public boolean setParameterValues(
            Document itemData,
            String localizedParamName,
            String[] paramValues)
            throws Exception  {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            WcmStepElementState stepElementState = eProcessDataProvider.getStepElementState();
            // If the provider has no step element state, getValue is called on null and throws
            // NullPointerException, which the catch turns into a locale reset and rethrow.
            String dbParamName = (String) stepElementState.getValue(locale.toString() + "." +localizedParamName);
            if (dbParamName == null  ) dbParamName = localizedParamName;
            boolean result = eProcessDataProvider.setParameterValues(itemData, dbParamName, paramValues);
            eProcessDataProvider.setVWSessionLocale(null);
            return result;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Passes the chosen response through unchanged; unlike setParameterValues, no name translation
     * is applied.
     */
    public boolean setSelectedResponseTranslated(
            Document itemData,
            String response)
            throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            boolean result = eProcessDataProvider.setSelectedResponse(itemData, response);
            eProcessDataProvider.setVWSessionLocale(null);
            return result;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Returns the queue's localized name, asking the provider only once per locale and queue name
     * across all instances.
     */
    public String getQueueLocalizeddName(String queueName) throws Exception {
        try{
            // Example: locale fr_FR and queue "Inbox" give the key "fr_FR.Inbox"; an instance with
            // locale de_DE uses "de_DE.Inbox" and so gets its own entry.
            String key = locale.toString()+"."+queueName;
            // A cache hit returns before the locale is set, so it needs no reset and makes no
            // provider call.
            if (localizedQueueNames.containsKey(key))
                return (String) localizedQueueNames.get(key);

            eProcessDataProvider.setVWSessionLocale(locale);
            String localizedName = eProcessDataProvider.getQueueLocalizedName(queueName);
            // Stored before the reset; a null name cannot be stored, because Hashtable.put throws
            // NullPointerException, so nothing is cached and the catch rethrows after clearing the
            // locale.
            localizedQueueNames.put(key, localizedName);
            eProcessDataProvider.setVWSessionLocale(null);
            return localizedName;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * Attachment variant without a document, forwarding only includeChildren.
     */
    public void setStepElementAttachmentsTranslated(boolean includeChildren) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            eProcessDataProvider.setStepElementAttachments(includeChildren);
            eProcessDataProvider.setVWSessionLocale(null);
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
        return;
    }

    /**
     * Forwards the fetch level to setStepElementGeneralInfo while the locale is set.
     */
    public void setStepElementGeneralInfoTranslated(int stepElementFetchLevel) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            eProcessDataProvider.setStepElementGeneralInfo(stepElementFetchLevel);
            eProcessDataProvider.setVWSessionLocale(null);
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
        return;
    }

    /**
     * Forwards the node name to setStepElementParameters while the locale is set.
     */
    public void setStepElementParametersTranslated(String paramValuesNodeName) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            eProcessDataProvider.setStepElementParameters(paramValuesNodeName);
            eProcessDataProvider.setVWSessionLocale(null);
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
        return;
    }

    /**
     * Mirror of getQueueLocalizeddName backed by authoredQueueNames: same key form, and the same
     * cache-hit path that skips both the provider and the locale.
     */
    public String getQueueAuthoredName(String queueName) throws Exception {
        try{
            String key = locale.toString()+"."+queueName;
            if (authoredQueueNames.containsKey(key))
                return (String) authoredQueueNames.get(key);

            eProcessDataProvider.setVWSessionLocale(locale);
            String authoredName = eProcessDataProvider.getQueueAuthoredName(queueName);
            authoredQueueNames.put(key, authoredName);
            eProcessDataProvider.setVWSessionLocale(null);
            return authoredName;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * The work is done by the passed eProcessUtil; this method only brackets that call with the
     * provider's locale set and then cleared.
     */
    public Document getDocumentFormTemplateAttachmentsXML( WcmEProcessUtil eProcessUtil, String attachmentName) throws Exception {
        try{
            eProcessDataProvider.setVWSessionLocale(locale);
            Document doc= eProcessUtil.getDocumentFormTemplateAttachmentsXML(attachmentName);
            eProcessDataProvider.setVWSessionLocale(null);
            return doc;
        }catch(Exception e){
            eProcessDataProvider.setVWSessionLocale(null);
            throw e;
        }
    }

    /**
     * For each parameter of the current step element, stores the authored name under the locale,
     * then ".", then the name returned by getName(). For example, "de_DE.Comment" maps to the
     * authored name of the parameter read as "Comment" under that locale. It must run while the
     * session locale is still set. It throws
     * NullPointerException when there is no step element state, and the caller's catch then resets
     * the locale.
     */
    private void mapTransalatedParameterNames() throws Exception {

        WcmStepElementState stepElementState = eProcessDataProvider.getStepElementState();

        VWParameter serviceParams[] = stepElementState.getVWStepElement().getParameters(31, 2);

        // A null array records nothing, so setParameterValues then falls back to the names it is
        // given.
        if (serviceParams != null ) {
            // remember each parameter's authored name under its locale-qualified localized name
            for (int i=0; i < serviceParams.length; i++ ) {
                VWParameter serviceParam = serviceParams[i];
                stepElementState.setValue(locale.toString() + "."+serviceParam.getName(), serviceParam.getAuthoredName());
            }
        }
        return;
    }

}
