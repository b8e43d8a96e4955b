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
 * Static icon lookup with lazily filled caches; it cannot be instantiated.
 */
public final class WcmDlgIcons
{
	public static final String ADD_DOCUMENT = "action/button/AddDocument32.gif";

	public static final String ADD_FOLDER = "action/button/AddFolder32.gif";

	public static final String BORDER = "misc/Border.gif";

	public static final String UP_ONE_LEVEL = "action/button/UpOneLevel16.gif";

	public static final String HOME = "action/button/Home16.gif";

	public static final String VERSION_LIST = "action/button/VersionList16.gif";

	public static final String VIEW_LIST = "action/button/ViewList16.gif";

	public static final String VIEW_DETAILS = "action/button/ViewDetails16.gif";

	public static final String NEW_FOLDER = "action/button/NewFolder16.gif";

	public static final String DELETE = "action/Delete16.gif";

	public static final String PROPERTIES = "action/Properties16.gif";

	public static final String REFRESH = "action/button/Refresh16.gif";

	public static final String OPEN_FOLDER = "action/OpenFolder16.gif";

	public static final String COLLAPSE = "action/Collapse16.gif";

	public static final String EXPAND = "action/Expand16.gif";

	public static final String CHOICES = "action/Choices16.gif";

	public static final String SEARCH = "action/button/Search16.gif";

	public static final String ERROR = "state/Error16.gif";

	/**
	 * ExternalDocument and CompoundDocument are path prefixes; callers append 16.gif or 32.gif.
	 */
	public static final String ExternalDocument = "type/ExternalDocument";

	public static final String CompoundDocument = "state/CompoundDocument";

	//These indexes map into the type icon path arrays below; getSmallTypIcon
	//and getBigTypIcon use them to index into an array of Icons.

    /**
	 * Default Icon for MimeType
	 */
	public static final int INDEX_DEFAULT_DOC_ICON = 4;

    /**
	 * Custom object Icon
	 */
	public static final int INDEX_CUSTOMOBJ_ICON = 5;

    /**
	 * Icon for bad object stores
	 */
	public static final int INDEX_OBJSTORE_ERROR_ICON = 6;

    /**
	 * Check mark Icon for checked out document
	 */
	public static final int INDEX_CHECKEDOUT_ICON = 7;

    /**
	 * Draft check mark Icon
	 */
	public static final int INDEX_DRAFTCHECK_ICON = 8;

    /**
	 * Major draft check mark Icon
	 */
	public static final int INDEX_MAJORDRAFTCHECK_ICON = 9;

    /**
	 * Draft Icon
	 */
	public static final int INDEX_DRAFT_ICON = 10;

    /**
	 * Major Draft Icon
	 */
	public static final int INDEX_MAJORDRAFT_ICON = 11;

    /**
	 * Blank Icon
	 */
	public static final int INDEX_BLANK_ICON = 12;
 
	// 16x16 icon paths
	private static String[] g_smallTypIconPaths = {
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
			"type/Blank16.gif" };

	// 32x32 icon paths 
	private static String[] g_bigTypIconPaths = {
			"mime/Default32.gif",
			"type/Network32.gif",
			"type/ObjectStore32.gif",
			"type/Folder32.gif",
			"mime/Default32.gif",
			"type/CustomObject32.gif",
			"mime/Default32.gif",
			"type/Check32.gif",
			"type/Blank32.gif" };

	// 16x16 icons
    /**
	 * Cache for the Small file type Icons
	 */
	private static ImageIcon[] g_smallTypIconCache = null;

	// 32x32 icons
    /**
	 * Cache for the Large file type Icons
	 */
	private static ImageIcon[] g_bigTypIconCache = null;

    /**
	 * Number of file type Icons
	 */
	private static int g_nTypIcons = 13;

	/**
	 * Maps a lowercased mime type to its icon path and its slot in the document caches.
	 */
	private static final Map oIconInfo = new Hashtable();

	/**
	 * Set true even when loading failed, so a missing file is not retried.
	 */
	private static boolean bDocIconsInitialized = false;

	private static String sDefaultIcon;

	private static String sDefaultSmallIcon;

	private static String sDefaultLargeIcon;

	// Small document Icons 16x16 Icons
	private static ImageIcon[] g_smallDocIconCache = null;

	// Large document Icons 32x32 Icons
	private static ImageIcon[] g_bigDocIconCache = null;

	// Number of document icons
	private static int g_nDocIcons = 0;

	private WcmDlgIcons()
	{
	}

	/**
	 * Get the document mimetype-specific icons
	 * 
	 * @param sFilePath
	 *            The icons information file
	 */
	public static void loadDocIconPropertyFile(URL sFilePath)
	{
		// Open icon property file
		Properties oIcons = new Properties();
		InputStream in = null;
		try
		{
			in = sFilePath.openStream();
			oIcons.load(in);

			// Cache size equals the entry count, so each index i given below is in range. The
			// "default" key is counted and mapped like any other key.
			g_nDocIcons = oIcons.size();
		}
		catch(Exception e)
		{
			// An unreadable file leaves the icon list empty
			oIcons.clear();
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (Exception e) { }
			}
		}
		g_smallDocIconCache = new ImageIcon[g_nDocIcons];
		g_bigDocIconCache = new ImageIcon[g_nDocIcons];

