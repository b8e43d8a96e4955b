/*
 * Base class for a tab panel that shows a table under an instruction text. Subclasses set m_table
 * and m_parent and implement the paste and copy hooks. Table model changes are passed on as
 * 'modify' events to the registered listeners. A file save first asks the parent core to end any
 * cell edit. Ctrl+V, Ctrl+C and Ctrl+X key presses go to the subclass hooks, and other keys go to
 * an active combo-box cell editor.
 */
package com.fentanix.wcm.apps.client.search.ui;

import filenet.vw.toolkit.utils.datatransfer.IVWCBData;
import filenet.vw.toolkit.utils.table.VWTable;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Generic panel to be put in a tab folder.
 * Holds a table, an instruction text and handles copy, cut and paste keys.
 */

public abstract class WcmGenericTablePanel extends JPanel
												implements IWcmFileEventListener,
														   TableModelListener,
														   KeyListener
{

	protected final int HEIGHT_OFFSET = 2;

	/**
	 * Left null here, but stopEditing dereferences it whenever m_table is set, so subclasses must
	 * assign both.
	 */
	protected WcmSearchAuthCore m_parent = null;

	/**
	 * Null until a subclass assigns it; the last branch of keyPressed reads it without a null
	 * check.
	 */
	protected VWTable 					m_table;
	/**
	 * The constructor puts m_instrText into this panel but never adds the panel to this component;
	 * subclasses do that.
	 */
	protected JPanel   					m_instrPanel = new JPanel(new GridBagLayout());
	protected WcmInstrTextArea 			m_instrText = new WcmInstrTextArea();
	/**
	 * Listeners are notified in the order they were added; addElement does not check for
	 * duplicates.
	 */
	protected Vector					m_modifyEventListeners = new Vector();


	public WcmGenericTablePanel()
	{
		m_instrText.setBackground(this.getBackground());
		// A weight of 1.0 with HORIZONTAL fill lets the wrapped text stretch to the panel width.
		m_instrPanel.add(m_instrText,
			new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0) );
	}

	/** set the instruction text */
	public void setInstrText(String text)
	{
		m_instrText.setText(text);
	}

	public void fileSave(WcmFileSaveEvent event)
	{
		// Ends an in-progress cell edit so the saved data includes it.
		stopEditing();
	}

	/**  a table change has occurred .. notify the 'modify' listeners */
	public void tableChanged(TableModelEvent e)
	{
		fireModifyEvent();
	}

	protected boolean stopEditing()
	{
		if (m_table == null)
			return true;
		return m_parent.stopEditing(m_table);
	}
	
	/** add a 'modify' event listener */
	public void addModifyEventListener(IWcmModifyEventListener listener)
	{
		m_modifyEventListeners.addElement(listener);
	}

	/** remove a 'modify' event listener */
	public void removeModifyEventListener(IWcmModifyEventListener listener)
	{
		m_modifyEventListeners.removeElement(listener);
	}

	/** fire the 'modify' event to all listeners */
	public void fireModifyEvent()
	{
		WcmModifyEvent event = new WcmModifyEvent(this);
		// Indexed loop over the listeners in registration order.
		for (int i = 0; i < m_modifyEventListeners.size(); i++)
		{
			((IWcmModifyEventListener) m_modifyEventListeners.elementAt(i)).tabModified(event);
		}
	}
	
	public void fireUnModifyEvent()
	{
		WcmModifyEvent event = new WcmModifyEvent(this);
		for (int i = 0; i < m_modifyEventListeners.size(); i++)
		{
			((IWcmModifyEventListener) m_modifyEventListeners.elementAt(i)).tabUnModified(event);
		}

	}

	protected abstract void performPaste();

	protected abstract void performCopy(boolean isCut);

	public void keyPressed(KeyEvent e)
	{
		try
		{
			// Equality means Ctrl alone, so Ctrl+Shift+V does not match.
			if (e.getModifiers() == InputEvent.CTRL_MASK && e.getKeyCode() == KeyEvent.VK_V)
			{
				Object obj = e.getSource();
				Transferable transferData = null;
				Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable contents = cb.getContents(this);
				
				if (contents != null && contents instanceof Transferable)
				{
					transferData = contents;
				}
				
				if (transferData != null)
				{
					// getTransferData throws if the clipboard lacks this flavor; the catch block
					// then prints the error and the event is not consumed.
					String xmlString =((IVWCBData) transferData.getTransferData(WcmPasteXML.PASTEXML_DATAFLAVOR)).getContent();
					if (xmlString != null && xmlString.length() > 0)
					{
						if (obj instanceof VWTable)
						{
							performPaste();
						}
						// Consumed even when the source is not a table, so the source component
						// does not also paste the XML.
						e.consume();
					}
				}
				else  // clipboard is empty
				{
					if (obj instanceof VWTable)
					{
						// An empty clipboard swallows the key only for the table.
						e.consume();
					}
				}
			}
			else if (e.getModifiers() == InputEvent.CTRL_MASK && e.getKeyCode() == KeyEvent.VK_C)
			{
				Object obj = e.getSource();
				if (obj instanceof JTextField)
				{
					JTextField jtf = (JTextField)obj;
					String selText = jtf.getSelectedText();
					// With no text selected in the field, the whole panel's copy runs instead;
					// with a selection, the event passes through to the field's own copy.
					if (selText == null)
					{
						performCopy(false);
						e.consume();
					}
				}

				else if (obj instanceof VWTable)
				{
					performCopy(false);
					e.consume();
				}
			}
			else if (e.getModifiers() == InputEvent.CTRL_MASK && e.getKeyCode() == KeyEvent.VK_X)
			{
				Object obj = e.getSource();
				if (obj instanceof JTextField)
				{
					JTextField jtf = (JTextField)obj;
					String selText = jtf.getSelectedText();
					if (selText == null)
					{
						performCopy(true);
						e.consume();
					}
				}

				else if (obj instanceof VWTable)
				{
					performCopy(true);
					e.consume();
				}
			}

			// forward any other key to the table's combo box editor, if one is active
			else if (!(e.getSource() instanceof JTextField))
			{
				// Reached only for sources other than text fields.
				Component comp = m_table.getEditorComponent();
				if (comp instanceof JComboBox)
				{
					JComboBox boxComp = (JComboBox)comp;
					boxComp.requestFocus();
					boxComp.processKeyEvent(e);
					e.consume();
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a wrong clipboard flavor, is printed and the key event is
			// left unconsumed.
			System.out.println("Error in keyPressed(): " + ex.getMessage());
		}
	}

	public void keyReleased(KeyEvent e)
	{

	}

	public void keyTyped(KeyEvent e)
	{

	}

}
