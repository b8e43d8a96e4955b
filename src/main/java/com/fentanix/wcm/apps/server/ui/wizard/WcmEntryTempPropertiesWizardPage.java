/*
 * Shows the properties of an entry template inside a wizard, with behaviour split on nType: type 1
 * writes target object properties into the OutputXML window property, and type 2 loads an existing
 * object's properties under a key built from the object store name and selected id. Each panel
 * step brackets its base call with restorePropObject and savePropObject, which move the working
 * document between the OutputXMLentryTemplate window property and the key the base page reads,
 * then clear plain OutputXML. initialize sets up the data provider and shared authoring state,
 * which every later method uses.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmEntryTempPropertiesWizardPage extends WcmPropertiesWizardPage
{
	/**
	 * Kept because the branches here compare it with 1 and 2, and getDocClassXML also with 4 and
	 * 8.
	 */
	protected int nType;
	protected WcmAuthoringDataProvider adp = null;
	protected WcmAuthoringState aState = null;


	public WcmEntryTempPropertiesWizardPage(int nType) throws Exception
	{
		super(nType);
		this.nType = nType;
	}

	public void initialize() throws Exception
	{
		this.locale = this.getController().getClientLocale();

        WcmAuthoringState.setKey("_authorPageState", this);
        WcmNavigationState.setKey("_navigationPageState", this);
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        aState = WcmAuthoringState.getInstance(adp);
        super.initialize();
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//see util methods in restorePropObject and savePropObject.
		restorePropObject();
		// className is set before the type 1 block because setClassDescription uses it there.
		className = WcmEntryTemplate.CLASS_NAME.toString(this.locale);

		//set up the target object properties of the entry template in wizard mode
		if (nType == 1){
			if (aState.objectStoreName != null && aState.objectStoreName.length() > 0)
			{
				// The state's class is the entry template class, while the template's own class id
				// is recorded below as TargetObjectClassId.
				aState.classID = getEntryTemplateClassId();

				WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
				if(entryTemplate!=null)
				{
					Document docProperties = (Document)adp.getWindowProperty("OutputXML");
					// docProperties may be null here; the null check further down then adds a
					// class description and object store id to the returned wrapper.
					WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
					String entryType = entryTemplate.getTypeName();
					if(entryType.equals("document")){
						xmlProperties.getDocument();
					}
					else if(entryType.equals("folder")){
					    xmlProperties.getFolder();
					}
					else if(entryType.equals("customobject")){
					    xmlProperties.getCustomObject();
					}

					String val = entryTemplate.getTypeName();
					// Each of these three calls adds one target property taken from the template,
					// with its type code passed as the fourth argument.
					xmlProperties.createPropertyElement(null, val, "TargetObjectType", "8", false);
					val = entryTemplate.getClassDescId();
					xmlProperties.createPropertyElement(null, val, "TargetObjectClassId", "5", false);
					val = entryTemplate.getObjectStoreName();
					xmlProperties.createPropertyElement(null, val, "TargetObjectStoreName", "8", false);

					if (docProperties==null)
					{
			            xmlProperties.setClassDescription(xmlProperties.getDocument(), aState.classID, className, "1", "1");
			            xmlProperties.setObjectStoreId(aState.objectStoreName);
					}

					// The wrapper's document replaces whatever OutputXML held before.
					adp.setWindowProperty("OutputXML", xmlProperties.getThis(),false);
				}
			}
		}
		else if (nType == 2)
		{
            super.onStartPage(request, response);
        }

		// Both parameters are set for every type, after the branches.
		getPropertiesInfoPage().setXSLParameter("showPromote",false);
		//disabled permitted classes link from class menu
        getPropertiesInfoPage().setXSLParameter("showSelectClassLink", "0");

	}

    /**
     * Returns a Document with the entry template classes of the selected object store.
     * @throws Exception
     */
    protected Document getDocClassXML() throws Exception
    {
        // The same class id array serves all four handled types; any other nType returns null.
        String[] saCEObjType = new String[] {"{0D6EE258-EC6A-4366-9DB5-257584686044}"};
        switch (nType)
        {
           case 1:
               return adp.getObjectStoreClasses(aState.objectStoreName, saCEObjType,  false);

           case 2:
               return adp.getObjectStoreClasses(aState.objectStoreName, saCEObjType,  false);

           case 4:
               return adp.getObjectStoreClasses(aState.objectStoreName, saCEObjType,  false);

           case 8:
               return adp.getObjectStoreClasses(aState.objectStoreName, saCEObjType,  false);
        }

        return null;
    }



	public void panelInit() throws Exception
	{
		restorePropObject();
		if (nType == 2)
		{
			// Keys are prefixed with the parent's name, so each parent wizard keeps its own object
			// store and object id.
			String sObjectStoreName = (String)adp.getWindowProperty(getParent().getName() + "objectStoreName");
			String sObjectId = (String)adp.getWindowProperty(getParent().getName() + "objectId");

			// Both values must be present; if either is missing the state is left unchanged and no
			// properties are loaded.
			if (sObjectId!=null&&sObjectStoreName!=null)
			{
				aState.objectStoreName = sObjectStoreName;
				aState.selectedID = sObjectId;
				aState.objectType = BaseObject.TYPE_DOCUMENT;
				aState.classID = getEntryTemplateClassId();
				adp.getClassProperties(aState.objectStoreName, aState.classID,  false);
				// ShowProps is set to TRUE here and reset to FALSE by cancel, save and finish.
				adp.setClassProperty("ShowProps",Boolean.TRUE);
				Document docProperties = adp.getProperties(aState.objectStoreName, aState.selectedID, aState.objectType, null, false);
				// This is the per-object key that restorePropObject and savePropObject use for
				// type 2.
				adp.setWindowProperty("OutputXML" + aState.objectStoreName + aState.selectedID, docProperties,false);
			}

		}
		// savePropObject runs before super.panelInit, so the base page starts with plain OutputXML
		// cleared.
		savePropObject();
		super.panelInit();
	}

	protected String getEntryTemplateClassId()
	{
		return "{0D6EE258-EC6A-4366-9DB5-257584686044}";
	}

	public boolean panelValidate() throws Exception
	{
		restorePropObject();
		// Base validation runs between restore and save, so it reads the working document and its
		// changes are held again afterwards.
		boolean status = super.panelValidate();
		savePropObject();
		return status;
	}

	public void panelCancel( HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
		restorePropObject();
		super.panelCancel(request,response);
        adp.setClassProperty("ShowProps",Boolean.FALSE);
        savePropObject();
    }

	public void panelSave( HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
		restorePropObject();
		super.panelSave(request,response);
        adp.setClassProperty("ShowProps",Boolean.FALSE);
        savePropObject();
    }

	public void panelFinish( HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
		restorePropObject();
		super.panelFinish(request,response);
        adp.setClassProperty("ShowProps",Boolean.FALSE);
        savePropObject();
    }

	public boolean isFinished() throws Exception
    {
		return super.isFinished();
    }

	protected void restorePropObject() throws Exception
	{
		// OutputXMLentryTemplate is the holding key written by savePropObject; when it is absent
		// nothing is restored and the current document stays.
		Document entryDesignerProperties = (Document)adp.getWindowProperty("OutputXML" + "entryTemplate");
		if(entryDesignerProperties != null)
		{
			// Type 2 restores under the per-object key, every other type under plain OutputXML.
			if(nType == 2)
				adp.setWindowProperty("OutputXML" + aState.objectStoreName + aState.selectedID, entryDesignerProperties,false);
			else
				adp.setWindowProperty("OutputXML", entryDesignerProperties,false);
		}

	}

	protected void savePropObject() throws Exception
	{
		Document entryDesignerProperties = null;
		if(nType == 2)
			entryDesignerProperties = (Document)adp.getWindowProperty("OutputXML" + aState.objectStoreName + aState.selectedID );
		else
			entryDesignerProperties = (Document)adp.getWindowProperty("OutputXML");

		// The holding key is overwritten even with null, so a missing working document clears it;
		// plain OutputXML is then cleared in every case.
		adp.setWindowProperty("OutputXMLentryTemplate", entryDesignerProperties,false);
		adp.setWindowProperty("OutputXML", null,false);

	}


}
