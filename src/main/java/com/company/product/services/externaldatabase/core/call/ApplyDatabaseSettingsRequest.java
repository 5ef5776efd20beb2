package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.RenderingUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Input for applying database settings; the action chooses switching, migrating or updating
 * credentials. Setters return this, so calls can be chained.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ApplyDatabaseSettingsRequest {

    private ACTION action;

    /** true - create new database, false - use existing */
    private boolean createDatabase;
    /** database type */
    private CommonConstants.DATABASE_TYPE type;
    /** database connection info - host */
    private String host;
    /** database connection info - port, optional */
    private Integer port;
    /** database connection info - database name */
    private String databaseName;
    /** database connection info - username */
    private String username;
    /** database connection info - password */
    private String password;

    /** listener for update progress */
    private ProgressListener progressListener;

    @Override
    public String toString() {
        return "ApplyDatabaseSettingsRequest{\n" +
                "action=" + action +
                ", createDatabase=" + createDatabase +
                ", type=" + type +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", databaseName='" + databaseName + '\'' +
                ", username='" + username + '\'' +
                ", password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
                ", progressListener=" + progressListener +
                '}';
    }

    public enum ACTION {
        /** switch database without migrating */
        SWITCH,
        /** migrate data to a new database and make it an active one */
        MIGRATE,
        /** update database connection credentials */
        UPDATE
    }
}
