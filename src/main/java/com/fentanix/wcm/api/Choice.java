package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 * <p/>
 * Represents an enumerated value.<p>
 * Use the methods in this class to access the properties of this
 * choice.  The values of these properties are defined when the
 * choice is created and are not modifiable.
 * <p>
 * A choice can optionally contain other choices, thereby
 * creating a hierarchy of choices.
 * <p>
 * A choice is defined within the context of a
 * ChoiceList.  If the parent ChoiceList does not specify a hierarchy of
 * choices, the choice will not contain any other choices.<br>
 */
public interface Choice extends Value, Serializable {

    //use these constants to determine the type of data
    //  contained in the choice

    /**
     * <p/>
     * Defines an integer value stored at a leaf node of the choice list.
     */
    public static final int CHOICE_INTEGER = 0;

    /**
     * Defines a string value stored at a leaf node of the choice list.
     */
    public static final int CHOICE_STRING = 1;

    /**
     * <p/>
     * Defines an integer value stored at a mid tier node of the choice list.
     * The label and name may be specified, but not selectable.
     */
    public static final int CHOICE_MID_NODE_INTEGER = 2;

    /**
     * <p/>
     * Defines a string value stored at a mid tier node of the choice list.
     * The label and name may be specified, but not selectable.
     */
    public static final int CHOICE_MID_NODE_STRING = 3;

    /**
     * Return the label for the Choice.
     * <p/>
     * Labels are used by UI applications for display purposes.
     * <p/>
     * label should be used when the application will do subsequent lookups to this label.
     *
     * @return the label for this choice
     */
    public abstract String getLabel();

    /**
     * Return the name for the Choice.
     * <p/>
     * Name should be used when an application will do subsequent lookups to this name.
     *
     * @return the name for this choice
     */
    public abstract String getName();

    /**
     * <p/>
     * Retrieve the choices that are contained within this choice.
     *
     * @return the list of choices contained by this choice
     *         or <code>null</code> if none are defined.
     */
    public abstract ChoiceList getContainedChoices();

    /**
     * <p/>
     * Return a flag indicating if this node contains a list of choices.
     * <p/>
     * A choice can optionally contain child choices, thereby making up a tree structure.
     * When this property returns true the {@link #getContainedChoices} method will
     * return the list of contained choices.
     *
     * @return true if this choice contains child choices.
     */
    public abstract boolean hasContainedChoices();

    /**
     * <p/>
     * Return the datatype for the value of this Choice
     *
     * @return one of the CHOICE_* constants
     */
    public abstract int getTypeId();

}
