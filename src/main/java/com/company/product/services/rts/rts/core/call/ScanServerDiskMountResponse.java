/*
 * Groups a DiskMountResponse with an ExecuteScriptResponse so both results travel together in one
 * object.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.util.ExecuteScriptResponse;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ScanServerDiskMountResponse {
    private DiskMountResponse diskMountResponse;
    private ExecuteScriptResponse executeScriptResponse;
}
