/*
 * Discovers Hyper-V hosts, looks stored hosts up and counts their descendants. discover gathers
 * the host's identity over WS-Management and asks HypervIdentificationService for a matching
 * stored host, or starts a new one. It attaches the host to either the cluster or the discovery
 * item and takes an exclusive lock. It then gathers hardware, fills in the host and saves it
 * inside a write. In cluster mode, the standalone host item the host was found under is removed
 * afterwards. The lookups read through GenericResolver sorted by name, and descendant counts come
 * from VirtualMachineService.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.HypervIdentificationService;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Discovers Hyper-V hosts, looks stored hosts up by discovery item or cluster, and counts their
 * descendants. The host's identity and hardware are read over WS-Management from the host's
 * Windows management classes.
 */
@Service("HypervHostService")
public class HostService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Matches the gathered identity against the stored hosts.
     */
    @Autowired
    private HypervIdentificationService identificationService;

    /**
     * Removes the host discovery item left over when a host moves under a cluster.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private LockService lockService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Tells whether a discovery item has a cluster, which decides how its hosts are looked up.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * The one owner recorded on every lock this service takes.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Hyper-V Host service");

    /**
     * 1048576, the divisor that turns physical memory bytes into MB.
     */
    private static final long BYTES_IN_MB = 1024L * 1024L;

    /**
     * Matches the host to a stored one or creates a new one, then locks, refreshes and saves it.
     * Any failure is wrapped in HypervDiscoveryServiceException, and a granted lock is always
     * released in finally.
     */
    public HypervHost discover(HostDiscoveryRequest request) throws HypervDiscoveryServiceException {
        // Declared outside the try so that finally can see it. It stays null if anything fails
        // before the lock call, and finally then skips the unlock.
        LockResult lock = null;

        try {
            Msvm_ComputerSystem computerSystem = request.getComputerSystem();
            RefreshContext context = request.getRefreshContext();
            // A request without a RefreshContext fails here, and the error leaves wrapped like any
            // other.
            HypervDiscoveryItem di = context.getDiscoveryItem();
            HypervService hypervService = context.getHypervService();

            // In cluster mode each node keeps its own computer name. A single host takes the
            // discovery item's name.
            final String hostDisplayName = context.isClusterMode() ? computerSystem.getName() : di.getName();

            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.host.start", hostDisplayName, computerSystem.toString());

            // Identity is gathered before the lookup because the match is made on it. The
            // context's cluster is passed so the DNS name can be resolved against the cluster's
            // domain.
            HostIdentityInfo identity = gatherIdentityInfo(hypervService, computerSystem, context.getCluster());
            FindLocalHostRequest findRequest = new FindLocalHostRequest().setDi(di).setIdentity(identity).setAllowAlienDi(false);
            final HypervHost foundHost = identificationService.findLocalHost(findRequest);
            // When no stored host matches, a new unsaved host with a null id is used.
            final HypervHost host = foundHost != null ? foundHost : new HypervHost();
            HypervDiscoveryItem diToMergeCandidate = null;

            // The added time is set only on first discovery; a stored host keeps its own.
            if (host.getId() == null) {
                host.setAdded(context.getTimestamp());
            }

            if (context.isClusterMode()) {
                // Keep the discovery item the host was stored under, so it can be removed after
                // the host is saved under the cluster.
                diToMergeCandidate = foundHost != null ? getDi(foundHost) : null;
                // A host hangs under either the cluster or the discovery item, never both.
                host.setCluster(context.getCluster()).setDiscoveryItem(null);
            } else {
                host.setCluster(null).setDiscoveryItem(di);
            }

            // A stored host is locked as an entity. A new host has no id, so it is locked by
            // computer name and discovery item id.
            if (host.getId() != null) {
                lock = lockService.lock(
                        LockRequest.exclusive(host, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                // For example, computer name "HV01" and discovery item id 42 give the lock key
                // "HV01_42".
                lock = lockService.lock(
                        LockRequest.exclusive(computerSystem.getName() + "_" + di.getId(), DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER));
            }

            // Without the lock, the host is returned unsaved, and a new host never gets persisted.
            if (lock.notGranted()) {
                alerter.l7warn("hyperv.services.discovery.host.cannot.lock", host.getName(), LockUtils.getBlockingActivity(lock, gr));
                return host;
            }

            // Hardware is queried only once the lock is held, so a skipped host costs no further
            // WS-Management queries.
            HardwareInfo hardware = gatherHardwareInfo(hypervService);

            host.setName(hostDisplayName)
                    .setUuid(identity.getUuid())
                    .setBiosGuid(identity.getBiosGuid())
                    .setServiceTag(identity.getServiceTag())
                    .setHostname(identity.getHostname())
                    .setVersion(identity.getVersion() == null ? HypervHost.VERSION_UNKNOWN : identity.getVersion())
                    .setCoreCount(hardware.coreCount)
                    .setSocketCount(hardware.socketCount)
                    .setMemorySize(hardware.memorySizeMb)
                    .setFlags(host.getFlags() == null ? 0L : host.getFlags())
                    .setUpdated(context.getTimestamp());
            host.setCondition(getCondition(computerSystem));

            // The save and the end log run in one write. If the save throws, the exception is
            // wrapped and the old item is not removed.
            gr.write(() -> {
                gr.save(host);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.host.end", hostDisplayName, host.toString());
            });

            // The host now belongs to the cluster, so the standalone host item it was found under
            // is removed. A failed removal is only logged.
            if (diToMergeCandidate != null && HypervDiscoveryItem.TYPE.HOST.equals(diToMergeCandidate.getType())) {
                try {
                    removeDiscoveryItemOperation.run(diToMergeCandidate);
                } catch (Throwable t) {
                    // The removal error is logged, and the saved host is still returned.
                    alerter.error(t);
                }
            }

            return host;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        } finally {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Enabled state 2 is a running host; an unknown state is taken as running because the host
     * answered the query. Any other state maps to INACCESSIBLE.
     */
    private Hierarchical.CONDITION getCondition(Msvm_ComputerSystem computerSystem) {
        Integer enabledState = computerSystem.getEnabledState();
        return enabledState == null || enabledState == 2 ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE;
    }

    /**
     * The host's identity: its computer name as uuid, the SMBIOS UUID as BIOS GUID, the system
     * serial number as service tag, the DNS name and the Windows version. In a cluster the DNS
     * name is resolved against the cluster's domain, as the cluster reports node names.
     */
    public HostIdentityInfo gatherIdentityInfo(HypervService hypervService, Msvm_ComputerSystem host, @N HypervCluster cluster) throws Exception {
        WsmanConnection connection = hypervService.getConnection();
        final String name = host.getName();

        // first gives null when a class returns no rows, so a missing row leaves the matching
        // identity fields null instead of failing.
        ComputerSystemProduct product = first(connection.query(WsmanConnection.CIMV2,
                "SELECT * FROM Win32_ComputerSystemProduct", ComputerSystemProduct.class));
        Bios bios = first(connection.query(WsmanConnection.CIMV2, "SELECT * FROM Win32_BIOS", Bios.class));

        String hostname;
        if (cluster != null) {
            // In cluster mode the Win32_ComputerSystem query is skipped.
            hostname = HypervUtils.resolveHostName(cluster.getFqdn(), name);
        } else {
            ComputerSystem computerSystem = first(connection.query(WsmanConnection.CIMV2,
                    "SELECT * FROM Win32_ComputerSystem", ComputerSystem.class));
            // Without a Win32_ComputerSystem row, the computer name serves as the DNS name.
            hostname = computerSystem == null ? name : computerSystem.getFqdn(name);
        }

        String version = hypervService.getHypervHostService().getHypervVersion().getVersionString();
        // trimToNull turns a blank UUID into null, which HostIdentityInfo then treats as missing.
        String biosGuid = product == null ? null : StringUtils.trimToNull(product.UUID);
        String serviceTag = bios == null ? null : StringUtils.trimToNull(bios.SerialNumber);
        // The BIOS serial number is preferred. For example, a serial of "   " trims to null, and
        // the product's IdentifyingNumber is used instead.
        if (serviceTag == null && product != null) {
            serviceTag = StringUtils.trimToNull(product.IdentifyingNumber);
        }

        // The computer name is passed twice, once as name and once as uuid.
        return new HostIdentityInfo(name, name, biosGuid, serviceTag, hostname, version);
    }

    /**
     * Sockets are the processor packages, cores their summed cores, and memory the physical
     * memory in MB (integer division, so 17179869184 bytes give 16384).
     */
    private HardwareInfo gatherHardwareInfo(HypervService hypervService) throws Exception {
        WsmanConnection connection = hypervService.getConnection();
        List<Processor> processors = connection.query(WsmanConnection.CIMV2, "SELECT * FROM Win32_Processor", Processor.class);
        ComputerSystem computerSystem = first(connection.query(WsmanConnection.CIMV2,
                "SELECT * FROM Win32_ComputerSystem", ComputerSystem.class));

        HardwareInfo info = new HardwareInfo();
        // Each Win32_Processor row counts as one socket.
        info.socketCount = processors.size();
        for (Processor processor : processors) {
            // A processor that reports no core count counts as one core, so rows with 8 and null
            // cores give 9.
            info.coreCount += processor.NumberOfCores == null ? 1 : processor.NumberOfCores;
        }
        // NumberOfProcessors is used only when no processor rows came back.
        if (info.socketCount == 0 && computerSystem != null && computerSystem.NumberOfProcessors != null) {
            info.socketCount = computerSystem.NumberOfProcessors;
        }
        // Memory is 0 when there is no row or no reported total.
        info.memorySizeMb = computerSystem == null || computerSystem.TotalPhysicalMemory == null
                ? 0L : computerSystem.TotalPhysicalMemory / BYTES_IN_MB;
        return info;
    }

    private static <T> T first(List<T> list) {
        // Treats a null list the same as an empty one.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * If the discovery item has a cluster, hosts come from the cluster. Otherwise they come from
     * hosts attached directly to the item.
     */
    public List<HypervHost> getByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        final HypervCluster cluster = clusterService.getByDiscoveryItem(di);
        return cluster == null ? getByDiscoveryItemDirectly(di) : getByCluster(cluster);
    }

    /**
     * Only hosts linked straight to the item are returned. Hosts saved under a cluster have a null
     * discovery item, so they never appear here.
     */
    public List<HypervHost> getByDiscoveryItemDirectly(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, HypervHost.COLUMN_DI, di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public List<HypervHost> getByCluster(HypervCluster cluster) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, HypervHost.COLUMN_CLUSTER, cluster);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Both the cluster and the hostname must match; the result is sorted by name and can hold more
     * than one host.
     */
    public List<HypervHost> getByClusterAndHostName(HypervCluster cluster, String hostname) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI,
                    HypervHost.COLUMN_CLUSTER, cluster, HypervHost.COLUMN_HOSTNAME, hostname);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Counts only the host's VMs; the host itself is not included.
     */
    public int countDescendants(@NN HypervHost host) throws HypervDiscoveryServiceException {
        return virtualMachineService.countByHost(host);
    }

    /**
     * Counts the cluster's hosts plus each host's virtual machines. For example, two hosts with 3
     * and 4 VMs give 9.
     */
    public int countDescendantsByCluster(@NN HypervCluster cluster) throws HypervDiscoveryServiceException {
        try {
            int total = 0;
            // No sort order is requested because only the count matters.
            Collection<HypervHost> hosts = gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.COLUMN_CLUSTER, cluster);
            // Each host counts once, in addition to its VMs.
            total += hosts.size();
            for (HypervHost host : hosts) {
                total += countDescendants(host);
            }
            return total;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Sets the condition and update time and saves right away.
     */
    public void markInaccessible(HypervHost host, DateTime currentDatetime) {
        // Logged before the change is made.
        alerter.l7info("hyperv.services.host.marking.inaccessible", host.getName());
        host.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        host.setUpdated(currentDatetime);
        // The save runs without a lock or write closure, and unlike the lookups its failures are
        // not wrapped.
        gr.save(host);
    }

    /**
     * The host and its discovery item are both reattached within one read, so the item can be
     * taken from the stored host.
     */
    private HypervDiscoveryItem getDi(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final HypervHost localHost = gr.reattach(host);
                    // Unchecked cast: the caller receives the reattached item as T.
                    return (T) gr.reattach(localHost.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }

    /**
     * Filled by gatherHardwareInfo; the counters start at 0 and cores are summed into coreCount.
     */
    private static class HardwareInfo {
        int socketCount;
        int coreCount;
        long memorySizeMb;
    }

    /**
     * The Win32_ComputerSystemProduct properties read here.
     */
    public static class ComputerSystemProduct extends CIM_ManagedElement {
        /**
         * UUID becomes the BIOS GUID, and IdentifyingNumber is the fallback service tag.
         */
        private String UUID;
        private String IdentifyingNumber;
    }

    /**
     * The Win32_BIOS properties read here.
     */
    public static class Bios extends CIM_ManagedElement {
        /**
         * The preferred source of the service tag.
         */
        private String SerialNumber;
    }

    /**
     * The Win32_ComputerSystem properties read here.
     */
    public static class ComputerSystem extends CIM_ManagedElement {
        /**
         * DNSHostName and Domain are read only outside cluster mode; NumberOfProcessors and
         * TotalPhysicalMemory feed the hardware figures.
         */
        private String DNSHostName;
        private String Domain;
        private Integer NumberOfProcessors;
        private Long TotalPhysicalMemory;

        /**
         * The DNS name with its domain, e.g. "hv01.example.local"; a machine in a workgroup gives
         * its bare name.
         */
        String getFqdn(String fallback) {
            // With no DNS name, the fallback is used: a null DNSHostName, fallback "HV01" and
            // Domain "WORKGROUP" give "HV01".
            String name = StringUtils.isEmpty(DNSHostName) ? fallback : DNSHostName;
            return StringUtils.isEmpty(Domain) || "WORKGROUP".equalsIgnoreCase(Domain) ? name : name + "." + Domain;
        }
    }

    /**
     * The Win32_Processor properties read here.
     */
    public static class Processor extends CIM_ManagedElement {
        /**
         * A null value counts as one core in gatherHardwareInfo.
         */
        private Integer NumberOfCores;
    }
}
