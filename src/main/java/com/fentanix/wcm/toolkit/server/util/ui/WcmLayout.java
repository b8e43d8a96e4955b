/*
 * Groups UI modules under named regions and writes each region's modules in the order they were
 * added. addModule creates a region's list the first time that region is used. renderRegion reads
 * the list back and passes each module to renderRegionItem, which subclasses can override.
 */
package com.fentanix.wcm.toolkit.server.util.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * The WcmLayout class is a helper class to Module developers.
 *
 */
public class WcmLayout
{
	protected Map regionMap = new HashMap();

	public void addModule(String region, WcmUiModule m)
		throws Exception
	{
		List moduleList = (List) regionMap.get(region);
		// A region's list is created only when its first module arrives. The same module may be
		// added more than once and is then rendered more than once.
		if (moduleList == null)
		{
			moduleList = new ArrayList();
			regionMap.put(region, moduleList);
		}
		moduleList.add(m);
	}

	public List getModuleList(String region)
	{
		// An unknown region gives null, not an empty list.
		return (List) regionMap.get(region);
	}

	public void renderRegion(String region, Writer w)
		throws Exception
	{
		List moduleList = getModuleList(region);
		if (moduleList != null)
		{
			int count = moduleList.size();
			for (int i=0; i<count; i++)
			{
				WcmUiModule module = (WcmUiModule) moduleList.get(i);
				renderRegionItem(region, w, module);
				// The break is written only between items. With three modules, breaks follow
				// indices 0 and 1 but not 2.
				if (i != (count -1))
				{
					w.write("<br>\n");
				}
			}
		}
	}

	protected void renderRegionItem(String region, Writer w, WcmUiModule m)
		throws Exception
	{
		m.renderJSP(w);
	}
}
