package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.util.WcmParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class generates the Content Engine SQL queries needed by the Content
 * Manager application. It provides methods for generating search SQL against
 * an object store.
 */
public class FormSearchUtil {
    /* These are used internally to configure sql queries */
    public static final int LOGICAL_OR = 1;
    public static final int LOGICAL_AND = 2;
    public static final int CURRENT_VERSION = 1;
    public static final int RELEASED = 2;

    // the list of query criteria
    private ArrayList criteriaList;
    // the query object store
    private String objectStore;
    // the filter class
    private String filterClass;
    // the document version status
    private int documentVersion;
    // the maximum number of results for each query to return
    private int maxResults;
    // the select clause
    private String selectClause;
    // The list of properties to select on
    private String[] selectProps = { "VersionSeries",
                                     "OIID",
                                     "Id",
                                     "MimeType",
                                     "ObjectType",
                                     "IsReserved",
                                     "IsCurrentVersion",
                                     "Creator",
                                     "DateCreated",
                                     "LastModifier",
                                     "DateLastModified",
                                     "DocumentTitle",
                                     "MajorVersionNumber",
                                     "MinorVersionNumber",
                                     "VersionStatus" };
    // the list of ordered properties
    private List selectList = new ArrayList();
    // static list of Content Engine search operators
    public static final String[] operatorList = { "=", "&gt;", "&lt;",
                                                  "&lt;&gt;", "&gt;=",
                                                  "&lt;=", "LIKE", "IN" };

    // Default Constructor
    public FormSearchUtil() {
        selectList.addAll(Arrays.asList(selectProps));
        criteriaList = new ArrayList();
    }

    /**
     * Sets the list of properties for the select clause to return.
     * 
     * @param properties
     *            the list of properties to return
     */
    public void setSelectProperties(String[] properties) {
        selectProps = properties;
        selectList = new ArrayList(Arrays.asList(properties));
    }

    /**
     * Sets the object store to be queried.
     * 
     * @param searchObjectStore
     *            the object store to be queried
     */
    public void setQueryObjectStore(String searchObjectStore) {
        objectStore = searchObjectStore;
    }

    /**
     * Sets the maximum number of results to be returned by CE.
     * 
     * @param searchMaxResults
     *            the maximum number of results.
     */
    public void setMaxResults(int searchMaxResults) {
        maxResults = searchMaxResults;
    }

    /**
     * Sets the filter class to be used in the where clause
     * 
     * @param searchFilterClass
     *            the filter class string (i.e. a subclass of Document)
     */
    public void setFilterClass(String searchFilterClass) {
        filterClass = searchFilterClass;
    }

    /**
     * Sets the version status of the document to query.
     */
    public void setDocumentVersion(int searchVersionStatus) {
        documentVersion = searchVersionStatus;
    }

    /**
     * Sets the select clause to use. The default select clause (used if this
     * method is not called) will return the properties in the select list.
     * 
     * @param searchSelectClause
     *            the select clause to use
     */
    public void setSelectClause(String searchSelectClause) {
        selectClause = searchSelectClause;
    }

    /**
     * Adds the specified property to the list of properties for the select
     * clause to return.
     * 
     * @param propertyName
     *            the property to be added
     */
    public void addSelectProperty(String propertyName) {
        if (!selectList.contains(propertyName)) {
            selectList.add(propertyName);
        }
    }

    /**
     * Adds a criteria involving the specified Content Engine property.
     * 
     * @param propertyName
     *            the name of the property
     * @param propertyType
     *            the data type of the property
     * @param operator
     *            the operator to use (e.g. equal, greater than, etc)
     * @param propertyValue
     *            the value of the property
     * @param logicalOperator
     *            the logical operator (e.g. and, or, etc.) to use for the
     *            statement
     */
    public void addPropertyCriteria(String propertyName, int propertyType,
                                    int operator, String propertyValue,
                                    int logicalOperator) {
        QueryCriteria criteria = new QueryCriteria();
        criteria.propertyName = propertyName;
        criteria.propertyType = propertyType;
        criteria.operator = operator;
        criteria.propertyValue = propertyValue;
        criteria.logicalOperator = logicalOperator;
        criteriaList.add(criteria);
    }

    /***********************************************************************
     * METHODS TO GENERATE SQL
     ***********************************************************************/

