/*
 * Turns a RepositoryRowSet into one XML string in the rowset persistence format. The output is a
 * root element with four namespace declarations, an s:Schema section with one s:AttributeType per
 * column, and an rs:data section with one z:row per row whose attributes hold the values. getXML
 * is the entry point: it stores the select items and from-classes, then calls generateSchema and
 * generateRowData in that order. Both passes append to the shared sXML buffer and share the
 * propids array. Column types come from the first row's property types; maximum lengths come from
 * class metadata that is fetched lazily, once, on the first lookup.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyBinary;
import com.fentanix.api.property.PropertyBinaryList;
import com.fentanix.api.property.PropertyBoolean;
import com.fentanix.api.property.PropertyBooleanList;
import com.fentanix.api.property.PropertyDateTime;
import com.fentanix.api.property.PropertyDateTimeList;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyFloat64;
import com.fentanix.api.property.PropertyFloat64List;
import com.fentanix.api.property.PropertyId;
import com.fentanix.api.property.PropertyIdList;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.property.PropertyInteger32;
import com.fentanix.api.property.PropertyInteger32List;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.property.PropertyStringList;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.jdbc.QueryParser;
import com.fentanix.apiimpl.jdbc.QueryParser.SelectItem;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.WcmString;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SearchExecuteXMLSchema builds an xml rowset from the input rowset
 * The rowset is built using Microsoft's Rowset Schema
 */

public class SearchExecuteXMLSchema
{
	/**
	 * Only stores its arguments; no rows are read and no metadata is fetched until getXML runs.
	 */
	SearchExecuteXMLSchema(RepositoryRowSet rowset, SearchScope ss, Logger logger, Session bzSess)
	{
		this.rowSet = rowset;
		this.logger = logger;
		this.ss = ss;
		this.buzzSession = bzSess;
	}

	/**
	 * Filled in the static block so that metadata fetches return property descriptions with just
	 * the symbolic name and maximum-length values the datatype methods read.
	 */
	private static final PropertyFilter SS_PF = new PropertyFilter();

	/**
	 * Uses the scope's object stores and merge mode, narrowed to fromClasses, so getXML must have
	 * set fromClasses before the first lookup triggers this.
	 */
	private void getSearchableClassDescs()
	{
		this.classDescriptions = MC.SMDC.getSearchMetadata(ss.getObjectStores(), ss.getMergeMode(), fromClasses, SS_PF, buzzSession);
	}

	/**
	 * Resolves a select-item alias to its real property name, then scans every class description's
	 * property list and returns the first case-insensitive match, or null if no class defines it.
	 * Example: with the item "DocumentTitle AS t", a lookup of "T" searches for "DocumentTitle".
	 */
	private PropertyDescription findPropertyDesc(String sPropName)
	{
		PropertyDescription theProp = null;
		// Metadata is loaded on the first lookup only; later lookups reuse the same set.
		if (this.classDescriptions == null)
			getSearchableClassDescs();
		//check for alias
		if (this.selectProps != null)
		{
			for (int i = 0; i < this.selectProps.length; i++)
			{
				QueryParser.SelectItem item = this.selectProps[i];
				// Items without an alias are skipped, and the first matching alias wins.
				if (item.alias != null && sPropName.compareToIgnoreCase(item.alias) == 0)
				{
					sPropName = item.propName;
					break;
				}
			}
		}
		boolean bFound = false;
		for (Iterator it = this.classDescriptions.iterator(); it.hasNext(); )
		{
			ClassDescription cd = (ClassDescription)it.next();
			PropertyDescriptionList pDescs = cd.get_PropertyDescriptions();
			for (Iterator iProp = pDescs.iterator(); iProp.hasNext(); )
			{
				PropertyDescription prop = (PropertyDescription)iProp.next();
				if (prop.get_SymbolicName().compareToIgnoreCase(sPropName) == 0)
				{
					theProp = prop;
					bFound = true;
					break;
				}
			}
			// Leaving the outer loop here makes the first class in iteration order that defines
			// the name decide the result.
			if (bFound)
				break;
		}
		return theProp;
	}

