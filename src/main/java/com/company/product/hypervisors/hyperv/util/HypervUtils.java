/*
 * Static helpers for managing Hyper-V hosts over WS-Man. They build HypervService connections,
 * routed through a proxy transporter when the discovery item names one, and look up
 * Msvm_ComputerSystem objects by instance id. They also classify host version strings by major
 * version and build number into feature flags and hardware-version limits, parse WMI object paths
 * and cluster data, and drive VM power-off and integration-services waits. The entity-based
 * overloads run inside GenericResolver read closures and reattach each entity first, chaining VM
 * to host to discovery item to service. The class holds no mutable state, and its waits block the
 * calling thread with Thread.sleep at a fixed poll interval.
 */
package com.company.product.hypervisors.hyperv.util;

import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.NotAuthorizedException;
import intel.management.wsman.core.model.hyperv.HypervVersion;
import intel.management.wsman.core.model.hyperv.IntegrationServicesData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_ClusterUtilities;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.services.HypervVirtualMachineService;
import intel.management.wsman.core.system.WsmanException;
import intel.management.wsman.core.system.WsmanFault;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;

public class HypervUtils {
    /**
     * Matches either a drive-letter path (a letter, a colon, a backslash, then characters other
     * than *, |, ", <, >, ? or newline) or any string that starts with two backslashes and
     * contains another backslash; the class in the first alternative also admits the '|'
     * character.
     */
    private static final String REGEX_DRIVE_PATH = "([A-Z|a-z]:\\\\[^*|\"<>?\\n]*)|(\\\\\\\\.*?\\\\.*)";
    private static final String HYPERV_SHARE_DISK_EXTENSION = "vhds";
    /**
     * Poll interval in milliseconds shared by the integration-services wait and the guest shutdown
     * wait.
     */
    private static final long CHECK_STATE_WAIT = 5 * 1000;
    /**
     * Guest shutdown is polled for at most 120000 ms, which at the 5000 ms interval is 24 state
     * checks before a hard state change is requested.
     */
    private static final long GUEST_SHUTDOWN_TIMEOUT = 2 * 60 * 1000;
    /**
     * The no-argument wait overload uses a 300000 ms timeout and then sleeps a further 120000 ms
     * after the integration services are seen.
     */
    private static final long DEFAULT_WAIT_FOR_IS_TIMEOUT = 5 * 60 * 1000;
    private static final long DEFAULT_WAIT_FOR_IS_DELAY = 2 * 60 * 1000;

    /**
     * Only the constant's name escapes this class, because detectPathType returns the enum's
     * toString rather than the enum itself.
     */
    private enum PathType{
        DRIVE,
        SHARE
    }
    
