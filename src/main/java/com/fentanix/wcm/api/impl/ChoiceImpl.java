package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Choice;
import com.fentanix.wcm.api.ChoiceList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;

/**
 * ChoiceImpl associates a value with a name and a label so that choice lists
 * of various types may have both a value and a name.
 *
 * @see com.fentanix.wcm.api.Choice
 * @see ValueImpl
 * @see BaseObjectImpl
 */
public final class ChoiceImpl
		extends ValueImpl
		implements Choice, Serializable
{
	// data members

	/* Name - name of the choice item */
	String name;

	/** Label - label of this class */
	String label;

	/** choiceList represents the choices that could be found in this choice */
	protected ChoiceList choiceList;

	/** getContainedChoices returns a ChoiceList
	 * of possible choices that can occur
	 * within this choice.  */
	public ChoiceList
	getContainedChoices()
	{
		// Each getter logs its value only at debug level; otherwise an info line is written on
		// every call.
		if (logger.isDebugEnabled())
		{
			logger.debug("[getter] getContainedChoices value:<"+choiceList+">");
		} else {
			logger.info("[getter] getContainedChoices");
		}
		return choiceList;
	}

    /**
     * Returns true if the choice can contain choices
     */
    public boolean hasContainedChoices()
	{
	    // type ids 2 and 3 are the choice types that hold nested choices
	    return type == 2 || type == 3;
    }

	/**
	 * Constructor - sets the passed fields.
	 *
	 * @param name name for the new choice
	 * @param label label for the new choice
	 * @param typeId type for the new choice
	 * @param value value for the new choice
	 */
	public ChoiceImpl(
		String name, String label,
		int typeId, Object value
	)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("[enter] ChoiceImpl name:<" + name + ">"
			             + " label:<" + label + ">"
			             + " typeId:<" + typeId + ">"
			             + " value:<" + value + ">");
		} else {
			logger.info("[enter] ChoiceImpl");
		}

		setName(name);
		setLabel(label);
		// setType runs after setTypeAndValue, so the last type write in the constructor is typeId.
		setTypeAndValue(typeId, value);
		setType(typeId);

		logger.info("[exit] ChoiceImpl");
	}

	/** setName sets the name of this Choice. */
	public void
	setName(String name)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("[setter] setName value:<" + name + ">");
		} else {
			logger.info("[setter] setName");
		}
		this.name = name;
	}

	/** setLabel sets the label of this Choice. */
	public void
	setLabel(String label)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("[setter] setLabel value:<" + label + ">");
		} else {
			logger.info("[setter] setLabel");
		}

		this.label = label;
	}

	/** getName returns the name of this Choice. */
	public String
	getName()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("[getter] getName value:<" + name + ">");
		} else {
			logger.info("[getter] getName");
		}
		return name;
	}

	/** getLabel returns the label of this Choice. */
	public String
	getLabel()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("[getter] getLabel value:<" + label + ">");
		} else {
			logger.info("[getter] getLabel");
		}
		return label;
	}

	/** getTypeId - returns the type enum */
	public int
	getTypeId()
	{
		// The type id is the one held by ValueImpl.
		return super.getType();
	}

	/** getChoiceList returns the ChoiceList for this Choice. */
	public ChoiceList
	getChoiceList()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("[getter] getChoiceList value:<" + choiceList + ">");
		}
		else
		{
			logger.info("[getter] getChoiceList");
		}
		return choiceList;
	}

	/** setChoiceList sets the ChoiceList for this Choice. */
	public void
	setChoiceList(ChoiceList cl)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("[setter] setChoiceList value:<" + cl + ">");
		}
		else
		{
			logger.info("[setter] setChoiceList");
		}

		// The list is stored by reference, not copied.
		this.choiceList = cl;
	}

	private static final Logger logger
			= Logger.getLogger(ChoiceImpl.class);

	// data - for serialization
	private static final long serialVersionUID = -4846791583317622778L;
	private static final String NAME = "name";
	private static final String LABEL = "label";
	private static final String TYPE = "type";
	private static final String CHOICE_LIST = "choiceList";
	private static final String IBMAP = "ibmap";
	/**
	 * Only fields declared here can be put or read through PutField and GetField. name, label and
	 * choiceList travel inside the single ibmap entry, so renaming a key or changing
	 * serialVersionUID breaks reading streams written before.
	 */
	private static final ObjectStreamField[] serialPersistentFields = {
		new ObjectStreamField(TYPE, int.class),
		new ObjectStreamField(IBMAP, HashMap.class)
	};

	// methods - for serialization
	/** ChoiceImpl members -- to use in serialization */
	private void
	writeObject(java.io.ObjectOutputStream s) throws IOException
	{
		Logger sl = Util.serializableLogger;
		if (sl.isDebugEnabled()) sl.debug("writeObject "+this);
		if (sl.isDebugEnabled()) sl.debug("writeObject s.putFields");
		ObjectOutputStream.PutField pf = s.putFields();
		// A fresh map on each write; a new member needs a key here and a matching read in
		// readObject.
		HashMap ibmap = new HashMap();
		ibmap.put(NAME, name);
		ibmap.put(LABEL, label);
		ibmap.put(CHOICE_LIST, choiceList);
		if (sl.isDebugEnabled()) sl.debug("writeObject pf.put ibmap "+ibmap);
		pf.put(IBMAP, ibmap);

		if (sl.isDebugEnabled()) sl.debug("writeObject s.writeFields");
		// Must follow every pf.put call; puts after writeFields are not written.
		s.writeFields();
		if (sl.isDebugEnabled()) sl.debug("writeObject done ChoiceImpl");
	}

	/** ChoiceImpl members -- to use in deserialization */
	@SuppressWarnings("unchecked")
	private void
	readObject(java.io.ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		Logger sl = Util.serializableLogger;
		if (sl.isDebugEnabled()) sl.debug("readObject "+this);
		if (sl.isDebugEnabled()) sl.debug("readObject s.readFields");
		ObjectInputStream.GetField gf = s.readFields();
		if (sl.isDebugEnabled()) sl.debug("readObject gf.get ibmap");
		// A stream without ibmap gives null here, and the next line then throws
		// NullPointerException. An absent key leaves that member null.
		HashMap ibmap = (HashMap)gf.get(IBMAP, null);
		if (sl.isDebugEnabled()) sl.debug("readObject ibmap "+ibmap);
		// These casts must match the types put into the map by writeObject.
		name = (String)ibmap.get(NAME);
		label = (String)ibmap.get(LABEL);
		choiceList = (ChoiceList)ibmap.get(CHOICE_LIST);
		if (sl.isDebugEnabled()) sl.debug("readObject done ChoiceImpl");
	}
}
