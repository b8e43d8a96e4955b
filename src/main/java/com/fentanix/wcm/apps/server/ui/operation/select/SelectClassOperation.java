/*
 * Builds a class-picker page around a client-side class tree. initialize adds and registers the
 * tree, then turns page parameters into tree settings: object stores, root class, object type,
 * hidden classes, a class filter and whether to ignore create-instance rights. The page title
 * comes from the configured label for Class, a Close link closes the window, and returnUrl and
 * parentFormId go into the tree's root attributes. super.initialize is called only at the end,
 * once the tree is fully configured.
 */
package com.fentanix.wcm.apps.server.ui.operation.select;

import com.fentanix.wcm.apps.server.ui.layout.StretchedLayoutModule;
import com.fentanix.wcm.apps.server.ui.tree.ClientSideClassTree;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Map;

////////////////////////////////////////////////////////////////////////////////
//
// Select Class operation displays the class tree and a "Close" link for
// selecting a class.
//
////////////////////////////////////////////////////////////////////////////////

public class SelectClassOperation extends StretchedLayoutModule
{
	private static final WcmString wsOperationTitle = new WcmString("server.SelectClassOperation.OperationTitle", "Select {0}");
	private static final WcmString wsCloseMessage = new WcmString("server.SelectClassOperation.Close", "{0}Close{1}");

	public SelectClassOperation()
	{
		super();
	}

	public void initialize()
		throws Exception
	{
		WcmController controller = getController();

		// no image in the banner and show the close link in the upper right
		bannerModule.setRenderImage(false);
		bannerModule.setVisibleLinks(true, false, false, false, true);

		ClientSideClassTree classTree = new ClientSideClassTree();
		addModule(classTree, "classTree");  //$NON-NLS-1$

		// The tree is added and registered before any parameter is read; the setters below act on
		// that registered instance.
		registerAddedModules();

		String [] objectStoreNames = controller.getPageParameters("objectStoreName"); //$NON-NLS-1$
		String formId = controller.getPageParameter("parentFormId"); //$NON-NLS-1$
		String rootClass = controller.getPageParameter("rootClass");  //$NON-NLS-1$
		String objectType = controller.getPageParameter("objectType"); //$NON-NLS-1$
		String showHiddenClass = controller.getPageParameter("showHiddenClass");  //$NON-NLS-1$
		String [] limitToChildrenOfClasses = controller.getPageParameters("classSymName");  //$NON-NLS-1$
		String sReturnUrl = controller.getPageParameter("returnUrl"); //$NON-NLS-1$
		String ignoreCanCreateInstance = controller.getPageParameter("ignoreCreateInstance"); //$NON-NLS-1$

		// Only the exact value "1" sets the flag; any other value leaves the tree's default.
		if (null!=ignoreCanCreateInstance && ignoreCanCreateInstance.equals("1"))  //$NON-NLS-1$
		{
			classTree.setIgnoreCreateInstance(true);
		}

		classTree.setLimitToObjectStoresAndDecode(objectStoreNames);

		// An explicit rootClass always wins; objectType supplies a default only when rootClass is
		// absent and objectType is non-empty. For example, no rootClass with objectType "folder"
		// picks the folder ID string, while an unknown type leaves rootClass null.
		if (rootClass == null && (objectType != null && objectType.length() != 0))
		{
			if (objectType.equals("document"))//$NON-NLS-1$
			{
				rootClass = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";//$NON-NLS-1$
			}
			else if (objectType.equals("folder"))//$NON-NLS-1$
			{
				rootClass = "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}";//$NON-NLS-1$
			}
			else if (objectType.equals("customobject"))//$NON-NLS-1$
			{
				rootClass = "{D32E4F58-AFB2-11D2-8BD6-00E0290F729A}";//$NON-NLS-1$
			}
			else if (objectType.equals("componentrelationship"))//$NON-NLS-1$
			{
				rootClass = "{CD2256D8-FAD7-4CC8-BF69-DB204B5ABC39}";//$NON-NLS-1$
			}
		}

		// Set the new root
		classTree.setRootClass(rootClass);

		// "componentrelationship" gets the fixed code -9999 instead of the WcmParameter lookup
		// that every other object type goes through.
		if (objectType != null)
		{
			if (objectType.equals("componentrelationship"))//$NON-NLS-1$
			{
				classTree.setObjectType(-9999);
			}
			else
			{
				classTree.setObjectType(WcmParameter.getObjectTypeInt(objectType));
			}
		}

		if (showHiddenClass != null)
		{
			// The match is case-insensitive, so "TRUE" also shows hidden classes; any other value
			// leaves the default.
			if (showHiddenClass.equalsIgnoreCase("true")) //$NON-NLS-1$
			{
				classTree.setShowHidden(true);
			}
		}

		if (limitToChildrenOfClasses != null)
		{
			String classSymName;
			int i = 0;

			// Each classSymName value is decoded and added, so passing two values limits the tree
			// to children of both classes.
			for (int j=limitToChildrenOfClasses.length; i<j; i++)
			{
				classSymName = WcmEncodingUtil.decodeLabel(limitToChildrenOfClasses[i]);
				classTree.addIncludedClass(classSymName);
			}
		}

		// Get the client-defined name for Class
		PrefsLabel classLabel = LabelConfiguration.getConfiguredLabel("Class");
        // The configured label is localized, so with a label of Class the title "Select {0}"
        // becomes "Select Class".
        String classLabelString = classLabel.getResource(locale);

		setOperationTitle(wsOperationTitle.toString(locale, classLabelString));

		String text = wsCloseMessage.toString(locale);
		linksBar.addItem(text, "javascript:window.close()"); //$NON-NLS-1$

		Map rootAttributes = classTree.getRootAttributes();

		// Pass the return URL to the JS node
		rootAttributes.put("redirectUrl", sReturnUrl); //$NON-NLS-1$

		rootAttributes.put("parentFormId", formId); //$NON-NLS-1$

		super.initialize();
	}
}
