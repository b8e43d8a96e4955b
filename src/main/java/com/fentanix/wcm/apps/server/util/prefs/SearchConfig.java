package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class used for accessing the search options configuration file. This file has
 * a list of Search Options Groups(category of search options), with each group
 * consisting of one or more SearchUI options(search criterias like Content,
 * Property etc).
 * 
 */
public class SearchConfig
{

	// A list of search option sets
	private static List allOptions;
	// A list of option group
	private static List groups;

	// Registers the prefs keys for the search option and group classes
	static
	{
		// Registers the XML object keys so that parsing builds the nested SearchOption and Group
		// classes.
		WcmPrefsObject.registerKey("searchOption", SearchOption.class);
		WcmPrefsObject.registerKey("searchOptionGroup", Group.class);
	}

	/**
	 * Returns a Collection of all the search options.
	 * @return a List of {@link SearchOption} objects
	 */
	public static List getAllSearchOptions()
	{
		// Returns the shared list itself, so changes made by callers are seen by everyone. It is
		// null until load has run.
		return allOptions;
	}

	/**
	 * Return a Collection of all the search options groups.
	 * @return a List of {@link Group} objects
	 */
	public static List getSearchOptionGroups()
	{
		return groups;
	}

	/**
	 * Returns a collection of search options of a searchUI, for the source
	 * repository based on logged in user roles, objectstore and the working
	 * objectTypes.
	 * @param group
	 *            the option group from which to get the options
	 * @param objectStoreName
	 *            the name of the active ObjectStore from which to get options
	 * @param objectType
	 *            the name of the active objectType
	 * @param roles
	 *            an AccessRoles object representing the roles of the user
	 * @return a List of {@link SearchOption} for the given criteria
	 */
	public static List getSearchOptions(
		final Group group, final String objectStoreName,
		final String objectType, final AccessRoles roles)
	{
		// Keeps the group's order. An option must pass the role, object type and object store
		// checks, in that order, to be included.
		final List results = new ArrayList();
		for (int i = 0, size = group.searchOptions.size(); i < size; i++)
		{
			final SearchOption searchOption = (SearchOption) group.searchOptions
				.get(i);
			if (!roles.checkRoleAccess(searchOption.roles))
			{
				continue;
			}
			final Set objectTypes = searchOption.objectTypes;
			// A null or empty set means the option is not limited to any object type.
			if (objectTypes != null && objectTypes.size() != 0)
			{
				if (!objectTypes.contains(objectType))
				{
					continue;
				}
			}
			final Set objectStores = searchOption.objectStores;
			// A null or empty set means the option is not limited to any object store.
			if (objectStores != null && objectStores.size() != 0)
			{
				if (!objectStores.contains(objectStoreName))
				{
					continue;
				}
			}
			results.add(searchOption);
		}
		return results;
	}

	/**
	 * Load the options from a file.
	 * @param in an InputStream corresponding to the search options configuration
	 * file
	 * @throws Exception if load fails
	 */
	public static void load(final InputStream in) throws Exception
	{
		final WcmPrefsObject prefs = new WcmPrefsObject();
		prefs.load(in);
		// Each load replaces both static lists, so options from an earlier load are dropped.
		allOptions = new ArrayList();

		groups = prefs.getList("searchOptionGroups");

		for (int i = 0, size = groups.size(); i < size; i++)
		{
			final Group group = (Group) groups.get(i);
			final List options = group.getSearchOptions();
			allOptions.addAll(options);
		}
		// Ids are positions in the flattened list across all groups, in file order. For example, a
		// first group of 3 options and a second of 2 get ids 0-2 and 3-4. Reloading renumbers
		// them.
		for (int i = 0, size = allOptions.size(); i < size; i++)
		{
			final SearchOption op = (SearchOption) allOptions.get(i);
			op.id = i;
		}
	}

