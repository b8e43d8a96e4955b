/*
 * Holds one user's saved search settings: the object store, the object type, a filter class and
 * property, and several parallel per-property String arrays. It also holds text-search options and
 * display options. initialize fills every field from stored settings through the inherited remove,
 * and saveToXML writes the same fields back out under the same names through writeSetting, so a
 * save followed by a load restores each written field. getKey builds an identity string from
 * objectType, objectStoreName and, when set, the filter-query text. Beyond getKey and the lazy
 * default in getPropertiesUsesLongColumn, the accessors only read or replace fields, and they
 * share no state beyond this object.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.IOException;
import java.io.Writer;

/**
 * Implements Cloneable so that clone can delegate to super.clone(). Every field is private, and
 * subclasses or callers reach it only through the accessors or through initialize and saveToXML.
 */
public class WcmUserQuery extends WcmPrefsObject implements Cloneable
{
  /**
   * Three int codes, 0 to 2, of the same int type as objectType, which getKey places at the front
   * of the key.
   */
  public static final int DOCUMENT = 0;
  public static final int FOLDER = 1;
  public static final int CUSTOM_OBJECT = 2;

  public static final String FILTERQUERY = "FILTERQUERY";

  private String objectStoreName;
  private int objectType;
  private String filterClassSymName;
  private String filterClassName;
  private String filterClassID;
  private String filterClassShow;
  private String filterClassIncludeSubclasses;
  private String phraseShow;
  private String sortProp;
  /**
   * One of several String[] fields read and written as whole arrays. getPropertiesUsesLongColumn
   * sizes its default from properties.length, which treats that array as holding one entry per
   * property.
   */
  private String[] properties;
  private String[] propertiesTypes;
  private String[] propertiesOpers;
  private String[] propertiesHasCVL;
  private String[] propertiesHasMarkingList;
  private String[] propertiesMultiValue;
  private String[] propertiesAndValues;
  private String[] propertiesUsesLongColumn;
  private String filterprop;
  private String filterpropType;
  private String filterpropOper;
  private String filterpropHasCVL;
  private String filterpropHasMarkingList;
  private String filterpropMultiValue;
  /**
   * Stored and read through setFilterQuery and getFilterQuery, but persisted under the setting
   * name "isFilterQuery". Its text, when non-empty, becomes part of the key.
   */
  private String isFilterQuery;
  private String contentAndOr;
  private boolean showVersion;
  /**
   * Starts at 100 for a new object, and initialize falls back to the same 100 when the stored
   * value cannot be parsed.
   */
  private int maxResults = 100;
  private boolean showSummary;
  private int defaultVersionOption;
  private String searchOption;
  private String caseSensitive;
  private String searchOperator;
  private String searchRange;
  private String searchOperationText;
  private String showSearchOptions;