	/**
	 * @param dom - domain required to find OIID
	 * @param selectProps - select item array with aliases
	 * @param fromClasses - array of strings with fromClass values
	 */
	public String getXML(Domain dom, SelectItem[] selectProps, String[] fromClasses)
	{
		// Set before any output is written because findPropertyDesc and getSearchableClassDescs
		// read these fields during schema generation.
		this.selectProps = selectProps;
		this.fromClasses = fromClasses;
		//check for select * case
		boolean allProps = false;
		if (selectProps != null)
		{
			int len = this.selectProps.length;
			for (int i = 0; i < len; i++)
			{
				SelectItem item = this.selectProps[i];
				String propname = (item.alias == null) ? item.propName: item.alias;
				// A "*" in either the name or the alias switches both passes to emitting every
				// property of each row instead of the select list.
				if (propname.equalsIgnoreCase("*"))
				{
					allProps = true;
					break;
				}
			}
		}
		//start root
		sXML.append("<xml " + NAMESPACE_S + " " + NAMESPACE_DT + " " + NAMESPACE_RS + " " + NAMESPACE_Z + ">");
		//built schema
		generateSchema(allProps);
		//build the rowdata
		generateRowData(dom, allProps);
		//end the rowset
		sXML.append("\n</xml>");
		String strXML = sXML.toString();
		return strXML;
	}

	/**
	 * Types are taken from the first row only. With an empty rowset, props stays null, so even a
	 * "*" query takes the select-item branch and emits columns named after the select items with
	 * no datatype children.
	 */
	private void generateSchema(boolean allProps)
	{
		sXML.append("\n<" + SCHEMA_TAG + " " + SCHEMA_ATTR_ID + "='RowsetSchema'>");
		sXML.append("\n\t<" + ELEMENT_TYPE_TAG + " " + ELEMENT_TYPE_ATTR_NAME + "='row' " + ELEMENT_TYPE_ATTR_CONTENT + "='eltOnly'>");
		Properties props = null;
		Iterator it = this.rowSet.iterator();
		if (it.hasNext())
		{
			RepositoryRow rr = (RepositoryRow)it.next();
			props = rr.getProperties();
		}
		//cleanup prop properties
		if (allProps && props != null)
		{
			Property prop = null;
			String propid = null;
			int i = 0;
			boolean bAdd = true;
			//I have to add the props incase there is an alias for OI
			int isize = props.size();
			// Names are stored compactly from index 0, so the first null slot marks the end of the
			// names recorded so far.
			this.propids = new String[isize];
			for (Iterator itProp = props.iterator(); itProp.hasNext();)
			{
				bAdd = true;
				prop = (Property)itProp.next();
				propid = prop.getPropertyName();
				//check to see if this is a duplicate, if so skip it
				for (int j = 0; j < isize; j++)
				{
					// A null slot means no later slot holds a name, so the search for a duplicate
					// stops.
					if (this.propids[j] == null)
						break;
					else if (this.propids[j].equalsIgnoreCase(propid))
					{
						bAdd = false;
						break;
					}
				}
				// The index advances only when a column is actually written, so skipped
				// list-valued properties leave no gaps. Example: properties A, a string list B,
				// and C get numbers 1 and 2 for A and C.
				if (bAdd && schemaAttributeTypeAllProps(prop, i+1, propid))//i+1 because we want this to start from 1
				{

					this.propids[i] = propid;
					i++;
				}
			}
		}
		else
		{
			//I have to add the props incase there is an alias for OI
			int isize = this.selectProps.length;
			// One column per select item, in select order, so index i here matches index i in
			// rowProps.
			this.propids = new String[isize];
			for (int i = 0; i < isize; i++)
			{
				SelectItem item = this.selectProps[i];
				String propname = (item.alias == null) ? item.propName: item.alias;
				Property prop = null;
				// When the first row lacks the property, prop stays null and the alias or name
				// itself becomes the column name, with no datatype.
				if (props != null && props.isPropertyPresent(propname))
					prop = props.get(propname);
				String propid = null;
				if (prop != null)
					propid = prop.getPropertyName();
				else
					propid = propname;
				//check to see if this is a duplicate, if so append with number
				if (i > 0)
				{
					for (int j = 0; j < i; j++)
					{
						// XML cannot carry two attributes with the same name, so a repeat is
						// renamed by its position. Example: select items Id, Id give "Id" and
						// "c1".
						if (this.propids[j].equalsIgnoreCase(propid))
						{
							//duplicate prop, need to rename since xml can't have 2 attributes with same name
							propid = DUP_COLUMN_PREFIX + i;
							break;
						}
					}
				}
				this.propids[i] = propid;
				// rowProps later uses propids[i] as the attribute name, so the renamed value must
				// be stored at the same index.
				schemaAttributeType(prop, i+1, propid); //i+1 because we want this to start from 1
			}
		}
		// Declares the row element as extending the base row type before the ElementType and
		// Schema are closed.
		sXML.append("\n\t\t<" + EXTENDS_TAG + " " + EXTENDS_ATTR_TYPE + "='rs:rowbase' />");
		sXML.append("\n\t</" + ELEMENT_TYPE_TAG + ">");
		sXML.append("\n</" + SCHEMA_TAG + ">");

	}

