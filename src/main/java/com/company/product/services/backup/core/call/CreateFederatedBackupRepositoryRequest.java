/*
 * Request data for a federated repository, with Lombok accessors and chaining setters; equals and
 * hashCode leave out the inherited fields.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Creates or changes a federated repository from member repositories. A null id creates one.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class CreateFederatedBackupRepositoryRequest extends AsyncSupportedRequest {
    private Long id;
    private String name;
    private String description;
    /**
     * Ids of the member repositories; the list has the same shape as federatedRepositoryMembers in
     * OpenBackupRepositoryRequest.
     */
    private List<Long> federatedRepositoryMembers;
    private MaintenanceInfo maintenanceInfo;
}
