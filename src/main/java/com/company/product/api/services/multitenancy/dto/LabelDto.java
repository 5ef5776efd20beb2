/*
 * Holds a label's id, name and Integer position, all of them nullable; the setters return this for
 * chaining.
 */
package com.company.product.api.services.multitenancy.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tenant label.
 */
@Data
@Accessors(chain = true)
public class LabelDto {

    private Long id;

    private String name;

    private Integer position;
}
