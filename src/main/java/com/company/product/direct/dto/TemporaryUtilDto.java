/*
 * A Lombok bean with chained setters that records how a call's arguments arrived; nothing here
 * keeps the two flags and the count consistent with each other.
 */
package com.company.product.direct.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * How the arguments of a call were given: as a JSON array (one element per parameter), as a JSON
 * object (the only argument), or as a text of comma separated values.
 */
@Data
@Accessors(chain = true)
public class TemporaryUtilDto {

    private boolean jsonArrayInput;
    private boolean jsonObjectInput;
    private String arrayStr;
    private int parameterCount;
}
