/*
 * Stand-in for the workflow engine's content expression parser: tests whether a content object
 * meets a condition on its properties (the where-clause form the content search understands, as
 * in "DocumentTitle LIKE 'Report%' and IsReserved = false"). The condition is run as a content
 * search restricted to the one object.
 */
package filenet.vw.idm.toolkit.expr;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Search;

import filenet.vw.idm.toolkit.IVWIDMItem;
import filenet.vw.idm.toolkit.VWIDMBaseFactory;

public class VWIDMExprParser
{
    private static String dateTimeMask;

    /**
     * The form date values take in expressions. The content search reads the date values of the
     * condition itself, so the mask is only kept.
     */
    public static void setDateTimeMask(String mask)
    {
        dateTimeMask = mask;
    }

    public static boolean evaluate(String expression, IVWIDMItem item) throws Exception
    {
        if (expression == null || expression.trim().length() == 0)
            return true;
        VWIDMBaseFactory.Item access = (VWIDMBaseFactory.Item)item;
        String from;
        switch (access.type())
        {
        case BaseObject.TYPE_DOCUMENT: from = "document"; break;
        case BaseObject.TYPE_FOLDER: from = "folder"; break;
        default: from = "customobject"; break;
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<request>\n<objectstores>\n<objectstore id='").append(escape(access.library()))
            .append("'/>\n</objectstores>\n<querystatement>SELECT Id FROM ").append(from).append(" WHERE ((")
            .append(escape(expression)).append(") and This = object('").append(escape(access.id().replaceAll("'", "''")))
            .append("'))</querystatement>\n<options objectasid='false' />\n</request>");
        Search search = ObjectFactory.getSearch(access.session());
        BaseObjects result = search.singleObjectTypeExecute(buf.toString(), access.type());
        return result != null && result.size() > 0;
    }

    private static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else if (c == '&')
                sb.append("&amp;");
            else if (c == '\'')
                sb.append("&apos;");
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
