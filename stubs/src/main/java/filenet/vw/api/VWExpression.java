/*
 * Stand-in for the workflow engine server: the small expression language the engine evaluates.
 * It covers what the callers hand over: queue and roster filters ("F_Originator=12 and
 * F_TrackerStatus=0", "F_Subject LIKE :A", substitution variables :A, :b ...), route conditions
 * ("ALL(Approve)", "COUNT(Approve) >= VotingTotal2") and field initial values ("\"text\"", "0",
 * "true", "systemtime()", "{0.0}").
 */
package filenet.vw.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Evaluates an expression by recursive descent over a cursor into the text, with the tightest
 * binding first: primary, then comparison, then not, then and, then or; every evaluate call builds
 * a new parser. Substitution variables are numbered by their first appearance, ignoring case, and
 * that number indexes the substitutions array, so two uses of :A take the same value. A function
 * call hands its raw argument text, with the outer quotes removed, to the Lookup; systemtime is
 * the exception and gives the current date. Comparisons convert values in this order: date, then
 * number, then boolean, then a string compare that ignores case. There is no arithmetic, so an
 * operand is only a single primary, as in "COUNT(Approve) >= VotingTotal2".
 */
final class VWExpression
{
    /** Resolves the names and response functions an expression refers to. */
    interface Lookup
    {
        Object value(String name) throws VWException;

        Object call(String function, String argument) throws VWException;
    }

    private final String text;
    private final Object[] substitutions;
    private final Lookup lookup;
    private final Map placeholders = new HashMap();
    private int pos;

    private VWExpression(String text, Object[] substitutions, Lookup lookup)
    {
        this.text = text;
        this.substitutions = substitutions;
        this.lookup = lookup;
    }

    /** Evaluates the expression; an empty expression is true. */
    static Object evaluate(String text, Object[] substitutions, Lookup lookup) throws VWException
    {
        if (text == null || text.trim().length() == 0)
            return Boolean.TRUE;
        VWExpression e = new VWExpression(text, substitutions, lookup);
        Object v = e.or();
        e.skip();
        if (e.pos < e.text.length())
            throw e.error("unexpected text");
        return v;
    }

    static boolean test(String text, Object[] substitutions, Lookup lookup) throws VWException
    {
        return isTrue(evaluate(text, substitutions, lookup));
    }

    /** Evaluates a literal expression that refers to no names. */
    static Object literal(String text) throws VWException
    {
        if (text == null || text.trim().length() == 0)
            return null;
        return evaluate(text, null, new Lookup() {
            public Object value(String name) throws VWException
            {
                throw new VWException("vw.api.ExpressionError", "Unknown name in expression: " + name);
            }

            public Object call(String function, String argument) throws VWException
            {
                throw new VWException("vw.api.ExpressionError", "Unknown function in expression: " + function);
            }
        });
    }

    static boolean isTrue(Object v)
    {
        if (v instanceof Boolean)
            return ((Boolean)v).booleanValue();
        if (v instanceof Number)
            return ((Number)v).doubleValue() != 0;
        if (v instanceof String)
            return Boolean.valueOf((String)v).booleanValue();
        return v != null;
    }

    private Object or() throws VWException
    {
        Object v = and();
        while (word("or"))
        {
            Object r = and();
            v = Boolean.valueOf(isTrue(v) || isTrue(r));
        }
        return v;
    }

    private Object and() throws VWException
    {
        Object v = not();
        while (word("and"))
        {
            Object r = not();
            v = Boolean.valueOf(isTrue(v) && isTrue(r));
        }
        return v;
    }

    private Object not() throws VWException
    {
        if (word("not"))
            return Boolean.valueOf(!isTrue(not()));
        return comparison();
    }

    private Object comparison() throws VWException
    {
        Object left = primary();
        skip();
        String op = null;
        String[] ops = { "<>", "!=", "<=", ">=", "=", "<", ">" };
        for (int i = 0; i < ops.length && op == null; i++)
        {
            if (text.startsWith(ops[i], pos))
            {
                op = ops[i];
                pos += op.length();
            }
        }
        if (op == null && word("like"))
            op = "like";
        if (op == null)
            return left;
        Object right = primary();
        if (op.equals("like"))
            return Boolean.valueOf(like(left, right));
        int c = compare(left, right);
        if (op.equals("="))
            return Boolean.valueOf(c == 0);
        if (op.equals("<>") || op.equals("!="))
            return Boolean.valueOf(c != 0);
        if (op.equals("<"))
            return Boolean.valueOf(c < 0);
        if (op.equals(">"))
            return Boolean.valueOf(c > 0);
        if (op.equals("<="))
            return Boolean.valueOf(c <= 0);
        return Boolean.valueOf(c >= 0);
    }