  /**
   * The copy comes from super.clone(). If that throws CloneNotSupportedException, the exception is
   * swallowed and null is returned, so a caller that casts the result must be ready for null.
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
    }

    return null;
  }

  public String getKey()
  {
    // The key is the decimal objectType followed directly by objectStoreName, with no separator.
    // For example, type 1 and store "OS1" give "1OS1". A null store name is appended by
    // StringBuffer as the text "null", giving "1null".
    String key = new StringBuffer()
			.append(objectType)
			.append(objectStoreName)
			.toString();

    // Null and empty filter-query text both leave the key unchanged. Any other text is appended,
    // so "1OS1" with "true" becomes "1OS1true". Two queries that differ only in other fields
    // therefore share a key.
    if ((isFilterQuery != null) && (isFilterQuery.length() > 0))
    	key = new StringBuffer().append(key).append(isFilterQuery).toString();

    return key;
  }

  public int getDefaultVersionOption()
  {
    return defaultVersionOption;
  }

  public void setDefaultVersionOption(int defaultVersionOption)
  {
    this.defaultVersionOption = defaultVersionOption;
  }

  public void setFilterprop(String newValue)
  {
    this.filterprop = newValue;
  }

  public String getFilterprop()
  {
    return this.filterprop;
  }

  public void setFilterpropMultiValue(String newValue)
  {
    this.filterpropMultiValue = newValue;
  }

  public String getFilterpropMultiValue()
  {
    return this.filterpropMultiValue;
  }

  public boolean getShowVersion()
  {
    return showVersion;
  }

  public int getMaxResults()
  {
	return this.maxResults;
  }
  
  public boolean getShowSummary()
  {
	return  showSummary;
  }

  public void setShowSummary(boolean showSummary)
  {
	this.showSummary = showSummary;
  }
  
  public void setMaxResults(int maxResults)
  {
	this.maxResults = maxResults;
  }
  
  public void setShowVersion(boolean showVersion)
  {
    this.showVersion = showVersion;
  }

  public void setFilterpropHasCVL(String newValue)
  {
    this.filterpropHasCVL = newValue;
  }

  public String getFilterpropHasCVL()
  {
    return this.filterpropHasCVL;
  }

  public void setFilterpropHasMarkingList(String newValue)
  {
    this.filterpropHasMarkingList = newValue;
  }

  public String getFilterpropHasMarkingList()
  {
    return this.filterpropHasMarkingList;
  }

  public void setFilterpropType(String newValue)
  {
    this.filterpropType = newValue;
  }

  public String getFilterpropType()
  {
    return this.filterpropType;
  }

  public void setFilterpropOper(String newValue)
  {
    this.filterpropOper = newValue;
  }

  public String getFilterpropOper()
  {
    return this.filterpropOper;
  }

  public void setObjectStoreName(String newName)
  {
    this.objectStoreName = newName;
  }

  public String getObjectStoreName()
  {
    return this.objectStoreName;
  }

  public void setObjectType(int newType)
  {
    this.objectType = newType;
  }

  public int getObjectType()
  {
    return this.objectType;
  }

  public void setPropertiesTypes(String[] newPropertiesTypes)
  {
    this.propertiesTypes = newPropertiesTypes;
  }

  public String[] getPropertiesTypes()
  {
    return this.propertiesTypes;
  }

  public void setProperties(String[] newProperties)
  {
    this.properties = newProperties;
  }

  public String[] getProperties()
  {
    return this.properties;
  }

  public void setPropertiesOpers(String[] newPropertiesOpers)
  {
    this.propertiesOpers = newPropertiesOpers;
  }

  public String[] getPropertiesOpers()
  {
    return this.propertiesOpers;
  }

  public String[] getPropertiesMultiValue()
  {
    return this.propertiesMultiValue;
  }

  public void setPropertiesMultiValue(String[] newPropertiesMultiValue)
  {
    this.propertiesMultiValue = newPropertiesMultiValue;
  }

  /**
   * The first call with no stored value builds the array and keeps it in the field. Later calls,
   * and saveToXML, then see that default rather than null. The caller gets the field itself rather
   * than a copy, so changes to the returned array change this object.
   */
  public String[] getPropertiesUsesLongColumn()
  {
    // When unset, default every property to "false"
    if (propertiesUsesLongColumn == null)
    {
      // Requires properties to be set when this branch runs, since its length sizes the array. A
      // null properties array throws NullPointerException here. For example, three properties give
      // {"false", "false", "false"}.
      propertiesUsesLongColumn = new String[properties.length];
      for (int n=0; n < propertiesUsesLongColumn.length; n++)
        propertiesUsesLongColumn[n]=String.valueOf(false);
    }
    return propertiesUsesLongColumn;
  }

  public void setPropertiesUsesLongColumn(String[] newPropertiesUsesLongColumn)
  {
    this.propertiesUsesLongColumn = newPropertiesUsesLongColumn;
  }

  public String[] getPropertiesAndValues()
  {
    return this.propertiesAndValues;
  }

  public void setPropertiesAndValues(String[] propertiesAndValues)
  {
    this.propertiesAndValues = propertiesAndValues;
  }

  public void setPropertiesHasCVL(String[] newPropertiesHasCVL)
  {
    this.propertiesHasCVL = newPropertiesHasCVL;
  }

  public String[] getPropertiesHasCVL()
  {
    return this.propertiesHasCVL;
  }

  public void setPropertiesHasMarkingList(String[] newPropertiesHasMarkingList)
  {
    this.propertiesHasMarkingList = newPropertiesHasMarkingList;
  }

  public String[] getPropertiesHasMarkingList()
  {
    return this.propertiesHasMarkingList;
  }

  public void setFilterClassName(String newFilterClassName)
  {
    this.filterClassName = newFilterClassName;
  }

  public String getFilterClassName()
  {
    return this.filterClassName;
  }

  public void setFilterClassSymName(String newFilterClassSymName)
  {
    this.filterClassSymName = newFilterClassSymName;
  }

  public String getFilterClassSymName()
  {
    return this.filterClassSymName;
  }

  public void setFilterClassID(String newFilterClassID)
  {
    this.filterClassID = newFilterClassID;
  }

  public String getFilterClassID()
  {
    return this.filterClassID;
  }

