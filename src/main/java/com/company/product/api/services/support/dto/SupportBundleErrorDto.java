/*
 * Holds one error as a type and a text; GENERIC is the only type defined.
 */
package com.company.product.api.services.support.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An error met while a support bundle was made or sent.
 */
@Data
@Accessors(chain = true)
public class SupportBundleErrorDto {

    public enum TYPE {
        GENERIC
    }

    private TYPE type;

    private String text;
}
