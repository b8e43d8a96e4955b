package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.EventAction;
import com.fentanix.wcm.api.EventActions;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.client.publish.PublishTemplateContentConverter;
import com.fentanix.wcm.apps.client.util.api.VerboseClassDescription;
import com.fentanix.wcm.apps.client.util.api.VerboseFolder;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.apps.client.util.api.VerbosePublishTemplate;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.event.EventListenerList;

import org.xml.sax.SAXException;

/**
 * This class provides a place to record things which will be placed in the publish template
 */
class PublishAuthData
{
	/**
	 * Maintain a listener list
	 * All PublishAuthDataListener(s) will listen for any changes to any of the data
	 * fields
	 */
	private EventListenerList listenerList;
	
	/**
	 * Maintain a session attribute because we often have to convert Ids to objects
	 */
	private Session session;
	
	/**
	 * Maintain the site preferences
	 */
	private WcmSitePrefs sitePreferences;

	/**
	 * The publish template being managed
	 */
	private VerbosePublishTemplate vpubTempl;
	
	/**
	 * The content converter which reads and writes the custom XML to the template
	 */
	private PublishTemplateContentConverter contentConverter;
	
	/**
	 * The object store being used
	 */
	private VerboseLibrary vlibrary;

	/**
	 * The location folder
	 */
	private VerboseFolder vlocationFolder;
	
	/**
	 * The class description which is used for applying properties to the
	 * published content then publishing the content
	 */
	private VerboseClassDescription vapplyPropsClassDesc;
	
	/**
	 * The description field
	 */
	private String description;
	
	/**
	 * The title field
	 */
	private String title;
	
	/**
	 * The event action to execute upon the publish
	 */
	private EventAction pubEventAction;
	
	/**
	 * The event action to execute upon the republish
	 */
	private EventAction repubEventAction;

	/**
	 * The public event actions list
	*/
	private List eventActions;

	/**
	 * The name to Integer index public event action mappings. The event action
	 * name is the map key and the Integer value is the location in the eventActions
	 * list.
	 */
	private HashMap eventActionsMapByName;

	/**
	 * The id to Integer index public event action mappings. The event action
	 * id is the map key and the Integer value is the location in the eventActions
	 * list.
	 */
	private HashMap eventActionsMapById;
	
	
	/**
	 * Indicates if the underlying template has been modified and
	 * not been updated or saved
	 */
	private boolean modified;

