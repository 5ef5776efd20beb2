/*
 * Holds one tenant's JDBC settings and derives from them what the management service needs: the
 * URL with the embedded path filled in, the H2 file names, and the host, port and database name
 * parsed out of a server URL. All fields are final and set once in the constructor. The derived
 * values are worked out again on each call from url and databasePath.
 */
package com.company.product.updater.database;

import com.company.product.services.core.annotations.N;

import java.io.File;

/**
 * How to reach the database of a tenant. An embedded (H2) database has a path: its URL holds the
 * placeholder {@value #PATH_PLACEHOLDER} for it. Another database (PostgreSQL) has none.
 */
public class DatabaseConfiguration {

    public static final String PATH_PLACEHOLDER = "_PATH_";
    /**
     * The file of an H2 database in the page store format.
     */
    public static final String H2_FILE_SUFFIX = ".h2.db";
    /**
     * The file of an H2 database in the MVStore format.
     */
    public static final String H2_ALTERNATIVE_FILE_SUFFIX = ".mv.db";

    private final String tid;
    private final boolean master;
    private final String url;
    private final String databasePath;
    private final String driverClass;
    private final String dialect;
    private final String user;
    private final String password;

    public DatabaseConfiguration(String tid, boolean master, String url, @N String databasePath, String driverClass,
                                 String dialect, String user, String password) {
        this.tid = tid;
        this.master = master;
        this.databasePath = databasePath;
        // The placeholder is replaced only when there is both a non-empty path and a URL; for
        // example, path data/product and URL jdbc:h2:_PATH_ give jdbc:h2: followed by the absolute
        // path of data/product. Otherwise the URL is kept as given.
        this.url = databasePath == null || databasePath.isEmpty() || url == null
                ? url : url.replace(PATH_PLACEHOLDER, new File(databasePath).getAbsolutePath());
        this.driverClass = driverClass;
        this.dialect = dialect;
        this.user = user;
        this.password = password;
    }

    /**
     * An embedded database is one that has a path.
     */
    public static boolean isEmbedded(String tid, boolean master, @N String databasePath) {
        // The tid and master flag play no part: only a path with non-blank text makes a database
        // embedded, and a path of spaces counts as none.
        return databasePath != null && !databasePath.trim().isEmpty();
    }

    public boolean isEmbedded() {
        return isEmbedded(tid, master, databasePath);
    }

    public boolean isPostgresqlDatabase() {
        return url != null && url.startsWith("jdbc:postgresql:");
    }

    public String getTid() {
        return tid;
    }

    public boolean isMaster() {
        return master;
    }

    /**
     * The JDBC URL, with the path of an embedded database filled in.
     */
    public String getUrl() {
        return url;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public String getDialect() {
        return dialect;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The file of an embedded database, null for another.
     */
    public File getH2DatabaseFile() {
        // The file name is the path with the suffix appended and made absolute, so data/product
        // gives data/product.h2.db.
        return isEmbedded() ? new File(databasePath + H2_FILE_SUFFIX).getAbsoluteFile() : null;
    }

    /**
     * The file of an embedded database in the other (MVStore) format, null for another database.
     */
    public File getH2AlternativeDatabaseFile() {
        return isEmbedded() ? new File(databasePath + H2_ALTERNATIVE_FILE_SUFFIX).getAbsoluteFile() : null;
    }

    /**
     * Whether the embedded database's file, in either format, is there (another database is taken to be).
     */
    public boolean isDatabaseExists() {
        // Short-circuits: a server database returns true at once, so the file getters, which
        // return null for it, are never reached.
        return !isEmbedded() || getH2DatabaseFile().exists() || getH2AlternativeDatabaseFile().exists();
    }

    /**
     * The name of the database in a server URL, e.g. "product" of
     * jdbc:postgresql://host:5432/product?ssl=true.
     */
    public String getDatabaseName() {
        String rest = serverPart();
        if (rest == null) {
            return isEmbedded() ? new File(databasePath).getName() : null;
        }
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return null;
        }
        String name = rest.substring(slash + 1);
        int query = name.indexOf('?');
        return query < 0 ? name : name.substring(0, query);
    }

    public String getServerName() {
        String hostPort = hostPort();
        if (hostPort == null) {
            return null;
        }
        // The port is taken after the final colon, so host:5432 gives host, and a bare host is
        // returned whole.
        int colon = hostPort.lastIndexOf(':');
        return colon < 0 ? hostPort : hostPort.substring(0, colon);
    }

    public Integer getPort() {
        String hostPort = hostPort();
        if (hostPort == null) {
            return null;
        }
        int colon = hostPort.lastIndexOf(':');
        try {
            // A missing or non-numeric port yields null rather than an exception: host: and
            // host:abc both give null.
            return colon < 0 ? null : Integer.valueOf(hostPort.substring(colon + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String serverPart() {
        if (url == null) {
            return null;
        }
        // Everything after the first // is the server part; the database name and the host parsers
        // both start from it.
        int start = url.indexOf("//");
        return start < 0 ? null : url.substring(start + 2);
    }

    private String hostPort() {
        String rest = serverPart();
        if (rest == null) {
            return null;
        }
        int slash = rest.indexOf('/');
        // Host and port run up to the first slash, or to the end when there is none. A query
        // without a slash, as in host:5432?ssl=true, stays in the port text, and getPort then
        // returns null.
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    @Override
    public String toString() {
        // The user and password are not part of the text.
        return "DatabaseConfiguration{tid='" + tid + "', url='" + url + "', dialect='" + dialect + "'}";
    }
}
