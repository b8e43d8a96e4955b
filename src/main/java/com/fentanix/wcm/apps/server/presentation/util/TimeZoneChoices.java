/*
 * Builds, for each locale, a sorted list of time zone choices for display. Each call first checks
 * a per-locale cache; on a miss it walks the JVM's available time zone IDs, keeps only those in
 * the public idFilter set, and labels each with a "(GMT±h:mm) " prefix taken from the raw offset
 * plus the locale's display name, to which a place suffix from displaySubtypes may be added. The
 * list is sorted by offset, then name, and cached, so later edits to idFilter or displaySubtypes
 * do not reach a locale whose list is already cached.
 */
package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections.MapUtils;

/**
 * Provides a list of formatted time zones.
 */
public class TimeZoneChoices
{
   /**
    * Cache from Locale to the sorted List of Choice objects built for it; entries are added on
    * first request and never removed.
    */
   private static Map localeChoices = MapUtils.synchronizedMap(new HashMap());

   /**
    * This list contains the set of time zone IDs that are offered as choices.
    */
   public static Set idFilter = new HashSet();
   /**
    * Runs once when the class loads; insertion order does not matter because lookups go through
    * the HashSet, a repeated ID would be stored once, and an ID this JVM does not list is never
    * matched.
    */
   static
   {
   idFilter.add ("Etc/GMT+12");
   idFilter.add ("Etc/GMT+11");
   idFilter.add ("MIT");
   idFilter.add ("Pacific/Niue");
   idFilter.add ("US/Samoa");
   idFilter.add ("Etc/GMT+10");
   idFilter.add ("HST");
   idFilter.add ("Pacific/Fakaofo");
   idFilter.add ("Pacific/Rarotonga");
   idFilter.add ("Pacific/Tahiti");
   idFilter.add ("US/Aleutian");
   idFilter.add ("Pacific/Marquesas");
   idFilter.add ("AST");
   idFilter.add ("Etc/GMT+9");
   idFilter.add ("Pacific/Gambier");
   idFilter.add ("Etc/GMT+8");
   idFilter.add ("PST");
   idFilter.add ("Pacific/Pitcairn");
   idFilter.add ("America/Chihuahua");
   idFilter.add ("America/Mazatlan");
   idFilter.add ("Etc/GMT+7");
   idFilter.add ("MST");
   idFilter.add ("US/Arizona");
   idFilter.add ("America/Costa_Rica");
   idFilter.add ("America/El_Salvador");
   idFilter.add ("America/Mexico_City");
   idFilter.add ("America/Tegucigalpa");
   idFilter.add ("CST");
   idFilter.add ("Canada/Saskatchewan");
   idFilter.add ("Chile/EasterIsland");
   idFilter.add ("Etc/GMT+6");
   idFilter.add ("Pacific/Galapagos");
   idFilter.add ("America/Bogota");
   idFilter.add ("America/Eirunepe");
   idFilter.add ("America/Guayaquil");
   idFilter.add ("America/Lima");
   idFilter.add ("Brazil/Acre");
   idFilter.add ("EST");
   idFilter.add ("Etc/GMT+5");
   idFilter.add ("US/East-Indiana");
   idFilter.add ("America/Caracas");
   idFilter.add ("America/La_Paz");
   idFilter.add ("America/Santiago");
   idFilter.add ("Atlantic/Stanley");
   idFilter.add ("Brazil/West");
   idFilter.add ("Canada/Atlantic");
   idFilter.add ("Etc/GMT+4");
   idFilter.add ("PRT");
   idFilter.add ("CNT");
   idFilter.add ("AGT");
   idFilter.add ("America/Cayenne");
   idFilter.add ("America/Fortaleza");
   idFilter.add ("America/Godthab");
   idFilter.add ("America/Miquelon");
   idFilter.add ("America/Montevideo");
   idFilter.add ("America/Paramaribo");
   idFilter.add ("Antarctica/Rothera");
   idFilter.add ("BET");
   idFilter.add ("Etc/GMT+3");
   idFilter.add ("America/Noronha");
   idFilter.add ("Atlantic/South_Georgia");
   idFilter.add ("America/Scoresbysund");
   idFilter.add ("Atlantic/Azores");
   idFilter.add ("Atlantic/Cape_Verde");
   idFilter.add ("Etc/GMT+1");
   idFilter.add ("GMT");
   idFilter.add ("Portugal");
   idFilter.add ("WET");
   idFilter.add ("Africa/Lagos");
   idFilter.add ("Atlantic/Jan_Mayen");
   idFilter.add ("Etc/GMT-1");
   idFilter.add ("Europe/Amsterdam");
   idFilter.add ("Europe/Berlin");
   idFilter.add ("Europe/Brussels");
   idFilter.add ("Europe/Copenhagen");
   idFilter.add ("Europe/Madrid");
   idFilter.add ("Europe/Paris");
   idFilter.add ("Europe/Rome");
   idFilter.add ("Europe/Stockholm");
   idFilter.add ("Europe/Vienna");
   idFilter.add ("MET");
   idFilter.add ("ART");
   idFilter.add ("Africa/Harare");
   idFilter.add ("Africa/Johannesburg");
   idFilter.add ("Africa/Maseru");
   idFilter.add ("EET");
   idFilter.add ("Europe/Athens");
   idFilter.add ("Europe/Bucharest");
   idFilter.add ("Europe/Helsinki");
   idFilter.add ("Europe/Istanbul");
   idFilter.add ("Europe/Minsk");
   idFilter.add ("Europe/Riga");
   idFilter.add ("Europe/Tallinn");
   idFilter.add ("Israel");
   idFilter.add ("Africa/Nairobi");
   idFilter.add ("Antarctica/Syowa");
   idFilter.add ("Asia/Baghdad");
   idFilter.add ("Asia/Kuwait");
   idFilter.add ("Asia/Riyadh");
   idFilter.add ("EAT");
   idFilter.add ("Etc/GMT-3");
   idFilter.add ("Europe/Moscow");
   idFilter.add ("Asia/Riyadh87");
   idFilter.add ("Iran");
   idFilter.add ("Asia/Aqtau");
   idFilter.add ("Asia/Baku");
   idFilter.add ("Asia/Muscat");
   idFilter.add ("Asia/Oral");
   idFilter.add ("Asia/Tbilisi");
   idFilter.add ("Etc/GMT-4");
   idFilter.add ("Europe/Samara");
   idFilter.add ("Indian/Mahe");
   idFilter.add ("Indian/Mauritius");
   idFilter.add ("Indian/Reunion");
   idFilter.add ("NET");
   idFilter.add ("Asia/Kabul");
   idFilter.add ("Asia/Ashgabat");
   idFilter.add ("Asia/Bishkek");
   idFilter.add ("Asia/Dushanbe");
   idFilter.add ("Asia/Karachi");
   idFilter.add ("Asia/Tashkent");
   idFilter.add ("Asia/Yekaterinburg");
   idFilter.add ("Etc/GMT-5");
   idFilter.add ("Indian/Kerguelen");
   idFilter.add ("IST");
   idFilter.add ("Asia/Katmandu");
   idFilter.add ("Antarctica/Mawson");
   idFilter.add ("Antarctica/Vostok");
   idFilter.add ("Asia/Almaty");
   idFilter.add ("Asia/Colombo");
   idFilter.add ("Asia/Dhaka");
   idFilter.add ("Asia/Novosibirsk");
   idFilter.add ("Asia/Omsk");
   idFilter.add ("Asia/Qyzylorda");
   idFilter.add ("Asia/Thimbu");
   idFilter.add ("Etc/GMT-6");
   idFilter.add ("Indian/Chagos");
   idFilter.add ("Asia/Rangoon");
   idFilter.add ("Indian/Cocos");
   idFilter.add ("Antarctica/Davis");
   idFilter.add ("Asia/Bangkok");
   idFilter.add ("Asia/Hovd");
   idFilter.add ("Asia/Jakarta");
   idFilter.add ("Asia/Krasnoyarsk");
   idFilter.add ("Etc/GMT-7");
   idFilter.add ("VST");
   idFilter.add ("Asia/Brunei");
   idFilter.add ("Asia/Hong_Kong");
   idFilter.add ("Asia/Irkutsk");
   idFilter.add ("Asia/Kuala_Lumpur");
   idFilter.add ("Asia/Makassar");
   idFilter.add ("Asia/Manila");
   idFilter.add ("Asia/Taipei");
   idFilter.add ("Asia/Ulaanbaatar");
   idFilter.add ("Asia/Urumqi");
   idFilter.add ("Australia/Perth");
   idFilter.add ("CTT");
   idFilter.add ("Etc/GMT-8");
   idFilter.add ("Asia/Choibalsan");
   idFilter.add ("Asia/Dili");
   idFilter.add ("Asia/Seoul");
   idFilter.add ("Asia/Yakutsk");
   idFilter.add ("Etc/GMT-9");
   idFilter.add ("Pacific/Palau");
   idFilter.add ("ACT");
   idFilter.add ("Australia/Adelaide");
   idFilter.add ("Australia/Broken_Hill");
   idFilter.add ("AET");
   idFilter.add ("Antarctica/DumontDUrville");
   idFilter.add ("Asia/Sakhalin");
   idFilter.add ("Asia/Vladivostok");
   idFilter.add ("Australia/Brisbane");
   idFilter.add ("Australia/Melbourne");
   idFilter.add ("Australia/Tasmania");
   idFilter.add ("Etc/GMT-10");
   idFilter.add ("Pacific/Guam");
   idFilter.add ("Pacific/Truk");
   idFilter.add ("Pacific/Yap");
   idFilter.add ("Australia/LHI");
   idFilter.add ("Asia/Magadan");
   idFilter.add ("Etc/GMT-11");
   idFilter.add ("Pacific/Efate");
   idFilter.add ("Pacific/Guadalcanal");
   idFilter.add ("Pacific/Kosrae");
   idFilter.add ("Pacific/Noumea");
   idFilter.add ("Pacific/Ponape");
   idFilter.add ("Pacific/Norfolk");
   idFilter.add ("Asia/Anadyr");
   idFilter.add ("Asia/Kamchatka");
   idFilter.add ("Etc/GMT-12");
   idFilter.add ("Kwajalein");
   idFilter.add ("NST");
   idFilter.add ("Pacific/Fiji");
   idFilter.add ("Pacific/Funafuti");
   idFilter.add ("Pacific/Nauru");
   idFilter.add ("Pacific/Tarawa");
   idFilter.add ("Pacific/Wake");
   idFilter.add ("Pacific/Wallis");
   idFilter.add ("Pacific/Chatham");
   idFilter.add ("Etc/GMT-13");
   idFilter.add ("Pacific/Enderbury");
   idFilter.add ("Pacific/Tongatapu");
   idFilter.add ("Etc/GMT-14");
   idFilter.add ("Pacific/Kiritimati");
   }

