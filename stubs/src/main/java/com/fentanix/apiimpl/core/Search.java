// Part of the stand-in for the content repository server's client API: runs the SQL of a search
// over the stored objects of object stores and turns the results into objects or rows.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.jdbc.QueryParser;
import com.fentanix.apiimpl.jdbc.QueryRow;
import java.util.ArrayList;
import java.util.List;

public final class Search {

    private Search() {
    }

    /** The objects (of the first FROM class) or the rows the SQL finds in the object stores, store by store. */
    public static List run(ObjectStore[] objectStores, String sql, boolean objects, PropertyFilter filter) {
        return run(objectStores, sql, java.util.Collections.EMPTY_LIST, objects, filter);
    }

    /** The same, with the values of the SQL's ? parameters. */
    public static List run(ObjectStore[] objectStores, String sql, List params, boolean objects, PropertyFilter filter) {
        QueryParser parser;
        try {
            parser = new QueryParser(sql, params);
        } catch (IllegalArgumentException e) {
            throw new EngineRuntimeException(e, ExceptionCode.SEARCH_SYNTAX_ERROR, new Object[] { e.getMessage() });
        }
        Engine engine = Engine.get();
        engine.currentUserName();
        List result = new ArrayList();
        QueryParser.SelectItem[] select = parser.getSelectList();
        for (int s = 0; s < objectStores.length; s++) {
            EngineObjectImpl os = (EngineObjectImpl) objectStores[s];
            os.resolve();
            List found = parser.execute(engine.storeOf(os.rec));
            for (int i = 0; i < found.size(); i++) {
                QueryRow[] combo = (QueryRow[]) found.get(i);
                if (objects) {
                    EngineObjectImpl h = engine.handle((ObjectRecord) combo[0], filter == null);
                    h.applyFilter(filter);
                    // the properties of the select list come with the objects, beside the filter's
                    for (int k = 0; k < select.length; k++) {
                        if ("*".equals(select[k].propName)) {
                            h.fetchedAll = true;
                        } else {
                            h.explicit.add(select[k].propName);
                        }
                    }
                    result.add(h);
                } else {
                    result.add(row(engine, parser, select, combo));
                }
            }
        }
        return result;
    }

    private static RepositoryRowImpl row(Engine engine, QueryParser parser, QueryParser.SelectItem[] select, QueryRow[] combo) {
        RepositoryRowImpl row = new RepositoryRowImpl();
        for (int i = 0; i < select.length; i++) {
            QueryParser.SelectItem item = select[i];
            QueryParser.SelectItem whole = new QueryParser.SelectItem();
            whole.tablename = item.tablename;
            whole.propName = "*";
            Object wholeRow = parser.getSelectValue(combo, whole);
            if (wholeRow != null && !(wholeRow instanceof ObjectRecord)) {
                // a ContentSearch row: its rank (a float) and summary
                Object v = parser.getSelectValue(combo, item);
                row.put(item.alias != null ? item.alias : item.propName, v, v instanceof Double ? new int[] { 4, 0 } : new int[] { 8, 0 });
                continue;
            }
            ObjectRecord record = (ObjectRecord) wholeRow;
            ClassRecord c = record == null ? null : record.getClassRecord();
            if ("*".equals(item.propName)) {
                List pds = c == null ? new ArrayList() : c.getAllProperties();
                for (int j = 0; j < pds.size(); j++) {
                    ObjectRecord pd = (ObjectRecord) pds.get(j);
                    if (((Integer) pd.values.get("Cardinality")).intValue() != 1) {
                        String name = (String) pd.values.get("SymbolicName");
                        row.put(name, engine.toApi(record.get(name), pd, false), type(pd));
                    }
                }
                continue;
            }
            ObjectRecord pd = c == null ? null : c.findProperty(item.propName);
            String name = item.alias != null ? item.alias : item.propName;
            row.put(name, engine.toApi(parser.getSelectValue(combo, item), pd, false), type(pd));
        }
        return row;
    }

    private static int[] type(ObjectRecord pd) {
        return pd == null ? null : new int[] { ((Integer) pd.values.get("DataType")).intValue(), ((Integer) pd.values.get("Cardinality")).intValue() };
    }

    /** The class descriptions of an object store with the names, or all its searchable ones when names is null. */
    public static List searchableClasses(ObjectStore objectStore, String[] names) {
        Engine engine = Engine.get();
        EngineObjectImpl os = (EngineObjectImpl) objectStore;
        os.resolve();
        StoreData data = engine.storeOf(os.rec);
        List result = new ArrayList();
        if (names == null) {
            List classes = data.getClasses();
            for (int i = 0; i < classes.size(); i++) {
                ClassRecord c = (ClassRecord) classes.get(i);
                if (!Boolean.TRUE.equals(c.values.get("IsHidden"))) {
                    result.add(engine.handle(c, false));
                }
            }
        } else {
            for (int i = 0; i < names.length; i++) {
                ClassRecord c = data.classFor(names[i]);
                if (c != null) {
                    result.add(engine.handle(c, false));
                }
            }
        }
        return result;
    }
}
