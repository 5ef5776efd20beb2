package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

/**
 * Copies the details of one kind of site recovery action between the DTO and the entity. The
 * hypervisor integrations pick the operation by the action's type.
 */
public interface ManageSiteRecoveryActionDetailsOperation {

    /**
     * Builds the action's details from the DTO and sets them on the action.
     */
    void create(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto);

    /**
     * Merges the DTO into the action's details.
     */
    void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto);

    /**
     * Sets the action's details on the DTO.
     */
    void createDto(SiteRecoveryAction siteRecoveryActionEntity, SiteRecoveryActionDto siteRecoveryActionDto);

    /**
     * Called before the action is removed; the details go with the action. An action that leaves
     * items behind (keepPhysicalItems false) removes them here; by default there are none.
     */
    default void remove(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
    }
}
