/*
 * Maps icon types and document MIME types to image paths and caches the loaded ImageIcons in
 * static arrays, filling each slot lazily on first request through WcmImageLoader. Type icons are
 * looked up by integer index into fixed small and big path tables. Document icons come from a
 * properties file that maps a lowercased key to a path prefix, and "16.gif" or "32.gif" is
 * appended for the size. The first document-icon request loads icons.properties, which assigns
 * each entry a cache slot. Null, compound and unknown MIME types bypass the caches.
 */
package com.fentanix.wcm.toolkit.client.ui;

import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Class WcmDlgIcons
 *
 * Constants used to identify icon paths.  There are no set method since they points
 * to constants.
 *
 */
public final class WcmDlgIcons
{

	public final static String ADD_DOCUMENT         = "action/button/AddDocument32.gif";
	public final static String ADD_FOLDER           = "action/button/AddFolder32.gif";
	public final static String BORDER               = "misc/Border.gif";
	public final static String UP_ONE_LEVEL         = "action/button/UpOneLevel16.gif";
	public final static String HOME                 = "action/button/Home16.gif";
	public final static String VERSION_LIST         = "action/button/VersionList16.gif";
	public final static String VIEW_LIST            = "action/button/ViewList16.gif";
	public final static String VIEW_DETAILS         = "action/button/ViewDetails16.gif";
	public final static String NEW_FOLDER           = "action/button/NewFolder16.gif";
	public final static String DELETE               = "action/Delete16.gif";
	public final static String PROPERTIES           = "action/Properties16.gif";
	public final static String REFRESH              = "action/button/Refresh16.gif";
	public final static String OPEN_FOLDER          = "action/OpenFolder16.gif";
	public final static String COLLAPSE             = "action/Collapse16.gif";
	public final static String EXPAND               = "action/Expand16.gif";
	public final static String CHOICES              = "action/Choices16.gif";
	public final static String SEARCH               = "action/button/Search16.gif";
	public final static String ERROR                = "state/Error16.gif";
	public final static String ExternalDocument     = "type/ExternalDocument";
	public final static String CompoundDocument     = "state/CompoundDocument";


	/**
	 * These indexes match positions in g_smallTypIconPaths: INDEX_CHECKEDOUT_ICON 7 selects
	 * "state/CheckedOut16.gif" and INDEX_BLANK_ICON 12 selects "type/Blank32.gif". Index 4 uses
	 * the same default MIME path as index 0.
	 */
	public final static int INDEX_DEFAULT_DOC_ICON 		    = 4;
	public final static int INDEX_CUSTOMOBJ_ICON		         = 5;
	public final static int INDEX_OBJSTORE_ERROR_ICON             = 6;
	public final static int INDEX_CHECKEDOUT_ICON                 = 7;
	public final static int INDEX_DRAFTCHECK_ICON                 = 8;
	public final static int INDEX_MAJORDRAFTCHECK_ICON            = 9;
	public final static int INDEX_DRAFT_ICON                      = 10;
	public final static int INDEX_MAJORDRAFT_ICON                 = 11;
	public final static int INDEX_BLANK_ICON                      = 12;


	//  Small icon paths, indexed by icon type.
	private static String g_smallTypIconPaths[] =
	{
		"mime/Default16.gif",
		"type/Network16.gif",
		"type/ObjectStore16.gif",
		"type/Folder16.gif",
		"mime/Default16.gif",
		"type/CustomObject16.gif",
		"type/ObjectStoreError16.gif",
		"state/CheckedOut16.gif",
		"state/DraftCheck16.gif",
		"state/MajorDraftCheck16.gif",
		"state/Draft16.gif",
		"state/MajorDraft16.gif",
		"type/Blank32.gif",
	};

	//  Big icon paths, indexed by icon type.
	private static String g_bigTypIconPaths[] =
	{
		"mime/Default32.gif",
		"type/Network32.gif",
		"type/ObjectStore32.gif",
		"type/Folder32.gif",
		"mime/Default32.gif",
		"type/CustomObject32.gif",
		"mime/Default32.gif",
		"type/Check32.gif",
		"type/Blank32.gif",
	};