	/**
	 * Constructs data based on the contents of a publish template
	 * @param sess Current session
	 * @param sitePrefs - Current site preferences or null
	 * @param vpubTempl The publish template
	 * @param maintainTemplate If true we will maintain the template
	 * contents within a vpubTemp object
	 * @throws BaseException
	 * @throws SAXException
	 * @throws Exception
	 * @see #getPublishTemplate()
	 */
	public PublishAuthData( Session sess
						  , WcmSitePrefs sitePrefs
						  , VerbosePublishTemplate vpubTempl
						  , boolean maintainTemplate
						  ) throws BaseException
						         , SAXException
						         , Exception
	{
		// Save basic data
		commonInit(sess, sitePrefs);
		
		// Load the objects we need to have if they exist
		String libId = vpubTempl.getPublishTemplate().getObjectStoreId();
		// The library is always taken from the template's own object store id, so vlibrary matches
		// the template's store after construction.
		ObjectStore lib = ObjectFactory.getObjectStore(libId, sess);
		vlibrary = new VerboseLibrary(lib);
		description = vpubTempl.getDescription();
		// Obtain the title
		if (sitePreferences != null)
		{
			// The site preference for this store names the property holding the title; without a
			// preference or a value, title stays null and the name is used below.
			String docNamePropName =
				sitePreferences.getObjectStorePrefs(lib.getName())
							   .getDocumentNameProperty();
			if (docNamePropName != null)
			{
				title = vpubTempl.getPublishTemplate()
				                 .getPropertyStringValue(docNamePropName);
			}
		}
		// if title is null not using title
		if (title == null)
		{
			title = vpubTempl.getName();	
		}
		// Access the content data
		InputStream stream = vpubTempl.getPublishTemplate().getContent();
		contentConverter = new PublishTemplateContentConverter(stream);
		// Instantiate the output folder (object type 2 is a folder)
		String folderId = contentConverter.getOutputFolderId();
		// An id takes precedence over a name. A failed id lookup is not caught and aborts
		// construction, while a name that no longer resolves just leaves the location folder
		// unset.
		if (folderId != null)
		{
			Folder fold =
				(Folder)vlibrary.getLibrary().getObject(BaseObject.TYPE_FOLDER, folderId);
			vlocationFolder = new VerboseFolder(fold);
		}
		else
		{
			String folderName = contentConverter.getOutputFolderName();
			if (folderName != null)
			{
				try
				{
					Folder fold =
						(Folder)vlibrary.getLibrary().getObject(BaseObject.TYPE_FOLDER, folderName);
					vlocationFolder = new VerboseFolder(fold);
				}
				catch (BadReferenceException ex)
				{
					vlocationFolder = null;	
				}
			}
		}
		// Instantiate the apply properties class description
		PublishTemplateContentConverter.NameOrId classNameOrId = 
			contentConverter.getApplyPropertiesClassKey(null);
		// isNameOrId true means the key is a name and false means an id. The event-action lookups
		// below keep the same convention, written with the test inverted.
		if (classNameOrId != null && classNameOrId.key != null)
		{
			if (classNameOrId.isNameOrId)
			{
				vapplyPropsClassDesc =
					vlibrary.getDocumentClassDescriptionFromName(classNameOrId.key);	
			}
			else
			{
				vapplyPropsClassDesc =
					vlibrary.getDocumentClassDescriptionFromId(classNameOrId.key);	
			}
		}
		// The first event-action lookup loads and indexes every event action of vlibrary, so
		// vlibrary must already be set here.
		classNameOrId =
			contentConverter.getPubEventActionClassKey(null);
		if (classNameOrId != null && classNameOrId.key != null)
		{
			if (!classNameOrId.isNameOrId)
			{
				pubEventAction =
					getEventActionFromId(classNameOrId.key);	
			}
			else
			{
				pubEventAction =
					getEventActionFromName(classNameOrId.key);	
			}
			if (eventActions == null)
			{
				throw new Exception("Unable to load event actions.");
			}
		}
		classNameOrId =
			contentConverter.getRepubEventActionClassKey(null);
		if (classNameOrId != null && classNameOrId.key != null)
		{
			if (!classNameOrId.isNameOrId)
			{
				repubEventAction =
					getEventActionFromId(classNameOrId.key);	
			}
			else
			{
				repubEventAction =
					getEventActionFromName(classNameOrId.key);	
			}
			if (eventActions == null)
			{
				throw new Exception("Unable to load event actions.");
			}
		}
		// Maintain the template if told to
		if (maintainTemplate)
		{
			// Without maintainTemplate, getPublishTemplate returns null even though the fields
			// above were loaded from the template.
			this.vpubTempl = vpubTempl;
		}

	}
	
	/**
	 * Constructs data with no publish template to work with
	 * @param sess Session
	 * @param sitePrefs Site preferences
	 */
	public PublishAuthData(Session sess, WcmSitePrefs sitePrefs)
	{
		commonInit(sess, sitePrefs);
		// No library is set here, so vlibrary stays null until setLibrary, or setLocationFolder
		// with an explicit library, supplies one.
		contentConverter = new PublishTemplateContentConverter();
	}
	
	/*
	 * Hide default constructors
	 */
	private PublishAuthData()
	{	
	}
	
	/*
	 * Support common initialization for constructors
	 */
	private void commonInit(Session sess, WcmSitePrefs sitePrefs)
	{
		session = sess;
		sitePreferences = sitePrefs;
		listenerList = new EventListenerList();
	}
	
	/**
	 * @param listener The PublishAuthDataListener to add to this class
	 */
	public void addPublishAuthDataListener(PublishAuthDataListener listener)
	{
		listenerList.add(PublishAuthDataListener.class, listener);
	}

	/**
	 * @param listener The PublishAuthDataListener to remove from this class
	 */
	public void removePublishAuthDataListener(PublishAuthDataListener listener)
	{
		listenerList.remove(PublishAuthDataListener.class, listener);
	}

