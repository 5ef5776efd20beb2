/*
 * Maps a String property to a VARBINARY column that holds its encrypted bytes. Every write
 * encrypts and every read decrypts through DatabaseEncryptionUtils. Hibernate compares and caches
 * the plain text, so dirty checks compare decrypted values. Encryption failures, including a
 * missing key, surface as HibernateException.
 */
package com.company.product.utils.hibernate.encryption;

import com.company.product.utils.encryption.EncryptionException;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type that keeps a secret text encrypted with the database encryption key in a binary
 * column (see {@link DatabaseEncryptionUtils}).
 */
public class EncryptedString implements UserType {

    /**
     * Ciphertext is binary, so the column is VARBINARY rather than text.
     */
    private static final int[] SQL_TYPES = {Types.VARBINARY};

    @Override
    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    @Override
    public Class<?> returnedClass() {
        // The property in the entity holds the decrypted text.
        return String.class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        // Compares plain texts, so an unchanged value is not written again even if encrypting it
        // would give different bytes.
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return Objects.hashCode(x);
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws HibernateException, SQLException {
        // getBytes returns null for SQL NULL, which is kept as a null property without calling the
        // decryptor.
        byte[] bytes = rs.getBytes(names[0]);
        if (bytes == null) {
            return null;
        }
        try {
            // Needs the key that was set when the row was written; if it is missing or different,
            // the load fails.
            return DatabaseEncryptionUtils.decryptToString(bytes);
        } catch (EncryptionException e) {
            // The message names the column but leaves out the value, so no secret ends up in logs.
            throw new HibernateException("Cannot decrypt column " + names[0], e);
        }
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws HibernateException, SQLException {
        if (value == null) {
            // NULL is written as is, without needing the key.
            st.setNull(index, Types.VARBINARY);
            return;
        }
        try {
            st.setBytes(index, DatabaseEncryptionUtils.encryptToBytes((String) value));
        } catch (EncryptionException e) {
            // A missing key fails the flush with a HibernateException, so the statement is never
            // run.
            throw new HibernateException("Cannot encrypt a value", e);
        }
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        // Strings are immutable, so the value itself serves as Hibernate's snapshot.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // String is Serializable, so the plain text goes into the second-level cache unchanged.
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }
}
