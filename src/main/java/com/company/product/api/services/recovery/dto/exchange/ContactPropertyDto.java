/*
 * A kind and value pair; the all-arguments constructor takes type first, then value.
 */
package com.company.product.api.services.recovery.dto.exchange;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A phone, web site or address of a contact, with its kind.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContactPropertyDto {

    private String type;

    private String value;
}