	/**
	 * NOTE: This function is used to upgrade a SimpleSearch.xml config file
	 * without overwriting any user customizations.
	 * @param args an array of String objects. The first argument is the full
	 * path to the SimpleSearch.xml file and the second argument is the full
	 * path to SimpleSearch.xml containing the new additions
	 */
	public static void main(final String[] args) throws Exception
	{
		// With any argument count other than two, only the usage line is printed and nothing is
		// changed.
		if (args.length != 2)
		{
			System.out
				.println("Usage: SearchConfig <SimpleSearch.xml> <UpdateSimpleSearch.xml>");
		}
		else
		{
			final String inputFile = args[0];
			final String updateFile = args[1];
			updateSimpleSearchXML(inputFile, updateFile);
		}
	}

	/**
	 * This function updates the SimpleSearch XML file by applying new additions
	 * @param inputFile the full path to the old SimpleSearch.xml
	 * @param updateFile the full path to new SimpleSearch.xml containing new
	 * additions
	 * @throws Exception thrown if a problem occurs updating the file
	 */
	private synchronized static void updateSimpleSearchXML(
		final String inputFile, final String updateFile) throws Exception
	{
		System.out.println("Upgrading SimpleSearch.xml: input file = "
			+ inputFile + ", updates file = " + updateFile);

		// Running Upgrade utility
		final File origFile = new File(inputFile);
		final File upgradeFile = new File(updateFile);

		// If either file is missing, neither file is read or written.
		if (!origFile.exists() || !upgradeFile.exists())
		{
			System.out.println("Upgrading SimpleSearch.xml failed: input file "
				+ inputFile + " or updates file " + updateFile
				+ " does not exist!");
			return;
		}

		// Parsed from the bytes, so each file's declared encoding (UTF-8 without one) is used.
		InputStream reader = new FileInputStream(origFile);
		final Document originalDoc;
		try
		{
			originalDoc = WcmXMLUtil.getDocumentFromInputStream(reader);
		}
		finally
		{
			reader.close();
		}

		reader = new FileInputStream(upgradeFile);
		final Document updatesDoc;
		try
		{
			updatesDoc = WcmXMLUtil.getDocumentFromInputStream(reader);
		}
		finally
		{
			reader.close();
		}

		// first get all search options in upgrade file indexed by their
		// localizationKey
		final List nodesUpd = XPathUtil.selectNodes(updatesDoc,
			"//object[@key='searchOption']", null);
		// Update options are keyed by localizationKey. A later option with the same key replaces
		// an earlier one.
		final int sizeU = nodesUpd.size();
		final Map updNodes = new HashMap();

		// keep only the updated options that have mime types
		if (sizeU > 0)
		{
			for (int i = 0; i < sizeU; i++)
			{
				final Node node = (Node) nodesUpd.get(i);
				final Node label = XPathUtil.selectSingleNode(node,
					".//label/@localizationKey", null);
				final String localizationKey = label.getNodeValue();
				final Node mimeTypes = XPathUtil.selectSingleNode(node,
					".//array[@key='mimeTypes']", null);
				// we only want the MimeTypeSearch
				if (mimeTypes != null)
				{
					updNodes.put(localizationKey, node);
				}
			}
		}

		// get the groups of search options
		final List groups = XPathUtil.selectNodes(originalDoc,
			"//object[@key='searchOptionGroup']", null);

		// work on the second group of search options
		Node group = (Node) groups.get(1);
		// get the search options
		final List nodes = XPathUtil.selectNodes(group,
			".//object[@key='searchOption']", null);
		final int size = nodes.size();

		if (size != 0)
		{
			for (int i = 0; i < size; i++)
			{
				final Node node = (Node) nodes.get(i);
				final Node label = XPathUtil.selectSingleNode(node,
					".//label/@localizationKey", null);
				final String loc = label.getNodeValue();
				// check if the search option loc is present in the updated
				// nodes map
				final Node updNode = (Node) updNodes.remove(loc);
				// we want to modify only the mimeType search option
				if (updNode != null)
				{
					// check if it has a value or a mimeTypes as a component or
					// property
					Node oldValue = XPathUtil.selectSingleNode(node,
						".//setting[@key='value']", null);
					// If there is no value setting, the option's mimeTypes array is the node to
					// replace.
					if (oldValue == null)
					{
						oldValue = XPathUtil.selectSingleNode(node,
							".//array[@key='mimeTypes']", null);
					}
					// If neither node is found, the option is left as it is. Its update was
					// already removed from the map, so it is not appended either.
					if (oldValue != null)
					{
						final Node mimeTypes = XPathUtil.selectSingleNode(
							updNode, ".//array[@key='mimeTypes']", null);

						// Merge the documentMimeTypes
						node.replaceChild(originalDoc
							.importNode(mimeTypes, true), oldValue);

					}
				}
			}

			// we still have the new SearchOption nodes if any, add them to the
			// xml file
			final int count = updNodes.size();
			// Updates that matched no existing option are appended to the searchOptions list.
			// Their order follows HashMap iteration, not the update file.
			if (count > 0)
			{
				// get the list of option sets from the group in old SimpleSearch
				final List addNodes = new ArrayList(count);
				addNodes.addAll(updNodes.values());

				final Node searchOptions = XPathUtil.selectSingleNode(group,
					".//list[@key='searchOptions']", null);
				for (int i = 0; i < count; i++)
				{
					final Node addNode = (Node) addNodes.get(i);
					final Node importNode = originalDoc
						.importNode(addNode, true);
					searchOptions.appendChild(importNode);
				}
			}
		}

		// First back up the old copy
		final String backupFilePath = upgradeFile.getAbsoluteFile().getParentFile()
			+ File.separator + "SimpleSearch.xml.old";

		// The backup is written next to the update file, not the input file. It replaces any
		// earlier SimpleSearch.xml.old. It is made before the input file is overwritten.
		XMLUpdateUtil.copyFile(inputFile, backupFilePath);
		System.out.println("Backup of SimpleSearch.xml created: "
			+ backupFilePath);

		// Write our updated Document into original xml file
		final Writer fw = new OutputStreamWriter(new FileOutputStream(origFile), "UTF-8");
		try
		{
			// The XML declaration is written by hand before the serialized document, which is
			// encoded in UTF-8, the encoding a declaration without one stands for.
			fw.write("<?xml version=\"1.0\"?>\n");
			WcmXMLUtil.writeXML(fw, originalDoc);
			fw.flush();
		}
		finally
		{
			fw.close();
		}
	}


