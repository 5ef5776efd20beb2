/*
 * Holds a backup object's storage, its uuids and two savepoints, each as a vid with its
 * SavepointExtendedNodeInfo: the latest one, and the latest one that has a root disk.
 */
package com.company.product.api.services.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The details of a backup object: its storage and its latest savepoints.
 */
@Data
@Accessors(chain = true)
public class BackupObjectExtendedNodeInfo {

    private String storageVid;
    private String uuid;
    private String hwUuid;
    private String latestSavepointVid;
    private SavepointExtendedNodeInfo latestSavepointInfo;
    private String latestSavepointHasRootDiskVid;
    private SavepointExtendedNodeInfo latestSavepointHasRootDiskInfo;
}
