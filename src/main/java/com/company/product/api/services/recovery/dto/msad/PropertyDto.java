/*
 * A name and value pair, which the all-arguments constructor takes in that order.
 */
package com.company.product.api.services.recovery.dto.msad;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A property of an Active Directory object.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyDto {

    private String name;

    private String value;
}
