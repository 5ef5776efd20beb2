/*
 * Maps the JSON result of a script; Lombok supplies the accessors, and unknown JSON fields are
 * ignored.
 */
package com.company.product.services.rts.rts.core.recovery;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The result a recovery script writes as JSON: whether it succeeded, its code, message and
 * warnings, and the items it returns.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptResponseData<T> {

    private boolean success;

    /**
     * The script's result code: 0 on success.
     */
    private int code;

    private String message;

    /**
     * Starts empty, so a result without a warnings field gives an empty array, not null.
     */
    private String[] warnings = new String[0];

    private List<T> data;
}