	/**
	 * Walks the rowset again from the start, including the row already read for the schema, and
	 * writes one z:row per row.
	 */
	private void generateRowData(Domain dom, boolean allProps)
	{
		sXML.append("\n<" + ROWSET_DATA_TAG + ">");
		for (Iterator iRows = this.rowSet.iterator(); iRows.hasNext();)
		{
			RepositoryRow rr = (RepositoryRow)iRows.next();
			Properties props = rr.getProperties();
			rowProps(dom, props, allProps);
		}
		sXML.append("\n</" + ROWSET_DATA_TAG + ">");
	}

	/**
	 * Writes the column's AttributeType with its name and 1-based rs:number. The datatype child is
	 * chosen by the Java property class: list and set properties get none, a null prop gets none,
	 * and any other unlisted class throws.
	 */
	private void schemaAttributeType(Property prop, int iNumber, String sPropName)
	{
		sPropName = this.cleanPropName(sPropName);
		sXML.append("\n\t\t<" + ATTRIBUTE_TYPE_TAG);
		sXML.append(" " + ATTRIBUTE_TYPE_ATTR_NAME + " ='" + sPropName + "'");
		sXML.append(" " + ATTRIBUTE_TYPE_ATTR_NUMBER + "= '" + String.valueOf(iNumber) + "'>");
		if (prop != null)
		{
			//datatype
			if (prop instanceof PropertyBinary)
				dataTypeBinary(sPropName);
			else if (prop instanceof PropertyBoolean)
				dataTypeBoolean(sPropName);
			else if (prop instanceof PropertyDateTime)
				dataTypeDateTime(sPropName);
			else if (prop instanceof PropertyEngineObject)
				dataTypeGUID(sPropName);
			else if (prop instanceof PropertyFloat64)
				dataTypeDouble(sPropName);
			else if (prop instanceof PropertyId)
				dataTypeGUID(sPropName);
			else if (prop instanceof PropertyInteger32)
				dataTypeLong(sPropName);
			else if (prop instanceof PropertyString)
				dataTypeString(sPropName);
			else if (prop instanceof PropertyIndependentObjectSet ||
						prop instanceof PropertyDependentObjectList ||
						prop instanceof PropertyBinaryList ||
						prop instanceof PropertyBooleanList ||
						prop instanceof PropertyDateTimeList ||
						prop instanceof PropertyFloat64List ||
						prop instanceof PropertyIdList ||
						prop instanceof PropertyInteger32List ||
						prop instanceof PropertyStringList)
				; //skip
			else
				throw new BaseRuntimeException(WcmString.localize(Locale.getDefault(), "api.SearchExecuteXMLSchema.schemaAttributeType", "Unexpected data type for property " + sPropName));
		}
		sXML.append("\n\t\t</" + ATTRIBUTE_TYPE_TAG + ">");
	}

