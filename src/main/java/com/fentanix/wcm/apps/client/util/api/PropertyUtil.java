package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.SecurityPolicies;
import com.fentanix.wcm.api.SecurityPolicy;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Users;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.toolkit.client.util.WcmDate;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implements various convenience methods that are useful for parsing
 * property values.
 */
public class PropertyUtil
{
    // parses an input string which represents a date
    // to a WcmDate object
    public static WcmDate getWcmDate (String strDate) {
        // Returns null when getDate finds no date, including for an empty string.
        try {
            Date date = getDate (strDate);
            if (date != null) {
                Date parsedTime = null;
                Date parsedDate = null;
                ParsePosition ppos = new ParsePosition (0);
                int[] styles = new int[] {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG,
                                          DateFormat.FULL};

                // try to parse date
                for (int i = 0; i < styles.length; i++) {
                    DateFormat fmt = DateFormat.getDateInstance (styles[i]);
                    parsedDate = tryParseDate (fmt, strDate, ppos);
                    if (parsedDate != null)
                        break;
                }

                // try to parse time
                for (int i = 0; i < styles.length; i++) {
                    DateFormat fmt = DateFormat.getTimeInstance (styles[i]);
                    parsedTime = tryParseDate (fmt, strDate, ppos);
                    if (parsedTime != null)
                        break;
                }

                // if we have a parsed time, set WcmDate to not be date-only
                // (i.e., date and time are available)
                WcmDate wcmDate = new WcmDate (date);
                // The date-only flag depends only on whether a time part parsed. The value itself
                // always comes from getDate above.
                if (parsedTime != null) {
                    wcmDate.setUseDateOnly (false);
                    return wcmDate;
                }

                // no time parsed; mark the WcmDate as date-only
                wcmDate.setUseDateOnly (true);
                return wcmDate;
            }
            // else
            return null;
        }
        catch (WcmException e) {
            System.out.println ("PropertyUtil:getWcmDate:Exception: " + e.getMessage());
            return null;
        }
    }

    // Get a Date object from any of the following input
    // types: Date, String and Value
    public static Date getDate (Object metaPropVal)
        throws WcmException
    {
        Date propDateTime = null;

        // process Value objects
        if (metaPropVal instanceof Value) {
            Value wcmVal = (Value)metaPropVal;
            try {
                propDateTime = wcmVal.getDateValue ();
            }
            catch (Exception ex) {
                System.out.println ("Value couldn't return Date object");
            }
            if (propDateTime==null) {
                // no datevalue found, get generic Object from Value object
                metaPropVal = wcmVal.getValue();
            }
        }

        // if we didn't find a DateValue object,
        // try the other "smart" date handling
        if (propDateTime == null) {
            DateFormat df = DateFormat.getDateInstance ();
            ParsePosition ppos = new ParsePosition (0);

            // Now we've got a metaPropVal---what is it?

            if (metaPropVal instanceof Date) {
                propDateTime = (Date)metaPropVal;
            }
            else if (metaPropVal instanceof String) {
                // Try using a variety of formatters on the String
                String strDate = (String)metaPropVal;
                // An empty string yields null rather than an exception.
                if (strDate.length() == 0) {
                    return propDateTime;   // null
                }

                ppos = new ParsePosition (0);
                Date myDate = null;
                Date myTime = null;
                int[] styles = new int[] {DateFormat.SHORT, DateFormat.MEDIUM,
                                          DateFormat.LONG, DateFormat.FULL};

                // parse the date part first; the time part is then
                // parsed from where the date part ended
                for (int i = 0; i < styles.length; i++) {
                    DateFormat fmt = DateFormat.getDateInstance (styles[i]);
                    myDate = tryParseDate (fmt, strDate, ppos);
                    if (myDate != null) {
                        break;
                    }
                }

                // If no date style matched, ppos is still 0 and the time formats read from the
                // start of the string, so a time-only input is still accepted.
                for (int i = 0; i < styles.length; i++) {
                    DateFormat fmt = DateFormat.getTimeInstance (styles[i]);
                    myTime = tryParseDate (fmt, strDate, ppos);
                    if (myTime != null) {
                        break;
                    }
                }

                // Both parts found: the day comes from myDate and the hour, minute, second and
                // millisecond from myTime, combined in the default Calendar.
                if (myDate != null && myTime != null) {
                    Calendar dateCal = Calendar.getInstance();
                    dateCal.setTime (myDate);
                    Calendar timeCal = Calendar.getInstance();
                    timeCal.setTime (myTime);

                    dateCal.set (Calendar.HOUR_OF_DAY,
                                 timeCal.get(Calendar.HOUR_OF_DAY));
                    dateCal.set (Calendar.MINUTE, timeCal.get (Calendar.MINUTE));
                    dateCal.set (Calendar.SECOND, timeCal.get (Calendar.SECOND));
                    dateCal.set (Calendar.MILLISECOND,
                                 timeCal.get (Calendar.MILLISECOND));
                    propDateTime = dateCal.getTime();
                }
                else if (myDate != null) {
                    propDateTime = myDate;
                }
                else if (myTime != null) {
                    propDateTime = myTime;
                }
            }
            else {
                // Any other type, such as a Long, is rejected with a WcmException.
                throw new WcmException ("client.PropertyUtil.getDateError",
                                        "Don''t know how to parse date from {0}",
                                        metaPropVal.getClass());
            }
        }
        return propDateTime;
    }

