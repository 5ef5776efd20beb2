/*
 * Static helpers shared by the vCloud code. They open vCenter sessions as CloseableServiceInstance
 * and director sessions as VcloudService, using host info built from the stored inventory items.
 * They also convert vCloud ids, links, URLs, versions and power states, power vCenter VMs off, and
 * classify failures. Every failure test walks the cause chain through anyInChain, so a wrapped
 * exception is recognised as its cause would be. Besides constants, the class holds only the
 * version table, which is filled once in a static block and only read afterwards.
 */
package com.company.product.hypervisors.vcloud.util;

import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirectorHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.InsufficientPermissionsException;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.exception.AccessForbiddenException;
import com.company.product.libs.vcloud.service.exception.AuthInvalidException;
import com.company.product.libs.vcloud.service.exception.HttpException;
import com.company.product.libs.vcloud.service.exception.VcloudDirectorIoException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.SystemError;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * vCloud Director specific utils: connections to the director and to its vCenters, conversions of
 * vCloud ids, states and versions, and the classification of connection failures.
 */
public final class VcloudUtils {

    private static final int HTTPS_PORT = 443;
    private static final int HTTP_PORT = 80;
    /**
     * Both values are in milliseconds and pace the guest shutdown wait in powerOffProperly.
     */
    private static final long CHECK_STATE_WAIT = 5_000;
    private static final long GUEST_SHUTDOWN_TIMEOUT = 120_000;
    /**
     * Compared, ignoring case, with the tools running status the guest reports.
     */
    private static final String GUEST_TOOLS_RUNNING = VirtualMachineToolsRunningStatus.guestToolsRunning.name();
    /**
     * Compared, ignoring case, with the reason of a SystemError in isNotAuthorizedException.
     */
    private static final String AUTHORIZE_EXCEPTION = "Authorize exception";
    /**
     * Looked for inside exception messages, for failures that carry the vCenter fault only as
     * text.
     */
    private static final String MANAGED_OBJECT_NOT_FOUND = "ManagedObjectNotFound";
    /**
     * Compared, ignoring case, with the minor error code of a VcloudDirectorIoException.
     */
    private static final String ENTITY_NOT_FOUND = "ENTITY_NOT_FOUND";
    /**
     * The managed object type set on the references built by createVm.
     */
    private static final String VIRTUAL_MACHINE = "VirtualMachine";

    /**
     * vCloud Director product versions by the highest API version they offer.
     */
    private static final Map<String, String> SERVER_VERSIONS_BY_API = new LinkedHashMap<>();

    static {
        // Lookups only use get with the trimmed API version, so entry order never matters to a
        // result.
        SERVER_VERSIONS_BY_API.put("29.0", "9.0");
        SERVER_VERSIONS_BY_API.put("30.0", "9.1");
        SERVER_VERSIONS_BY_API.put("31.0", "9.5");
        SERVER_VERSIONS_BY_API.put("32.0", "9.7");
        SERVER_VERSIONS_BY_API.put("33.0", "10.0");
        SERVER_VERSIONS_BY_API.put("34.0", "10.1");
        SERVER_VERSIONS_BY_API.put("35.0", "10.2");
        SERVER_VERSIONS_BY_API.put("36.0", "10.3");
        SERVER_VERSIONS_BY_API.put("37.0", "10.4");
        SERVER_VERSIONS_BY_API.put("38.0", "10.5");
        SERVER_VERSIONS_BY_API.put("39.0", "10.6");
    }

    /**
     * Not instantiable; every member is static.
     */
    private VcloudUtils() {
    }

    // ---------------------------------------------------------------- vCenter connections

    public static CloseableServiceInstance createServiceInstance(String host, Integer port, String username, String password)
            throws IOException {
        // Every vCenter session opened here passes true as the fifth argument and null as the
        // last.
        return new CloseableServiceInstance(host, port, username, password, true, null);
    }

    public static CloseableServiceInstance createServiceInstance(VirtualCenterHostInfo hostInfo) throws IOException {
        return createServiceInstance(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());
    }

    /**
     * Goes through toHostInfo, so the VirtualCenter is read only for its host name, port and
     * credentials.
     */
    public static CloseableServiceInstance createServiceInstance(VirtualCenter vc) throws IOException {
        return createServiceInstance(toHostInfo(vc));
    }

