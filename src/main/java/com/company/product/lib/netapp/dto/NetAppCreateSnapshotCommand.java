/*
 * Mutable input for createSnapshot, which reads only the name from it.
 */
package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The body of a snapshot creation: the new snapshot's name.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class NetAppCreateSnapshotCommand {

    private String name;
}
