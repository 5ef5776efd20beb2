/*
 * Space figures are primitive doubles defaulting to 0.0; only noOfBackups is boxed and may be
 * null.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FederatedRepositoryInfo {

    private String repositoryType;

    private double repositoryFreeSpace;

    private double repositorySpace;

    private double repositoryUsedSpace;

    private Integer noOfBackups;

    private int noOfRecoveryPoints;

    private int noOfMembers;
}
