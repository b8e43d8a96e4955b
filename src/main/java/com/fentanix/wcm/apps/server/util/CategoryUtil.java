/*
 * Builds the query-request strings used to find category folders in an object store. Each public
 * method wraps a SELECT on folder alias d in the same request, objectstores and querystatement
 * envelope, and takes its column list from the inherited preparePropertyStatement. The protected
 * helpers supply the WHERE body: one by search text under a path, one by direct contents of a
 * path, one by folder ids. User-supplied text goes through escapeQuotes, then escapeXmlText,
 * because the SQL ends up inside XML.
 */
package com.fentanix.wcm.apps.server.util;

public class CategoryUtil extends WPRMUtil
{

    /**
     * Matches category folders anywhere below folderPath whose searchFieldNames match searchText.
     * Example: fields {"A","B"}, operator "like", text "x" gives "... and ((A like 'x') or (B like
     * 'x')) ".
     */
    protected static String prepareWhereCatClause( String prefix, String searchOperator, String searchText, String[] searchFieldNames, String folderPath)
    {
        StringBuffer result = new StringBuffer( 200);
        
        result.append("(IsHiddenContainer = false) and ");
        // Quotes are doubled first so the SQL literal stays closed, then the result is XML-escaped
        // because the clause sits inside the request XML.
        result.append("("+ prefix +".This insubfolder '"+ escapeXmlText( escapeQuotes( folderPath)) +"')");
        
        result.append(" and ");
        result.append("("+ prefix +".ContainerType = '"+ "container/x-filenet-sp-category" +"' )");
        
    	result.append(" and (");
        for( int i = 0; i < searchFieldNames.length; i++)
        {
            result.append("("+ searchFieldNames[ i] +" "+ searchOperator +" '"+ escapeXmlText( escapeQuotes( searchText)) +"')");
		    
		    // Adds " or " only between terms, so the last field gets none.
		    if( i != (searchFieldNames.length - 1)) {
		        result.append(" or ");
		    }
        }
    	result.append(") ");
        return result.toString();
    }
    
    /**
     * Like the search variant, but uses infolder, so it matches only categories directly in
     * folderPath, with no text filter.
     */
    protected static String prepareWhereCatClause( String prefix, String folderPath)
    {
    	StringBuffer result = new StringBuffer( 200);

	    result.append("("+ prefix +".IsHiddenContainer = false)");
		result.append(" and ");
		result.append("("+ prefix +".This infolder '"+ escapeXmlText( escapeQuotes( folderPath)) +"')");
		
		result.append(" and ");
		result.append("("+ prefix +".ContainerType = '"+ "container/x-filenet-sp-category" +"' )");

    	return result.toString();
    }

    /**
     * Selects folders by id and ignores entityType. Example: ids {"1","2"} give "d.This =
     * object('1') OR d.This = object('2') ". A null array skips the loop and leaves the
     * parentheses empty.
     */
    protected static String prepareCatWhereClause(String prefix, String[] folderIds, int entityType)
    {
		StringBuffer result = new StringBuffer( 200);
		
		result.append("(IsHiddenContainer = false) ");
		result.append(" and ( ");
		for( int i = 0; folderIds != null && i < folderIds.length; i++)
		{
		    // The ternary joins with OR only while another id follows; ids get quote doubling but
		    // no XML escaping.
		    result.append(prefix +".This = object('"+ escapeQuotes( folderIds[i]) + (((i+1) < folderIds.length) ? "') OR ":"') "));
		}
		result.append(") ");
		return result.toString();
    }

    // Doubles single quotes so a value stays inside its quoted SQL literal
    private static String escapeQuotes( String value)
    {
        // Null passes through unchanged; O'Brien becomes O''Brien.
        return value == null ? null : value.replace( "'", "''");
    }

    // This is when the category folders are selected by their ids
    public static String prepareCatFolderSQLStatement( String objectStoreName, String[] props, String[] folders, int entityType)
    {
		// Client cursor, at most 100 rows, and objectasid='false' are fixed options for this id
		// lookup.
		String sql = "<request>"
		            +"\n<objectstores>"
		            +"\n<objectstore id='"+ objectStoreName +"'/>\n"
		            +"</objectstores>\n"
		            +"<querystatement tablealias='d'>\n"
		            +"SELECT d.ObjectType, d.Id, "
		            + preparePropertyStatement( "d", props)
		            +"FROM folder d "
		            +"WHERE ("+ prepareCatWhereClause( "d", folders, entityType) +") "		            
		            +"</querystatement>\n"
		            +"<options maxrecords='100' cursorlocation='client' objectasid='false' />\n"
		            +"</request>";
		return sql;
    }

    // This is when the search query is specified
    public static String prepareCatFolderSQLStatement( String objectStoreName, String[] props, String searchOperator, String searchText, String[] searchFieldNames, String folderPath)
    {
		// Same envelope and 100-row cap as the id variant, but filtered by the search-text clause.
		String sql = "<request>"
					+"\n<objectstores>"
					+"\n<objectstore id='"+ objectStoreName +"'/>\n"
					+"</objectstores>\n"
					+"<querystatement tablealias='d'>\n"
					+"SELECT d.ObjectType, d.Id, "
					+ preparePropertyStatement( "d", props)
					+"FROM folder d "
					+"WHERE ("+ prepareWhereCatClause( "d", searchOperator, searchText, searchFieldNames, folderPath) +") "					
					+"</querystatement>\n"
					+"<options maxrecords='100' cursorlocation='client' objectasid='false' />\n"
		            +"</request>";
		return sql;
    }

    // This is when the the searchquery is constructed internally
    public static String prepareCatFolderContentSQLStatement( String objectStoreName, String[] props, String folderPath)
    {
		// Unlike the two other builders, the options set no maxrecords limit, so every direct
		// child category is requested.
		String sql = "<request>"
					+"\n<objectstores>"
					+"\n<objectstore id='"+ objectStoreName +"'/>\n"
					+"</objectstores>\n"
					+"<querystatement tablealias='d'>\n"
					+"SELECT d.ObjectType, d.Id, "
					+ preparePropertyStatement( "d", props)
					+"FROM folder d "
					+"WHERE ("+ prepareWhereCatClause( "d", folderPath)  +")"
					+" </querystatement>\n"
					+"<options objectasid='false' />\n"		            
		            +"</request>";

		return sql;
    }

}
