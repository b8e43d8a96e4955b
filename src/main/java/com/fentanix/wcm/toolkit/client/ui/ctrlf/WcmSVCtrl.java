/*
 * Read-only text field with a "..." button that edits a single-valued property through a modal
 * dialog. The button picks a calendar dialog for date properties, a user dialog for the Creator,
 * LastModifier and LockOwner names, and a choice-list dialog otherwise, all from WcmDialogFactory
 * with this control as owner. On OK the dialog's data goes through setValue, which formats it into
 * the text field, while curValue keeps the earlier text so isModified turns true. getValue turns
 * the text back into a typed object, and editing-stopped listeners are told after each dialog
 * closes.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.security.WcmUserGroupItem;
import com.fentanix.wcm.toolkit.client.util.WcmDate;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

/**
 * Controls for displaying Single valued properties.
 */
public class WcmSVCtrl extends JPanel implements WcmUIComponent {
	private JButton moreButton;
	private JTextField textField;
	private Container parentContainer;
	private VerbosePropertyDescription data;
	/**
	 * Holds this control so the anonymous listener can pass it to the dialog factory.
	 */
	private WcmSVCtrl svCtrl;
	/**
	 * Text shown after the last outside call to setValue; isModified compares the field against
	 * it.
	 */
	private String curValue = new String("");
	/**
	 * User or group chosen for the user-name properties; getValue returns it instead of the text.
	 */
	private WcmUserGroupItem curUserValue = null;
	private EventListenerList listenerList = new EventListenerList();
       private WcmSitePrefs m_sitePref = null;
	private static final String CREATOR = "Creator";
	private static final String LAST_MODIFIER = "LastModifier";
	private static final String LOCK_OWNER = "LockOwner";
	
