/*
 * Looks up and edits transporter hosts linked to Proxmox hosts and discovery items, using the
 * GenericResolver to reattach passed-in entities before walking their lazy associations.
 * Transporters are found in four ways: through the Proxmox deployment info on each transporter,
 * through inventory virtual machines matched by vid, through a DAO query by host id, or through
 * ProxmoxUtils for the proxy transporter of a discovery item. Most methods wrap any Throwable in
 * one service exception type. removeProxmoxHostsFromDeploymentInfo is the only method that saves
 * entities, and it may turn a transporter back into a generic one.
 */
package com.company.product.hypervisors.proxmox.transporter.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Use this service to retrieve and update properties related to Proxmox hosts
 * that are also Proxmox transporters.
 */
@Service
public class ProxmoxTransporterHostService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private ProxmoxTransporterHostDao proxmoxTransporterHostDao;
    @Autowired
    private InventoryNodeService inventoryNodeService;
    @Autowired
    private TransporterService transporterService;

    /**
     * Scans every transporter that has Proxmox deployment info and keeps it when at least one of
     * its hosts shares a discovery item with di, as judged by sharesSameDiscoveryItem. The break
     * stops at the first matching host, so each transporter is added at most once.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(ProxmoxDiscoveryItem di) throws ProxmoxTransporterHostServiceException {
        try {
            di = gr.reattach(di);
            List<TransporterHost> result = new ArrayList<>();
            List<TransporterHost> allProxmoxTransporters = getProxmoxTransporters();
            for (TransporterHost th : allProxmoxTransporters) {
                ProxmoxDeploymentInfo deploymentInfo = th.getProxmoxDeploymentInfo();
                if (deploymentInfo != null && deploymentInfo.getProxmoxHosts() != null) {
                    for(ProxmoxHost proxmoxHost : deploymentInfo.getProxmoxHosts()) {
                        if (di.sharesSameDiscoveryItem(proxmoxHost.getDiscoveryItem())) {
                            result.add(th);
                            break;
                        }
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            throw new ProxmoxTransporterHostServiceException(t);
        }
    }

    /**
     * Finds transporters by the virtual machines of a discovery item rather than by its hosts:
     * each VM that the inventory lists under this discovery item node is mapped by vid to a
     * transporter, and VMs with no transporter are skipped. A null di, or one with no id yet,
     * gives an empty list instead of an exception.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getVmAgentsByDi(ProxmoxDiscoveryItem di) throws ProxmoxTransporterHostServiceException {
        List<TransporterHost> result = new ArrayList<>();
        if (di == null || di.getId() == null) {
            return result;
        }
        String nodeType = ApiConstants.PROXMOX_TYPE.PROXMOX_DISCOVERY_ITEM.toString();
        Long id = di.getId();
        try {
            List<InventoryNode> lst = inventoryNodeService.listVirtualMachine(nodeType, id);
            for (InventoryNode inventoryNode : lst) {
                // The cast expects listVirtualMachine to return VirtualMachineNodeDto entries; any
                // other node type raises ClassCastException, which is wrapped below.
                String vid = ((VirtualMachineNodeDto) inventoryNode).getVid();
                TransporterHost th = transporterService.getByVmVid(vid);
                if (th != null) {
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new ProxmoxTransporterHostServiceException(t);
        }
    }

    /**
     * Returns the transporter host running on the provided Proxmox host
     * or null if none.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporterOnProxmoxHost(ProxmoxHost host) throws ProxmoxTransporterHostServiceException {
        // The DAO returns only an id, so the entity is loaded through the resolver in a second
        // step; when no transporter matches, null is returned without that second lookup.
        try {
            Long id = proxmoxTransporterHostDao.getTransporterIdByHostId(host.getId());
            return (id == null) ? null : gr.get(TransporterHost.class, id);
        } catch (Throwable t) {
            throw new ProxmoxTransporterHostServiceException(t);
        }
    }

    /**
     * Returns the ID of the transporter associated to the provided Proxmox host id, or null.
     */
    @Transactional(readOnly = true)
    public Long getTransporterIdOnProxmoxHost(ProxmoxHost host) throws ProxmoxTransporterHostServiceException {
        // Same DAO query as getTransporterOnProxmoxHost, but the entity is not loaded, for callers
        // that need only the id.
        try {
            return proxmoxTransporterHostDao.getTransporterIdByHostId(host.getId());
        } catch (Throwable t) {
            throw new ProxmoxTransporterHostServiceException(t);
        }
    }

    /**
     * Removes the provided hosts from the provided transporter.
     * If the transporter no longer references any deployment info, it is
     * converted back to a generic transporter.
     */
    @Transactional(readOnly = false)
    public void removeProxmoxHostsFromDeploymentInfo(TransporterHost th, List<ProxmoxHost> hosts) throws TransporterHostServiceException {
        // Precondition: th must have Proxmox deployment info, otherwise the removal fails on null
        // and the error comes back as TransporterHostServiceException.
        try {
            TransporterHost transporterHost = gr.reattach(th);
            ProxmoxDeploymentInfo deploymentInfo = transporterHost.getProxmoxDeploymentInfo();
            deploymentInfo.removeProxmoxHosts(hosts);
            gr.save(deploymentInfo);

            // The transporter still counts as referenced if it keeps any Proxmox host or has
            // Hyper-V, physical or Oracle RMAN deployment info. For example, removing the last
            // Proxmox host from a transporter that also has Hyper-V info keeps it locked and keeps
            // its type, and only clears its Proxmox deployment info.
            boolean hasHost = !deploymentInfo.getProxmoxHosts().isEmpty();
            boolean hasHyperv = transporterHost.getHypervDeploymentInfo() != null;
            boolean hasPhysical = transporterHost.getPhysicalDeploymentInfo() != null;
            boolean hasOracleRman = transporterHost.getOracleRmanDeploymentInfo() != null;

            boolean hasReferencedItems = hasHost || hasHyperv || hasPhysical || hasOracleRman;
            transporterHost.setPreventModification(hasReferencedItems);
            // An emptied deployment info is unlinked, so the NOT_NULL filter in
            // getProxmoxTransporters no longer returns this transporter.
            if (!hasHost) {
                transporterHost.setProxmoxDeploymentInfo(null);
            }
            gr.save(transporterHost);

            // Only a transporter left with no deployment info of any kind is converted to GENERIC,
            // after it has been saved unlocked.
            if (!hasReferencedItems) {
                transporterHostService.changeType(transporterHost, TransporterHost.TYPE.GENERIC);
            }

        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    public List<TransporterHost> getProxmoxTransporters() throws TransporterHostServiceException {
        try {
            Filter filter = null;
            try {
                filter = Filter.create(
                        FilterCriterion.create("proxmoxDeploymentInfo", FilterCriterion.TYPE.NOT_NULL)
                        );
                return gr.getList(TransporterHost.class, filter).getList();
            } catch (Throwable t) {
                throw new TransporterHostServiceException(t);
            }
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<ProxmoxHost> getProxmoxHosts(TransporterHost th) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            gr.initialize(th.getProxmoxDeploymentInfo().getProxmoxHosts());
            return th.getProxmoxDeploymentInfo().getProxmoxHosts();
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Gets the Proxmox DI of the first host of the transporter's deployment info.
     */
    public ProxmoxDiscoveryItem getFirstDiscoveryItem(final TransporterHost th) throws Exception {

        // Runs inside a resolver read closure instead of @Transactional, and returns null when the
        // transporter has no Proxmox deployment info. Only the first host counts: hosts [h1, h2]
        // yield the discovery item of h1. Exceptions are not wrapped and propagate as the declared
        // Exception.
        return (ProxmoxDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                if (localTh.getProxmoxDeploymentInfo() != null) {
                    ProxmoxDiscoveryItem di = localTh.getProxmoxDeploymentInfo().getProxmoxHosts().get(0).getDiscoveryItem();
                    return (T) gr.reattach(di);
                }
                return null;
            }
        });

    }

    @Transactional(readOnly = true)
    public TransporterHost getProxyTransporterOnVirtualMachine(VirtualMachine v) throws TransporterHostServiceException {
        // Copied into a final local so that the anonymous closure can capture it.
        final VirtualMachine vm = v;
        try {
            // The VM and its discovery item are reattached inside the closure so that the lazy
            // discovery item link can be followed in that read context; ProxmoxUtils then picks
            // the proxy transporter for that item, which may be null.
            ProxmoxDiscoveryItem di = (ProxmoxDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() {
                    VirtualMachine virtualMachine = gr.reattach(vm);
                    return (T) gr.reattach(virtualMachine.getDiscoveryItem());
                }
            });

            TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
            return (proxyTransporter == null) ? null : proxyTransporter;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }

    }

    /**
     * Same steps as getProxyTransporterOnVirtualMachine, but it starts from the discovery item of
     * a Proxmox host instead of a VM.
     */
    @Transactional(readOnly = true)
    public TransporterHost getProxyTransporterOnHost(ProxmoxHost h) throws TransporterHostServiceException {
        // Copied into a final local so that the anonymous closure can capture it.
        final ProxmoxHost host = h;
        try {
            ProxmoxDiscoveryItem di = (ProxmoxDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() {
                    ProxmoxHost proxmoxHost = gr.reattach(host);
                    return (T) gr.reattach(proxmoxHost.getDiscoveryItem());
                }
            });

            TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
            return (proxyTransporter == null) ? null : proxyTransporter;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }
}