  public void setFilterClassIncludeSubclasses(String newFilterClassIncludeSubclasses)
  {
    this.filterClassIncludeSubclasses = newFilterClassIncludeSubclasses;
  }

  public String getFilterClassIncludeSubclasses()
  {
    return this.filterClassIncludeSubclasses;
  }

  public void setFilterClassShow(String newFilterClassShow)
  {
    this.filterClassShow = newFilterClassShow;
  }

  public String getFilterClassShow()
  {
    return this.filterClassShow;
  }

  public void setFilterQuery(String filterQuery)
  {
    this.isFilterQuery = filterQuery;
  }

  public String getFilterQuery()
  {
    return this.isFilterQuery;
  }

  public void setPhraseShow(String newPhraseShow)
  {
    this.phraseShow = newPhraseShow;
  }

  public String getPhraseShow()
  {
    return this.phraseShow;
  }

  public void setSearchOption(String newSearchOption)
  {
    this.searchOption = newSearchOption;
  }

  public String getSearchOption()
  {
    return this.searchOption;
  }

  public void setCaseSensitive(String newCaseSensitive)
  {
    this.caseSensitive = newCaseSensitive;
  }

  public String getCaseSensitive()
  {
    return this.caseSensitive;
  }

  public void setSearchOperator(String newSearchOperator)
  {
    this.searchOperator = newSearchOperator;
  }

  public String getSearchOperator()
  {
    return this.searchOperator;
  }

  public void setSearchRange(String newSearchRange)
  {
    this.searchRange = newSearchRange;
  }

  public String getSearchRange()
  {
    return this.searchRange;
  }

  public void setSearchOperationText(String newSearchOperationText)
  {
    this.searchOperationText = newSearchOperationText;
  }

  public String getSearchOperationText()
  {
    return this.searchOperationText;
  }

  public void setShowSearchOptions(String newShowSearchOptions)
  {
    this.showSearchOptions = newShowSearchOptions;
  }

  public String getShowSearchOptions()
  {
    return this.showSearchOptions;
  }

  public void setSortProp(String newSortProp)
  {
    this.sortProp = newSortProp;
  }

  public String getSortProp()
  {
    return this.sortProp;
  }

  public String getContentAndOr()
  {
	return contentAndOr;
  }

  public void setContentAndOr(String contentAndOr)
  {
	this.contentAndOr = contentAndOr;
  }
  
  /**
   * Loads each field by taking its named setting through remove. A value stored as another type
   * than the cast expects throws ClassCastException. The names here must stay identical to those
   * in saveToXML, or a saved value will not come back on the next load.
   */
  protected void initialize()
  {
    this.objectStoreName = ((String)remove("objectStoreName"));
    // objectType and defaultVersionOption are the two int fields that go through convertToInt.
    // maxResults is parsed separately at the end of this method.
    this.objectType = convertToInt(remove("objectType"));
    this.filterClassSymName = ((String)remove("filterClassSymName"));
    this.filterClassName = ((String)remove("filterClassName"));
    this.filterClassID = ((String)remove("filterClassID"));
    this.filterClassIncludeSubclasses = ((String)remove("filterClassIncludeSubclasses"));
    this.filterClassShow = ((String)remove("filterClassShow"));
    this.phraseShow = ((String)remove("phraseShow"));
    this.sortProp = ((String)remove("sortProp"));
    this.filterprop = ((String)remove("filterprop"));
    this.filterpropType = ((String)remove("filterpropType"));
    this.filterpropOper = ((String)remove("filterpropOper"));
    this.filterpropHasCVL = ((String)remove("filterpropHasCVL"));
    // This setting is removed and its value dropped. Nothing stores it on this object, so
    // saveToXML never writes it back. The same happens to "propertiesLabels" and
    // "propertiesHasBoolean".
    remove("filterpropHasBoolean");
    this.filterpropHasMarkingList = ((String)remove("filterpropHasMarkingList"));
    this.filterpropMultiValue = ((String)remove("filterpropMultiValue"));
    this.isFilterQuery = ((String)remove("isFilterQuery"));
    this.properties = (String[])remove("properties");
    remove("propertiesLabels");
    this.propertiesTypes = (String[])remove("propertiesTypes");
    this.propertiesOpers = (String[])remove("propertiesOpers");
    this.propertiesHasCVL = (String[])remove("propertiesHasCVL");
    remove("propertiesHasBoolean");
    this.propertiesHasMarkingList = (String[])remove("propertiesHasMarkingList");
    this.propertiesMultiValue = (String[])remove("propertiesMultiValue");
    this.propertiesAndValues = (String[])remove("propertiesAndValues");
    // A null here is not replaced during loading. The default of one "false" per property appears
    // only when getPropertiesUsesLongColumn is first called.
    this.propertiesUsesLongColumn = (String[])remove("propertiesUsesLongColumn");
    this.contentAndOr = ((String)remove("contentAndOr"));
    // showVersion and showSummary are converted with different second arguments, true and false.
    this.showVersion = convertToBoolean(remove("showVersion"), true);
    this.showSummary = convertToBoolean(remove("showSummary"), false);
    this.searchOption = ((String)remove("searchOption"));
    this.caseSensitive = ((String)remove("caseSensitive"));
    this.searchOperator = ((String)remove("searchOperator"));
    this.searchRange = ((String)remove("searchRange"));
    this.searchOperationText = ((String)remove("searchOperationText"));
    this.showSearchOptions = ((String)remove("showSearchOptions"));
    this.defaultVersionOption = convertToInt(remove("defaultVersionOption"));
    // The cast to String sits outside the try block, so only parsing failures are caught.
    String maxRecordsString = ((String)remove("maxResults"));

    try
    {
      // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, and the
      // catch then sets 100. For example, "250" gives 250, while "abc" or a missing setting gives
      // 100.
      this.maxResults = Integer.parseInt(maxRecordsString);
    } catch (Exception e) {
      this.maxResults = 100;
    }
  }

