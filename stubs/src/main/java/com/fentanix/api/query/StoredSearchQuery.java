// Stands in for the content repository server's running of a stored search (search template): the
// search clause of one object type in its XML becomes SQL, with the values of the run's parameters
// in place of the template's literals, folders and classes.
package com.fentanix.api.query;

import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class StoredSearchQuery {

    private static final List OPERATORS = Arrays.asList(new String[] {
        "eq", "=", "neq", "<>", "gt", ">", "gte", ">=", "lt", "<", "lte", "<=", "like", "LIKE", "notlike", "NOT LIKE" });

    /** The SQL text, with a ? for each value. */
    final StringBuffer sql = new StringBuffer();
    final List params = new ArrayList();
    private final Map values = new HashMap();

    StoredSearchQuery(StoredSearch storedSearch, String objectType, SearchTemplateParameters parameters) {
        Element root;
        try {
            ContentTransfer content = (ContentTransfer) storedSearch.get_ContentElements().get(0);
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(content.accessContentStream()).getDocumentElement();
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.SEARCH_SYNTAX_ERROR, new Object[] { "stored search " + storedSearch + ": " + e });
        }
        List where = parameters.whereProperties() == null ? new ArrayList() : parameters.whereProperties();
        for (int i = 0; i < where.size(); i++) {
            SearchTemplateWhereProperty p = (SearchTemplateWhereProperty) where.get(i);
            values.put(p.itemId(), p.literal());
        }
        Element spec = child(root, "searchspec");
        Element criteria = child(spec, "searchcriteria");
        Element clause = null;
        for (Node n = child(criteria, "searchclauses").getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && objectType.equalsIgnoreCase(child(child((Element) n, "from"), "class").getAttribute("symname"))) {
                clause = (Element) n;
            }
        }
        if (clause == null) {
            throw new EngineRuntimeException(ExceptionCode.SEARCH_SYNTAX_ERROR, new Object[] { "stored search " + storedSearch + " has no " + objectType + " clause" });
        }
        String table = objectType.equalsIgnoreCase("customobject") ? "CustomObject" : objectType.equalsIgnoreCase("folder") ? "Folder" : "Document";
        List conditions = new ArrayList();
        String whereCondition = condition(first(child(clause, "where")));
        if (whereCondition != null) {
            conditions.add(whereCondition);
        }
        String classes = classes(child(clause, "subclasses"), parameters.subclasses());
        if (classes != null) {
            conditions.add(classes);
        }
        String folders = folders(child(criteria, "folders"), parameters.folders());
        if (folders != null) {
            conditions.add(folders);
        }
        String version = spec.getAttribute("versionselection");
        if (table.equals("Document") && version.equalsIgnoreCase("releasedversion")) {
            conditions.add("d.VersionStatus = 1");
        } else if (table.equals("Document") && version.equalsIgnoreCase("currentversion")) {
            conditions.add("d.IsCurrentVersion = TRUE");
        }
        int max = parameters.maximumRecords();
        Element options = child(spec, "options");
        if (max <= 0 && options != null && options.getAttribute("maxrecords").length() > 0) {
            max = Integer.parseInt(options.getAttribute("maxrecords"));
        }
        // The select list is always * in this stub: neither the template's select properties nor
        // the run's augmented select list is read, whereas the server selects those properties.
        sql.append("SELECT ").append(max > 0 ? "TOP " + max + " " : "").append("* FROM ").append(table).append(" d WITH INCLUDESUBCLASSES");
        for (int i = 0; i < conditions.size(); i++) {
            sql.append(i == 0 ? " WHERE (" : " AND (").append(conditions.get(i)).append(')');
        }
    }

    /** A where element's condition; null when it asks nothing (an operator whose value is left empty). */
    private String condition(Element e) {
        if (e == null) {
            return null;
        }
        String op = name(e);
        if (op.equals("and") || op.equals("or") || op.equals("not")) {
            List parts = new ArrayList();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                String c = n instanceof Element ? condition((Element) n) : null;
                if (c != null) {
                    parts.add("(" + c + ")");
                }
            }
            if (parts.isEmpty()) {
                return null;
            }
            StringBuffer sb = new StringBuffer(op.equals("not") ? "NOT " : "");
            for (int i = 0; i < parts.size(); i++) {
                sb.append(i == 0 ? "" : op.equals("or") ? " OR " : " AND ").append(parts.get(i));
            }
            return sb.toString();
        }
        Element prop = child(e, "whereprop");
        if (prop == null) {
            return null;
        }
        String column = "d.[" + prop.getAttribute("symname") + "]";
        if (op.equals("isnull") || op.equals("isnotnull")) {
            return column + (op.equals("isnull") ? " IS NULL" : " IS NOT NULL");
        }
        String value = (String) values.get(prop.getAttribute("itemid"));
        if (value == null) {
            Element literal = child(e, "literal");
            value = literal == null ? "" : literal.getTextContent();
        }
        int i = OPERATORS.indexOf(op);
        if (value.length() == 0 || (i < 0 && !op.equals("in"))) {
            return null;
        }
        params.add(value);
        return op.equals("in") ? "? IN " + column : column + " " + OPERATORS.get(i + 1) + " ?";
    }

    /** The classes of the clause that the run keeps, with or without their subclasses. */
    private String classes(Element subclasses, List runClasses) {
        Map run = new HashMap();
        for (int i = 0; runClasses != null && i < runClasses.size(); i++) {
            SearchTemplateSubclass s = (SearchTemplateSubclass) runClasses.get(i);
            run.put(s.itemId(), s);
        }
        StringBuffer sb = new StringBuffer();
        for (Node n = subclasses == null ? null : subclasses.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !name(n).equals("subclass")) {
                continue;
            }
            Element c = (Element) n;
            SearchTemplateSubclass s = (SearchTemplateSubclass) run.get(c.getAttribute("itemid"));
            if (s != null && Boolean.TRUE.equals(s.excludeFromQuery())) {
                continue;
            }
            boolean withSubclasses = s != null && s.includeSubclasses() != null ? s.includeSubclasses().booleanValue()
                    : !"false".equalsIgnoreCase(c.getAttribute("includesubclasses"));
            sb.append(sb.length() == 0 ? "" : " OR ").append(withSubclasses ? "IsOfClass" : "IsClass")
                .append("(d, [").append(c.getAttribute("symname")).append("])");
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** The folders searched: the template's, or the run's folder for the same item. */
    private String folders(Element folders, List runFolders) {
        Map run = new HashMap();
        for (int i = 0; runFolders != null && i < runFolders.size(); i++) {
            SearchTemplateFolder f = (SearchTemplateFolder) runFolders.get(i);
            run.put(f.itemId(), f);
        }
        StringBuffer sb = new StringBuffer();
        for (Node n = folders == null ? null : folders.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !name(n).equals("folder")) {
                continue;
            }
            Element f = (Element) n;
            SearchTemplateFolder r = (SearchTemplateFolder) run.get(f.getAttribute("itemid"));
            String folder = r != null && r.folder() != null ? r.folder().get_Id().toString()
                    : f.getAttribute("id").length() > 0 ? f.getAttribute("id") : f.getAttribute("pathname");
            boolean sub = r != null && r.searchSubFolders() != null ? r.searchSubFolders().booleanValue()
                    : "true".equalsIgnoreCase(f.getAttribute("searchsubfolders"));
            params.add(folder);
            sb.append(sb.length() == 0 ? "" : " OR ").append(sub ? "d.This INSUBFOLDER ?" : "d.This INFOLDER ?");
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String name(Node n) {
        return (n.getLocalName() != null ? n.getLocalName() : n.getNodeName()).toLowerCase();
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name(n).equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element first(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