   /**
    * Maps selected zone IDs to a localized pattern that extends the zone's display name; it is
    * consulted only for IDs that already passed idFilter, so an entry whose ID is absent from
    * idFilter is never used.
    */
   public static Map displaySubtypes = new HashMap();
   static {
      // The zone's locale display name is passed as the argument that fills {0}, so with the
      // default text this entry yields the display name followed by "/Chihuahua".
      displaySubtypes.put("America/Chihuahua", new WcmString("toolkit.TimeChoices.subtypeChihuahua", "{0}/Chihuahua") );
      displaySubtypes.put("America/Mazatlan", new WcmString("toolkit.TimeChoices.subtypeMazatlan", "{0}/Mazatlan") );
      displaySubtypes.put("US/Arizona", new WcmString("toolkit.TimeChoices.subtypeArizona", "{0}/Arizona") );
      displaySubtypes.put("America/Costa_Rica", new WcmString("toolkit.TimeChoices.subtypeCostaRica", "{0}/Costa Rica") );
      displaySubtypes.put("America/El_Salvador", new WcmString("toolkit.TimeChoices.subtypeElSalvador", "{0}/El Salvador") );
      displaySubtypes.put("America/Mexico_City", new WcmString("toolkit.TimeChoices.subtypeMexicoCity", "{0}/Mexico City") );
      displaySubtypes.put("America/Tegucigalpa", new WcmString("toolkit.TimeChoices.subtypeTegucigalpa", "{0}/Tegucigalpa") );
      displaySubtypes.put("Canada/Saskatchewan", new WcmString("toolkit.TimeChoices.subtypeSaskatchewan", "{0}/Saskatchewan") );
      displaySubtypes.put("America/Eirunepe", new WcmString("toolkit.TimeChoices.subtypeEirunepe", "{0}/Eirunepe") );
      displaySubtypes.put("Brazil/Acre", new WcmString("toolkit.TimeChoices.subtypeAcre", "{0}/Acre") );
      displaySubtypes.put("US/East-Indiana", new WcmString("toolkit.TimeChoices.subtypeEastIndiana", "{0}/East-Indiana") );
      // The suffix here names the country, "Canada", instead of a city.
      displaySubtypes.put("Canada/Atlantic", new WcmString("toolkit.TimeChoices.subtypeCanada", "{0}/Canada") );
      displaySubtypes.put("America/Fortaleza", new WcmString("toolkit.TimeChoices.subtypeFortaleza", "{0}/Fortaleza") );
      
      displaySubtypes.put("Portugal", new WcmString("toolkit.TimeChoices.subtypePortugal", "{0}/Portugal") );
      
      displaySubtypes.put("Europe/Amsterdam", new WcmString("toolkit.TimeChoices.subtypeAmsterdam", "{0}/Amsterdam") );
      displaySubtypes.put("Europe/Berlin", new WcmString("toolkit.TimeChoices.subtypeBerlin", "{0}/Berlin") );
      displaySubtypes.put("Europe/Brussels", new WcmString("toolkit.TimeChoices.subtypeBrussels", "{0}/Brussels") );
      displaySubtypes.put("Europe/Copenhagen", new WcmString("toolkit.TimeChoices.subtypeCopenhagen", "{0}/Copenhagen") );
      displaySubtypes.put("Europe/Madrid", new WcmString("toolkit.TimeChoices.subtypeMadrid", "{0}/Madrid") );
      displaySubtypes.put("Europe/Paris", new WcmString("toolkit.TimeChoices.subtypeParis", "{0}/Paris") );
      displaySubtypes.put("Europe/Rome", new WcmString("toolkit.TimeChoices.subtypeRome", "{0}/Rome") );
      displaySubtypes.put("Europe/Stockholm", new WcmString("toolkit.TimeChoices.subtypeStockholm", "{0}/Stockholm") );
      displaySubtypes.put("Europe/Vienna", new WcmString("toolkit.TimeChoices.subtypeVienna", "{0}/Vienna") );

      displaySubtypes.put("ART", new WcmString("toolkit.TimeChoices.subtypeART", "{0}/ART") );
      displaySubtypes.put("Africa/Johannesburg", new WcmString("toolkit.TimeChoices.subtypeJohannesburg", "{0}/Johannesburg") );
      displaySubtypes.put("Africa/Maseru", new WcmString("toolkit.TimeChoices.subtypeMaseru", "{0}/Maseru") );
      displaySubtypes.put("Europe/Athens", new WcmString("toolkit.TimeChoices.subtypeAthens", "{0}/Athens") );
      displaySubtypes.put("Europe/Bucharest", new WcmString("toolkit.TimeChoices.subtypeBucharest", "{0}/Bucharest") );
      displaySubtypes.put("Europe/Helsinki", new WcmString("toolkit.TimeChoices.subtypeHelsinki", "{0}/Helsinki") );
      displaySubtypes.put("Europe/Istanbul", new WcmString("toolkit.TimeChoices.subtypeIstanbul", "{0}/Istanbul") );
      displaySubtypes.put("Europe/Minsk", new WcmString("toolkit.TimeChoices.subtypeMinsk", "{0}/Minsk") );
      displaySubtypes.put("Europe/Riga", new WcmString("toolkit.TimeChoices.subtypeRiga", "{0}/Riga") );
      displaySubtypes.put("Europe/Tallinn", new WcmString("toolkit.TimeChoices.subtypeTallinn", "{0}/Tallinn") );

      displaySubtypes.put("Africa/Nairobi", new WcmString("toolkit.TimeChoices.subtypeNairobi", "{0}/Nairobi") );

      displaySubtypes.put("Asia/Baghdad", new WcmString("toolkit.TimeChoices.subtypeBaghdad", "{0}/Baghdad") );
      displaySubtypes.put("Asia/Kuwait", new WcmString("toolkit.TimeChoices.subtypeKuwait", "{0}/Kuwait") );
      displaySubtypes.put("Asia/Riyadh", new WcmString("toolkit.TimeChoices.subtypeRiyadh", "{0}/Riyadh") );
      displaySubtypes.put("Asia/Taipei", new WcmString("toolkit.TimeChoices.subtypeTaipei", "{0}/Taipei") );

      displaySubtypes.put("Asia/Urumqi", new WcmString("toolkit.TimeChoices.subtypeUrumqi", "{0}/Urumqi") );

      displaySubtypes.put("Asia/Bangkok", new WcmString("toolkit.TimeChoices.subtypeBangkok", "{0}/Bangkok") );

   };

