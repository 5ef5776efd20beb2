/*
 * Names the filterable savepoint fields and converts a criterion's string value to the Java type
 * of its field. A static block keys each constant by "field" or "field.subField" for getByValue.
 * It also builds the sortable map, which holds only DATE's field. castValue uses reflection on the
 * entity's declared fields to pick the conversion.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public enum OracleRmanDatabaseSavepointFilter implements BasicFilter {
    /**
     * Lookup keys come out as "name", "database.id" and "added".
     */
    NAME("name", null), DATABASE_ID("database", "id"), DATE("added", null);
    private final String field;
    private final String subField;
    private static Map<String, OracleRmanDatabaseSavepointFilter> LOOKUP_MAP = new HashMap<>();
    private static final Map<String, String> SORTABLE_MAP;
    static {
        for (OracleRmanDatabaseSavepointFilter filter: OracleRmanDatabaseSavepointFilter.values()) {
            if (filter.getSubField() != null) {
                LOOKUP_MAP.put(filter.getField()+"."+filter.getSubField(), filter);
            } else {
                LOOKUP_MAP.put(filter.getField(), filter);
            }
        }
        // After filling, the map is replaced by an unmodifiable view.
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);

        Map<String, String> m = new HashMap<>();
        for (OracleRmanDatabaseSavepointFilter f : OracleRmanDatabaseSavepointFilter.values()) {
            // Only DATE is sortable, keyed by its lowercased field name, so "added" maps to
            // "added".
            if (f == DATE) {
                m.put(f.getField().toLowerCase(), f.getField());
            }
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    OracleRmanDatabaseSavepointFilter(String field, String subField){
        this.field=field;
        this.subField=subField;
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    @Override
    public Object castValue(String o) throws NoSuchFieldException {
        Class c;
        if(this.subField != null) {
            Class alienClazz = OracleRmanDatabaseSavepoint.class.getDeclaredField(this.field).getType();
            if(List.class.isAssignableFrom(alienClazz)){
                ParameterizedType stringListType = (ParameterizedType) OracleRmanDatabaseSavepoint.class.getDeclaredField(this.field).getGenericType();
                c = (Class) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(this.subField).getType();
            } else {
                c = alienClazz.getDeclaredField(this.subField).getType();
            }
        } else {
            c = OracleRmanDatabaseSavepoint.class.getDeclaredField(this.field).getType();
        }
        if(Enum.class.isAssignableFrom(c)) {
            // An unknown constant name throws IllegalArgumentException.
            return Enum.valueOf(c, o);
        } else if(c.equals(Long.class)){
            return Long.valueOf(o);
        } else if( c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if( c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        } else if ( c.equals(DateTime.class) ) {
            // DATE values are parsed by DateTime.parse. Strings such as names fall through and are
            // returned unchanged.
            return DateTime.parse(o);
        }
        return o;
    }

    /**
     * Returns null for any name not among the lookup keys.
     */
    public static OracleRmanDatabaseSavepointFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }
}
