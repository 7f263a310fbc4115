/*
 * Stand-in for the host platform's QFilter: a condition on a record property (=, !=, >, >=, <,
 * <=, in, not in) with conditions chained by and. A reference compares by its id, and property "1"
 * is the literal 1, so "1 = 1" matches every record.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String compare;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean match(DynamicObject record) {
        Object left = "1".equals(property) ? Integer.valueOf(1) : record.get(property);
        if (!test(left)) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.match(record)) {
                return false;
            }
        }
        return true;
    }

    private boolean test(Object left) {
        switch (compare) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case "in":
                return values().stream().anyMatch(v -> same(left, v));
            case "not in":
                return values().stream().noneMatch(v -> same(left, v));
            case ">":
            case ">=":
            case "<":
            case "<=":
                int order = order(left, value);
                if (order == Integer.MIN_VALUE) {
                    return false;
                }
                return compare.endsWith("=") && order == 0 || (compare.startsWith(">") ? order > 0 : order < 0);
            // Only the compare types above are handled. Others the host platform's QFilter
            // accepts, such as like or is null, throw here. There is also no or chaining.
            default:
                throw new IllegalArgumentException("unknown compare type " + compare);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static boolean same(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return text(a).equals(text(b));
    }

    /**
     * The order of the two values; Integer.MIN_VALUE when either is missing, so no ordering
     * comparison matches it.
     */
    private static int order(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return Integer.signum(text(a).compareTo(text(b)));
    }

    private static String text(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
    }
}
