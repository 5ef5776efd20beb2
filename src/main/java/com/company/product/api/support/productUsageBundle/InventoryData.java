/*
 * Pairs a count with a list for each workload kind; counts and lists are separate fields, and this
 * class does not keep a count equal to its list's size.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class InventoryData {

    /**
     * List fields start null, unlike the int counts, which start at 0, so readers must handle a
     * null list.
     */
    private List<AwsAccount> awsAccount;

    private int noOfAWSAccounts;

    private int noOfMS365Accounts;

    private List<Ms365Account> ms365Account;

    private int noOfFileShares;

    private List<FileShare> fileShares;

    private int noOfVCloudServers;

    private List<VcloudServer> vCloudServer;

    private int noOfPhysicalServer;

    private int noOfPhysicalWorkstations;

    private List<PhysicalServer> physicalServer;

    private List<PhysicalWorkstation> physicalWorkstation;

    private int noOfVmVcenterESXihosts;

    private List<VmwareHost> vmwareHost;

    private int noOfNutanixCluster;

    private List<NutanixHost> nutanixHost;

    private int noOfProxmoxHost;

    private List<ProxmoxHost> proxmoxHost;

    private int noOfHyperVHostCluster;

    private List<HypervHost> hyperVHost;

    private int noOfOracleDbs;

    private List<OracleDatabase> oracleDatabase;
}
