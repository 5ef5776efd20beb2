/*
 * Turns the nodes Prism reports for a cluster into host records and answers lookups of stored
 * hosts by cluster, by item and by uuid. discover reads the node's sockets, cores, memory and
 * hypervisor with a second call per node through the refresh's API client, then saves the host
 * under the item's first recorded cluster. Lookups by item or uuid go through ClusterService and
 * filter in memory. Counting descendants also goes through VirtualMachineService.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverHostRequest;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Discovers the nodes of a Nutanix cluster as hosts and looks stored hosts up.
 */
@Service("NutanixHostService")
public class HostService {

    /**
     * Divisor that turns the byte count Prism reports into megabytes for memorySize.
     */
    private static final long BYTES_IN_MB = 1024L * 1024L;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Upserts the node under the cluster of the refreshed item, matched by its uuid. Its
     * resources (sockets, cores, memory) and hypervisor are read from the node's own record,
     * memory in MB (integer division).
     */
    public NutanixHost discover(DiscoverHostRequest request) throws NutanixDiscoveryServiceException {
        try {
            GetDtoApplianceConfigurationNodeDTO node = request.getHost();
            RefreshContext context = request.getRefreshContext();
            NutanixDiscoveryItem di = context.getDiscoveryItem();
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.host.start", node.getName(), node.toString());

            List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(di);
            if (clusters.isEmpty()) {
                // Host discovery needs the cluster to be saved first. Without it the node cannot
                // be attached, so this case throws instead of saving an orphan host.
                throw new NutanixDiscoveryServiceException("no cluster is recorded for " + di.getHost());
            }
            // An item is treated as having one cluster. When it has several, the node goes under
            // the first one in NAME_ASC_CI order.
            NutanixCluster cluster = clusters.get(0);

            // This is a separate GET per node. It happens before the existing host is looked up,
            // so a failed call leaves any stored record unchanged.
            NodeResources resources = readResources(context.getApiClient(), node.getUuid());

            List<NutanixHost> found = getByUuid(di, node.getUuid());
            // Only a new host gets the Added timestamp. If several stored hosts share the uuid,
            // the first one is updated.
            NutanixHost host = found.isEmpty() ? new NutanixHost().setAdded(context.getTimestamp()) : found.get(0);
            // Null resources become 0, so a node whose details come back empty is saved with zero
            // sockets, cores and memory. Memory uses integer division: 8589934592 bytes becomes
            // 8192 MB, and 1048575 bytes becomes 0.
            host.setCluster(cluster)
                .setUuid(node.getUuid())
                .setName(node.getName())
                .setSocketCount(resources.numCpuSockets == null ? 0 : resources.numCpuSockets)
                .setCoreCount(resources.numCpuCores == null ? 0 : resources.numCpuCores)
                .setMemorySize(resources.memoryCapacityInBytes == null ? 0L : resources.memoryCapacityInBytes / BYTES_IN_MB)
                .setVersion(resources.hypervisorFullName)
                .setHypervisorAddress(resources.hypervisorAddress)
                .setUpdated(context.getTimestamp());
            // Rediscovering a node sets it back to NORMAL, undoing an earlier markInaccessible.
            host.setCondition(Hierarchical.CONDITION.NORMAL);

            gr.save(host);
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.host.end", node.getName(), host.toString());
            return host;
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private static NodeResources readResources(ApiClient2 apiClient, String uuid) throws Exception {
        NodeResources resources = apiClient.invokeAPI("GET", "/hosts/" + URLEncoder.encode(uuid, StandardCharsets.UTF_8.name()), null, null, NodeResources.class);
        // A null answer is replaced by an empty holder, so every field reads as null and the
        // defaults above apply.
        return resources == null ? new NodeResources() : resources;
    }

    public List<NutanixHost> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            // Hosts come back in NAME_ASC_CI order, so counts and sums over them are independent
            // of save order.
            return gr.getMultipleByAttribute(NutanixHost.class, Restriction.NAME_ASC_CI, NutanixHost.COLUMN_CLUSTER, cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The hosts of every cluster of the item.
     */
    public List<NutanixHost> getByDiscoveryItemDirectly(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        List<NutanixHost> hosts = new ArrayList<>();
        // Clusters are visited in their NAME_ASC_CI order, and within each cluster the hosts in
        // the same order.
        for (NutanixCluster cluster : clusterService.getByDiscoveryItem(di)) {
            hosts.addAll(getByCluster(cluster));
        }
        return hosts;
    }

    /**
     * The uuid is matched in memory against every host of the item, not by a query. An empty list
     * means the node has not been recorded under this item.
     */
    public List<NutanixHost> getByUuid(NutanixDiscoveryItem di, String uuid) throws NutanixDiscoveryServiceException {
        List<NutanixHost> hosts = new ArrayList<>();
        for (NutanixHost host : getByDiscoveryItemDirectly(di)) {
            if (host.getUuid().equals(uuid)) {
                hosts.add(host);
            }
        }
        return hosts;
    }

    /**
     * Counts the cluster's hosts plus the cluster's virtual machines.
     */
    public int countDescendantsByCluster(@NN NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        // Example: a cluster with 3 hosts and 20 virtual machines counts 23.
        return getByCluster(cluster).size() + virtualMachineService.getByCluster(cluster).size();
    }

    /**
     * Sets the condition and update time and saves right away.
     */
    public void markInaccessible(NutanixHost host, DateTime currentDatetime) {
        // Unlike discover, this logs without the item prefix and has no try block, so a failing
        // save propagates unwrapped.
        alerter.l7info("nutanix.services.host.marking.inaccessible", host.getName());
        host.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        host.setUpdated(currentDatetime);
        gr.save(host);
    }

    /**
     * The node properties read here, as the Prism v2 API names them (snake case on the wire).
     */
    static class NodeResources {
        private Integer numCpuSockets;
        private Integer numCpuCores;
        private Long memoryCapacityInBytes;
        private String hypervisorAddress;
        private String hypervisorFullName;
    }
}
