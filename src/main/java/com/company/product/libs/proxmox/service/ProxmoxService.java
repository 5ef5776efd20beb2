/*
 * Wraps one ProxmoxConnection and maps the server's JSON answers onto the model classes. Every
 * public call builds its path with seg or vmPath, which URL-encode each segment, sends it through
 * the private get, post, postJson or delete helpers, which first refuse to run when proxy info is
 * set, and converts the answer with the text, number and integer readers, which turn missing or
 * null fields into null. VM and snapshot configurations share fillConfig, which turns disk and
 * network keys into VirtualDisk and VirtualNic. Calls whose answer is a task id pass it to
 * waitForTask, which polls until the task stops.
 */
package com.company.product.libs.proxmox.service;

import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.model.GetClusterResourceVmsResponse;
import com.company.product.libs.proxmox.model.GetNetworkRequest;
import com.company.product.libs.proxmox.model.GetNetworksRequest;
import com.company.product.libs.proxmox.model.GetNetworksResponse;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.GetNodeResponse;
import com.company.product.libs.proxmox.model.GetNodeStatusRequest;
import com.company.product.libs.proxmox.model.GetNodeStatusResponse;
import com.company.product.libs.proxmox.model.GetNodesResponse;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.GetPoolResponse;
import com.company.product.libs.proxmox.model.GetPoolsResponse;
import com.company.product.libs.proxmox.model.GetStorageRequest;
import com.company.product.libs.proxmox.model.GetStorageResponse;
import com.company.product.libs.proxmox.model.GetStoragesRequest;
import com.company.product.libs.proxmox.model.GetStoragesResponse;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachinesRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachinesResponse;
import com.company.product.libs.proxmox.model.IpAddress;
import com.company.product.libs.proxmox.model.NetWork;
import com.company.product.libs.proxmox.model.NetworkInterface;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.Pool;
import com.company.product.libs.proxmox.model.Snapshot;
import com.company.product.libs.proxmox.model.SnapshotConfig;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualMachine;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.connection.ProxmoxConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Client of the Proxmox VE REST API for one server (a node, or any node of a cluster): nodes,
 * cluster, networks, storages, pools, QEMU virtual machines, their snapshots and guest agents.
 * Calls that the server runs as a task (start, stop, destroy, snapshot removal and rollback) wait
 * until the task has ended and fail when it failed. Close it when done.
 */
public class ProxmoxService implements AutoCloseable {

    /** Bus slots of the disks in a VM configuration: ide0, sata1, scsi2, virtio3. */
    private static final Pattern DISK_KEY = Pattern.compile("^(ide|sata|scsi|virtio)\\d+$");

    /**
     * Network card keys net0, net1 and so on; fillConfig ignores any key that matches neither this
     * nor DISK_KEY.
     */
    private static final Pattern NIC_KEY = Pattern.compile("^net\\d+$");

    /**
     * A number with an optional fraction and at most one unit letter K, M, G or T in either case;
     * "1.5G" gives the groups "1.5" and "G", and a bare number gives an empty unit group.
     */
    private static final Pattern SIZE = Pattern.compile("^(\\d+(?:\\.\\d+)?)([KMGT]?)$", Pattern.CASE_INSENSITIVE);

    /**
     * Captures the text between "UPID:" and the next colon, which is the node that runs the task;
     * waitForTask reads that task's status from this node.
     */
    private static final Pattern UPID = Pattern.compile("^UPID:([^:]+):.*");

    /**
     * Pause between two task status polls.
     */
    private static final long TASK_POLL_MS = 2000L;

    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, counted from the moment waitForTask starts polling.
     */
    private static final long TASK_TIMEOUT_MS = 4 * 60 * 60 * 1000L;

    /**
     * Owns the HTTP session; close() closes it.
     */
    private final ProxmoxConnection connection;

    /**
     * Null for a direct connection; any other value makes checkProxy fail on every request.
     */
    private final ProxyTransporterHostInfo proxyHostInfo;

    /**
     * Keeps proxyHostInfo as given; with a non-null value the service can still be built, and
     * every call through it then fails.
     */
    public ProxmoxService(String host, Integer port, String username, String password, ProxyTransporterHostInfo proxyHostInfo) {
        this.connection = new ProxmoxConnection(host, port, username, password);
        this.proxyHostInfo = proxyHostInfo;
    }

    /**
     * Returns the instance given to the constructor, which may be null.
     */
    public ProxyTransporterHostInfo getProxyHostInfo() {
        return proxyHostInfo;
    }

    // ------------------------------------------------------------------ server, cluster, nodes

    public GetVersionResponse getVersion() throws ProxmoxException, ProxmoxNotFoundException {
        // Same mapping as getNodeVersion, but asks whichever node this connection reaches.
        return toVersion(get("/version"));
    }

