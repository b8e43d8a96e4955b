/*
 * Stand-in for the workflow engine client API: a registered step processor (the page or applet
 * that shows a step), read from the "stepProcessor.<id>.*" entries of workflow-engine.properties:
 * name, type (1 default launch, 2 default step, 4 launch, 8 step), appType, width, height and one
 * location per web application id.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VWStepProcessorInfo implements IVWtoXML
{
    private int id;
    private String name;
    private int processorType;
    private int appType;
    private int width;
    private int height;
    private Map locations = new LinkedHashMap();

    private VWStepProcessorInfo(int id)
    {
        this.id = id;
    }

    /** The registered step processors whose type has one of the bits of flags (all for 0). */
    static VWStepProcessorInfo[] registered(int flags)
    {
        List l = new ArrayList();
        String[] ids = VWEngine.settingList("stepProcessors");
        for (int i = 0; i < ids.length; i++)
        {
            VWStepProcessorInfo info = load(ids[i]);
            if (flags == 0 || (info.processorType & flags) != 0)
                l.add(info);
        }
        return (VWStepProcessorInfo[])l.toArray(new VWStepProcessorInfo[l.size()]);
    }

    /** The processor with the id or the name (a step's requested interface names it either way), or null. */
    static VWStepProcessorInfo find(String id)
    {
        String[] ids = VWEngine.settingList("stepProcessors");
        for (int i = 0; i < ids.length; i++)
            if (id != null && (ids[i].equals(id.trim()) || id.trim().equals(VWEngine.setting("stepProcessor." + ids[i] + ".name"))))
                return load(ids[i]);
        return null;
    }

    private static VWStepProcessorInfo load(String id)
    {
        String prefix = "stepProcessor." + id + ".";
        VWStepProcessorInfo info = new VWStepProcessorInfo(Integer.parseInt(id));
        info.name = VWEngine.setting(prefix + "name");
        info.processorType = VWEngine.settingInt(prefix + "type", 0);
        info.appType = VWEngine.settingInt(prefix + "appType", 0);
        info.width = VWEngine.settingInt(prefix + "width", 0);
        info.height = VWEngine.settingInt(prefix + "height", 0);
        Properties p = VWEngine.settings();
        String locationPrefix = prefix + "location.";
        for (Iterator it = p.keySet().iterator(); it.hasNext();)
        {
            String key = (String)it.next();
            if (key.startsWith(locationPrefix))
                info.locations.put(new Integer(key.substring(locationPrefix.length()).trim()), p.getProperty(key).trim());
        }
        return info;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getProcessorType()
    {
        return processorType;
    }

    public int getAppType()
    {
        return appType;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** The processor's location for a web application, or null. */
    public String getLocation(int webApplicationId)
    {
        return (String)locations.get(new Integer(webApplicationId));
    }

    public void toXML(StringBuffer buffer)
    {
        buffer.append("<StepProcessorInfo");
        VWXMLUtil.attribute(buffer, "Id", String.valueOf(id));
        VWXMLUtil.attribute(buffer, "Name", name);
        VWXMLUtil.attribute(buffer, "ProcessorType", String.valueOf(processorType));
        VWXMLUtil.attribute(buffer, "AppType", String.valueOf(appType));
        VWXMLUtil.attribute(buffer, "Width", String.valueOf(width));
        VWXMLUtil.attribute(buffer, "Height", String.valueOf(height));
        buffer.append(" xmlns=\"").append(VWXMLUtil.getNameSpace()).append("\">");
        for (Iterator it = locations.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            buffer.append("<Location");
            VWXMLUtil.attribute(buffer, "WebApplication", e.getKey().toString());
            VWXMLUtil.attribute(buffer, "Url", (String)e.getValue());
            buffer.append("/>");
        }
        buffer.append("</StepProcessorInfo>");
    }
}
