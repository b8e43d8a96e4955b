/*
 * Holds a command's name, alias and selected value as strings, and clearData sets all three back
 * to null.
 */
package com.fentanix.wcm.toolkit.server.util.form;

public class CommandRef
{
	static private String KEY = "_CommandRef";

	public String commandName;
	public String commandAlias;
	public String commandSelected;

	public CommandRef(String name, String alias, String selected) throws Exception
	{
		commandName = name;
		commandAlias = alias;
		commandSelected = selected;
	}

	public void clearData()
	{
		commandName = null;
		commandAlias = null;
		commandSelected = null;

	}

}
