package com.fentanix.wcm.apps.client.publish.ui;

import java.util.EventObject;

/**
 * An event to accompany changes to the underlying publish template
 * which is represented by this object
 */
class PublishAuthDataEvent extends EventObject
{
	/**
	 * The types of changes possible - these can be OR'd together
	 */
	final static int MODIFIED = 1;
	/**
	 * Each basic type is a separate bit, so types can be combined.
	 */
	final static int TEMPLATE = 2;
	final static int APPLYPROPSCLASSDESC = 4;
	final static int LOCATIONFOLDER = 8;
	final static int LIBRARY = 16;

	/**
	 * The types of changes possible - these can be OR'd together
	 */
	final static int EVENT_MODIFIED = 1;
	/**
	 * Each event value adds MODIFIED to a type bit: 3 = 1|2, 5 = 1|4 and 9 = 1|8. The value 31
	 * sets all five bits and 0 sets none.
	 */
	final static int EVENT_TEMPLATE = 3;
	final static int EVENT_APPLYPROPSCLASSDESC = 5;
	final static int EVENT_LOCATIONFOLDER = 9;
	final static int EVENT_LIBRARY = 31;
	final static int EVENT_CLEARMODIFIED = 0;
	
	/*
	 * The type of the data change
	 */
	private int changeType;
	
	/**
	 * Generate the event with the type of data change provided
	 */
	PublishAuthDataEvent(Object source, int type)
	{
		super(source);	
		changeType = type;
	}

	/**
	 * Return the type of change that has occurred which is composed of
	 * values ored together
	 */
	public int getType()
	{
		return changeType;
	}
}