    private Object primary() throws VWException
    {
        skip();
        if (pos >= text.length())
            throw error("value expected");
        char ch = text.charAt(pos);
        if (ch == '(')
        {
            pos++;
            Object v = or();
            expect(')');
            return v;
        }
        if (ch == '{')
        {
            pos++;
            List values = new ArrayList();
            skip();
            if (pos < text.length() && text.charAt(pos) == '}')
            {
                pos++;
                return values.toArray();
            }
            while (true)
            {
                values.add(or());
                skip();
                if (pos < text.length() && text.charAt(pos) == ',')
                {
                    pos++;
                    continue;
                }
                expect('}');
                return values.toArray();
            }
        }
        if (ch == '"' || ch == '\'')
            return quoted(ch);
        if (ch == ':')
        {
            pos++;
            String name = identifier();
            Integer index = (Integer)placeholders.get(name.toLowerCase());
            if (index == null)
            {
                index = new Integer(placeholders.size());
                placeholders.put(name.toLowerCase(), index);
            }
            if (substitutions == null || index.intValue() >= substitutions.length)
                throw error("no value for :" + name);
            return substitutions[index.intValue()];
        }
        if (Character.isDigit(ch) || ch == '-' || ch == '.')
            return number();
        String name = identifier();
        if (name.length() == 0)
            throw error("unexpected character '" + ch + "'");
        if (name.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        if (name.equalsIgnoreCase("false"))
            return Boolean.FALSE;
        if (name.equalsIgnoreCase("null"))
            return null;
        skip();
        if (pos < text.length() && text.charAt(pos) == '(')
        {
            pos++;
            int depth = 1;
            int start = pos;
            while (pos < text.length() && depth > 0)
            {
                char c = text.charAt(pos);
                if (c == '(')
                    depth++;
                else if (c == ')')
                    depth--;
                pos++;
            }
            if (depth > 0)
                throw error("')' expected");
            String argument = text.substring(start, pos - 1).trim();
            if (name.equalsIgnoreCase("systemtime"))
                return new Date();
            if (argument.length() > 1 && (argument.charAt(0) == '"' || argument.charAt(0) == '\'')
                && argument.charAt(argument.length() - 1) == argument.charAt(0))
                argument = argument.substring(1, argument.length() - 1);
            return lookup.call(name, argument);
        }
        return lookup.value(name);
    }

    private Object quoted(char quote) throws VWException
    {
        StringBuffer sb = new StringBuffer();
        pos++;
        while (pos < text.length())
        {
            char c = text.charAt(pos++);
            if (c == quote)
            {
                // a doubled quote stands for one quote character
                if (pos < text.length() && text.charAt(pos) == quote)
                {
                    sb.append(quote);
                    pos++;
                    continue;
                }
                return sb.toString();
            }
            sb.append(c);
        }
        throw error("unterminated string");
    }

    private Object number() throws VWException
    {
        int start = pos;
        if (text.charAt(pos) == '-')
            pos++;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'
            || text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
            pos++;
        String s = text.substring(start, pos);
        try
        {
            if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
            {
                long l = Long.parseLong(s);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                    return new Integer((int)l);
                return new Long(l);
            }
            return new Double(s);
        }
        catch (NumberFormatException e)
        {
            throw error("bad number " + s);
        }
    }

    private String identifier()
    {
        skip();
        int start = pos;
        while (pos < text.length())
        {
            char c = text.charAt(pos);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '*' || c == '.' || c == '$')
                pos++;
            else
                break;
        }
        return text.substring(start, pos);
    }

    private boolean word(String w)
    {
        skip();
        int end = pos + w.length();
        if (end <= text.length() && text.regionMatches(true, pos, w, 0, w.length())
            && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end))))
        {
            pos = end;
            return true;
        }
        return false;
    }

    private void expect(char c) throws VWException
    {
        skip();
        if (pos >= text.length() || text.charAt(pos) != c)
            throw error("'" + c + "' expected");
        pos++;
    }

    private void skip()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private VWException error(String what)
    {
        return new VWException("vw.api.ExpressionError", "Invalid expression \"" + text + "\" at " + pos + ": " + what);
    }

    static int compare(Object a, Object b)
    {
        if (a == null || b == null)
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        if (a instanceof Date || b instanceof Date)
            return compareLong(toTime(a), toTime(b));
        if (a instanceof Number || b instanceof Number)
        {
            Double x = toNumber(a);
            Double y = toNumber(b);
            if (x != null && y != null)
                return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean)
            return compareLong(isTrue(a) ? 1 : 0, isTrue(b) ? 1 : 0);
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private static int compareLong(long x, long y)
    {
        return x < y ? -1 : (x > y ? 1 : 0);
    }

    private static Double toNumber(Object o)
    {
        if (o instanceof Number)
            return new Double(((Number)o).doubleValue());
        try
        {
            return new Double(o.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static long toTime(Object o)
    {
        if (o instanceof Date)
            return ((Date)o).getTime();
        if (o instanceof Number)
            return ((Number)o).longValue();
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.parse(o.toString()).getTime();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /** SQL style pattern match: % is any run of characters, _ one character; case is ignored. */
    static boolean like(Object value, Object pattern)
    {
        if (value == null || pattern == null)
            return false;
        String v = value.toString().toLowerCase();
        String p = pattern.toString().toLowerCase();
        return like(v, 0, p, 0);
    }

    private static boolean like(String v, int i, String p, int j)
    {
        while (j < p.length())
        {
            char c = p.charAt(j);
            if (c == '%')
            {
                for (int k = i; k <= v.length(); k++)
                    if (like(v, k, p, j + 1))
                        return true;
                return false;
            }
            if (i >= v.length() || (c != '_' && c != v.charAt(i)))
                return false;
            i++;
            j++;
        }
        return i == v.length();
    }
}
