/*
 * Adds a job's status, lock state and reasons, target storage type and several capability flags to
 * the common node fields; @AllArgsConstructor takes only these, in declaration order.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a job with its state, locks and target.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class JobNodeDto extends InventoryNodeImpl {

    private String status;
    private boolean hasJobObjects;
    private boolean locked;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private boolean replicationFromBackup;
    private boolean running;
    /**
     * A Boolean wrapper that may be null, unlike the primitive flags, which default to false.
     */
    private Boolean licensed;
    private boolean hasAzurePageBlobRepository;
    private boolean hasSaaSRepository;
    private boolean encrypted;
}