    /**
     * Returns null when the text does not parse; exceptions are swallowed so the callers' loops
     * can go on to the next style. On success, ppos is advanced past the parsed text.
     */
    private static Date tryParseDate (DateFormat fmt,
                                      String sfmt,
                                      ParsePosition ppos)
    {
        Date rtnDate = null;

        try {
            rtnDate = fmt.parse (sfmt, ppos);
        } catch (Exception ex) { }

        return rtnDate;
    }

    // Returns a Boolean object
    public static Boolean getBoolean (Object metaPropVal) throws WcmException {
        Boolean propBoolean = null;

        // process Value objects
        if (metaPropVal instanceof Value) {
            Value wcmVal = (Value)metaPropVal;
            try {
                propBoolean = new Boolean (wcmVal.getBooleanValue());
            }
            catch (Exception ex) {
                System.out.println ("Value couldn't return Boolean object");
            }
            if (propBoolean==null) {
                // no boolean found, get generic Object from Value object
                metaPropVal = wcmVal.getValue();
            }
        }

        // if we didn't find a Boolean object,
        // try the other "smart" parsing
        if (propBoolean == null) {
            if (metaPropVal instanceof Boolean) {
                propBoolean = (Boolean)metaPropVal;
            }
            else if (metaPropVal instanceof String) {
                // An empty string yields null. Any other string must be "true" or "false",
                // ignoring case, or a WcmException is thrown.
                if (((String)metaPropVal).length() != 0) {
                    if (WcmString.compareIgnoreCase ("true",
                              ((String)metaPropVal).toString()) != 0 &&
                        WcmString.compareIgnoreCase ("false",
                              ((String)metaPropVal).toString()) != 0) {
                        throw new WcmException ("client.PropertyUtil.parseBooleanErrorBadString",
                                                "String does not contain a valid Boolean value: {0} ",
                                                ((String)metaPropVal).toString());
                    }
                    propBoolean = Boolean.valueOf ((String)(metaPropVal));
                }
            }
            else if (metaPropVal instanceof Integer) {
                // a nonzero integer is true, zero is false
                propBoolean = Boolean.valueOf (((Integer)metaPropVal).intValue() != 0);
            }
            else {
                throw new WcmException ("client.PropertyUtil.getBooleanErrorBadType",
                                        "Don''t know how to parse Boolean from {0}",
                                        metaPropVal.getClass());
            }
        }
        return propBoolean;
    }

