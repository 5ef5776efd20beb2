/*
 * Creates and removes isolated networks through one vSphere connection opened per call from the
 * target's discovery item. Creation picks a random prefixed name, resolves the target's hosts,
 * adds the switch and port group host by host while remembering each host touched, then polls the
 * first host until a network with that name is listed and returns its managed object id. Any
 * failure during the loop or the lookup removes what was made on the remembered hosts and
 * rethrows. Removal loads the network by id, refuses names without the prefix, and removes the
 * port group and switch from every host listing the network.
 */
package com.company.product.hypervisors.vmware.job.run.action.network;

import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Isolated networks on vSphere: a standard virtual switch without uplinks, so nothing connected to
 * it reaches any other network, and a port group on it, both under the same new name, on every
 * host that the VMs of a target (an ESX host, a cluster or a resource pool) can run on. vCenter
 * shows same-named standard port groups of several hosts as one network, whose managed object id
 * is the identifier that the NIC mappings connect the recovered VMs to.
 */
@Service
public class VmwareIsolatedNetworkService {

    /**
     * Every isolated network's name starts with this, so a network of another origin is never
     * taken down.
     */
    private static final String NAME_PREFIX = "isolated-";

    /**
     * Number of ports of each new virtual switch.
     */
    private static final int SWITCH_PORT_COUNT = 128;

    /**
     * How often, and how many milliseconds apart, the new port group's network is looked up
     * before the creation counts as failed: vCenter lists it shortly after the host made it.
     */
    private static final int NETWORK_LOOKUP_ATTEMPTS = 10;
    private static final long NETWORK_LOOKUP_INTERVAL = 1000L;

