/*
 * Wraps an array of FileSystemInfoRequest entries passed to convertOsPathToPartitionPath; the
 * array is null until set.
 */
package com.company.product.api.services.recovery.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Paths on the drives of the source machine, to be turned into partition paths.
 */
@Data
@Accessors(chain = true)
public class FileSystemRequest {

    private FileSystemInfoRequest[] fileSystemInfoRequests;
}