	/**
	 * A class for storing a search option.It contains
	 * <ul>
	 * <li>{@link PrefsLabel} label for the option</li>
	 * <li>A name for the field</li>
	 * <li>A value for the field</li>
	 * <li>Operator of the search, ex. LIKE, 'AND', etc</li>
	 * <li>Type of the search option</li>
	 * <li>A conjuctor used between the current option and the next one</li>
	 * <li>A Set of String objects containing the roles names for the
	 * search option</li>
	 * <li>NOTE: null means no item of that type (i.e. objectStore, objectType,
	 * Role, mime type) was specified in the XML definition</li>
	 * <li>A Set of String objects containing the objectStore name for the
	 * search option</li>
	 * <li>A Set of String objects containing the objectType name for the search
	 * option</li>
	 * <li>A Set of String objects containing the Mime type for the search
	 * option. (Content search)</li>
	 * </ul>
	 * 
	 */
	public static class SearchOption extends WcmPrefsObject
	{
		// Label for the option
		private PrefsLabel label;

		// The name of the search option field
		private String symname;

		// the field value
		private String value;

		// the type of search UI
		private String type;

		// the operator of the search, LIKE, AND, etc.
		private String operator;

		// the join used between search options
		private String join;

		// the objectTypes for the search
		private Set objectTypes;

		// the objectStores for the search
		private Set objectStores;

		// the Mime Types for the content search
		private Set mimeTypes;

		// the roles for the search
		private Set roles;

		// the search option id
		private int id;