	/**
	 * Created on first request and filled one slot at a time; a null slot means that icon has not
	 * been loaded yet.
	 */
	private static ImageIcon g_smallTypIconCache[] = null;
	private static ImageIcon g_bigTypIconCache[] = null;
	/**
	 * Sizes both type-icon caches. It equals the 13 entries of g_smallTypIconPaths, so valid small
	 * types run from 0 to 12.
	 */
	private static int g_nTypIcons = 13;   

	/**
	 * Maps a lowercased property key to its path prefix and its slot in the document-icon caches.
	 * It is never cleared, so entries from an earlier load remain.
	 */
	private final static Map oIconInfo = new Hashtable();
	/**
	 * Set after any load attempt, including a failed one, so the lazy getters read the properties
	 * file at most once.
	 */
	private static boolean bDocIconsInitialized = false;
	private static String sDefaultIcon;
	private static String sDefaultSmallIcon;
	private static String sDefaultLargeIcon;
	
	private static ImageIcon g_smallDocIconCache[] = null;
	private static ImageIcon g_bigDocIconCache[] = null;
	/**
	 * Set to the number of loaded properties and used as the length of both document-icon caches;
	 * it stays 0 when no file has loaded.
	 */
	private static int g_nDocIcons = 0;

 
	// A class with only static data and methods should not be instantiated.
	private WcmDlgIcons()
	{
	}

	public static void loadDocIconPropertyFile(URL sFilePath)
	{
		Properties oIcons = new Properties();
		InputStream in = null;
		try{
           in = sFilePath.openStream();
           oIcons.load(in);
		   g_nDocIcons = oIcons.size();
		} catch(Exception e) {
		  // ignored; the default icons are used
		  oIcons.clear();
		} finally {
		  if (in != null) {
		    try { in.close(); } catch (Exception e) { }
		  }
		}
		// After a failure g_nDocIcons is not updated, so the caches take its earlier value. That
		// value is 0 before any successful load, and every MIME lookup then misses and falls back
		// to the default icon.
		g_smallDocIconCache = new ImageIcon[g_nDocIcons];
		g_bigDocIconCache = new ImageIcon[g_nDocIcons];
		
		// Without a "default" key the prefix is "mime/Default", which gives "mime/Default16.gif"
		// and "mime/Default32.gif". The "default" entry is also added to the lookup map below like
		// any other key.
		sDefaultIcon = oIcons.getProperty("default","mime/Default");
		sDefaultSmallIcon = sDefaultIcon + "16.gif";
		sDefaultLargeIcon = sDefaultIcon + "32.gif";
		
		int i = 0;
		Iterator iter = oIcons.entrySet().iterator();
		while (iter.hasNext()) {
		   Map.Entry entry = (Map.Entry)iter.next();
           String key = (String)entry.getKey();
		   // Each entry gets the next index, so indexes run from 0 to size-1 and fit the caches.
		   // Keys are lowercased so lookups ignore case. Two keys that differ only in case
		   // overwrite each other in the map, leaving one cache slot unused.
		   key = key.toLowerCase();
		   WcmDocIconInfo iconInfo = new WcmDocIconInfo((String)entry.getValue(),i);
		   oIconInfo.put(key,iconInfo);
		   i++;
		}
		bDocIconsInitialized = true;
	}

	public static boolean isDocIconsInitialized()
	{
    return bDocIconsInitialized;
	}
		 	
	/**
	 * Gets an image icon.
	 *
	 * @param        typ             the icon type
	 * @return                       the specified image icon
	 */
	public static ImageIcon getSmallTypIcon(int typ)
	{
		// typ indexes both arrays directly, so a value outside 0..12 throws
		// ArrayIndexOutOfBoundsException.
		if (g_smallTypIconCache == null)
			g_smallTypIconCache = new ImageIcon[g_nTypIcons];

		if (g_smallTypIconCache[typ] == null)
		{
			g_smallTypIconCache[typ] = WcmImageLoader.createImageIcon(g_smallTypIconPaths[typ]);
		}
		return g_smallTypIconCache[typ];
	}