    /**
     * Asks the named node, which may differ from the node the connection reaches when the server
     * belongs to a cluster.
     */
    public GetVersionResponse getNodeVersion(String node) throws ProxmoxException, ProxmoxNotFoundException {
        return toVersion(get("/nodes/" + seg(node) + "/version"));
    }

    /**
     * The cluster entry of /cluster/status; none on a node that belongs to no cluster.
     */
    public ClusterResponse getCluster() throws ProxmoxException, ProxmoxNotFoundException {
        // Stays null unless an entry's type equals "cluster" in any case; the response is then
        // returned holding null instead of failing.
        Cluster cluster = null;
        for (JsonNode entry : list(get("/cluster/status"))) {
            if ("cluster".equalsIgnoreCase(text(entry, "type"))) {
                cluster = new Cluster()
                        .setId(text(entry, "id"))
                        .setName(text(entry, "name"))
                        .setType(text(entry, "type"))
                        .setVersion(integer(entry, "version"))
                        .setNodes(integer(entry, "nodes"))
                        .setQuorate(integer(entry, "quorate"));
                // Only the first cluster entry counts; the node entries of the same list are
                // skipped.
                break;
            }
        }
        return new ClusterResponse().setCluster(cluster);
    }

    public GetNodesResponse getNodes() throws ProxmoxException, ProxmoxNotFoundException {
        // An answer that is not an array gives an empty list, because list() yields no entries for
        // it.
        List<Node> nodes = new ArrayList<>();
        for (JsonNode entry : list(get("/nodes"))) {
            nodes.add(toNode(entry));
        }
        return new GetNodesResponse().setNodes(nodes);
    }

    /**
     * The node as /nodes lists it; a name the server does not list throws
     * InvalidTargetHostException.
     */
    public GetNodeResponse getNode(GetNodeRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        // Fetches the whole node list and compares names exactly and case-sensitively; a null
        // requested name never matches and ends in the exception below.
        for (Node node : getNodes().getNodes()) {
            if (node.getNode() != null && node.getNode().equals(request.getNode())) {
                return new GetNodeResponse().setNode(node);
            }
        }
        throw new InvalidTargetHostException("no such cluster node '" + request.getNode() + "'"); //no_translate
    }

    public GetNodeStatusResponse getNodeStatus(GetNodeStatusRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        // Only pveversion, uptime and cpuinfo are read from the status; other fields are dropped.
        JsonNode data = get("/nodes/" + seg(request.getNode()) + "/status");
        GetNodeStatusResponse response = new GetNodeStatusResponse()
                .setPveVersion(text(data, "pveversion"))
                .setUptime(number(data, "uptime"));
        // The CPU info stays unset, so null, when the answer has no cpuinfo key or holds a JSON
        // null there.
        JsonNode cpuInfo = data == null ? null : data.get("cpuinfo");
        if (cpuInfo != null && !cpuInfo.isNull()) {
            response.setCpuInfo(new GetNodeStatusResponse.CpuInfo()
                    .setSockets(integer(cpuInfo, "sockets"))
                    .setCores(integer(cpuInfo, "cores"))
                    .setCpus(integer(cpuInfo, "cpus"))
                    .setModel(text(cpuInfo, "model")));
        }
        return response;
    }

    // ------------------------------------------------------------------ networks

    public GetNetworksResponse getNetworks(GetNetworksRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        List<NetWork> networks = new ArrayList<>();
        for (JsonNode entry : list(get("/nodes/" + seg(request.getNode()) + "/network"))) {
            networks.add(toNetwork(entry));
        }
        return new GetNetworksResponse().setNetWorks(networks);
    }

    public NetWork getNetwork(GetNetworkRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        // A null answer is treated as an interface that does not exist.
        JsonNode data = get("/nodes/" + seg(request.getNode()) + "/network/" + seg(request.getIFace()));
        if (data == null) {
            throw new ProxmoxNotFoundException("network interface '" + request.getIFace() + "' does not exist"); //no_translate
        }
        NetWork network = toNetwork(data);
        // Takes the name from the request when the answer lacks iface, so the result carries the
        // requested name.
        if (network.getIFace() == null) {
            network.setIFace(request.getIFace());
        }
        return network;
    }

    // ------------------------------------------------------------------ storages, pools

    public GetStoragesResponse getStorages(GetStoragesRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        List<Storage> storages = new ArrayList<>();
        for (JsonNode entry : list(get("/nodes/" + seg(request.getNode()) + "/storage"))) {
            storages.add(toStorage(entry));
        }
        return new GetStoragesResponse().setStorages(storages);
    }

