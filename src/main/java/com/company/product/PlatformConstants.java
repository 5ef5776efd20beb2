/*
 * Holds fixed values that the rest of the platform reads: reserved ids for the built-in system
 * user, anonymous work and the master tenant, the default web port, the database liveness window
 * and types, and the web server's certificate paths. The class has only static final fields and
 * cannot be instantiated. On the certificate arrays, final fixes only the array, so each single
 * element can still be replaced.
 */
package com.company.product;

import com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong;

/**
 * Constants of the platform: ids of the built-in users and tenant, the web port, the files of the
 * web server's certificate and the database settings.
 */
public final class PlatformConstants {

    /**
     * The id of the built-in system user, which no database row has.
     */
    public static final Long DEFAULT_SYSTEM_USER_ID = 0L;

    /**
     * The id under which work done by no signed-in user is recorded.
     */
    public static final Long DEFAULT_ANONYMOUS_USER_ID = -1L;

    /**
     * The master tenant's id equals DEFAULT_SYSTEM_USER_ID, so a bare 0 does not tell whether a
     * user or a tenant is meant.
     */
    public static final Long MASTER_TENANT_ID = 0L;

    /**
     * The HTTPS port of the web interface when the settings name none.
     */
    public static final Integer DEFAULT_PORT = 4443;

    /**
     * A database counts as used by another running product when that product marked it alive
     * within this many seconds.
     */
    public static final int DB_ALIVE_IN_SECONDS = 120;

    /**
     * The Hibernate type of the times that the database keeps as milliseconds.
     */
    public static final Class<PersistentDateTimeAsMillisLong> HIBERNATE_DATETIME_TYPE_CLASS = PersistentDateTimeAsMillisLong.class;

    /**
     * The salt of the password-based encryption of the database's secret columns.
     */
    public static final byte[] DATABASE_ENCRYPTION_SALT = new byte[]{
            (byte) 0xB1, (byte) 0x19, (byte) 0xD4, (byte) 0xC0, (byte) 0x96, (byte) 0xAD, (byte) 0xA3, (byte) 0x99,
            (byte) 0xBA, (byte) 0xF3, (byte) 0x84, (byte) 0xD9, (byte) 0xDA, (byte) 0x9F, (byte) 0xBF, (byte) 0x66};

    /*
     * The web server's certificate files, relative to the product's folder. Each is kept in a
     * one-item array so that the path can be set once at startup.
     */
    public static final String[] CERT_KEYSTORE = {"tomcat/cert/.keystore"};
    /**
     * final pins only the array reference; index 0 can still be replaced by any code, and nothing
     * in this class limits that to one write.
     */
    public static final String[] CERT_SERVER = {"tomcat/cert/server.crt"};
    public static final String[] CERT_SERVER_PRIVATE = {"tomcat/cert/server.key"};
    public static final String[] CERT_SERVER_CA = {"tomcat/cert/ca.crt"};

    /**
     * CERT_SERVER_CA relative to the web server's home folder.
     */
    public static final String[] CERT_SERVER_CA_RELATIVE = {"cert/ca.crt"};

    private PlatformConstants() {
    }
}
