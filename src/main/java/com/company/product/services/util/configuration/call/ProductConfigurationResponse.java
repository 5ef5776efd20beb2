/*
 * Holds a snapshot of the product's configuration state, all fixed by the constructor. It has
 * three service-configured flags and three presence flags for backups, jobs and tape devices. It
 * also holds collections describing transporters, discovery items and repositories. The two
 * aggregate methods combine the service flags. ConfigurationInfoFacade copies the individual
 * fields, not the aggregates, into ProductConfigurationResponseDto.
 */
package com.company.product.services.util.configuration.call;

import java.util.Collection;

public class ProductConfigurationResponse {

    private boolean inventoryServiceConfigured;
    private boolean backupServiceConfigured;
    private boolean transporterServiceConfigured;
    private boolean hasBackups;
    private boolean hasJobs;
    private boolean hasTapeDevices;
    private Collection<TransporterInfoResponse> transporterInfos;
    private Collection<DiscoveryItemInfoResponse> discoveryItemInfos;
    private Collection<RepositoryInfoResponse> repositoryInfos;

    /**
     * The three collections are stored as given, with no copy and no null check. The facade
     * iterates each one, so a null collection ends as a NullPointerException wrapped in
     * ConfigurationInfoManagementException.
     */
    public ProductConfigurationResponse(boolean inventoryServiceConfigured,
                                 boolean backupServiceConfigured,
                                 boolean transporterServiceConfigured,
                                 boolean hasBackups,
                                 boolean hasJobs,
                                 boolean hasTapeDevices,
                                 Collection<TransporterInfoResponse> transporterInfos,
                                 Collection<DiscoveryItemInfoResponse> discoveryItemInfos,
                                 Collection<RepositoryInfoResponse> repositoryInfos) {
        this.inventoryServiceConfigured = inventoryServiceConfigured;
        this.backupServiceConfigured = backupServiceConfigured;
        this.transporterServiceConfigured = transporterServiceConfigured;
        this.hasBackups = hasBackups;
        this.hasJobs = hasJobs;
        this.hasTapeDevices = hasTapeDevices;
        this.transporterInfos = transporterInfos;
        this.discoveryItemInfos = discoveryItemInfos;
        this.repositoryInfos = repositoryInfos;
    }

    /**
     * True only when inventory, backup and transporter are all configured; for example, inventory
     * and transporter true with backup false gives false.
     */
    public boolean areAllConfigured() {
        return  inventoryServiceConfigured && backupServiceConfigured && transporterServiceConfigured;
    }

    /**
     * Leaves backup out: with inventory and transporter configured and backup not, this returns
     * true while areAllConfigured returns false.
     */
    public boolean areMandatoryConfigured() {
        return inventoryServiceConfigured && transporterServiceConfigured;
    }

    public boolean isInventoryServiceConfigured() {
        return inventoryServiceConfigured;
    }

    public boolean isBackupServiceConfigured() {
        return backupServiceConfigured;
    }

    public boolean isTransporterServiceConfigured() {
        return transporterServiceConfigured;
    }

    public Collection<TransporterInfoResponse> getTransporterInfos() {
        return transporterInfos;
    }

    public boolean isHasBackups() { return hasBackups; }

    public boolean isHasJobs() {
        return hasJobs;
    }

    public Collection<DiscoveryItemInfoResponse> getDiscoveryItemInfos() {
        return discoveryItemInfos;
    }

    public Collection<RepositoryInfoResponse> getRepositoryInfos() {
        return repositoryInfos;
    }

    public boolean isHasTapeDevices() { return hasTapeDevices; }
}