	/**
	 * Unlike schemaAttributeType, this returns false without writing anything for list and set
	 * properties, so the caller neither records the name nor advances the column number.
	 */
	private boolean schemaAttributeTypeAllProps(Property prop, int iNumber, String sPropName)
	{
		if (prop != null && (prop instanceof PropertyIndependentObjectSet ||
			   prop instanceof PropertyDependentObjectList ||
			   prop instanceof PropertyBinaryList ||
			   prop instanceof PropertyBooleanList ||
			   prop instanceof PropertyDateTimeList ||
			   prop instanceof PropertyFloat64List ||
			   prop instanceof PropertyIdList ||
			   prop instanceof PropertyInteger32List ||
			   prop instanceof PropertyStringList))
			return false; //skip
		sPropName = this.cleanPropName(sPropName);
		sXML.append("\n\t\t<" + ATTRIBUTE_TYPE_TAG);
		sXML.append(" " + ATTRIBUTE_TYPE_ATTR_NAME + " ='" + sPropName + "'");
		sXML.append(" " + ATTRIBUTE_TYPE_ATTR_NUMBER + "= '" + String.valueOf(iNumber) + "'>");
		if (prop != null)
		{
			//datatype
			if (prop instanceof PropertyBinary)
				dataTypeBinary(sPropName);
			else if (prop instanceof PropertyBoolean)
				dataTypeBoolean(sPropName);
			else if (prop instanceof PropertyDateTime)
				dataTypeDateTime(sPropName);
			else if (prop instanceof PropertyEngineObject)
				dataTypeGUID(sPropName);
			else if (prop instanceof PropertyFloat64)
				dataTypeDouble(sPropName);
			else if (prop instanceof PropertyId)
				dataTypeGUID(sPropName);
			else if (prop instanceof PropertyInteger32)
				dataTypeLong(sPropName);
			else if (prop instanceof PropertyString)
				dataTypeString(sPropName);
			else
				throw new BaseRuntimeException(WcmString.localize(Locale.getDefault(), "api.SearchExecuteXMLSchema.schemaAttributeType", "Unexpected data type for property " + sPropName));
		}
		sXML.append("\n\t\t</" + ATTRIBUTE_TYPE_TAG + ">");
		return true;
	}


	/**
	 * The maximum length comes from the metadata value MaximumLengthBinary; it is written as an
	 * empty attribute when the property or the value is not found.
	 */
	private void dataTypeBinary(String sPropName)
	{
		sXML.append("\n\t\t\t<" + DATA_TYPE_TAG);
		sXML.append(" " + DATA_TYPE_ATTR_TYPE + "='");
		//find actual size from classdescription object
		PropertyDescription propDesc = findPropertyDesc(sPropName);
		String sSize = "";
		if (propDesc != null)
		{
			Integer iSize = propDesc.getProperties().getInteger32Value("MaximumLengthBinary");
			if (iSize != null)
				sSize = String.valueOf(iSize.intValue());
		}
		sXML.append("bin.hex' " + DATA_TYPE_ATTR_MAX_LEN + "='" + sSize + "'");
		sXML.append(" />");//always have a closing datatype tag
	}