    /**
     * The storage as the node sees it; a storage the node does not list throws
     * ProxmoxNotFoundException.
     */
    public GetStorageResponse getStorage(GetStorageRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        // The storage query narrows the list on the server, but the loop below still compares
        // names, so only an exact match is returned.
        JsonNode data = get("/nodes/" + seg(request.getNode()) + "/storage?storage=" + seg(request.getStorage()));
        for (JsonNode entry : list(data)) {
            Storage storage = toStorage(entry);
            // request.getStorage() must not be null here, or equals throws a NullPointerException
            // after the request has been sent.
            if (request.getStorage().equals(storage.getStorage())) {
                return new GetStorageResponse().setStorage(storage);
            }
        }
        throw new ProxmoxNotFoundException("storage '" + request.getStorage() + "' does not exist"); //no_translate
    }

    /**
     * Removes the storage from the server's storage configuration; its content stays.
     */
    public void deleteStorage(String storageId) throws ProxmoxException, ProxmoxNotFoundException {
        // Acts on the cluster-wide /storage path, not a node path, and its answer is discarded
        // without waiting for any task.
        delete("/storage/" + seg(storageId));
    }

    public GetPoolsResponse getPools() throws ProxmoxException, ProxmoxNotFoundException {
        List<Pool> pools = new ArrayList<>();
        for (JsonNode entry : list(get("/pools"))) {
            // Each entry gives only poolid and comment; the pool's members are not read.
            pools.add(new Pool().setPoolId(text(entry, "poolid")).setComment(text(entry, "comment")));
        }
        return new GetPoolsResponse().setPools(pools);
    }

    public GetPoolResponse getPool(GetPoolRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        JsonNode data = get("/pools/" + seg(request.getPoolId()));
        if (data == null) {
            throw new ProxmoxNotFoundException("pool '" + request.getPoolId() + "' does not exist"); //no_translate
        }
        // The pool id comes from the request; only the comment is read from the answer.
        return new GetPoolResponse().setPool(new Pool().setPoolId(request.getPoolId()).setComment(text(data, "comment")));
    }

    // ------------------------------------------------------------------ virtual machines

    public GetVirtualMachinesResponse getVirtualMachines(GetVirtualMachinesRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        List<VirtualMachine> vms = new ArrayList<>();
        // full=1 is added only when the request asks for it; the entries are mapped the same way
        // either way.
        for (JsonNode entry : list(get("/nodes/" + seg(request.getNode()) + "/qemu" + (request.isFull() ? "?full=1" : "")))) {
            // The node comes from the request, since every entry of this list belongs to it.
            vms.add(new VirtualMachine()
                    .setVmId(number(entry, "vmid"))
                    .setName(text(entry, "name"))
                    .setStatus(text(entry, "status"))
                    .setTemplate(integer(entry, "template"))
                    .setNode(request.getNode()));
        }
        return new GetVirtualMachinesResponse().setVirtualMachines(vms);
    }

    /**
     * The configuration of the VM together with its current status.
     */
    public GetVirtualMachineConfigResponse getVirtualMachineConfig(GetVirtualMachineConfigRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        String vmPath = vmPath(request.getNode(), String.valueOf(request.getVmId()));
        JsonNode config = get(vmPath + "/config");
        // A null configuration is the only not-found check; the status answer that follows is not
        // checked.
        if (config == null) {
            throw new ProxmoxNotFoundException("VM " + request.getVmId() + " does not exist on node " + request.getNode()); //no_translate
        }
        // Second request; its status text goes into the result, null when the field is absent.
        JsonNode status = get(vmPath + "/status/current");
        // fillConfig runs first; it never sets vmId, node or status, so the values set afterwards
        // replace nothing it filled.
        VirtualMachineConfig vmConfig = fillConfig(new VirtualMachineConfig(), config)
                .setVmId(request.getVmId())
                .setNode(request.getNode())
                .setStatus(text(status, "status"));
        return new GetVirtualMachineConfigResponse().setVmConfig(vmConfig);
    }

    /**
     * The QEMU VMs of the whole cluster, each with its node, name, status and template flag.
     */
    public GetClusterResourceVmsResponse getClusterResourceVms() throws ProxmoxException, ProxmoxNotFoundException {
        List<VirtualMachineConfig> vms = new ArrayList<>();
        for (JsonNode entry : list(get("/cluster/resources?type=vm"))) {
            // The type=vm query can also return other guest types, such as containers; only qemu
            // entries are kept.
            if ("qemu".equals(text(entry, "type"))) {
                vms.add(new VirtualMachineConfig()
                        .setVmId(number(entry, "vmid"))
                        .setNode(text(entry, "node"))
                        .setName(text(entry, "name"))
                        .setStatus(text(entry, "status"))
                        .setTemplate(integer(entry, "template")));
            }
        }
        return new GetClusterResourceVmsResponse().setClusterVMs(vms);
    }

