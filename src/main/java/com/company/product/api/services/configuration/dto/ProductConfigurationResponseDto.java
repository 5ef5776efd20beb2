/*
 * Configuration summary: primitive flags for configured services, backups, jobs and tape devices,
 * which default to false, plus collections of transporter, discovery and repository info that stay
 * null unless set.
 */
package com.company.product.api.services.configuration.dto;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What this installation has configured so far: services, transporters, inventory, repositories.
 */
@Data
@Accessors(chain = true)
public class ProductConfigurationResponseDto {

    private boolean inventoryServiceConfigured;
    private boolean backupServiceConfigured;
    private boolean transporterServiceConfigured;
    private Collection<TransporterInfoDto> transporterInfos;
    private boolean hasBackups;
    private boolean hasJobs;
    private Collection<DiscoveryItemInfoDto> discoveryItemInfos;
    private Collection<RepositoryInfoDto> repositoryInfos;
    private boolean hasTapeDevices;
}
