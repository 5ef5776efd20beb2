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
import com.company.product.libs.hyperv.exception.HypervException;
import com.company.product.libs.hyperv.model.GetNetworksRequest;
import com.company.product.libs.hyperv.model.GetNetworksResponse;
import com.company.product.libs.hyperv.model.GetNodeStatusRequest;
import com.company.product.libs.hyperv.model.GetNodeStatusResponse;
import com.company.product.libs.hyperv.model.NetWork;
import com.company.product.libs.hyperv.model.Node;
import com.company.product.libs.hyperv.service.HypervService;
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
import com.company.product.utils.NetUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Discovers Hyperv nodes as hosts, looks stored hosts up by discovery item or cluster, and counts
 * their descendants.
 */
@Service("HypervHostService")
public class HostService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private HypervIdentificationService identificationService;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private LockService lockService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private ClusterService clusterService;

    private final static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Hyperv Host service");

    private final static int MAX_CANDIDATE_MATCHING_POINT = 3;

    /**
     * Matches the node to a stored host or creates a new one, then locks, refreshes and saves it.
     * Any failure is wrapped in HypervDiscoveryServiceException, and a granted lock is always
     * released in finally.
     */
    public HypervHost discover(HostDiscoveryRequest request) throws HypervDiscoveryServiceException {
        LockResult lock = null;

        try {
            Node hypervNode = request.getNode();

            RefreshContext context = request.getRefreshContext();
            HypervDiscoveryItem di = context.getDiscoveryItem();
            HypervService hypervService = context.getHypervService();

            // In cluster mode each node keeps its own node name. A single host takes the discovery
            // item's name.
            final String hostDisplayName = context.isClusterMode() ? hypervNode.getNode() : di.getName();

            String version = HypervUtils.getVersion(hypervService.getNodeVersion(hypervNode.getNode()));

            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.host.start", hostDisplayName, hypervNode.toString());

            HostIdentityInfo identity = gatherIdentityInfo(hypervService, hypervNode, version, di);
            FindLocalHostRequest findRequest = new FindLocalHostRequest().setDi(di).setIdentity(identity).setAllowAlienDi(false);
            final HypervHost foundHost = identificationService.findLocalHost(findRequest);
            // When no stored host matches, a new unsaved host with a null id is used.
            final HypervHost host = foundHost != null ? foundHost : new HypervHost();
            HypervDiscoveryItem diToMergeCandidate = null;

            if (host.getId() == null)
                host.setAdded(context.getTimestamp());

            if (context.isClusterMode()) {
                // Keep the discovery item the host was stored under, so it can be removed after
                // the host is saved under the cluster.
                diToMergeCandidate = foundHost != null ? getDi(foundHost) : null;
                // A host hangs under either the cluster or the discovery item, never both.
                host.setCluster(context.getCluster()).setDiscoveryItem(null);
            } else
                host.setCluster(null).setDiscoveryItem(di);

            // Null identity values leave the stored uuid and hostname unchanged.
            if (identity.getUuid() != null)
                host.setUuid(identity.getUuid());

            if (identity.getHostname() != null)
                host.setHostname(identity.getHostname());

            // A stored host is locked as an entity. A new host has no id, so it is locked by node
            // name and discovery item id, e.g. "pve1_42".
            if (host.getId() != null) {
                lock = lockService.lock(
                        LockRequest.exclusive(host, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                final String lockUuid = createLockUuid(di, hypervNode);
                final LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
            }

            // Without the lock, the host is returned unsaved, and a new host never gets persisted.
            if (lock.notGranted()) {
                alerter.l7warn("hyperv.services.discovery.host.cannot.lock", host.getName(), LockUtils.getBlockingActivity(lock, gr));
                return host;
            }

            Hierarchical.CONDITION condition = getCondition(hypervNode);
            BigInteger memoryBytes = BigInteger.valueOf(hypervNode.getMaxmem());
            // maxmem is in bytes, and integer division truncates to MiB. For example, 17179869184
            // bytes gives 16384.
            long memoryMb = memoryBytes.divide(BigInteger.valueOf(1024 * 1024)).longValue();
            int coreCount = hypervNode.getMaxcpu();
            GetNodeStatusResponse getNodeStatusResponse = hypervService.getNodeStatus(new GetNodeStatusRequest(hypervNode.getNode()));
            // The socket count needs a separate node-status call, and a null value here fails the
            // whole discovery.
            int socketCount = getNodeStatusResponse.getCpuInfo().getSockets().intValue();

            host.setName(hostDisplayName)
                    .setCoreCount(coreCount)
                    .setSocketCount(socketCount)
                    .setMemorySize(memoryMb)
                    .setVersion(version)
                    .setUpdated(context.getTimestamp());
            host.setCondition(condition);

            gr.write(() -> {
                gr.save(host);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.host.end", hostDisplayName, host.toString());
            });

            // The host now belongs to the cluster, so remove the standalone host DI it was found under
            if (diToMergeCandidate != null && HypervDiscoveryItem.TYPE.HOST.equals(diToMergeCandidate.getType())) {
                // A failed removal is only logged, so the host that was already saved is still
                // returned.
                try {
                    removeDiscoveryItemOperation.run(diToMergeCandidate);
                } catch (Throwable t) {
                    // log and continue
                    alerter.error(t);
                }
            }

            return host;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        } finally {
            if (lock != null)
                lockService.unlock(lock);
        }
    }

    /**
     * Only "online" maps to NORMAL. A null, "offline" or any other status maps to INACCESSIBLE.
     */
    private Hierarchical.CONDITION getCondition(Node hypervNode) {
        final String status = hypervNode.getStatus();

        if (status == null)
            return Hierarchical.CONDITION.INACCESSIBLE;

        Hierarchical.CONDITION condition;
        switch (status) {
            case "online":
                /*
                 * Host is on
                 */
                condition = Hierarchical.CONDITION.NORMAL;
                break;

            case "offline":
                /*
                * Host is off
                */
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                break;

            default:
                /*
                 * Safety branch for any other status
                 */
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                break;
        }
        return condition;
    }

    /**
     * Lock key for hosts not yet stored, in the form "<node>_<discovery item id>".
     */
    private String createLockUuid(HypervDiscoveryItem di, Node hypervHost) {
        return hypervHost.getNode() + "_" + di.getId();
    }

    /**
     * If the discovery item has a cluster, hosts come from the cluster. Otherwise they come from
     * hosts attached directly to the item.
     */
    public List<HypervHost> getByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        final HypervCluster cluster = clusterService.getByDiscoveryItem(di);
        return cluster == null ? getByDiscoveryItemDirectly(di) : getByCluster(cluster);
    }

    public List<HypervHost> getByDiscoveryItemDirectly(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(
                    HypervHost.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public List<HypervHost> getByCluster(HypervCluster cluster) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(
                    HypervHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }


    public List<HypervHost> getByCluster(HypervCluster cluster, String filter) throws HypervDiscoveryServiceException {//NOPMD
        try {
            return gr.searchByPartialName(HypervHost.class, filter, new Object[]{"cluster", cluster});
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public List<HypervHost> getByClusterAndHostUuid(HypervCluster cluster, String hostUuid) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(
                    HypervHost.class, Restriction.NAME_ASC_CI, "cluster", cluster, "uuid", hostUuid);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public List<HypervHost> getByDiscoveryItem(HypervDiscoveryItem di, String filter) throws HypervDiscoveryServiceException {//NOPMD
        try {
            return gr.searchByPartialName(HypervHost.class, filter, new Object[]{"discoveryItem", di});
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * The name and uuid come from the node. The hostname defaults to the discovery item's host and
     * is resolved from network addresses only for cluster items.
     */
    public HostIdentityInfo gatherIdentityInfo(HypervService hypervService, Node host, String version, HypervDiscoveryItem di) throws Exception {

        final String name = host.getNode();
        String hostname = di.getHost(); // default for single hosts
        
        if (di.getType().equals(HypervDiscoveryItem.TYPE.CLUSTER)) {
            // In cluster mode, resolve the hostname from the node's network addresses
            GetNetworksResponse networksResponse = hypervService.getNetworks(new GetNetworksRequest(host.getNode()));

            // Blank addresses are dropped and the rest sorted, so the "first address" fallback is
            // stable between runs.
            List<String> hosts = networksResponse.getNetWorks() != null ?
                    networksResponse.getNetWorks().stream()
                            .map(NetWork::getAddress)
                            .filter(address -> address != null && !address.isEmpty())
                            .sorted()
                            .collect(Collectors.toList())
                    :   new ArrayList<>();
            
            if (hosts.size() == 1) {
                hostname = hosts.get(0);
            } else if (hosts.isEmpty()) {
                hostname = host.getNode(); // workaround value ... use simple node-name
                alerter.l7warn("hyperv.services.host.no.hostname2", name);
            } else { // more than 1 value
                // With several addresses, prefer a reachable one close to the discovery item's
                // address. If none is reachable, fall back to the first sorted address.
                hostname = getAvailableHost(hosts, di);
                if (StringUtils.isEmpty(hostname)) {
                    hostname = hosts.get(0); // workaround value ... use first address
                    alerter.l7warn("hyperv.services.host.no.hostname3", StringUtils.join(hosts, ","));
                } else {
                    alerter.l7warn("hyperv.services.host.no.hostname4", hostname,  StringUtils.join(hosts, ","));
                }
            }            
        }
        String uuid = host.getId();
        return new HostIdentityInfo(name, uuid, hostname, version);
    }

    /**
     * Returns the reachable address sharing the longest leading IPv4 octet run with the discovery
     * item's host, or null if none answers a ping. Addresses are pinged one by one until the
     * search stops.
     */
    private String getAvailableHost(List<String> hosts, HypervDiscoveryItem di) {
        String bestCandidateHost = null;
        int bestCandidateMatchingPoint = -1;

        // If the discovery item's host is not four dot-separated parts, e.g. a hostname, prefix
        // matching is skipped and the first reachable address wins.
        String[] diIpAddressParts = splitIpAddress(di.getHost()); // ipv4 only
        for (String host : hosts) {
            boolean isAvailable = NetUtils.ping(host);
            alerter.l7info("hyperv.services.host.checking", host, isAvailable);

            if (!isAvailable)
                continue;

            if (diIpAddressParts.length != 4) { // Provided IP address is not valid so we use first available host
                bestCandidateHost = host;
                break;
            }

            String[] hostIpAddressParts = splitIpAddress(host);
            // A reachable non-IPv4 address scores 1. A later IPv4 address replaces it only with at
            // least two matching octets.
            if (hostIpAddressParts.length != 4) {
                // Address is not IPv4 but the host is available,
                // so keep it as a low-priority candidate
                if (bestCandidateMatchingPoint < 1) {
                    bestCandidateHost = host;
                    bestCandidateMatchingPoint = 1;
                }
                continue;
            }

            int matchingPoint = 0;
            for (int i = 0; i < diIpAddressParts.length; i++) {
                if (!diIpAddressParts[i].equals(hostIpAddressParts[i]))
                    break;
                matchingPoint++;
            }

            // On a tie the earlier address in sorted order is kept. A reachable IPv4 address with
            // 0 matching octets still beats the initial -1.
            if (matchingPoint <= bestCandidateMatchingPoint)
                continue;

            bestCandidateHost = host;
            bestCandidateMatchingPoint = matchingPoint;
            // The search stops at three matching octets, so a later exact four-octet match is not
            // preferred.
            if (bestCandidateMatchingPoint >= MAX_CANDIDATE_MATCHING_POINT)
                break;
        }
        return bestCandidateHost;
    }

    private static String[] splitIpAddress(String ipAddress) {
        return ipAddress.split("\\.");
    }

    public int countDescendants(@NN HypervHost host) throws HypervException {
        try {
            int total = 0;
            total += virtualMachineService.countByHost(host);
            return total;
        } catch (Throwable t) {
            throw new HypervException(t);
        }
    }

    /**
     * Counts the cluster's hosts plus each host's virtual machines. For example, two hosts with 3
     * and 4 VMs give 9.
     */
    public int countDescendantsByCluster(@NN HypervCluster cluster) throws HypervException {
        try {
            int total = 0;
            Collection<HypervHost> hosts = gr.getMultipleByAttribute(HypervHost.class, Restriction.withAlias("cluster"), "cluster", cluster);
            total += hosts.size();
            if (hosts.size() > 0) {
                for (HypervHost host : hosts) {
                    total += countDescendants(host);
                }
            }
            return total;
        } catch (Throwable t) {
            throw new HypervException(t);
        }
    }

    /**
     * Sets the condition and update time and saves right away.
     */
    public void markInaccessible(HypervHost host, DateTime currentDatetime) {
        alerter.l7info("hyperv.services.host.marking.inaccessible", host.getName());
        host.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        host.setUpdated(currentDatetime);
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
                    return (T) gr.reattach(localHost.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }
}