    // Returns a Double object
    public static Double getDouble (Object metaPropVal)
        throws WcmException
    {
        Double propDouble = null;

        // process Value objects
        if (metaPropVal instanceof Value) {
            Value wcmVal = (Value)metaPropVal;
            try {
                propDouble = new Double (wcmVal.getDoubleValue());
            }
            catch (Exception ex) {
                System.out.println ("Value couldn't return Double object");
            }
            if (propDouble==null) {
                // no double found, get generic Object from Value object
                metaPropVal = wcmVal.getValue();
            }
        }

        // if we didn't find a Double object,
        // try the other "smart" parsing
        if (propDouble == null) {
            if (metaPropVal instanceof Double) {
                propDouble = (Double)metaPropVal;
            }
            else if (metaPropVal instanceof String) {
                // String version of Double
                String strDouble = (String)metaPropVal;
                // An empty string yields null. Other strings go to Double.valueOf, and its
                // NumberFormatException is rethrown as a WcmException.
                if (strDouble.length() == 0) {
                    return propDouble;  // null
                }
                try {
                    propDouble = Double.valueOf ((String)metaPropVal);
                }
                catch (NumberFormatException e) {
                    throw new WcmException ("client.PropertyUtil.getDoubleErrorBadString",
                                            "String does not contain a parsable number : {0}",
                                            e.getMessage());
                }
            }
            else if (metaPropVal instanceof Integer) {
                // Integers are widened; other numeric types such as Long or Float are rejected
                // below.
                propDouble = new Double (((Integer)metaPropVal).doubleValue());
            }
            else {
                throw new WcmException ("client.PropertyUtil.getDoubleErrorBadType",
                                        "Don''t know how to parse double from {0}",
                                        metaPropVal.getClass());
            }
        }

        return propDouble;
    }

    // Returns an Integer object
    public static Integer getInteger (Object metaPropVal)
        throws WcmException
    {
        Integer propInt32 = null;

        // process Value objects
        if (metaPropVal instanceof Value) {
            Value wcmVal = (Value)metaPropVal;
            try {
                propInt32 = new Integer (wcmVal.getIntValue());
            }
            catch (Exception ex) {
                System.out.println ("Value couldn't return Integer object");
            }
            if (propInt32==null) {
                // no int found, get generic Object from Value object
                metaPropVal = wcmVal.getValue();
            }
        }

        // if we didn't find an Integer object,
        // try the other "smart" parsing
        if (propInt32 == null) {
            if (metaPropVal instanceof Integer) {
                propInt32 = (Integer)metaPropVal;
            }
            else if (metaPropVal instanceof String) {
                // String version of Integers
                String strInteger = (String)metaPropVal;
                // An empty string yields null. Integer.valueOf accepts only whole numbers in int
                // range, so "1.5" or "3000000000" end in a WcmException.
                if (strInteger.length() == 0) {
                    return propInt32;  // null
                }
                try {
                    propInt32 = Integer.valueOf ((String)metaPropVal);
                }
                catch (NumberFormatException e) {
                    throw new WcmException ("client.PropertyUtil.getIntegerErrorBadString",
                                            "String does not contain a parsable number : {0}",
                                            e.getMessage());
                }
            }
            else {
                throw new WcmException ("client.PropertyUtil.getIntegerErrorBadType",
                                        "Don''t know how to parse Integer from {0}",
                                        metaPropVal.getClass());
            }
        }

        return propInt32;
    }

    // Returns a String object
    public static String getString (Object metaPropVal)
        throws WcmException
    {
        String propString = null;

        // process Value objects
        if (metaPropVal instanceof Value) {
            Value wcmVal = (Value)metaPropVal;
            try {
                propString = wcmVal.getStringValue();
            }
            catch (Exception ex) {
                System.out.println ("Value couldn't return String object");
            }
            if (propString==null) {
                // no String found, get generic Object from Value object
                metaPropVal = wcmVal.getValue();
            }
        }

        // if we didn't find a String object,
        // try the other "smart" parsing
        if (propString == null) {
            if (metaPropVal instanceof String) {
                propString = (String)metaPropVal;
            }
            else {
                // otherwise, as a last resort, we'll
                // just call its toString
                propString = metaPropVal.toString();
            }
        }

        return propString;
    }

