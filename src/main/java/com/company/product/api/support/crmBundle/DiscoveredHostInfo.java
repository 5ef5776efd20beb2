/*
 * One host in InventoryInfo's per-HV_TYPE lists; the ForRtr counts default to 0, the boxed counts
 * to null.
 */
package com.company.product.api.support.crmBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveredHostInfo {

    private String hwVersion;

    private Integer socketCount;

    private Integer vmCount;

    private int socketCountForRtr;

    private int vmCountForRtr;

    private Integer vmTemplateCount;
}
