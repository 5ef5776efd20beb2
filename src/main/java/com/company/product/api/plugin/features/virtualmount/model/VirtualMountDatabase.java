/*
 * A mutable bean with an identifier and a display name, both set through chained Lombok setters
 * and printed by toString.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An application database found on the disks mounted from a savepoint.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualMountDatabase implements NamedRestorableItem {

    private String identifier;
    private String name;
}