	/**
	 * Same lookup as dataTypeBinary, using MaximumLengthString.
	 */
	private void dataTypeString(String sPropName)
	{
		sXML.append("\n\t\t\t<" + DATA_TYPE_TAG);
		//datatype
		sXML.append(" " + DATA_TYPE_ATTR_TYPE + "='");
		//find actual size from classdescription object
		String sSize = "";
		PropertyDescription propDesc = findPropertyDesc(sPropName);
		if (propDesc != null)
		{
			Integer iSize = propDesc.getProperties().getInteger32Value("MaximumLengthString");
			if (iSize != null)
				sSize = String.valueOf(iSize.intValue());
		}
		sXML.append("string' " + DATA_TYPE_ATTR_MAX_LEN + "='" + sSize + "'");
		sXML.append(" />");//always have a closing datatype tag
	}

	/**
	 * Booleans get a fixed length of 2.
	 */
	private void dataTypeBoolean(String sPropName)
	{
		sXML.append("\n\t\t\t<" + DATA_TYPE_TAG);
		//datatype
		sXML.append(" " + DATA_TYPE_ATTR_TYPE + "='");
		sXML.append("boolean' " + DATA_TYPE_ATTR_MAX_LEN + "='2' " + DATA_TYPE_ATTR_FIXED_LEN + "='true'");
		sXML.append(" />");//always have a closing datatype tag
	}

	/**
	 * Dates are declared as variant dates with a fixed length of 16.
	 */
	private void dataTypeDateTime(String sPropName)
	{
		sXML.append("\n\t\t\t<" + DATA_TYPE_TAG);
		//datatype
		sXML.append(" " + DATA_TYPE_ATTR_TYPE + "='");
		sXML.append("dateTime' " + DATA_TYPE_ATTR_DBTYPE + "='variantdate' " + DATA_TYPE_ATTR_MAX_LEN + "='16' " + DATA_TYPE_ATTR_FIXED_LEN + "='true'");
		sXML.append(" />");//always have a closing datatype tag
	}

	/**
	 * Doubles are declared as 8-byte floats with 15 digits of precision.
	 */
	private void dataTypeDouble(String sPropName)
	{
		sXML.append("\n\t\t\t<" + DATA_TYPE_TAG);
		//datatype
		sXML.append(" " + DATA_TYPE_ATTR_TYPE + "='");
		sXML.append("float' " + DATA_TYPE_ATTR_MAX_LEN + "='8' " + DATA_TYPE_ATTR_PRECISION + "='15' " + DATA_TYPE_ATTR_FIXED_LEN + "='true'");
		sXML.append(" />");//always have a closing datatype tag
	}

	/**
	 * Both object-valued and Id properties are declared as 16-byte uuids, matching formatValue,
	 * which writes both as Id strings.
	 */
	private void dataTypeGUID(String sPropName)
	{
		sXML.append("\n\t\t\t<" + DATA_TYPE_TAG);
		//datatype
		sXML.append(" " + DATA_TYPE_ATTR_TYPE + "='");
		//dt:type='uuid' dt:maxLength='16' rs:fixedlength='true' />
		sXML.append("uuid' " + DATA_TYPE_ATTR_MAX_LEN + "='16' " + DATA_TYPE_ATTR_FIXED_LEN + "='true'");
		sXML.append(" />");//always have a closing datatype tag
	}

	/**
	 * Integers are declared as 4-byte ints with 10 digits of precision.
	 */
	private void dataTypeLong(String sPropName)
	{
		sXML.append("\n\t\t\t<" + DATA_TYPE_TAG);
		//datatype
		sXML.append(" " + DATA_TYPE_ATTR_TYPE + "='");
		sXML.append("int' " + DATA_TYPE_ATTR_MAX_LEN + "='4' " + DATA_TYPE_ATTR_PRECISION + "='10' " + DATA_TYPE_ATTR_FIXED_LEN + "='true'");
		sXML.append(" />");//always have a closing datatype tag
	}