		// Without a "default" entry the prefix is mime/Default, which gives mime/Default16.gif and
		// mime/Default32.gif.
		sDefaultIcon = oIcons.getProperty("default", "mime/Default");
		sDefaultSmallIcon = sDefaultIcon + "16.gif";
		sDefaultLargeIcon = sDefaultIcon + "32.gif";

		// Put all the icons in the hashTable
		int i = 0;
		// i follows the iteration order of Properties, which is arbitrary. It only has to be
		// unique per entry.
		for(Iterator iter = oIcons.entrySet().iterator(); iter.hasNext(); i++)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			// Keys are stored in lowercase; lookups lowercase the mime type too
			key = key.toLowerCase();

			WcmDocIconInfo iconInfo = new WcmDocIconInfo((String) entry.getValue(), i);
			oIconInfo.put(key, iconInfo);
		}
		bDocIconsInitialized = true;
	}

	/**
	 * Check if DocIcons are already initialized.
	 * 
	 * @return bDocIconsInitialized.
	 */
	public static boolean isDocIconsInitialized()
	{
		return bDocIconsInitialized;
	}

	/**
	 * The getSmallTypIcon method is used to retrieve the 16x16 icon for the
	 * specified fileType. The icons array is cached so multiple instances of
	 * the plugin will benifit from this centeralized storage.
	 * 
	 * @param typ
	 *            The typ parameter specifies the fileType whose icon is to be
	 *            returned.
	 * @return A 16x16 ImageIcon for the requested fileType.
	 */
	public static ImageIcon getSmallTypIcon(int typ)
	{
		// typ must be 0 to 12, the length of the small path table. A null from the loader is not
		// kept, so the next call tries again.
		if(g_smallTypIconCache == null)
			g_smallTypIconCache = new ImageIcon[g_nTypIcons];

		// This icon hasn't been loaded yet so load it now
		if(g_smallTypIconCache[typ] == null)
			g_smallTypIconCache[typ] = WcmImageLoader.createImageIcon(g_smallTypIconPaths[typ]);

		return g_smallTypIconCache[typ];
	}

	/**
	 * The getBigTypIcon method is used to retrieve the 32x32 icon for the
	 * specified fileType. The icons array is cached so multiple instances of
	 * the plugin will benifit from this centeralized storage.
	 * 
	 * @param typ
	 *            The typ parameter specifies the fileType whose icon is to be
	 *            returned.
	 * @return A 32x32 ImageIcon for the requested fileType.
	 */
	public static ImageIcon getBigTypIcon(int typ)
	{
		// typ must be 0 to 8, the length of the large path table. Larger values throw
		// ArrayIndexOutOfBoundsException even though the cache has 13 slots.
		if(g_bigTypIconCache == null)
			g_bigTypIconCache = new ImageIcon[g_nTypIcons];

		// This icon hasn't been loaded yet so load it now
		if(g_bigTypIconCache[typ] == null)
			g_bigTypIconCache[typ] = WcmImageLoader.createImageIcon(g_bigTypIconPaths[typ]);

		return g_bigTypIconCache[typ];
	}

	/**
	 * Get a small icon for a specific document mime type. The small icon is a
	 * 16x16 image.
	 * 
	 * @param sMimeType
	 *            Mime type of the document.
	 * @return The small 16x16 ImageIcon for the mime type.
	 */
	public static ImageIcon getSmallDocIcon(
			String sMimeType,
			boolean m_isCompoundDocument)
	{
		// The compound flag is checked before the mime type, so a compound document with no mime
		// type still gets the compound icon.
		if(m_isCompoundDocument)
			return WcmImageLoader.createImageIcon(CompoundDocument + "16.gif");

		if(sMimeType == null)
			return WcmImageLoader.createImageIcon(ExternalDocument + "16.gif");

		if(!isDocIconsInitialized())
			loadDocIconPropertyFile(WcmDlgIcons.class.getResource("icons.properties"));

		WcmDocIconInfo iconInfo = (WcmDocIconInfo) oIconInfo.get(sMimeType.toLowerCase());
		// Unknown mime types get the default icon, loaded again on each call and never cached.
		if(iconInfo == null)
			return WcmImageLoader.createImageIcon(sDefaultSmallIcon);

		int idx = iconInfo.getIdx();
		if(g_smallDocIconCache[idx] == null)
			g_smallDocIconCache[idx] = WcmImageLoader.createImageIcon(iconInfo.getPath() + "16.gif");

		return g_smallDocIconCache[idx];
	}

	/**
	 * Get a large icon for a specific document mime type. The large icon is a
	 * 32x32 image.
	 * 
	 * @param sMimeType
	 *            Mime type of the document.
	 * @return The large 32x32 ImageIcon for the mime type.
	 */
	public static ImageIcon getBigDocIcon(String sMimeType)
	{
		// Unlike the small variant, this has no compound-document branch.
		if(sMimeType == null)
			return WcmImageLoader.createImageIcon(ExternalDocument + "32.gif");

		if(!isDocIconsInitialized())
			loadDocIconPropertyFile(WcmDlgIcons.class.getResource("icons.properties"));

		WcmDocIconInfo iconInfo = (WcmDocIconInfo) oIconInfo.get(sMimeType.toLowerCase());
		if(iconInfo == null)
			return WcmImageLoader.createImageIcon(sDefaultLargeIcon);

		int idx = iconInfo.getIdx();
		if(g_bigDocIconCache[idx] == null)
			g_bigDocIconCache[idx] = WcmImageLoader.createImageIcon(iconInfo.getPath() + "32.gif");

		return g_bigDocIconCache[idx];
	}

}
