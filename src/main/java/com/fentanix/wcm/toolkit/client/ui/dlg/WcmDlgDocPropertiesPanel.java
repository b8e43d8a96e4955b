/*
 * Builds the Swing panel that shows a name row, an optional folder row, the chosen class and a
 * property grid for a wizard whose kind is held in m_wizardType. The constructor stores the class
 * item and lays out the rows. setFolder must then be called: it fetches the class description from
 * the folder's object store and fills the grid, and it does so again only when the object store
 * changes. For a class that is not fixed, the Browse button opens a class tree dialog built from
 * the store's class DOM. A picked class that passes validateClassDescription replaces the grid
 * contents.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.client.ui.WcmItemProperty;
import com.fentanix.wcm.toolkit.client.ui.WcmPropertiesGridPanel;
import com.fentanix.wcm.toolkit.client.ui.common.WcmNonEditableTextField;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmClassDescsDom;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ListIterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// WcmDlgDocPropertiesPanel Component
//
class WcmDlgDocPropertiesPanel extends JPanel implements ActionListener
{
	// Member variables
	//
	private JLabel 						m_docNameLabel = new JLabel();
	/**
	 * m_folderLabel and m_folderName are created only for wizard types 0 and 2, and
	 * m_classNameLabel only for a fixed class.
	 */
	private JLabel                    	m_folderLabel;
	private JLabel                    	m_folderName;
	private JLabel                    	m_classNameLabel;
	/**
	 * Used instead of m_classNameLabel when the class is not fixed; this path also gets a Browse
	 * button.
	 */
	private JTextField                	m_classNameField;
	private WcmPropertiesGridPanel    	m_propertiesPanel;
	
	/**
	 * Stays null until the first non-null setFolder call; getFolderNameProperty and, for wizard
	 * types 0 and 2, getDocumentNameProperty throw while it is null.
	 */
	private WcmDlgItemImpl            	m_folder;
	private String                    	m_docName;
	/**
	 * After setFolder this holds the class fetched by the class item's id, whether or not the
	 * class is fixed; loadProperties relies on that.
	 */
	private ClassDescription          	m_fixedClassObj;
	private ClassDescriptions         	m_docClassDescs;
	private ClassDescription[]        	m_docClassObjs;
	/**
	 * Current selection for a class that is not fixed; it is replaced by initClassAndProperties
	 * and by a confirmed Browse pick.
	 */
	private ClassDescription          	m_selClassDesc;
	private String                    	m_selDocClassName;
	private int                       	m_selDocClassIndex;
    /**
     * A hidden class item means the user cannot change the class.
     */
    private boolean                     m_bFixedClass;
	private Properties					m_preloadProps;
	private int                       	m_objType;
	/**
	 * 0 and 1 use the document name property and 2 the folder name property; 1 uses check-in grid
	 * mode and 0 and 2 use create mode.
	 */
	private int                       	m_wizardType = 0;
	private Dialog					  	m_parent;
	private JButton						m_browseTreeButton;
	/**
	 * Cached between Browse clicks and rebuilt only when m_oDocIsNew says a fresh DOM was loaded.
	 */
	private WcmDlgClassTreeDialog		m_browseTreeDlg;
    private Document                    m_oDoc;             // Hierarchy DOM obj of the object store being browsed for document classes
    private boolean                     m_oDocIsNew;        // Is the CD DOM be browsed new or has it already been created
	private WcmDlgClassDescItem			m_classItem;
	private WcmDlgItemImpl				m_checkinItem;

	
	/**
	 * Passes a null check-in item, so getObjectStore in this panel then always returns null.
	 */
	public WcmDlgDocPropertiesPanel(Dialog parent, String docName, WcmDlgClassDescItem classItem, int objType, Properties props, int wizardType) 
		throws WcmException
	{
		this(parent, docName, classItem, objType, props, wizardType, null);
	}
	
	/**
	 * classItem must be non-null; any failure, including one from initLayout, is rethrown as a
	 * WcmException that carries the cause's localized message.
	 */
	public WcmDlgDocPropertiesPanel(Dialog parent, String docName, WcmDlgClassDescItem classItem, int objType, Properties props, int wizardType, 
			WcmDlgItemImpl checkinItem) 
		throws WcmException
	{
		try
		{
			m_parent = parent;
			m_docName = docName;
			m_preloadProps = props;
			m_objType  = objType;
			m_classItem = classItem;
			m_wizardType = wizardType;
			m_checkinItem = checkinItem;
			m_bFixedClass = m_classItem.getIsHidden();
			m_selDocClassName = m_classItem.getClassName();
			m_selClassDesc = m_classItem.getClassDescription();
			// For a class that is not fixed, m_fixedClassObj stays null until setFolder calls
			// resetClassDescription.
			if (m_bFixedClass)
			{
				m_fixedClassObj = m_classItem.getClassDescription();
			}
			
			initLayout();
		}
		catch (Exception ex)
		{
			System.out.println("WcmDlgDocPropertiesPanel exception " + ex.getMessage());
			throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedConstructPropertiesPanel",
				"Failed Constructing Properties Panel.\n {0}", ex.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Rows are added top-down with y as the next free grid row. For example, wizard type 1 gives
	 * name row 0, class row 1 and grid row 2, while type 0 adds a folder row and pushes class and
	 * grid to rows 2 and 3.
	 */
	private void initLayout() throws WcmException
	{
		try
		{
			// setup grid bag layout
			this.setLayout(new java.awt.GridBagLayout());
            // The name row is skipped for a hidden class item or for one fixed class id, compared
            // case-insensitively; the else branch keeps row 0 filled so that the rows below stay
            // at the same indices.
            if ((!m_classItem.getIsHidden()) && (!m_classItem.getId().equalsIgnoreCase("{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}")))
			{
				this.add(new JLabel(WcmResourceString.s_fileNameColon), 
					 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
				m_docNameLabel.setText(m_docName);
				m_docNameLabel.setForeground(Color.black);
				this.add(m_docNameLabel, 					 
					 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
			}
			else
			{
				// Empty placeholder label for the first row
				this.add(new JLabel(""), 
					 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
			}
			int y = 1;
			// Wizard type 1 has no folder row, so m_folderLabel and m_folderName stay null for it.
			if ((m_wizardType == 0) || (m_wizardType == 2))
			{
                if (m_wizardType == 0)
				{
                    m_folderLabel = new JLabel(WcmResourceString.s_folderColon);
				}
				else
				{	
                    m_folderLabel = new JLabel(WcmResourceString.s_createIn);
				}
				this.add(m_folderLabel,
					 new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
				m_folderName = new JLabel();
				m_folderName.setForeground(Color.black);
				this.add(m_folderName, 
					 new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
				++y;
			}
			this.add(new JLabel(WcmResourceString.s_classColon),
				 new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
			// A fixed class is shown as a plain label. Otherwise a read-only field plus a Browse
			// button in column 2 is shown, with this panel as the button's listener.
			if (m_bFixedClass)
			{
				m_classNameLabel = new JLabel();
				m_classNameLabel.setText(m_selDocClassName);
				this.add(m_classNameLabel, 
					 new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
			}
			else
			{
				m_classNameField = new WcmNonEditableTextField();
				m_classNameField.setText(m_selDocClassName);
				this.add(m_classNameField, 
					 new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 2), 0, 0));
				m_browseTreeButton = new JButton(WcmResourceString.s_browseDots);
				m_browseTreeButton.addActionListener(this);
				this.add(m_browseTreeButton, 
					 new GridBagConstraints(2, y, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
			}
			++y;
			m_propertiesPanel = new WcmPropertiesGridPanel();
			// Only the mode is set here; the name property is set later by resetPropertiesGrid
			// because it needs m_folder, which is still null during layout. An unknown wizard type
			// leaves the mode untouched.
			switch (m_wizardType)
			{
				case 0:
					if (isDesignerClass())
					{
						m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CREATE | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL | WcmPropertiesGridPanel.MODE_ONLYSPECIFIED);
					}
					else
					{
						m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CREATE | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL);
					}
					break;
				case 1:
					if (isDesignerClass())
					{
						m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CHECKIN | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL | WcmPropertiesGridPanel.MODE_ONLYSPECIFIED);
					}
					else
					{
						m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CHECKIN | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL);
					}
					break;
				case 2:
					m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CREATE | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL);
					break;
			}
			// The grid spans all three columns and takes every spare pixel (weights 1.0 and fill
			// BOTH), so resizing the dialog grows only the grid.
			this.add(m_propertiesPanel, 
				new GridBagConstraints(0, y, 3, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
		}
		catch (Exception ex) 
		{
			System.out.println("initLayout exception " + ex.getMessage());
			throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedInitPropertiesPanel",
				"Failed init Properties Panel.\n {0}", ex.getLocalizedMessage());
		}
	}

	/**
	 * A null folder is ignored. m_folder must be assigned before resetPropertiesGrid runs, because
	 * resetPropertiesGrid reads the name property from it. resetClassDescription must also run
	 * first, since isDesignerClass reads the replaced m_classItem.
	 */
	public void setFolder(WcmDlgItemImpl folder, String folderPath) throws WcmException
	{
		if (folder != null)
		{
			if (m_folder == null)
			{
				m_folder = folder;
                m_folderName.setText(folderPath);
                resetClassDescription();
				resetPropertiesGrid();
				if (m_bFixedClass)
				{
					initFixedClassAndProperties();
				}
				else
				{
                    initClassAndProperties();
                }
			
			}
			else if (folder.getObjectStore().getLabel().compareToIgnoreCase(m_folder.getObjectStore().getLabel()) != 0)
			{
				m_folder = folder;
                m_folderName.setText(folderPath);
				resetClassDescription();
				resetPropertiesGrid();
				if (m_bFixedClass)
				{
					initFixedClassAndProperties();
				}
				else
				{
					initClassAndProperties();
				}				
			}
            else
            {
                // Same store: only the folder and its path text change, so class choice and values
                // typed into the grid are kept.
                m_folder = folder;
                m_folderName.setText(folderPath);
            }
		}
	}
	
    /**
     * Reloads the grid from m_fixedClassObj, not m_selClassDesc, using the preload properties;
     * this relies on setFolder having fetched that object first.
     */
    public void loadProperties() throws WcmException
    {
        try
        {
            resetPropertiesGrid();
            m_propertiesPanel.loadCustomProperties(m_fixedClassObj, m_preloadProps);
            SwingUtilities.updateComponentTreeUI(this);
        }
        catch (Exception ex)
        {
			ex.printStackTrace();
			throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedInitClass", 
				"Failed to load Properties. Exception {0} ", ex.getMessage());
		}		
    }

    /**
     * The class is fetched only when none was given, and the label then shows the fetched display
     * name; in either case the grid is reloaded for the fixed class.
     */
    private void initFixedClassAndProperties() throws WcmException
	{
		try
		{			
			if (m_fixedClassObj == null)
			{
               	// get the class
				ObjectStore objStore = (ObjectStore)m_folder.getObjectStore().getWcmObject();
            	m_fixedClassObj = (ClassDescription)objStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, m_classItem.getId());
				m_selDocClassName = WcmItemProperty.getClassDescDisplayName(m_fixedClassObj);
				m_classNameLabel.setText(m_selDocClassName);
			}
			// now update property list for this class
			m_propertiesPanel.loadCustomProperties(m_fixedClassObj, m_preloadProps);
			SwingUtilities.updateComponentTreeUI(this);
		}
		catch (Exception ex)
		{
			throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedInitClass", 
				"Failed to load Properties. Exception {0} ", ex.getMessage());
		}		
	}

    /**
     * Takes the first "classdesc" child of the DOM root, reads the text of its "id" child as the
     * class id and fetches that class from the store. It returns null when the root has no
     * "classdesc" child.
     */
    private ClassDescription getTopFirstClass(ObjectStore os, Document oDoc) throws Exception
    {
        ClassDescription cd = null;
        Element oRoot = oDoc.getDocumentElement();
        Element oCD = WcmClassDescsDom.getChildElement( oRoot, "classdesc" );

        if (oCD != null)
        {
            Element oId = WcmClassDescsDom.getChildElement( oCD, "id" );
            String sGuid = WcmClassDescsDom.getValue( oId );
            cd = (ClassDescription)os.getObject(BaseObject.TYPE_CLASSDESCRIPTION, sGuid);
        }

        return cd;
    }

	/**
	 * Loads the class hierarchy DOM for the folder's store and m_objType. It then selects the
	 * first top-level class in it, shows that class's display name and reloads the grid for it.
	 */
	private void initClassAndProperties() throws WcmException
	{
		try
		{							
			WcmDlgItemImpl m_folder = this.m_folder;
            m_oDoc = WcmClassDescsDom.getObjectStoreClassesDOM(
                                                            WcmDlgItemImpl.getSession(), 
                                                            m_folder.getObjectStore().getId(), 
                                                            m_objType, 
                                                            false );
            // Flags the DOM as new so that the next Browse click builds a fresh tree dialog
            // instead of reusing one from a previous store.
            m_oDocIsNew = true;
            // now get the top/first child class description under the obj store root.
            m_selClassDesc = getTopFirstClass( (ObjectStore)m_folder.getObjectStore().getWcmObject(), m_oDoc );
			String className = WcmItemProperty.getClassDescDisplayName(m_selClassDesc);
			m_classNameField.setText(className);
			// now update property list for this class
			m_propertiesPanel.loadCustomProperties(m_selClassDesc, m_preloadProps);
			SwingUtilities.updateComponentTreeUI(this);
		}
		catch (Exception ex)
		{
			throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedInitClass", 
				"Failed to load Properties. Exception {0} ", ex.getMessage());
		}		
	}

    /**
     * The item's class becomes the selection, the field shows the item's class name and the grid
     * is reloaded with the preload properties.
     */
    private void setClassAndProperties(WcmDlgClassDescItem cdItem) throws WcmException
	{
		try
		{			
			m_selClassDesc = cdItem.getClassDescription();
			WcmItemProperty.getClassDescDisplayName(m_selClassDesc);
			m_classNameField.setText(cdItem.getClassName());
			// now update property list for this class
			m_propertiesPanel.loadCustomProperties(cdItem.getClassDescription(), m_preloadProps);
			SwingUtilities.updateComponentTreeUI(this);
		}
		catch (Exception ex)
		{
			throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedInitClass", 
				"Failed to load Properties. Exception {0} ", ex.getMessage());
		}		
	}
    

	public void setDocName(String docName)
	{
		m_docName = docName;		
		m_docNameLabel.setText(m_docName);
	}
	
	/**
	 * Returns the fixed class or the current selection depending on m_bFixedClass; getClassId
	 * below follows the same rule.
	 */
	public ClassDescription getClassObject()
	{
        if ( m_bFixedClass )
    		return m_fixedClassObj;
        else
            return m_selClassDesc;
	}
	
	public String getClassId()
	{
        if ( m_bFixedClass )
            return m_fixedClassObj.getId();
        else
            return m_selClassDesc.getId();
	}

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
    
    		// Only the Browse button is wired to this listener.
    		if (source == m_browseTreeButton)
                {
            performBrowseClassTree();
		}
	}
    
	public boolean validateProps() throws Exception
	{
		return m_propertiesPanel.validateProperties();
	}


	/**
	 * Sets the same grid modes as initLayout, then the name property. Types 0 and 1 use the
	 * document name property with flag false, and type 2 uses the folder name property with flag
	 * true. This throws when no folder has been set yet, or for type 1 when the wizard has no
	 * selected item.
	 */
	private void resetPropertiesGrid() throws WcmException
	{
		switch (m_wizardType)
		{
			case 0:
			if (isDesignerClass())
			{
				m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CREATE | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL | WcmPropertiesGridPanel.MODE_ONLYSPECIFIED);
			}
			else
			{
				m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CREATE | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL);
			}
			m_propertiesPanel.setNameProperty(getDocumentNameProperty(), false);
			break;
			case 1:
			if (isDesignerClass())
			{
				m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CHECKIN | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL | WcmPropertiesGridPanel.MODE_ONLYSPECIFIED);
			}
			else	
			{
				m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CHECKIN | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL);
			}
			m_propertiesPanel.setNameProperty(getDocumentNameProperty(), false);
			break;
			case 2:
			m_propertiesPanel.setMode(WcmPropertiesGridPanel.MODE_CREATE | WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL);
			m_propertiesPanel.setNameProperty(getFolderNameProperty(), true);
			break;
		}
	}
	
	/**
	 * Copies the first size entries of m_docClassDescs into a new array; size must not exceed that
	 * list's length.
	 */
	private void setClassItems(int size)
	{
		m_docClassObjs = new ClassDescription[size];
		for (int i = 0; i < size; ++i)
		{
			m_docClassObjs[i] = (ClassDescription)(m_docClassDescs.get(i));
		}
	}
			
	public Properties getProperties()  throws WcmException
	{
		// Only settable properties are returned, using the grid's GETPROPSOPT_ONLYSETTABLE option.
		return m_propertiesPanel.getProperties(WcmPropertiesGridPanel.GETPROPSOPT_ONLYSETTABLE);
	}
	
	/**
	 * Asks the folder's object store item for the name of the folder-name property, then scans the
	 * settable properties for it ignoring case. It returns the first match's value as a string, or
	 * "" when no property matches.
	 */
	public String getNewFolderName() throws WcmException
	{
		String metaName = ((WcmDlgItemImpl)m_folder.getObjectStore()).getFolderNamePropName();
        // Get the properties
        Properties props = getProperties();
        Iterator it = props.iterator();
        String newFolderName = "";
        while (it.hasNext())
        {
            Property prop = (Property)it.next();
            if (prop.getName().equalsIgnoreCase(metaName))
            {
                Object propVal = prop.getValue();
                newFolderName = propVal.toString();
                break;
            }
        }
        return newFolderName;
    }
    
    /**
     * The Browse button exists only when the class is not fixed; otherwise focus goes to the grid.
     */
    public void setRequestFocus()
    {
        if ( m_browseTreeButton != null )
            m_browseTreeButton.requestFocus();
        else
            m_propertiesPanel.requestFocus();
    }
    
    /**
     * Rejects the class if any required property that is neither system-generated nor hidden has
     * DataType 1 or 7. For example, one visible required property of DataType 7 shows an error
     * naming the class and returns false; it returns true only after every property has passed.
     */
    private boolean validateClassDescription(ClassDescription classDesc) throws PropertyNotFoundException
    {
        PropertyDescriptions propDescs = classDesc.getPropertyDescriptions();
        ListIterator it = propDescs.listIterator();
        while (it.hasNext())
        {
            PropertyDescription propDesc = (PropertyDescription)it.next();
            if ((!propDesc.getPropertyBooleanValue("IsSystemGenerated")) &&
                (!propDesc.getPropertyBooleanValue("IsHidden")))
            {
                if (propDesc.getPropertyBooleanValue("IsValueRequired"))
                {
                    if ((propDesc.getPropertyIntValue("DataType") == 1) ||
                        (propDesc.getPropertyIntValue("DataType") == 7))
                    {
						WcmErrorUtil.showErrorMessage(this, WcmResourceString.s_badClassSelection.toString(classDesc.getName()), m_parent.getTitle());
                        return false;
                    }
                }
            }
        }
        return true;
	}
    
	/**
	 * The store is taken only from a check-in item whose object is a Document, through its
	 * "ObjectStore" property; any other item, or any exception, yields null.
	 */
	private ObjectStore getObjectStore()
	{
		ObjectStore objStore = null;
		if (m_checkinItem != null)
		{
			ReadableMetadataObject rmdObj = m_checkinItem.getWcmObject();
			if (rmdObj instanceof com.fentanix.wcm.api.Document)
			{
				com.fentanix.wcm.api.Document docObj = (com.fentanix.wcm.api.Document)rmdObj;
				try
				{
					objStore = (ObjectStore)docObj.getPropertyValue("ObjectStore");
				}
				catch (Exception ex)
				{
					objStore = null;
				}
			}
		}
		return objStore;
	}
	
    /**
     * The parent must be a WcmDlgAddFolderWizard for wizard type 2 and a WcmDlgAddWizard
     * otherwise, or the cast fails; restoreCursor uses the same rule.
     */
    public void setWaitCursor()
    {
		if ((m_wizardType != 2))
		{
			((com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgAddWizard)m_parent).setWaitCursor();
		}
		else
		{
			((com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgAddFolderWizard)m_parent).setWaitCursor();
		}
    }
    
    public void restoreCursor()
    {
		if (m_wizardType == 2)
		{
			((com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgAddFolderWizard)m_parent).restoreCursor();
		}
		else
		{
			((com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgAddWizard)m_parent).restoreCursor();
		}
    }

	// When the "Browse" button is clicked
    //
    protected void performBrowseClassTree()
    {
		// The wait cursor covers the possibly slow DOM load and dialog build and is restored
		// before the modal dialog opens.
		setWaitCursor();
		try
		{
            // 	don't build a new tree if one has been viewed already unless it's the first time or if the object store has changed
            	if ( ((m_browseTreeDlg == null) || (m_oDocIsNew == true)) )
			{
                // Prepare the parameters
				if ( m_folder != null )
				{
                		// With a folder, the dialog reuses the DOM that initClassAndProperties
                		// loaded for that folder's store.
                		m_browseTreeDlg = new WcmDlgClassTreeDialog( m_parent, 
                                                                     (ObjectStore)m_folder.getObjectStore().getWcmObject(), 
                                                                     m_oDoc, 
                                                                     m_selClassDesc, 
                                                                     true );
				}
				else
				{
					// Without a folder, the store comes from the check-in document and the DOM is
					// loaded here, provided both the session and the store exist.
					ObjectStore objStore = getObjectStore();
					Session sess = WcmDlgItemImpl.getSession();
					if ((sess != null) && (objStore != null))
					{
						m_oDoc = WcmClassDescsDom.getObjectStoreClassesDOM(
							sess, 
							objStore.getId(), 
							m_objType, 
							false ); 
						m_oDocIsNew = true;
						m_browseTreeDlg = new WcmDlgClassTreeDialog( m_parent, 
							objStore, 
							m_oDoc, 
							m_selClassDesc, 
							true );
					}
				}
                	// Cleared after a build so that later clicks reuse the cached dialog until
                	// setFolder loads a new DOM.
                	m_oDocIsNew = false;
            }
		
		// show the dialog
                restoreCursor();
			// A return value of 0 is taken as confirmation; any other value leaves the class
			// unchanged.
			int retVal = m_browseTreeDlg.showDialog();

			if (retVal == 0)
			{
                    WcmDlgClassDescItem cdItem = m_browseTreeDlg.getSelected();
				// No selection and a class with the same id (ignoring case) are both no-ops. A
				// different class that passes validation replaces the selection and grid; one that
				// fails gets class status 1 and the selection stays.
				if (cdItem == null)
				{
				}
				else if (cdItem.getId().compareToIgnoreCase(m_selClassDesc.getId()) == 0)
				{
				}
				else if (validateClassDescription(cdItem.getClassDescription()))
				{
					setClassAndProperties(cdItem);
				}
				else
				{
					cdItem.setClassStatus(1);
				}
			}
		restoreCursor();
	}
		catch (Exception ex)
		{
			// Errors are shown in a message box titled with the parent's title rather than thrown
			// to the caller.
			restoreCursor();
			WcmErrorUtil.showErrorMessage(this, ex.getLocalizedMessage(), m_parent.getTitle());
	}
	}

	private String getFolderNameProperty() throws WcmException
	{
		if (m_folder == null)
		{
			throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedGetFolderNameProperty", 
				"Failed to get Folder name property.");
		}
		return m_folder.getFolderNameProperty();
	}
	
	/**
	 * Wizard type 1 takes the name property from the wizard's selected item; the other types take
	 * it from the folder.
	 */
	private String getDocumentNameProperty() throws WcmException
	{
		WcmDlgItemImpl dlgItem = null;
		if (m_wizardType == 1)
		{
			dlgItem = (WcmDlgItemImpl)((WcmDlgAddWizard)m_parent).getSelectedItem();
		}
		else
		{
			dlgItem = m_folder;
		}
		if (dlgItem == null)
		{
			throw new WcmException("client.WcmDlgDocPropertiesPanel.FailedGetDocumentNameProperty", 
				"Failed to get Document name property.");
		}
		return dlgItem.getDocumentNameProperty();
	}

    /**
     * Requires m_folder. It refetches the class by the item's id from the folder's store and
     * replaces m_classItem with an item wrapping that object, so name and id come from the store.
     * The label is updated only when the class is fixed.
     */
    private void resetClassDescription() throws WcmException
    {
        	// get the class
        	ObjectStore objStore = (ObjectStore)m_folder.getObjectStore().getWcmObject();
        	m_fixedClassObj = (ClassDescription)objStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, m_classItem.getId());
        	m_classItem = new WcmDlgClassDescItem(m_fixedClassObj);
        	m_selDocClassName = m_classItem.getClassName();
		if (m_bFixedClass) 
		{
			m_classNameLabel.setText(m_selDocClassName);
		}
    }
	
	/**
	 * Ids are compared ignoring case. One id always matches; five more match only when the class
	 * is fixed. A true result adds MODE_ONLYSPECIFIED to the grid mode for wizard types 0 and 1.
	 */
	private boolean isDesignerClass()
	{
		String classId = m_classItem.getId();
		if (classId.equalsIgnoreCase("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}"))
		{
			return true;
		}
		if (m_bFixedClass)
		{
			if (classId.equalsIgnoreCase("{FBA25CE9-A06A-4F79-8A23-E09AE54DD7CD}"))
			{
				return true;
			}
			if (classId.equalsIgnoreCase("{D508E302-7E74-42F4-A7D7-B985DD333509}"))
			{
				return true;
			}
			if (classId.equalsIgnoreCase("{A5C636CD-11BD-455D-9E1A-604A356ABFBA}"))
			{
				return true;
			}
			if (classId.equalsIgnoreCase("{902C0C1F-65DC-4925-B8FA-B4ECA4AD752A}"))
			{
				return true;
			}
			if (classId.equalsIgnoreCase("{193E5683-C724-4C3B-8D55-F4091B9B7222}"))
			{
				return true;
			}
		}
		return false;
	}
}
