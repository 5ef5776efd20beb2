/*
 * Has the same six fields as the connection test request, and ExternalDatabaseManagement uses it
 * both to apply new settings and to return the current ones.
 */
package com.company.product.api.services.externaldatabase.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The database the product keeps its data in; a stored password goes out as a placeholder.
 */
@Data
@Accessors(chain = true)
public class DatabaseSettingsDto {

    private ApiConstants.DATABASE_TYPE type;
    private String host;
    private Integer port;
    private String databaseName;
    private String username;
    private String password;
}