    /**
     * Copies val into valObj with the setter that matches its runtime type. Returns false and
     * leaves valObj untouched for any other type, including null.
     */
    public static boolean setValueObjectValue (Value valObj, Object val) {
        boolean validVal = true;
        if (val instanceof Integer) {
            valObj.setValue ((Integer)val);
        }
        else if (val instanceof String) {
            valObj.setValue ((String)val);
        }
        else if (val instanceof Double) {
            valObj.setValue ((Double)val);
        }
        else if (val instanceof Values) {
            valObj.setValue ((Values)val);
        }
        else if (val instanceof Date) {
            valObj.setValue ((Date)val);
        }
        else if (val instanceof Boolean) {
            valObj.setValue ((Boolean)val);
        }
        else if (val instanceof BaseObject) {
            // BaseObject values are references to other objects
            valObj.setValue ((BaseObject)val);
        }
        else {
            System.out.println ("PropertyUtil.setValueObjectValue: Unrecognized value type!");
            validVal = false;
        }
        return validVal;
    }

    /**
     * Same type dispatch as setValueObjectValue, applied to a Property. Returns false and leaves
     * prop untouched for unrecognized types and null.
     */
    public static boolean setPropertyValue (Property prop, Object val) {
        boolean validVal = true;
        if (val instanceof Integer) {
            prop.setValue ((Integer)val);
        }
        else if (val instanceof String) {
            prop.setValue ((String)val);
        }
        else if (val instanceof Double) {
            prop.setValue ((Double)val);
        }
        else if (val instanceof Values) {
            prop.setValue ((Values)val);
        }
        else if (val instanceof Date) {
            prop.setValue ((Date)val);
        }
        else if (val instanceof Boolean) {
            prop.setValue ((Boolean)val);
        }
        else if (val instanceof BaseObject) {
            // BaseObject values are references to other objects
            prop.setValue ((BaseObject)val);
        }
        else {
            System.out.println ("PropertyUtil.setPropertyValue: Unrecognized value type!");
            validVal = false;
        }
        return validVal;
    }

    // findUser finds a user in a list based on the Shortname
    public static User findUser (String userName, Users usersList) throws WcmException
    {
        Iterator iusers = usersList.iterator();
        String userSubString = null;
        String userObjname = null;

        while (iusers.hasNext()) {
            Object userObj = iusers.next();
            User myUser = (User)userObj;
            // we need the shortname to do the comparison;
            // if we can't get the shortname, we'll use the getName method.
            try {
                userObjname = myUser.getPropertyStringValue ("ShortName");
            }
            catch (Exception e) {
                userObjname = myUser.getName ();
            }
            // When userName is at least as long as the candidate, the whole candidate is compared,
            // so only an exact case-insensitive match succeeds.
            if (userName.length() < userObjname.length()) {
                userSubString = new String (userObjname.substring(0, userName.length()));
            } else {
                userSubString = userObjname;
            }
            if (WcmString.compareIgnoreCase(userName, userSubString) == 0) {
                return(myUser);
            }
        }
        throw new WcmException ("client.PropertyUtil.notFound",
                                "Could not find the value: {0}", userName);
    }

    // findClassDesc finds a ClassDescription in a list based on the
    // ClassDescription's "name"
    public static ClassDescription findClassDesc (String className,
                                                  ClassDescriptions classList)
        throws WcmException
    {
        Iterator icClasses = classList.iterator ();
        String classSubString = null;

        while (icClasses.hasNext()) {
            Object ClassObj = icClasses.next ();
            ClassDescription myClass = (ClassDescription)ClassObj;
            if (className.length() < myClass.getName().length()) {
                classSubString = new String (myClass.getName().substring(0, className.length()));
            } else {
                classSubString = myClass.getName();
            }
            if (WcmString.compareIgnoreCase(className, classSubString) == 0) {
                return(myClass);
            }
        }
        throw new WcmException ("client.PropertyUtil.notFound",
                                "Could not find the value: {0}", className);
    }


    /**
     * The sort methods reorder the list in place. Collections.sort is stable, so entries with
     * equal keys keep their relative order. Where a list is returned, it is the same instance that
     * was passed in.
     */
    public static SearchPropertyDescriptions sort (SearchPropertyDescriptions list) throws Exception {
        CompareSearchPropDescs comparer = new CompareSearchPropDescs ();
        Collections.sort (list, comparer);
        return (list);
    }

