/*
 * Static helpers for Proxmox integration: building ProxmoxService clients, fetching VM
 * configurations, checking version bounds, and classifying storage, errors, power state and host
 * state. Overloads that take a GenericResolver run inside gr.readAndReturn and reattach the entity
 * they are given before following its associations. The client overloads chain from a VM to its
 * host, and from a host to its discovery item plus host name or IP. At that last step the proxy
 * transporter of the discovery item, when one is set, is converted to ProxyTransporterHostInfo;
 * with none, the service receives null for the proxy.
 */
package com.company.product.hypervisors.proxmox.util;

import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Objects;

public class ProxmoxUtils {

    public static ProxmoxService createProxmoxService(final GenericResolver gr, final ProxmoxDiscoveryItem discoveryItem, final String host) throws Exception {
        // Reattaching inside the read closure lets the discovery item's proxy transporter lookup
        // and credentials be read within the session.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxDiscoveryItem di = gr.reattach(discoveryItem);
                TransporterHost proxyTransporter = getProxyTransporter(gr, di);
                ProxyTransporterHostInfo proxyHostInfo = proxyTransporter == null ? null : toProxyTransporterHostInfo(proxyTransporter);
                // The result is cast unchecked to the caller's type; the service uses the host
                // argument with the port, username and password of the discovery item.
                return (T) new ProxmoxService(
                        host,
                        di.getPort(),
                        di.getUsername(),
                        di.getPassword(),
                        proxyHostInfo
                );
            }
        });
    }

    /**
     * Resolves the discovery item and host name or IP from the reattached host, then delegates to
     * the discovery-item overload, which opens its own nested readAndReturn.
     */
    public static ProxmoxService createProxmoxService(final GenericResolver gr, final ProxmoxHost host) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxHost localHost = gr.reattach(host);
                return (T) createProxmoxService(gr, localHost.getDiscoveryItem(), localHost.getHostNameOrIp());
            }
        });
    }

    /**
     * Takes the host from the VM as passed; the host overload then reattaches it.
     */
    public static ProxmoxService createProxmoxService(final GenericResolver gr, final VirtualMachine virtualMachine) throws Exception {
        return createProxmoxService(gr, virtualMachine.getHost());
    }

    /**
     * Builds the client from plain host info rather than persisted entities, copying the seven
     * proxy fields in the same order as toProxyTransporterHostInfo when proxy info is present; any
     * Throwable is rethrown wrapped in ProxmoxException.
     */
    public static ProxmoxService createProxmoxService(ProxmoxHypervisorHostInfo hostInfo) throws ProxmoxException {
        try {
            ProxyTransporterHostInfo proxyTrans = null;
            if (hostInfo.getProxyHostInfo() != null) {
                proxyTrans = new ProxyTransporterHostInfo(
                        hostInfo.getProxyHostInfo().getHost(),
                        hostInfo.getProxyHostInfo().getPort(),
                        hostInfo.getProxyHostInfo().getKey(),
                        hostInfo.getProxyHostInfo().getFingerprint(),
                        hostInfo.getProxyHostInfo().getUuid(),
                        hostInfo.getProxyHostInfo().isActiveDirectConnect(),
                        hostInfo.getProxyHostInfo().getInternalPort()
                );
            }
            return new ProxmoxService(
                    hostInfo.getHost(),
                    hostInfo.getPort(),
                    hostInfo.getUsername(),
                    hostInfo.getPassword(),
                    proxyTrans
            );
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }

    /**
     * Issues one getVirtualMachineConfig request for the given node and numeric VM id and returns
     * its VM config.
     */
    public static VirtualMachineConfig createVm(String node, Long vmId, ProxmoxService proxmoxService) throws Exception {
        return proxmoxService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(node, vmId)).getVmConfig();
    }

    public static VirtualMachineConfig createVm(String uuid, String nodeId, ProxmoxHypervisorHostInfo hostInfo) throws Exception {
        // The uuid must be a decimal number, since "101" becomes 101 while a non-numeric string
        // throws NumberFormatException.
        Long vmId = Long.valueOf(uuid);
        ProxmoxService proxmoxService = createProxmoxService(hostInfo);
        return createVm(nodeId, vmId, proxmoxService);
    }

    /**
     * The node comes from the host's API host id and the string VM id is parsed as a Long before
     * the config request.
     */
    public static VirtualMachineConfig createVm(final GenericResolver gr, final ProxmoxHost host, final String vmId) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxHost localHost = gr.reattach(host);
                ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, localHost.getDiscoveryItem(), localHost.getHostNameOrIp());
                return (T) ProxmoxUtils.createVm(localHost.getApiHostId(), Long.valueOf(vmId), proxmoxService);
            }
        });
    }

    /**
     * Reattaches the VM, then builds the client from its host and requests the config using that
     * host's API host id and the VM's own id.
     */
    public static VirtualMachineConfig createVm(final GenericResolver gr, final VirtualMachine virtualMachine) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVm = gr.reattach(virtualMachine);
                ProxmoxHost host = localVm.getHost();
                ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, host);
                return (T) ProxmoxUtils.createVm(host.getApiHostId(), localVm.getVmId(), proxmoxService);
            }
        });
    }

    public static boolean isBelowMinimumSupportedVersion(final String version) {
        // A null version counts as below the minimum, so unknown versions fail this check.
        return version == null || VersionComparator.compare(version, "8.0", 1) < 0;
    }

    public static boolean isAboveMaximumSupportProxmoxVersion(final String version) {
        // A null version is never treated as above the maximum.
        return version != null && VersionComparator.compare(version, "8.2", 1) > 0;
    }

    /**
     * Ignores the version and always returns 1.
     */
    public static Long getMaxSupportedHwVersion(String version) {
        return 1L;
    }

    public static boolean isWindowsPlatform(String osType) {
        // Case-insensitive substring match, so "win10" gives true and "l26" false; osType must be
        // non-null.
        return osType.toLowerCase().contains("win");
    }

    /**
     * Requires content that contains "images" and a non-null type other than iscsi in any letter
     * case; missing content or type gives false.
     */
    public static boolean isSupportedStorage(ProxmoxStorage storage){
        return storage.getContent() != null &&
                storage.getContent().contains("images") &&
                storage.getType() != null &&
                !storage.getType().equalsIgnoreCase("iscsi");
    }

    public static boolean isSystemStorage(String type){
        // Calls equalsIgnoreCase on the literals, so a null type gives false instead of throwing.
        return "pbs".equalsIgnoreCase(type) || "esxi".equalsIgnoreCase(type);
    }

    public static Hierarchical.CONDITION resolveCondition(Throwable throwable) {
        // Defaults to INACCESSIBLE; only an InvalidTargetHostException or ProxmoxNotFoundException
        // found as the root cause switches it to NOT_FOUND.
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;
        Throwable cause = Utils.getRootCause(throwable);
        if (cause instanceof InvalidTargetHostException || cause instanceof ProxmoxNotFoundException) {
            condition = Hierarchical.CONDITION.NOT_FOUND;
        }
        return condition;
    }

    /**
     * Checks only the throwable itself, not its causes, unlike resolveCondition.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t instanceof AuthInvalidException;
    }

    /**
     * True only when the cluster is present, has an id and has type "cluster" in any case; a
     * standalone node without cluster data gives false.
     */
    public static boolean hasClusterInfo(ProxmoxService proxmoxService) throws ProxmoxException {
        try {
            Cluster cluster = proxmoxService.getCluster().getCluster();
            // A non-null id with a null type throws inside the try, and the catch rethrows it as a
            // ProxmoxException.
            return !(cluster == null || cluster.getId() == null || !cluster.getType().equalsIgnoreCase("cluster"));
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }

    /**
     * Wraps any failure of the cluster call in ProxmoxException so callers handle a single
     * exception type.
     */
    public static ClusterResponse getCluster(ProxmoxService proxmoxService) throws ProxmoxException  {
        try {
            return proxmoxService.getCluster();
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }

    public static boolean isAccessForbiddenException(Throwable t) {
        return t instanceof AccessForbiddenException;
    }

    public static String getClusterUuid(Cluster cluster) {
        return cluster.getId();
    }

    /**
     * Exact, case-sensitive match, so "running" gives ON, "stopped" gives OFF and anything else,
     * such as "paused", gives UNKNOWN; a null status throws from the switch.
     */
    public static VmSummaryProvider.POWER_STATE resolvePowerState(String proxmoxVmStatus){
        VmSummaryProvider.POWER_STATE powerState;
        switch (proxmoxVmStatus){
            case "running":
                powerState = VmSummaryProvider.POWER_STATE.ON;
                break;
            case "stopped":
                powerState = VmSummaryProvider.POWER_STATE.OFF;
                break;
            default:
                powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
                break;
        }
        return powerState;
    }

    public static boolean isHostOnline(String hostState) {
        // Case-sensitive, and a null state gives false.
        return "online".equals(hostState);
    }

    public static boolean isVmTemplate(VirtualMachineConfig vmConfig) {
        // Only a template value of exactly 1 marks a template; null or any other value gives
        // false.
        return vmConfig.getTemplate() != null && vmConfig.getTemplate() == 1 ;
    }

    public static TransporterHost getProxyTransporter(GenericResolver gr, ProxmoxDiscoveryItem di) {
        // Returns null without any lookup when no proxy vid is set; otherwise the inventory object
        // is cast to TransporterHost.
        return di.getProxyTransporterVid() == null ? null : (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
    }

    public static String getVersion(GetVersionResponse versionResponse) {
        // A null response, or a null or empty version, yields "0".
        if (versionResponse == null || versionResponse.getVersion() == null || versionResponse.getVersion().isEmpty()) {
            return "0";
        }
        return versionResponse.getVersion();
    }

    /**
     * Takes the address from getHostBaseOnActiveDirectConnect and the key, fingerprint and uuid
     * from the runtime info, which must therefore be non-null.
     */
    public static ProxyTransporterHostInfo toProxyTransporterHostInfo(TransporterHost transporterHost) {
        return new ProxyTransporterHostInfo(
                transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.getPort(),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort()
        );
    }

    /**
     * Uses only the discovery item of the first host in the record to find the proxy; a null or
     * empty host list gives null.
     */
    public static TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr, ProxmoxDeploymentInfo proxmoxDeploymentInfo) throws Exception {
        TransporterHost proxyTransporter = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxDeploymentInfo hdi = gr.reattach(proxmoxDeploymentInfo);
                List<ProxmoxHost> hosts = hdi.getProxmoxHosts();
                return (T) (Objects.nonNull(hosts) && !hosts.isEmpty() ? getProxyTransporter(gr, hosts.get(0).getDiscoveryItem()) : null);
            }
        });
        return proxyTransporter;
    }

    /**
     * Reattaches the VM and its discovery item in one read; the proxy lookup then runs on that
     * returned item outside the closure.
     */
    public static TransporterHost getProxyTransporterFromVm(GenericResolver gr, VirtualMachine vm) throws Exception {
        TransporterHost proxyTransporter = null;
        ProxmoxDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine localPm = gr.reattach(vm);
                return (T) gr.reattach(localPm.getDiscoveryItem());
            }
        });
        // A VM without a discovery item yields null rather than a lookup.
        if(Objects.nonNull(di)){
            proxyTransporter = getProxyTransporter(gr, di);
        }
        return proxyTransporter;
    }

}