	/**
	 * @return Returns the contentConverter.
	 */
	public PublishTemplateContentConverter getContentConverter()
	{
		return contentConverter;
	}

	/**
	* Return the event actions of the current library, loading them on demand
	* @return The event actions list
	*/
	public List getEventActions()
	{
		// If loading fails, eventActions stays null, this returns null, and the next call tries to
		// load again.
		if (eventActions == null)
		{
			loadEventActions();
		}
		return eventActions;
	}

	/**
	 * Return an event action from a name
	 * @param eventActionName Name of the event action
	 * @return The event action or null if not found
	 */
	public EventAction getEventActionFromName(String eventActionName)
	{
		if (eventActions == null)
		{
			loadEventActions();
		}
		// The maps stay null when the library reported no event actions, so they are checked
		// separately from the list.
		if (eventActionsMapByName != null && eventActionsMapByName.size() > 0)
		{
			Object index = eventActionsMapByName.get(eventActionName);
			if (index != null)
			{
				// The stored Integer is a position in eventActions. It stays valid because the
				// list and both maps are built together and nulled together in doNewLibrary.
				return (EventAction)eventActions.get(((Integer)index).intValue());
			}
		}
		return null;
	}

	/**
	 * Return an event action from an id
	 * @param eventActionId Id of the event action
	 * @return The event action or null if not found
	 */
	public EventAction getEventActionFromId(String eventActionId)
	{
		if (eventActions == null)
		{
			loadEventActions();
		}
		if (eventActionsMapById != null && eventActionsMapById.size() > 0)
		{
			Object index = eventActionsMapById.get(eventActionId);
			if (index != null)
			{
				return (EventAction)eventActions.get(((Integer)index).intValue());
			}
		}
		return null;
	}

	/**
	* Load the event actions list.  The mapping structure is also built here
	* @return The event actions list
	*/
	private List loadEventActions()
	{
		if (eventActions == null)
		{
			try
			{
				EventActions wcmEventActions =
					vlibrary.getLibrary().getEventActions();
				if (wcmEventActions != null)
				{
					// Fill in the event actions list
					ArrayList evtActionList =
						new ArrayList(wcmEventActions.size());
					EventAction evtAction = null;
					HashMap evtActionsMapByName =
						new HashMap(wcmEventActions.size() + 1, (float) 1.0);
					HashMap evtActionsMapById =
						new HashMap(wcmEventActions.size() + 1, (float) 1.0);
					for (int i = 0; i < wcmEventActions.size(); i++)
					{
						evtAction = (EventAction) wcmEventActions.get(i);
						evtActionList.add(evtAction);
						// A duplicate name overwrites the earlier entry, so a lookup by name
						// returns the last action with that name.
						evtActionsMapByName.put(
							evtAction.getName(),
							new Integer(i));
						evtActionsMapById.put(
							evtAction.getId(),
							new Integer(i));
					}
					// Set the event actions resources
					eventActions = evtActionList;
					this.eventActionsMapByName = evtActionsMapByName;
					this.eventActionsMapById = evtActionsMapById;
				}
				// An empty list marks the actions as loaded when the library returned none, so
				// later calls do not reload. The maps stay null in that case.
				if (eventActions == null)
				{
					eventActions = new ArrayList();
				}
			}
			catch (Exception ex)
			{
				// On failure eventActions remains null, so lookups return null and the load is
				// retried on the next call.
				System.out.println("Error " + ex.getMessage() + " event actions.");
			}
		}
		return eventActions;
	}

	/**
	 * Indicate that the template has been modified
	 */
	public void setModified()
	{
		// The event fires only on the change from unmodified to modified, so repeated edits notify
		// listeners once until clearModified.
		if (!modified)
		{	
			modified = true;
			// Data has changed
			fireEvent(PublishAuthDataEvent.MODIFIED);
		}
	}

