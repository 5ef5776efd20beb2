/*
 * CPU count and memory size of the local host, nested in LocalHostInfo.
 */
package com.company.product.api.support.crmBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HardwareInfo {

    private int cpuCount;

    private long physicalMemorySize;
}