	/**
	 * Constructor.
	 */
	public WcmSVCtrl(Container frame, VerbosePropertyDescription theData) {
		data = theData;
		parentContainer = frame;
		svCtrl = this;
		createComponent();
		layoutComponent();
		// Add event listener.
		moreButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					WcmDialogComponent svDialog = null;
					// Data type 3 is a date property
					if (data.getDataType() == Property.TYPE_DATE) {
						svDialog = WcmDialogFactory.getSVCalendarDialog(parentContainer, data, svCtrl);
					}
					else {
						// Names are matched case-insensitively, so for example "creator" also
						// opens the user dialog.
						if ((data.getName().compareToIgnoreCase(CREATOR) == 0) ||
							(data.getName().compareToIgnoreCase(LAST_MODIFIER) == 0) ||
							(data.getName().compareToIgnoreCase(LOCK_OWNER) == 0))
							svDialog = WcmDialogFactory.getSVUserDialog(parentContainer, data, svCtrl);
						else
							svDialog = WcmDialogFactory.getSVChoiceListDialog(parentContainer, data, svCtrl);
					}
					if (svDialog != null)
					{
						int status = svDialog.showDialog();
						if (status == WcmUIComponentConstants.STATUS_OK)
						{
    						Object value = svDialog.getData();
							try {
								// Keeping the old baseline makes the new text count as a change:
								// with curValue "A" and a dialog result shown as "B", isModified
								// returns true afterwards.
								String tmpCurValue = curValue;
								setValue(value);
								curValue = tmpCurValue;
							}
							catch (Exception ex) {}
						}
						// Listeners are notified once the dialog closes, whether the user pressed
						// OK or Cancel.
						WcmCtrlFactoryUtil.fireEditingStopped(listenerList, textField, evt);

					}
					if (parentContainer != null) parentContainer.requestFocus();
				}
			});

		applyComponentOrientation(parentContainer.getComponentOrientation());
	}

        public void setSitePreferences(WcmSitePrefs siteprefs)
        {
            m_sitePref = siteprefs;
        }

        public WcmSitePrefs getSitePreferences()
        {
            return m_sitePref;
        }

	/**
	 * Get the value in JTextField as a property.
	 */
	public Object getValue() {
		// For date properties with a search description the text is parsed into a WcmDate by
		// PropertyUtil; other date properties fall through to WcmCtrlFactoryUtil.getObject like
		// plain values.
		if (data != null && data.getDataType() == Property.TYPE_DATE) {
		    PropertyDescription propDesc = data.getPropertyDescription();
			if (propDesc != null && propDesc instanceof SearchPropertyDescription)
			{	
				return (Object) PropertyUtil.getWcmDate(textField.getText());
			}
		} 
		else
		{
			// User-name properties return the stored WcmUserGroupItem, since the text holds only
			// its name.
			if ((data.getName().compareToIgnoreCase(CREATOR) == 0) ||
				(data.getName().compareToIgnoreCase(LAST_MODIFIER) == 0) ||
				(data.getName().compareToIgnoreCase(LOCK_OWNER) == 0))
				return (Object) curUserValue;
		} 
	
		return WcmCtrlFactoryUtil.getObject(data, textField.getText());
	}
	
	/**
	 * Only date properties are checked: the value's date, taken from a WcmDate or used as a Date,
	 * is tested against the property's minimum and maximum, and a null value passes.
	 */
	public WcmException validateValue() {
		WcmException err = null;
		
		if (data.getDataType() == Property.TYPE_DATE) {
			Object value = getValue();
			if (value != null) {
				Date dateValue = null;
				if (value instanceof WcmDate) 
					dateValue = ((WcmDate) value).getDate();
				else
					dateValue = (Date) value;
				if ((err = WcmCtrlFactoryUtil.checkMinMaxDate(data, dateValue)) != null)
					return err;
			}
		}
		
		return err;
	}

	/**
	 * Value wrappers are unwrapped first. A Date shows date and time in the default locale format,
	 * a WcmDate shows date only or date and time per its flag, a user item is stored and shown by
	 * name, anything else uses toString, and null clears both the text and the stored user. The
	 * displayed text then becomes the new baseline, so isModified is false right after this call.
	 */
	public void setValue(Object objValue) throws WcmException {
		if (objValue != null) {
			Object value = objValue;

			if (value instanceof Value )
 			   value = ((Value)value).getValue();

		    if (value instanceof java.util.Date) {
                textField.setText(DateFormat.getDateTimeInstance().format((java.util.Date) value));
            }
			else if (value instanceof WcmDate) {
			    WcmDate date = (WcmDate) value;
				if (date.getUseDateOnly())
                	textField.setText(DateFormat.getDateInstance().format(date.getDate()));
				else
					textField.setText(DateFormat.getDateTimeInstance().format(date.getDate()));
			}
			else if (value instanceof WcmUserGroupItem) {
			    WcmUserGroupItem userItem = (WcmUserGroupItem) value;
				curUserValue = userItem;
				textField.setText(userItem.getName());
			}
			else {
                textField.setText(value.toString());
            }	
		}
		else {
            textField.setText("");
            curUserValue = null;
        }	
		curValue = textField.getText();
	}

	/**
	 * Returns false for Single value property controls.
	 */
	public boolean isMultiLine() {
		return false;
	}	

	public boolean isModified() {
		String value = textField.getText();
		return !value.equals(curValue);
	}

	public String toString() {
		return WcmCtrlFactoryUtil.toString(getClass().getName(), data);	
	}


	/**
	 * The field cannot be typed into or reached by focus traversal, so the button's dialogs are
	 * the only way to change it; text alignment follows the parent's left-to-right or
	 * right-to-left orientation.
	 */
	protected void createComponent() {
		textField = new JTextField(15) { 
			public boolean isFocusTraversable () { 
				return false;
			}
		};
		textField.setEditable(false);
		textField.setHorizontalAlignment( parentContainer.getComponentOrientation() == ComponentOrientation.LEFT_TO_RIGHT ? 
		                                  SwingConstants.LEFT :
										  SwingConstants.RIGHT);
			
		moreButton = new JButton("...");
		moreButton.setMargin(new Insets(0, 1, 0, 1));
	}
	

	/**
	 * The text field takes the spare width and fills horizontally; the button stays at its natural
	 * size one column to the right with a 1-pixel left gap.
	 */
	protected void layoutComponent() {
		setLayout(new GridBagLayout());

		GridBagConstraints gbCons = new GridBagConstraints();
		initGridBagConstraints(gbCons);
		gbCons.weightx = 0.9;
		add(textField, gbCons);

		gbCons.gridx++;
		gbCons.weightx = 0.0;
		gbCons.fill = GridBagConstraints.NONE;
		gbCons.insets = new Insets(0, 1, 0, 0);
		add(moreButton, gbCons);
	}	

	private void initGridBagConstraints(GridBagConstraints gbCons) {
		gbCons.anchor = GridBagConstraints.CENTER;
		gbCons.fill = GridBagConstraints.HORIZONTAL;
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		gbCons.gridwidth = 1;
		gbCons.gridheight = 1;
		gbCons.weightx = 0.0;
		gbCons.weighty = 0.0;
	}

	/**
	 * The panel is enabled before its children and disabled only after them, keeping the text
	 * field and button in step with it.
	 */
	public void setEnabled (boolean enabled) {
		if ( enabled ) {
			super.setEnabled(true);
		}
		textField.setEnabled(enabled);
		moreButton.setEnabled(enabled);
		if ( !enabled ) {
			super.setEnabled(false);
		}
	}

	public JButton getMoreButton() {
		return moreButton;
	}

	public void addEditingStoppedListener(WcmCtrlfActionListener listener) {
		listenerList.add(WcmCtrlfActionListener.class, listener);
	}
	
	public void removeEditingStoppedListener(WcmCtrlfActionListener listener) {
		listenerList.remove(WcmCtrlfActionListener.class, listener);
	}
}