	/**
	 * Indicate that the template has not been modified or has
	 * been saved
	 */
	public void clearModified()
	{
		// This fires every time, even when the flag is already clear, with type 0, meaning no
		// change bits are set.
		modified = false;
		// Data listeners need to check the validity of the fields
		// and wipe modification indicators if present
		fireEvent(PublishAuthDataEvent.EVENT_CLEARMODIFIED);
	}

	/**
	 * Determine if the publish template has been modified
	 * @return True if it has been modified
	 */
	public boolean isModified()
	{	
		return modified;
	}

	/**
	 * Change the library on which this auth data is dependant
	 * @param vlib The verbose library upon which to depend
	 */
	public void setLibrary(VerboseLibrary vlib)
	{
		// Support internal library changing
		doNewLibrary(vlib);
		// We have a new library not accessible from the old
		modified = true;
		// EVENT_LIBRARY sets every change bit because doNewLibrary has cleared the template,
		// folder, class description and event actions.
		fireEvent(PublishAuthDataEvent.EVENT_LIBRARY);	
	}

	/**
	 * @return The current verbose library upon which this auth data depends
	 */
	public VerboseLibrary getLibrary()
	{
		return vlibrary;
	}

	/*
	 * Internal support for the library setting action.  This will reset all
	 * state data possessed by this object having to do with the object store
	 * @param vlib The new library
	 */
	private void doNewLibrary(VerboseLibrary vlib)
	{
		// Everything tied to the old store is dropped here, so fields for the new library must be
		// assigned after this call, not before it.
		vlibrary = vlib;
		vpubTempl = null;
		vapplyPropsClassDesc = null;
		vlocationFolder = null;
		pubEventAction = null;
		repubEventAction = null;
		// Just null the event actions we will re-load upon demand
		eventActions = null;
		eventActionsMapByName = null;
		eventActionsMapById = null;
	}

	/**
	 * Set the publish template
	 * @param vpubTempl The template to set
	 */
	public void setPublishTemplate(VerbosePublishTemplate vpubTempl)
	{
		setPublishTemplate(vpubTempl, true);
	}

