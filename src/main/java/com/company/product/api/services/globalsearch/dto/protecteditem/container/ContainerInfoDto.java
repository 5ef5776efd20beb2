/*
 * children is a primitive long count that reads zero when unset; parent is plain text.
 */
package com.company.product.api.services.globalsearch.dto.protecteditem.container;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A found container of the inventory: the name of its parent and how many items it holds.
 */
@Data
@Accessors(chain = true)
public class ContainerInfoDto {

    private String parent;
    private long children;
}
