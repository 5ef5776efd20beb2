/*
 * Holds the vid of the repository acted on. The same details serve both the ATTACH_REPOSITORY and
 * DETACH_REPOSITORY types.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The repository that a step attaches or detaches.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryAttachDetachRepoActionDetailsDto {

    private String repositoryVid;
}