    /**
     * The network interfaces and addresses that the guest agent reports; fails when the agent
     * does not answer.
     */
    public GetVirtualMachineNetworkInterfaceResponse getVirtualMachineNetworkInterfaces(GetVirtualMachineNetworkInterfaceRequest request)
            throws ProxmoxException, ProxmoxNotFoundException {
        // The agent wraps its answer in result; a missing result or one that is not an array gives
        // an empty list.
        JsonNode data = get(vmPath(request.getNode(), String.valueOf(request.getVmId())) + "/agent/network-get-interfaces");
        List<NetworkInterface> interfaces = new ArrayList<>();
        for (JsonNode entry : list(data == null ? null : data.get("result"))) {
            List<IpAddress> addresses = new ArrayList<>();
            // An interface without ip-addresses gets an empty address list, not null.
            for (JsonNode address : list(entry.get("ip-addresses"))) {
                addresses.add(new IpAddress()
                        .setIpAddress(text(address, "ip-address"))
                        .setIpAddressType(text(address, "ip-address-type"))
                        .setPrefix(integer(address, "prefix")));
            }
            interfaces.add(new NetworkInterface()
                    .setName(text(entry, "name"))
                    .setHardwareAddress(text(entry, "hardware-address"))
                    .setIpAddresses(addresses));
        }
        return new GetVirtualMachineNetworkInterfaceResponse().setNetworkInterfaces(interfaces);
    }

    /**
     * Sets the configuration values of the JSON object (e.g. {"net0": "virtio=...,link_down=1"})
     * and waits for the change to be applied.
     */
    public void updateVirtualMachine(String node, String vmId, String jsonConfig) throws ProxmoxException, ProxmoxNotFoundException {
        // The config POST may answer with a task id or with something else; waitForTask returns at
        // once for any answer that is not a UPID.
        waitForTask(postJson(vmPath(node, vmId) + "/config", jsonConfig));
    }

    public void powerOnVm(VirtualMachineRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        // Starting runs as a task, so this returns only after it has ended, and throws when it
        // failed or took longer than TASK_TIMEOUT_MS.
        waitForTask(post(vmPath(request.getNode(), request.getVmId()) + "/status/start", Collections.<String, String>emptyMap()));
    }

    /**
     * Stops the VM at once, as pulling the power would.
     */
    public void powerOffVm(VirtualMachineRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        waitForTask(post(vmPath(request.getNode(), request.getVmId()) + "/status/stop", Collections.<String, String>emptyMap()));
    }

    /**
     * Destroys the VM and its disks. purge also removes it from backup, replication and HA
     * configuration; destroyUnreferencedDisks also removes disks of its id that its configuration
     * does not name.
     */
    public void destroyVm(VirtualMachineRequest request, boolean purge, boolean destroyUnreferencedDisks) throws ProxmoxException, ProxmoxNotFoundException {
        // Both flags are sent in every call, as 1 or 0, so the server's own defaults never apply.
        waitForTask(delete(vmPath(request.getNode(), request.getVmId())
                + "?purge=" + flag(purge) + "&destroy-unreferenced-disks=" + flag(destroyUnreferencedDisks)));
    }

    // ------------------------------------------------------------------ snapshots

    public List<Snapshot> getVmSnapshots(String node, String vmId) throws ProxmoxException, ProxmoxNotFoundException {
        List<Snapshot> snapshots = new ArrayList<>();
        // Entries keep the server's order, and the current entry is not filtered out.
        for (JsonNode entry : list(get(vmPath(node, vmId) + "/snapshot"))) {
            snapshots.add(new Snapshot()
                    .setName(text(entry, "name"))
                    .setDescription(text(entry, "description"))
                    .setSnaptime(integer(entry, "snaptime"))
                    .setParent(text(entry, "parent"))
                    .setVmstate(integer(entry, "vmstate")));
        }
        return snapshots;
    }

    public SnapshotConfig getVmSnapshotConfig(String node, String vmId, String snapshot) throws ProxmoxException, ProxmoxNotFoundException {
        JsonNode config = get(vmPath(node, vmId) + "/snapshot/" + seg(snapshot) + "/config");
        if (config == null) {
            throw new ProxmoxNotFoundException("snapshot '" + snapshot + "' of VM " + vmId + " does not exist"); //no_translate
        }
        // fillConfig reads the shared fields first; the snapshot's own fields come from the same
        // answer.
        SnapshotConfig snapshotConfig = fillConfig(new SnapshotConfig(), config);
        snapshotConfig.setSnapname(snapshot)
                .setSnaptime(integer(config, "snaptime"))
                .setDescription(text(config, "description"))
                .setParent(text(config, "parent"));
        // vmId must be numeric: Long.valueOf throws NumberFormatException otherwise, and by then
        // the request has already been made.
        snapshotConfig.setVmId(Long.valueOf(vmId)).setNode(node);
        return snapshotConfig;
    }

