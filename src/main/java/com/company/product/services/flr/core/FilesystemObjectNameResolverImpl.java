/*
 * Passes every map unchanged to the agent-session resolver of the same simple name and adds no
 * behaviour, so file-level recovery sessions resolve names with that same code.
 */
package com.company.product.services.flr.core;

import java.util.Map;

/**
 * The name resolver of file-level recovery sessions on machine backups: the same translation of
 * disk and partition ids to names, and of mount, volume and device paths to partitions, as the
 * agent sessions use.
 */
public class FilesystemObjectNameResolverImpl extends com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl {

    /**
     * The seven maps reach the parent constructor in the same order. Since all of them are
     * string-to-string maps, swapping two still compiles but mixes up the lookups.
     */
    public FilesystemObjectNameResolverImpl(Map<String, String> partitionNames,
                                            Map<String, String> diskNames,
                                            Map<String, String> diskPartNameToPartUuid,
                                            Map<String, String> mountPathToDiskPartName,
                                            Map<String, String> volumePathToDiskPartName,
                                            Map<String, String> volumePathToPatchedVolumePath,
                                            Map<String, String> devicePathToDiskPartName) {
        super(partitionNames, diskNames, diskPartNameToPartUuid, mountPathToDiskPartName, volumePathToDiskPartName,
                volumePathToPatchedVolumePath, devicePathToDiskPartName);
    }
}
