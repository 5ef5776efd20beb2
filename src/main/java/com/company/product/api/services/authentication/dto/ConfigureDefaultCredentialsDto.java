/*
 * Lombok data class; its generated toString prints every field, password included.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The credentials that replace the default ones.
 */
@Data
@Accessors(chain = true)
public class ConfigureDefaultCredentialsDto {

    private String username;
    private String password;
}