    /**
     * Used to open the vSphere connection for the target.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Creates an isolated network for the target and returns the managed object id of its
     * network. A host that fails undoes what was made on the hosts before it.
     */
    public String createIsolatedNetwork(Identifiable targetLu) throws Exception {
        // The name is the prefix plus the first 8 characters of a random UUID, e.g.
        // "isolated-3f2a9c1b", and is used for both the switch and the port group.
        String name = NAME_PREFIX + UUID.randomUUID().toString().substring(0, 8);
        // The connection is closed when the method ends, whether it returns or throws.
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, toDiscoveryItemAware(targetLu))) {
            HostSystem[] hosts = resolveHosts(targetLu, si);
            // A target without hosts fails before anything is created, so there is nothing to
            // undo.
            if (hosts == null || hosts.length == 0) {
                throw new FeatureNotSupportedException("no host to create an isolated network on: " + targetLu.getName());
            }
            // Hosts are remembered right after their switch is added, before the port group, so a
            // host whose port group fails still has its switch removed.
            List<HostSystem> doneHosts = new ArrayList<>(hosts.length);
            try {
                for (HostSystem host : hosts) {
                    HostNetworkSystem networkSystem = host.getHostNetworkSystem();

                    HostVirtualSwitchSpec switchSpec = new HostVirtualSwitchSpec();
                    // Only the port count is set; the spec names no bridge.
                    switchSpec.setNumPorts(SWITCH_PORT_COUNT);
                    networkSystem.addVirtualSwitch(name, switchSpec);
                    doneHosts.add(host);

                    HostPortGroupSpec portGroupSpec = new HostPortGroupSpec();
                    portGroupSpec.setName(name);
                    portGroupSpec.setVswitchName(name);
                    // VLAN 0 and an empty network policy for the port group.
                    portGroupSpec.setVlanId(0);
                    portGroupSpec.setPolicy(new HostNetworkPolicy());
                    networkSystem.addPortGroup(portGroupSpec);
                }
                // The port groups all share the name, so the first host's listing is enough; a
                // lookup failure also undoes every host.
                return findNetworkMorId(hosts[0], name);
            } catch (Exception e) {
                // Undo errors are swallowed in removeFromHost, so the original exception is the
                // one rethrown.
                for (HostSystem host : doneHosts) {
                    removeFromHost(host, name);
                }
                throw e;
            }
        }
    }

    /**
     * Takes the isolated network of the given managed object id down on every host that has it.
     * The target only gives the connection to the vCenter or ESX host that holds the network.
     */
    public void destroyIsolatedNetwork(Identifiable targetLu, String networkMorId) throws Exception {
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, toDiscoveryItemAware(targetLu))) {
            // The target only opens the connection; the network comes from the given managed
            // object id.
            Network network = VmwareUtils.createNet(networkMorId, si);
            String name = network.getName();
            // A network without a name, or with a name lacking the prefix, is refused before any
            // host is touched.
            if (name == null || !name.startsWith(NAME_PREFIX)) {
                throw new FeatureNotSupportedException("not an isolated network: " + networkMorId);
            }
            // A network listing no hosts is left alone and no error is raised.
            HostSystem[] hosts = network.getHosts();
            if (hosts != null) {
                for (HostSystem host : hosts) {
                    HostNetworkSystem networkSystem = host.getHostNetworkSystem();
                    // The port group goes before the switch, reversing the creation order; an
                    // exception on one host ends the loop, so later hosts keep the network.
                    networkSystem.removePortGroup(name);
                    networkSystem.removeVirtualSwitch(name);
                }
            }
        }
    }

    /**
     * Undoes the creation on one host as far as it went; what is not there is not missed.
     */
    private void removeFromHost(HostSystem host, String name) {
        try {
            HostNetworkSystem networkSystem = host.getHostNetworkSystem();
            try {
                networkSystem.removePortGroup(name);
            } catch (Exception ignore) {
                // the port group was not made on this host
            }
            // Removing the switch is tried even when removing the port group failed.
            networkSystem.removeVirtualSwitch(name);
        } catch (Exception ignore) {
            // the switch was not made on this host, or the host cannot be reached any more
        }
    }

    private String findNetworkMorId(HostSystem host, String name) throws Exception {
        // Up to 10 lookups with a 1 s sleep after each miss, including the last, so a network that
        // never shows up fails after about 10 seconds.
        for (int attempt = 0; attempt < NETWORK_LOOKUP_ATTEMPTS; attempt++) {
            Network[] networks = host.getNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    if (name.equals(network.getName())) {
                        // The value of the managed object reference is the identifier returned to
                        // callers.
                        return network.getMOR().getVal();
                    }
                }
            }
            Thread.sleep(NETWORK_LOOKUP_INTERVAL);
        }
        throw new IllegalStateException("the network of port group " + name + " is not listed on host " + host.getName());
    }

    /**
     * The hosts of the target: the ESX host itself, or the hosts of the cluster or of the compute
     * resource that owns the resource pool (or vApp).
     */
    private HostSystem[] resolveHosts(Identifiable targetLu, ServiceInstance si) throws Exception {
        if (targetLu instanceof EsxHost) {
            // An ESX host is its own single host.
            return new HostSystem[]{VmwareUtils.createHostSystem(((EsxHost) targetLu).getMorId(), si)};
        } else if (targetLu instanceof Cluster) {
            return VmwareUtils.createCluster(((Cluster) targetLu).getMorId(), si).getHosts();
        } else if (targetLu instanceof ResourcePool) {
            ResourcePool resourcePool = (ResourcePool) targetLu;
            // Boolean.TRUE.equals lets a null vApp flag count as a plain resource pool.
            String type = Boolean.TRUE.equals(resourcePool.getVapp()) ? "VirtualApp" : "ResourcePool";
            // The reference type must match the object, so a vApp gets "VirtualApp"; the hosts are
            // those of the compute resource that owns the pool.
            return new com.vmware.vim25.mo.ResourcePool(si.getServerConnection(), VmwareUtils.mor(resourcePool.getMorId(), type))
                    .getOwner().getHosts();
        }
        throw new FeatureNotSupportedException("unsupported isolated network target: " + targetLu);
    }

    @SuppressWarnings("unchecked")
    private static DiscoveryItemAware<VmwareDiscoveryItem> toDiscoveryItemAware(Identifiable targetLu) {
        // The target must give access to its discovery item for the connection; the generic type
        // is not checked at runtime.
        if (!(targetLu instanceof DiscoveryItemAware)) {
            throw new FeatureNotSupportedException("unsupported isolated network target: " + targetLu);
        }
        return (DiscoveryItemAware<VmwareDiscoveryItem>) targetLu;
    }
}
