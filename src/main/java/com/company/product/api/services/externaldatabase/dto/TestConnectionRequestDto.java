/*
 * Gives the parameters for a connection test. It has the same six fields as the target check and
 * settings beans but is a distinct type, so a change to one does not reach the others.
 */
package com.company.product.api.services.externaldatabase.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A database to test a connection to.
 */
@Data
@Accessors(chain = true)
public class TestConnectionRequestDto {

    private ApiConstants.DATABASE_TYPE type;
    private String host;
    private Integer port;
    private String databaseName;
    private String username;
    private String password;
}
