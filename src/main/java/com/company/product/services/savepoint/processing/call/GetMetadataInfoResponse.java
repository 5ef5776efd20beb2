/*
 * Immutable result of a metadata lookup with job name, job UUID, template flag and a
 * federated-repository UUID, with getters and constructor generated by Lombok.
 */
package com.company.product.services.savepoint.processing.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetMetadataInfoResponse {
    /**
     * Shared placeholder: blank name and UUID, not a template, no repository UUID.
     */
    public final static GetMetadataInfoResponse EMPTY = new GetMetadataInfoResponse("", "", false, null);

    private final String jobName;
    private final String jobUuid;
    private final boolean isTemplate;
    private final String migratedByFederatedRepositoryUuid;
}
