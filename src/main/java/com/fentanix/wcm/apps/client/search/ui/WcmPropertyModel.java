package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmCtrlFactory;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmSVCtrl;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponent;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemImpl;
import com.fentanix.wcm.toolkit.client.ui.security.SecUserRealm;
import com.fentanix.wcm.toolkit.client.ui.security.WcmUserGroupItem;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.awt.Component;
import java.awt.Container;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Table model for property search conditions with four columns. m_rowData holds the WcmCondition
 * rows, while m_operator and m_value hold one WcmPropInfo per row at the same index. Every insert
 * and delete must touch all three together, or the operator and value cells drift onto the wrong
 * row.
 */
public class WcmPropertyModel extends WcmSearchModel {
	private final int NUM_COLUMNS = 4;
	
	public static final int VIEW_COL = 0;
	public static final int PROPERTY_COL = 1;
	public static final int OPERATOR_COL = 2;
	public static final int VALUE_COL = 3;
	
	// These are used to store the values as they are being selected by the
	// user, however the TableModel can send events in between properties
	// being set i.e. when a property is set the table may be updated before 
	// all of the values have been set from the WcmPropertyModel
	private String m_view = null;
	private String m_property = null;
	private String m_propertyLabel = null;
	
	// Used to store values for cell editors in the row
	// Vector of WcmPropInfo
	private Vector m_operator = null;
	private Vector m_value = null;
	
	//	This is a Control Factory instance
	public WcmCtrlFactory m_controlFactory = null;
	
	public JFrame m_frame = null;
	
	public Container m_mainContainer = null;
	
	private String m_defaultOS = null;
	// Used to get to available UIs for property descriptions
	// WcmPropMap -> WcmPropInfo -> WcmNestedProperty
	private WcmPropMap m_propertyMap = null;
	
	/**
	 * m_objType 0 marks the model that holds common conditions (see deleteItem); it is also passed
	 * to each WcmWrappedPD built in addRecord.
	 */
	private int m_objType = 1;
	
	public WcmPropertyModel(int initialMode,
	                        int objType,
	                        WcmSearchCriteriaPanel dlgPanel) throws WcmException
	{
		super(initialMode,dlgPanel);
		m_value = new Vector();
		m_operator = new Vector();
		m_controlFactory = new WcmCtrlFactory();
		m_objType = objType;
	}
	
	/**
	 * The map passed in is wrapped in a new WcmPropMap. If that fails, only a message is printed
	 * and the previous map stays in place.
	 */
	public void setPropertyDescList(WcmPropMap propertyMap)
	{
		try {
			m_propertyMap = new WcmPropMap(propertyMap);
		} catch (Exception e) {
   			 System.out.println("Error caught in setPropertyDescList(): " + e.getMessage());		
		}
	}
		
	@Override
	public void clearModel()
	{
		// Pending selections belong to a row not yet created, so they are dropped along with all
		// rows.
		m_view = null;
		m_property = null;
		m_propertyLabel = null;
		m_operator = new Vector();
		m_value = new Vector();
		
		super.clearModel();
	}
	
	public void setDefaultOS(String newDefaultOS)
	{
		m_defaultOS = newDefaultOS;
		m_controlFactory.setDefaultOS(newDefaultOS);
	}
	
	@Override
	public void deleteItem(int nRowIndex) throws WcmException
	{
		// The operator and value vectors can be shorter than the row list, so each removal is
		// guarded by its own size.
		if(nRowIndex < m_operator.size())
			m_operator.removeElementAt(nRowIndex);
		if(nRowIndex < m_value.size())
			m_value.removeElementAt(nRowIndex);
		
	    // if this is a common condition and there only was one common condition
	    //   then delete the placeholder
  		if(m_objType == 0 && m_nRows ==1){
  			m_dialogPanel.deleteCommonPlaceholderFromOtherViews();
  		}
		super.deleteItem(nRowIndex);
	}
	