    public static Vector sort (Vector list) throws Exception {
        CompareWrappedPropDescs comparer = new CompareWrappedPropDescs ();
        Collections.sort (list, comparer);
        return (list);
    }

    public static ObjectStores sort (ObjectStores list) throws Exception {
        CompareLibraries Comparer = new CompareLibraries ();
        Collections.sort (list, Comparer);
        return (list);
    }

    public static ClassDescriptions sort (ClassDescriptions list) throws Exception {
        CompareClassDescs Comparer = new CompareClassDescs ();
        Collections.sort (list, Comparer);
        return (list);
    }

    // Comparer classes to work with the collections Sort method.
    public static class CompareSearchPropDescs implements java.util.Comparator {
    public int compare(Object o1, Object o2) {
        SearchPropertyDescription p1 = (SearchPropertyDescription) o1;
        SearchPropertyDescription p2 = (SearchPropertyDescription) o2;

       // sort the property descriptions based on their display names
       String name1 = "";
       String name2 = "";
       try {
           name1 = p1.getPropertyStringValue ("DisplayName");
           name2 = p2.getPropertyStringValue ("DisplayName");
       } catch (Exception e) {System.out.println("Failing to sort property descriptions: "+e.getMessage());}
       return (WcmString.compare (name1, name2));
    }
    }

    // Comparer classes to work with the collections Sort method.
    public static class CompareWrappedPropDescs implements java.util.Comparator {
    public int compare(Object o1, Object o2) {
        WcmWrappedPD p1 = (WcmWrappedPD) o1;
        WcmWrappedPD p2 = (WcmWrappedPD) o2;

        // sort the wrapped property descriptions based on their display names
        String name1 = "";
        String name2 = "";
        try {
            name1 = p1.getDisplayName();
            name2 = p2.getDisplayName();
        } catch (Exception e) {System.out.println("Failing to sort wrapped property descriptions: "+e.getMessage());}
        return (WcmString.compare (name1, name2));
    }
    }

    // Comparer classes to work with the collections Sort method.
    public static class CompareLibraries implements java.util.Comparator {
        public int compare(Object o1, Object o2) {
            ObjectStore p1 = (ObjectStore) o1;
            ObjectStore p2 = (ObjectStore) o2;

            // sort the libraries based on their display names
            String name1 = p1.getName ();
            String name2 = p2.getName ();
            try {
                name1 = p1.getPropertyStringValue ("DisplayName");
                name2 = p2.getPropertyStringValue ("DisplayName");
            }
	    catch (Exception e) {System.out.println("Failing to sort libraries: "+e.getMessage());}

            return (WcmString.compare (name1, name2));
        }
    }

    // Comparer classes to work with the collections Sort method.
    public static class CompareClassDescs implements java.util.Comparator {
	    public int compare(Object o1, Object o2) {
                ClassDescription p1 = (ClassDescription) o1;
                ClassDescription p2 = (ClassDescription) o2;

                // sort the library classes based on their display names
                String name1 = "";
                String name2 = "";
                try {
                    name1 = p1.getPropertyStringValue ("DisplayName");
                    name2 = p2.getPropertyStringValue ("DisplayName");
                }
                catch (Exception e) {System.out.println("Failing to sort class descriptions: "+e.getMessage());}

                return (WcmString.compare (name1, name2));
            }
    }

    /**
     * Sort the groups by name.
     *
     * @param list the collection to be sorted
     */
    public static void sort (Groups list) {
        CompareGroups comparer = new CompareGroups ();
        Collections.sort (list, comparer);
    }

    /**
     * Comparator class to work with the collections sort method.
     */
    public static class CompareGroups implements Comparator {
        public boolean equals (Object obj) {
            return (obj != null && obj instanceof Group);
        }