   /**
    * The Choice class defines a format for entries in the list.  It is Comparable so that
    * the list may be sorted.
    */
   public static class Choice
     implements Comparable
   {
      /**
       * The ID as returned by TimeZone.getAvailableIDs, kept so the caller can map a chosen entry
       * back to a TimeZone.
       */
      protected String timezoneID;
      /**
       * Prefix such as "(GMT-3:30) ", including the trailing space, built in getTimeZoneChoices.
       */
      protected String gmtExpr;
      protected String displayName;
      /**
       * Decides the order of the list; it is not shown to the user.
       */
      protected String sortKey;
 
      /**
       * Stores the values as given; a null sortKey makes compareTo throw a NullPointerException
       * once the list is sorted.
       */
      public Choice(String tID, String pGmtExpr, String pDisplayName, String pSortKey)
      {
          this.timezoneID = tID;
          this.gmtExpr = pGmtExpr;
          this.displayName = pDisplayName;
          this.sortKey = pSortKey;
      }
      
      public String getID()
      {
         return timezoneID;
      }
      
      /**
       * The label is the GMT prefix followed directly by the name, for example "(GMT+5:45) " plus
       * the localized name, with no separator added here.
       */
      public String getDisplayName()
      {
         return new StringBuffer().append(gmtExpr).append(displayName).toString();
      }
      
      /**
       * Orders by sortKey alone, so two choices with equal keys compare as equal; passing an
       * object that is not a Choice throws a ClassCastException.
       */
      public int compareTo(Object obj)
      {
         return sortKey.compareTo( ((Choice)obj).sortKey);
      }
      
   }
   
