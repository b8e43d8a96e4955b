/*
 * Builds, once at class load, reverse tables that map constant values declared on several API
 * types to the names of the fields that hold them, found by reflection. Most tables keep only
 * public static final fields declared by the type itself whose names start with a given prefix.
 * The class-GUID table instead keeps String constants whose values are wrapped in braces. Lookups
 * box the argument and return null when no constant has that value. accessRightsAsNames splits a
 * permission mask into a best-fitting LEVEL_ name plus one RIGHT_ name or hex text per remaining
 * bit, and accessAsNameOrNames joins that list.
 */
package com.fentanix.wcm.api.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Choice;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.VersionableObject;
import com.fentanix.wcm.api.impl.ExceptionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Translation table for converting numeric constant values
 * to their symbolic names. The class fields are from com.fentanix.wcm.api.*.
 */
public class Name {

   private static final String propertyTypePrefix = "TYPE_";
   /**
    * Static initializers run in textual order, so each table is filled before any public lookup
    * can use it; the synchronized builders are called only from these initializers.
    */
   private static final HashMap propertyTypeMap = initPropertyTypeMap();

   private static synchronized HashMap initPropertyTypeMap() {
      HashMap tempMap = new HashMap();
      Class c = Property.class;
      Field[] fs = c.getFields();

      try {
         for (int i = 0; i < fs.length; i++) {

            Field f = fs[i];
            int m = f.getModifiers();
            String name = f.getName();

            // getFields also returns inherited public fields, so the declaring-class test keeps
            // only Property's own constants. If two constants share a value, the one visited later
            // replaces the earlier name, and getFields gives no fixed order. Keys are boxed as the
            // field's own type, so an Integer lookup finds only int constants.
            if ((f.getDeclaringClass() == c) && Modifier.isFinal(m) && Modifier.isStatic(m) && name.startsWith(propertyTypePrefix)) {
               tempMap.put(f.get(c), name);
            }
         }
      } catch (Exception e) {
         // Any reflection failure ends the scan early; the entries gathered so far are kept and
         // handed back, and the exception goes to ExceptionUtil.logIgnore.
         ExceptionUtil.logIgnore(e);
      }

      return tempMap;
   }

   public static String propertyTypeAsName(int type) {
      return (String)propertyTypeMap.get(new Integer(type));
   }

   /**
    * This TYPE_ prefix is read from Permission, so these entries never mix with the Property TYPE_
    * table.
    */
   private static final String accessTypePrefix = "TYPE_";
   private static final HashMap accessTypeMap = initAccessTypeMap();

   private static synchronized HashMap initAccessTypeMap() {
      HashMap tempMap = new HashMap();
      Class c = Permission.class;
      Field[] fs = c.getFields();

      try {
         for (int i = 0; i < fs.length; i++) {

            Field f = fs[i];
            int m = f.getModifiers();
            String name = f.getName();

            if ((f.getDeclaringClass() == c) && Modifier.isFinal(m) && Modifier.isStatic(m) && name.startsWith(accessTypePrefix)) {
               tempMap.put(f.get(c), name);
            }
         }
      } catch (Exception e) {
         ExceptionUtil.logIgnore(e);
      }

      return tempMap;
   }


   private static final String accessRightPrefix = "RIGHT_";
   private static final HashMap accessRightMap = initAccessRightMap();

   private static synchronized HashMap initAccessRightMap() {
      HashMap tempMap = new HashMap();
      Class c = Permission.class;
      Field[] fs = c.getFields();

      try {
         for (int i = 0; i < fs.length; i++) {

            Field f = fs[i];
            int m = f.getModifiers();
            String name = f.getName();

            if ((f.getDeclaringClass() == c) && Modifier.isFinal(m) && Modifier.isStatic(m) && name.startsWith(accessRightPrefix)) {
               tempMap.put(f.get(c), name);
            }
         }
      } catch (Exception e) {
         ExceptionUtil.logIgnore(e);
      }

      return tempMap;
   }


   private static final String accessLevelPrefix = "LEVEL_";
   private static final HashMap accessLevelMap = initAccessLevelMap();

   private static synchronized HashMap initAccessLevelMap() {
      HashMap tempMap = new HashMap();
      Class c = Permission.class;
      Field[] fs = c.getFields();

      try {
         for (int i = 0; i < fs.length; i++) {

            Field f = fs[i];
            int m = f.getModifiers();
            String name = f.getName();

            if ((f.getDeclaringClass() == c) && Modifier.isFinal(m) && Modifier.isStatic(m) && name.startsWith(accessLevelPrefix)) {
               tempMap.put(f.get(c), name);
            }
         }
      } catch (Exception e) {
         ExceptionUtil.logIgnore(e);
      }

      return tempMap;
   }


