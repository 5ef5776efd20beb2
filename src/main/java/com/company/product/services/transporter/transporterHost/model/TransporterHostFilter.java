/*
 * Lists the TransporterHost properties that can be filtered on, each naming a field of
 * TransporterHost and, optionally, a field inside the object or list element that this field
 * holds. castValue uses reflection on those names to turn a filter value given as a string into
 * the matching Java type. A static block builds, once, an unmodifiable map from a lowercase
 * logical key to a sort expression for seven of the constants.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum TransporterHostFilter implements BasicFilter {

    /**
     * A null subField means the field sits directly on TransporterHost; otherwise the filter
     * compares subField inside the object that field holds.
     */
    ID("id", null),
    NAME("name", null),
    TYPE("type", null),
    GENERAL_TYPE("generalType", null),
    STATE("stateInfo", "state"),
    STATUS("stateInfo", "status"),
    HOST("host", null),
    PORT("port", null),
    ISOUTOFDATE("isOutOfDate", null),
    VERSION("runtimeInfo","version"),
    CERTIFICATE("runtimeInfo","certificate"),
    LOGGINGLEVEL("loggingLevel",null),
    DISABLEDEBUGLOGGINGDATE("disableDebugLoggingDate",null),
    ISPROXYTRANSPORTER("isProxyTransporter",null),
    DIRECTCONNECTSTATUS("directConnectStatus",null);

    private String field;
    private String subField;

    TransporterHostFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public String getField() {
        return field;
    }

    /**
     * getDeclaredField sees only fields declared on the class itself, so a name that is not
     * declared there throws NoSuchFieldException. Example: STATE looks up stateInfo, then its
     * state field; if that field is Stateful.STATE, the string "OK" becomes that enum constant.
     */
    public Object castValue(String o) throws NoSuchFieldException {

        Class c;
        if (subField != null) {

            Class alienClazz = TransporterHost.class.getDeclaredField(field).getType();
            // For a List field the element class is read from the generic type argument, which
            // requires the field to be declared with a type parameter, and subField is looked up
            // on that element class.
            if (List.class.isAssignableFrom(alienClazz)) {

                ParameterizedType stringListType = (ParameterizedType) TransporterHost.class.getDeclaredField(field).getGenericType();
                c = (Class<?>) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {

                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = TransporterHost.class.getDeclaredField(field).getType();
        }

        // Enum.valueOf throws IllegalArgumentException on an unknown name, and the Long and
        // Integer branches throw NumberFormatException on bad digits. Boolean.valueOf yields false
        // for anything but "true" in any case, and any other type, including primitive long, gets
        // the string back unchanged.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        }

        return o;
    }

    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> m = new HashMap<>();
        for (TransporterHostFilter f : TransporterHostFilter.values()) {
            // For example, STATE gives "stateinfo.state", which maps to "stateInfo.state", and
            // NAME gives "name", which maps to "th.name".
            String logicalKey = f.subField == null ? f.field : f.field + "." + f.subField;
            switch (f) {
                case NAME:
                case TYPE:
                case ISPROXYTRANSPORTER:
                case HOST:
                case PORT:
				case VERSION:
				case STATE:
					if(f == STATE)
						m.put(logicalKey.toLowerCase(), "stateInfo.state");
					else if(f == VERSION)
						m.put(logicalKey.toLowerCase(), "runtimeInfo.version");
					else
						m.put(logicalKey.toLowerCase(), "th." + f.field);
                    break;
                // ID, GENERAL_TYPE, STATUS, ISOUTOFDATE, CERTIFICATE and the remaining constants
                // get no entry, so they cannot be sorted on.
                default:
                    break;
            }
        }
        // Wrapped as unmodifiable so callers of getSortableMap cannot change the shared map.
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