   /**
    * Returns a formatted list of time zones appropriate for the locale.
    */
   public static List getTimeZoneChoices(Locale currentLocale)
   {
      // A cache miss in two threads at once makes each build its own list, and the later put
      // replaces the earlier one in the map.
      List choices = (List) localeChoices.get(currentLocale);
      
      if (choices == null)
      {
         // The IDs come in the JVM's order; that order survives among choices whose sort keys are
         // equal.
         String[] timeZoneIDs = TimeZone.getAvailableIDs();
         choices = new ArrayList();
         for (int i=0 ; i < timeZoneIDs.length ; i++)
         {
            // Only IDs that are both known to this JVM and present in idFilter become choices.
            if (!idFilter.contains(timeZoneIDs[i]))
               continue;
            TimeZone tz = TimeZone.getTimeZone(timeZoneIDs[i]);
            // TimeZone.getDisplayName(Locale) gives the long standard-time name, so the label does
            // not change when daylight saving time is in effect.
            String tzDisplayName = tz.getDisplayName(currentLocale);
            // Most IDs have no entry here and keep the plain display name.
            WcmString localizedSubType = (WcmString) displaySubtypes.get(timeZoneIDs[i]);
            if (localizedSubType != null)
            {
               tzDisplayName = localizedSubType.toString(currentLocale, tzDisplayName);
            }   
            // The raw offset leaves out daylight saving time. The int division truncates toward
            // zero, so -3:30 (-12600000 ms) gives -3 and +5:45 gives 5; Math.round on the int
            // result has no further effect. Etc/GMT+12 has a raw offset of -12 hours, so it shows
            // as "(GMT-12:00) ".
            int gmtHours = Math.round(tz.getRawOffset() / (60 * 60 * 1000)); // hours
            int absGMTHours = Math.abs(gmtHours);
            // The remainder keeps the sign of the offset, hence abs: -12600000 % 3600000 is
            // -1800000, which gives 30 minutes.
            int absMinutes = Math.abs((tz.getRawOffset() % (60 * 60 * 1000))/ (60 * 1000));  // minutes
            StringBuffer gmtExpr = new StringBuffer();
            // Minutes below 10 get a leading zero, so 5 minutes shows as ":05". With the examples
            // above the prefix becomes "(GMT-3:30) " or "(GMT+5:45) ", and an offset of zero gives
            // "(GMT+0:00) ".
            gmtExpr.append("(GMT")
                   .append(gmtHours < 0 ? "-" : "+")
                   .append(absGMTHours)
                   .append(":")
                   .append((absMinutes < 10) ? "0":"")
                   .append(absMinutes)
                   .append(") ");

            // offsets are shifted so that hours and minutes always sort as two-digit strings
            int sortHours = (int) Math.floor(tz.getRawOffset() / (60.0 * 60 * 1000));
            // The offset in whole minutes minus the floored hours times 60, so for -3:30 it is
            // -210 - (-240) = 30; because the hours are floored, this lies between 0 and 59 for
            // whole-minute offsets.
            int sortMinutes = (tz.getRawOffset() / (60 * 1000)) - sortHours * 60;
            String sortKey = new StringBuffer().append(String.valueOf(sortHours + 30)).append(String.valueOf(sortMinutes + 10)).append(tzDisplayName).toString();
            // The key is (hours rounded down + 30), then (minutes past that hour + 10), then the
            // name. For offsets from -12 to
            // +14 both numeric parts have two digits, so string order follows the hours, then the
            // minutes, then the name. For example, -3:30 gives "2640" plus the name and +5:45
            // gives "3555". Equal keys keep the getAvailableIDs order because Collections.sort is
            // stable.
            choices.add(new Choice(timeZoneIDs[i], gmtExpr.toString(), tzDisplayName, sortKey) );
         }
         // Sorts with Choice.compareTo, so the order follows the string sort key built above.
         Collections.sort(choices);
         // The list is stored as built, so the same instance is handed to every later caller for
         // this locale.
         localeChoices.put(currentLocale, choices );
      }

      // The returned list is the cached instance itself, so a caller that changes it also changes
      // what later calls for the same locale receive.
      return choices;

   }
}