	/**
	 * Set the template, but conditionally mark the auth data for
	 * modification as determined by the 'modify' parameter.
	 * @param vpubTempl The template to set
	 * @param modify If true we actually modify the authoring data instance
	 * signifying to any listeners that modification is necessary
	 */
	public void setPublishTemplate(VerbosePublishTemplate vpubTempl, boolean modify)
	{
		this.vpubTempl = vpubTempl;
		description = vpubTempl.getDescription();
		// This is reset so a title from the previous template is not kept when the new template
		// lacks the property.
		title = null;
		if (sitePreferences != null)
		{
			// Failures here, including having no library yet, are printed and the template name is
			// used as the title.
			try
			{
				String docNamePropName =
					sitePreferences.getObjectStorePrefs(vlibrary.getLibrary().getName())
								   .getDocumentNameProperty();
				if (docNamePropName != null)
				{
					title = vpubTempl.getPublishTemplate()
									 .getPropertyStringValue(docNamePropName);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// if title is null use name
		if (title == null)
		{
			title = vpubTempl.getName();	
		}
		// EVENT_TEMPLATE fires whatever modify is; modify only decides the flag.
		modified = modify;
		fireEvent(PublishAuthDataEvent.EVENT_TEMPLATE);
	}

	/**
	 * Get the publish template
	 * @return Returns the publish Template if one is set
	 * @see #setPublishTemplate(VerbosePublishTemplate)
	 */
	public VerbosePublishTemplate getPublishTemplate()
	{
		return vpubTempl;
	}

	/**
	* Set the location folder
	* @param vfold Folder
	* @param vlib The library into which this user must go to retrieve
	* the folder.  Note that if this value is null we will determine
	* which library into which the user must go to retrieve the folder.
	* This value is passed in directly when we know the library will
	* change and hence we are doing the library change deliberately.
	*/
	public void setLocationFolder(VerboseFolder vfold, VerboseLibrary vlib)
		throws BaseException, Exception
	{
		// Check if this necessitates changing the library
		if (vlib == null)
		{
			// When vlib is null, a current library is required. Store ids are compared ignoring
			// case.
			String folderLibId = vfold.getFolder().getObjectStoreId();
			if (folderLibId.compareToIgnoreCase(vlibrary.getLibrary().getId()) != 0)
			{
				// The folder is not in the same library as the template
				// Construct a library object
				ObjectStore lib =
					ObjectFactory.getObjectStore(vfold.getFolder().getObjectStoreId(), session);
				vlib = new VerboseLibrary(lib);
			}
		}	
		else // This library is deliberate
		{
		    // An explicit library with the same id as the current one counts as no change, so the
		    // current template and settings are kept.
		    if (vlibrary != null && vlib.getId().compareToIgnoreCase(vlibrary.getId()) == 0)
		    {
		    	// No libary change!
		    	vlib = null;
		    }		    
		}
		// The library is (should be) different
		if (vlib != null)
		{
			// This must run before the folder is assigned, because doNewLibrary nulls
			// vlocationFolder.
			doNewLibrary(vlib);	
		}
		vlocationFolder = vfold;
		modified = true;

		// A library change reports only EVENT_LIBRARY (31), which already contains the
		// LOCATIONFOLDER bit.
		if (vlib != null)
		{
			fireEvent(PublishAuthDataEvent.EVENT_LIBRARY);
		}
		else
		{
			fireEvent(PublishAuthDataEvent.EVENT_LOCATIONFOLDER);
		}
	}

	/**
	 * @return Returns the location folder
	 */
	public VerboseFolder getLocationFolder()
	{
		return vlocationFolder;	
	}

	/**
	 * Assign the class description used in applying properties
	 * @param vclassDesc Class description
	 */
	public void setApplyPropsClassDesc(VerboseClassDescription vclassDesc)
	{
		vapplyPropsClassDesc = vclassDesc;
		modified = true;
		fireEvent(PublishAuthDataEvent.EVENT_APPLYPROPSCLASSDESC);
	}
	
	/**
	 * Get the class description used to apply properties
	 * @return The class description
	 */
	public VerboseClassDescription getApplyPropsClassDesc()
	{
		return vapplyPropsClassDesc;
	}
	
	/**
	 * Set the publish event action
	 * @param eventAction The event action
	 */
	public void setPublishEventAction(EventAction eventAction)
	{
		pubEventAction = eventAction;
		modified = true;
		fireEvent(PublishAuthDataEvent.EVENT_APPLYPROPSCLASSDESC);
	}
	
	/**
	 * Returns the publish event action or null if none set
	 * @return The publish event action
	 */
	public EventAction getPublishEventAction()
	{
		return pubEventAction;
	}

	/**
	 * Set the republish event action
	 * @param eventAction The event action
	 */
	public void setRepublishEventAction(EventAction eventAction)
	{
		repubEventAction = eventAction;
		modified = true;
		fireEvent(PublishAuthDataEvent.EVENT_APPLYPROPSCLASSDESC);
	}
	
	/**
	 * Returns the republish event action or null if none set
	 * @return The republish event action
	 */
	public EventAction getRepublishEventAction()
	{
		return repubEventAction;
	}

	/**
	 * Set the description of the publish template
	 * @param description Description
	 */
	public void setDescription(String description)
	{
		this.description = description;
		modified = true;
		fireEvent(PublishAuthDataEvent.EVENT_MODIFIED);
	}
	
	/**
	 * Get the description of the publish template
	 * @return Description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Get the title of the template
	 * @return The title or name of the template if title not used
	 */
	public String getTitle()
	{
		return title;	
	}
	
	/*
	 * Generate an event and fire it
	 */
	private void fireEvent(int changeType)
	{
		if (listenerList.getListenerCount() == 0) return;
		// Get the listeners and dispatch the event to each one
		PublishAuthDataEvent e = null;
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList keeps class and listener pairs in one flat array. Walking back by 2
		// notifies the most recently added listener first, and one event instance is shared by all
		// listeners.
		for (int i = listeners.length-2; i>=0; i-=2)
		{
			if (listeners[i]==PublishAuthDataListener.class)
			{
				if (e == null)
				{
					e = new PublishAuthDataEvent(this, changeType);
				}
				((PublishAuthDataListener)listeners[i+1]).dataChanged(e);
			}
		}
	}
}
