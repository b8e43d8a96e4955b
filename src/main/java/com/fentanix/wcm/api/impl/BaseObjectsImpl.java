package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.AuditDefinitions;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.CustomObjects;
import com.fentanix.wcm.api.Documents;
import com.fentanix.wcm.api.Domains;
import com.fentanix.wcm.api.EventActions;
import com.fentanix.wcm.api.FeatureAddOns;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.Links;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.PublishRequests;
import com.fentanix.wcm.api.PublishTemplates;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.ReadableMetadataObjects;
import com.fentanix.wcm.api.Realms;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.SecurityPolicies;
import com.fentanix.wcm.api.StoredSearches;
import com.fentanix.wcm.api.StyleTemplates;
import com.fentanix.wcm.api.Subscriptions;
import com.fentanix.wcm.api.Users;
import com.fentanix.wcm.api.WorkflowDefinitions;
import com.fentanix.wcm.api.WorkflowSubscriptions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * A single ArrayList that serves as every typed collection interface listed. Elements are cast to
 * ReadableMetadataObject when filtered or sorted, and to BaseObject in orderByProperty, so any
 * other element type raises ClassCastException. The filter methods return new lists, while
 * orderByProperty reorders this list in place.
 */
public class BaseObjectsImpl extends ArrayList implements
	Serializable,
	BaseObjects,
	AuditDefinitions,
	ClassDescriptions,
	ChoiceLists,
	CustomObjects,
	Documents,
	Domains,
	EventActions,
	FeatureAddOns,
	Folders,
	Groups,
	Links,
	ObjectStores,
	PropertyDescriptions,
	PublishRequests,
	PublishTemplates,
	Realms,
	SearchPropertyDescriptions,
	SecurityPolicies,
	StoredSearches,
	StyleTemplates,
	Subscriptions,
	Users,
	WorkflowSubscriptions,
        WorkflowDefinitions


