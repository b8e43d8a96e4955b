package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * Panel used to control authoring of a publish template
 */
public class PublishAuthPanel extends JPanel
{
	/**
	 * This holds the number of times the firing of modified
	 * notifications has been disabled.  If the number is
	 * greater than zero it is disabled and zero enabled
	 */
    private int modifiedFireDisarmCount;
    private boolean debugOutput;

	/**
	 * Used to initialize the components for the first time
	 */
	void loadComponents()
	{
	}

	/**
	 * Set/reset the data required for this panel
	 */
	void setData(PublishAuthData data)
	{
	}

	/**
	 * See if another panelat this stage on the tab can be switched to
	 */
	boolean canSwitchFrom()
	{
		return true;
	}
	
	/**
	 * See if this panel can be swithed to on the tab
	 */
	boolean canSwitchTo()
	{
		return true;
	}
	
	/**
	* Tell this panel to apply all edited values to the passed
	* auth data
	*/
	boolean applyChanges()
	{
		return true;
	}
	
	/**
	 * @return Returns true if this panel has been modified
	 */
	boolean calculateModified()
	{
		return false;
	}

	/**
	 * @return Returns true if this panel can handle changing
	 * to a new object store selectable from the title panel.
	 * @param vlib Verbose library to which we are changing
	 */
	boolean validateObjectStoreChangingTo(VerboseLibrary vlib)
	{
		return true;
	}
	
	/*
	 * Default implementation is to return null
	 */
	protected PublishAuthData getData()
	{
		return null;
	}

	/**
	 * Reset selected state of a button without firing a modified notification
	 */
	protected final void setButtonSelectedDisarmModifiedFire(AbstractButton btn,
													 boolean selected)
	{
		// Listeners on btn may call fireModified during setSelected, and the disarm around it
		// keeps that from marking the data modified.
		disarmModifiedFire();
		btn.setSelected(selected);
		armModifiedFire();
	}

	/**
	 * Indicate that the data managed by this class has been modified
	 */
	protected final void fireModified()
	{
		// Only maintain data if indicated
		if (modifiedFireDisarmCount == 0)
		{
			// This is reached only when no disarm is outstanding. With the default getData
			// returning null, nothing is marked.
			PublishAuthData data = getData();
			if (data != null)
			{
				data.setModified();
			}
		}
	}
	
	/**
	 * Call disarmModifiedFire() to increment count that indicates
	 * no modified(s) should be fired
	 */
	protected final int disarmModifiedFire()
	{
		// Disarms nest, so each call needs a matching armModifiedFire before notifications resume.
		modifiedFireDisarmCount++;
		return modifiedFireDisarmCount;
	}

	/**
	 * Call armModifiedFire() to decrement disarm count that indicates
	 * ok to fire modified(s)
	 */
	protected final int armModifiedFire()
	{
		// The count is clamped at zero so an unmatched arm cannot drive it negative, which would
		// let a later single disarm leave firing enabled.
		if (modifiedFireDisarmCount > 0)
		{
			modifiedFireDisarmCount--;
		}
		return modifiedFireDisarmCount;
	}
	
	public void tempTrace(String s)
	{
		if (debugOutput)
		{
			System.out.println(s);
		}
	}
}
