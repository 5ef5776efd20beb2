/*
 * Wraps a single map set by the constructor and stored without copying. The reference is fixed,
 * but anyone holding the map, including getter callers, can change its contents.
 */
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * The networks of a backed-up vApp, by name, with the network each is taken from.
 */
@Getter
@ToString
public class VappBackupNetworkInfo {

    private Map<String, String> networkInfoMap;

    public VappBackupNetworkInfo(Map<String, String> networkInfoMap) {
        this.networkInfoMap = networkInfoMap;
    }
}
