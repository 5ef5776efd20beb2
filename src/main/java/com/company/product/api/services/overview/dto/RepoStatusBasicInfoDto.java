/*
 * Three int counts returned by getRepositoryStatus; each stays 0 until its setter is called.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Repositories by their state: with issues, detached and good.
 */
@Data
@Accessors(chain = true)
public class RepoStatusBasicInfoDto {

    private int issueCount;

    private int detachedCount;

    private int goodCount;
}