	/**
	 * Gets an image icon.
	 *
	 * @param        typ             the icon type
	 * @return                       the specified image icon
	 */
	public static ImageIcon getBigTypIcon(int typ)
	{
		// Uses the same lazy scheme as the small icons: the cache is sized by g_nTypIcons, and
		// paths come from g_bigTypIconPaths.
		if(g_bigTypIconCache == null)
			g_bigTypIconCache = new ImageIcon[g_nTypIcons];

		if(g_bigTypIconCache[typ] == null)
		{
			g_bigTypIconCache[typ] = WcmImageLoader.createImageIcon(g_bigTypIconPaths[typ]);
		}
		return g_bigTypIconCache[typ];
	}


	/**
	 * Gets an image icon associated with a specific document.
	 *
	 * @param        sMimeType            the MIME type of the document
	 * @param        m_isCompoundDocument whether the document is a compound document
	 * @return                            the specified image icon
	 */
	public static ImageIcon getSmallDocIcon(String sMimeType, boolean m_isCompoundDocument)
	{

		// The compound flag is checked before the MIME type, so a compound document gets the
		// compound icon whatever its MIME type. Compound, external and default icons are created
		// on every call and never stored in the caches.
		if(m_isCompoundDocument)
			return WcmImageLoader.createImageIcon("state/CompoundDocument16.gif");

		if (sMimeType == null)
		{
			return WcmImageLoader.createImageIcon("type/ExternalDocument16.gif");
		}
		// The first document lookup loads icons.properties, resolved relative to this class's
		// package.
		if (!isDocIconsInitialized())
			loadDocIconPropertyFile((WcmDlgIcons.class).getResource("icons.properties"));
		
		// For example, "Text/HTML" is looked up as "text/html". If that key holds prefix P at
		// index 3, P + "16.gif" is loaded once into slot 3 and reused on later calls.
		WcmDocIconInfo iconInfo = (WcmDocIconInfo)oIconInfo.get(sMimeType.toLowerCase());
		if (iconInfo == null)
		{
		   return WcmImageLoader.createImageIcon(sDefaultSmallIcon);
		}
		
		int idx = iconInfo.getIdx();
		if (g_smallDocIconCache[idx] == null)
		{
			g_smallDocIconCache[idx] = WcmImageLoader.createImageIcon(iconInfo.getPath() + "16.gif");
		}
		return g_smallDocIconCache[idx];
	}

	/**
	 * Gets an image icon associated with a specific document.
	 *
	 * @param        sMimeType       the MIME type of the document
	 * @return                       the specified image icon
	 */
	public static ImageIcon getBigDocIcon(String sMimeType)
	{
		// Unlike the small variant there is no compound-document case; a null MIME type returns
		// the external-document icon.
		if (sMimeType == null)
		{
			return WcmImageLoader.createImageIcon("type/ExternalDocument32.gif");
		}
	    if (!isDocIconsInitialized())
		   loadDocIconPropertyFile((WcmDlgIcons.class).getResource("icons.properties"));
		   
		WcmDocIconInfo iconInfo = (WcmDocIconInfo)oIconInfo.get(sMimeType.toLowerCase());
		if (iconInfo == null)
		{
		   return WcmImageLoader.createImageIcon(sDefaultLargeIcon);
		}
		
		int idx = iconInfo.getIdx();
		if (g_bigDocIconCache[idx] == null)
		{
			// Uses the same index as the small cache, since both arrays have g_nDocIcons slots and
			// each entry has a single index.
			g_bigDocIconCache[idx] = WcmImageLoader.createImageIcon(iconInfo.getPath() + "32.gif");
		}
		return g_bigDocIconCache[idx];
	}
}
