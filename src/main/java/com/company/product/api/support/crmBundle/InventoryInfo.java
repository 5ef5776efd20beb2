/*
 * Groups discovered hosts by HV_TYPE, one list per type, next to a flat list of backup
 * repositories.
 */
package com.company.product.api.support.crmBundle;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class InventoryInfo {

    private Map<CrmBundleConstants.HV_TYPE, List<DiscoveredHostInfo>> hostInfoMap;

    private List<DiscoveredBackupRepositoryInfo> backupRepositoryInfoList;
}