	/**
	 * Opens the row element, appends one name='value' attribute per written column, and closes it
	 * with a self-closing end.
	 */
	private void rowProps(Domain dom, Properties props, boolean allProps)
	{
		sXML.append("\n\t<" + ROWSET_ROW_TAG);
		//cleanup prop properties
		if (allProps && props != null)
		{
			Property prop = null;
			String propName = null;

			int isize = props.size();
			// The array is reallocated for every row and used only as a set of names seen in this
			// row; the schema pass's contents are not read again in this branch.
			this.propids = new String[isize];
			boolean bAdded = false;
			for (Iterator itProp = props.iterator(); itProp.hasNext();)
			{
				bAdded = false;
				prop = (Property)itProp.next();
				if (prop == null)
					continue;
				propName = prop.getPropertyName();
				// Either records the name in the first free slot or finds an earlier
				// case-insensitive match; in the match case bAdded is set and the repeat is
				// dropped, so the first occurrence wins.
				for (int i=0; i < isize; i++)
				{
					if (this.propids[i] == null)
					{
						this.propids[i] = propName;
						break;
					}
					else if (this.propids[i].equalsIgnoreCase(propName))
					{
						bAdded = true;
						break;
					}
				}
				if (!bAdded)
				{
					Object objVal = null;
					// The OIID column is built by SearchUtils.makeOIID from the domain, the whole
					// row and the select items, not taken from the property's own value.
					if (propName.equalsIgnoreCase("OIID"))
					{
							objVal = SearchUtils.makeOIID(dom, props, this.selectProps);
					}
					else
					{
						if (prop instanceof PropertyEngineObject)
						{
							// For object-valued properties the Id is tried first. If getIdValue
							// throws, the engine object is used instead, and formatValue reduces
							// it to its Id property.
							try
							{
								objVal = prop.getIdValue();
							}
							catch (Exception e)//ignore
							{
								objVal = prop.getEngineObjectValue();
							}
						}
						else if (prop instanceof PropertyIndependentObjectSet ||
								   prop instanceof PropertyDependentObjectList ||
								   prop instanceof PropertyBinaryList ||
								   prop instanceof PropertyBooleanList ||
								   prop instanceof PropertyDateTimeList ||
								   prop instanceof PropertyFloat64List ||
								   prop instanceof PropertyIdList ||
								   prop instanceof PropertyInteger32List ||
								   prop instanceof PropertyStringList)
							objVal = null; //skip
						else
							objVal = prop.getObjectValue();
					}
					// Null values and skipped list properties produce no attribute, so an absent
					// attribute in a row means no value.
					if (objVal != null)
					{
						sXML.append(" " + propName + "=");
						String sVal = formatValue(objVal);
						sXML.append("'" + sVal + "'");
					}
				}
			}
		}
		else
		{
			//I have to add the props incase there is an alias for OI
			int isize = this.selectProps.length;
			for (int i = 0; i < isize; i++)
			{

				SelectItem item = this.selectProps[i];
				Property prop = null;
				String propid = (item.alias == null) ? item.propName: item.alias;

				// props is read here without a null check, so every row in this branch must carry
				// a Properties object.
				if (props.isPropertyPresent(propid))
					prop = props.get(propid);
				if (prop != null)
				{
					Object objVal = null;
					// Detection uses the real property name, not the alias, so an aliased OIID
					// column still gets the generated value.
					if (item.propName.equalsIgnoreCase("OIID"))
					{
							objVal = SearchUtils.makeOIID(dom, props, this.selectProps);
					}
					else
					{
						if (prop instanceof PropertyEngineObject)
						{
							try
							{
								objVal = prop.getIdValue();
							}
							catch (Exception e)//ignore
							{
								objVal = prop.getEngineObjectValue();
							}
						}
						else if (prop instanceof PropertyIndependentObjectSet ||
								   prop instanceof PropertyDependentObjectList ||
								   prop instanceof PropertyBinaryList ||
								   prop instanceof PropertyBooleanList ||
								   prop instanceof PropertyDateTimeList ||
								   prop instanceof PropertyFloat64List ||
								   prop instanceof PropertyIdList ||
								   prop instanceof PropertyInteger32List ||
								   prop instanceof PropertyStringList)
							objVal = null; //skip
						else
							objVal = prop.getObjectValue();
					}
					if (objVal != null)
					{
						// The attribute name comes from the schema pass, including renamed
						// duplicates such as "c1", so row attributes line up with the schema
						// columns.
						String propName = this.propids[i];
						sXML.append(" " + propName + "=");
						String sVal = formatValue(objVal);
						sXML.append("'" + sVal + "'");
					}
				}
			}
		}
		sXML.append(" />");// end the row
	}

