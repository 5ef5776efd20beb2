/*
 * Lombok data class with chained setters; the two proposals are independent strings, either
 * possibly null.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The user names proposed for a new administrator and a new guest.
 */
@Data
@Accessors(chain = true)
public class AuthProposeLoginResponseDto {

    private String admin;
    private String guest;
}
