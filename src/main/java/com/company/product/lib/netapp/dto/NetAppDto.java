/*
 * Base type of the LUN, volume and node DTOs. It is also the type for nested references such as
 * svm, role and owner, and unknown fields are ignored when mapping.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An ONTAP object as the API names it: its uuid and name (a snapshot, an SVM, a role).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppDto {

    private String uuid;

    private String name;
}
