/*
 * Records what discovery found on each platform: for most platforms a boolean flag, a primitive
 * count and a list of per-item records, all separate fields filled through chained setters.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveredInventoryData {

    /**
     * Tape counts are boxed and stay null when unset, unlike the primitive counts below, which
     * default to 0.
     */
    private Integer noOfAddedTapeDevices;

    private Integer noOfAddedTapeCartridges;

    private boolean ibmLpar;

    /**
     * Each noOfDiscovered count is set apart from its list, and this class does not keep the two
     * equal, so whoever changes one must update the other.
     */
    private int noOfDiscoveredIbmLpars;

    private List<DiscoveredIbmLpar> discoveredIbmLparList;

    private boolean amazon;

    private int noOfDiscoveredAWSAccounts;

    private int noOfDiscoveredEC2Instances;

    private int noOfDiscoveredWasabiAccounts;

    private int noOfDiscoveredMS365Accounts;

    private int noOfDiscoveredUserMailboxes;

    private int noOfDiscoveredOtherMailboxes;

    private int noOfDiscoveredGroupMailboxes;

    private int noOfDiscoveredOneDrives;

    private int noOfDiscoveredPersonalSites;

    private int noOfDiscoveredNonPersonalSites;

    private int noOfDiscoveredGroupSites;

    private int noOfDiscoveredTeams;

    private Integer noOfDiscoveredFileShares;

    private int noOfDiscoveredVmwareCloudServers;

    private int noOfDiscoveredVApps;

    private int noOfDiscoveredVCloudVms;

    /**
     * isPhysicalMachine is the only Boolean flag here; the rest are primitive boolean and default
     * to false.
     */
    private Boolean isPhysicalMachine;

    private int noOfDiscoveredPhysicalServer;

    private List<DiscoveredPhysicalServer> discoveredPhysicalServerList;

    private int noOfDiscoveredPhysicalWorkstation;

    private List<DiscoveredPhysicalWorkstation> discoveredPhysicalWorkstationList;

    private boolean vmVsphere;

    private boolean vCenterServer;

    private int noOfDiscoveredVmwareVcenters;

    private List<DiscoveredVmwareCenterServer> discoveredVmwareCenterServerList;

    private boolean standaloneVmwareESXi;

    private int noOfStandaloneVmware;

    private List<DiscoveredVmwareStandaloneHost> discoveredVmwareStandaloneHostList;

    private boolean nutanix;

    private int noOfDiscoveredNutanixClusters;

    private List<DiscoveredNutanixCluster> discoveredNutanixClusterList;

    private boolean proxmox;

    private int noOfDiscoveredProxmoxClusters;

    private int noOfDiscoveredProxmoxHosts;

    private List<DiscoveredProxmoxCluster> discoveredProxmoxClusterList;

    private List<DiscoveredProxmoxHost> discoveredProxmoxHostList;

    /**
     * The HyperV group has the same layout as Proxmox: one flag, cluster and host counts, and a
     * list for each.
     */
    private boolean hyperV;

    private int noOfDiscoveredHyperVClusters;

    private int noOfDiscoveredHyperVHosts;

    private List<DiscoveredHypervCluster> discoveredHypervClusterList;

    private List<DiscoveredHypervHost> discoveredHypervHostList;

    /**
     * Boxed, like the tape and file share counts, so it is null when never set.
     */
    private Integer noOfDiscoveredOracleDatabases;
}
