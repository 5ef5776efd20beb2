/*
 * One server's version and API version strings with its app and VM counts, set through chained
 * setters.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VcloudServer {

    private String vCloudServerVersion;

    private String apiVersion;

    private int noOfVAppsVCloudServer;

    private int noOfVMsVCloudServer;
}