		/**
		 * Populates the member variables from the parsed properties
		 */
		protected void initialize()
		{
			// remove takes each parsed property out of the map as it is read.
			label = (PrefsLabel) remove("label");
			symname = (String) remove("symname");
			value = (String) remove("value");
			operator = (String) remove("operator");
			type = (String) remove("type");
			join = (String) remove("join");
			// An absent or empty array leaves the set null. getSearchOptions treats null as no
			// restriction.
			String[] values = (String[]) remove("objectTypes");

			if (values != null && values.length != 0)
			{
				objectTypes = new HashSet(Arrays.asList(values));
			}
			values = (String[]) remove("objectStores");

			if (values != null && values.length != 0)
			{
				objectStores = new HashSet(Arrays.asList(values));
			}
			values = (String[]) remove("roles");

			if (values != null && values.length != 0)
			{
				roles = new HashSet(Arrays.asList(values));
			}
			values = (String[]) remove("mimeTypes");

			if (values != null && values.length != 0)
			{
				mimeTypes = new HashSet(Arrays.asList(values));
			}

		}

		/**
		 * Returns the id of the SearchOption
		 * @return Returns the id of the SearchOption
		 */
		public int getId()
		{
			return id;
		}

		/**
		 * Returns the type of the SearchOption
		 * @return Returns the type of the SearchOption
		 */
		public String getType()
		{
			return type;
		}

		/**
		 * Returns the join of the SearchOption
		 * @return Returns the join of the SearchOption
		 */
		public String getJoin()
		{
			return join;
		}

		/**
		 * Label for the search option
		 * @return Returns the label of the SearchOption
		 */
		public PrefsLabel getLabel()
		{
			return label;
		}

		/**
		 * Returns the name of the search option field(used for searching)
		 * @return Returns the name of the search option field(Example, docid)
		 */
		public String getSymname()
		{
			return symname;
		}

		/**
		 * Returns the value of the field
		 * @return Returns the value of the field
		 */
		public String getValue()
		{
			return value;
		}

		/**
		 * Returns the operator used for search(Example: LIKE, AND, =, >)
		 * @return Returns the operator of the SearchOption
		 */
		public String getOperator()
		{
			return operator;
		}

		/**
		 * Set of String objects corresponding to the objectTypes of the search
		 * option. Returns the objectTypes of the search option or null.
		 * @return Returns the ObjectTypes of the SearchOption
		 */
		public Set getObjectTypes()
		{
			return objectTypes;
		}

		/**
		 * Set of String objects corresponding to the objectStores of the search
		 * option. Returns the objectStores of the search option or null.
		 * @return Returns the ObjectStores of the SearchOption
		 */
		public Set getObjectStores()
		{
			return objectStores;
		}

		/**
		 * Set of String objects corresponding to the roles of the search
		 * option. Returns the roles of the search option or null.
		 * @return Returns the roles of the SearchOption
		 */
		public Set getRoles()
		{
			return roles;
		}

		/**
		 * Set of String objects corresponding to the Mime types of the search
		 * option. Returns the mime types of the search option or null.
		 * @return Returns the MimeTypes of the SearchOption
		 */
		public Set getMimeTypes()
		{
			return mimeTypes;
		}
	}

	/**
	 * A class for storing an option group that contains a list of search
	 * options.
	 */
	public static class Group extends WcmPrefsObject
	{
		// the label for the group
		private PrefsLabel label;

		// the list of search options constituting the group
		private List searchOptions;

		/**
		 * Populates the member variables from the parsed properties
		 */
		protected void initialize()
		{
			label = (PrefsLabel) remove("label");
			// getSearchOptions in SearchConfig casts each element of this list to SearchOption.
			searchOptions = (List) remove("searchOptions");
		}

		/**
		 * Returns the label of the SearchOptionGroup
		 * @return Returns the label
		 */
		public PrefsLabel getLabel()
		{
			return label;
		}

		/**
		 * Returns a list of SearchOption
		 * @return Returns the list of SearchOption
		 */
		public List getSearchOptions()
		{
			return searchOptions;
		}
	}
}
