/*
 * Immutable key and value pair read from an ExtraConfig element's attributes; it has no setters.
 */
package com.company.product.libs.vcloud.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One advanced setting of a VM, e.g. key "ctkEnabled" with value "true".
 */
@Getter
@ToString
@AllArgsConstructor
public class VmExtraConfig {

    private final String key;

    private final String value;
}