	/**
	 * Converts one value to attribute text by runtime type. Engine objects become their Id
	 * property, or throw if it is absent; dates, Ids and byte arrays get fixed formats; strings
	 * are escaped; anything else uses toString without escaping.
	 */
	private String formatValue(Object objVal)
	{
		String sVal = null;
		if (objVal instanceof EngineObject)
		{
			EngineObject eo = (EngineObject)objVal;
			if (eo.getProperties().isPropertyPresent("Id"))
				sVal = eo.getProperties().getIdValue("Id").toString();
			else
				throw new BaseRuntimeException(WcmString.localize(Locale.getDefault(), "api.SearchExecuteXMLSchema.formatValue", "Unable to convert object valued property"));
		}
		else if (objVal instanceof Date)
		{
			Date dt = (Date)objVal;
			// sdf is static and shared by every instance, and SimpleDateFormat is not thread-safe,
			// so formatting is serialized on it. Example: 1500 ms after the epoch formats as
			// "1970-01-01T00:00:01.500Z".
			synchronized (sdf)
			{
				sVal = sdf.format(dt);
			}
		}
		else if (objVal instanceof Id)
		{
			Id idval = (Id)objVal;
			sVal = idval.toString();
		}
		else if (objVal instanceof byte[])
		{
			byte[] binValue = (byte[])objVal;
			StringBuffer sbuff = new StringBuffer();
			for (int i=0; i < binValue.length; i++)
			{
				String strByte = Integer.toHexString(binValue[i] & 0xff);
				// toHexString drops leading zeros, so values below 0x10 get a padding zero.
				// Example: bytes 0x0A, 0xFF give "0aff".
				if ((binValue[i] & 0xff) < 0x10)
					sbuff.append('0');
				sbuff.append(strByte);
			}
			sVal = sbuff.toString();
		}
		else if (objVal instanceof String)
		{
			String str = (String)objVal;
			//check for illegal chars
			sVal = this.checkForIllegalChars(str);
		}
		else
			sVal = objVal.toString();

		return sVal;
	}

	/**
	 * Replaces double quote, ampersand, single quote, less-than and greater-than with hex
	 * character references so the text can sit inside a single-quoted attribute. Example: "a'b"
	 * becomes "a&#x27;b".
	 */
	private String checkForIllegalChars(String sVal)
	{
		char[] charVals = sVal.toCharArray();
		StringBuffer sBuff = new StringBuffer();
		for (int i=0; i < charVals.length; i++)
			switch(charVals[i])
			{
				default:
					sBuff.append(charVals[i]);
					break;
				case 34://dq
					sBuff.append("&#x22;");
					break;
				case 38://amp
					sBuff.append("&#x26;");
					break;
				case 39://sq
					sBuff.append("&#x27;");
					break;
				case 60://lt
					sBuff.append("&#x3c;");
					break;
				case 62://gt
					sBuff.append("&#x3e;");
					break;
			}
		return sBuff.toString();
	}