    /**
     * force also removes the snapshot from the configuration when removing its disk snapshots
     * fails.
     */
    public void deleteVmSnapshot(String node, String vmId, String snapshot, boolean force) throws ProxmoxException, ProxmoxNotFoundException {
        // force is sent in every call, as 1 or 0.
        waitForTask(delete(vmPath(node, vmId) + "/snapshot/" + seg(snapshot) + "?force=" + flag(force)));
    }

    /**
     * Rolls the VM back to the snapshot; the JSON body carries the call's parameters.
     */
    public void rollbackVmToSnapshot(String node, String vmId, String snapshot, String body) throws ProxmoxException, ProxmoxNotFoundException {
        // The body is sent unchanged; the rollback runs as a task, and this returns once it has
        // ended.
        waitForTask(postJson(vmPath(node, vmId) + "/snapshot/" + seg(snapshot) + "/rollback", body));
    }

    // ------------------------------------------------------------------ monitor and guest agent

    /**
     * Runs a QEMU human monitor command in the VM's process and returns its output.
     */
    public String executeMonitorCommand(String node, String vmId, String command) throws ProxmoxException, ProxmoxNotFoundException {
        // The command goes as a form field, not as JSON.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("command", command);
        JsonNode data = post(vmPath(node, vmId) + "/monitor", form);
        // The output comes back as a JSON string; asText also turns any other kind of answer into
        // text, and no answer gives null.
        return data == null ? null : data.asText();
    }

    /**
     * Starts the command (program and arguments) in the guest and returns its pid.
     */
    public String vmAgentExecuteCommand(String node, String vmId, String[] command) throws ProxmoxException, ProxmoxNotFoundException {
        // Builds {"command": [part, ...]} so that each argument stays its own array element and
        // needs no shell quoting.
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        ArrayNode commandNode = body.putArray("command");
        for (String part : command) {
            commandNode.add(part);
        }
        JsonNode data = postJson(vmPath(node, vmId) + "/agent/exec", body.toString());
        // The pid comes back as text, null when the answer lacks it; vmAgentCheckExecutionStatus
        // takes it to read the result.
        return text(data, "pid");
    }

    public ExecStatus vmAgentCheckExecutionStatus(String node, String vmId, String pid) throws ProxmoxException, ProxmoxNotFoundException {
        // The pid is URL-encoded into the query; any key the answer leaves out becomes null in the
        // result.
        JsonNode data = get(vmPath(node, vmId) + "/agent/exec-status?pid=" + seg(pid));
        return new ExecStatus()
                .setExited(integer(data, "exited"))
                .setExitcode(integer(data, "exitcode"))
                .setOutData(text(data, "out-data"))
                .setErrData(text(data, "err-data"));
    }

    /**
     * Reads a file in the guest. The path comes URL-encoded already.
     */
    public String vmAgentFileRead(String node, String vmId, String encodedPath) throws ProxmoxException, ProxmoxNotFoundException {
        // encodedPath goes into the query as it is, without seg, so it must arrive encoded exactly
        // once; the result is the content field, or null.
        return text(get(vmPath(node, vmId) + "/agent/file-read?file=" + encodedPath), "content");
    }

    /**
     * Writes a file in the guest; the content comes Base64-encoded already.
     */
    public void vmAgentFileWrite(String node, String vmId, String path, String base64Content) throws ProxmoxException, ProxmoxNotFoundException {
        // encode 0 tells the server that the content is already Base64, so it does not encode it
        // again.
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("file", path);
        body.put("content", base64Content);
        body.put("encode", 0);
        // No waitForTask here; the answer is discarded.
        postJson(vmPath(node, vmId) + "/agent/file-write", body.toString());
    }

