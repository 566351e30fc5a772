/*
 * Stand-in for the host platform: a query condition on a path (=, !=, >, >=, <, <=, in, not in),
 * joined with others by and / or, read left to right. A reference compares by its id, 5L and "5"
 * are equal, dates compare in time, a boolean equals "1"/"true" or "0"/"false".
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final Boolean constant;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp.trim().toLowerCase(), value, null);
    }

    private QFilter(String property, String cp, Object value, Boolean constant) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.constant = constant;
    }

    /** Only the constant conditions "1=1" and "1!=1" are read here. */
    public static QFilter of(String expression) {
        String text = expression.replace(" ", "");
        if (!"1=1".equals(text) && !"1!=1".equals(text)) {
            throw new IllegalArgumentException("the stand-in reads only 1=1 and 1!=1: " + expression);
        }
        return new QFilter(null, null, null, "1=1".equals(text));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCp() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Adds the paths this condition reads (the stand-in's own member). */
    public void collectPaths(Collection<String> paths) {
        if (property != null) {
            paths.add(property);
        }
        nests.forEach(nest -> ((QFilter) nest[1]).collectPaths(paths));
    }

    /** Whether a row matches, its path values given by the resolver (the stand-in's own member). */
    public boolean test(Function<String, Object> resolver) {
        boolean result = constant != null ? constant : matches(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return actual != null && value != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && value != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(candidate -> same(actual, candidate));
            case "not in":
                return values().stream().noneMatch(candidate -> same(actual, candidate));
            default:
                // Operators the platform also accepts, such as like or is null, are not read here
                // and end in this exception.
                throw new IllegalArgumentException("the stand-in does not read the operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    private static boolean same(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return MemoryStore.toBoolean(a) == MemoryStore.toBoolean(b)
                    && (a instanceof Boolean || isBooleanText(a)) && (b instanceof Boolean || isBooleanText(b));
        }
        return compare(a, b) == 0;
    }

    private static boolean isBooleanText(Object value) {
        return Arrays.asList("0", "1", "true", "false").contains(value.toString().trim().toLowerCase());
    }

    /** Orders two values: dates in time, numbers by value, anything else as text. */
    public static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : MemoryStore.toDate(a.toString());
            Date y = b instanceof Date ? (Date) b : MemoryStore.toDate(b.toString());
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Boolean) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(constant != null ? (constant ? "1=1" : "1!=1") : property + " " + cp + " " + value);
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')'));
        return text.toString();
    }
}
