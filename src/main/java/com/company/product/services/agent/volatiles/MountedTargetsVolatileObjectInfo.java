/*
 * Records a mount's state as a volatile object: the transporter hosts at either end, the
 * repository, the backup and savepoint UUIDs, and the names of the targets prepared and mounted.
 * Lombok generates getters and chained setters. The setters store the lists as given, with no copy
 * and no empty default.
 */
package com.company.product.services.agent.volatiles;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a virtual mount left on the transporters (portals, prepared and mounted targets) and where
 * it came from, kept so that a mount left open can be closed later.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MountedTargetsVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private List<String> targetsMounted;
    private List<String> targetsPrepared;
    private String portal;
    private List<String> portals;
    private TransporterHostInfo source;
    private TransporterHostInfo destination;
    private PluginBackupRepository repository;
    private String backupUuid;
    private String savepointUuid;
}
