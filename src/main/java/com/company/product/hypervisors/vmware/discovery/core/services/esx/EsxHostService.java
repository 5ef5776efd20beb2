package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.identification.VmwareIdentificationService;
import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.HostCapability;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemIdentificationInfo;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.EnvironmentBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to work with data related to ESX hosts.
 */
@Service
public class EsxHostService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private DatastoreService datastoreService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private VmwareIdentificationService identificationService;
    @Autowired
    private ResourcePoolService resourcePoolService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private LockService lockService;

    /**
     * All locks taken by this service share this owner.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("VMware EsxHost service");

    /**
     * Checks if an ESX host already exists by vimapi pair key or UUID.
     * If exists, tries to update the existing ESX host.
     * <br />If not exists tries to create a new one.
     * @param context Discovery context.
     * @param cluster Cluster which host belongs to (can be null).
     * @param folder Folder which host belongs to (can be null).
     * @param vmwareHost Related ESX host obtained from VMware API.
     * @return Discovered ESX host or null if no mutable instance found.
     * @throws EsxHostServiceException Encountered exception.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EsxHost store(DiscoveryContext context, @N Cluster cluster, @N Folder folder,
                         HostSystem vmwareHost) throws EsxHostServiceException {
        LockResult lock = null;
        try {
            boolean isStandalone = context.isStandalone();
            // The identity is gathered first because both the lookup and the hardware UUID check
            // below depend on it.
            EsxIdentityInfo identity = gatherIdentityInfo(vmwareHost);
            String hostDisplayName = identity.getName();
            EsxHost esxHost = null;

            //reattaching inventory elements
            if (cluster != null) cluster = gr.reattach(cluster);
            if (folder != null) folder = gr.reattach(folder);

            alerter.l7info("vmware.services.esx.starting",
                    hostDisplayName,
                    CommonUtils.getName(cluster),
                    CommonUtils.getName(folder),
                    identity.toString()
            );

            // For a standalone discovery item, the first host stored for its datacenter is reused,
            // in case-insensitive name order. Otherwise a new host is started.
            if (isStandalone) {
                Collection<EsxHost> hosts = getByDatacenter(context.getDatacenter());
                if (hosts.isEmpty()) {
                    esxHost = new EsxHost();
                } else {
                    esxHost = hosts.iterator().next();
                    lock = lockService.lock(LockRequest.exclusive(esxHost, DEFAULT_LOCK_OWNER,
                            true, LockingConstants.LOCK_REASON.DISCOVER));
                }
            } else {
                // Other hosts are matched through the identification service using the gathered
                // identity. The flags shown restrict the match, and hosts already listed as found
                // in the context are skipped.
                FindLocalHostRequest request = new FindLocalHostRequest()
                        .setDi(context.getDi())
                        .setIdentity(identity)
                        .setUseUniversalOnly(false)
                        .setAllowAlienDi(false)
                        .setSkipHosts(context.getFoundEsxHosts());
                esxHost = identificationService.findLocalHost(request);
                if (esxHost == null) {
                    esxHost = new EsxHost();
                } else {
                    lock = lockService.lock(LockRequest.exclusive(esxHost, DEFAULT_LOCK_OWNER,
                            true, LockingConstants.LOCK_REASON.DISCOVER));
                }
            }

            // A lock held by another activity leaves the stored host untouched. It is returned as
            // loaded, with no hardware UUID check, no refresh from vimapi and no save. The finally
            // block still runs on this path.
            if (lock != null && lock.notGranted()) {
                alerter.l7warn("vmware.services.discovery.host.cannot.lock",
                        esxHost.getName(),
                        LockUtils.getBlockingActivity(lock, gr));
                return esxHost;
            }

            // without hardware UUID an existing host is only marked inaccessible, a new one is skipped
            if (identity.getHwUuid() == null) {
                if (esxHost.getId() != null) {
                    esxHost.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                    esxHost.setUpdated(context.getTimestamp());
                    alerter.l7warn("vmware.services.esx.no.hwuuid1", hostDisplayName);
                    esxHost = gr.save(esxHost);
                    return esxHost;
                } else {
                    alerter.l7warn("vmware.services.esx.no.hwuuid2", hostDisplayName);
                    return null;
                }
            } else {
                // The hardware UUID is written on every run, for new and existing hosts alike.
                esxHost.setUuid(identity.getHwUuid());
            }

            boolean configIsEmpty = false;
            // Only a null config counts as empty. An exception while reading it is logged, and
            // discovery of the host goes on; the flag only adds a warning.
            try {
                HostConfigInfo config = vmwareHost.getConfig();
                if (config == null) {
                    configIsEmpty = true;
                }
            } catch (Exception e) {
                alerter.error(e);
            }
            if (configIsEmpty) {
                alerter.l7warn("vmware.services.esx.no.config1", hostDisplayName);
            }


            ManagedEntity parentManagedEntity = vmwareHost.getParent();
            HostRuntimeInfo runtime = vmwareHost.getRuntime();
            boolean isAccessible = true;
            // Any connection state other than CONNECTED makes the host inaccessible. Maintenance
            // mode below does too, even on a connected host.
            if (!HostSystemConnectionState.connected.equals(runtime.getConnectionState())) {
                //ESX is not connected
                isAccessible = false;
            }

            esxHost.setNativeState(runtime.getConnectionState());
            if (runtime.isInMaintenanceMode()) {
                // Maintenance mode replaces the power state reported by vimapi.
                esxHost.setPowerState(EsxHost.PowerState.MAINTENANCE);
                isAccessible = false;
            } else {
                esxHost.setPowerState(runtime.getPowerState());
            }

            esxHost.setCondition(isAccessible ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);

            // networks

            List<Network> networks = esxHost.getId() != null ? esxHost.getNetworks() : new ArrayList<>(4);
            networks.clear();
            for (com.vmware.vim25.mo.Network vmwareNetwork : vmwareHost.getNetworks()) {
                String morId = vmwareNetwork.getMOR().getVal();

                // A distributed portgroup whose name cannot be read is skipped with a warning, so
                // it does not fail the whole host.
                if (vmwareNetwork instanceof DistributedVirtualPortgroup) {
                	if (!isDistributedVirtualPortgroupHealthy(vmwareNetwork)) {
                		alerter.l7warn("vmware.services.esx.hw.vds.skip", morId, hostDisplayName);
                		continue;
                	} else {
                		alerter.l7info("vmware.services.esx.hw.vds.found", vmwareNetwork.getName(), hostDisplayName);
                	}
                }
                
                

                // Networks are looked up by MOR value, first among those already held in the
                // discovery context, then in storage for the discovery item. If several stored
                // ones match, the first is taken.
                Network network = context.getNetworks().get(morId);
                if (network == null) {
                    Collection<Network> networksByDi = networkService.getByDi(context.getDi(), morId);
                    network = networksByDi.isEmpty() ? null : networksByDi.iterator().next();
                }
                // An unknown network is only logged with its summary. It is not created here, so
                // the host simply lacks that link.
                if (network == null) {
                    alerter.l7warn("vmware.services.esx.hw.net.not.found1",
                            hostDisplayName,
                            morId,
                            ReflectionToStringBuilder.toString(vmwareNetwork.getSummary(), ToStringRecursiveStyle.getInstance()));

                } else {
                    networks.add(gr.reattach(network));
                }
            }

            // datastores

            List<Datastore> datastores = esxHost.getId() != null ? esxHost.getDatastores() : new ArrayList<>(4);
            datastores.clear();

            for (com.vmware.vim25.mo.Datastore vmwareDatastore : vmwareHost.getDatastores()) {
                // Datastores use the same lookup as networks: the context by MOR value, then
                // storage for the discovery item, with the first match winning. Unknown ones are
                // logged and skipped.
                Datastore datastore = context.getDatastores().get(vmwareDatastore.getMOR().getVal());
                if (datastore == null) {
                    Collection<Datastore> datastoresByDi = datastoreService.getByDi(context.getDi(),
                            vmwareDatastore.getMOR().getVal());
                    datastore = datastoresByDi.isEmpty()
                            ? null
                            : datastoresByDi.iterator().next();
                }
                if (datastore == null) {
                    alerter.l7warn("vmware.services.esx.hw.unknown.storage",
                            hostDisplayName,
                            vmwareDatastore.getMOR().getVal(),
                            ReflectionToStringBuilder.toString(vmwareDatastore.getInfo(), ToStringRecursiveStyle.getInstance()));
                } else {
                    datastores.add(gr.reattach(datastore));
                }
            }

            // hostname
            processHostname(vmwareHost, esxHost, esxHost.getId() != null, context.isStandalone(), context.getDi().getHost());

            // Updating identification fields
            // Do not overwrite identification info with data we have obtained from offline ESX.
            if (esxHost.getId() == null || HostSystemConnectionState.connected.equals(runtime.getConnectionState())) {
                esxHost.updateIdentityInfo(identity);
            }

            HostHardwareSummary hwInfo = vmwareHost.getSummary().getHardware();
            Datacenter datacenter = context.getDatacenter();

            // standalone hosts take the discovery item's name
            String name = isStandalone
                    ? context.getDi().getName()
                    : StringUtils.unescapeVmwareUrlChars(vmwareHost.getName());

            esxHost.setVirtualCenter(context.getVirtualCenter())
                    .setDatacenter(datacenter)
                    .setFolder(folder)
                    .setCluster(cluster)
                    .setName(name)
                    .setSocketCount(hwInfo.getNumCpuPkgs())
                    .setCoreCount((int) hwInfo.getNumCpuCores())
                    .setThreadCount(hwInfo.getNumCpuThreads())
                    .setMemorySize(hwInfo.getMemorySize() / (1024l * 1024l))
                    .setFreeEsx(isStandalone && VmwareUtils.hasEsxFreeLicense(vmwareHost.getServerConnection()))
                    .setManaged(VmwareUtils.isManagedEsx(vmwareHost))
                    .setMorId(identity.getMorId())
                    .setUpdated(context.getTimestamp());

            // The host's parent must be a ComputeResource. Any other parent fails the cast, and
            // the whole store call then ends in EsxHostServiceException.
            Long hwVersion = getMaxHardwareVersion(vmwareHost, (ComputeResource) parentManagedEntity);

            // Zero means no version could be detected. An existing host then keeps its stored
            // value, and only a new host is given 0 explicitly.
            if (hwVersion != 0l) {
                esxHost.setHwVersion(hwVersion);
                alerter.l7info("vmware.services.esx.hw.version.detected", esxHost.getName(), hwVersion);
            } else if (esxHost.getId() == null) {
                esxHost.setHwVersion(0L);
                alerter.l7warn("vmware.services.esx.hw.version.fail2", esxHost.getName(), 0);
            }

            // The added timestamp and the collection links are set only on creation. An existing
            // host already holds the lists filled above.
            if (esxHost.getId() == null) {
                esxHost.setAdded(context.getTimestamp()).setNetworks(networks).setDatastores(datastores);
            }
            //log the info about this host
            HostConfigSummary hostSummaryConfig = vmwareHost.getSummary().getConfig();
            AboutInfo aboutInfo = hostSummaryConfig.getProduct();
            HostCapability capability = vmwareHost.getCapability();
            // A failure while building the log text is only reported and does not stop the save.
            try {
                // The uuid and identifierValue fields are masked in this log output.
                ToStringRecursiveStyle style = new ToStringRecursiveStyle()
                        .setObfuscatedFields(CollectionUtils.set(new String[]{"uuid", "identifierValue"}));
                alerter.l7info(
                        "vmware.services.esx.host.info",
                        aboutInfo == null
                                ? Lang.get("common.na")
                                : ReflectionToStringBuilder.toString(aboutInfo, style),
                        hwInfo == null
                                ? Lang.get("common.na")
                                : ReflectionToStringBuilder.toString(hwInfo, style),
                        capability == null
                                ? Lang.get("common.na")
                                : ReflectionToStringBuilder.toString(capability, style)
                );
            } catch (Throwable t) {
                alerter.error(t);
            }
            alerter.l7info("vmware.services.discovery.found.esxhost", esxHost.getName(), esxHost.getMorId());
            return gr.save(esxHost);
        } catch (Throwable t) {
            // Every failure, checked or not, leaves as EsxHostServiceException. Because
            // rollbackFor is Throwable, the transaction is rolled back.
            throw new EsxHostServiceException(t);
        } finally {
            // This runs on every exit, including the early returns and the wrapped exception. Only
            // an existing host gets a lock here; a new host never does.
            if (lock != null) lockService.unlock(lock);
        }
    }
    
    
    /**
     * Any Throwable while reading the name, including remote errors, marks the portgroup
     * unhealthy; otherwise it is healthy.
     */
    private boolean isDistributedVirtualPortgroupHealthy(com.vmware.vim25.mo.Network vmwareNetwork) {
		try {
			// a portgroup whose name cannot be read is treated as broken
			vmwareNetwork.getName();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

    /**
     * Tries to obtain max hardware version using all supported methods.
     * First the product and api version of the ESX host are mapped to a hardware version,
     * then the environment browser of the parent compute resource is asked.
     *
     * @return max hardware version for the host or 0.
     */
    private Long getMaxHardwareVersion(HostSystem vmwareHost, ComputeResource parentManagedEntity) throws RemoteException {
        Long hwVersion = 0L;
        if (vmwareHost.getSummary() != null && vmwareHost.getSummary().getConfig() != null) {
            // Once summary and config are present, the product info is read without a null check.
            String productVersion = vmwareHost.getSummary().getConfig().getProduct().getVersion();
            String apiVersion = vmwareHost.getSummary().getConfig().getProduct().getApiVersion();
            // Every table entry is checked, and the largest hardware version wins among entries
            // whose key version is reached by either the product or the API version. Map order
            // therefore does not matter. For example, with entries 6.0 → 11 and 6.5 → 13, a host
            // reporting 6.7 gets 13 and one reporting 6.2 gets 11.
            for (String candidateVersion : VmwareConstants.MAX_HW_VERSION.keySet()) {
                Long targetHwVersion = VmwareConstants.MAX_HW_VERSION.get(candidateVersion);
                if (
                        (
                                VersionComparator.compare(productVersion, candidateVersion) >= 0
                                        || VersionComparator.compare(apiVersion, candidateVersion) >= 0
                        ) && targetHwVersion > hwVersion
                ) {
                    hwVersion = targetHwVersion;
                }
            }
            // Only a positive result from the table is final; otherwise the environment browser is
            // asked.
            if (hwVersion > 0) return hwVersion;
        }
        alerter.l7info(
                "vmware.services.esx.hw.version.method2",
                vmwareHost.getName()
        );
        EnvironmentBrowser environmentBrowser = parentManagedEntity.getEnvironmentBrowser();
        // Without an environment browser the result stays 0, which the caller treats as
        // undetected.
        if (environmentBrowser != null) hwVersion = VmwareUtils.getMaxVmHardwareVersion(environmentBrowser);
        return hwVersion;
    }

    /**
     * Obtain the hostname from the ESX server
     *
     * @param vmwareHost ESX host returned by vimapi
     * @param esxHost ESX host we may need to update
     * @param isUpdating If currently updating an existing ESX host
     * @param isStandalone If the DI is standalone ESX
     * @param diHost the DI's current IP / hostname
     */
    private void processHostname(HostSystem vmwareHost, EsxHost esxHost, boolean isUpdating, boolean isStandalone, String diHost) {
        // Possible IP addresses, the primary one first
        List<String> ipaddresses = new ArrayList<>(3);
        // Flag if we found the primary IP.
        // Should be in "Management Network" or "Service Console" portgroup
        boolean isPrimaryIpFound = false;
        String hostname = vmwareHost.getSummary().getConfig().getName();
        String displayName = vmwareHost.getName();
        HostVirtualNic[] vnic = null;
        HostVirtualNic[] cnic = null;
        List<HostVirtualNic> serverNics = new ArrayList<>();
        HostNetworkInfo hns = VmwareUtils.getHostNetworkInfo(vmwareHost);
        if (null != hns) {
            vnic = hns.getVnic();
            cnic = hns.getConsoleVnic();
        } else {
            alerter.l7info("vmware.services.esx.cannot.get.network.info", displayName);
        }
        if (null != vnic) {
            serverNics.addAll(Arrays.asList(vnic));
        }
        if (null != cnic) {
            serverNics.addAll(Arrays.asList(cnic));
        }
        // Both regular and console virtual NICs are considered, and NICs without an IP address are
        // skipped.
        for (HostVirtualNic nic : serverNics) {
            if (null == nic.getSpec().getIp() || null == nic.getSpec().getIp().getIpAddress()) {
                continue;
            }
            String ipAddress = nic.getSpec().getIp().getIpAddress();
            String pg = nic.getPortgroup().toLowerCase();
            alerter.l7info("vmware.services.esx.portgroup.found",  nic.getDevice(), pg, displayName);
            // Portgroup names are compared in lower case. IPs from management network or service
            // console portgroups go to the front, so if several match, the last one found ends up
            // first.
            if (pg.contains("management network") || pg.contains("service console")) {
                alerter.l7info("vmware.services.esx.primary.ip.detected", displayName, hostname, ipAddress);
                ipaddresses.add(0, ipAddress);
                isPrimaryIpFound = true;
            } else {
                ipaddresses.add(ipAddress);
            }
        }
        // A non-standalone host without a primary IP only gets a warning, with the same message
        // whether it is new or updated. Its addresses are still stored.
        if (!isStandalone && !isPrimaryIpFound) {
            if (!isUpdating) {
                alerter.l7warn("vmware.services.esx.no.primary.ip", displayName, hostname, ipaddresses);
            } else {
                alerter.l7warn("vmware.services.esx.no.primary.ip", displayName, hostname, ipaddresses);
            }
        } else {
            // For a non-standalone host this branch is reached only when a primary IP was found,
            // so the list is not empty. A standalone host reports the discovery item's address
            // instead.
            alerter.l7info("vmware.services.esx.primary.will.use.ip",
                    displayName,
                    isStandalone
                        ? diHost
                        : ipaddresses.get(0)
                );
        }
        esxHost.setHostname(hostname).setIpaddresses(org.apache.commons.lang3.StringUtils.join(ipaddresses, ","));
    }

    /**
     * Returns list of all discovered ESX hosts not assigned to Virtual Center at all.
     *
     * @return List of all discovered ESX hosts not assigned to Virtual Center at all.
     */
    public List<EsxHost> getAllWithoutParentVc() throws EsxHostServiceException {
        try {
            // A null value matches hosts whose virtualCenter is unset.
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "virtualCenter", null);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns list of discovered ESX hosts for Virtual Center.
     *
     * @param vc Virtual Center.
     * @return List of discovered ESX hosts for Virtual Center.
     * @throws EsxHostServiceException Encountered exception.
     */
    public List<EsxHost> getByVc(VirtualCenter vc) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns list of discovered ESX hosts for cluster.
     *
     * @param cluster Cluster.
     * @return List of discovered ESX hosts for cluster.
     * @throws EsxHostServiceException Encountered exception.
     */
    public List<EsxHost> getByCluster(Cluster cluster) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns count of discovered ESX hosts for cluster.
     *
     * @param cluster Cluster.
     * @return count of discovered ESX hosts for cluster.
     * @throws EsxHostServiceException Encountered exception.
     */
    public int getCountByCluster(Cluster cluster) throws EsxHostServiceException {
        try {
            return gr.getInstanceCount(EsxHost.class, null, "cluster", cluster);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns list of discovered ESX hosts for datacenter.
     *
     * @param dc Datacenter.
     * @return List of discovered ESX hosts for datacenter.
     * @throws EsxHostServiceException Encountered exception.
     */
    public List<EsxHost> getByDatacenter(Datacenter dc) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns list of discovered ESX hosts for datacenters.
     *
     * @param datacenters Datacenters
     * @return List of discovered ESX hosts for datacenters
     * @throws EsxHostServiceException Encountered exception.
     */
    public List<EsxHost> getByDatacenter(Collection<Datacenter> datacenters) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "datacenter", datacenters);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns list of directly discovered ESX hosts for datacenter (not folder/cluster contents).
     *
     * @param dc Datacenter.
     * @return List of directly discovered ESX hosts for datacenter.
     * @throws EsxHostServiceException Encountered exception.
     */
    public List<EsxHost> getTopLevel(Datacenter dc) throws EsxHostServiceException {
        try {
            // Only hosts with neither a folder nor a cluster count as top level.
            return gr.getMultipleByAttribute(
                    EsxHost.class,
                    Restriction.NAME_ASC_CI,
                    "datacenter", dc,
                    "folder", null,
                    "cluster", null
            );
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns list of discovered ESX hosts directly under a host or VM folder.
     *
     * @param folder Host or VM folder.
     * @return List of discovered ESX hosts directly under a host or VM folder.
     * @throws EsxHostServiceException Encountered exception.
     */
    public List<EsxHost> getFolderContents(Folder folder) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "folder", folder);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns list of discovered ESX hosts assigned to a cluster, ordered by name.
     *
     * @param cluster Cluster.
     * @return List of discovered ESX hosts for a cluster.
     * @throws EsxHostServiceException Encountered exception.
     */
    public List<EsxHost> getClusterContents(Cluster cluster) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns list of discovered ESX hosts assigned to a cluster, ordered by hostname.
     *
     * @param cluster Cluster.
     * @return List of discovered ESX hosts for a cluster.
     * @throws EsxHostServiceException Encountered exception.
     */
    public List<EsxHost> getClusterContentsOrderByHostname(Cluster cluster) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.asc("hostname"), "cluster", cluster);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Checks if esxhost belongs to this discovery item.
     *
     * @param esxHost  ESX host.
     * @param di Discovery item.
     * @return true - related, false - not related.
     * @throws EsxHostServiceException Encountered exception.
     */
    @Transactional(readOnly = true)
    public boolean isSameDiscoveryItem(EsxHost esxHost, VmwareDiscoveryItem di) throws EsxHostServiceException {
        try {
            // Null input returns false without touching storage.
            if (esxHost == null || di == null) {
                return false;
            }
            esxHost = gr.reattach(esxHost);
            return esxHost.isSameDiscoveryItem(di);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Remove all connected devices and save.
     *
     * @param host the host
     * @throws EsxHostServiceException the esx host service exception
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EsxHost removeAllDatastoresAndNetworks(EsxHost host) throws EsxHostServiceException {
        try {
            host = gr.reattach(host);
            List<Datastore> datastores = new ArrayList<>(host.getDatastores());
            List<Network> networks = new ArrayList<>(host.getNetworks());
            host.getDatastores().clear();
            host.getNetworks().clear();
            datastoreService.remove(datastores);
            networkService.remove(networks);
            host = gr.save(host);
            return host;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Find the list of existing EsxHost by virtual center and UUID.
     *
     * @param virtualCenter Virtual Center.
     * @param uuid UUID.
     * @return List of matching ESX hosts.
     */
    public List<EsxHost> getByUuid(@N VirtualCenter virtualCenter, String uuid) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, null,
                    "virtualCenter", virtualCenter,
                    "uuid", uuid
            );
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Find ESX hosts by virtual center and vimapi pair key id.
     *
     * @param virtualCenter Virtual Center or null.
     * @param morId Identifier in vimapi.
     * @return List of matching ESX hosts.
     */
    public List<EsxHost> getByMorId(VirtualCenter virtualCenter, String morId) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, null,
                    "virtualCenter", virtualCenter,
                    "morId", morId
            );
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Find a ESX host by VMware discovery item and vimapi pair key id.
     *
     * @param di VMware discovery item.
     * @param morId Identifier in vimapi.
     * @return Collection of matching ESX hosts or an empty collection.
     * @throws EsxHostServiceException Encountered exception.
     */
    @Transactional(readOnly = true)
    public Collection<EsxHost> getByDi(VmwareDiscoveryItem di, String morId)
            throws EsxHostServiceException {
        try {
            di = gr.reattach(di);
            // All hosts with this MOR id are loaded, and those of other discovery items are then
            // removed in memory.
            List<EsxHost> esxHosts = gr.getMultipleByAttribute(EsxHost.class, null,
                    "morId", morId
            );
            Iterator<EsxHost> it = esxHosts.iterator();
            while (it.hasNext()) {
                EsxHost esxHost = it.next();
                if (!esxHost.isSameDiscoveryItem(di)) it.remove();
            }
            return esxHosts;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Return all ESX hosts which are related to provided discovery item.
     *
     * @param di Discovery item.
     * @return List of related esx hosts.
     */
    @Transactional(readOnly = true)
    public List<EsxHost> getByDi(VmwareDiscoveryItem di) throws EsxHostServiceException {
        try {
            di = gr.reattach(di);
            // Every stored host is loaded, and only those of this discovery item are kept.
            List<EsxHost> esxHosts = gr.getMultipleByAttribute(EsxHost.class, null);
            Iterator<EsxHost> it = esxHosts.iterator();
            while (it.hasNext()) {
                EsxHost esxHost = it.next();
                if (!esxHost.isSameDiscoveryItem(di)) {
                    it.remove();
                }
            }
            return esxHosts;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Remove esxhosts.
     *
     * @param esxHosts ESX hosts to remove
     * @throws EsxHostServiceException Encountered exception.
     */
    public void remove(Collection<EsxHost> esxHosts) throws EsxHostServiceException {
        try {
            gr.remove(esxHosts);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Remove single host.
     *
     * @param host ESX host to remove
     * @param now whether to flush the removal immediately
     * @throws EsxHostServiceException Encountered exception.
     */
    public void remove(EsxHost host ,boolean now) throws EsxHostServiceException {
        try {
            // With now set, the removal is flushed at once instead of at commit.
            if (now) {
                gr.removeAndFlush(host);
            } else {
                gr.remove(host);
            }
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Collects identification data of the host obtained from VMware.
     *
     * @param hs Host data from VMWare.
     * @return Identification info of the host.
     */
    public static EsxIdentityInfo gatherIdentityInfo(HostSystem hs) {

        // Without hardware info the UUID stays null, which store treats as a host it cannot
        // identify.
        HostHardwareInfo hardware = hs.getHardware();
        String uuid = null;
        HostSystemIdentificationInfo[] otherIdentification = null;
        if (hardware != null) {
            HostSystemInfo systemInfo = hardware.getSystemInfo();
            otherIdentification = systemInfo.getOtherIdentifyingInfo();
            uuid = systemInfo.getUuid();
        }
        HostListSummary hostSummary = hs.getSummary();
        HostConfigSummary hostSummaryConfig = hostSummary.getConfig();
        AboutInfo aboutInfo = hostSummaryConfig.getProduct();

        String sslThumbprintInfo = hostSummaryConfig.getSslThumbprint();
        String serviceTag = null;
        String oemSpecificString = null;
        String assetTag = null;
        String hostname = hostSummaryConfig.getName();
        String managementIp = hostSummary.getManagementServerIp();
        String version = aboutInfo != null ? aboutInfo.getVersion() : null;
        String apiVersion = aboutInfo != null ? aboutInfo.getApiVersion() : null;

        if (otherIdentification != null) {
            for (HostSystemIdentificationInfo hsii : otherIdentification) {
                ElementDescription type = hsii.getIdentifierType();
                String value = hsii.getIdentifierValue();
                // skip "empty" values
                if (value == null || value.isEmpty() || "unknown".equalsIgnoreCase(value.trim())) {
                    continue;
                }

                // values of the same type are concatenated
                if ("ServiceTag".equalsIgnoreCase(type.getKey())) {
                    if (serviceTag == null) {
                        serviceTag = "";
                    }
                    serviceTag += hsii.getIdentifierValue();
                }
                if ("OemSpecificString".equalsIgnoreCase(type.getKey())) {
                    if (oemSpecificString == null) {
                        oemSpecificString = "";
                    }
                    oemSpecificString += hsii.getIdentifierValue();
                }
                if ("AssetTag".equalsIgnoreCase(type.getKey())) {
                    if (assetTag == null) {
                        assetTag = "";
                    }
                    assetTag += hsii.getIdentifierValue();
                }
            }
        }
        // The display name is unescaped the same way as the stored name.
        return new EsxIdentityInfo(StringUtils.unescapeVmwareUrlChars(hs.getName()),
                hs.getMOR().getVal(),
                uuid,
                serviceTag,
                oemSpecificString,
                sslThumbprintInfo,
                assetTag,
                managementIp,
                version,
                apiVersion,
                hostname
        );
    }

    /**
     * descendants of the host.
     * @param esxHost - provided esx host. Must not be null.
     * @return number of virtual machines and resource pools under the host
     */
    public int countDescendants(@NN EsxHost esxHost) throws EsxHostServiceException {
        try {
            int total = 0;
            // The total is the number of virtual machines plus resource pools counted under the
            // host.
            total += virtualMachineService.countDescendantsByEsxHost(esxHost);
            total += resourcePoolService.countDescendantsByEsxHost(esxHost);
            return total;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * descendants of the cluster.
     * @param cluster - provided cluster.
     * @return number of hosts and their descendants
     */
    public int countDescendantsByCluster(@NN Cluster cluster) throws EsxHostServiceException {
        try {
            int total = 0;
            Collection<EsxHost> esxHosts = gr.getMultipleByAttribute(EsxHost.class, Restriction.withAlias("cluster"), "cluster", cluster);
            // Each host counts itself plus its descendants. Two hosts with 4 and 0 descendants
            // give 2 + 4 + 0 = 6.
            total += esxHosts.size();
            if (esxHosts.size() > 0) {
                for (EsxHost esxHost: esxHosts) {
                    total += countDescendants(esxHost);
                }
            }
            return total;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * descendants of the virtual center.
     * @param virtualCenter - provided virtual center.
     * @return number of hosts and their descendants
     */
    public int countDescendantsByVirtualCenter(@NN VirtualCenter virtualCenter) throws EsxHostServiceException {
        try {
            int total = 0;
            Collection<EsxHost> esxHosts = gr.getMultipleByAttribute(EsxHost.class, Restriction.withAlias("virtualCenter"), "virtualCenter", virtualCenter);
            // Counted the same way as by cluster: each host plus its descendants.
            total += esxHosts.size();
            if (esxHosts.size() > 0) {
                for (EsxHost esxHost: esxHosts) {
                    total += countDescendants(esxHost);
                }
            }
            return total;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * descendants of the datacenter.
     * @param datacenter - provided datacenter.
     * @return number of hosts and their descendants
     */
    public int countDescendantsByDatacenter(@NN Datacenter datacenter) throws EsxHostServiceException {
        try {
            int total = 0;
            Collection<EsxHost> esxHosts = gr.getMultipleByAttribute(EsxHost.class, Restriction.withAlias("datacenter"), "datacenter", datacenter);
            // Counted the same way as by cluster: each host plus its descendants.
            total += esxHosts.size();
            if (esxHosts.size() > 0) {
                for (EsxHost esxHost: esxHosts) {
                    total += countDescendants(esxHost);
                }
            }
            return total;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * descendants of the host folder.
     * @param folder - provided host folder.
     * @return number of hosts and their descendants
     */
    public int countDescendantsByFolder(@NN Folder folder) throws EsxHostServiceException {
        try {
            int total = 0;
            Collection<EsxHost> esxHosts = gr.getMultipleByAttribute(EsxHost.class, Restriction.withAlias("folder"), "folder", folder);
            // Counted the same way as by cluster: each host plus its descendants.
            total += esxHosts.size();
            if (esxHosts.size() > 0) {
                for (EsxHost esxHost: esxHosts) {
                    total += countDescendants(esxHost);
                }
            }
            return total;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Select an accessible ESX host from all stored ESX hosts which offers maximum RAM, has at least one
     * datastore and one network and no proxy transporter.
     *
     * @return ESX host or null.
     */
    @Transactional(readOnly = true)
    public EsxHost getAvailableEsxHostWhichHasMostRamAndExistNetworkAndDatastore() throws EsxHostServiceException {
        try {
            Collection<EsxHost> hosts = gr.getAll(EsxHost.class);
            EsxHost bestCandidate = null;
            for (EsxHost host : hosts) {
                // Hosts with a proxy transporter are left out. The strict comparison keeps the
                // first host met when memory sizes tie, and null is returned when no host
                // qualifies.
                if (host.isAccessible()
                        && !CollectionUtils.isNullOrEmpty(host.getDatastores())
                        && !CollectionUtils.isNullOrEmpty(host.getNetworks())
                        && Objects.isNull(VmwareUtils.getProxyTransporterVid(host))
                        && (bestCandidate == null || host.getMemorySize() > bestCandidate.getMemorySize()))
                    bestCandidate = host;
            }
            return bestCandidate;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Initialize and return networks of the esx host
     * @param esxHost the esxHost
     * @return networks
     * @throws EsxHostServiceException Encountered exception.
     */
    @Transactional(readOnly = true)
    public List<Network> getNetworks(EsxHost esxHost) throws EsxHostServiceException {
        try {
            esxHost = gr.reattach(esxHost);
            // The lazy collection is initialized inside the transaction so the caller can read it
            // afterwards.
            gr.initialize(esxHost.getNetworks());
            return esxHost.getNetworks();
        } catch(Throwable t){
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Initialize and return datastores of the esx host
     * @param esxHost the esxHost
     * @return datastores
     * @throws EsxHostServiceException Encountered exception.
     */
    @Transactional(readOnly = true)
    public List<Datastore> getDatastores(EsxHost esxHost) throws EsxHostServiceException {
        try {
            esxHost = gr.reattach(esxHost);
            // The lazy collection is initialized inside the transaction so the caller can read it
            // afterwards.
            gr.initialize(esxHost.getDatastores());
            return esxHost.getDatastores();
        } catch(Throwable t){
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Returns list of discovered ESX hosts for dcs, clusters or vcs.
     *
     * @param datacenters Datacenter.
     * @param clusters Cluster.
     * @param virtualCenters Virtual Center.
     * @return List of discovered ESX hosts for dcs, clusters or vc.
     * @throws EsxHostServiceException Encountered exception.
     */
    public List<EsxHost> getByAnyOf(Collection<Datacenter> datacenters, Collection<Cluster> clusters, Collection<VirtualCenter> virtualCenters) throws EsxHostServiceException {
        try {
            List<Object> criteria = new ArrayList<>(2);
            // Empty collections add no criterion, and the remaining ones are combined with OR and
            // sorted by name. None of the three collections may be null.
            if (datacenters.size() > 0) {
                criteria.add("datacenter");
                criteria.add(datacenters);
            }
            if (clusters.size() > 0) {
                criteria.add("cluster");
                criteria.add(clusters);
            }
            if (virtualCenters.size() > 0) {
                criteria.add("virtualCenter");
                criteria.add(virtualCenters);
            }
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.asc("name").disjunction(), criteria.toArray());
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    public List<EsxHost> getByFolders(Collection<Folder> folders) throws EsxHostServiceException {
        try {
            List<Object> criteria = new ArrayList<>(2);
            if (folders.size() > 0) {
                criteria.add("folder");
                criteria.add(folders);
                return gr.getMultipleByAttribute(EsxHost.class, Restriction.asc("name").disjunction(), criteria.toArray());
            }
            // With no folders, no query runs and an empty list is returned.
            return Collections.emptyList();
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Collect the inventory tree nodes which are potential parents of esx host
     *
     * @param esxHost the esxHost
     * @return set of parent tree node identifiers
     * @throws EsxHostServiceException Encountered exception.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(EsxHost esxHost) throws EsxHostServiceException {
        try {
            Set<String> parents = new HashSet<>();
            esxHost = gr.reattach(esxHost);
            collectParentsTo(esxHost.getDatacenter(), parents);
            collectParentsTo(esxHost.getCluster(), parents);
            collectParentsTo(esxHost.getFolder(), parents);
            return parents;
        } catch(Throwable t){
            throw new EsxHostServiceException(t);
        }
    }

    private void collectParentsTo(Hierarchical node, Set<String> parents) {
        if (node == null) return;
        // This walks from the node up through getParent, adding the node's own id and each
        // ancestor's. The set drops ancestors shared by the datacenter, cluster and folder chains.
        // Every node must also be Identifiable.
        do { parents.add(InventoryTypeService.toVid((Identifiable) node)); }
        while((node = node.getParent()) != null);
    }


    /**
     * Retrieve an existing ESX host by Vid.
     * @param vid ESX host Vid
     * @return ESX host instance
     * @throws EsxHostServiceException Encountered exception.
     */
    @Transactional(readOnly = true)
    public EsxHost getByVid(String vid) throws EsxHostServiceException {
        try {
            return InventoryUtils.get(gr, vid);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }
}
