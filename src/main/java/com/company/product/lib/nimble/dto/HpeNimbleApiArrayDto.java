package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An array of the group (/v1/arrays) with its model and NimbleOS version.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class HpeNimbleApiArrayDto {

    private String id;

    private String name;

    private String model;

    private String serial;

    private String version;
}
