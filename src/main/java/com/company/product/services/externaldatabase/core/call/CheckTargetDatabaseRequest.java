package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.RenderingUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Connection details of a target database to check. Setters return this, so calls can be chained.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckTargetDatabaseRequest {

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

    @Override
    public String toString() {
        return "CheckExistingDatabaseRequest{" +
                "type=" + type +
                ", host='" + host + '\'' +
                ", port='" + port + '\'' +
                ", databaseName='" + databaseName + '\'' +
                ", username='" + username + '\'' +
                ", password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
                '}';
    }
}