   public static String accessTypeAsName(int accessType) {
      return (String)accessTypeMap.get(new Integer(accessType));
   }


   /**
    * Returns the number of 1 bits in the lower 31 bits of the integer presented.
    * The sign bit is not counted.
    */

   private static int countTheBits(int bwn) {

      int count = 0;

      // Only bits 0 to 30 are tested; for example 0x8000000B counts as 3 because bit 31 is
      // skipped.
      for (int i = 0; i < 31; i++) {
         int mask = 1<<i;

         if ((bwn & mask) != 0) {
            count++;
         }
      }
      return count;
   }


   /**
    * Given a bit-wise-numeric value for access rights,
    * produces an array whose elements are the Name's for those
    * one bits "on" in this permission's access mask. If possible
    * we prefer to select LEVEL_ values that "match", but more
    * rarely the value parameter might actually contain bit paterns
    * that do not directly map to possible values.
    */

   public static ArrayList accessRightsAsNames(int access) {
      ArrayList names = new ArrayList();

      // First, if we can do so, let's select the "greatsest contained value" from LEVELS (as opposed
      // to individual bits) as the leading name to be displayed.

      int includedLevel = 0;
      int includedLevelBitCount = 0;

      accessLevelMap.keySet();
      Iterator il = accessLevelMap.keySet().iterator();

      // Among levels whose bits all lie inside access, the one with the most bits wins, and on a
      // tie the first in HashMap iteration order stays. A zero level matches every mask but is
      // never chosen, because its count cannot exceed 0.
      while (il.hasNext()) {
         int thisLevel = ((Integer)il.next()).intValue();

         if ((thisLevel & access) == thisLevel) {
            int thisLevelBitCount = countTheBits(thisLevel);

            if (thisLevelBitCount > includedLevelBitCount) {
               includedLevel = thisLevel;
               includedLevelBitCount = thisLevelBitCount;
            }
         }
      }

      if (includedLevel != 0) {

         String name = accessLevelAsName(includedLevel);

         if (name != null) {
            names.add(name);
            // The chosen level's bits are removed so that they are not named again one by one. For
            // example, with levels 0x3 and 0x7 and access 0xF, 0x7 is chosen and only 0x8 is left
            // for the loop below.
            access &= ~includedLevel;
         }
      }

      // Remaining bits 0 to 30 are named one by one in ascending order. A bit with no RIGHT_
      // constant of exactly that value appears as hex text such as 0x8, and bit 31 is never
      // reported.
      for (int i = 0; i < 31; i++) {

         int mask = 1<<i;

         if ((access & mask) != 0) {
            String name = (String)accessRightMap.get(new Integer(mask));
            if (name == null) {
               name = "0x"+Integer.toHexString(mask);
            }
            names.add(name);
         }

      }

      return names;
   }

   public static String accessLevelAsName(int access) {
      return (String)accessLevelMap.get(new Integer(access));
   }


   /**
    * Similar to 'accessRightsAsNames', but result can be a single string or a
    * sequence of strings separated by 'delim'; it returns null if the value
    * matches no level and has no bits set.
    *
    */

   public static String accessAsNameOrNames(String delim, int access) {

      // An exact level match returns that single name with no splitting.
      String name = accessLevelAsName(access);

      if (name == null) {

         ArrayList rights = accessRightsAsNames(access);

         // The delimiter goes only between names, so the list [A, 0x8] with "|" becomes "A|0x8". A
         // mask with no exact level and no bits set among 0 to 30 gives an empty list, and null is
         // returned.
         for (int i = 0; i < rights.size(); i++) {
            if (name == null) {
               name = "";
            } else {
               name += delim;
            }
            name += rights.get(i);
         }
      }

      return name;
   }

   private static final String objectTypePrefix = "TYPE_";
   private static final HashMap objectTypeMap = initObjectTypeMap();

   private static synchronized HashMap initObjectTypeMap() {
      HashMap tempMap = new HashMap();
      Class c = BaseObject.class;
      Field[] fs = c.getFields();

      try {
         for (int i = 0; i < fs.length; i++) {

            Field f = fs[i];
            int m = f.getModifiers();
            String name = f.getName();

            if ((f.getDeclaringClass() == c) && Modifier.isFinal(m) && Modifier.isStatic(m) && name.startsWith(objectTypePrefix)) {
               tempMap.put(f.get(c), name);
            }
         }
      } catch (Exception e) {
         ExceptionUtil.logIgnore(e);
      }

      return tempMap;
   }

