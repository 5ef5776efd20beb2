/*
 * Bridges the web layer's DataFilter and the DAO's Filter. convertCriteria walks the page's
 * criteria recursively, resolves every criterion name against a BasicFilter enum and casts the
 * values through that enum, so every condition names a declared field. The other static helpers
 * serve code that builds HQL by hand: they check sort names against a map, give operator keywords,
 * look up a field's type by reflection and parse text values into that type. The class holds no
 * state.
 */
package com.company.product.services.core.dao;

import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Turns the filters that the web pages send into the {@link Filter} of the entity queries, and
 * helps the queries that build their own HQL.
 */
public final class FilterUtils {

    private FilterUtils() {
    }

    /**
     * Converts a page's filter for the entity whose filterable fields the enum lists. A criterion
     * or sort names a field by its constant's name or by its field, in any case; the criterion
     * becomes a condition on the field (and its sub-field, if it has one), with its values cast by
     * the constant. An AND or OR criterion groups its nested criteria, converted the same way. A
     * sort that names no constant is kept as it is.
     *
     * @throws NoSuchFieldException when a criterion names no constant of the enum
     */
    public static <F extends BasicFilter> Filter convertCriteria(Class<F> filterClass, DataFilter dataFilter) throws NoSuchFieldException {
        // A null page filter gives an empty Filter: no conditions, no sort, start 0 and count 0,
        // which GenericResolver reads as all items.
        Filter filter = Filter.create();
        if (dataFilter == null) {
            return filter;
        }
        if (dataFilter.getCriteria() != null) {
            for (DataFilterCriterion criterion : dataFilter.getCriteria()) {
                filter.add(convertCriterion(filterClass, criterion));
            }
        }
        String sort = dataFilter.getSort();
        if (sort != null && !sort.isEmpty()) {
            BasicFilter sortField = find(filterClass, sort);
            Boolean asc = dataFilter.getSortAsc();
            // A null sortAsc means ascending. For CertificateFilter, sort "name" with sortAsc
            // false resolves to NAME and gives withSort("name", false).
            filter.withSort(sortField == null ? sort : path(sortField), asc == null || asc);
        }
        Integer start = dataFilter.getStart();
        Integer count = dataFilter.getCount();
        // Missing paging values fall back to 0, meaning the first item and no limit.
        filter.setStart(start == null ? 0 : start);
        filter.setCount(count == null ? 0 : count);
        return filter;
    }

    private static <F extends BasicFilter> FilterCriterion convertCriterion(Class<F> filterClass, DataFilterCriterion criterion)
            throws NoSuchFieldException {
        // A criterion with nested criteria becomes a group. Its own name and values are ignored
        // and only its type is kept, which GenericResolver reads as AND or OR.
        if (criterion.getCriteria() != null && !criterion.getCriteria().isEmpty()) {
            List<FilterCriterion> group = new ArrayList<>(criterion.getCriteria().size());
            for (DataFilterCriterion nested : criterion.getCriteria()) {
                group.add(convertCriterion(filterClass, nested));
            }
            return FilterCriterion.create(null, toType(criterion.getType())).setCriteria(group);
        }
        BasicFilter field = find(filterClass, criterion.getName());
        if (field == null) {
            // Unlike a sort, a criterion must name a field that the enum declares, so a page
            // cannot filter on an attribute the enum leaves out.
            throw new NoSuchFieldException("No filter field " + criterion.getName() + " in " + filterClass.getSimpleName());
        }
        FilterCriterion.TYPE type = toType(criterion.getType());
        FilterCriterion result = FilterCriterion.create(path(field), type);
        Collection<?> values = criterion.getValues();
        // Each listed value is cast by the enum constant, and the first cast value also becomes
        // the single value, so EQ-style types work from a list too.
        if (values != null && !values.isEmpty()) {
            List<Object> cast = new ArrayList<>(values.size());
            for (Object value : values) {
                cast.add(castValue(field, value));
            }
            result.setValues(cast);
            result.setValue(cast.get(0));
        }
        // A single value, when given, replaces the first of the list as value. With no list it
        // becomes a one-element list, so "5" on a Long field gives value 5L and values [5L].
        if (criterion.getValue() != null) {
            result.setValue(castValue(field, criterion.getValue()));
            if (result.getValues().isEmpty()) {
                List<Object> single = new ArrayList<>(1);
                single.add(result.getValue());
                result.setValues(single);
            }
        }
        return result;
    }

    private static Object castValue(BasicFilter field, Object value) throws NoSuchFieldException {
        // Strings go to the enum unchanged, and any other non-null value is first turned into
        // text, so 7 becomes "7" and is parsed again; null stays null.
        return value instanceof String ? field.castValue((String) value) : value == null ? null : field.castValue(String.valueOf(value));
    }

    private static FilterCriterion.TYPE toType(Object type) {
        if (type == null) {
            return FilterCriterion.TYPE.EQ;
        }
        String name = type instanceof Enum ? ((Enum<?>) type).name() : String.valueOf(type);
        switch (name) {
            // The page names NOT and NOT_IN differently from FilterCriterion.TYPE. Every other
            // name must equal a TYPE constant exactly, or valueOf throws IllegalArgumentException.
            case "NOT":
                return FilterCriterion.TYPE.NEQ;
            case "NOT_IN":
                return FilterCriterion.TYPE.NIN;
            default:
                return FilterCriterion.TYPE.valueOf(name);
        }
    }

