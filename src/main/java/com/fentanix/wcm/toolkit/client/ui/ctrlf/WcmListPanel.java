package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * WcmListPanel is responsible for showing an interface for user to input multiple value properties. *
 * Since only Choice List/Multiple Value Dialog Box based properties will 
 * use this component to set properties, it's a multi lines component.
 * 
 */

public class WcmListPanel extends JPanel implements WcmUIComponent
{
	/**
	 * Property name and value will be retrieved from here.
	 */
	protected VerbosePropertyDescription data;

	/**
	 * Used for show/input multiple values.
	 */
	private JList list;
	
	/**
	 * Copy of the list contents as of the last setValue. isModified compares the list against it.
	 */
	private DefaultListModel curValue = new DefaultListModel();
	/** 
	 * Constructor
	 * 
	 * Layout all controls used for WcmListPanel
	 * 
	 */
	public WcmListPanel(VerbosePropertyDescription theData) 
	{
		data = theData;
		setLayout(new BorderLayout());
		// Kept out of focus traversal so that tabbing skips the list.
		list = new JList(new DefaultListModel()) {
			public boolean isFocusTraversable(){
				return false;
			}
		};
		// The prototype fixes the cell size from this one string instead of measuring every
		// element. With 4 visible rows this sets the preferred height of the scroll pane.
		list.setPrototypeCellValue("Index 1234567890");
		list.setVisibleRowCount(4);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}
	/**
	 * Converts each element with WcmCtrlFactoryUtil.getObject. Elements that convert to null are
	 * dropped, so the result can hold fewer values than the list shows.
	 */
	public Object getValue()
	{
		DefaultListModel model = (DefaultListModel)list.getModel();
		Values values = ObjectFactory.getValues();
		Value value = null;
		Object obj = null;
		for (int i = 0; i < model.getSize(); i++)
		{
			value = ObjectFactory.getValue();
			obj = WcmCtrlFactoryUtil.getObject(data, model.getElementAt(i));
			if (obj != null)
				{
					PropertyUtil.setValueObjectValue(value, obj);
					values.add(value);
				}
		}
		return values;
	}
	
	/** 
	 *  New a value object with parameter, call setValue(value), 
     *  Set Value for control show.
	 */ 
	public void setValue(Object objValue, boolean saveCurValue)throws WcmException
	{		
		// The saved copy is taken before and restored after. The new value is shown, but
		// isModified still compares against the old contents.
		if ( saveCurValue){
			DefaultListModel tmpCurValue = new DefaultListModel();
			cloneModel(curValue, tmpCurValue);
			setValue(objValue);
			curValue = tmpCurValue;
		}else{
			setValue(objValue);
		}


	}
	
	public void setValue(Object objValue)throws WcmException
	{
		// A null value leaves both the list and the saved copy unchanged.
		if (objValue == null)
			return;
		DefaultListModel model = (DefaultListModel)list.getModel();
		if (objValue instanceof Date)
		{
			// A Date is appended to the current elements; every other kind of value replaces them.
			model.addElement(WcmCtrlFactoryUtil.getListElement(objValue));						
		}
		else
		{
			model.removeAllElements();
			if (objValue instanceof Object[])
			{
				Object[] values = (Object[])objValue;
				for (int i = 0; i < values.length; i++)
				{
					model.addElement(WcmCtrlFactoryUtil.getListElement(values[i]));
				}					
			}
			else if (objValue instanceof List)
			{
				List values = (List)objValue;
				for (int i = 0; i < values.size(); i++)
				{
					model.addElement(WcmCtrlFactoryUtil.getListElement(values.get(i)));
				}					
				
			}
			else
			{
				model.addElement(WcmCtrlFactoryUtil.getListElement(objValue));
			}
		}
		
		// For data type 5 each element gets braces only where they are missing, so "abc" and
		// "{abc" both become "{abc}".
		if (data.getDataType() == Property.TYPE_GUID)
		{
			StringBuffer strBuf = null;
			for (int j=0; j<model.getSize(); j++)
			{
				strBuf = new StringBuffer(model.getElementAt(j).toString());
				// make sure the value is enclosed in braces
				if (strBuf.length() == 0)
					continue;
				if (strBuf.charAt(0) != '{')
					strBuf.insert(0, '{');
				if (strBuf.charAt(strBuf.length()-1) != '}')
					strBuf.append('}');
				model.set(j, strBuf.toString());
			}
		}
		
		// After this the saved copy equals the list, so isModified returns false until the list
		// changes.
		cloneModel(model, curValue);
	}

	/**
	 * An empty list, or a data type not listed here, passes with null. Otherwise the error of the
	 * first failing element is returned.
	 */
	public WcmException validateValue()
	{
		DefaultListModel model = (DefaultListModel)list.getModel();
		WcmException err = null;
		if (model.size() > 0)
		{
			if (data.getDataType() == Property.TYPE_STRING
				||
				data.getDataType() == Property.TYPE_GUID )
			{
				err = validateString(model);
			}
			else if (data.getDataType() == Property.TYPE_DOUBLE)
			{
				err = validateDouble(model);
			}
			else if (data.getDataType() == Property.TYPE_INTEGER)
			{
				err = validateInteger(model);
			}
			else if (data.getDataType() == Property.TYPE_BOOLEAN)
			{
				err = validateBoolean(model);
			}
			else if (data.getDataType() == Property.TYPE_DATE)
			{
				err = validateMinMaxDate(model);
			}
		}
		return err;
	}

	public boolean isMultiLine()
	{
		return true;
	}
	
