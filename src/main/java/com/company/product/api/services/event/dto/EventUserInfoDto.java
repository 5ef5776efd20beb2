/*
 * Names the triggering user by id and name; both fields may be null.
 */
package com.company.product.api.services.event.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The user who triggered an event.
 */
@Data
@Accessors(chain = true)
public class EventUserInfoDto {

    private Long id;
    private String name;
}
