/*
 * Gives the connection details of a target database: type, host, port, database name and
 * credentials. port is a boxed Integer and may be left null.
 */
package com.company.product.api.services.externaldatabase.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A database to check before the product's data moves to it.
 */
@Data
@Accessors(chain = true)
public class CheckTargetDatabaseRequestDto {

    private ApiConstants.DATABASE_TYPE type;
    private String host;
    private Integer port;
    private String databaseName;
    private String username;
    private String password;
}