    @Override
    public void close() {
        // Delegates to the connection, the only resource this service holds.
        connection.close();
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Every call goes straight to the server; connections through a proxy transporter cannot be
     * made here and fail.
     */
    private JsonNode get(String path) throws ProxmoxException, ProxmoxNotFoundException {
        // The proxy check runs on every request rather than once in the constructor, so a service
        // built with proxy info can still be created and asked for getProxyHostInfo.
        checkProxy();
        return connection.get(path);
    }

    /**
     * Sends the map as form fields.
     */
    private JsonNode post(String path, Map<String, String> form) throws ProxmoxException, ProxmoxNotFoundException {
        checkProxy();
        return connection.post(path, form);
    }

    /**
     * Sends the string unchanged as a JSON body; it is not checked here.
     */
    private JsonNode postJson(String path, String json) throws ProxmoxException, ProxmoxNotFoundException {
        checkProxy();
        return connection.postJson(path, json);
    }

    /**
     * Query parameters travel in the path itself, as destroyVm and deleteVmSnapshot build them.
     */
    private JsonNode delete(String path) throws ProxmoxException, ProxmoxNotFoundException {
        checkProxy();
        return connection.delete(path);
    }

    private void checkProxy() throws ProxmoxException {
        // Fails before any traffic, whatever the path.
        if (proxyHostInfo != null) {
            throw new ProxmoxException("Proxmox VE connections through a proxy transporter are not supported: " + proxyHostInfo.getHost()); //no_translate
        }
    }

    /**
     * Waits until the task the server started (its UPID is the answer) has stopped, polling its
     * status on the node that runs it. An exit status other than OK or WARNINGS fails. An answer
     * that is not a UPID means the call was done at once.
     */
    private void waitForTask(JsonNode answer) throws ProxmoxException, ProxmoxNotFoundException {
        // A null, object or number answer means no task was started, so there is nothing to wait
        // for.
        if (answer == null || !answer.isTextual()) {
            return;
        }
        String upid = answer.asText();
        Matcher matcher = UPID.matcher(upid);
        // A text answer without the UPID: prefix is also taken as finished.
        if (!matcher.matches()) {
            return;
        }
        // For "UPID:pve2:..." the status is read from /nodes/pve2/tasks/{encoded upid}/status, on
        // the node that runs the task, even when the request was sent to another node.
        String statusPath = "/nodes/" + seg(matcher.group(1)) + "/tasks/" + seg(upid) + "/status";
        // The deadline counts from the start of polling, not from the request that started the
        // task.
        long deadline = System.currentTimeMillis() + TASK_TIMEOUT_MS;
        while (true) {
            JsonNode status = get(statusPath);
            // Any other status, such as running, goes on polling.
            if ("stopped".equals(text(status, "status"))) {
                String exitStatus = text(status, "exitstatus");
                // A stopped task without an exitstatus counts as failed; WARNINGS is matched as a
                // prefix, so text after it, such as a count, still passes.
                if (exitStatus == null || !(exitStatus.equals("OK") || exitStatus.startsWith("WARNINGS"))) {
                    throw new ProxmoxException("task " + upid + " failed: " + exitStatus); //no_translate
                }
                return;
            }
            // Checked only after a status that is not stopped and before sleeping, so the wait can
            // run past the deadline by up to one poll and one request.
            if (System.currentTimeMillis() > deadline) {
                throw new ProxmoxException("task " + upid + " did not end in time"); //no_translate
            }
            try {
                Thread.sleep(TASK_POLL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a
                // ProxmoxException, so callers higher up can still see it.
                Thread.currentThread().interrupt();
                throw new ProxmoxException("interrupted while waiting for task " + upid, e); //no_translate
            }
        }
    }

    /**
     * Generic so that a SnapshotConfig passed in comes back as the same type. Reads the shared
     * scalar fields, then scans every key: ide, sata, scsi and virtio keys followed by digits
     * become disks, netN keys become network cards, and all other keys are ignored. A null config
     * leaves every field null except memory (512), cores and sockets (1) and agentDisabled (true),
     * and gives empty lists.
     */
    private <T extends VirtualMachineConfig> T fillConfig(T vmConfig, JsonNode config) {
        // smbios1 is read once and kept both raw and as its uuid option, e.g.
        // "uuid=abc,manufacturer=x" gives the uuid "abc".
        String smbios1 = text(config, "smbios1");
        vmConfig.setName(text(config, "name"))
                .setMemory(parseMemory(text(config, "memory")))
                .setCores(integerOr(config, "cores", 1))
                .setSockets(integerOr(config, "sockets", 1))
                .setOsType(text(config, "ostype"))
                .setSmbios1(smbios1)
                .setUuid(option(smbios1, "uuid"))
                .setTemplate(integer(config, "template"))
                .setLock(text(config, "lock"))
                .setAgentDisabled(!isAgentEnabled(text(config, "agent")));

        List<VirtualDisk> disks = new ArrayList<>();
        List<VirtualNic> nics = new ArrayList<>();
        // fields() needs a non-null node, hence the check; a null config ends up with empty disk
        // and network lists.
        if (config != null) {
            Iterator<Map.Entry<String, JsonNode>> fields = config.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String key = field.getKey();
                // Every value is read as text, so numeric values also pass through the string
                // parsers.
                String value = field.getValue().asText();
                // Both patterns are anchored at both ends, so keys such as "scsihw" or "unused0"
                // are neither disks nor network cards.
                if (DISK_KEY.matcher(key).matches()) {
                    disks.add(toDisk(key, value));
                } else if (NIC_KEY.matcher(key).matches()) {
                    nics.add(toNic(key, value));
                }
            }
        }
        // Replaces both lists with new ones on every call, so filling the same object twice does
        // not duplicate entries.
        vmConfig.setDisks(disks).setNetworks(nics);
        return vmConfig;
    }

    /**
     * A disk value such as "local-lvm:vm-100-disk-0,size=32G" or "none,media=cdrom". The first
     * part is the volume; only a "storage:volume" part names a storage.
     */
    private static VirtualDisk toDisk(String key, String value) {
        // firstPart needs a non-null value; fillConfig passes the result of asText, which Jackson
        // never returns as null.
        String volume = firstPart(value);
        // "local-lvm:vm-100-disk-0,size=32G" gives name and storage "local-lvm:vm-100-disk-0" and
        // size 32 * 1024 * 1024 = 33,554,432 KiB; "none,media=cdrom" gives name "none", storage
        // null, size null and media "cdrom".
        return new VirtualDisk()
                .setUuid(key)
                .setName(volume)
                .setStorage(volume.contains(":") ? volume : null)
                .setSize(parseSizeInKb(option(value, "size")))
                .setMedia(option(value, "media"))
                .setFormat(option(value, "format"));
    }

    /**
     * A network card value such as "virtio=BC:24:11:00:00:01,bridge=vmbr0,firewall=1", or the
     * older "model=e1000,macaddr=...".
     */
    private static VirtualNic toNic(String key, String value) {
        // "virtio=BC:24:11:00:00:01,bridge=vmbr0" has the first part "virtio=BC:24:11:00:00:01";
        // it is split at the first '=' only, so the MAC keeps its colons and the model is
        // "virtio".
        String first = firstPart(value);
        // A first part without '=' becomes the model as a whole and leaves mac null.
        String model = first.contains("=") ? first.substring(0, first.indexOf('=')) : first;
        String mac = first.contains("=") ? first.substring(first.indexOf('=') + 1) : null;
        // In the older form "model=e1000,macaddr=..." the split gives model "model" and mac
        // "e1000", so they are shifted: the model becomes e1000 and the MAC comes from macaddr,
        // null if that is absent.
        if ("model".equals(model)) {
            model = mac;
            mac = option(value, "macaddr");
        }
        return new VirtualNic()
                .setUuid(first)
                .setName(key)
                .setModel(model)
                .setMac(mac)
                .setBridge(option(value, "bridge"))
                .setFirewall(option(value, "firewall"))
                .setRate(option(value, "rate"))
                .setTag(option(value, "tag"));
    }

    private static Node toNode(JsonNode entry) {
        // A missing maxmem or maxcpu becomes 0, while a missing cpu, mem or uptime stays null; cpu
        // is read with asDouble because number() would cut a fraction such as 0.25 to 0.
        Long maxmem = number(entry, "maxmem");
        Integer maxcpu = integer(entry, "maxcpu");
        return new Node()
                .setNode(text(entry, "node"))
                .setId(text(entry, "id"))
                .setStatus(text(entry, "status"))
                .setMaxmem(maxmem == null ? 0L : maxmem)
                .setMaxcpu(maxcpu == null ? 0 : maxcpu)
                .setCpu(entry.hasNonNull("cpu") ? entry.get("cpu").asDouble() : null)
                .setMem(number(entry, "mem"))
                .setUptime(number(entry, "uptime"))
                .setSslFingerprint(text(entry, "ssl_fingerprint"));
    }

    private static NetWork toNetwork(JsonNode entry) {
        // active is true only for 1; a missing or null active stays null rather than false.
        return new NetWork()
                .setIFace(text(entry, "iface"))
                .setType(text(entry, "type"))
                .setAddress(text(entry, "address"))
                .setNetmask(text(entry, "netmask"))
                .setCidr(text(entry, "cidr"))
                .setGateway(text(entry, "gateway"))
                .setActive(entry.hasNonNull("active") ? entry.get("active").asInt() == 1 : null);
    }

    /**
     * A node lists enabled storages only, so one that leaves "enabled" out is enabled.
     */
    private static Storage toStorage(JsonNode entry) {
        // enabled counts as true unless the entry gives a value other than 1, e.g. "enabled": 0; a
        // missing shared or active counts as false.
        return new Storage()
                .setStorage(text(entry, "storage"))
                .setType(text(entry, "type"))
                .setContent(text(entry, "content"))
                .setEnabled(integerOr(entry, "enabled", 1) == 1)
                .setShared(integerOr(entry, "shared", 0) == 1)
                .setActive(integerOr(entry, "active", 0) == 1)
                .setTotal(text(entry, "total"))
                .setUsed(text(entry, "used"))
                .setAvail(text(entry, "avail"));
    }

    private static GetVersionResponse toVersion(JsonNode data) {
        // A null answer gives a response with all three fields null.
        return new GetVersionResponse()
                .setVersion(text(data, "version"))
                .setRelease(text(data, "release"))
                .setRepoid(text(data, "repoid"));
    }

    /**
     * "1" or "enabled=1,..." turns the agent on; no value, "0" or "enabled=0" leave it off.
     */
    private static boolean isAgentEnabled(String agent) {
        // No agent option at all means disabled.
        if (agent == null) {
            return false;
        }
        String first = firstPart(agent);
        // Only the first comma-separated part is read: "enabled=1,fstrim_cloned_disks=1" gives "1"
        // and so true, "0" gives false, and "true" in any case also counts as on.
        String enabled = first.startsWith("enabled=") ? first.substring("enabled=".length()) : first;
        return "1".equals(enabled) || "true".equalsIgnoreCase(enabled);
    }

    /**
     * "2048" or "current=2048,..." in MiB; 512, the server's default, when the configuration
     * leaves it out.
     */
    private static Long parseMemory(String memory) {
        // An empty string counts as absent too and gets the same default.
        if (memory == null || memory.isEmpty()) {
            return 512L;
        }
        // Any '=' in the text switches to the current key: "current=4096,..." gives 4096 and
        // "2048" gives 2048, while text with '=' but no current key gives null.
        String value = memory.contains("=") ? option(memory, "current") : firstPart(memory);
        try {
            // Text that is not a whole number gives null instead of throwing.
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A disk size such as "32G", "512M" or "4194304" (bytes) in KiB.
     */
    private static Long parseSizeInKb(String size) {
        // Examples: "32G" gives 33,554,432, "512M" gives 524,288, "1.5G" gives 1,572,864 and
        // "4194304" gives 4096; the casts truncate, so "1000" bytes gives 0.
        if (size == null) {
            return null;
        }
        Matcher matcher = SIZE.matcher(size.trim());
        // Text that does not fit SIZE, such as "32GB" or "-1G", gives null.
        if (!matcher.matches()) {
            return null;
        }
        double value = Double.parseDouble(matcher.group(1));
        // Locale.ROOT keeps the upper-casing the same whatever the default locale; an empty unit
        // group falls to the default case.
        switch (matcher.group(2).toUpperCase(Locale.ROOT)) {
            case "K":
                return (long) value;
            case "M":
                return (long) (value * 1024L);
            case "G":
                return (long) (value * 1024L * 1024L);
            case "T":
                return (long) (value * 1024L * 1024L * 1024L);
            default:
                // A number without a unit is in bytes, so it is divided down to KiB.
                return (long) (value / 1024L);
        }
    }

    /**
     * Text before the first comma, or the whole value when there is none; a null value throws
     * NullPointerException, so every caller checks or passes non-null text first.
     */
    private static String firstPart(String value) {
        int comma = value.indexOf(',');
        return comma < 0 ? value : value.substring(0, comma);
    }

    /**
     * The value of "name=value" in a comma-separated property string; null when it is absent.
     */
    private static String option(String value, String name) {
        // Splits on every comma and skips parts without '=' or starting with it; names match
        // case-sensitively after trimming, the first match wins, and
        // option("virtio=BC:..,bridge=vmbr0", "bridge") gives "vmbr0".
        if (value == null) {
            return null;
        }
        for (String part : value.split(",")) {
            int equals = part.indexOf('=');
            if (equals > 0 && part.substring(0, equals).trim().equals(name)) {
                return part.substring(equals + 1).trim();
            }
        }
        return null;
    }

    /**
     * Returns a new modifiable list in every case, empty for null, an object or a scalar, so
     * callers can loop without null checks.
     */
    private static List<JsonNode> list(JsonNode data) {
        List<JsonNode> entries = new ArrayList<>();
        if (data != null && data.isArray()) {
            data.forEach(entries::add);
        }
        return entries;
    }

    /**
     * Null for a null node, a missing field or a JSON null; any other value, numbers and booleans
     * included, goes through asText.
     */
    private static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Booleans become 1 or 0 and JSON fractions are truncated by asLong; text such as " 42 " is
     * trimmed and parsed, and anything else gives null.
     */
    private static Long number(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isNumber() || value.isBoolean()) {
            return value.asLong();
        }
        try {
            return Long.valueOf(value.asText().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * intValue narrows without checks, so a value outside the int range wraps instead of failing.
     */
    private static Integer integer(JsonNode node, String field) {
        Long value = number(node, field);
        return value == null ? null : value.intValue();
    }

    /**
     * The default applies to missing, null and unparseable values alike, e.g. cores "abc" gives 1.
     */
    private static int integerOr(JsonNode node, String field, int defaultValue) {
        Integer value = integer(node, field);
        return value == null ? defaultValue : value;
    }

    /**
     * The boolean parameters of these calls are sent as 1 or 0.
     */
    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * null becomes an empty segment, so a missing node builds a path such as /nodes//status
     * instead of throwing here.
     */
    private static String seg(String value) {
        return ProxmoxConnection.encode(value == null ? "" : value);
    }

    /**
     * Node pve1 and vmId 100 give /nodes/pve1/qemu/100; both parts are encoded by seg.
     */
    private static String vmPath(String node, String vmId) {
        return "/nodes/" + seg(node) + "/qemu/" + seg(vmId);
    }
}
