/*
 * Immutable input for cloneLunWithSnapshot. The generated constructor takes name, svmId and
 * sourceName in field order; all three are Strings, so a swapped argument still compiles.
 */
package com.company.product.lib.netapp.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Clones a LUN: the new LUN's path name, the SVM it is made in, and the path name of the source
 * (a LUN in a snapshot, "/vol/vol1/.snapshot/snap1/lun0").
 */
@Getter
@AllArgsConstructor
@ToString
public class NetAppCloneLunCommand {

    private final String name;

    private final String svmId;

    private final String sourceName;
}