    /**
     * Every field except the host name comes from the discovery item, and the host address is
     * passed separately so that one discovery item can serve several hosts.
     */
    public static HypervService createHypervService(GenericResolver gr, HypervDiscoveryItem discoveryItem, String host) throws Exception  {
        return (HypervService) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The discovery item is reattached before its proxy vid and credentials are read,
                // so those reads happen inside the resolver's read closure.
                HypervDiscoveryItem di = gr.reattach(discoveryItem);
                TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di);
                // When the discovery item names no proxy transporter, null proxy info is passed to
                // HypervService.create.
                ProxyTransporterHostInfo proxyHostInfo = proxyTransporter == null ? null : HypervUtils.toProxyTransporterHostInfo(proxyTransporter);
                return (T) HypervService.create(host, di.getPort(), di.getUsername(), di.getPassword(), proxyHostInfo);
            }
        });
    }

    /**
     * Uses the host's discovery item for credentials and the host's name or IP as the address;
     * this opens a nested readAndReturn through the discovery-item overload.
     */
    public static HypervService createHypervService(GenericResolver gr, HypervHost host) throws Exception  {
        return (HypervService) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                HypervHost localHost = gr.reattach(host);
                return (T) createHypervService(gr, localHost.getDiscoveryItem(), localHost.getHostNameOrIp());
            }
        });
    }

    /**
     * Resolves the VM's owning host inside a read closure and delegates to the host overload, so
     * one call walks VM, host and discovery item.
     */
    public static HypervService createHypervService(GenericResolver gr, VirtualMachine vm) throws Exception {
        return (HypervService) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVm = gr.reattach(vm);
                HypervHost host = localVm.getHost();
                return (T) createHypervService(gr, host);
            }
        });
    }

    /**
     * Needs no resolver; proxy fields are copied one by one from the plugin host info into a
     * ProxyTransporterHostInfo, and a null proxy host info leaves the proxy argument null.
     */
    public static HypervService createHypervService(HypervHypervisorHostInfo hostInfo) throws HypervException {
        ProxyTransporterHostInfo proxyTrans = null;
        if (hostInfo.getProxyHostInfo() != null) {
            proxyTrans = new ProxyTransporterHostInfo(
                    hostInfo.getProxyHostInfo().getHost(),
                    hostInfo.getProxyHostInfo().getPort(),
                    hostInfo.getProxyHostInfo().getKey(),
                    hostInfo.getProxyHostInfo().getFingerprint(),
                    hostInfo.getProxyHostInfo().getUuid(),
                    hostInfo.getProxyHostInfo().isActiveDirectConnect(),
                    hostInfo.getProxyHostInfo().getInternalPort());
        }
        return HypervService.create(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword(), proxyTrans);
    }

    public static Msvm_ComputerSystem createVm(VirtualMachine vm, HypervService hypervService) throws HypervException {
        // Each createVm overload parses the uuid with InstanceId.fromInstanceId and calls getVm on
        // a new HypervVirtualMachineService over the service's connection; the overloads differ
        // only in how they obtain that service.
        InstanceId instanceId = InstanceId.fromInstanceId(vm.getUuid());
        return new HypervVirtualMachineService(hypervService.getConnection())
                .getVm(instanceId);
    }

    /**
     * Builds a fresh HypervService on every call, so repeated lookups against the same host do not
     * share a service.
     */
    public static Msvm_ComputerSystem createVm(String uuid, HypervHypervisorHostInfo hostInfo) throws HypervException  {
        InstanceId instanceId = InstanceId.fromInstanceId(uuid);
        HypervService hypervService = createHypervService(hostInfo);
        return new HypervVirtualMachineService(hypervService.getConnection())
                .getVm(instanceId);
    }
    
    public static Msvm_ComputerSystem createVm(String uuid, HypervService hypervService) throws HypervException {
        InstanceId instanceId = InstanceId.fromInstanceId(uuid);
        return new HypervVirtualMachineService(hypervService.getConnection())
                .getVm(instanceId);
    }

    public static Msvm_ComputerSystem createVm(String uuid, GenericResolver gr, HypervHost host) throws Exception {
        HypervService hypervService = createHypervService(gr, host);
        InstanceId instanceId = InstanceId.fromInstanceId(uuid);
        return new HypervVirtualMachineService(hypervService.getConnection())
                .getVm(instanceId);
    }

    public static Msvm_ComputerSystem createVm(GenericResolver gr, VirtualMachine virtualMachine) throws Exception {
        HypervService hypervService = createHypervService(gr, virtualMachine);
        InstanceId instanceId = InstanceId.fromInstanceId(virtualMachine.getUuid());
        return new HypervVirtualMachineService(hypervService.getConnection())
                .getVm(instanceId);
    }
    
    /**
     * @param version
     *            - HW version in X.Y format.
     * @return long - hw version without any '.' characters.
     */
    public static Long extractHwVersion(String version) {
        // A null or empty version gives null rather than an exception.
        if (version == null || version.isEmpty()) {
            return null;
        }

        int start = version.indexOf(".");
        // Requires a dot after at least one character: "9.0" gives 90, "10.0" gives 100 and
        // "1.2.3" gives 123, while "8" (no dot) and ".5" (dot at index 0) both give null.
        if (start > 0) {
            try {
                return Long.valueOf(version.replace(".", ""));
            } catch (Throwable t) {
                // A parse failure such as "a.b" is printed and swallowed, and the method falls
                // through to return null.
                t.printStackTrace();
            }
        }

        return null;
    }

    public static boolean isBelowMinimumSupportedHypervVersion(String version) {
        return isBelowHyperv2012(version);
    }

    /**
     * A null version is never above the maximum, while isBelowHyperv2012 treats null as below, so
     * an unknown version fails the minimum check instead.
     */
    public static boolean isAboveMaximumSupportHypervVersion(String version) {
        return version != null && VersionComparator.compare(version, "10.0", 2) > 0;
    }

    /**
     * Delegated to by isBelowMinimumSupportedHypervVersion; null counts as below, and otherwise
     * VersionComparator decides with "6.2" as the threshold.
     */
    public static boolean isBelowHyperv2012(String version) {
        return version == null || VersionComparator.compare(version, "6.2", 2) < 0; //Hyper-V 2012
    }
    
    private static boolean isHyperv2012r2(String version) {
        return version != null && version.startsWith("6.3"); //Hyper-V 2012 R2
    }
    
    private static boolean isHyperv2016(String version) {
        // The 2016, 2019, 20H1, 2022 and 2025 checks all require a "10.0" prefix and then split on
        // build number alone; "10.0.14393" has build 14393, below 17623, so it counts as 2016.
        return version != null && version.startsWith("10.0") && extractBuildNumber(version) < 17623; //Hyper-V 2016
    }

    private static boolean isHyperv2019(String version) {
        if(version != null && version.startsWith("10.0")){
            int buildNumber = extractBuildNumber(version);
            // The 17623 to 19040 range is 2019, so "10.0.17763" is 2019 and "10.0.19041" falls
            // into isHyperv20H1AndAbove instead.
            return buildNumber >= 17623 && buildNumber < 19041/*20h1*/;
        }
        return false;
    }

    private static boolean isHyperv20H1AndAbove(String version) {
        return version != null && version.startsWith("10.0") && extractBuildNumber(version) >= 19041/*20h1*/; //Hyper-V 20h1 and above
    }

    private static boolean isHyperv2022AndAbove(String version) {
        // The 2022 and 2025 thresholds overlap the 20H1-and-above range, so a build of 20348 or
        // more satisfies 20H1, 2022 and, from 25921, 2025 at the same time.
        return version != null && version.startsWith("10.0") && extractBuildNumber(version) >= 20348; //2022
    }

    private static boolean isHyperv2025AndAbove(String version) {
        return version != null && version.startsWith("10.0") && extractBuildNumber(version) >= 25921; //2025
    }

    /**
     * Takes the third dot-separated part, so "10.0.17763" gives 17763; a "10.0" string with fewer
     * than three parts makes this throw, which reaches any caller that has already matched the
     * "10.0" prefix.
     */
    private static int extractBuildNumber(String version) {
        return Integer.parseInt(version.split("\\.")[2]);
    }

    private static boolean isHyperv2019AndAbove(String version) {
        return isHyperv2019(version) || isHyperv20H1AndAbove(version);
    }
    
    /**
     * Builds the 2016-and-above family from the disjoint build ranges; RTC support, app-aware mode
     * and ignoring physical disks are all gated on this.
     */
    private static boolean isHyperv2016AndAbove(String version) {
        return isHyperv2016(version) || isHyperv2019AndAbove(version); 
    }

    public static boolean isRTCSupport(String version) {
        return isHyperv2016AndAbove(version); 
    }
    
    /**
     * Checks run from the newest release down because the ranges overlap: "10.0.26100" stops at
     * 120, "10.0.20348" gives 100, "10.0.17763" gives 90, "10.0.14393" gives 80 and "6.3.9600"
     * gives 50, while null, 6.2 and anything unmatched fall through to 40.
     */
    public static Long getMaxSupportedHwVersion(String version) {
        if (isHyperv2025AndAbove(version)) {
            return 120l;
        } else if (isHyperv2022AndAbove(version)) {
            return 100l;
        } else if (isHyperv2019AndAbove(version)) {
            return 90l;
        } else if (isHyperv2016(version)) {
            return 80l;
        } else if (isHyperv2012r2(version)) {
            return 50l;
        } else {
            return 40l;
        }
    }

    public static boolean isWindowsPlatform(Long osPlatformId) {
        // Accepts platform ids 0 through 3 inclusive; null or negative ids are not Windows.
        return osPlatformId != null && osPlatformId >= 0L && osPlatformId <= 3L;
    }

    public static boolean isNativeAppAwareModeSupport(String version, Long osPlatformId) {
        return isHyperv2016AndAbove(version) && isWindowsPlatform(osPlatformId);
    }

    public static boolean canIgnorePhysicalDisk(String version) {
        return isHyperv2016AndAbove(version); //2016 and above
    }

    public static Hierarchical.CONDITION resolveCondition(Throwable throwable) {
        // Starts as INACCESSIBLE and changes only when the root cause is a WsmanException whose
        // fault code equals one specific value, which maps to NOT_FOUND.
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;
        Throwable cause = Utils.getRootCause(throwable);
        if (cause instanceof WsmanException) {
            WsmanFault fault = ((WsmanException)cause).getFault();
            final String codeStr = fault == null ? null : fault.getCode();
            if (codeStr != null && !codeStr.isEmpty()) {
                // The fault code string is parsed as a decimal long, so a non-numeric code throws
                // NumberFormatException out of this method.
                Long code = Long.valueOf(codeStr);
                if (code.equals(0x80338000L)) {
                    condition = Hierarchical.CONDITION.NOT_FOUND;
                }
            }
        }
        return condition;
    }

    public static boolean isNotAuthorizedException(Throwable t) {
        // Unlike resolveCondition and isConnectionPoolException, this tests the throwable itself,
        // not its root cause, so a wrapped NotAuthorizedException gives false.
        return t instanceof NotAuthorizedException;
    }

    public static String normalizePath(final String path) {
        // With unixSeparator false, commons-io outputs backslash separators, so "C:/a/../b"
        // becomes "C:\b"; a path that climbs above its root comes back as null.
        return FilenameUtils.normalize(path, false);
    }

    /**
     * Cluster info exists only when the utilities report cluster support and at least one cluster
     * is listed; the listing is skipped when support is absent.
     */
    public static boolean hasClusterInfo(HypervService hypervService) {
        boolean hasClusterInfo;
        try {
            HypervClusterService service = new HypervClusterService(hypervService.getConnection());
            MSCluster_ClusterUtilities clusterUtilities = service.getUtilities();
            hasClusterInfo = clusterUtilities.isClusterSupported();
            if (hasClusterInfo) {
                List<MSCluster_Cluster> clusters = service.listClusters();
                hasClusterInfo = !clusters.isEmpty();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            hasClusterInfo = false;
        }
        return hasClusterInfo;
    }

    public static MSCluster_Cluster getCluster(final HypervService hypervService) throws HypervException {
        HypervClusterService service = new HypervClusterService(hypervService.getConnection());
        List<MSCluster_Cluster> clusters = service.listClusters();
        // A host is treated as belonging to at most one cluster: the first listed is returned, or
        // null when there is none.
        return clusters.isEmpty() ? null : clusters.get(0);
    }

    public static String getClusterUuid(MSCluster_Cluster cluster) {
        // The cluster's FQDN serves as its uuid, so anything keyed by this value changes if the
        // cluster is renamed.
        return cluster.getFqdn();
    }

    public static String getHypervVersionString(HypervVersion hypervVersion) {
        // An UNKNOWN version maps to "0" so the result is always a dotted-or-numeric string the
        // version checks can take, instead of whatever the version string would be.
        return hypervVersion.getVersion() == HypervJavaConstants.HYPERV_VERSION.UNKNOWN ? "0" : hypervVersion.getVersionString();
    }

    public static boolean isSharedDisk(String path) {
        // Case-insensitive suffix test, so "disk.VHDS" and "x.vhds" are shared disks and a null
        // path is not.
        return path != null && path.toLowerCase().endsWith(HYPERV_SHARE_DISK_EXTENSION);//vhds
    }

    /**
     * Parse string in WMI object path format to a map.Used for parsing Hyper-V cluster IDs
     * @param wmiObjectPath - string in WMI object path format, for example:
     *      "\\\\*\\root\\mscluster:MSCluster_ClusterResource.Id=\"5a8528dc-8a19-40b4-8935-e07bd20cdc89\",Name=\"Cluster Disk 5\""
     * @return a map with all properties and values
     */
    public static Map<String, String> parseWmiObjectPath(final String wmiObjectPath) {
        // Errors are caught below, so the caller always gets a map, possibly empty or holding only
        // the properties parsed before the failure.
        Map<String, String> propertyMap = new HashMap<>();
        try {
            if (wmiObjectPath == null) {
                throw new FeatureNotSupportedException("wmiObjectPath is null");
            }
            int firstDotIndex = wmiObjectPath.indexOf(".");
            if (firstDotIndex < 0) {
                throw new FeatureNotSupportedException("Invalid WMI object path");
            }
            // Everything after the first dot is parsed; for the documented example this is
            // Id="5a85...",Name="Cluster Disk 5", which yields the keys Id and Name.
            final String propertiesString = wmiObjectPath.substring(wmiObjectPath.indexOf(".") + 1);
            StringBuilder propertyNameBuilder = new StringBuilder();
            StringBuilder propertyValueBuilder = new StringBuilder();
            boolean startPropertyName = true;
            boolean propertyValueWasQuoted = false;
            int position = 0;
            // A small state machine: name characters run up to '=', a '"' opens the value, the
            // next '"' closes and stores it, and a ',' between pairs starts the next name; a quote
            // inside a value cannot be escaped and ends the value early.
            for (Character c : propertiesString.toCharArray()) {
                if (startPropertyName) {
                    if (c == '=') {
                        startPropertyName = false;
                    }
                    else {
                        propertyNameBuilder.append(c);
                    }
                }
                else if (propertyValueWasQuoted) {
                    if (c == '"') {
                        propertyValueWasQuoted = false;
                        String propertyName = propertyNameBuilder.toString();
                        String propertyValue = propertyValueBuilder.toString();
                        // Doubled backslashes inside a value collapse to single ones, so a stored
                        // path keeps one backslash per separator.
                        propertyValue = propertyValue.replace("\\\\", "\\");
                        // A repeated name aborts parsing, leaving the map with only the properties
                        // stored before the duplicate.
                        if (propertyMap.containsKey(propertyName)) {
                            throw new FeatureNotSupportedException("Duplicated property name: " + propertyName);
                        }
                        propertyMap.put(propertyName, propertyValue);
                        propertyNameBuilder = new StringBuilder();
                        propertyValueBuilder = new StringBuilder();
                    }
                    else {
                        propertyValueBuilder.append(c);
                    }
                }
                else if (c == '"') {
                    propertyValueWasQuoted = true;
                }
                else if (c == ',') {
                    startPropertyName = true;
                }
                else {
                    // Any unquoted value or stray character aborts; the position counts from the
                    // start of the property string, not the full path.
                    throw new FeatureNotSupportedException("Invalid character at position: " + position);
                }
                ++position;
            }
        }
        catch (Exception t) {
            t.printStackTrace();
        }
        return propertyMap;
    }

    public static String resolveHostName(String clusterFqdn, String name) {
        // A name that already contains a dot is returned as is; otherwise the cluster FQDN from
        // its first dot onward is appended, so "n1" with "c1.a.b" gives "n1.a.b", and with a
        // dotless FQDN the bare name is kept; the name must not be null.
        if(name.contains(".")){
            return name;
        }
        final String hostname;
        int firstDot = clusterFqdn.indexOf(".");
        if(firstDot != -1){
            hostname = name + clusterFqdn.substring(firstDot);
        }else{
            hostname = name;
        }
        return hostname;
    }

    public static boolean areIntegrationServicesInstalled(Msvm_ComputerSystem hypervVm) {
        try {
            return hypervVm.getIntegrationServicesVersion() != null;
        } catch (HypervException e) {
            return false;
        }
    }

    /**
     * Polls until the guest reports OS data plus an integration services version, the timeout
     * passes, or the listener is stopped; a timeout of zero returns on the first pass, before the
     * progress division could run with a zero divisor.
     */
    public static WaitForIntegrationToolsAvailableResponse waitForIntegrationToolsAvailable(ProgressListener pl, Msvm_ComputerSystem hypervVm,
                                                                               long timeout, long delay) throws Exception {
        long waited = 0;
        int reportedProgress = 0;
        while (true) {
            // The integration data is fetched fresh on each pass so the final timeout check judges
            // the latest guest state.
            IntegrationServicesData info = hypervVm.getIntegrationServicesData();
            // On timeout any OS data counts as booted even without an integration services
            // version, and only a guest reporting no OS fields at all gives OS_BOOT_TIMEOUT.
            if (waited >= timeout) {
                //Note: It's possible that Integration Services are not installed. In this case waiting for OS in the VM will always time out.
                if(!hasOsSignatureOrPlatformId(info) && !hasOsBuildOrName(info)) {
                    return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.OS_BOOT_TIMEOUT);
                }
                return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.OS_BOOTED);
            }

            if (pl.isStopped()) {
                return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.STOPPED);
            }
            else {
                // Progress is scaled to 0 through 10000, so 60000 ms waited of a 300000 ms timeout
                // reports 2000, and it is reported only when it grows.
                int progress = (int)(10_000 * ((float)waited / (float)timeout));
                if (progress > reportedProgress) {
                    pl.report(progress);
                    reportedProgress = progress;
                }
            }

            // OS data alone is not enough here; the integration services version must also be
            // present, and then the call sleeps for the extra delay before reporting AVAILABLE.
            if ((hasOsSignatureOrPlatformId(info) || hasOsBuildOrName(info)) && info.getIntegrationServicesVersion() != null) {
                Thread.sleep(delay);
                return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.AVAILABLE);
            }
            // Waited time counts only the poll sleeps, not the time spent in the remote calls, so
            // the real elapsed time can exceed the timeout.
            Thread.sleep(CHECK_STATE_WAIT);
            waited += CHECK_STATE_WAIT;
        }
    }

    private static boolean hasOsSignatureOrPlatformId(IntegrationServicesData data) {
        return data.getOsSignature() != null || data.getOsPlatformId() != null;
    }

    private static boolean hasOsBuildOrName(IntegrationServicesData data) {
        return data.getOsBuildNumber() != null || data.getOsName() != null;
    }

    public static WaitForIntegrationToolsAvailableResponse waitForIntegrationToolsAvailable(ProgressListener pl, Msvm_ComputerSystem hypervVm)
            throws Exception {
        // Uses the 300000 ms timeout and the 120000 ms post-availability delay.
        return waitForIntegrationToolsAvailable(pl, hypervVm, DEFAULT_WAIT_FOR_IS_TIMEOUT, DEFAULT_WAIT_FOR_IS_DELAY);
    }

    public static VmSummaryProvider.POWER_STATE resolvePowerState(Msvm_ComputerSystem hypervVm) {
        return resolvePowerState(hypervVm.getEnabledState().intValue());
    }

    /**
     * Only states 2, 3, 6, 9, 32768 and 32769 are mapped: 2 is ON, 3 and 6 are OFF, 9, 32768 and
     * 32769 are SUSPENDED, and any other value is UNKNOWN.
     */
    public static VmSummaryProvider.POWER_STATE resolvePowerState(int enabledState) {
        VmSummaryProvider.POWER_STATE powerState;

        // enabledState values as reported by Hyper-V for Msvm_ComputerSystem
        switch (enabledState) {
            case 3:
            case 6:
                powerState = VmSummaryProvider.POWER_STATE.OFF;
                break;
            case 9:
            case 32768:
            case 32769:
                powerState = VmSummaryProvider.POWER_STATE.SUSPENDED;
                break;
            case 2:
                powerState = VmSummaryProvider.POWER_STATE.ON;
                break;
            default:
                powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
                break;
        }

        return powerState;
    }

    /**
     * Tries a guest shutdown only for a running VM with integration services, then falls back to
     * requestStateChange(3), a state that resolvePowerState maps to OFF; the returned code is from
     * whichever call ran last.
     */
    public static int powerOffProperly(Msvm_ComputerSystem hypervVm) throws InterruptedException, HypervException {
        boolean guestWasShutDown = false;
        int result = 0;
        // State is read remotely rather than from the cached object so the decision reflects the
        // VM as it is now.
        VmSummaryProvider.POWER_STATE powerState = resolvePowerState(hypervVm.getEnabledStateRemotely().intValue());
        if (areIntegrationServicesInstalled(hypervVm) && VmSummaryProvider.POWER_STATE.ON.equals(powerState)) {
            result = hypervVm.initiateShutdown(true, "powerOffProperly");
            if (result == 0) {
                // Polls every 5000 ms for up to 120000 ms; if the guest reaches OFF the hard state
                // change below is skipped.
                for (long waited = 0; waited < GUEST_SHUTDOWN_TIMEOUT; waited += CHECK_STATE_WAIT) {
                    powerState = resolvePowerState(hypervVm.getEnabledStateRemotely().intValue());
                    if (VmSummaryProvider.POWER_STATE.OFF.equals(powerState)) {
                        guestWasShutDown = true;
                        break;
                    }
                    Thread.sleep(CHECK_STATE_WAIT);
                }
            }
        }
        if (!guestWasShutDown) {
            // Reached when the VM was not on, had no integration services, refused the shutdown
            // with a nonzero code, or did not reach OFF in time, and in each case the earlier
            // result is overwritten.
            result = hypervVm.requestStateChange(3);
        }
        return result;
    }

    /**
     * Unlike powerOffProperly this does not wait, and it returns the code from either the guest
     * shutdown request or the state change request, whichever ran.
     */
    public static int initiatePowerOff(Msvm_ComputerSystem hypervVm) throws HypervException {
        final int result;
        VmSummaryProvider.POWER_STATE powerState = resolvePowerState(hypervVm.getEnabledStateRemotely().intValue());
        if (areIntegrationServicesInstalled(hypervVm) && VmSummaryProvider.POWER_STATE.ON.equals(powerState)) {
            result = hypervVm.initiateShutdown(true, "initiatePowerOff");
        }
        else {
            result = hypervVm.requestStateChange(3, true);
        }
        return result;
    }

    public static String detectPathType(String path) {
        if (path == null) {
            throw new FeatureNotSupportedException("Hyper-V Path is null");
        }
        
        // Drive-letter paths and strings starting with two backslashes both return "DRIVE", so
        // "C:\VMs\a.vhdx" and "\\srv\sh\a" are DRIVE and anything else, such as a relative path,
        // is "SHARE".
        if(path.matches(REGEX_DRIVE_PATH)){
            return PathType.DRIVE.toString();
        }
        return PathType.SHARE.toString();
    }

    /**
     * Matches only when the innermost cause is a pool timeout, however deeply it is wrapped.
     */
    public static boolean isConnectionPoolException(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        return rootCause instanceof ConnectionPoolTimeoutException;
    }
    
    public static TransporterHost getProxyTransporter(GenericResolver gr, HypervDiscoveryItem di) {
        // Returns null when the discovery item has no proxy vid; otherwise the inventory lookup
        // result is cast to TransporterHost.
        return di.getProxyTransporterVid() == null? null : (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
    }
    
    public static ProxyTransporterHostInfo toProxyTransporterHostInfo(TransporterHost transporterHost) {
        // Key and fingerprint are taken as bytes from the transporter's runtime info, and the host
        // is chosen by getHostBaseOnActiveDirectConnect, so the runtime info must be present.
        return new ProxyTransporterHostInfo(transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort().intValue(), transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(), transporterHost.getRuntimeInfo().getUuid(), transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort());
    }

    public static TransporterHost getProxyTransporterFromDeploymentInfo(final GenericResolver gr, final HypervDeploymentInfo hypervDeploymentInfo) throws Exception{
        final TransporterHost proxyTransporter = (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                HypervDeploymentInfo hdi = gr.reattach(hypervDeploymentInfo);
                List<HypervHost> hosts = hdi.getHypervHosts();
                // Only the first host's discovery item decides the proxy; a null or empty host
                // list gives null.
                return (T) (Objects.nonNull(hosts) && !hosts.isEmpty() ? getProxyTransporter(gr, hosts.get(0).getDiscoveryItem()) : null);
            }
        });
        return proxyTransporter;

    }

    public static TransporterHostProxyInfoDto getTransporterHostProxyInfoDtoByDi(GenericResolver gr, HypervDiscoveryItem di) {
        TransporterHost proxyTransporter = getProxyTransporter(gr, di);
        return proxyTransporter != null ? proxyTransporter.toTransporterHostProxyInfoDto() : null;
    }

    public static TransporterHost getProxyTransporter(final GenericResolver gr, final DiscoveryItemAware<HypervDiscoveryItem> instance)
            throws Exception {
        // gr.read returns nothing, and a lambda can only capture effectively final locals, so a
        // one-element array carries the transporter out of the closure.
        final TransporterHost[] result = new TransporterHost[1];
        gr.read(() -> {
            HypervDiscoveryItem di = (HypervDiscoveryItem) ((DiscoveryItemAware) gr.reattach(instance)).getDiscoveryItem();
            result[0] = getProxyTransporter(gr, di);
        });
        return result[0];
    }

    public static TransporterHost getProxyTransporterFromVm(final GenericResolver gr, final VirtualMachine vm) throws Exception {
        TransporterHost proxyTransporter = null;
        // Only the discovery item is read inside the closure; the proxy lookup below runs after it
        // returns and reads the item's proxy vid.
        HypervDiscoveryItem di = (HypervDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                HypervHost localHost = gr.reattach(vm.getHost());
                return (T) gr.reattach(localHost.getDiscoveryItem());
            }
        });
        // A VM whose host has no discovery item gives null instead of failing in
        // getProxyTransporter.
        if( Objects.nonNull(di)) {
            proxyTransporter = getProxyTransporter(gr, di);
        }
        return proxyTransporter;
    }
}