    private static String path(BasicFilter field) {
        // Builds the dotted path that GenericResolver joins on its first part: field "repository"
        // with subField "id" gives "repository.id".
        return field.getSubField() == null ? field.getField() : field.getField() + "." + field.getSubField();
    }

    private static <F extends BasicFilter> BasicFilter find(Class<F> filterClass, String name) {
        if (name == null) {
            return null;
        }
        F[] constants = filterClass.getEnumConstants();
        if (constants == null) {
            return null;
        }
        // Constant names win over field names, because this loop settles a match before any field
        // or path is compared.
        for (F constant : constants) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(name)) {
                return constant;
            }
        }
        for (F constant : constants) {
            // Falls back to the field alone, or to the full field.subField path, ignoring case in
            // both.
            if (name.equalsIgnoreCase(constant.getField()) || name.equalsIgnoreCase(path(constant))) {
                return constant;
            }
        }
        return null;
    }

    /**
     * The column that a requested sort stands for in the sortable map (looked up as given and in
     * lower case), or the default when the map has no such sort.
     */
    public static String validateAndResolveSortColumn(Map<String, String> sortableMap, String requested, String defaultColumn) {
        if (requested == null || sortableMap == null) {
            return defaultColumn;
        }
        // The exact key is tried before its lower-case form, so a map keyed in lower case accepts
        // "Name" as well as "name".
        String column = sortableMap.get(requested);
        if (column == null) {
            column = sortableMap.get(requested.toLowerCase());
        }
        return column == null ? defaultColumn : column;
    }

    public static boolean isSortable(Map<String, String> sortableMap, String requested) {
        // Checks the same two keys as validateAndResolveSortColumn: the exact name and its
        // lower-case form.
        return requested != null && sortableMap != null
                && (sortableMap.containsKey(requested) || sortableMap.containsKey(requested.toLowerCase()));
    }

    /**
     * The HQL operator of a criterion type, such as "=" for EQ or "NOT IN" for NIN.
     */
    public static String convertToHqlKeyword(FilterCriterion.TYPE type) {
        // The keyword carries no case folding and no wildcard placement. IEQ gives "=" like EQ,
        // and ILIKE, ISTARTWITH and IENDWITH all give "LIKE".
        switch (type) {
            case EQ:
            case IEQ:
                return "=";
            case NEQ:
            case INEQ:
                return "<>";
            case LIKE:
            case ILIKE:
            case ISTARTWITH:
            case IENDWITH:
                return "LIKE";
            case INOTLIKE:
                return "NOT LIKE";
            case IN:
                return "IN";
            case NIN:
                return "NOT IN";
            case GT:
                return ">";
            case GTE:
                return ">=";
            case LT:
                return "<";
            case LTE:
                return "<=";
            case BETWEEN:
                return "BETWEEN";
            case NULL:
                return "IS NULL";
            case NOT_NULL:
                return "IS NOT NULL";
            case EMPTY:
                return "IS EMPTY";
            case AND:
                return "AND";
            case OR:
                return "OR";
            default:
                throw new IllegalArgumentException("No HQL keyword for " + type);
        }
    }

    /**
     * The type of an entity's field, or of the sub-field of that field's type; for a collection,
     * the type of its elements.
     */
    public static Class getClassFilter(String field, String subField, Class entityClass) throws NoSuchFieldException {
        // Looks up the field on the entity class and its superclasses, then looks up the subField
        // the same way on that field's type.
        Class type = fieldType(entityClass, field);
        return subField == null ? type : fieldType(type, subField);
    }

    private static Class fieldType(Class clazz, String name) throws NoSuchFieldException {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    // For a collection with a concrete element class, such as List<String>, the
                    // result is String. A raw collection, or a wildcard or type-variable element,
                    // falls back to the collection class itself.
                    if (Collection.class.isAssignableFrom(f.getType()) && f.getGenericType() instanceof ParameterizedType) {
                        Type element = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                        if (element instanceof Class) {
                            return (Class) element;
                        }
                    }
                    return f.getType();
                }
            }
        }
        throw new NoSuchFieldException(name + " in " + clazz.getName());
    }

    /**
     * A filter value given as text in the field's type: numbers, booleans, enums (by name or by
     * position), times (in milliseconds); other types keep the text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object getBasicFilterValue(String o, Class c) {
        if (o == null || c == null || c == String.class) {
            return o;
        }
        // The numeric parses throw NumberFormatException for text that isn't such a number, for
        // example "" or "1.5" for Long.
        if (c == Long.class || c == long.class) {
            return Long.valueOf(o);
        }
        if (c == Integer.class || c == int.class) {
            return Integer.valueOf(o);
        }
        // Boolean.valueOf never fails: any text other than "true", in any case, gives false.
        if (c == Boolean.class || c == boolean.class) {
            return Boolean.valueOf(o);
        }
        if (c == Double.class || c == double.class) {
            return Double.valueOf(o);
        }
        if (c == Float.class || c == float.class) {
            return Float.valueOf(o);
        }
        if (c.isEnum()) {
            // All-digit text is taken as the constant's position, so "1" gives the second constant
            // and a position past the last throws ArrayIndexOutOfBoundsException. Any other text
            // must be an exact constant name.
            if (!o.isEmpty() && o.chars().allMatch(Character::isDigit)) {
                return c.getEnumConstants()[Integer.parseInt(o)];
            }
            return Enum.valueOf(c, o);
        }
        if (c == DateTime.class) {
            return new DateTime(Long.parseLong(o));
        }
        if (c == Date.class) {
            return new Date(Long.parseLong(o));
        }
        return o;
    }
}
