// Stands in for the content repository server's client API: the SQL text of a search, given whole or built from its clauses.
package com.fentanix.api.query;

import com.fentanix.api.constants.JoinComparison;
import com.fentanix.api.constants.JoinOperator;

public class SearchSQL {

    private String queryString;
    private String selectList;
    private final StringBuffer fromClause = new StringBuffer();
    private String whereClause;
    private String orderByClause;
    private int maxRecords = -1;

    public SearchSQL() {
    }

    public SearchSQL(String sql) {
        this.queryString = sql;
    }

    /** Replaces everything built from clauses with the given SQL text. */
    public void setQueryString(String sql) {
        this.queryString = sql;
    }

    public void setSelectList(String selectList) {
        this.selectList = selectList;
        queryString = null;
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
        queryString = null;
    }

    public void setFromClauseInitialValue(String className, String alias, boolean includeSubclasses) {
        fromClause.setLength(0);
        fromClause.append(table(className, alias, includeSubclasses));
        queryString = null;
    }

    public void setFromClauseAdditionalJoin(JoinOperator operator, String className, String alias, String property1,
            JoinComparison comparison, String property2, boolean includeSubclasses) {
        // Every operator other than INNER becomes LEFT OUTER JOIN in this stub, so any other outer
        // join is written as a left one, unlike the client API, which writes the join its operator
        // names.
        fromClause.append(operator == JoinOperator.INNER ? " INNER JOIN " : " LEFT OUTER JOIN ");
        fromClause.append(table(className, alias, includeSubclasses));
        fromClause.append(" ON ").append(property1).append(" = ").append(property2);
        queryString = null;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
        queryString = null;
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
        queryString = null;
    }

    private static String table(String className, String alias, boolean includeSubclasses) {
        return className + (alias == null ? "" : " " + alias)
                + (includeSubclasses ? " WITH INCLUDESUBCLASSES" : " WITH EXCLUDESUBCLASSES");
    }

    /** The SQL text of the search. */
    public String toString() {
        if (queryString != null) {
            return queryString;
        }
        StringBuffer sb = new StringBuffer("SELECT ");
        if (maxRecords > 0) {
            sb.append("TOP ").append(maxRecords).append(' ');
        }
        sb.append(selectList == null ? "*" : selectList);
        sb.append(" FROM ").append(fromClause);
        if (whereClause != null && whereClause.trim().length() > 0) {
            sb.append(" WHERE ").append(whereClause);
        }
        if (orderByClause != null && orderByClause.trim().length() > 0) {
            sb.append(" ORDER BY ").append(orderByClause);
        }
        return sb.toString();
    }
}
