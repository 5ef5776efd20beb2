/*
 * Lists the BackupObject properties that callers may filter on, each named by a field and an
 * optional sub-field of that field's type. castValue uses reflection to find the declared Java
 * type at that path and turns a string filter value into that type. For a list-typed field, the
 * sub-field is looked up on the list's element type.
 */
package com.company.product.services.backup.object.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum BackupObjectFilter implements BasicFilter {
    ID("id", null),
    NAME("name", null),
    JOB_NAME("jobName", null),
    /**
     * SIZE resolves to the consumed field declared on the stats field's type.
     */
    SIZE("stats", "consumed"),
    REPOSITORY_ID("repository", "id"),
    IS_CHILD("isChild", null),
    CHILD_BACKUP_OBJECT_UUIDS("childBackupObjectUuids", null),
    FEDERATED_REPOSITORY_MEMBER_ID("federatedRepositoryMembers", "id");

    private String field;
    private String subField;

    BackupObjectFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    @Override
    public String getField() {
        return field;
    }

    /**
     * Throws NoSuchFieldException when a name is not a field declared directly on the class looked
     * at, since getDeclaredField does not search superclasses.
     */
    @Override
    public Object castValue(String o) throws NoSuchFieldException {
        Class c;
        if (subField != null) {
            Class alienClazz = BackupObject.class.getDeclaredField(field).getType();
            if(List.class.isAssignableFrom(alienClazz)){
                // for collection fields, resolve the sub-field on the element type
                ParameterizedType stringListType = (ParameterizedType) BackupObject.class.getDeclaredField(field).getGenericType();
                Class<?> stringListClass = (Class<?>) stringListType.getActualTypeArguments()[0];
                c = stringListClass.getDeclaredField(subField).getType();
            }else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = BackupObject.class.getDeclaredField(field).getType();
        }
        
        // Enums use the exact constant name, so a wrong case throws IllegalArgumentException; Long
        // and Integer parsing throws NumberFormatException on non-numeric text.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        }

        if(c.equals(Long.class)){
            return Long.valueOf(o);
        }

        if(c.equals(int.class) || c.equals(Integer.class)){
            return Integer.valueOf(o);
        }

        // Boolean.valueOf gives true only for "true" in any case; any other text, such as "yes",
        // gives false.
        if(c.equals(boolean.class) || c.equals(Boolean.class)){
            return Boolean.valueOf(o);
        }

        // Types with no conversion above, such as String, are returned unchanged.
        return o;
    }
}
