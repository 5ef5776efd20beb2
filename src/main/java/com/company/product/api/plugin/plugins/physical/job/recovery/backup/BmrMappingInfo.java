/*
 * Wraps one disk map that is set through the constructor, with a Lombok getter and toString but no
 * setter.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Which disk of the target machine each disk of the backup is written to in a bare-metal recovery.
 */
@Getter
@ToString
public class BmrMappingInfo {

    private Map<String, String> diskMapping;

    public BmrMappingInfo(Map<String, String> diskMapping) {
        // The map is kept as passed, not copied; a disk missing from it gives null from get.
        this.diskMapping = diskMapping;
    }
}