    /**
     * The reference is built from the mor id alone; nothing here checks that such a VM exists.
     */
    public static com.vmware.vim25.mo.VirtualMachine createVm(String morId, ServiceInstance si) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setVal(morId);
        mor.setType(VIRTUAL_MACHINE);
        return new com.vmware.vim25.mo.VirtualMachine(si.getServerConnection(), mor);
    }

    /**
     * The host name, port and credentials of the vCenter; its host is stored as the URL vCloud
     * reports, so the name and port are read from it.
     */
    public static VirtualCenterHostInfo toHostInfo(VirtualCenter vc) {
        return new VirtualCenterHostInfo(vc.getShortHostName(), vc.getPort(), vc.getUsername(), vc.getPassword());
    }

    /**
     * Gives the same result as toHostInfo with the same VirtualCenter.
     */
    public static VirtualCenterHostInfo createHostInfo(VirtualCenter vc) {
        return toHostInfo(vc);
    }

    // ---------------------------------------------------------------- vCloud Director connections

    public static VcloudService createVcloudService(VcloudDirectorHostInfo hostInfo) throws VcloudDirectorIoException {
        // Opens a director session with the host, port and credentials given. A failure to open it
        // surfaces as VcloudDirectorIoException.
        return new VcloudService(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());
    }

    public static VcloudService createVcloudService(VcloudDiscoveryItem di) throws VcloudDirectorIoException {
        return createVcloudService(toHostInfo(di));
    }

    /**
     * Copies the director's address and credentials from the discovery item; nothing is checked
     * here.
     */
    public static VcloudDirectorHostInfo toHostInfo(VcloudDiscoveryItem di) {
        return new VcloudDirectorHostInfo(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
    }

    /**
     * The director of the vApp's discovery item, read in a transaction of its own.
     */
    public static VcloudDirectorHostInfo toHostInfo(GenericResolver gr, Vapp vapp) throws Exception {
        // The vApp is reattached inside gr.read before its discovery item is followed. The
        // one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        final VcloudDirectorHostInfo[] hostInfo = new VcloudDirectorHostInfo[1];
        gr.read(() -> hostInfo[0] = toHostInfo(gr.reattach(vapp).getDiscoveryItem()));
        return hostInfo[0];
    }

    /**
     * Same as the vApp overload, for a VM.
     */
    public static VcloudDirectorHostInfo toHostInfo(GenericResolver gr, VirtualMachine vm) throws Exception {
        final VcloudDirectorHostInfo[] hostInfo = new VcloudDirectorHostInfo[1];
        gr.read(() -> hostInfo[0] = toHostInfo(gr.reattach(vm).getDiscoveryItem()));
        return hostInfo[0];
    }

    /**
     * Same as the vApp overload, for a virtual datacenter.
     */
    public static VcloudDirectorHostInfo toHostInfo(GenericResolver gr, VirtualDatacenter vdc) throws Exception {
        final VcloudDirectorHostInfo[] hostInfo = new VcloudDirectorHostInfo[1];
        gr.read(() -> hostInfo[0] = toHostInfo(gr.reattach(vdc).getDiscoveryItem()));
        return hostInfo[0];
    }

    // ---------------------------------------------------------------- ids, addresses, versions

    /**
     * The uuid of a vCloud id such as "urn:vcloud:vm:3c1f...": the part after the last colon.
     */
    public static String toMorId(String id) {
        if (id == null) {
            return null;
        }
        int index = id.lastIndexOf(':');
        // An id without a colon comes back whole, and an id ending in a colon gives an empty
        // string.
        return index < 0 ? id : id.substring(index + 1);
    }

    /**
     * The uuid at the end of a link to an entity, e.g. ".../api/vdc/4f3c..." or
     * ".../api/vApp/vapp-4f3c..."; the type prefix of vApp and VM links is dropped.
     */
    public static String getUuidFromDetailLink(String link) {
        if (link == null) {
            return null;
        }
        String path = link;
        // Trailing slashes are removed first, so ".../vdc/abc/" still gives "abc".
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String last = path.substring(path.lastIndexOf('/') + 1);
        // Only the first matching prefix is removed, and the match is case-sensitive, so
        // "vApp-abc" keeps its prefix.
        for (String prefix : new String[] {"vapp-", "vm-"}) {
            if (last.startsWith(prefix)) {
                return last.substring(prefix.length());
            }
        }
        return last;
    }

    /**
     * The port of a URL such as "https://vc.example.local:443"; the scheme's default port when
     * the URL names none.
     */
    public static int getPort(String url) {
        // Parses the port text that getHostAndPort returns.
        return Integer.parseInt(getHostAndPort(url)[1]);
    }

    /**
     * The host name and the port of a URL or of "host:port", the port as text; the scheme's
     * default port when none is named.
     */
    public static String[] getHostAndPort(String url) {
        String value = url.trim();
        int defaultPort = value.toLowerCase(Locale.ROOT).startsWith("http://") ? HTTP_PORT : HTTPS_PORT;
        try {
            URI uri = URI.create(value.contains("://") ? value : "https://" + value);
            // URI leaves the host null for names it does not accept as server names, such as names
            // with an underscore. Those, and strings URI rejects outright, go to the parsing by
            // hand.
            if (uri.getHost() != null) {
                int port = uri.getPort() < 0 ? defaultPort : uri.getPort();
                return new String[] {uri.getHost(), String.valueOf(port)};
            }
        } catch (IllegalArgumentException e) {
            // parsed by hand below
        }
        // By hand, the scheme and any path are cut off. The text after the last colon counts as a
        // port only when it is all digits and something comes before the colon. For example,
        // "my_vc:8443/sdk" gives {"my_vc", "8443"}, and "my_vc" gives {"my_vc", "443"}.
        String rest = value.contains("://") ? value.substring(value.indexOf("://") + 3) : value;
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            rest = rest.substring(0, slash);
        }
        int colon = rest.lastIndexOf(':');
        if (colon > 0 && rest.substring(colon + 1).matches("\\d+")) {
            return new String[] {rest.substring(0, colon), rest.substring(colon + 1)};
        }
        return new String[] {rest, String.valueOf(defaultPort)};
    }

    /**
     * The vCloud Director version that offers the API version, e.g. "10.2" for "35.0"; the API
     * version itself when it is not known.
     */
    public static String getVersionFromApi(String apiVersion) {
        if (apiVersion == null) {
            return null;
        }
        // The key is trimmed but otherwise matched exactly, so "35" or "40.0" is not found and
        // comes back as given.
        String version = SERVER_VERSIONS_BY_API.get(apiVersion.trim());
        return version != null ? version : apiVersion;
    }

    /**
     * The number of a hardware version such as "vmx-13"; null when there is none.
     */
    public static Long extractHwVersion(String version) {
        if (version == null || version.isEmpty()) {
            return null;
        }
        // Everything after the first hyphen, or the whole string when there is no hyphen, must
        // parse as a number. So "vmx-13" and "13" both give 13, and "vmx-abc" gives null.
        String number = version.substring(version.indexOf('-') + 1).trim();
        try {
            return Long.valueOf(number);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A BIOS uuid written in the usual 8-4-4-4-12 form, whatever its separators were.
     */
    public static String getPrettyBiosUuid(String biosUuid) {
        if (biosUuid == null) {
            return null;
        }
        // Hyphens and spaces are removed first. Only a 32-character result is regrouped, and any
        // other length comes back with its separators removed but not regrouped.
        String plain = biosUuid.replace("-", "").replace(" ", "");
        if (plain.length() != 32) {
            return plain;
        }
        return plain.substring(0, 8) + "-" + plain.substring(8, 12) + "-" + plain.substring(12, 16) + "-"
                + plain.substring(16, 20) + "-" + plain.substring(20);
    }

    public static boolean isWindowsPlatform(String guestId) {
        // Any guest id starting with "win", in any case, counts as Windows; null does not.
        return guestId != null && guestId.toLowerCase(Locale.ROOT).startsWith("win");
    }

    // ---------------------------------------------------------------- states

    /**
     * The power state of a VM whose vCloud status is given by its number (as in a VM document)
     * or by its name (as in a query record).
     */
    public static VmSummaryProvider.POWER_STATE convertPowerState(@N String status) {
        if (status == null) {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        // The status is trimmed and upper-cased, so " powered_on " counts as POWERED_ON. Any other
        // number or name gives UNKNOWN.
        switch (status.trim().toUpperCase(Locale.ROOT)) {
            case "4":
            case "POWERED_ON":
                return VmSummaryProvider.POWER_STATE.ON;
            case "8":
            case "POWERED_OFF":
                return VmSummaryProvider.POWER_STATE.OFF;
            case "3":
            case "SUSPENDED":
                return VmSummaryProvider.POWER_STATE.SUSPENDED;
            default:
                return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
    }

    /**
     * The power state of a vApp from the status key of its query record: suspended, on when
     * the status counts as running (mixed states included), off otherwise.
     */
    public static VmSummaryProvider.POWER_STATE convertVappPowerState(@N String status) {
        if (status == null) {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        // SUSPENDED is tested first, by exact key with no trimming or case folding. Any key that
        // isRunning does not accept becomes OFF, never UNKNOWN.
        if (VcloudConstants.VAPP_VM_STATUS.SUSPENDED.getKey().equals(status)) {
            return VmSummaryProvider.POWER_STATE.SUSPENDED;
        }
        return VcloudConstants.VAPP_VM_STATUS.isRunning(status) ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF;
    }

    public static VmSummaryProvider.POWER_STATE convertPowerState(@N VirtualMachinePowerState powerState) {
        if (powerState == null) {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        // Any state other than these three maps to UNKNOWN.
        switch (powerState) {
            case poweredOn:
                return VmSummaryProvider.POWER_STATE.ON;
            case poweredOff:
                return VmSummaryProvider.POWER_STATE.OFF;
            case suspended:
                return VmSummaryProvider.POWER_STATE.SUSPENDED;
            default:
                return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
    }

    /**
     * NORMAL when the entity answers, NOT_FOUND when vCenter no longer knows it, INACCESSIBLE
     * otherwise.
     */
    public static Hierarchical.CONDITION resolveCondition(ManagedEntity managedEntity) {
        // Reading the name is the probe, and success means NORMAL. Every Throwable is caught and
        // classified, so this never throws; a null entity gives INACCESSIBLE.
        try {
            managedEntity.getName();
            return Hierarchical.CONDITION.NORMAL;
        } catch (Throwable t) {
            return anyInChain(t, c -> c instanceof ManagedObjectNotFound
                    || (c.getMessage() != null && c.getMessage().contains(MANAGED_OBJECT_NOT_FOUND)))
                    ? Hierarchical.CONDITION.NOT_FOUND
                    : Hierarchical.CONDITION.INACCESSIBLE;
        }
    }

    // ---------------------------------------------------------------- vCenter VMs

    public static boolean isCbtEnabled(com.vmware.vim25.mo.VirtualMachine vm) {
        // A null config or a null flag counts as tracking disabled.
        return vm.getConfig() != null && Boolean.TRUE.equals(vm.getConfig().getChangeTrackingEnabled());
    }

    /**
     * The error of a finished vCenter task; "" when it has none or cannot be read.
     */
    public static String getTaskFailureReason(Task task) {
        // An empty string, not null, covers both no error and task info that cannot be read, so
        // callers cannot tell these apart.
        try {
            TaskInfo info = task.getTaskInfo();
            return info.getError() == null ? "" : info.getError().getLocalizedMessage();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Shuts the guest down when its tools run, waiting for it to go off, and powers the VM off
     * when that was not possible. Returns the failure reason, or null on success.
     */
    public static String powerOffProperly(com.vmware.vim25.mo.VirtualMachine vmwareVm) throws RemoteException, InterruptedException {
        boolean shutDown = false;
        // A guest shutdown is tried only when the tools run and the VM is powered on. Otherwise
        // the method goes straight to powerOffVM_Task.
        if (areToolsRunning(vmwareVm) && VirtualMachinePowerState.poweredOn.equals(vmwareVm.getRuntime().getPowerState())) {
            boolean shutdownStarted = true;
            try {
                vmwareVm.shutdownGuest();
            } catch (ToolsUnavailable | SystemError e) {
                shutdownStarted = false;
            }
            long waited = 0;
            // The state is checked before each sleep, so a guest that is already off ends the wait
            // without sleeping. With 5000 ms steps the loop makes at most 24 checks, at waited = 0
            // up to 115000, before the hard power off.
            while (shutdownStarted && waited < GUEST_SHUTDOWN_TIMEOUT) {
                if (VirtualMachinePowerState.poweredOff.equals(vmwareVm.getRuntime().getPowerState())) {
                    shutDown = true;
                    break;
                }
                Thread.sleep(CHECK_STATE_WAIT);
                waited += CHECK_STATE_WAIT;
            }
        }
        if (!shutDown) {
            Task task = vmwareVm.powerOffVM_Task();
            // Only a task that ends in "success", in any case, counts. Any other outcome returns
            // the task's error text, which can be "" when none can be read.
            if (!"success".equalsIgnoreCase(task.waitForTask())) {
                return getTaskFailureReason(task);
            }
        }
        return null;
    }

    /**
     * Starts a guest shutdown, or a power off when the guest cannot be asked, without waiting.
     */
    public static void initiatePowerOff(com.vmware.vim25.mo.VirtualMachine vmwareVm) throws RemoteException {
        // Only ToolsUnavailable leads on to the power off here. The power-off task is started but
        // not awaited, so the VM may still be on when this returns.
        if (areToolsRunning(vmwareVm) && VirtualMachinePowerState.poweredOn.equals(vmwareVm.getRuntime().getPowerState())) {
            try {
                vmwareVm.shutdownGuest();
                return;
            } catch (ToolsUnavailable e) {
                // powered off below
            }
        }
        vmwareVm.powerOffVM_Task();
    }

    private static boolean areToolsRunning(com.vmware.vim25.mo.VirtualMachine vmwareVm) {
        // Guest info that is null counts as tools not running.
        return vmwareVm.getGuest() != null && GUEST_TOOLS_RUNNING.equalsIgnoreCase(vmwareVm.getGuest().getToolsRunningStatus());
    }

    // ---------------------------------------------------------------- failures

    /**
     * vCenter refused the login or the session.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return anyInChain(t, c -> c instanceof InvalidLogin
                || (c instanceof SystemError && AUTHORIZE_EXCEPTION.equalsIgnoreCase(((SystemError) c).getReason())));
    }

    /**
     * vCloud Director refused the credentials or the session.
     */
    public static boolean isAuthInvalidException(Throwable t) {
        return anyInChain(t, c -> c instanceof AuthInvalidException);
    }

    /**
     * Covers refusals from both sides: the discovery layer's InsufficientPermissionsException, the
     * director's AccessForbiddenException and vCenter's NoPermission.
     */
    public static boolean isInsufficientPermissionsException(Throwable t) {
        return anyInChain(t, c -> c instanceof InsufficientPermissionsException
                || c instanceof AccessForbiddenException
                || c instanceof NoPermission);
    }

    /**
     * The address cannot be reached at all: unknown host, no route, or no secure channel.
     */
    public static boolean isConnectionException(Throwable t) {
        // Timeouts and refusals are left to isConnectionTimeout and isConnectionRefused.
        return anyInChain(t, c -> c instanceof UnknownHostException
                || c instanceof NoRouteToHostException
                || c instanceof PortUnreachableException
                || c instanceof SSLException);
    }

    public static boolean isConnectionTimeout(Throwable t) {
        return anyInChain(t, c -> c instanceof SocketTimeoutException || c instanceof ConnectTimeoutException);
    }

    public static boolean isConnectionRefused(Throwable t) {
        // Matches ConnectException, or any subclass of it, anywhere in the cause chain.
        return anyInChain(t, c -> c instanceof ConnectException);
    }

    /**
     * The server answered that it cannot serve now (HTTP 503), or vCenter gave no service
     * content.
     */
    public static boolean isServiceUnavailableException(Throwable t) {
        // Either test alone is enough. The message tests need the text to start with the phrase
        // exactly.
        return anyInChain(t, c -> (c instanceof HttpException && ((HttpException) c).getResponseCode() == 503)
                || (c.getMessage() != null && (c.getMessage().startsWith("serviceContent can not be null.")
                        || c.getMessage().startsWith("sessionManager can not be null."))));
    }

    /**
     * vCloud Director does not know the entity a request named (HTTP 404, or an error naming a
     * missing entity).
     */
    public static boolean isEntityDoesNotExistException(Throwable t) {
        return anyInChain(t, c -> (c instanceof VcloudDirectorIoException
                        && ENTITY_NOT_FOUND.equalsIgnoreCase(((VcloudDirectorIoException) c).getMinorErrorCode()))
                || (c instanceof HttpException && ((HttpException) c).getResponseCode() == 404));
    }

    /**
     * vCenter or vCloud Director does not know the entity.
     */
    public static boolean isNotFoundException(Throwable t) {
        // Director misses are tested first. Then comes vCenter's ManagedObjectNotFound, matched by
        // type or by its name in a non-empty message.
        return isEntityDoesNotExistException(t)
                || anyInChain(t, c -> c instanceof ManagedObjectNotFound
                        || (!StringUtils.isEmpty(c.getMessage()) && c.getMessage().contains(MANAGED_OBJECT_NOT_FOUND)));
    }

    /**
     * Walks from the throwable through getCause until the test holds, the chain ends, or a cause
     * repeats. The seen set stops a cause cycle from looping forever, and a null throwable gives
     * false.
     */
    private static boolean anyInChain(Throwable throwable, Predicate<Throwable> test) {
        Set<Throwable> seen = new HashSet<>();
        for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
            if (test.test(t)) {
                return true;
            }
        }
        return false;
    }
}