   public static String objectTypeAsName(int type) {
      return (String)objectTypeMap.get(new Integer(type));
   }

   private static final HashMap classGuidMap = initClassGuidMap();

   /**
    * Pull in all ClassDescription static fields that seem to represent the
    * fixed GUIDs of ClassDescription objects, and fill a hash map with them.
    */

   private static synchronized HashMap initClassGuidMap() {
      HashMap tempMap = new HashMap();
      Class c = ClassDescription.class;
      Field[] fs = c.getFields();

      try {
         for (int i = 0; i < fs.length; i++) {

            Field f = fs[i];
            int m = f.getModifiers();
            String name = f.getName();
            String value = "";

            // Only String fields are read; other types keep the empty value, fail the brace test
            // and never enter the map.
            if (f.getType() == String.class) {
               value = (String)f.get(c);
            }

            if ((f.getDeclaringClass() == c) && Modifier.isFinal(m) && Modifier.isStatic(m)

                && value.startsWith("{")

                && value.endsWith("}") ) {

               // The GUID text itself is the key, so classGuidAsName matches only the exact same
               // string, including braces and letter case.
               tempMap.put(value, name);
            }
         }
      } catch (Exception e) {
         ExceptionUtil.logIgnore(e);
      }

      return tempMap;
   }

   public static String classGuidAsName(String guid) {
      return (String)classGuidMap.get(guid);
   }

   private static final String objectStoreSupportsPrefix = "SUPPORTS_";
   private static final HashMap objectStoreSupportsMap = initObjectStoreSupportsMap();

   private static synchronized HashMap initObjectStoreSupportsMap() {
      HashMap tempMap = new HashMap();
      Class c = ObjectStore.class;
      Field[] fs = c.getFields();

      try {
         for (int i = 0; i < fs.length; i++) {

            Field f = fs[i];
            int m = f.getModifiers();
            String name = f.getName();

            if ((f.getDeclaringClass() == c) && Modifier.isFinal(m) && Modifier.isStatic(m)
                && name.startsWith(objectStoreSupportsPrefix) ) {
               tempMap.put(f.get(c), name);
            }
         }
      } catch (Exception e) {
         ExceptionUtil.logIgnore(e);
      }

      return tempMap;
   }

   /**
    * Only single exact values match; a mask combining several SUPPORTS_ flags returns null rather
    * than a list of names.
    */
   public static String objectStoreSupportsAsName(int supports) {
      return (String)objectStoreSupportsMap.get(new Integer(supports));
   }

   private static final String choiceTypePrefix = "CHOICE_";
   private static final HashMap choiceTypeMap = initChoiceTypeMap();

   private static synchronized HashMap initChoiceTypeMap() {
      HashMap tempMap = new HashMap();
      Class c = Choice.class;
      Field[] fs = c.getFields();

      try {
         for (int i = 0; i < fs.length; i++) {

            Field f = fs[i];
            int m = f.getModifiers();
            String name = f.getName();

            if ((f.getDeclaringClass() == c) && Modifier.isFinal(m) && Modifier.isStatic(m)
                                             && name.startsWith(choiceTypePrefix) ) {
               tempMap.put(f.get(c), name);
            }
         }
      } catch (Exception e) {
         ExceptionUtil.logIgnore(e);
      }

      return tempMap;
   }

   public static String choiceTypeAsName(int type) {
      return (String)choiceTypeMap.get(new Integer(type));
   }

   private static final String versionStatusPrefix = "VERSION_STATUS_";
   private static final HashMap versionStatusMap = initVersionStatusMap();

   private static synchronized HashMap initVersionStatusMap() {
      HashMap tempMap = new HashMap();
      Class c = VersionableObject.class;
      Field[] fs = c.getFields();

      try {
         for (int i = 0; i < fs.length; i++) {

            Field f = fs[i];
            int m = f.getModifiers();
            String name = f.getName();

            if ((f.getDeclaringClass() == c) && Modifier.isFinal(m) && Modifier.isStatic(m)
                                             && name.startsWith(versionStatusPrefix) ) {
               tempMap.put(f.get(c), name);
            }
         }
      } catch (Exception e) {
         ExceptionUtil.logIgnore(e);
      }

      return tempMap;
   }

   /**
    * Same exact-match rule: a status not declared as a VERSION_STATUS_ constant on
    * VersionableObject yields null.
    */
   public static String versionStatusAsName(int status) {
      return (String)versionStatusMap.get(new Integer(status));
   }
}
