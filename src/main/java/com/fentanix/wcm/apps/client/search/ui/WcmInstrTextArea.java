package com.fentanix.wcm.apps.client.search.ui;

import javax.swing.JTextArea;

/**
 * A <code>JTextArea</code> that doesn't get focus.
 */
public class WcmInstrTextArea extends JTextArea
{
	/**
	 * Constructor using no initial string for the 
	 * <code>JTextArea</code> and of width 54 characters.
	 */
	public WcmInstrTextArea()
	{
		super();
		// Word wrapping at 54 columns, read-only, lets long instructions flow over several lines.
		this.setLineWrap(true);
		this.setWrapStyleWord(true);
		this.setEditable(false);
		this.setColumns(54);
	}

	/**
	 * Constructor using a given string for the 
	 * <code>JTextArea</code> and of width 54 characters.
    * @param text The initial text to be displayed
	 */
	public WcmInstrTextArea(String text)
	{
		super();
		this.setText(text);
		this.setLineWrap(true);
		this.setWrapStyleWord(true);
		this.setEditable(false);
		this.setColumns(54);
	}

	/**
	 * Should we transfer focus to this component.
	 * @return Boolean - true or false if new focus should be allowed.
	 */
	public boolean isFocusTraversable()
	{
		// Returning false keeps keyboard focus traversal from stopping on this read-only text.
		return(false);
	}
	
}
