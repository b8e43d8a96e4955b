/*
 * Builds small Swing pieces for the publish designer screens, a read-only wrapping instruction
 * area and a label over a separator, and joins a style template's input formats into one separated
 * string using texts from PublishAuthResource.
 */
package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerboseStyleTemplate;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

class PublishAuthUtil
{
	/**
	 * Creates a text area displaying a short description.
	 */
	static JComponent createInstructionsText( String desc )
	{
		JTextArea instructionsTxt;
		// Only a non-null description gets the subclass that opts out of focus traversal; the
		// empty area made by the no-argument form stays traversable.
		if (desc != null)
		{
			instructionsTxt = new JTextArea( desc )
			{
				public boolean isFocusTraversable()
				{
					return false;
				}
			};
		}
		else
		{
			instructionsTxt = new JTextArea();
		}
		instructionsTxt.setLineWrap( true );
		instructionsTxt.setWrapStyleWord( true );
		instructionsTxt.setEditable( false );
		instructionsTxt.setColumns( 44 );
		return instructionsTxt;
	}

	/**
	 * Creates a text area displaying a short description.
	 */
	static JComponent createInstructionsText()
	{
		return createInstructionsText( null );
	}

	static JPanel createHeaderPanel( String labelStr )
	{
		JPanel panel = new JPanel( new BorderLayout() );
		JLabel label = new JLabel( labelStr );
		panel.add( label, BorderLayout.CENTER );
		JSeparator sep = new JSeparator();
		panel.add( sep, BorderLayout.SOUTH );
		return panel;
	}

	static Object getInputFormatsString( VerboseStyleTemplate vstyleTempl )
	{

		List inputFormats = vstyleTempl.getInputFormats();
		Iterator it = inputFormats.iterator();
		StringBuffer inputFormatsString = new StringBuffer();
		while (it.hasNext())
		{
			Object inpFmtVal = it.next();

			// If conversion throws, this entry stays empty, but a separator is still appended
			// after it.
			String inputFormat = "";
			try
			{
				inputFormat = PropertyUtil.getString( inpFmtVal );
			}
			catch (Exception ex)
			{
				System.out.println( "Couldn't convert input format value to string" );
				ex.printStackTrace();
			}

			// all input formats
			if (inputFormat.compareToIgnoreCase( "*/*" ) == 0)
			{
				inputFormatsString.append( PublishAuthResource.allInputFormatsString );
			}
			else
			{
				inputFormatsString.append( inputFormat );
			}
			inputFormatsString.append( PublishAuthResource.commaString );
		}
		// Drops the separator after the last entry by removing one character, which relies on the
		// separator text being one character long.
		if (inputFormatsString.length() > 0)
		{
			inputFormatsString.deleteCharAt( inputFormatsString.length() - 1 );
		}

		return inputFormatsString.toString();

	}

}
