// Part of the stand-in for the content repository server's client API: parses the SQL text of a
// search and runs it over the stored objects.
package com.fentanix.apiimpl.jdbc;

import com.fentanix.api.util.Id;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Grammar (keywords in any case, names as word or [bracketed]):
 * <pre>
 * query    := SELECT [DISTINCT] [TOP n] [item {, item}] FROM table {join} [WHERE cond] [ORDER BY order {, order}]
 * item     := [name .] (name | *) [AS name]
 * table    := class [alias] [WITH INCLUDESUBCLASSES | WITH EXCLUDESUBCLASSES]
 * join     := (INNER | LEFT [OUTER]) JOIN table ON cond
 * cond     := and {OR and};  and := not {AND not};  not := NOT not | ( cond ) | IsClass(alias, class)
 *           | IsOfClass(alias, class) | value op value | value [NOT] LIKE value | value IS [NOT] NULL
 *           | value [NOT] IN value | value INFOLDER value | value INSUBFOLDER value
 *           | CONTAINS((* | content | [name .] (name | *)), 'text')
 * op       := = | &lt;&gt; | &lt; | &gt; | &lt;= | &gt;=
 * value    := [name .] name | 'string' | [-] number | date | {GUID} | TRUE | FALSE | Object('...' | {GUID}) | ?
 * order    := [name .] name [ASC | DESC]
 * </pre>
 * A ? takes the next of the statement's parameter values.
 * A name without table refers to the first table. Dates are written unquoted, as
 * 2004-01-31T12:00:00Z or 20040131T120000Z. A NULL value
 * compares false; "x IN prop" matches when any value of a multi-valued prop equals x.
 * A joined ContentSearch table has one row per row of the first table (QueriedObject, Rank,
 * ContentSummary); CONTAINS matches the words of the object's text content (or of the named
 * property): all of them, or any with &lt;ANY&gt; or OR, without regard to case unless &lt;CASE&gt;.
 */
public class QueryParser {

    public static class SelectItem {
        public String alias;
        public String propName;
        public String tablename;
        /** Offset in the SQL text where the item starts (its table name, if any). */
        public int startsAt;
    }

    private final String sql;
    private final List tokens = new ArrayList();
    private int pos = 0;

    private boolean distinct = false;
    private int top = -1;
    private final List selectItems = new ArrayList();
    private final List tables = new ArrayList(); // Table
    private Cond where = null;
    private final List orderBy = new ArrayList(); // OrderItem
    private final List contains = new ArrayList(); // Contains

    private final List params;
    private int nextParam = 0;

    public QueryParser(String sql) {
        this(sql, Collections.EMPTY_LIST);
    }

    public QueryParser(String sql, List params) {
        this.params = params;
        if (sql == null) {
            throw new IllegalArgumentException("No SQL statement");
        }
        this.sql = sql;
        tokenize();
        parseQuery();
    }

    public SelectItem[] getSelectList() {
        return (SelectItem[]) selectItems.toArray(new SelectItem[selectItems.size()]);
    }

