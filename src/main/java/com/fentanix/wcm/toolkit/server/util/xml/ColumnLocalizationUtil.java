/*
 * Fetches localized display names for an object store's columns from a remote service. The
 * constructor keeps the base URL, user token and cookie for later requests.
 * getLocalizedColumnNames joins the names with commas, URL-encodes each query value, sends the
 * request with the cookie, and splits the comma-separated reply into an array.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.wcm.toolkit.server.util.WcmHTTPUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.util.StringTokenizer;

public class ColumnLocalizationUtil {
	private String URL = null;

	private String token;

	private String cookie;

	public ColumnLocalizationUtil(String URL, String token, String cookie) throws Exception {
		this.URL = URL;
		this.token = token;
		this.cookie = cookie;
	}

	public String[] getLocalizedColumnNames(String objectStoreDisplayName, String[] columnNames) throws Exception {
		// The array length follows the request, not the reply: null input gives an empty array,
		// and slots the reply does not fill stay null.
		String[] localisedNames = new String[columnNames == null ? 0 : columnNames.length];
		String nextToken;
		StringBuffer columns = new StringBuffer("");
		if (columnNames != null) {
			for (int i = 0; i < columnNames.length; i++) {
				nextToken = columnNames[i];
				// For example, {"Title","Owner"} becomes "Title,Owner", with no comma before the
				// first name.
				if (i == 0) {
					columns.append(nextToken);
				} else {
					columns.append("," + nextToken);
				}
			}
		}

		StringBuffer getColsURL = new StringBuffer("");
		getColsURL.append(this.URL);
		getColsURL.append("?method=getLocalizedColumnNames");
		getColsURL.append("&ut=").append(WcmEncodingUtil.encodeURL(this.token));
		getColsURL.append("&objectStoreName=").append(WcmEncodingUtil.encodeURL(objectStoreDisplayName));
		getColsURL.append("&columnNames=").append(WcmEncodingUtil.encodeURL(columns.toString()));
		String result = WcmHTTPUtil.sendHTTPRequestUTF8(getColsURL.toString(), this.cookie);
		// The response is a comma separated list of localized names
		if (result.length() > 0) {
			int index = 0;
			// StringTokenizer skips empty fields, so the reply "A,,B" yields two names, and B
			// lands in the second slot instead of the third.
			StringTokenizer tokens = new StringTokenizer(result, ",");
			while (tokens.hasMoreTokens()) {
				nextToken = tokens.nextToken();
				localisedNames[index] = nextToken;
				index++;
			}
		}
		return localisedNames;
	}
}