	public void deleteCommonPlaceholder()
	{
		try {
			// The index is taken with indexOf before it.remove(), because after removal it would
			// point to the next row. The same index is then used for the tree node and both cell
			// vectors.
			Iterator it = m_rowData.iterator();
			while(it.hasNext())
			{
				WcmCondition item = (WcmCondition)it.next();
				if(item.isCommonCondition()) {
					int idx = m_rowData.indexOf(item);
					it.remove();
					m_nRows--;
					m_tree.deleteNode(idx);
					if(idx < m_operator.size())
						m_operator.removeElementAt(idx);
					if(idx < m_value.size())
						m_value.removeElementAt(idx);
					fireTableRowsDeleted(idx,idx);
				}
			}
		// Reached only if the whole loop succeeds; on an exception the flag keeps its old value.
		m_hasCommonCondition = false;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int getColumnCount() {
		return NUM_COLUMNS;
	}
	
	public void setFrame(JPanel panel)
	{
		m_frame =  (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class,panel);
		// When the panel is not inside a JFrame, a detached frame is used so that m_frame is never
		// null as a dialog owner after this call.
		if(m_frame == null)
			m_frame = new JFrame();
	}
	
	public void setContainer(Container container)
	{
		m_mainContainer = container;
	}
	
	@Override
	public String getColumnName(int nColumnIndex) 
	{
		switch(nColumnIndex)
		{
		case VIEW_COL:
			return WcmResource.s_viewStr;
		case PROPERTY_COL:
			return WcmResource.s_propertyStr;
		case OPERATOR_COL:
			return WcmResource.s_operatorStr;
		case VALUE_COL:
			return WcmResource.s_valueStr;
		default:
			return null;
		}
	}

	@Override
	public Class getColumnClass(int nColumnIndex) 
	{
		switch(nColumnIndex)
		{
		case VIEW_COL:
			return String.class;
		case PROPERTY_COL:
			return WcmWrappedPD.class;
		case OPERATOR_COL:
		case VALUE_COL:
			return WcmPropInfo.class;
		default:
			return null;
		}
	}
	
	@Override
	public boolean isCellEditable(int nRowIndex, int nColumnIndex)
	{	
		// Any failure leaves the cell editable rather than locking the row.
		try {
			WcmCondition fieldDef = getItemAt(nRowIndex);

			// if the condition is a common condition and we are not in the common view then return false
			if(fieldDef != null){
				// Common conditions can be edited only while the common view is shown.
				if(fieldDef.isCommonCondition()){
					if (!m_dialogPanel.isCurrentViewCommon()){
						return false;
			}	}	}

			if(nColumnIndex == VALUE_COL)
			{
				if(fieldDef != null)
				{
					String op = fieldDef.getOperator();	
				
					if(operatorIsNullIsNotNull(op))
						return false;
					if(operatorIsDefinedIsNotDefined(op))
						return false;
					
					// if the value is an Object Verification Property we do not allow them to change
					// the value (only the operator)
					if(fieldDef.isOVP()){
						return false;
		} }	}
	
			return true;
		} catch (Exception e) {
			System.out.println("Caught error in isCellEditable(): " + e.getMessage());
			return true;
	} }
	
	/**
	 * True when op equals the is-null or is-not-null operator, ignoring case. Such operators take
	 * no value.
	 */
	private boolean operatorIsNullIsNotNull(String op)
	{
		if	(WcmString.compareIgnoreCase(op, WcmResourceString.s_isNullStr )!= 0 &&
		    (WcmString.compareIgnoreCase(op, WcmResourceString.s_isNotNullStr) != 0))
			return false;
		else
			return true;			
	}

	private boolean operatorIsDefinedIsNotDefined(String op)
	{
		if (WcmString.compareIgnoreCase(op, WcmResourceString.s_isDefinedStr )!= 0 &&
		    (WcmString.compareIgnoreCase(op, WcmResourceString.s_isNotDefinedStr) != 0))
			return false;
		else
			return true;			
	}
	
	public Object getValueAt(int nRowIndex, int nColumnIndex) 
	{
		Object retVal = null;
		WcmCondition fieldDef = null;
		WcmPropInfo opDef = null;
		WcmPropInfo valDef = null;
		try{
			fieldDef = getItemAt(nRowIndex);
		
			switch(nColumnIndex)
			{
			// A row still being built has no WcmCondition yet, so the view picked so far (m_view)
			// is shown instead.
			case VIEW_COL:
				if(fieldDef != null)
					retVal = fieldDef.getDisplayableViewStr();
				else
					retVal = m_view;
				break;
			case PROPERTY_COL:
				if(fieldDef != null){
					if(fieldDef.getPropDesc() != null){
						retVal = fieldDef.getPropDesc();
					}
				} // retVal is null
				break;
			case OPERATOR_COL:
				// Rows beyond the cell vectors show an empty operator or value cell instead of
				// failing.
				if(nRowIndex < m_operator.size()){
					opDef = (WcmPropInfo)m_operator.elementAt(nRowIndex);
				}
				retVal = opDef;
				break;
			case VALUE_COL:
				if(nRowIndex < m_value.size())
					valDef = (WcmPropInfo)m_value.elementAt(nRowIndex);
				retVal = valDef;
				break;
			default:
				break;
			}	
		}catch(Exception e){
			System.out.println("An error occurred in getValueAt(): " + e.getMessage());	
		}
		return retVal;
	}

	@Override
	public void setValueAt(Object aValue, int nRowIndex, int nColumnIndex) 
	{
		// Edits are routed by column. Errors are only printed, so a failed edit leaves the table
		// unchanged without telling the caller.
		try {
			switch(nColumnIndex)
			{
			case VIEW_COL:
				onUpdateView(aValue, nRowIndex);
				break;
			case PROPERTY_COL:
				onUpdateProperty(aValue, nRowIndex);
				break;
			case OPERATOR_COL:
				onUpdateOperator(aValue, nRowIndex);
				break;
			case VALUE_COL:
				onUpdateValue(aValue, nRowIndex);
				break;
			default:
				break;
		}	} catch (Exception e) {
			System.out.println("An error occurred in setValueAt(): " + e.getMessage());
	}	}

	@Override
	public void insertRow(int nRowIndex, boolean addTreeNode) throws WcmException
	{
		try {
			// The base row is inserted first, then blank operator and value placeholders at the
			// same index, so that all three lists stay aligned.
			super.insertRow(nRowIndex, addTreeNode);
			
			WcmPropInfo opRec = new WcmPropInfo();
			m_operator.insertElementAt(opRec, nRowIndex);
			
			WcmPropInfo valRec = new WcmPropInfo();
			m_value.insertElementAt(valRec, nRowIndex);
	
			fireTableRowsInserted(nRowIndex, nRowIndex);
		
		} catch(Exception e) {
			throw new WcmException("client.WcmPropertyModel.errorInInsert",
								   "An error occurred in insertItem(): {0}", 
								   e.getMessage());
	}	}
	
	/**
	 * Returns the JOptionPane result: OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the dialog
	 * is closed.
	 */
	public int handleInvalidCondition(WcmCondition item, int rowIndex)
	{
		String condition = item.getPropertyLabel() + " " + item.getOperator() + " " + item.getValue();
		String msg = WcmResource.s_invalidCondition.toString( condition );
		msg += WcmResource.s_invalidCondition2;
		return JOptionPane.showOptionDialog(m_frame, 
										  msg, 
			                              WcmResource.s_searchAuthStr,
										  JOptionPane.OK_CANCEL_OPTION, // optionType
										  JOptionPane.QUESTION_MESSAGE, // messageType
										  null, // icon (null = LookAndFeel default)
										  null, // options (null = LookAndFeel default)
										  null);	
	}

	/**
	 * Returns -1 when the user agrees to drop a condition whose property is not found, and 0
	 * otherwise. Cancel throws a WcmException. The row at rowIndex must already have been
	 * inserted, because its operator and value placeholders are read below.
	 */
	@Override
	public int addRecord(WcmCondition item, int rowIndex) throws WcmException
	{
		WcmUserGroupItem wcmUserItem = null;
		WcmPropInfo propDesc = null;
		
		try {		
			// Since the "Common Conditions" view exists for all property
			//    conditions in the criteria tree. Conditions are to be shown when the 
			//    "Common Conditions" view is selected and in only one other view.
			// So, if the condition is a common condition, then we need to get the property
			//    in the common map
			if(item.isCommonCondition()) {
				m_hasCommonCondition = true;
	  			String propStr = item.getProperty();

				// A common condition with no property name gets a blank WcmPropInfo instead of a
				// lookup in the common map.
				if(propStr == null || !(propStr.length() > 0)){
	  				propDesc = new WcmPropInfo();
	  			}else{
					propDesc = m_dialogPanel.getCommonMap().getPropInfoBySymName(item.getProperty());
				}
				if(propDesc != null)
					propDesc.setIsCommonCond(true);
			}else{
				propDesc = m_propertyMap.getPropInfoBySymName(item.getProperty());
			}
		
			if(propDesc != null && item != null){
				propDesc.setIsOVP(item.isOVP());
			}
			
			// Creator, last modifier and lock owner are matched by display label, ignoring case.
			// Their value is resolved to a user object instead of kept as text.
			if((item.getValue().length() > 0) && 
		       ((WcmString.compareIgnoreCase(WcmResourceString.s_creatorDisplayName,
					                      item.getPropertyLabel()) == 0) || 
		       (WcmString.compareIgnoreCase(WcmResourceString.s_lastModifierDisplayName, 
		                              item.getPropertyLabel()) == 0) ||
		       (WcmString.compareIgnoreCase(WcmResourceString.s_lockOwnerDisplayName, 
					                      item.getPropertyLabel()) == 0)) ) {
				
				// The "#CREATOR-OWNER" value is built directly, without a lookup in the user
				// realm.
				if(item.getValue().compareToIgnoreCase("#CREATOR-OWNER") == 0){
					wcmUserItem = new WcmUserGroupItem("#CREATOR-OWNER","#CREATOR-OWNER","#CREATOR-OWNER", "S-1-3-0", 0);
				}else{
					// If the LastModifier or Creator is not #CREATOR-OWNER, then get
					//    the user data based on the shortName from the SecUserRealm
					User user = SecUserRealm.findUserByShortName(
			                propDesc.getSearchPropertyDescription().getSession(), 
			                item.getValue());
			        // An unknown short name leaves wcmUserItem null, so the value cell is not
			        // filled further down.
			        if(user != null){
			      		wcmUserItem = new WcmUserGroupItem(user);
					}
				}
			} // end if we have a user/group property
		
			// If the object description is null then we need to display a warning
			// asking the user if they want to remove the search condition.
			// If they cancel, opening fails
			if(propDesc == null){
				// If the error handling returns a zero value then return -1
				int retVal = handleInvalidCondition(item, rowIndex); 
   				if(retVal == JOptionPane.OK_OPTION){
   					return -1;
   				}else{
					throw new WcmException("client.WcmPropertyModel.invalidProperty",
			                   			   "Failed to open due to invalid property: {0}",
			                   			   item.getPropertyLabel()); 	
   		}	}
		
			// If the condition is common, then this is not valid
			if(!item.isCommonCondition()){
				generateNewOpAndValue(propDesc, rowIndex);
			}
		
			WcmWrappedPD wPD = new WcmWrappedPD(propDesc.getPropertyDescription(), m_objType);
		
			wPD.setIsCommonProp(item.isCommonCondition());
			item.setPropDesc(wPD);
		
			// From here on the label is the one from the property description. The user-property
			// test further down compares against this label, not the one loaded with the item.
			item.setPropertyLabel(propDesc.getLabel());
			setItemAt(item, rowIndex);
		
			if(item.isCommonCondition()){
				WcmPropInfo opObj = (WcmPropInfo)m_operator.elementAt(rowIndex);
				opObj.setIsCommonCond(true);
	
				WcmPropInfo valObj = (WcmPropInfo)m_value.elementAt(rowIndex);
				valObj.setIsCommonCond(true);
			}else{
				WcmPropInfo opObj = (WcmPropInfo)m_operator.elementAt(rowIndex);
		
				opObj.setOperator(item.getOperator());
			
				// Value errors are shown to the user and do not stop the condition from loading.
				try{
					WcmPropInfo valObj = (WcmPropInfo)m_value.elementAt(rowIndex);
				
					// If this is the Creator or Last Modifier or Lock Owner the value needs to be persisted a WcmUserGroupItem object
					if((WcmString.compareIgnoreCase(WcmResourceString.s_creatorDisplayName, item.getPropertyLabel()) == 0) || 
					   (WcmString.compareIgnoreCase(WcmResourceString.s_lastModifierDisplayName, item.getPropertyLabel()) == 0) ||
					   (WcmString.compareIgnoreCase(WcmResourceString.s_lockOwnerDisplayName, item.getPropertyLabel()) == 0)){
						if(wcmUserItem != null){
							valObj.setValue(wcmUserItem);
						}
					}else{
						// If this is not the Creator, Last Modifier or Lock Owner, then persist the value as a String
						String value = item.getValue();
						if(value != null && value.length() > 0){
							valObj.setValue(value);
						}
					}
				}catch(Exception e){
					JOptionPane.showMessageDialog(m_frame, e.getMessage());
		}	}	}catch (Exception e){	
			// WcmExceptions (such as a cancelled invalid property) reach the caller; any other
			// error is printed and the method returns 0.
			if(e instanceof WcmException){
				throw (WcmException)e;				
			}else{
				System.out.println("Error occurred in WcmPropertyModel::addRecord(): " + e.getMessage());
		}	}
		return 0;
	}// end addRecord()
	
	@Override
	public void setTree(WcmQTree tree) throws WcmException
	{
		int rowIndex = 0;
    	try {
			// The tree already holds the conditions, so rows are inserted with addTreeNode false
			// and only the table side is built here.
			super.setTree(tree);
		
			Vector leaves = tree.getAllLeaves();
			Iterator it = leaves.iterator();
			while(it.hasNext())
			{
				WcmCondition item = (WcmCondition)it.next();
				// This condition is copied so that the same WcmCondition
				// is not used twice
				WcmCondition itemCopy = new WcmCondition(item);
				insertRow(rowIndex,false);
				int retVal = addRecord(itemCopy, rowIndex);
				// If this is an invalid condition, then remove it
				if(retVal == -1) {
					deleteItem(rowIndex);
					// After a dropped row, the next leaf reuses the same index. For example, with
					// leaves A, B (invalid) and C: A goes to 0, B goes to 1 and is deleted, and C
					// goes to 1.
					rowIndex--;
				}
				rowIndex++;
			}
			fireTableRowsUpdated(0, getRowCount() - 1);
		
    	} catch (Exception e) {
    		if(e instanceof WcmException){
    			throw (WcmException)e;
    		}else{
    			System.out.println("Caught exception in setTree(): " + e.getMessage());
    	}	}
	}
	
	/**
	 * Both cells are set through setValueAt so that the operator and value update handlers run.
	 * Failures are only printed.
	 */
	private void generateNewOpAndValue(WcmPropInfo selItem, int nRowIndex)
	{
		try {
			WcmPropInfo operatorObj = getOperatorControlFactoryObj(selItem);
			setValueAt(operatorObj, nRowIndex, OPERATOR_COL);
			
			// data type 7 gets no value control; the value is left empty
			if(selItem.getDataType() != Property.TYPE_OBJECT){
				WcmPropInfo valueObj = createControlFactoryObj(selItem);
				setValueAt(valueObj, nRowIndex, VALUE_COL);
			}else{
				// setElementAt needs an element already present at nRowIndex, which insertRow or
				// createNewRecord provides.
				m_value.setElementAt(new WcmPropInfo(), nRowIndex);
				fireTableCellUpdated(nRowIndex,VALUE_COL);
			}
		}catch(Exception e){
			System.out.println("Failure occurred creating the Operator or Value object:" + e.getMessage());
	}	}
	
	/**
	 * The new condition is always appended to the end of m_rowData, whatever nRowIndex is. The
	 * operator and value cells are taken from placeholders at nRowIndex when they exist; otherwise
	 * blank ones are appended.
	 */
	private void createNewRecord(int nRowIndex, WcmPropInfo selItem) throws WcmException
	{
		WcmCondition fieldDef = null;
		try{
			fieldDef = new WcmCondition();
			m_rowData.addElement(fieldDef);
			m_nRows++;
			
			fieldDef.initializePropertyID();
			// Without a chosen view, mode 1 gives view 3 and mode 2 gives view 2. Any other mode
			// leaves the view unset.
			if(m_view == null){
				if(m_currentMode == 1){
					fieldDef.setView(3);
				}else if(m_currentMode == 2){
					fieldDef.setView(2);
				}
			}else{
				fieldDef.setView(m_view);
			}
			
			if(m_property != null)
				fieldDef.setProperty(m_property);
			if(m_propertyLabel != null)
				fieldDef.setPropertyLabel(m_propertyLabel);

			WcmPropInfo info = null;
			
			if(nRowIndex < m_operator.size()){
				info = (WcmPropInfo)m_operator.elementAt(nRowIndex);	
				if(info != null)
					fieldDef.setOperator(info.getOperator().toString());
			}else{
				info = new WcmPropInfo();
				m_operator.addElement(info);
			}
			
			if(nRowIndex < m_value.size()){
				info = (WcmPropInfo)m_value.elementAt(nRowIndex);
				if(info != null)
					fieldDef.setValue(info.getValue().toString());
			}else{
				info = new WcmPropInfo();
				m_value.addElement(info);
			}

			if (selItem != null) {
				fieldDef.setPropDesc(new WcmWrappedPD(selItem.getPropertyDescription(),
				                                      selItem.getObjType()));
				                                      
				generateNewOpAndValue(selItem, nRowIndex);
			}
		
			// The node is joined to the tree with the model's default conjunction
			// (m_isDefaultAnd).
			m_tree.appendNode(fieldDef, m_isDefaultAnd);
			
			// reset the values that were being tracked for property selection
			m_view = null;
			m_property = null;
			m_propertyLabel = null;
			
			fireTableRowsInserted(m_rowData.size() - 1, m_rowData.size() - 1);

		}catch(Exception e){
			throw new WcmException("client.WcmPropertyModel.createNewRecord",
								   "An error occurred while creating a new record: {0}", 
								   e.getMessage());
	}	}
   	
	private void onUpdateView(Object aValue, int nRowIndex) throws WcmException
	{
		WcmCondition fieldDef = null;
		try{	
			// A null view is ignored. On an existing row only the view changes; otherwise a new
			// row is started that carries this view.
			if(aValue == null) return;
		
			String view = new String(aValue.toString());
			
			fieldDef = getItemAt(nRowIndex);
		
			// if the FieldDef exists
			if(fieldDef != null)
				fieldDef.setView(view);
			else{
				m_view = view;
				createNewRecord(nRowIndex,null);
			}
			fireTableCellUpdated(nRowIndex,VIEW_COL);
		}catch(Exception e){
			throw new WcmException("client.WcmPropertyModel.UpdateView",
								   "An error occurred while in onUpdateView(): {0}", 
								   e.getMessage());
	}	}
	
	private void onUpdateProperty(Object aValue, int nRowIndex) throws WcmException
	{
		WcmCondition fieldDef = null;
		String pName = null;
		WcmPropInfo selItem = null;
		WcmWrappedPD propDesc = null;

		try{
			if(aValue == null) return;
			
			if (aValue instanceof WcmWrappedPD) {
				propDesc = (WcmWrappedPD)aValue;
				pName = propDesc.getDisplayName();
			}else{
				System.out.println("Property is not of type WcmWrappedPD");
			}
			fieldDef = getItemAt(nRowIndex);
							
			// if the FieldDef exists
			if(fieldDef != null){
				// Picking the same property again (ignoring case) returns early, so the existing
				// operator and value are kept.
				String name = fieldDef.getProperty();
				if(name != null){
					if(WcmString.compareIgnoreCase(name, propDesc.getName()) == 0)
						return;
			}	}
				
			selItem = new WcmPropInfo(propDesc.getPropertyDesc());
			selItem.setObjType(propDesc.getObjType());
			selItem.setIsOVP(propDesc.isOVP());
			
			if(fieldDef != null)
			{
				fieldDef.setPropertyLabel(pName);
								
				if (selItem != null) {	
					fieldDef.setProperty(propDesc.getName());
					fieldDef.setPropDesc(propDesc);
					// A different property gets fresh operator and value controls, and its stored
					// value text is cleared.
					generateNewOpAndValue(selItem, nRowIndex);
					fieldDef.setValue("");
				}
			}else{
				m_propertyLabel = pName;
				m_property = propDesc.getName();
				
				// Remember that this will save the WcmPropInfo object
				createNewRecord(nRowIndex, selItem);
			}
			fireTableCellUpdated(nRowIndex,PROPERTY_COL);
		}catch(Exception e){
			throw new WcmException("client.WcmPropertyModel.UpdateProperty",
								   "An error occurred while in onUpdateProperty(): {0}", 
								   e.getMessage());
	}	}
	
	private void onUpdateOperator(Object aValue, int nRowIndex) throws WcmException
	{
		WcmCondition fieldDef = null;
		try{
			// Only WcmPropInfo values are handled; anything else is ignored without firing an
			// update.
			if(aValue == null) return;
			
    		if(aValue instanceof WcmPropInfo){
    			WcmPropInfo info = (WcmPropInfo) aValue;
			
    			Component controlValue = info.getWrappedOperatorComponent();
    			fieldDef = getItemAt(nRowIndex);
			
    			// if the FieldDef exists
    			if(fieldDef != null)
    			{
    				if(controlValue != null){
						m_operator.setElementAt(info, nRowIndex);
	    				if(info.getOperator() != null)
	    					fieldDef.setOperator(info.getOperator().toString());
    				}else{
    					fieldDef.setOperator("");
    			}	}else{	
    				if(controlValue != null){
	       				m_operator.setElementAt(info, nRowIndex);
    			}	}

    			if(info != null && info.getOperator() != null){
	    			String op = info.getOperator().toString();
	    			// Switching to is-null or is-not-null rebuilds the value control.
	    			if(operatorIsNullIsNotNull(op)){
	    				try
	    				{
							WcmPropInfo valueObj = createControlFactoryObj(info);
	    					setValueAt(valueObj, nRowIndex, VALUE_COL);
						}catch(Exception e){
		       				JOptionPane.showMessageDialog(m_frame, e.getMessage());
		    }	}	}		
				fireTableCellUpdated(nRowIndex,OPERATOR_COL);
			}
		}catch(Exception e){
			throw new WcmException("client.WcmPropertyModel.UpdateOperator",
					               "An error occurred while in onUpdateOperator(): {0}", 
					               e.getMessage());
	}	}
	
	private void onUpdateValue(Object aValue, int nRowIndex) throws WcmException
	{
		WcmCondition fieldDef = null;		
		try{
			if(aValue == null) return;
			
			if(aValue instanceof WcmPropInfo)
			{					
				WcmPropInfo info = (WcmPropInfo)aValue;
				
				Component controlValue = info.getWrappedComponent();
				
				// if there was a validation which was performed then we need to check the
				// validity of the object which was entered in the value
				if(info.getUIComponent() != null){
					String validityMsg = info.isValid();
					if(validityMsg != null && validityMsg.length() > 0){							
						setIsValid(false);
						JOptionPane.showMessageDialog(m_frame, validityMsg);
						
						// if there was an error then clear the value of the Wcm Component
						try{
							info.setUIComponent(null);
							// Then re-create the control and return out
							WcmPropInfo valueObj = createControlFactoryObj(info);
							setValueAt(valueObj, nRowIndex, VALUE_COL);
							return;
						}catch(Exception e){
		       				JOptionPane.showMessageDialog(m_frame, e.getMessage());
		       				return;
		    }	}	}
				
				fieldDef = getItemAt(nRowIndex);										
				if(fieldDef != null)
				{
	    			if(controlValue != null){
	    				String val = info.getStringValue();
			
	    				// The field def gets set, but it is not sent events unless the table knows
	    				// that this data needs updating
	    				fieldDef.setValue(val);
		    			m_value.setElementAt(info, nRowIndex);
	    			}else{
	    				// Without a component the condition's value text is cleared, but the
	    				// previous cell object stays in m_value.
	    				fieldDef.setValue("");
	    			}
				}else{
						if(controlValue != null)
							m_value.setElementAt(info, nRowIndex);
				}
			fireTableCellUpdated(nRowIndex,VALUE_COL);
			}
		}catch(Exception e){
			throw new WcmException("client.WcmPropertyModel.UpdateValue",
								   "An error occurred while in onUpdateValue(): {0}", 
								   e.getMessage());
	}	}

	/**
	 * Generate the correct control based on the PropertyDescription
	 */
	public WcmPropInfo createControlFactoryObj(WcmPropInfo info)
	{
		// Returns null when the input or the container is missing, for data type 7, or on any
		// error. onUpdateValue ignores null, so the value cell is then left unchanged.
		try {	
			if(info == null || m_mainContainer == null || info.getSearchPropertyDescription()==null){
				System.out.println("Received null parameter");
   				return null;
   			}
						
			// data type 7 gets no value control
			if(info.getDataType() == Property.TYPE_OBJECT){
				return null;
			}else {
				WcmPropInfo newInfo = new WcmPropInfo(info.getSearchPropertyDescription());
        	
				WcmUIComponent myComponent = m_controlFactory.getUIComponent(m_mainContainer,	
				                                            info.getSearchPropertyDescription(),
				                                            info.getObjType());
                // Single-value controls also receive the site preferences.
                if (myComponent instanceof WcmSVCtrl) {
                	m_dialogPanel.m_parent.getNetworkItem();
                	WcmSitePrefs myPrefs = WcmDlgItemImpl.getSitePreferences();
            	    ((WcmSVCtrl)myComponent).setSitePreferences(myPrefs);
                } 	
				newInfo.setUIComponent(myComponent);
				newInfo.setWrappedComponent((Component)myComponent);
			
				return newInfo;
			}	
        }catch (Exception e){
        	System.out.println("caught error in createControlFactoryObj(): " + e.getMessage());
        	return null;
	}	}
	
	/**
	 * Generate the correct operator control based on the PropertyDescription
	 */
	public WcmPropInfo getOperatorControlFactoryObj(WcmPropInfo info)
	{
		// Needs setContainer to have been called first; otherwise it returns null.
		boolean includeIsEqualForOVP = false;
		
		try {
			if(info == null || m_mainContainer == null || info.getPropertyDescription()==null){
				System.out.println("Received null parameter");
   				return null;
   			}
			
			// in template mode, when isMultiOS() is below 2, the operator
			// control also offers "Is Equal" for Object Verification Properties
			int multiOS = m_dialogPanel.m_parent.getLibraryPanel().isMultiOS();
			if(m_dialogPanel.m_parent.isTemplateModeSelected() &&
			   multiOS < 2){
			   includeIsEqualForOVP = true;
			}
						
			WcmPropInfo newInfo = new WcmPropInfo(info.getSearchPropertyDescription());
     			
			String[] propName = {"QueryOperatorDescriptions"} ;

			Properties prop = info.getSearchPropertyDescription().getProperties(propName);
		
			Iterator propIter = prop.iterator();
			// Only the first QueryOperatorDescriptions property is used. If there is none, the
			// returned info has no operator component, and onUpdateOperator will clear the
			// operator on an existing row rather than store it.
			if(propIter.hasNext()) {
			
				WcmUIComponent myComponent  = m_controlFactory.getUIComponent(m_mainContainer, 
                                                             (Property)propIter.next(), 
                                                             info.getSearchPropertyDescription(),
                                                             includeIsEqualForOVP);

				newInfo.setOperatorUIComponent(myComponent);
				newInfo.setWrappedOperatorComponent((Component)myComponent);
			}
   			return newInfo;			 
        }catch (Exception e){
        	System.out.println("caught error in getOperatorComboBox(): " + e.getMessage());
			e.printStackTrace();
        	return null;
	}	}	
}