    /**
     * Gets the SQL request string for the query.
     * 
     * @param objectType
     *            The type of object to query on
     * @return The SQL string needed to perform the query
     */
    public String getSQL(int objectType) {
        // Get the select clause
        String selectClause = getSelectClause(objectType);
        // Get the where clause
        String whereClause = getWhereClause();
        // Get the order by clause
        String orderByClause = getOrderByClause();

        // append the strings to generate the SQL
        String sql = "<request>\n<objectstores mergeoption='union'>\n<objectstore id='"
                     + objectStore + "'/>\n" + "</objectstores>\n"
                     + "<querystatement>" + selectClause + " from "
                     + WcmParameter.getObjectTypeString(objectType) + " o ";

        if (whereClause != null) {
            sql = sql + whereClause;
        }
        if (orderByClause != null) {
            sql = sql + " " + orderByClause;
        }

        sql = sql + "</querystatement>\n"
              + "<options maxrecords='" + maxResults
              + "' cursorlocation='client'  objectasid=\"true\"/>\n"
              + "</request>";

        return sql;
    }

    /***********************************************************************
     * METHODS TO RETRIEVE ATTRIBUTES
     ***********************************************************************/

    /**
     * Gets the number of criteria specified in this statement.
     * 
     * @return the number of criteria
     */
    public int getCriteriaCount() {
        return criteriaList.size();
    }

    /**
     * Gets the criteria.
     * 
     * @return the criteria
     */
    public List getCriteria() {
        return criteriaList;
    }

    /***********************************************************************
     * PRIVATE HELPER METHODS
     ***********************************************************************/

    /**
     * Helper method to retrieve the select clause for this query
     * 
     * @param objectType
     *            The type of object to query on
     * @return the select clause
     */
    private String getSelectClause(int objectType) {

        // if a select clause was defined previously, return that
        if (selectClause != null) {
            return selectClause;
        }

        // otherwise, build the default select clause from the select list
        String selectClause;
        switch (objectType) {
        default:
            selectClause = "select";
            int count = selectList.size();
            for (int i = 0; i < count; i++) {
                selectClause = selectClause + " " + selectList.get(i);
                if (i < (count - 1)) {
                    selectClause = selectClause + ",";
                }
            }
        }

        return selectClause;
    }

    /**
     * Handler method used to generate the SQL where clause.
     * 
     * @return The String containing the where clause
     */
    private String getWhereClause() {
        int size = criteriaList.size();
        if (size == 0) {
            return null;
        }

        // append the parts of the query criteria
        String whereClause = "";
        String oper = "";
        for (int i = 0; i < size; i++) {
            QueryCriteria criteria = (QueryCriteria) criteriaList.get(i);

            // property type 8 is a string value and gets quoted
            if (criteria.propertyType == 8) {
                // double embedded single quotes so the value stays a literal
                String quotedValue = criteria.propertyValue == null ? null
                                     : criteria.propertyValue.replace("'", "''")
                                       .replace("&", "&amp;").replace("<", "&lt;")
                                       .replace(">", "&gt;");
                whereClause = whereClause + " ("
                              + criteria.propertyName + " "
                              + operatorList[criteria.operator] + " " + " '"
                              + quotedValue + "') ";
            } else {

                whereClause = whereClause + " ("
                              + criteria.propertyName + " " + operatorList[criteria.operator] + " " + " "
                              + criteria.propertyValue + ") ";
            }
            if (i < (size - 1)) {
                if (criteria.logicalOperator == LOGICAL_AND) {
                    whereClause = whereClause + " and ";
                } else {
                    whereClause = whereClause + " or ";
                }
            }
        }
        // group the criteria so the following filters apply to all of them
        whereClause = " (" + whereClause + ") ";
        // Set the document version if necessary
        if (documentVersion == RELEASED) {
            whereClause = whereClause + " and (VersionStatus = 1) ";
        } else if (documentVersion == CURRENT_VERSION) {
            whereClause = whereClause + " and (IsCurrentVersion = true) ";
        }
        // Set the document class if necessary
        if ((filterClass != null) && (filterClass.length() > 0)) {
            whereClause = whereClause + " and IsClass(o, ["
                          + filterClass + "]) ";
        }

        // Append the where string
        whereClause = " where " + whereClause;

        return whereClause;
    }

    /**
     * Handler method used to generate the SQL order by clause. Currently set to
     * order by the document title.
     * 
     * @return The String containing the order by clause
     */
    private String getOrderByClause() {
        return "order by DocumentTitle";
    }

    /**
     * Helper inner-class to coordinate query criteria
     */
    private class QueryCriteria {
        String propertyName;

        int propertyType;

        int operator;

        int logicalOperator;

        String propertyValue;
    }
}
