/*
 * Plain data with chained accessors. Capacity is in kilobytes, so a 1 GiB disk has 1048576, and
 * every field is boxed and may be null.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A disk of the machine a savepoint was taken from.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class PboDisk {

    private String identifier;
    private String name;
    private Long capacityKb;
    private Boolean isRoot;
}