        /**
         * A null or non-Group argument makes compare return 1, whichever side it is on.
         */
        public int compare (Object obj1, Object obj2) {
            if (obj1 == null || obj2 == null ||
                !(obj1 instanceof Group) || !(obj2 instanceof Group)) {
                return 1;
            }

            // Sort the groups based on their group names
            Group grpObj1 = (Group)obj1;
            Group grpObj2 = (Group)obj2;

            return (WcmString.compare (grpObj1.getName(), grpObj2.getName()));
        }
    }

    /**
     * Sort the Groups by their Display Names.
     *
     * @param list the Groups collection to be sorted
     */
    public static void sortByDispName (Groups list) {
        CompareGroupsDispName comparer = new CompareGroupsDispName ();
        Collections.sort (list, comparer);
    }

    /**
     * Comparator class to sort Groups by their Display Names
     * to work with the collections sort method.
     */
    public static class CompareGroupsDispName implements Comparator {
        public boolean equals (Object obj) {
            return (obj != null && obj instanceof Group);
        }

        public int compare (Object obj1, Object obj2) {
            if (obj1 == null || obj2 == null ||
                !(obj1 instanceof Group) || !(obj2 instanceof Group)) {
                return 1;
            }

            // Sort the groups based on their Display Names
            Group groupObj1 = (Group)obj1;
            Group groupObj2 = (Group)obj2;

            String dispNameGroupObj1 = "";
            String dispNameGroupObj2 = "";
            // Only PropertyNotFoundException falls back to getName; any other exception from the
            // lookup propagates out of the sort. Each group's name is resolved on its own.
            try {
                dispNameGroupObj1 = groupObj1.getPropertyStringValue ("DisplayName");
            }
            catch (PropertyNotFoundException pnfe) {
                dispNameGroupObj1 = groupObj1.getName ();
            }

            try {
                dispNameGroupObj2 = groupObj2.getPropertyStringValue ("DisplayName");
            }
            catch (PropertyNotFoundException pnfe) {
                dispNameGroupObj2 = groupObj2.getName ();
            }

            return (WcmString.compare (dispNameGroupObj1, dispNameGroupObj2));
        }
    }

    /**
     * Sort the SecurityPolicies by name.
     *
     * @param list the collection to be sorted
     */
    public static void sort (SecurityPolicies list) {
        CompareSecurityPolicies comparer = new CompareSecurityPolicies ();
        Collections.sort (list, comparer);
    }

    /**
     * Comparator class to work with the collections sort method.
     */
    public static class CompareSecurityPolicies implements Comparator {
        public boolean equals (Object obj) {
            return (obj != null && obj instanceof SecurityPolicy);
        }

        public int compare (Object obj1, Object obj2) {
            if (obj1 == null || obj2 == null ||
                !(obj1 instanceof SecurityPolicy) || !(obj2 instanceof SecurityPolicy)) {
                return 1;
            }

            // Sort the security policies based on their names
            SecurityPolicy secObj1 = (SecurityPolicy)obj1;
            SecurityPolicy secObj2 = (SecurityPolicy)obj2;

            return (WcmString.compare (secObj1.getName(), secObj2.getName()));
        }
    }

    public static void sort (List list) {
        CompareItems comparer = new CompareItems ();
        Collections.sort (list, comparer);
    }

    /**
     * Comparator class to work with the collections sort method.
     */
    public static class CompareItems implements Comparator {
        public boolean equals (Object obj) {
            return (obj != null);
        }

        /**
         * Compares the toString text of each item, so items of different types can be ordered
         * together.
         */
        public int compare (Object obj1, Object obj2) {
            if (obj1 == null || obj2 == null) {
                return 1;
            }

            return (WcmString.compare (obj1.toString(), obj2.toString()));
        }
    }

    /**
     * Sort the users by name.
     *
     * @param list the collection to be sorted
     */
    public static void sort (Users list) {
        CompareUsers comparer = new CompareUsers ();
        Collections.sort (list, comparer);
    }

    /**
     * Comparator class to work with the collections sort method.
     */
    public static class CompareUsers implements Comparator {
        public boolean equals (Object obj) {
            return (obj != null && obj instanceof User);
        }

