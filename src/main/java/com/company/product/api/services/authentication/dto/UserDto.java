/*
 * Lombok data class with chained setters; the generated equals compares all four fields.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The logged user.
 */
@Data
@Accessors(chain = true)
public class UserDto {

    private Long id;
    private String username;
    private String fullName;
    private String email;
}