    public String[] getFromClasses() {
        String[] classes = new String[tables.size()];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = ((Table) tables.get(i)).className;
        }
        return classes;
    }

    public boolean hasTop() {
        return top >= 0;
    }

    public int getTopValue() {
        return top < 0 ? 0 : top;
    }

    public boolean hasDistinct() {
        return distinct;
    }

    /** A List of QueryRow[], one element per FROM table in FROM order (null for an unmatched outer join). */
    public List execute(QueryStore store) {
        Ctx ctx = new Ctx(store);
        int n = tables.size();
        List combos = new ArrayList();
        Table first = (Table) tables.get(0);
        for (Iterator it = store.rowsOfClass(first.className, first.includeSubclasses).iterator(); it.hasNext(); ) {
            QueryRow[] combo = new QueryRow[n];
            combo[0] = (QueryRow) it.next();
            combos.add(combo);
        }
        for (int t = 1; t < n; t++) {
            Table table = (Table) tables.get(t);
            boolean contentSearch = table.className.equalsIgnoreCase("ContentSearch");
            Collection candidates = contentSearch ? null : store.rowsOfClass(table.className, table.includeSubclasses);
            List joined = new ArrayList();
            for (Iterator it = combos.iterator(); it.hasNext(); ) {
                QueryRow[] combo = (QueryRow[]) it.next();
                if (contentSearch) {
                    candidates = Collections.singletonList(new ContentSearchRow(combo[0]));
                }
                boolean matched = false;
                for (Iterator ic = candidates.iterator(); ic.hasNext(); ) {
                    combo[t] = (QueryRow) ic.next();
                    ctx.rows = combo;
                    if (table.on.test(ctx)) {
                        joined.add(combo.clone());
                        matched = true;
                    }
                }
                combo[t] = null;
                if (!matched && table.leftOuter) {
                    joined.add(combo);
                }
            }
            combos = joined;
        }
        List result = new ArrayList();
        for (Iterator it = combos.iterator(); it.hasNext(); ) {
            QueryRow[] combo = (QueryRow[]) it.next();
            ctx.rows = combo;
            if (where == null || where.test(ctx)) {
                result.add(combo);
            }
        }
        if (!orderBy.isEmpty()) {
            final Ctx sortCtx = ctx;
            Collections.sort(result, new Comparator() {
                public int compare(Object a, Object b) {
                    for (Iterator it = orderBy.iterator(); it.hasNext(); ) {
                        OrderItem item = (OrderItem) it.next();
                        sortCtx.rows = (QueryRow[]) a;
                        Object va = item.value.value(sortCtx);
                        sortCtx.rows = (QueryRow[]) b;
                        Object vb = item.value.value(sortCtx);
                        int c;
                        if (va == null || vb == null) {
                            c = va == null ? (vb == null ? 0 : -1) : 1; // nulls first
                        } else {
                            Integer ci = compareValues(va, vb);
                            c = ci == null ? 0 : ci.intValue();
                        }
                        if (c != 0) {
                            return item.descending ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        if (distinct) {
            Set seen = new HashSet();
            for (Iterator it = result.iterator(); it.hasNext(); ) {
                QueryRow[] combo = (QueryRow[]) it.next();
                Object[] values = new Object[selectItems.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = getSelectValue(combo, (SelectItem) selectItems.get(i));
                }
                if (!seen.add(Arrays.asList(values))) {
                    it.remove();
                }
            }
        }
        if (top >= 0 && result.size() > top) {
            result = new ArrayList(result.subList(0, top));
        }
        return result;
    }

    /** The value of a select item in one result row; for "*" the row of its table. */
    public Object getSelectValue(QueryRow[] row, SelectItem item) {
        int t = item.tablename == null ? 0 : tableIndex(item.tablename);
        if (t < 0 || t >= row.length || row[t] == null) {
            return null;
        }
        if ("*".equals(item.propName)) {
            return row[t];
        }
        return row[t].getPropertyValue(item.propName);
    }

    // ---------------------------------------------------------------- tokens

    private static final int IDENT = 1;   // word
    private static final int QIDENT = 2;  // [bracketed name]
    private static final int STRING = 3;
    private static final int NUMBER = 4;
    private static final int DATE = 5;
    private static final int GUID = 6;
    private static final int SYM = 7;
    private static final int END = 8;

    private static class Token {
        final int type;
        final String text;
        final int start;
        Object value;

        Token(int type, String text, int start) {
            this.type = type;
            this.text = text;
            this.start = start;
        }
    }

    private static final Pattern DATE_PATTERN = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})(?:T(\\d{2}):?(\\d{2}):?(\\d{2})(?:\\.(\\d+))?)?(Z|[+-]\\d{2}:?\\d{2})?");

    private void tokenize() {
        int i = 0;
        int len = sql.length();
        while (i < len) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '[') {
                int close = sql.indexOf(']', i + 1);
                if (close < 0) {
                    throw error("Unclosed [ at offset " + i);
                }
                tokens.add(new Token(QIDENT, sql.substring(i + 1, close), i));
                i = close + 1;
            } else if (c == '\'') {
                StringBuffer sb = new StringBuffer();
                int j = i + 1;
                while (true) {
                    if (j >= len) {
                        throw error("Unclosed string literal at offset " + i);
                    }
                    char d = sql.charAt(j);
                    if (d == '\'') {
                        if (j + 1 < len && sql.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                tokens.add(new Token(STRING, sb.toString(), i));
                i = j + 1;
            } else if (c == '{') {
                int close = sql.indexOf('}', i + 1);
                String text = close < 0 ? null : sql.substring(i, close + 1);
                if (text == null || !Id.isId(text)) {
                    throw error("Bad id literal at offset " + i);
                }
                tokens.add(new Token(GUID, new Id(text).toString(), i));
                i = close + 1;
            } else if (Character.isDigit(c)) {
                Matcher m = DATE_PATTERN.matcher(sql);
                m.region(i, len);
                if (m.lookingAt() && (m.group().indexOf('-') >= 0 || m.group().indexOf('T') >= 0)) {
                    Token tok = new Token(DATE, m.group(), i);
                    tok.value = parseDate(m.group());
                    tokens.add(tok);
                    i = m.end();
                } else {
                    int j = i;
                    while (j < len && Character.isDigit(sql.charAt(j))) {
                        j++;
                    }
                    if (j + 1 < len && sql.charAt(j) == '.' && Character.isDigit(sql.charAt(j + 1))) {
                        j++;
                        while (j < len && Character.isDigit(sql.charAt(j))) {
                            j++;
                        }
                    }
                    tokens.add(new Token(NUMBER, sql.substring(i, j), i));
                    i = j;
                }
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < len && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
                    j++;
                }
                tokens.add(new Token(IDENT, sql.substring(i, j), i));
                i = j;
            } else if (sql.startsWith("<>", i) || sql.startsWith("<=", i) || sql.startsWith(">=", i)) {
                tokens.add(new Token(SYM, sql.substring(i, i + 2), i));
                i += 2;
            } else if ("()<>=,.*-?".indexOf(c) >= 0) {
                tokens.add(new Token(SYM, String.valueOf(c), i));
                i++;
            } else {
                throw error("Unexpected character '" + c + "' at offset " + i);
            }
        }
        tokens.add(new Token(END, "", len));
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " in SQL: " + sql);
    }

    private Token peek() {
        return (Token) tokens.get(pos);
    }

    private Token peek(int ahead) {
        int i = Math.min(pos + ahead, tokens.size() - 1);
        return (Token) tokens.get(i);
    }

    private Token next() {
        Token tok = (Token) tokens.get(pos);
        if (tok.type != END) {
            pos++;
        }
        return tok;
    }

    private static boolean isKeyword(Token tok, String keyword) {
        return tok.type == IDENT && tok.text.equalsIgnoreCase(keyword);
    }

    private static boolean isSym(Token tok, String sym) {
        return tok.type == SYM && tok.text.equals(sym);
    }

    private boolean acceptKeyword(String keyword) {
        if (isKeyword(peek(), keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectKeyword(String keyword) {
        if (!acceptKeyword(keyword)) {
            throw unexpected(keyword);
        }
    }

    private boolean acceptSym(String sym) {
        if (isSym(peek(), sym)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectSym(String sym) {
        if (!acceptSym(sym)) {
            throw unexpected("'" + sym + "'");
        }
    }

    private IllegalArgumentException unexpected(String wanted) {
        Token tok = peek();
        String found = tok.type == END ? "end of statement" : "'" + tok.text + "'";
        return error("Expected " + wanted + " but found " + found + " at offset " + tok.start);
    }

    private String name() {
        Token tok = peek();
        if (tok.type != IDENT && tok.type != QIDENT) {
            throw unexpected("a name");
        }
        pos++;
        return tok.text;
    }

    // ---------------------------------------------------------------- statement

    private static final List COMPARISONS = Arrays.asList(new String[] {"=", "<>", "<", ">", "<=", ">="});

    private static final String[] TABLE_KEYWORDS = {"WHERE", "ORDER", "INNER", "LEFT", "JOIN", "WITH", "ON"};

    private static class Table {
        String className;
        String alias;
        boolean includeSubclasses = true;
        boolean leftOuter = false;
        Cond on;
    }

    private static class OrderItem {
        Value value;
        boolean descending;
    }

    private void parseQuery() {
        expectKeyword("SELECT");
        while (true) {
            if (acceptKeyword("DISTINCT")) {
                distinct = true;
            } else if (isKeyword(peek(), "TOP") && peek(1).type == NUMBER) {
                pos++;
                top = Integer.parseInt(next().text);
            } else {
                break;
            }
        }
        if (!isKeyword(peek(), "FROM")) {
            do {
                selectItems.add(parseSelectItem());
            } while (acceptSym(","));
        }
        expectKeyword("FROM");
        tables.add(parseTable());
        while (isKeyword(peek(), "INNER") || isKeyword(peek(), "LEFT") || isKeyword(peek(), "JOIN")) {
            boolean left = false;
            if (acceptKeyword("LEFT")) {
                left = true;
                acceptKeyword("OUTER");
            } else {
                acceptKeyword("INNER");
            }
            expectKeyword("JOIN");
            Table table = parseTable();
            table.leftOuter = left;
            tables.add(table);
            expectKeyword("ON");
            table.on = parseOr();
        }
        for (Iterator it = selectItems.iterator(); it.hasNext(); ) {
            SelectItem item = (SelectItem) it.next();
            if (item.tablename != null && tableIndex(item.tablename) < 0) {
                throw error("Unknown table '" + item.tablename + "' in the select list");
            }
        }
        if (acceptKeyword("WHERE")) {
            where = parseOr();
        }
        if (acceptKeyword("ORDER")) {
            expectKeyword("BY");
            do {
                OrderItem item = new OrderItem();
                item.value = parsePropertyRef();
                if (acceptKeyword("DESC")) {
                    item.descending = true;
                } else {
                    acceptKeyword("ASC");
                }
                orderBy.add(item);
            } while (acceptSym(","));
        }
        if (peek().type != END) {
            throw unexpected("end of statement");
        }
    }

    private SelectItem parseSelectItem() {
        SelectItem item = new SelectItem();
        item.startsAt = peek().start;
        String first = acceptSym("*") ? "*" : name();
        if (!"*".equals(first) && acceptSym(".")) {
            item.tablename = first;
            item.propName = acceptSym("*") ? "*" : name();
        } else {
            item.propName = first;
        }
        if (acceptKeyword("AS")) {
            item.alias = name();
        }
        return item;
    }

    private Table parseTable() {
        Table table = new Table();
        table.className = name();
        for (int round = 0; round < 2; round++) {
            if (acceptKeyword("WITH")) {
                if (acceptKeyword("INCLUDESUBCLASSES")) {
                    table.includeSubclasses = true;
                } else {
                    expectKeyword("EXCLUDESUBCLASSES");
                    table.includeSubclasses = false;
                }
            } else if (table.alias == null && (peek().type == QIDENT
                    || (peek().type == IDENT && !isTableKeyword(peek())))) {
                table.alias = name();
            }
        }
        return table;
    }

    private static boolean isTableKeyword(Token tok) {
        for (int i = 0; i < TABLE_KEYWORDS.length; i++) {
            if (isKeyword(tok, TABLE_KEYWORDS[i])) {
                return true;
            }
        }
        return false;
    }

    /** The table an alias (or, for a table without alias, its class name) names, or -1. */
    private int tableIndex(String name) {
        for (int i = 0; i < tables.size(); i++) {
            Table table = (Table) tables.get(i);
            String tableName = table.alias != null ? table.alias : table.className;
            if (tableName.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private int requireTable(String name) {
        int t = tableIndex(name);
        if (t < 0) {
            throw error("Unknown table '" + name + "'");
        }
        return t;
    }

    // ---------------------------------------------------------------- conditions

    private Cond parseOr() {
        Cond left = parseAnd();
        while (acceptKeyword("OR")) {
            left = new Logic(left, parseAnd(), false);
        }
        return left;
    }

    private Cond parseAnd() {
        Cond left = parseNot();
        while (acceptKeyword("AND")) {
            left = new Logic(left, parseNot(), true);
        }
        return left;
    }

    private Cond parseNot() {
        if (acceptKeyword("NOT")) {
            return new Not(parseNot());
        }
        if (acceptSym("(")) {
            Cond inner = parseOr();
            expectSym(")");
            return inner;
        }
        if ((isKeyword(peek(), "IsClass") || isKeyword(peek(), "IsOfClass")) && isSym(peek(1), "(")) {
            boolean subclasses = isKeyword(next(), "IsOfClass");
            expectSym("(");
            int t = requireTable(name());
            expectSym(",");
            String className = name();
            expectSym(")");
            return new IsClass(t, className, subclasses);
        }
        if (isKeyword(peek(), "CONTAINS") && isSym(peek(1), "(")) {
            pos += 2;
            int t = 0;
            String property = null;
            if (!acceptSym("*")) {
                String first = name();
                if (acceptSym(".")) {
                    t = requireTable(first);
                    property = acceptSym("*") ? null : name();
                } else if (!first.equalsIgnoreCase("content")) {
                    property = first;
                }
            }
            expectSym(",");
            Token text = next();
            if (text.type != STRING) {
                pos--;
                throw unexpected("the text to search for");
            }
            expectSym(")");
            Contains c = new Contains(t, property, text.text);
            contains.add(c);
            return c;
        }
        Value left = parseValue();
        boolean negated = acceptKeyword("NOT");
        if (acceptKeyword("LIKE")) {
            return negate(new Like(left, parseValue()), negated);
        }
        if (acceptKeyword("IN")) {
            return negate(new In(left, parseValue()), negated);
        }
        if (negated) {
            throw unexpected("LIKE or IN");
        }
        if (acceptKeyword("IS")) {
            boolean not = acceptKeyword("NOT");
            expectKeyword("NULL");
            return negate(new IsNull(left), not);
        }
        if (acceptKeyword("INFOLDER")) {
            return new InFolder(left, parseValue(), false);
        }
        if (acceptKeyword("INSUBFOLDER")) {
            return new InFolder(left, parseValue(), true);
        }
        Token op = peek();
        if (op.type == SYM && COMPARISONS.contains(op.text)) {
            pos++;
            return new Compare(left, op.text, parseValue());
        }
        throw unexpected("a comparison");
    }

    private static Cond negate(Cond cond, boolean negated) {
        return negated ? new Not(cond) : cond;
    }

    private Value parseValue() {
        Token tok = peek();
        switch (tok.type) {
            case STRING:
                pos++;
                return new Literal(tok.text);
            case NUMBER:
                pos++;
                return new Literal(number(tok.text, false));
            case DATE:
                pos++;
                return new Literal(tok.value);
            case GUID:
                pos++;
                return new Literal(new IdKey(tok.text));
            case SYM:
                if (tok.text.equals("?") && nextParam < params.size()) {
                    pos++;
                    return new Literal(params.get(nextParam++));
                }
                if (tok.text.equals("-") && peek(1).type == NUMBER) {
                    pos++;
                    return new Literal(number(next().text, true));
                }
                break;
            case IDENT:
                if (tok.text.equalsIgnoreCase("TRUE") || tok.text.equalsIgnoreCase("FALSE")) {
                    pos++;
                    return new Literal(Boolean.valueOf(tok.text.equalsIgnoreCase("TRUE")));
                }
                if (tok.text.equalsIgnoreCase("Object") && isSym(peek(1), "(")) {
                    pos += 2;
                    Token ref = next();
                    if (ref.type != STRING && ref.type != GUID) {
                        pos--;
                        throw unexpected("an id or path");
                    }
                    expectSym(")");
                    return new ObjectLiteral(ref.text);
                }
                break;
            default:
                break;
        }
        return parsePropertyRef();
    }

    private Value parsePropertyRef() {
        String first = name();
        if (acceptSym(".")) {
            return new PropertyRef(requireTable(first), name());
        }
        return new PropertyRef(0, first);
    }

    private static Object number(String text, boolean negative) {
        String s = negative ? "-" + text : text;
        if (s.indexOf('.') < 0) {
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                // too large for an int
            }
        }
        return Double.valueOf(s);
    }

    // ---------------------------------------------------------------- evaluation

    private static class Ctx {
        final QueryStore store;
        QueryRow[] rows;
        final Map resolved = new HashMap();

        Ctx(QueryStore store) {
            this.store = store;
        }
    }

    private abstract static class Value {
        abstract Object value(Ctx ctx);
    }

    private abstract static class Cond {
        abstract boolean test(Ctx ctx);
    }

    /** The id of an object, compared by its GUID text without regard to case. */
    private static class IdKey {
        final String text;

        IdKey(String text) {
            this.text = text.toUpperCase();
        }

        public boolean equals(Object o) {
            return o instanceof IdKey && ((IdKey) o).text.equals(text);
        }

        public int hashCode() {
            return text.hashCode();
        }

        public String toString() {
            return text;
        }
    }

    private static class Literal extends Value {
        final Object v;

        Literal(Object v) {
            this.v = v;
        }

        Object value(Ctx ctx) {
            return v;
        }
    }

    private static class PropertyRef extends Value {
        final int table;
        final String property;

        PropertyRef(int table, String property) {
            this.table = table;
            this.property = property;
        }

        Object value(Ctx ctx) {
            QueryRow row = ctx.rows[table];
            return row == null ? null : row.getPropertyValue(property);
        }
    }

    /** Object('...'): the named object's id, or null when the store knows no such object. */
    private static class ObjectLiteral extends Value {
        final String ref;

        ObjectLiteral(String ref) {
            this.ref = ref;
        }

        Object value(Ctx ctx) {
            if (!ctx.resolved.containsKey(ref)) {
                QueryRow row = ctx.store.resolve(ref);
                Object key = row != null ? idKey(row) : (Id.isId(ref) ? new IdKey(new Id(ref).toString()) : null);
                ctx.resolved.put(ref, key);
            }
            return ctx.resolved.get(ref);
        }
    }

    private static class Logic extends Cond {
        final Cond left;
        final Cond right;
        final boolean and;

        Logic(Cond left, Cond right, boolean and) {
            this.left = left;
            this.right = right;
            this.and = and;
        }

        boolean test(Ctx ctx) {
            return and ? left.test(ctx) && right.test(ctx) : left.test(ctx) || right.test(ctx);
        }
    }

    private static class Not extends Cond {
        final Cond inner;

        Not(Cond inner) {
            this.inner = inner;
        }

        boolean test(Ctx ctx) {
            return !inner.test(ctx);
        }
    }

    private static class Compare extends Cond {
        final Value left;
        final String op;
        final Value right;

        Compare(Value left, String op, Value right) {
            this.left = left;
            this.op = op;
            this.right = right;
        }

        boolean test(Ctx ctx) {
            Integer c = compareValues(left.value(ctx), right.value(ctx));
            if (c == null) {
                return false;
            }
            int v = c.intValue();
            if (op.equals("=")) {
                return v == 0;
            } else if (op.equals("<>")) {
                return v != 0;
            } else if (op.equals("<")) {
                return v < 0;
            } else if (op.equals(">")) {
                return v > 0;
            } else if (op.equals("<=")) {
                return v <= 0;
            }
            return v >= 0;
        }
    }

    private static class Like extends Cond {
        final Value value;
        final Value pattern;

        Like(Value value, Value pattern) {
            this.value = value;
            this.pattern = pattern;
        }

        boolean test(Ctx ctx) {
            Object v = value.value(ctx);
            Object p = pattern.value(ctx);
            if (!(v instanceof String) || !(p instanceof String)) {
                return false;
            }
            String text = (String) p;
            StringBuffer regex = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '%') {
                    regex.append(".*");
                } else if (c == '_') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher((String) v).matches();
        }
    }

    private static class IsNull extends Cond {
        final Value value;

        IsNull(Value value) {
            this.value = value;
        }

        boolean test(Ctx ctx) {
            Object v = value.value(ctx);
            return v == null || (v instanceof List && ((List) v).isEmpty());
        }
    }

    /** x IN prop: any value of a multi-valued property (or the single value) equals x. */
    private static class In extends Cond {
        final Value value;
        final Value list;

        In(Value value, Value list) {
            this.value = value;
            this.list = list;
        }

        boolean test(Ctx ctx) {
            Object v = value.value(ctx);
            Object l = list.value(ctx);
            Collection values = l instanceof Collection ? (Collection) l : Collections.singletonList(l);
            for (Iterator it = values.iterator(); it.hasNext(); ) {
                Integer c = compareValues(v, it.next());
                if (c != null && c.intValue() == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class InFolder extends Cond {
        final Value object;
        final Value folder;
        final boolean subfolders;

        InFolder(Value object, Value folder, boolean subfolders) {
            this.object = object;
            this.folder = folder;
            this.subfolders = subfolders;
        }

        boolean test(Ctx ctx) {
            Object o = object.value(ctx);
            Object f = folder.value(ctx);
            if (!(o instanceof QueryRow) || f == null) {
                return false;
            }
            return ((QueryRow) o).isFiledIn(f.toString(), subfolders);
        }
    }

    /** CONTAINS(..., 'text'): the words of the query found in the row's text. */
    private static class Contains extends Cond {
        final int table;
        final String property;
        final boolean any;
        final boolean matchCase;
        final List words = new ArrayList(); // Pattern

        Contains(int table, String property, String query) {
            this.table = table;
            this.property = property;
            String upper = query.toUpperCase();
            any = upper.indexOf("<ANY>") >= 0 || upper.indexOf(" OR ") >= 0;
            matchCase = upper.indexOf("<CASE>") >= 0;
            Matcher m = Pattern.compile("<[^>]*>|~\\d+|[\\p{L}\\p{N}*?]+").matcher(query);
            while (m.find()) {
                String w = m.group();
                if (w.startsWith("<") || w.startsWith("~") || w.equals("AND") || w.equals("OR") || w.equals("NOT")) {
                    continue;
                }
                String regex = Pattern.quote(w).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
                words.add(Pattern.compile(regex, matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            }
        }

        boolean test(Ctx ctx) {
            return score(ctx.rows[table]) > 0;
        }

        /** How often the query's words occur in the row's text; 0 unless all (or, with any, one) occur. */
        int score(QueryRow row) {
            List found = new ArrayList();
            String text = text(row);
            Matcher m = Pattern.compile("[\\p{L}\\p{N}]+").matcher(text == null ? "" : text);
            while (m.find()) {
                found.add(m.group());
            }
            int total = 0;
            int matchedWords = 0;
            for (int i = 0; i < words.size(); i++) {
                int n = 0;
                for (int j = 0; j < found.size(); j++) {
                    if (((Pattern) words.get(i)).matcher((String) found.get(j)).matches()) {
                        n++;
                    }
                }
                total += n;
                matchedWords += n > 0 ? 1 : 0;
            }
            return matchedWords > 0 && (any || matchedWords == words.size()) ? total : 0;
        }

        private String text(QueryRow row) {
            if (row == null) {
                return null;
            }
            if (property != null) {
                Object v = row.getPropertyValue(property);
                return v instanceof String ? (String) v : null;
            }
            return textContent(row);
        }
    }

    /** The text of an object's content elements of a text/* type. */
    static String textContent(QueryRow row) {
        Object elements = row.getPropertyValue("ContentElements");
        StringBuffer text = new StringBuffer();
        for (Iterator it = elements instanceof List ? ((List) elements).iterator() : Collections.EMPTY_LIST.iterator(); it.hasNext(); ) {
            QueryRow element = (QueryRow) it.next();
            Object type = element.getPropertyValue("ContentType");
            Object bytes = element.getPropertyValue("Content");
            if (type instanceof String && ((String) type).startsWith("text/") && bytes instanceof byte[]) {
                text.append(new String((byte[]) bytes, java.nio.charset.StandardCharsets.UTF_8)).append('\n');
            }
        }
        return text.toString();
    }

    /** The ContentSearch row of an object: its rank for the statement's CONTAINS conditions and its summary. */
    private class ContentSearchRow implements QueryRow {
        final QueryRow object;

        ContentSearchRow(QueryRow object) {
            this.object = object;
        }

        public boolean isOfClass(String className, boolean includeSubclasses) {
            return className.equalsIgnoreCase("ContentSearch");
        }

        public Object getPropertyValue(String propertyName) {
            if (propertyName.equalsIgnoreCase("QueriedObject")) {
                return object;
            }
            if (propertyName.equalsIgnoreCase("Rank")) {
                int rank = 0;
                for (int i = 0; i < contains.size(); i++) {
                    rank += ((Contains) contains.get(i)).score(object);
                }
                return Double.valueOf(rank);
            }
            if (propertyName.equalsIgnoreCase("ContentSummary")) {
                String text = object == null ? "" : textContent(object).trim();
                return text.length() > 200 ? text.substring(0, 200) : text;
            }
            return propertyName.equalsIgnoreCase("This") ? this : null;
        }

        public boolean isFiledIn(String folderPathOrId, boolean includeSubfolders) {
            return false;
        }
    }

    private static class IsClass extends Cond {
        final int table;
        final String className;
        final boolean subclasses;

        IsClass(int table, String className, boolean subclasses) {
            this.table = table;
            this.className = className;
            this.subclasses = subclasses;
        }

        boolean test(Ctx ctx) {
            QueryRow row = ctx.rows[table];
            return row != null && row.isOfClass(className, subclasses);
        }
    }

    // ---------------------------------------------------------------- comparing values

    private static Object idKey(QueryRow row) {
        Object id = row.getPropertyValue("Id");
        return id == null ? null : new IdKey(id.toString());
    }

    /** Ids, objects and id literals become IdKeys; other values stay as they are. */
    private static Object comparable(Object v) {
        if (v instanceof QueryRow) {
            return idKey((QueryRow) v);
        }
        if (v instanceof Id) {
            return new IdKey(v.toString());
        }
        return v;
    }

    /** Negative, zero or positive; null when either value is null or they cannot be compared. */
    static Integer compareValues(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof IdKey || b instanceof IdKey) {
            String ta = idText(a);
            String tb = idText(b);
            return ta == null || tb == null ? null : Integer.valueOf(ta.compareTo(tb));
        }
        if (a instanceof Number && b instanceof Number) {
            return Integer.valueOf(Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()));
        }
        if (a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
            try {
                double da = a instanceof Number ? ((Number) a).doubleValue() : Double.parseDouble(((String) a).trim());
                double db = b instanceof Number ? ((Number) b).doubleValue() : Double.parseDouble(((String) b).trim());
                return Integer.valueOf(Double.compare(da, db));
            } catch (NumberFormatException e) {
                return Integer.valueOf(a.toString().compareTo(b.toString()));
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : (a instanceof String ? parseDate((String) a) : null);
            Date db = b instanceof Date ? (Date) b : (b instanceof String ? parseDate((String) b) : null);
            return da == null || db == null ? null : Integer.valueOf(da.compareTo(db));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean ba = toBoolean(a);
            Boolean bb = toBoolean(b);
            return ba == null || bb == null ? null : Integer.valueOf(ba.compareTo(bb));
        }
        if (a instanceof String && b instanceof String) {
            return Integer.valueOf(((String) a).compareTo((String) b));
        }
        if (a instanceof Collection || b instanceof Collection || a instanceof byte[] || b instanceof byte[]) {
            return null;
        }
        return Integer.valueOf(a.toString().compareTo(b.toString()));
    }

    private static String idText(Object v) {
        if (v instanceof IdKey) {
            return ((IdKey) v).text;
        }
        if (v instanceof String && Id.isId((String) v)) {
            return new Id((String) v).toString();
        }
        return null;
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String && (((String) v).equalsIgnoreCase("true") || ((String) v).equalsIgnoreCase("false"))) {
            return Boolean.valueOf((String) v);
        }
        return null;
    }

    /** 2004-01-31T12:00:00Z, 20040131T120000Z, with or without time; no zone means UTC. */
    static Date parseDate(String text) {
        Matcher m = DATE_PATTERN.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
            cal.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
            if (m.group(7) != null) {
                cal.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
            }
        }
        String zone = m.group(8);
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.substring(1).replace(":", "");
            int minutes = Integer.parseInt(digits.substring(0, 2)) * 60 + Integer.parseInt(digits.substring(2));
            cal.add(Calendar.MINUTE, zone.charAt(0) == '+' ? -minutes : minutes);
        }
        return cal.getTime();
    }
}
