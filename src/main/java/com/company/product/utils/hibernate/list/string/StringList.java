/*
 * Maps a List of String to one VARCHAR column by joining the elements with semicolons on write and
 * splitting them on read. An empty list is written as an empty text and a null list as NULL, and
 * reads reverse both cases. Lists are mutable, so Hibernate works on copies: snapshots, cache
 * entries and merges each get their own ArrayList, and changes made through the entity are found
 * by comparing lists with equals.
 */
package com.company.product.utils.hibernate.list.string;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type that keeps a list of texts in one text column, separated by semicolons (the
 * separator the update steps append role permissions with); the texts must hold no semicolon. An
 * empty list is kept as an empty text, no list as NULL.
 */
public class StringList implements UserType {

    private static final int[] SQL_TYPES = {Types.VARCHAR};
    /**
     * Elements must not contain this character, or they split into more elements when read back.
     */
    private static final String SEPARATOR = ";";

    @Override
    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    @Override
    public Class<?> returnedClass() {
        return List.class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return Objects.hashCode(x);
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws HibernateException, SQLException {
        String value = rs.getString(names[0]);
        if (value == null) {
            return null;
        }
        // Split with limit -1 keeps empty parts, so "a;;b;" reads back as [a, , b, ]; empty text
        // needs its own case because splitting it would give one empty element.
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(SEPARATOR, -1)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            // Joins the elements, so [a, b] is written as "a;b" and an empty list as "".
            st.setString(index, String.join(SEPARATOR, (List<String>) value));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object deepCopy(Object value) throws HibernateException {
        // A new list keeps Hibernate's snapshot apart from the entity's list, so later edits to
        // the entity show up as a difference at flush.
        return value == null ? null : new ArrayList<>((List<String>) value);
    }

    @Override
    public boolean isMutable() {
        // Tells Hibernate to take snapshots through deepCopy and compare them, rather than
        // trusting the reference.
        return true;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // The copy is an ArrayList, which is Serializable, so the cast holds for any non-null
        // list.
        return (Serializable) deepCopy(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return deepCopy(cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        // The target receives a fresh copy, so the merged entity and the detached one never share
        // a list.
        return deepCopy(original);
    }
}