	/**
	 * Strips at most one leading '[' and one trailing ']'. Example: "[Date Created]" becomes "Date
	 * Created". An empty name makes charAt(0) throw StringIndexOutOfBoundsException.
	 */
	private String cleanPropName(String sPropName)
	{
		//remove '[' and ']' from the attribute names
		if (sPropName.charAt(0) == '[')
			sPropName = sPropName.substring(1);
		int len = sPropName.length();
		if (sPropName.charAt(len - 1) == ']')
			sPropName = sPropName.substring(0, len - 1);
		return sPropName;
	}

	/**
	 * The whole document is built here and the buffer is never cleared, so a second getXML call on
	 * the same instance appends a second document to the first.
	 */
	private StringBuffer sXML = new StringBuffer();
	protected final Logger logger;
	private RepositoryRowSet rowSet = null;
	protected final SearchScope ss;
	private ClassDescriptionSet classDescriptions = null;
	private SelectItem[] selectProps = null;
	private String[] fromClasses = null;
	/**
	 * Column names shared between passes: set by generateSchema for select-list output and rebuilt
	 * per row by rowProps for "*" output.
	 */
	private String[] propids = null;
	protected final Session buzzSession;
	/**
	 * Writes dates in UTC with milliseconds and a literal Z suffix; it is configured in the static
	 * block.
	 */
	private final static SimpleDateFormat sdf;

	//XML Keywords
	private static final String ROWSET_DATA_TAG = "rs:data";
	private static final String ROWSET_ROW_TAG = "z:row";
	private static final String ATTRIBUTE_TYPE_TAG = "s:AttributeType";
	private static final String ATTRIBUTE_TYPE_ATTR_NAME = "name";
	private static final String ATTRIBUTE_TYPE_ATTR_NUMBER = "rs:number";
	private static final String DATA_TYPE_TAG = "s:datatype";
	private static final String DATA_TYPE_ATTR_TYPE = "dt:type";
	private static final String DATA_TYPE_ATTR_MAX_LEN = "dt:maxLength";
	private static final String DATA_TYPE_ATTR_DBTYPE = "rs:dbtype";
	private static final String DATA_TYPE_ATTR_FIXED_LEN = "rs:fixedlength";
	private static final String DATA_TYPE_ATTR_PRECISION = "rs:precision";
	private static final String SCHEMA_TAG = "s:Schema";
	private static final String SCHEMA_ATTR_ID = "id";
	private static final String ELEMENT_TYPE_TAG = "s:ElementType";
	private static final String ELEMENT_TYPE_ATTR_NAME = "name";
	private static final String ELEMENT_TYPE_ATTR_CONTENT = "content";
	private static final String EXTENDS_TAG = "s:extends";
	private static final String EXTENDS_ATTR_TYPE = "type";

	/**
	 * Declared on the root element; the s, dt, rs and z prefixes used by the tag constants above
	 * depend on these four declarations.
	 */
	private static final String NAMESPACE_S = "xmlns:s='uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882'";
	private static final String NAMESPACE_DT = "xmlns:dt='uuid:C2F41010-65B3-11d1-A29F-00AA00C14882'";
	private static final String NAMESPACE_RS = "xmlns:rs='urn:schemas-microsoft-com:rowset'";
	private static final String NAMESPACE_Z = "xmlns:z='#RowsetSchema'";
	/**
	 * A duplicate select column is renamed to this prefix followed by its zero-based select
	 * position.
	 */
	private static final String DUP_COLUMN_PREFIX = "c";

	/**
	 * Requests the property descriptions with their symbolic names and both maximum-length values,
	 * which are exactly what findPropertyDesc, dataTypeBinary and dataTypeString read. It also
	 * fixes the date format's time zone to GMT.
	 */
	static
	{
		StringBuffer propsToGet = new StringBuffer();
		propsToGet.append("PropertyDescriptions SymbolicName ");
		propsToGet.append("MaximumLengthBinary MaximumLengthString");
		SS_PF.addIncludeProperty(1, null, null, propsToGet.toString(), null);
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	}


}
