/*
 * Stand-in for the workflow engine toolkit's user interface texts.
 */
package filenet.vw.toolkit.utils.resources;

public class VWResource
{
    public static final String s_Users = "Users";
    public static final String s_users = "users";
    public static final String s_Groups = "Groups";
    public static final String s_search = "Search";
    public static final String s_showAvailableColon = "Show available:";
    public static final String s_startsWith = "Starts with:";
}
