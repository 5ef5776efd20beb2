/*
 * Pairs a drive UUID with a path on that drive, both Strings that are null until set.
 */
package com.company.product.api.services.recovery.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A path on a drive of the source machine, without the drive letter.
 */
@Data
@Accessors(chain = true)
public class FileSystemInfoRequest {

    private String driveUuid;

    private String pathExcludeDriveLetter;
}
