/*
 * Immutable row of a source object's vids, which collectUsedTransporters reads to resolve source
 * items, target logical units, storages and savepoints.
 */
package com.company.product.services.job.summary.facade.dao.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class SourceObjectFields {
    private final String vid;
    private final String sourceVid;
    private final String targetVid;
    private final String targetLuVid;
    private final String targetStorageCurrentVid;

    private final String savepointVid;
}
