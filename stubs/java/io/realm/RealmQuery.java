// Stands in for io.realm.RealmQuery: conditions over the models' fields, read by reflection.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Conditions are joined with and; or() starts a new alternative, so and binds tighter, as in
 * Realm. not() negates the next condition. A dotted field name follows links and lists, and a
 * condition on it holds when any of the reached values fits.
 */
public class RealmQuery<E> {

    private final Supplier<List<E>> source;
    private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
    private boolean negateNext;
    // each sort field as its path of names
    private String[][] sortPaths;
    private Sort[] sortOrders;

    RealmQuery(Supplier<List<E>> source) {
        this.source = source;
        alternatives.add(new ArrayList<>());
    }

    private RealmQuery<E> copy() {
        RealmQuery<E> copy = new RealmQuery<>(source);
        copy.alternatives.clear();
        for (List<Predicate<Object>> conditions : alternatives) {
            copy.alternatives.add(new ArrayList<>(conditions));
        }
        copy.sortPaths = sortPaths;
        copy.sortOrders = sortOrders;
        return copy;
    }

    private RealmQuery<E> condition(String field, Predicate<Object> test) {
        String[] path = path(field);
        Predicate<Object> condition = object -> {
            for (Object value : values(object, path)) {
                if (test.test(value)) {
                    return true;
                }
            }
            return false;
        };
        alternatives.get(alternatives.size() - 1).add(negateNext ? condition.negate() : condition);
        negateNext = false;
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return condition(field, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return condition(field, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String field, Double value) {
        return condition(field, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return condition(field, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return condition(field, v -> !same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> in(String field, Integer[] values) {
        return condition(field, v -> {
            for (Integer value : values) {
                if (same(v, value, Case.SENSITIVE)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return condition(field, v -> v instanceof String && fold((String) v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return beginsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String field, String value, Case casing) {
        return condition(field, v -> v instanceof String && fold((String) v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> endsWith(String field, String value, Case casing) {
        return condition(field, v -> v instanceof String && fold((String) v, casing).endsWith(fold(value, casing)));
    }

    public RealmQuery<E> greaterThan(String field, double value) {
        return condition(field, v -> v instanceof Number && ((Number) v).doubleValue() > value);
    }

    public RealmQuery<E> lessThan(String field, double value) {
        return condition(field, v -> v instanceof Number && ((Number) v).doubleValue() < value);
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    RealmQuery<E> sort(String[] fields, Sort[] orders) {
        sortPaths = new String[fields.length][];
        for (int i = 0; i < fields.length; i++) {
            sortPaths[i] = path(fields[i]);
        }
        sortOrders = orders;
        return this;
    }

    /** Live results: they run this query again when read after a change. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(copy());
    }

    public E findFirst() {
        List<E> found = evaluate();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    /** Null when no object matches; a Long for whole-number fields, else a Double. */
    public Number max(String field) {
        String[] path = path(field);
        Number max = null;
        for (E object : evaluate()) {
            Number value = (Number) value(object, path);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max == null ? null : whole(max) ? (Number) max.longValue() : (Number) max.doubleValue();
    }

    public Number sum(String field) {
        long longSum = 0;
        double doubleSum = 0;
        boolean fractional = false;
        String[] path = path(field);
        for (E object : evaluate()) {
            Number value = (Number) value(object, path);
            if (value != null) {
                fractional |= !whole(value);
                longSum += value.longValue();
                doubleSum += value.doubleValue();
            }
        }
        // With no non-null values the result is a Long 0, even for a double field, where Realm
        // gives a Double.
        return fractional ? (Number) doubleSum : (Number) longSum;
    }

    List<E> evaluate() {
        List<E> found = new ArrayList<>();
        for (E object : source.get()) {
            if (matches(object)) {
                found.add(object);
            }
        }
        if (sortPaths != null) {
            Comparator<E> order = null;
            for (int i = 0; i < sortPaths.length; i++) {
                String[] path = sortPaths[i];
                Comparator<E> byField = (a, b) -> compare(value(a, path), value(b, path));
                if (sortOrders[i] == Sort.DESCENDING) {
                    byField = byField.reversed();
                }
                order = order == null ? byField : order.thenComparing(byField);
            }
            Collections.sort(found, order);
        }
        return found;
    }

    private boolean matches(Object object) {
        for (List<Predicate<Object>> conditions : alternatives) {
            boolean all = true;
            for (Predicate<Object> condition : conditions) {
                if (!condition.test(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** A field name split at its dots: the names to follow from the object. */
    private static String[] path(String field) {
        return field.split("\\.");
    }

    /** The values a field path reaches; a null link reaches none. */
    private static List<Object> values(Object object, String[] path) {
        List<Object> current = Collections.singletonList(object);
        for (String name : path) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (item == null) {
                    continue;
                }
                Object value = RealmStore.get(RealmStore.field(item.getClass(), name), item);
                if (value instanceof RealmList) {
                    next.addAll((RealmList<?>) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    private static Object value(Object object, String[] path) {
        List<Object> values = values(object, path);
        return values.isEmpty() ? null : values.get(0);
    }

    static boolean same(Object a, Object b, Case casing) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers of any type are compared by their double values. Realm instead throws
            // IllegalArgumentException when the value's type does not fit the field's type.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof String && b instanceof String && casing == Case.INSENSITIVE) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        return a.equals(b);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static String fold(String text, Case casing) {
        return casing == Case.INSENSITIVE ? text.toLowerCase(Locale.ROOT) : text;
    }

    private static boolean whole(Number number) {
        return !(number instanceof Double || number instanceof Float);
    }
}
