/*
 * Maps a Joda-Time DateTime to one BIGINT column holding its instant in epoch milliseconds. On
 * write the instant is taken from getMillis, and on read a DateTime is rebuilt from the number.
 * The zone the time carried is not stored. Because DateTime is immutable, the copy, cache and
 * merge hooks pass values through unchanged.
 */
package com.company.product.utils.hibernate.date;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;
import org.joda.time.DateTime;

/**
 * Hibernate type that keeps a Joda-Time {@link DateTime} in a BIGINT column as milliseconds since
 * 1970 (UTC). A time read back is in the default time zone.
 */
public class PersistentDateTimeAsMillisLong implements UserType {

    /**
     * One BIGINT column per mapped property.
     */
    private static final int[] SQL_TYPES = {Types.BIGINT};

    @Override
    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    @Override
    public Class<?> returnedClass() {
        // Hibernate uses this class to check that the mapped property holds a DateTime.
        return DateTime.class;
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
        // getLong returns 0 for SQL NULL, so wasNull is what tells a missing value from the
        // instant 0; a stored 0 is read back as a DateTime at millis 0, not as null.
        long millis = rs.getLong(names[0]);
        return rs.wasNull() ? null : new DateTime(millis);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, Types.BIGINT);
        } else {
            // Only the instant is written; for example, a time in UTC+2 comes back as the same
            // instant in the default zone.
            st.setLong(index, ((DateTime) value).getMillis());
        }
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        /* DateTime is immutable */
        return value;
    }

    @Override
    public boolean isMutable() {
        // Immutable values let Hibernate keep the value itself as its snapshot and find changes by
        // equals.
        return false;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // DateTime is Serializable, so the value itself goes into the second-level cache.
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        // Merging hands over the detached value as it is, since it cannot be changed afterwards.
        return original;
    }
}
