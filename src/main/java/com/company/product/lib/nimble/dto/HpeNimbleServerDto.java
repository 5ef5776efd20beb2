package com.company.product.lib.nimble.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The management address of the array group; a null port means the REST API's default, 5392.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class HpeNimbleServerDto {

    private final String host;

    private final Integer port;
}