{

    /**
     * Changing this value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -4846791583317622779L;

    /**
     * Orders list elements by a string property. The comparison is case-insensitive and ordinal,
     * or case-sensitive through a collator when a locale is given.
     */
    private static class BaseObjectsStringComparator implements Comparator {
        private String propName = null;

        private Locale locale = null;

        private Collator collator = null;

        private boolean caseSensitive = false;

        BaseObjectsStringComparator(String propName, Locale loc, boolean caseSensitive) {
            this.propName = propName;
            this.locale = loc;
            this.caseSensitive = caseSensitive;
            // A collator exists only for a non-null locale. Without one, case-sensitive comparison
            // falls back to String.compareTo.
            if (locale != null) {
                collator = Collator.getInstance(locale);

                // Set collator's strength so comparison is case-sensitive.
                collator.setStrength(Collator.IDENTICAL);
            }
        }

        public int compare(Object o1, Object o2) {
            // A null list element sorts before any object, and its property is never read.
            int retVal = compareThemForNull(o1, o2);
            if (retVal != DK) {
                return retVal;
            }
            String str1 = null;
            String str2 = null;
            // Comparator.compare cannot throw the checked PropertyNotFoundException, so each
            // comparator rethrows it as the unchecked BaseRuntimeException, which propagates out
            // of Collections.sort.
            try {
                str1 = ((ReadableMetadataObject) o1).getPropertyStringValue(propName);
                str2 = ((ReadableMetadataObject) o2).getPropertyStringValue(propName);
            } catch (PropertyNotFoundException pnfe) {
                // TO DO: Internationalize message.
                BaseRuntimeException bre = new BaseRuntimeException();
                throw bre;
            }

            // A missing string value sorts before any present one.
            retVal = compareThemForNull(str1, str2);
            if (retVal != DK) {
                return retVal;
            }

            // When caseSensitive is false, the locale and collator are ignored and the comparison
            // is ordinal, ignoring case; orderByProperty uses this for code 5.
            if (!(caseSensitive)) {
                return str1.compareToIgnoreCase(str2);
            } else {
                if (collator != null) {
                    return collator.compare(str1, str2);
                } else {
                    return str1.compareTo(str2);
                }
            }
        } // compare()
    } // class BaseObjectsStringComparator

    /**
     * Orders list elements by a double property using <, so the result stays in -1..1.
     */
    private static class BaseObjectsDoubleComparator implements Comparator {
        private String s_propName; // Property name

        BaseObjectsDoubleComparator(String propName) {
            s_propName = propName;
        }

        public int compare(Object o1, Object o2) {
            int retVal = compareThemForNull(o1, o2);
            if (retVal != DK) {
                return retVal;
            }
            double dbl1 = 0;
            double dbl2 = 0;
            try {
                dbl1 = ((ReadableMetadataObject) o1).getPropertyDoubleValue(s_propName);
                dbl2 = ((ReadableMetadataObject) o2).getPropertyDoubleValue(s_propName);
                return (dbl1 < dbl2 ? LT : dbl1 == dbl2 ? EQ : GT);
            } catch (PropertyNotFoundException pnfe) {
                // TO DO: Internationalize message.
                BaseRuntimeException bre = new BaseRuntimeException();
                throw bre;
            }
        }
    } // class BaseObjectsDoubleComparator

    private static class BaseObjectsIntegerComparator implements Comparator {
        private String s_propName; // Property name

        BaseObjectsIntegerComparator(String propName) {
            s_propName = propName;
        }

        public int compare(Object o1, Object o2) {
            int retVal = compareThemForNull(o1, o2);
            if (retVal != DK) {
                return retVal;
            }
            int int1 = 0;
            int int2 = 0;
            try {
                int1 = ((ReadableMetadataObject) o1).getPropertyIntValue(s_propName);
                int2 = ((ReadableMetadataObject) o2).getPropertyIntValue(s_propName);
                // Comparing with < and == rather than subtracting keeps the result in -1..1 and
                // cannot overflow. By contrast, int1 - int2 with Integer.MIN_VALUE and 1 would
                // wrap to a large positive number and sort the smallest value last.
                return (int1 < int2 ? LT : int1 == int2 ? EQ : GT);
            } catch (PropertyNotFoundException pnfe) {
                // TO DO: Internationalize message.
                BaseRuntimeException bre = new BaseRuntimeException();
                throw bre;
            }
        }
    } // class BaseObjectsIntegerComparator

    /**
     * Orders list elements by a binary property using the rules of compareThem(byte[], byte[]).
     */
    private static class BaseObjectsBinaryComparator implements Comparator {
        private String s_propName; // Property name

        BaseObjectsBinaryComparator(String propName) {
            s_propName = propName;
        }

        public int compare(Object o1, Object o2) {
            int retVal = compareThemForNull(o1, o2);
            if (retVal != DK) {
                return retVal;
            }
            byte[] b1 = null;
            byte[] b2 = null;
            try {
                b1 = ((ReadableMetadataObject) o1).getPropertyBinaryValue(s_propName);
                b2 = ((ReadableMetadataObject) o2).getPropertyBinaryValue(s_propName);
            } catch (PropertyNotFoundException pnfe) {
                // TO DO: Internationalize message.
                BaseRuntimeException bre = new BaseRuntimeException();
                throw bre;
            }
            return compareThem(b1, b2);
        }
    } // class BaseObjectsBinaryComparator

    private static class BaseObjectsBooleanComparator implements Comparator {
        private String s_propName; // Property name

        BaseObjectsBooleanComparator(String propName) {
            s_propName = propName;
        }

        public int compare(Object o1, Object o2) {
            int retVal = compareThemForNull(o1, o2);
            if (retVal != DK) {
                return retVal;
            }
            boolean bool1 = false;
            boolean bool2 = false;
            try {
                bool1 = ((ReadableMetadataObject) o1).getPropertyBooleanValue(s_propName);
                bool2 = ((ReadableMetadataObject) o2).getPropertyBooleanValue(s_propName);
                // True sorts before false. (true, false) gives LT, (false, true) gives GT, and
                // matching values give EQ. This is the reverse of Boolean.compareTo, so swapping
                // in that method would flip the sort order.
                return (bool1 && !bool2 ? LT : bool1 == bool2 ? EQ : GT);
            } catch (PropertyNotFoundException pnfe) {
                // TO DO: Internationalize message.
                BaseRuntimeException bre = new BaseRuntimeException();
                throw bre;
            }
        }
    } // class BaseObjectsBooleanComparator

    private static class BaseObjectsDateComparator implements Comparator {
        private String s_propName; // Property name

        BaseObjectsDateComparator(String propName) {
            s_propName = propName;
        }

        public int compare(Object o1, Object o2) {
            int retVal = compareThemForNull(o1, o2);
            if (retVal != DK) {
                return retVal;
            }
            Date d1 = null;
            Date d2 = null;
            try {
                d1 = ((ReadableMetadataObject) o1).getPropertyDateValue(s_propName);
                d2 = ((ReadableMetadataObject) o2).getPropertyDateValue(s_propName);
            } catch (PropertyNotFoundException pnfe) {
                // TO DO: Internationalize message.
                BaseRuntimeException bre = new BaseRuntimeException();
                throw bre;
            }

            // A null date sorts before any date.
            retVal = compareThemForNull(d1, d2);
            if (retVal != DK) {
                return retVal;
            }
            // Once before and equals are both false, d1 is strictly after d2, so the result is GT.
            return d1.before(d2) ? LT : d1.equals(d2) ? EQ : GT;
        }
    } // class BaseObjectsDateComparator

    /**
     * Orders list elements by an object-valued property: by object type, then by id, then by
     * object store id.
     */
    private static class BaseObjectsObjectComparator implements Comparator {
        private String s_propName; // Property name

        BaseObjectsObjectComparator(String propName) {
            s_propName = propName;
        }

        public int compare(Object o1, Object o2) {
            int retVal = compareThemForNull(o1, o2);
            if (retVal != DK) {
                return retVal;
            }
            BaseObject bo1 = null;
            BaseObject bo2 = null;
            try {
                // The property value is cast to BaseObject, so a value of any other type raises
                // ClassCastException here.
                bo1 = (BaseObject) ((ReadableMetadataObject) o1).getPropertyValue(s_propName);
                bo2 = (BaseObject) ((ReadableMetadataObject) o2).getPropertyValue(s_propName);
            } catch (PropertyNotFoundException pnfe) {
                // TO DO: Internationalize message.
                BaseRuntimeException bre = new BaseRuntimeException();
                throw bre;
            }

            // A null property value sorts before any object.
            retVal = compareThemForNull(bo1, bo2);
            if (retVal != DK) {
                return retVal;
            }

            // Compare by object type, then id, then object store id.
            int val = 0;

            // Different object types order by type code alone. Id and object store id are compared
            // only when the types match. Ids compare ignoring case, so "ABC" and "abc" fall
            // through to the object store id.
            int int1 = bo1.getObjectType();
            int int2 = bo2.getObjectType();
            if (int1 != int2) {
                return (int1 < int2 ? LT : int1 == int2 ? EQ : GT);
            }

            String str1a = bo1.getId();
            String str2a = bo2.getId();
            retVal = compareThemForNull(str1a, str2a);
            if (retVal != DK) {
                return retVal;
            }
            if ((val = str1a.compareToIgnoreCase(str2a)) != 0) {
                return val;
            }

            String str1b = bo1.getObjectStoreId();
            String str2b = bo2.getObjectStoreId();
            retVal = compareThemForNull(str1b, str2b);
            if (retVal != DK) {
                return retVal;
            }
            return str1b.compareToIgnoreCase(str2b);
        } // compare
    } // class BaseObjectsObjectComparator

    private static final int LT = -1;

    private static final int GT = 1;

    private static final int EQ = 0;

    // Marker: neither value is null, so a real comparison is needed.
    private static final int DK = 99;

    // Custom serialization routines for this class.
    private void writeObject(ObjectOutputStream s)
            throws IOException {
        Logger sl = Util.serializableLogger;
        if (sl.isDebugEnabled()) {
            // Concatenating this calls the list's toString, which walks every element, so it is
            // built only when debug logging is on.
            sl.debug("writeObject BaseObjectsImpl " + this);
        }
        // defaultWriteObject writes only fields declared in this class. The elements are written
        // by ArrayList's own serialization, which runs before this method because superclass data
        // is handled first.
        s.defaultWriteObject();
        if (sl.isDebugEnabled()) {
            sl.debug("writeObject done BaseObjectsImpl");
        }
        return;
    } // writeObject()

    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException {
        Logger sl = Util.serializableLogger;
        if (sl.isDebugEnabled()) {
            sl.debug("readObject BaseObjectsImpl " + this);
        }
        // Superclass data is restored before this method runs, so the elements are already present
        // when this is logged above. defaultReadObject restores only fields declared in this
        // class.
        s.defaultReadObject();
        if (sl.isDebugEnabled()) {
            sl.debug("readObject done BaseObjectsImpl");
        }
        return;
    } // readObject()

    /**
     * Create a filtered list from this list.
     *
     * @param propertyName      The property to compare against for each item in
     *                          the list's parameterValue. This must be a <code>boolean</code> property.
     * @param op                The comparison operator: 1 for <i>equal</i> or 2
     *                          for <i>not equal</i>.
     * @param parameterValue    The value specified in the comparison parameter.
     * @return Resulting filtered list.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObjects filterByProperty(String propertyName,
            int op, boolean parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] filterByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] filterByProperty");
        }
        logger.info("[exit] filterByProperty");
        // Delegates with justOne as false, so every match is kept in list order. The result is a
        // new list holding the same element objects, and this list is unchanged.
        return filterByProperty(propertyName, op, parameterValue, false);
    } // filterByProperty

    /**
     * Create a filtered list from this list.
     *
     * @param propertyName   The property to compare against for each item in the list's
     *                       parameterValue. This must be a <code>boolean</code> property.
     * @param op             The comparison operator: 1 for <i>equal</i> or 2
     *                       for <i>not equal</i>.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    private ReadableMetadataObjects filterByProperty(String propertyName,
            int op, boolean parameterValue, boolean justOne)
            throws PropertyNotFoundException {
        ReadableMetadataObjects filteredList = new BaseObjectsImpl();
        // Only equal (1) and not equal (2) apply to boolean values.
        if ((op != 1) && (op != 2)) {
            // Returning before the loop means an unsupported op never reads any item's property.
            return filteredList;
        }
        // Check each member of the list looking for values that
        // match the operator's criteria.
        Iterator it = this.iterator();
        while (it.hasNext()) {
            ReadableMetadataObject wo = (ReadableMetadataObject) it.next();
            boolean valueFromListItem = wo.getPropertyBooleanValue(propertyName);
            if (((op == 1) && (parameterValue == valueFromListItem))
                    || ((op == 2) && (parameterValue != valueFromListItem))) {
                filteredList.add(wo);
                // With justOne set, the loop stops at the first match in list order.
                if (justOne) {
                    break;
                }
            }
        }
        return filteredList;
    } // filterByProperty

    /**
     * Create a filtered list from this list using a date property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>Date</code> type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObjects filterByProperty(String propertyName,
            int op, Date parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] filterByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] filterByProperty");
        }
        logger.info("[exit] filterByProperty");
        return filterByProperty(propertyName, op, parameterValue, false);
    } // filterByProperty

    /**
     * Create a filtered list from this list using a date property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>Date</code> type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list with only the 1st matching item.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    private ReadableMetadataObjects filterByProperty(String propertyName,
            int op, Date parameterValue, boolean justOne)
            throws PropertyNotFoundException {
        ReadableMetadataObjects filteredList = new BaseObjectsImpl();
        // Check each member of the list looking for values that
        // match the operator's criteria.
        Iterator it = this.iterator();
        while (it.hasNext()) {
            ReadableMetadataObject wo = (ReadableMetadataObject) it.next();
            Date valueFromListItem = wo.getPropertyDateValue(propertyName);
            boolean addIt = false;
            // compareThem puts null first. A null parameter makes every non-null item GT, and a
            // null item date is LT any non-null parameter. So op 5 with a non-null date also
            // selects items whose date is null, and op 1 with a null parameter selects only items
            // whose date is null.
            int tri = compareThem(valueFromListItem, parameterValue); // -1/0/1
            // 1 equal, 2 not equal, 3 greater, 4 greater or equal, 5 less, 6 less or equal
            switch (op) {
                case 1:
                    if (tri == EQ) {
                        addIt = true;
                    }
                    break;
                case 2:
                    if (tri != EQ) {
                        addIt = true;
                    }
                    break;
                case 3:
                    if (tri > EQ) {
                        addIt = true;
                    }
                    break;
                case 4:
                    if (tri >= EQ) {
                        addIt = true;
                    }
                    break;
                case 5:
                    if (tri < EQ) {
                        addIt = true;
                    }
                    break;
                case 6:
                    if (tri <= EQ) {
                        addIt = true;
                    }
                    break;
            }
            if (addIt) {
                filteredList.add(wo);
                // With justOne set, the loop stops at the first match in list order.
                // findByProperty relies on this to return the earliest matching item.
                if (justOne) {
                    break;
                }
            }
        }
        return filteredList;
    } // filterByProperty

    /**
     * Create a filtered list from this list using a double property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>Double</code>
     *                       type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObjects filterByProperty(String propertyName,
            int op, double parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] filterByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] filterByProperty");
        }
        logger.info("[exit] filterByProperty");
        return filterByProperty(propertyName, op, parameterValue, false);
    } // filterByProperty

    /**
     * Create a filtered list from this list using a double property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>Double</code>
     *                       type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list with only the 1st matching item.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    private ReadableMetadataObjects filterByProperty(String propertyName,
            int op, double parameterValue, boolean justOne)
            throws PropertyNotFoundException {
        ReadableMetadataObjects filteredList = new BaseObjectsImpl();
        // Check each member of the list looking for values that
        // match the operator's criteria.
        Iterator it = this.iterator();
        while (it.hasNext()) {
            ReadableMetadataObject wo = (ReadableMetadataObject) it.next();
            double valueFromListItem = wo.getPropertyDoubleValue(propertyName);
            boolean addIt = false;
            // A NaN on either side matches only op 2, since every other comparison involving NaN
            // is false. Equality is exact, so values that differ in the last bit do not match op
            // 1.
            switch (op) {
                case 1:
                    if (valueFromListItem == parameterValue) {
                        addIt = true;
                    }
                    break;
                case 2:
                    if (valueFromListItem != parameterValue) {
                        addIt = true;
                    }
                    break;
                case 3:
                    if (valueFromListItem > parameterValue) {
                        addIt = true;
                    }
                    break;
                case 4:
                    if (valueFromListItem >= parameterValue) {
                        addIt = true;
                    }
                    break;
                case 5:
                    if (valueFromListItem < parameterValue) {
                        addIt = true;
                    }
                    break;
                case 6:
                    if (valueFromListItem <= parameterValue) {
                        addIt = true;
                    }
                    break;
            }
            if (addIt) {
                filteredList.add(wo);
                if (justOne) {
                    break;
                }
            }
        }
        return filteredList;
    } // filterByProperty

    /**
     * Create a filtered list from this list.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be an <code>int</code> property.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObjects filterByProperty(String propertyName,
            int op, int parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] filterByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] filterByProperty");
        }
        logger.info("[exit] filterByProperty");
        return filterByProperty(propertyName, op, parameterValue, false);
    } // filterByProperty

    /**
     * Create a filtered list from this list.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be an <code>int</code> property.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list with only the 1st matching item.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    private ReadableMetadataObjects filterByProperty(String propertyName,
            int op, int parameterValue, boolean justOne)
            throws PropertyNotFoundException {
        ReadableMetadataObjects filteredList = new BaseObjectsImpl();
        // Check each member of the list looking for values that
        // match the operator's criteria.
        Iterator it = this.iterator();
        while (it.hasNext()) {
            ReadableMetadataObject wo = (ReadableMetadataObject) it.next();
            int valueFromListItem = wo.getPropertyIntValue(propertyName);
            boolean addIt = false;
            switch (op) {
                case 1:
                    if (valueFromListItem == parameterValue) {
                        addIt = true;
                    }
                    break;
                case 2:
                    if (valueFromListItem != parameterValue) {
                        addIt = true;
                    }
                    break;
                case 3:
                    if (valueFromListItem > parameterValue) {
                        addIt = true;
                    }
                    break;
                case 4:
                    if (valueFromListItem >= parameterValue) {
                        addIt = true;
                    }
                    break;
                case 5:
                    if (valueFromListItem < parameterValue) {
                        addIt = true;
                    }
                    break;
                case 6:
                    if (valueFromListItem <= parameterValue) {
                        addIt = true;
                    }
                    break;
            }
            if (addIt) {
                filteredList.add(wo);
                if (justOne) {
                    break;
                }
            }
        }
        return filteredList;
    } // filterByProperty

    /**
     * Create a filtered list from this list using a string property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>String</code> type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObjects filterByProperty(String propertyName,
            int op, String parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] filterByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] filterByProperty");
        }
        logger.info("[exit] filterByProperty");
        return filterByProperty(propertyName, op, parameterValue, false);
    } // filterByProperty

    /**
     * Create a filtered list from this list using a string property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>String</code> type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list with only the 1st matching item.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    private ReadableMetadataObjects filterByProperty(String propertyName,
            int op, String parameterValue, boolean justOne)
            throws PropertyNotFoundException {
        ReadableMetadataObjects filteredList = new BaseObjectsImpl();
        // Check each member of the list looking for values that
        // match the operator's criteria.
        Iterator it = this.iterator();
        while (it.hasNext()) {
            ReadableMetadataObject wo = (ReadableMetadataObject) it.next();
            String valueFromListItem = wo.getPropertyStringValue(propertyName);
            boolean addIt = false;
            // compareThem uses String.compareTo here: case-sensitive, char by char, with no
            // locale. This differs from the case-insensitive ordering orderByProperty uses for
            // code 5. The result may be any int, so the cases below test only its sign against EQ.
            int tri = compareThem(valueFromListItem, parameterValue);
            switch (op) {
                case 1:
                    if (tri == EQ) {
                        addIt = true;
                    }
                    break;
                case 2:
                    if (tri != EQ) {
                        addIt = true;
                    }
                    break;
                case 3:
                    if (tri > EQ) {
                        addIt = true;
                    }
                    break;
                case 4:
                    if (tri >= EQ) {
                        addIt = true;
                    }
                    break;
                case 5:
                    if (tri < EQ) {
                        addIt = true;
                    }
                    break;
                case 6:
                    if (tri <= EQ) {
                        addIt = true;
                    }
                    break;
            }
            if (addIt) {
                filteredList.add(wo);
                if (justOne) {
                    break;
                }
            }
        }
        return filteredList;
    } // filterByProperty

    /**
     * Create a filtered list from this list using a binary property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>byte[]</code>
     *                       type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObjects filterByProperty(String propertyName,
            int op, byte[] parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] filterByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] filterByProperty");
        }
        logger.info("[exit] filterByProperty");
        return filterByProperty(propertyName, op, parameterValue, false);
    } // filterByProperty

    /**
     * Create a filtered list from this list using a binary property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>byte[]</code>
     *                       type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list with only the 1st matching item.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    private ReadableMetadataObjects filterByProperty(String propertyName,
            int op, byte[] parameterValue, boolean justOne)
            throws PropertyNotFoundException {
        ReadableMetadataObjects filteredList = new BaseObjectsImpl();
        // Check each member of the list looking for values that
        // match the operator's criteria.
        Iterator it = this.iterator();
        while (it.hasNext()) {
            ReadableMetadataObject wo = (ReadableMetadataObject) it.next();
            byte[] valueFromListItem = wo.getPropertyBinaryValue(propertyName);
            boolean addIt = false;
            // Uses the signed, shorter-prefix-first order of compareThem(byte[], byte[]). For
            // example, op 3 with parameter {1, 2} selects an item holding {1, 2, 0}.
            int tri = compareThem(valueFromListItem, parameterValue); // -1/0/1
            switch (op) {
                case 1:
                    if (tri == EQ) {
                        addIt = true;
                    }
                    break;
                case 2:
                    if (tri != EQ) {
                        addIt = true;
                    }
                    break;
                case 3:
                    if (tri > EQ) {
                        addIt = true;
                    }
                    break;
                case 4:
                    if (tri >= EQ) {
                        addIt = true;
                    }
                    break;
                case 5:
                    if (tri < EQ) {
                        addIt = true;
                    }
                    break;
                case 6:
                    if (tri <= EQ) {
                        addIt = true;
                    }
                    break;
            }
            if (addIt) {
                filteredList.add(wo);
                if (justOne) {
                    break;
                }
            }
        }
        return filteredList;
    } // filterByProperty

    /**
     * Create a filtered list from this list using an object property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a
     *                       <code>ReadableMetadataObject</code> type.
     * @param op             The comparison operator: 1 for <i>equal</i> or 2
     *                       for <i>not equal</i>.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list. For the purposes of this method alone,
     *         <code>null</code> is also a legal value for parameterValue.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObjects filterByProperty(String propertyName,
            int op, ReadableMetadataObject parameterValue)
            throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] filterByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] filterByProperty");
        }
        logger.info("[exit] filterByProperty");
        return filterByProperty(propertyName, op, parameterValue, false);
    } // filterByProperty

    /**
     * Create a filtered list from this list using an object property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a
     *                       <code>ReadableMetadataObject</code> type.
     * @param op             The comparison operator: 1 for <i>equal</i> or 2
     *                       for <i>not equal</i>.
     * @param parameterValue The value specified in the comparison parameter.
     * @return Resulting filtered list with only the 1st matching item. For the
     *         purposes of this method alone, <code>null</code> is also a legal
     *         value for parameterValue.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    private ReadableMetadataObjects filterByProperty(String propertyName,
            int op, ReadableMetadataObject parameterValue, boolean justOne)
            throws PropertyNotFoundException {
        ReadableMetadataObjects filteredList = new BaseObjectsImpl();
        // Only equal (1) and not equal (2) apply to object values.
        if ((op != 1) && (op != 2)) {
            return filteredList;
        }
        // Check each member of the list looking for values that
        // match the operator's criteria.
        Iterator it = this.iterator();
        while (it.hasNext()) {
            ReadableMetadataObject wo = (ReadableMetadataObject) it.next();
            Object valueFromListItem = wo.getPropertyValue(propertyName);
            // With a null parameter, op 1 keeps items whose value is null, and op 2 keeps items
            // whose value is non-null, of any type.
            if (parameterValue == null) {
                if (((op == 1) && (valueFromListItem == null))
                        || ((op == 2) && (valueFromListItem != null))) {
                    filteredList.add(wo);
                    if (justOne) {
                        break;
                    }
                }
            }
            else {
                // With a non-null parameter, an item whose value is null or not a
                // ReadableMetadataObject is skipped for both ops, so op 2 does not return it
                // either. A match is decided by parameterValue.equals, so the parameter's own
                // equals defines sameness.
                if (valueFromListItem instanceof ReadableMetadataObject) {
                    ReadableMetadataObject rmoValueFromListItem = (ReadableMetadataObject) valueFromListItem;
                    if (((op == 1) && (parameterValue
                            .equals(rmoValueFromListItem)))
                            || ((op == 2) && (!parameterValue
                                    .equals(rmoValueFromListItem)))) {
                        filteredList.add(wo);
                        if (justOne) {
                            break;
                        }
                    }
                }
            }
        }
        return filteredList;
    } // filterByProperty

    /**
     * Find an object in this list by a property value.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be an <code>boolean</code>
     *                       property.
     * @param op             The comparison operator: 1 for <i>equal</i> or 2
     *                       for <i>not equal</i>.
     * @param parameterValue The value specified in the comparison parameter.
     * @return The first object or <code>null</code> when not found.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObject findByProperty(String propertyName, int op,
            boolean parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] findByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] findByProperty");
        }
        // Passes justOne as true, so the filter stops at the first match and the returned list
        // holds at most one item.
        ReadableMetadataObjects filteredList = filterByProperty(propertyName,
                op, parameterValue, true);
        // An empty result, including one caused by an unsupported op, gives null.
        if (filteredList.size() > 0) {
            logger.info("[exit] findByProperty");
            return (ReadableMetadataObject) filteredList.get(0);
        }
        logger.info("[exit] findByProperty");
        return null;
    } // findByProperty

    /**
     * Find an object in this list by a date property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>Date</code> type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return The first object or <code>null</code> when not found.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObject findByProperty(String propertyName, int op,
            Date parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] findByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] findByProperty");
        }
        ReadableMetadataObjects filteredList = filterByProperty(propertyName,
                op, parameterValue, true);
        if (filteredList.size() > 0) {
            logger.info("[exit] findByProperty");
            return (ReadableMetadataObject) filteredList.get(0);
        }
        logger.info("[exit] findByProperty");
        return null;
    } // findByProperty

    /**
     * Find an object in this list by a double property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>Double</code>
     *                       type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return The first object or <code>null</code> when not found.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObject findByProperty(String propertyName, int op,
            double parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] findByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] findByProperty");
        }
        ReadableMetadataObjects filteredList = filterByProperty(propertyName,
                op, parameterValue, true);
        if (filteredList.size() > 0) {
            logger.info("[exit] findByProperty");
            return (ReadableMetadataObject) filteredList.get(0);
        }
        logger.info("[exit] findByProperty");
        return null;
    } // findByProperty

    /**
     * Find an object in this list by an integer property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be an <code>int</code>
     *                       type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return The first object or <code>null</code> when not found.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObject findByProperty(String propertyName, int op,
            int parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] findByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] findByProperty");
        }
        ReadableMetadataObjects filteredList = filterByProperty(propertyName,
                op, parameterValue, true);
        if (filteredList.size() > 0) {
            logger.info("[exit] findByProperty");
            return (ReadableMetadataObject) filteredList.get(0);
        }
        logger.info("[exit] findByProperty");
        return null;
    } // findByProperty

    /**
     * Find an object in this list by a string property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>String</code> type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return The first object or <code>null</code> when not found.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObject findByProperty(String propertyName, int op,
            String parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] findByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] findByProperty");
        }
        ReadableMetadataObjects filteredList = filterByProperty(propertyName,
                op, parameterValue, true);
        if (filteredList.size() > 0) {
            logger.info("[exit] findByProperty");
            return (ReadableMetadataObject) filteredList.get(0);
        }
        logger.info("[exit] findByProperty");
        return null;
    } // findByProperty

    /**
     * Find an object in this list by a binary property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code>byte[]</code>
     *                       type.
     * @param op             The comparison operator to use. These can be the
     *                       same as the corresponding operators in the client, or the
     *                        <code>LESSER</code> and <code>GREATER</code> ones.
     * @param parameterValue The value specified in the comparison parameter.
     * @return The first object or <code>null</code> when not found.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObject findByProperty(String propertyName, int op,
            byte[] parameterValue) throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] findByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] findByProperty");
        }
        ReadableMetadataObjects filteredList = filterByProperty(propertyName,
                op, parameterValue, true);
        if (filteredList.size() > 0) {
            logger.info("[exit] findByProperty");
            return (ReadableMetadataObject) filteredList.get(0);
        }
        logger.info("[exit] findByProperty");
        return null;
    } // findByProperty

    /**
     * Find an object in this list by an object property.
     *
     * @param propertyName   The property to compare against for each item in the
     *                       list's parameterValue. This must be a <code> ReadableMetaDataObject
     *                       </code> type.
     * @param op             The comparison operator: 1 for <i>equal</i> or 2
     *                       for <i>not equal</i>.
     * @param parameterValue The value specified in the comparison parameter.
     *                       <code>null</code> is acceptable.
     * @return The first object or <code>null</code> when not found.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public ReadableMetadataObject findByProperty(String propertyName, int op,
            ReadableMetadataObject parameterValue)
            throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] findByProperty" + " propertyName:<"
                    + propertyName + ">" + " op:<" + op + ">"
                    + " parameterValue:<" + parameterValue + ">");
        }
        else {
            logger.info("[enter] findByProperty");
        }
        ReadableMetadataObjects filteredList = filterByProperty(propertyName,
                op, parameterValue, true);
        if (filteredList.size() > 0) {
            logger.info("[exit] findByProperty");
            return (ReadableMetadataObject) filteredList.get(0);
        }
        logger.info("[exit] findByProperty");
        return null;
    } // findByProperty

    /**
     * Sort this list with respect to the supplied property and the default
     * Locale.
     *
     * @param propertyName Property to order list by.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public void orderByProperty(String propertyName)
            throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] orderByProperty" + " propertyName:<"
                    + propertyName + ">");
        }
        else {
            logger.info("[enter] orderByProperty");
        }
        Locale locale = null;
        // The default locale is read on each call. It matters only for string properties of type
        // code 8.
        locale = Locale.getDefault();
        orderByProperty(propertyName, locale);
        logger.info("[exit] orderByProperty");
    } // orderByProperty

    /**
     * Sort this list with respect to the supplied property and the given
     * Locale. The property's type decides how values are compared.
     *
     * @param propertyName Property to order list by.
     * @param locale       Locale to order by.
     * @throws PropertyNotFoundException
     * @throws BaseRuntimeException and its subclasses
     */
    public void orderByProperty(String propertyName, Locale locale)
            throws PropertyNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("[enter] orderByProperty" + " propertyName:<"
                    + propertyName + ">" + " locale:<" + locale + ">");
        }
        else {
            logger.info("[enter] orderByProperty");
        }

        String[] pn = { propertyName };
        int propType = 0;
        // An empty list returns here without sorting, and the exit message is not logged.
        if (isEmpty() || (size() == 0)) {
            return;
        }
        // Use the first non-zero property type found in the list.
        Iterator it = this.iterator();
        while (it.hasNext()) {
            BaseObject bo = (BaseObject) it.next();
            Properties p = ((ReadableMetadataObject) bo).getProperties(pn);
            Property pd = (Property) p.get(0);
            if (pd.getType() != Property.TYPE_UNSPECIFIED && propType == Property.TYPE_UNSPECIFIED) {
                propType = pd.getType();
            }
        }

        // Type codes map as follows: 1 binary, 2 boolean, 3 date, 4 double, 5 string ignoring case
        // with no locale, 6 int, 7 object, 8 string case-sensitive through a collator for the
        // locale. The locale affects only code 8 and the error text. Collections.sort is stable
        // and reorders this list in place, so items with equal values keep their relative order.
        switch (propType) {
            case Property.TYPE_BINARY:
                Collections.sort(this, new BaseObjectsBinaryComparator(
                        propertyName));
                break;
            case Property.TYPE_BOOLEAN:
                Collections.sort(this, new BaseObjectsBooleanComparator(
                        propertyName));
                break;
            case Property.TYPE_DATE:
                Collections.sort(this, new BaseObjectsDateComparator(
                        propertyName));
                break;
            case Property.TYPE_DOUBLE:
                Collections.sort(this, new BaseObjectsDoubleComparator(
                        propertyName));
                break;
            case Property.TYPE_GUID:
                Collections.sort(this, new BaseObjectsStringComparator(
                        propertyName, null, false));
                break;
            case Property.TYPE_INTEGER:
                Collections.sort(this, new BaseObjectsIntegerComparator(
                        propertyName));
                break;
            case Property.TYPE_OBJECT:
                // Objects are ordered by type, then by id
                Collections.sort(this, new BaseObjectsObjectComparator(
                        propertyName));
                break;
            case Property.TYPE_STRING:
                Collections.sort(this, new BaseObjectsStringComparator(
                        propertyName, locale, true));
                break;
            // Reached when no item reported a non-zero type, or when the code is outside 1..8.
            default:
                // Internationalize some text.
                WcmString s = new WcmString(locale,
                        "api.BaseObjectsImpl.BaseRuntimeException",
                        "Could not determine data type for property {0}.",
                        propertyName);
                throw new BaseRuntimeException(s.toString());

        }
        logger.info("[exit] orderByProperty");
        return;
    }

    /**
     * Nulls sort before any value. Null against null is EQ, a null first argument is LT, and a
     * null second argument is GT. DK is returned only when both are non-null, telling the caller
     * it must compare the values itself.
     */
    private static int compareThemForNull(Object propertyValue,
            Object parameterValue) {
        if (propertyValue == null) {
            if (parameterValue == null) {
                return EQ;
            } // two null values -- equal
            return LT; // property value null -- lesser
        }
        if (parameterValue == null) {
            return GT; // parameter null -- GT
        }
        // DK must stay outside -1..1 so callers can tell it from a real result. It is only ever
        // tested against values from this method, never against a compareTo result.
        return DK;
    } // compareThemForNull

    /**
     * Bytes compare as signed Java values, so 0x80 (-128) sorts before 0x01. When one array is a
     * prefix of the other, the shorter one sorts first: {1, 2} is LT {1, 2, 0}. Two null arrays
     * are EQ, and a null array is LT any non-null one, even an empty one.
     */
    private static int compareThem(byte[] propertyValue, byte[] parameterValue) {
        int nullish = compareThemForNull(propertyValue, parameterValue);
        if (nullish != DK) {
            return nullish;
        }
        int length = java.lang.Math.min(propertyValue.length,
                parameterValue.length);
        for (int ii = 0; ii < length; ii++) {
            if (propertyValue[ii] < parameterValue[ii]) {
                return LT;
            }
            else if (propertyValue[ii] > parameterValue[ii]) {
                return GT;
            }
        }
        // Same bytes all the way up to min length, check length
        if (propertyValue.length < parameterValue.length) {
            return LT;
        }
        else if (propertyValue.length > parameterValue.length) {
            return GT;
        }
        return EQ;
    } // end compareThem()

    private static int compareThem(Comparable propertyValue,
            Object parameterValue) {
        int nullish = compareThemForNull(propertyValue, parameterValue);
        if (nullish != DK) {
            return nullish;
        }
        // The result is any int from compareTo, not only -1, 0 or 1, so callers must test its
        // sign.
        return propertyValue.compareTo(parameterValue);
    } // compareThem()

    private static final Logger logger = Logger
            .getLogger(BaseObjectsImpl.class);

}
