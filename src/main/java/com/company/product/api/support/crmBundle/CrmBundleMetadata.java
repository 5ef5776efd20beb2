/*
 * Top-level record of a CRM bundle: it nests local host, user and deployment data and tags the
 * bundle with an order type and a transfer type, all set through chained setters.
 */
package com.company.product.api.support.crmBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CrmBundleMetadata {

    private String uuid;

    private LocalHostInfo localHostInfo;

    private UserInfo userInfo;

    private ProductDeploymentInfo productDeploymentInfo;

    private String description;

    private int version;

    private CrmBundleConstants.ORDER_TYPE orderType;

    private CrmBundleConstants.TRANSFER_TYPE transferType;
}