        public int compare (Object obj1, Object obj2) {
            if (obj1 == null || obj2 == null ||
                !(obj1 instanceof User) || !(obj2 instanceof User)) {
                return 1;
            }

            // Sort the users based on their user names
            User userObj1 = (User)obj1;
            User userObj2 = (User)obj2;

            return (WcmString.compare (userObj1.getName(), userObj2.getName()));
        }
    }

    /**
     * Sort the Users by their Display Names.
     *
     * @param list the Users collection to be sorted
     */
    public static void sortByDispName (Users list) {
        CompareUsersDispName comparer = new CompareUsersDispName ();
        Collections.sort (list, comparer);
    }

    /**
     * Comparator class to sort Users by their Display Names
     * to work with the collections sort method.
     */
    public static class CompareUsersDispName implements Comparator {
        public boolean equals (Object obj) {
            return (obj != null && obj instanceof User);
        }

        public int compare (Object obj1, Object obj2) {
            if (obj1 == null || obj2 == null ||
                !(obj1 instanceof User) || !(obj2 instanceof User)) {
                return 1;
            }

            // Sort the users based on their Display Names
            User userObj1 = (User)obj1;
            User userObj2 = (User)obj2;

            String dispNameUserObj1 = "";
            String dispNameUserObj2 = "";
            // Only PropertyNotFoundException falls back to getName, resolved separately for each
            // user; other exceptions end the sort.
            try {
                dispNameUserObj1 = userObj1.getPropertyStringValue ("DisplayName");
            }
            catch (PropertyNotFoundException pnfe) {
                dispNameUserObj1 = userObj1.getName ();
            }

            try {
                dispNameUserObj2 = userObj2.getPropertyStringValue ("DisplayName");
            }
            catch (PropertyNotFoundException pnfe) {
                dispNameUserObj2 = userObj2.getName ();
            }

            return (WcmString.compare (dispNameUserObj1, dispNameUserObj2));
        }
    }

    /**
     * Sort the Permissions by their Grantee Names.
     *
     * @param perms the Permissions collection to be sorted
     */
    public static void sort (Permissions perms) {
        CompareGrantees comparer = new CompareGrantees ();
        Collections.sort (perms, comparer);
    }

    /**
     * Comparator class to sort permissions by their Grantee Names
     * to work with the collections sort method.
     */
    public static class CompareGrantees implements Comparator {
        public boolean equals (Object obj) {
            return (obj != null && obj instanceof Permission);
        }

        public int compare (Object obj1, Object obj2) {
            if (obj1 == null || obj2 == null ||
                !(obj1 instanceof Permission) || !(obj2 instanceof Permission)) {
                return 1;
            }

            // Sort the permissions based on their grantee names
            Permission userObj1 = (Permission)obj1;
            Permission userObj2 = (Permission)obj2;

            // Permissions are ordered by grantee name alone, so entries for the same grantee
            // compare as equal and keep their order.
            return (WcmString.compare (userObj1.getGranteeName(), userObj2.getGranteeName()));
        }
    }

        /**
         * Convenience method to format any property cached value as a string.
         * @param value the java Object to be formatted for a string property.
         * @param shortDateFormat formatting choice, true selection will call DateFormat's .getInstance method.
         * @return value formatted as a String.
         */
	public static String getStringValue (Object value, boolean shortDateFormat) {
		// null input returns null. Any type not listed is cast to String, so, for example, a Long
		// throws ClassCastException.
		String stringValue = null;
		if (value instanceof Integer) {
			stringValue = ((Integer)value).toString();
		} else if (value instanceof Double) {
			stringValue = ((Double)value).toString();
		} else if (value instanceof Boolean) {
			stringValue = ((Boolean)value).toString();
		} else if (value instanceof Date) {
			// Format the date into a String. - display the full time as well.
			// this is controlled by the shortDateFormat
			if (shortDateFormat) {
				stringValue = DateFormat.getInstance().format((Date)value);
			} else {
				stringValue = DateFormat.getDateTimeInstance().format((Date)value);
			}
		} else { // value instanceof String:
			stringValue = (String)value;
		}
		return stringValue;
	}
}