  /**
   * Writes every kept field under the same names initialize reads. Java overload resolution picks
   * the writeSetting form matching each field's static type: String, int, boolean or String[].
   * propertiesUsesLongColumn is written straight from the field, so if its getter was never
   * called, whatever value the field holds is written as is.
   */
  protected void saveToXML(Writer w)
    throws IOException
  {
    writeSetting(w, "objectStoreName", objectStoreName);
    writeSetting(w, "objectType", objectType);
    writeSetting(w, "filterClassSymName", filterClassSymName);
    writeSetting(w, "filterClassName", filterClassName);
    writeSetting(w, "filterClassID", filterClassID);
    writeSetting(w, "filterClassIncludeSubclasses", filterClassIncludeSubclasses);
    writeSetting(w, "filterClassShow", filterClassShow);
    writeSetting(w, "phraseShow", phraseShow);
    writeSetting(w, "sortProp", sortProp);
    writeSetting(w, "filterprop", filterprop);
    writeSetting(w, "filterpropType", filterpropType);
    writeSetting(w, "filterpropOper", filterpropOper);
    writeSetting(w, "filterpropHasCVL", filterpropHasCVL);
    writeSetting(w, "filterpropHasMarkingList", filterpropHasMarkingList);
    writeSetting(w, "filterpropMultiValue", filterpropMultiValue);
    // The setting name is "isFilterQuery", matching initialize, even though the accessors are
    // setFilterQuery and getFilterQuery. Renaming it here alone would break loading of saved
    // queries.
    writeSetting(w, "isFilterQuery", isFilterQuery);
    writeSetting(w, "properties", properties);
    writeSetting(w, "propertiesTypes", propertiesTypes);
    writeSetting(w, "propertiesOpers", propertiesOpers);
    writeSetting(w, "propertiesHasCVL", propertiesHasCVL);
    writeSetting(w, "propertiesHasMarkingList", propertiesHasMarkingList);
    writeSetting(w, "propertiesMultiValue", propertiesMultiValue);
    // This line and the next are written in the reverse of their read order in initialize. The
    // pairing is by name, so the order does not affect loading.
    writeSetting(w, "propertiesUsesLongColumn", propertiesUsesLongColumn);
    writeSetting(w, "propertiesAndValues", propertiesAndValues);
    writeSetting(w, "contentAndOr", contentAndOr);
    writeSetting(w, "showVersion", showVersion);
    writeSetting(w, "showSummary", showSummary);
    writeSetting(w, "searchOption", searchOption);
    writeSetting(w, "caseSensitive", caseSensitive);
    writeSetting(w, "searchOperator", searchOperator);
    writeSetting(w, "searchRange", searchRange);
    writeSetting(w, "searchOperationText", searchOperationText);
    writeSetting(w, "showSearchOptions", showSearchOptions);
    // Always written as an int, whether it holds the default of 100 or a value set through
    // setMaxResults or loaded from a setting.
    writeSetting(w, "maxResults", maxResults);
    writeSetting(w, "defaultVersionOption", this.defaultVersionOption);
  }
}
