package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Realm;

import java.util.StringTokenizer;

/**
 * This is a class wrapper for the Realm interface which
 * formats the display output into something more readable.
 * 
 */
public class VerboseRealm
{

	/** Save a copy of the Realm object */
	private Realm	m_realm;
	/** Cache the name of the realm for performance */
	private String	m_name			= "";
	/** Cache the id of the realm for performance */
	private String	m_id			= "";
	/** The formatted name of the realm */
	private String	m_formattedName	= null;
	/** The display name of the realm */
	private String	m_dispName  = null;

	/**
	 * Constructor Initialize members.
	 *
	 * @param c The Realm object to wrap.
	 */
	public VerboseRealm(Realm c)
	{
		// Cache the Realm object
		m_realm = c;
		// Make sure the object is valid
		if (m_realm != null)
		{
			// With a null realm, name and id stay empty strings, so getName and getId never return
			// null for that case.
			m_name = m_realm.getName();
			m_id = m_realm.getId();
		}
	}

	/**
	 * Get the Realm object
	 *
	 * @return The wrapped object.
	 */
	public Realm getRealm()
	{
		return m_realm;
	}

	/**
	 * Get the Realm name
	 *
	 * @return The name of the Realm
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Returns an empty string when the wrapper was built around a null realm.
	 */
	public String getId()
	{
		return m_id;
	}

	/**
	 * Get the first part of the formatted name, up to the first ".".
	 *
	 * @return The display name of the realm
	 */
	public String getDispName()
	{
		// Fills the cached formatted name first. It stays null only when the realm's name was
		// null.
		getFormattedName();

		if(m_formattedName == null)
			return null;

		// Example: "ou=Sales, dc=local" formats to "Sales.local", giving "Sales".
		int nFirstDot = m_formattedName.indexOf(".");
		if(nFirstDot == -1)
			return m_formattedName;
		else
			return m_formattedName.substring(0, nFirstDot);
	}

	/**
	 * Get a formatted name for the realm, removing unnecessary characters
	 * from the string.
	 *
	 * @return The formatted realm name
	 */
	public String getFormattedName()
	{
		// If there is no cached name, create a name
		if (m_formattedName == null && m_name != null)
		{
			// Use the given name and remove unnecessary characters

			// The desired formatted name is the same as the name but
			// all name/value pairs are separated by a "."

			// Create a buffer to hold the name
			StringBuffer buffer = new StringBuffer();
			// Generate a tokenizer to parse the name portion of the
			// Realm. Name/value pair separator is ","
			StringTokenizer st = new StringTokenizer(m_name,",");
			// Loop through each token
			while (st.hasMoreTokens())
			{
				// Take the next name/value pair without surrounding blanks
				String token = st.nextToken().trim();
				// The value is everything after the first "=", so "cn=a=b" yields "a=b". A token
				// with no "=" gives index -1 and is kept whole.
				if (token != null)
				{
					// Append the next name/value pair to the buffer
					if (buffer.length() > 0)
					{
						// Append a "." after the first pair
						buffer.append(".");
					}

					// We don't want the name of the property, just the value.
					// Find the equals sign
					int nIndex = token.indexOf("=");
					// The value follows the equals sign
					buffer.append(token.substring(nIndex + 1));
				}
			}
			// Save the name
			m_formattedName = buffer.toString();
		}

		// Return the formatted name
		return m_formattedName;
	}

	/**
	 * Get the string that represents the Realm.
	 *
	 * @return The string.
	 */
	public String toString()
	{
		// We'll output the formatted name
		return getFormattedName();
	}

	/**
	 * Compares two VerboseRealm instances by their ids.
	 */
	public boolean isEqual(VerboseRealm vRealm)
	{
		if (vRealm == null)
			return false;
		String otherId =vRealm.getId();
		// Equality is by id alone; names are not compared.
		if (m_id.compareTo(otherId) == 0)
			return true;
		return false;
	}
}