	/**
	 * Order is ignored. Equal size, with every shown element present in the saved copy, counts as
	 * unmodified, so [a, b] against [b, a] gives false.
	 */
	public boolean isModified(){
		
		DefaultListModel model = (DefaultListModel)list.getModel();

		if (model.getSize() != curValue.getSize()){
			return true;
		}else {
			for (int i = model.getSize()-1; i >=0; i--){
				if (!curValue.contains(model.getElementAt(i)))
					return true;
			}
		}
		return false;
	}
	/**
	 * Check the length of the string. It shouldn't be greater than
	 * the length indicated in property description
	 * @param model
	 * @return The error message if any. Otherwise, will return <code>null</code>.
	 */
	private WcmException validateString(DefaultListModel model)
	{
		String strValue = null;
		WcmException errStr = null;
		for (int i=0; i<model.size(); i++)
		{
			strValue = ((model.getElementAt(i)).toString());
			errStr = WcmCtrlFactoryUtil.checkStringLength(data, strValue);
			if (errStr != null)
				return errStr;
		}
		return null;
	}

	/**
	 * Check if each value in <code>model</code> is a boolean
	 * @param model
	 * @return The error message if any. Otherwise, will return <code>null</code>.
	 */
	private WcmException validateBoolean(DefaultListModel model)
	{
		for (int i=0; i<model.size(); i++)
		{
			// The comparison ignores case, so "TRUE" passes while "yes" or an empty string fails.
			if ((WcmString.compareIgnoreCase("true", (model.getElementAt(i)).toString()) != 0)
				&&
				(WcmString.compareIgnoreCase("false", (model.getElementAt(i)).toString()) != 0)			)
				{
					return new WcmException("client.WcmCtrlFactoryUtil.ValidateBooleanError",
					"Value of string {0} is not a valid Boolean value", (model.getElementAt(i)).toString());
				}
		}
		return null;
	}

	/**
	 * Check the value range of a double value. 
	 * It should be within the range indicated in the property description.
	 * @param model
	 * @return The error message if any. Otherwise, will return <code>null</code>.
	 */
	private WcmException validateDouble(DefaultListModel model)
	{
		WcmException errStr = null;
		String value = null;
		try {
			for (int i=0; i<model.size(); i++)
			{
				value = ((model.getElementAt(i)).toString());
				// Empty elements are skipped. Any exception, from parsing or from the range check,
				// yields the same generic error.
				if (value.length() != 0) {
					new Double(value); // test if legal #
					errStr = WcmCtrlFactoryUtil.checkDoubleRange(data, value);
					if (errStr != null)
						return errStr;
				}
			}
			return errStr;
		}
		catch (Exception e) 
		{
			return new WcmException("client.WcmListPanel.ValidateDoubleError", 
									"Expecting a double value.");
		}
	}


	/**
	 * Check the value range of Date value. 
	 * It should be within the range indicated in the property description.
	 * @param model
	 * @return The error message if any. Otherwise, will return <code>null</code>.
	 */
	private WcmException validateMinMaxDate(DefaultListModel model)
	{
		WcmException errStr = null;
		Object obj = null;
		for (int i=0; i<model.size(); i++)
		{
			obj = WcmCtrlFactoryUtil.getObject(data, model.getElementAt(i));
			// Elements that do not convert to a Date are not range-checked.
			if (obj instanceof Date)
				errStr = WcmCtrlFactoryUtil.checkMinMaxDate(data, (Date)obj);
			
			if (errStr != null)
				return errStr;
		
		}
		return null;
	}

	/**
	 * Check the value range of an integer value. 
	 * It should be within the range indicated in the property description.
	 * @param model
	 * @return The error message if any. Otherwise, will return <code>null</code>.
	 */
	private WcmException validateInteger(DefaultListModel model)
	{
		WcmException errStr = null;
		String value = null;
		try {
			for (int i=0; i<model.size(); i++)
			{
				value = ((model.getElementAt(i)).toString());
				if (value.length() != 0) {
					// Parsing rejects fractions such as "1.5" and values beyond int range such as
					// "2147483648".
					new Integer(value); // test if legal #
					errStr = WcmCtrlFactoryUtil.checkIntegerRange(data, value);
					if (errStr != null)
						return errStr;
				}
			}
			return errStr;
		}
		catch (Exception e) 
		{
			return new WcmException("client.WcmListPanel.ValidateIntegerError", 
									"Expecting an integer value");
		}
	}
	
	/**
	 * If members of a control are needed to enabled(disabled) with a corresponding panel, just add
	 * control member to following function.
	 */
	public void setEnabled(boolean enabled)
	{
		if (enabled)
		{
			super.setEnabled(true);
		}
		else
		{
			super.setEnabled(false);
			// Only the panel's own enabled flag changes. The list is recolored with a copy of the
			// panel background so it looks disabled, and it keeps that color when the panel is
			// enabled again.
			list.setBackground(new Color(getBackground().getRGB()));
		}
	}

	/**
	 * Interface methods
	 * No action is needed.
	 */
    public void addEditingStoppedListener(WcmCtrlfActionListener listener){
    }

	public void removeEditingStoppedListener(WcmCtrlfActionListener listener){
	}
	
	/**
	 * Copies element references, not the elements themselves. srcModel and destModel must be
	 * different models: given the same one, the clear empties it before anything is copied.
	 */
	public void cloneModel(DefaultListModel srcModel, DefaultListModel destModel)
	{
		destModel.removeAllElements();
		for (int i = 0; i < srcModel.size(); i++){
			destModel.addElement(srcModel.getElementAt(i));
		}
	}
	
}
