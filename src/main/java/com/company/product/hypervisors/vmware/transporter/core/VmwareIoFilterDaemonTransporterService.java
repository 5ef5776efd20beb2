/*
 * Manages transporters of type VMWARE_IO_FILTER_DAEMON that are tied to ESXi hosts. It registers
 * one for a host through TransporterService and finds the one recorded for a host. It also returns
 * a daemon transporter's vid only when that transporter's host shares a cluster with a given
 * source VM. Two advanced option values are read from the host over the vSphere management API.
 * Database reads go through GenericResolver read closures, and entities are reattached before
 * their relations are followed.
 */
package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareIoFilterDaemonTransporterService {

    /**
     * Keys queried on the host's OptionManager by getMasterPasswordIoFilterFromVcenter and
     * getUuidIoFilter.
     */
    public static final String USER_VARS_NBR_FILTER_KEY = "UserVars.NbrFilterKey";
    public static final String USER_VARS_NBR_FILTER_UUID = "UserVars.NbrFilterUUID";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private EsxHostService esxHostService;

    /**
     * Sent unchanged as the load factor and the additional load factor on every daemon transporter
     * request.
     */
    private static final int MAX_LOAD_FACTOR = 500;
    private static final int ADDITIONAL_LOAD_FACTOR = 2;

    /**
     * Passes the given transporter's id when one is supplied, and null otherwise. The name comes
     * from the ESX host's name, and the address from its primary address. The port is fixed at
     * 33088 with data ports 33089 to 33092.
     */
    public EditTransporterResponse addIoFilterDaemon(EsxHost esxHost, TransporterHost transporterHost) throws TransporterServiceException {
        AddTransporterRequest requestTransporterHost = new AddTransporterRequest()
                .setId(transporterHost == null ? null : transporterHost.getId())
                .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                .setName(esxHost.getName())
                .setDescription("nakfilter-install")
                .setHost(esxHost.getPrimaryAddress())
                .setPort(33088)
                .setDataPortRangeStart(33089)
                .setDataPortRangeEnd(33092)
                .setLoadFactor(MAX_LOAD_FACTOR)
                .setAdditionalLoadFactor(ADDITIONAL_LOAD_FACTOR)
                .setPreventModification(false)
                .setMonitorAddressChanges(false)
                .setFirewalled(false)
                .setLocal(false)
                .setProxyTransporter(false)
                .setType(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON);

        return transporterService.add(requestTransporterHost);
    }

    public TransporterHost getIoFilterDaemonTransporter(EsxHost host) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                // Loads every daemon-type transporter and returns the first whose daemon info
                // points at an ESX host with the same id. It returns null when none matches.
                List<TransporterHost> ioFilterDaemonTransporters = gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON);
                for (TransporterHost item : ioFilterDaemonTransporters) {
                    VmwareIoFilterDaemonInfo vmwareIoFilterDaemon = item.getVmwareIoFilterDaemonInfo();
                    if (host.getId().equals(vmwareIoFilterDaemon.getEsxHost().getId())) {
                        return (T) item;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Returns the given vid only when it resolves to a TransporterHost of daemon type whose ESX
     * host's cluster has the same id as the cluster of the source VM's host. Otherwise it returns
     * null. For example, a daemon on a host in cluster 3 and a VM on a host in cluster 3 returns
     * the vid. A VM in cluster 4 gives null.
     */
    public String getIoFilterDaemonTransporterVid(String ioFilterDaemonTransporterVid, String sourceVid) {
        Object obj = InventoryUtils.getExisting(gr, ioFilterDaemonTransporterVid);
        if (obj instanceof TransporterHost) {
            TransporterHost th = (TransporterHost) InventoryUtils.getExisting(gr, ioFilterDaemonTransporterVid);
            if (th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
                // sourceVid must resolve to a VMware VirtualMachine, because it is cast without a
                // check.
                VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.getExisting(gr, sourceVid);
                EsxHost hostOfVm = gr.reattach(virtualMachine.getHost());
                Cluster clusterOfVm = gr.reattach(hostOfVm.getCluster());

                EsxHost esxHost = gr.reattach(th.getVmwareIoFilterDaemonInfo().getEsxHost());
                Cluster cluster = gr.reattach(esxHost.getCluster());

                if (cluster.getId().equals(clusterOfVm.getId())) {
                    return ioFilterDaemonTransporterVid;
                }
            }
        }
        return null;
    }

    public String getMasterPasswordIoFilterFromVcenter(EsxHost esxHost) throws Exception {
        return getValueOfAdvancedSystemSettingsByKey(esxHost, USER_VARS_NBR_FILTER_KEY);
    }

    public String getUuidIoFilter(EsxHost esxHost) throws Exception {
        return getValueOfAdvancedSystemSettingsByKey(esxHost, USER_VARS_NBR_FILTER_UUID);
    }

    /**
     * A null host gives null. Inside the read closure, the host's own discovery item is used. When
     * it has none but carries a master tenant vid, the matching master-tenant host's discovery
     * item is fetched while running as the master system. That discovery item builds the service
     * instance, which then resolves the HostSystem by MOR id.
     */
    private String getValueOfAdvancedSystemSettingsByKey(final EsxHost esxHost, String parameterKey) throws Exception {
        if (esxHost == null) {
            return null;
        }
        HostSystem hostSystem = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VmwareDiscoveryItem discoveryItem = gr.reattach(esxHost).getDiscoveryItem();
                if (discoveryItem == null && esxHost.getMasterTenantVid() != null) {
                    discoveryItem = new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            EsxHost esxHostMaster = esxHostService.getByVid(esxHost.getMasterTenantVid());
                            return (T) gr.reattach(esxHostMaster).getDiscoveryItem();
                        }
                    }.runAsMasterSystem();
                }
                ServiceInstance si = VmwareUtils.createServiceInstance(gr, discoveryItem);
                return (T) VmwareUtils.createHostSystem(esxHost.getMorId(), si);
            }
        });
        // The option query runs after the read closure has returned. It uses only the first
        // OptionValue returned for the key and casts its value to String.
        OptionManager optionManager = hostSystem.getOptionManager();
        OptionValue[] objects = optionManager.queryOptions(parameterKey);
        Object masterPassValue = objects[0].getValue();
        return (String) masterPassValue;
    }
}
