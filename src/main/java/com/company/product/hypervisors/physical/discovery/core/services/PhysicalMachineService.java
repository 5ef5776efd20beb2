/*
 * Discovers a Linux or Windows physical machine by collecting its OS and hardware details, then
 * checks the result and merges it into the stored PhysicalMachine entity and its child records.
 * The details come either from a transporter on the machine or, for Linux items not using an
 * existing agent, from a shell script uploaded and run over SSH. discover drives the flow:
 * getHostInfo fetches and parses the report, checkSupportedOs, checkDifferent and checkUniqueness
 * reject unsupported, changed or duplicate machines, and the update methods reconcile disks,
 * volumes, CPUs, NICs and video adapters by identifier. The file-level methods build a
 * CollectFileLevelInfoRequest, normalise the folder path for the platform and send it through the
 * same transporter-or-SSH choice. All lookups, saves and read/write closures go through the shared
 * GenericResolver.
 */
package com.company.product.hypervisors.physical.discovery.core.services;

import ch.ethz.ssh2.Connection;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.GetPhysicalMachineInfoResponse;
import com.company.product.hypervisors.physical.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.DifferentPhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.DuplicatePhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.OsNotSupportedException;
import com.company.product.hypervisors.physical.discovery.core.exception.WrongPlatformException;
import com.company.product.hypervisors.physical.discovery.core.model.Cpu;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.Nic;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.VideoAdapter;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.hypervisors.physical.util.PhysicalLinuxUtils;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.physical.util.PhysicalWindowUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StreamUtils;
import com.nakivo.nbr.controller.utils.LinuxHostUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only fields are injected collaborators and one constant, so calls share no
 * mutable state of their own.
 */
@Service
public class PhysicalMachineService {

    /**
     * Resolver used for every entity query, save and reattach, and for the read and write closures
     * that load or change lazily held children.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Finds the transporter host installed on a given physical machine; that host is the target of
     * every transporter call here.
     */
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * Sends host-info and file-level requests to a transporter, optionally through a proxy
     * transporter.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Receives localized info and warning messages and errors during discovery, and supplies the
     * loggers handed to the SSH service.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    /**
     * Supplies an item's credentials, looks items up by id, and sets an item's state after a
     * successful rediscovery.
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Read in checkUniqueness for the flag that decides whether a detected duplicate aborts
     * discovery.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Evaluates to 600000; passed as the maximum execution timeout of both the host-info script
     * and the file-level command run over SSH.
     */
    private static final int MAX_COLLECT_HOST_INFO_SCRIPT_TIMEOUT = 10 * 60 * 1000;

    @Transactional(readOnly = true)
    public PhysicalMachine getByDi(PhysicalDiscoveryItem di) {
        // getPhysicalMachineInfo treats a null result here as "no machine for this item".
        return this.gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem", di);
    }

    @Transactional(readOnly = true)
    public List<PhysicalMachine> getByMachineGroup(PhysicalMachineGroup physicalMachineGroup) {
        // checkUniqueness uses this to limit its duplicate search to machines in the same group.
        return this.gr.getMultipleByAttribute(PhysicalMachine.class, null, "physicalMachineGroup", physicalMachineGroup);
    }

    @Transactional(readOnly = true)
    public GetPhysicalMachineInfoResponse getPhysicalMachineInfo(PhysicalDiscoveryItem di) throws PhysicalDiscoveryServiceException {
        try {
            // A missing machine yields null rather than an exception; otherwise the inventory id
            // from toVid and the capacity in KB are returned.
            PhysicalMachine pm = getByDi(di);
            return pm == null ? null : new GetPhysicalMachineInfoResponse(InventoryTypeService.toVid(pm), pm.getCapacityKb());

        } catch (Throwable t) {
            // Any failure, including unchecked ones, reaches the caller as a
            // PhysicalDiscoveryServiceException.
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    public List<PhysicalMachine> getByBiosUuid(String biosUuid) {
        // Returns a list because, when duplicates are allowed by settings, several machines can
        // hold the same BIOS id.
        return this.gr.getMultipleByAttribute(PhysicalMachine.class, null, "biosGuid", biosUuid);
    }

    public List<PhysicalMachine> getByHostName(String hostName) {
        // Matches the stored hostName exactly as the resolver compares it; checkUniqueness instead
        // compares host names case-insensitively.
        return this.gr.getMultipleByAttribute(PhysicalMachine.class, null, "hostName", hostName);
    }

    public List<PhysicalMachine> getByMacAddress(String macAddress) {
        // Finds machines through their NICs; a machine with two NICs carrying the same MAC appears
        // twice in the result.
        List<Nic> nics = this.gr.getMultipleByAttribute(Nic.class, null, "mac", macAddress);
        if (nics != null && !nics.isEmpty()) {
            List<PhysicalMachine> pms = new ArrayList<>();
            for (Nic nic : nics) {
                pms.add(nic.getPhysicalMachine());
            }
            return pms;
        }
        // An empty list, never null, when no NIC has this MAC.
        return Collections.emptyList();
    }

    /**
     * Runs one discovery pass: fetch and validate the host report, check the OS, platform,
     * identity and uniqueness, write the scalar fields, then rebuild the child collections in a
     * write closure. Every exception, including the specific validation ones such as
     * DuplicatePhysicalMachineException, is rethrown wrapped in PhysicalDiscoveryServiceException,
     * so callers find the cause inside it.
     */
    public PhysicalMachine discover(DiscoverPhysicalMachineRequest request) throws PhysicalDiscoveryServiceException {
        try {
            // The request's machine and its discovery item are reattached before use; the method
            // returns a freshly reattached machine at the end rather than pm itself.
            PhysicalMachine pm = this.gr.reattach(request.getPhysicalMachine());
            PhysicalDiscoveryItem di = this.gr.reattach(pm.getDiscoveryItem());
            // True while the item's create is still pending, meaning first discovery; it enables
            // the OS version ceiling check and disables the identity comparison and the final
            // state reset.
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

            CollectHostInfoResponse collectHostInfoResponse = getHostInfo(pm);
            if (collectHostInfoResponse == null) {
                // The outer catch wraps this like any other failure.
                throw new FeatureNotSupportedException("empty response during physical machine discovery");
            }

            // Logs the whole parsed response together with whether its OS name denotes a
            // workstation.
            alerter.l7info(Options.prefixedBy(pm), "physical.services.discovery.response", collectHostInfoResponse.toString(), PhysicalUtils.isPhysicalWorkstation(collectHostInfoResponse.getOsName()));
            // A response that reports no disks counts as a failure even when the host was
            // reachable; getFailureReason then chooses the message.
            if (!collectHostInfoResponse.isAvailable()
                    || collectHostInfoResponse.getDisks().isEmpty()) {
                String errorMessage = Lang.get("physical.services.discovery.transporter.error", getFailureReason(collectHostInfoResponse));
                throw new PhysicalDiscoveryServiceException(errorMessage);
            }

            // OS support is checked only for items using an existing agent that are not yet
            // confirmed; other items skip it.
            if (di.getUseExistingAgent() && !di.getConfirmed()) {
                checkSupportedOs(isNew, collectHostInfoResponse.getOsName(), collectHostInfoResponse.getOsVersion());
            }

            // The platform recorded on the machine must agree with the reported OS; for example, a
            // machine added as Windows that reports a Linux OS name is rejected.
            if (pm.isWindowsPlatform() != PhysicalUtils.isWindowsPlatform(collectHostInfoResponse.getOsName())) {
                throw new WrongPlatformException();
            }

            if (!isNew) {
                // Only rediscovery is compared with stored identity; a new machine has nothing
                // stored to compare yet.
                checkDifferent(collectHostInfoResponse, pm);
            }

            // Runs for new and existing machines alike; the machine itself is skipped by id inside
            // the check.
            checkUniqueness(collectHostInfoResponse, pm);

            // Scalar fields are overwritten and saved before the children are rebuilt; the BIOS
            // type is converted to the entity enum and the condition is reset to NORMAL.
            pm.setOsName(collectHostInfoResponse.getOsName())
                    .setOsVersion(collectHostInfoResponse.getOsVersion())
                    .setHostName(collectHostInfoResponse.getHostName())
                    .setBiosType(DtoHelperService.convertTo(PhysicalMachine.BIOS_TYPE.class, collectHostInfoResponse.getBiosType()))
                    .setBiosGuid(collectHostInfoResponse.getBiosId())
                    .setMemorySize(collectHostInfoResponse.getMemorySize())
                    .setMemoryType(collectHostInfoResponse.getMemoryType())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            // Held in an effectively final local so the write closure below can capture it.
            PhysicalMachine finalPm = this.gr.save(pm);

            // The children are rebuilt inside a write closure on a reattached copy and saved once
            // at the end. Order matters: capacity is read only after the disks are replaced, the
            // core count after the CPUs, and the IP address after the NICs.
            this.gr.write(() -> {
                PhysicalMachine localPm = this.gr.reattach(finalPm);
                Pair<List<Disk>, List<Volume>> pair = updateStorage(
                        localPm.getDisks(), localPm.getVolumes(),
                        collectHostInfoResponse.getDisks(), collectHostInfoResponse.getVolumes(),
                        localPm
                );
                localPm.setDisks(pair.getOne());
                // Example: a capacity of 1048576 KB becomes a size of 1073741824.
                localPm.setSize(localPm.getCapacityKb() * 1024L); // source unit: Kb

                List<Cpu> cpus = updateCpu(localPm.getCpus(), collectHostInfoResponse.getCpus(), localPm);
                localPm.setCpus(cpus);
                // Derived from the CPU list just written, so CPUs dropped by updateCpu no longer
                // count.
                localPm.setCoreCount(localPm.getCoreCountOfCpus());

                List<Nic> nics = updateNic(localPm.getNics(), collectHostInfoResponse.getNics(), localPm);
                localPm.setNics(nics);
                // Derived from the NICs just written; updateNic skips adapters that report no IP
                // address.
                localPm.setIpAddress(localPm.getIpAddressOfNics());

                List<VideoAdapter> videoAdapters = updateVideoAdapter(localPm.getVideoAdapters(), collectHostInfoResponse.getVideoAdapters(), localPm);
                localPm.setVideoAdapters(videoAdapters);
                this.gr.save(localPm);
            });

            // Only rediscovery resets the item to OK, and only when it is not already OK; new
            // items keep their current state.
            if (!isNew && di.getStateInfo().getState() != Stateful.STATE.OK) {
                this.physicalDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
            }

            // Reattached again so the caller sees the children written in the closure above.
            return this.gr.reattach(pm);

        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Resolves the transporter on the machine and an optional proxy transporter, then dispatches
     * on the item type: Windows always goes through the transporter, and Linux may use SSH
     * instead. Any other type throws FeatureNotSupportedException, wrapped like every other
     * failure.
     */
    public CollectHostInfoResponse getHostInfo(PhysicalMachine pm) throws PhysicalDiscoveryServiceException {
        try {
            final TransporterHost th = this.physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            final PhysicalDiscoveryItem di = this.gr.reattach(pm.getDiscoveryItem());

            TransporterHost proxyTransporterHost = PhysicalUtils.getProxyTransporter(gr, di);

            CollectHostInfoResponse collectHostInfoResponse;

            switch (di.getType()) {
                case LINUX:
                    collectHostInfoResponse = collectHostInfoForLinux(pm, th, di, proxyTransporterHost);
                    break;
                case WINDOWS:
                    collectHostInfoResponse = collectHostInfoForWindows(th, di, pm, proxyTransporterHost);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported type: " + di.getType());
            }

            return collectHostInfoResponse;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * @param th                      transporter host appliance
     * @param di                      discovery item of physical machine
     * @param pm                      physical machine
     * @param proxyTransporterHost    proxy transporter host
     * @return parsed host info response
     */
    private CollectHostInfoResponse collectHostInfoForWindows(TransporterHost th, PhysicalDiscoveryItem di, PhysicalMachine pm, TransporterHost proxyTransporterHost) throws TransporterDiscoveryServiceException {
        // Fetches the raw report from the transporter, authenticated with the item's stored
        // credentials.
        String result = this.transporterDiscoveryService.collectHostInfo(th, this.physicalDiscoveryItemService.getCredentials(di), proxyTransporterHost);
        // Warnings raised by the parser are sent to the alerter, prefixed with this machine.
        return PhysicalWindowUtils.parseHostInfoResponse(result, (text) -> alerter.warn(Options.prefixedBy(pm), text));
    }

    /**
     * Chooses the transporter when the item uses an existing agent, otherwise runs the collection
     * script over SSH; both paths feed the same Linux parser.
     */
    private CollectHostInfoResponse collectHostInfoForLinux(PhysicalMachine pm, TransporterHost th, PhysicalDiscoveryItem di, TransporterHost proxyTransporterHost) throws PhysicalDiscoveryServiceException {
        try {
            String rawResult;
            if (di.getUseExistingAgent()) {
                rawResult = this.transporterDiscoveryService.collectHostInfo(th, this.physicalDiscoveryItemService.getCredentials(di), proxyTransporterHost);
            } else {
                rawResult = collectHostInfoForLinuxViaSsh(di);
            }

            // The raw text is logged before parsing, so it stays in the log even when parsing
            // fails.
            alerter.l7info(Options.prefixedBy(pm), "physical.services.discovery.raw.output", rawResult);

            return PhysicalLinuxUtils.parseHostInfoResponse(rawResult);

        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Opens one SSH connection, uploads the bundled collection script to /tmp, runs it with bash
     * under the script timeout, deletes it, and returns its output. The connection is closed in
     * finally, and a failure to close is only logged so it never replaces the method's own result
     * or exception.
     */
    private String collectHostInfoForLinuxViaSsh(PhysicalDiscoveryItem di) throws PhysicalDiscoveryServiceException {
        Connection connection = null;
        try {

            Logger logger = this.alerter.getLogger();
            Logger loggerDump = this.alerter.getLogger();

            // The item's credentials are converted by CommonUtils.getEntranceCredentials before
            // they are used for the SSH login.
            EndpointInfo endpointInfo = new EndpointInfo().setCredentials(CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di)));

            // The proxy info goes to both the endpoint and the connection info, so the connection
            // can be routed through the item's proxy transporter.
            TransporterHostProxyInfoDto transporterHostProxyInfoDto = PhysicalUtils.getTransporterHostProxyInfoDtoByDi(gr, di);
            endpointInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);

            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    di.getHost(),
                    di.getSshPort().intValue(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(),
                    transporterHostProxyInfoDto);

            // Retry count of 1 for the connect attempt.
            connectionInfo.setRetryCount(1);

            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);

            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            // One builder is bound to the connection and configured for this target once, then
            // reset and reused for both commands below.
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            // Try-with-resources closes the script stream after the upload, even when the upload
            // throws.
            try (InputStream inputStream = StreamUtils.getResourceAsStream("scripting/collecthostinfo.sh")) {
                UploadStreamRequest uploadStreamRequest = new UploadStreamRequest()
                        .setConnection(connection)
                        .setStream(inputStream)
                        .setUploadPath("/tmp")
                        .setFileName(FilenameUtils.getName("collecthostinfo.sh"));
                ssh.uploadStream(uploadStreamRequest);
            }

            // Must match the upload directory and file name above, or bash would run a missing
            // file.
            String scriptPath = "/tmp/" + "collecthostinfo.sh".replace("&", "\\&"); // NOSONAR

            // Only the script run gets the long timeout; the cleanup command below is built
            // without one.
            ExecuteRequest executeRequest = builder
                    .reset()
                    .setMaxExecTimeout(MAX_COLLECT_HOST_INFO_SCRIPT_TIMEOUT)
                    .build("bash " + scriptPath);
            ExecuteResponse runResult = ssh.execCmd(executeRequest);

            // The script is removed before the output is returned; this response is ignored, but
            // an exception here discards the collected output, because it is wrapped like any
            // other failure.
            ssh.execCmd(builder
                    .reset()
                    .build("rm -rf " + scriptPath));

            // Plain script output, which PhysicalLinuxUtils.parseHostInfoResponse turns into the
            // response.
            return runResult.getResult();
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Uses the same SSH setup as the host-info path, but sends no file: the command text is built
     * by LinuxHostUtils from the item's password and the request. Its success flag and raw output
     * are returned for PhysicalLinuxUtils to parse.
     */
    private CollectFileLevelInfoResponse collectFileLevelInfoForLinuxViaSsh(PhysicalDiscoveryItem di, CollectFileLevelInfoRequest request) throws PhysicalDiscoveryServiceException {
        Connection connection = null;
        try {

            Logger logger = this.alerter.getLogger();
            Logger loggerDump = this.alerter.getLogger();

            EndpointInfo endpointInfo = new EndpointInfo().setCredentials(CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di)));

            TransporterHostProxyInfoDto transporterHostProxyInfoDto = PhysicalUtils.getTransporterHostProxyInfoDtoByDi(gr, di);
            endpointInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);

            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    di.getHost(),
                    di.getSshPort().intValue(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials());

            connectionInfo.setRetryCount(1);
            // Here the proxy info is set after construction instead of being passed to the
            // constructor.
            connectionInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);

            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            // Stdout is marked as not security sensitive, and the same timeout as the collection
            // script applies.
            ExecuteRequest executeRequest = builder.reset()
                    .setSecuritySensitiveStdout(false)
                    .setMaxExecTimeout(MAX_COLLECT_HOST_INFO_SCRIPT_TIMEOUT)
                    .build(LinuxHostUtils.getCollectFileLevelInfoScriptByString(physicalDiscoveryItemService.getCredentials(di).getPassword(), request));
            ExecuteResponse runResult = ssh.execCmd(executeRequest);

            // isExist simply mirrors whether the command succeeded, so any command failure reads
            // as "does not exist".
            return new CollectFileLevelInfoResponse()
                    .setIsExist(runResult.isSuccess())
                    .setRawDataResult(runResult.getResult());
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            // Close failures are printed and never propagate.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares the collected identity against every other machine in the same group using three
     * signals: BIOS id, host name (both case-insensitive and ignored when the collected value is
     * empty) and the first NIC's MAC. Two or more matches mark a duplicate. Example: the same host
     * name and first MAC but a different BIOS id gives 2 matches, recorded as "HOSTNAME |
     * MAC_ADDRESS".
     */
    private void checkUniqueness(CollectHostInfoResponse collectHostInfo, PhysicalMachine pm) throws Exception {
        List<PhysicalMachine> pms = this.getByMachineGroup(pm.getPhysicalMachineGroup());
        for (final PhysicalMachine existPm : pms) {
            int matchedRules = 0;
            String matchedFieldName = "";
            // The machine being discovered is itself a group member and is skipped by id.
            if (existPm.getId().equals(pm.getId())) {
                continue;
            }

            if (StringUtils.isNotEmpty(collectHostInfo.getBiosId()) && collectHostInfo.getBiosId().equalsIgnoreCase(existPm.getBiosGuid())) {
                ++matchedRules;
                matchedFieldName += "BIOS_ID";
            }

            if (StringUtils.isNotEmpty(collectHostInfo.getHostName()) && collectHostInfo.getHostName().equalsIgnoreCase(existPm.getHostName())) {
                ++matchedRules;
                matchedFieldName += (!matchedFieldName.isEmpty() ? " | " : "") + "HOSTNAME";
            }

            // The other machine's NICs are loaded inside a read closure after reattaching it; only
            // the first stored NIC is compared with the first collected one.
            if (!collectHostInfo.getNics().isEmpty()) {
                List<Nic> nics = this.gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        PhysicalMachine localPm = PhysicalMachineService.this.gr.reattach(existPm);
                        return (T) PhysicalMachineService.this.gr.reattach(localPm.getNics());
                    }
                });
                if (!nics.isEmpty()) {
                    final String firstExistingNicMac = nics.get(0).getMac();
                    final String firstCollectedNicMac = collectHostInfo.getNics().get(0).getMac();
                    // An empty stored MAC never counts as a match.
                    if (StringUtils.isNotEmpty(firstExistingNicMac) && firstExistingNicMac.equalsIgnoreCase(firstCollectedNicMac)) {
                        ++matchedRules;
                        matchedFieldName += (!matchedFieldName.isEmpty() ? " | " : "") + "MAC_ADDRESS";
                    }
                }
            }

            // A single shared value, such as a reused host name, is tolerated; two or more are
            // treated as the same machine.
            if (matchedRules >= 2) {
                // The other machine's discovery item is loaded only to name it in the warning and
                // in the exception.
                final PhysicalDiscoveryItem existingDi = (PhysicalDiscoveryItem) this.gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        PhysicalMachine localPm = PhysicalMachineService.this.gr.reattach(existPm);
                        return (T) PhysicalMachineService.this.gr.reattach(localPm.getDiscoveryItem());
                    }
                });
                alerter.l7warn("physical.services.discovery.duplicated", existingDi.getName(), matchedFieldName);
                // Defaults to false, so duplicates abort discovery unless the setting is on; when
                // it is on, only the warning is logged and the loop moves on.
                boolean allowDuplicated = this.settingsService.getBooleanValue("system.inventory.allow.duplicated", false);
                if (!allowDuplicated) {
                    throw new DuplicatePhysicalMachineException(existingDi);
                }
            }
        }
    }

    /**
     * Checks the OS name first, then the version ceiling (new machines only), then the version
     * floor (always). Example: a rediscovered machine whose OS was upgraded past the maximum
     * passes, but one below the minimum fails.
     */
    public void checkSupportedOs(boolean isNew, String osName, String osVersion) throws OsNotSupportedException, AboveSupportedServerVersionException, BelowSupportedServerVersionException {

        if (!PhysicalUtils.isSupportedOs(osName)) {
            throw new OsNotSupportedException();
        }

        if (isNew && PhysicalUtils.isAboveMaximumSupportedOsVersion(osName, osVersion)) {
            throw new AboveSupportedServerVersionException();
        }

        if (PhysicalUtils.isBelowMinimumSupportedOsVersion(osName, osVersion)) {
            throw new BelowSupportedServerVersionException();
        }
    }

    /**
     * The inverse of checkUniqueness: it counts where the stored identity differs from the
     * collected one, ignoring stored values that are empty. Two or more mismatches mean a
     * different machine now answers at this address. Example: only the host name changed gives 1
     * and passes; host name and first MAC changed gives 2 and throws.
     */
    private void checkDifferent(final CollectHostInfoResponse collectHostInfo, final PhysicalMachine pm) throws Exception {
        int unmatchedRules = 0;
        String unmatchedInfo = "";

        if (StringUtils.isNotEmpty(pm.getBiosGuid()) && !pm.getBiosGuid().equalsIgnoreCase(collectHostInfo.getBiosId())) {
            ++unmatchedRules;
            unmatchedInfo += Lang.get("physical.services.discovery.difference.bios", collectHostInfo.getBiosId(), pm.getBiosGuid());
        }

        if (StringUtils.isNotEmpty(pm.getHostName()) && !pm.getHostName().equalsIgnoreCase(collectHostInfo.getHostName())) {
            ++unmatchedRules;
            // Each mismatch message goes on its own line in the exception text.
            if (unmatchedInfo.length() > 0) {
                unmatchedInfo += "\n";
            }
            unmatchedInfo += Lang.get("physical.services.discovery.difference.hostname", collectHostInfo.getHostName(), pm.getHostName());
        }

        // The stored NICs are loaded inside a read closure after reattaching pm.
        List<Nic> nics = (List<Nic>) this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                PhysicalMachine localPm = PhysicalMachineService.this.gr.reattach(pm);
                return (T) PhysicalMachineService.this.gr.reattach(localPm.getNics());
            }
        });
        // The MAC is compared only when both sides have at least one NIC; as above, only the first
        // entries are compared.
        if (collectHostInfo.getNics().size() > 0 && nics.size() > 0) {
            final String firstExistingNicMac = nics.get(0).getMac();
            final String firstCollectedNicMac = collectHostInfo.getNics().get(0).getMac();
            if (StringUtils.isNotEmpty(firstExistingNicMac) && !firstExistingNicMac.equalsIgnoreCase(firstCollectedNicMac)) {
                ++unmatchedRules;
                if (unmatchedInfo.length() > 0) {
                    unmatchedInfo += "\n";
                }
                unmatchedInfo += Lang.get("physical.services.discovery.difference.mac", firstCollectedNicMac, firstExistingNicMac);
            }
        }

        if (unmatchedRules >= 2) {
            throw new DifferentPhysicalMachineException(Lang.get(
                    "physical.services.discovery.difference",
                    pm.getHostnameOrIp(),
                    unmatchedInfo));
        }
    }

    /**
     * Picks the message by precedence: an explicit error message, then a mapped transporter error
     * code, then "no disk" for a reachable host with zero disks, then a generic message. Example:
     * an available response with no error fields and no disks yields the no-disk message.
     */
    private String getFailureReason(CollectHostInfoResponse collectHostInfoResponse) {
        String failureReason;
        if (collectHostInfoResponse.getErrorMessage() != null) {
            failureReason = collectHostInfoResponse.getErrorMessage();
        } else if (collectHostInfoResponse.getTransporterError() != null) {
            // Three codes have specific messages; any other code falls back to the generic one.
            switch (collectHostInfoResponse.getTransporterError()) {
                case HOST_UNREACHABLE:
                    failureReason = Lang.get("physical.services.discovery.transporter.error.host.unreachable");
                    break;
                case CONNECTION_REFUSED:
                    failureReason = Lang.get("physical.services.discovery.transporter.error.connection.refused");
                    break;
                case RESPONSE_ABSENT:
                    failureReason = Lang.get("physical.services.discovery.transporter.error.response.absent");
                    break;
                default:
                    failureReason = Lang.get("physical.services.discovery.transporter.error.other");
                    break;
            }
        } else if (collectHostInfoResponse.isAvailable() && collectHostInfoResponse.getDisks().isEmpty()) {
            failureReason = Lang.get("physical.services.discovery.transporter.error.response.no.disk");
        } else {
            failureReason = Lang.get("physical.services.discovery.transporter.error.other");
        }
        return failureReason;
    }

    /**
     * Reconciles the stored disks with the collected ones, matching a stored uuid against the
     * collected disk id. Matched disks are reused and their database ids recorded, unmatched
     * collected disks are added as new entities, and every disk's fields are overwritten. Returns
     * the same existingDisks list, modified in place, paired with all volumes built for the disks.
     */
    private Pair<List<Disk>, List<Volume>> updateStorage(
            List<Disk> existingDisks, List<Volume> existingVolumes,
            List<CollectHostInfoResponse.Disk> collectedDisks, List<CollectHostInfoResponse.Volume> collectedVolumes,
            PhysicalMachine pm) {
        Map<String, Disk> existingDiskMap = new HashMap<>(existingDisks.size());
        Map<String, Volume> existingVolumeMap = new HashMap<>(existingDisks.size());
        List<Long> updatedList = new ArrayList<>();
        for (Disk existing : existingDisks) {
            existingDiskMap.put(existing.getUuid(), existing);
        }

        for (Volume existing : existingVolumes) {
            existingVolumeMap.put(existing.getUuid(), existing);
        }

        // Logical (LVM) volumes are filtered out once and passed to every disk's updateVolume,
        // which picks those backed by that disk or one of its partitions.
        List<CollectHostInfoResponse.Volume> lvmVolumes = collectedVolumes.stream()
                .filter(v -> v.getType() != null && v.getType().equals(CollectHostInfoResponse.Volume.TYPE.LOGICAL))
                .collect(Collectors.toList());

        List<Volume> allVolumes = new ArrayList<>();
        for (CollectHostInfoResponse.Disk collectDisk : collectedDisks) {
            Disk disk;
            if (existingDiskMap.containsKey(collectDisk.getId())) {
                disk = existingDiskMap.get(collectDisk.getId());
                updatedList.add(disk.getId());
            } else {
                disk = new Disk()
                        .setVolumes(new ArrayList<>());
                // New disks are appended to the caller's own list, so that collection is modified
                // directly.
                existingDisks.add(disk);
            }

            disk.setUuid(collectDisk.getId())
                    .setType(DtoHelperService.convertTo(Disk.TYPE.class, collectDisk.getType()))
                    .setName(collectDisk.getName())
                    .setSize(collectDisk.getSize())
                    .setSupported(true)
                    .setBootRecordType(collectDisk.getBootRecordType())
                    .setControllerType(DtoHelperService.convertTo(Disk.CONTROLLER_TYPE.class, collectDisk.getControllerType()))
                    .setIsCluster(collectDisk.isCluster())
                    .setPhysicalMachine(pm);

            // Plain volumes belong to a disk through their diskId; volumes with a null diskId
            // never attach to any disk here.
            List<CollectHostInfoResponse.Volume> diskCollectedVolumes = collectedVolumes.stream()
                    .filter(v -> v.getDiskId() != null && v.getDiskId().equals(collectDisk.getId()))
                    .collect(Collectors.toList());
            List<Volume> volumes = updateVolume(existingVolumeMap, diskCollectedVolumes, lvmVolumes, pm, disk);
            // The volumes are saved and then registered in the map, so a later disk matching the
            // same uuid, such as an LVM volume spanning two disks, reuses the same entity.
            this.gr.save(volumes);
            for (Volume volume : volumes) {
                existingVolumeMap.put(volume.getUuid(), volume);
            }
            disk.setVolumes(volumes);
            allVolumes.addAll(volumes);
        }
        // New disks have no id yet and always stay; persisted disks that the host no longer
        // reports are removed.
        existingDisks.removeIf(removedDisk -> removedDisk.getId() != null && !updatedList.contains(removedDisk.getId()));
        return new ImmutablePair<>(existingDisks, allVolumes);
    }

    /**
     * Builds one disk's volume list, starting from every known volume in the map, not only this
     * disk's. It first updates LVM volumes backed by the whole disk, then each collected
     * partition, plus any LVM volume backed by that partition. Finally it keeps volumes without an
     * id and persisted volumes matched in this call, and drops the other persisted ones.
     */
    private List<Volume> updateVolume(Map<String, Volume> existingVolumeMap,
                                      List<CollectHostInfoResponse.Volume> collectedVolumes,
                                      List<CollectHostInfoResponse.Volume> lvmVolumes,
                                      PhysicalMachine pm, Disk disk) {
        List<Long> updatedList = new ArrayList<>();
        List<Volume> existingVolumes = new ArrayList<>();

        for (Map.Entry<String, Volume> entry : existingVolumeMap.entrySet()) {
            existingVolumes.add(entry.getValue());
        }

        for (CollectHostInfoResponse.Volume lvm : lvmVolumes) {
            // Membership is by device name; for example, an LVM volume whose physical volumes
            // include the disk's name is attached to that disk.
            if (lvm.getPhysicalVolumes().contains(disk.getName())) {
                Volume lvmVolume;
                if (existingVolumeMap.containsKey(lvm.getUuid())) {
                    lvmVolume = existingVolumeMap.get(lvm.getUuid());
                    updatedList.add(lvmVolume.getId());
                } else {
                    lvmVolume = new Volume();
                    existingVolumes.add(lvmVolume);
                }
                lvmVolume.setName(lvm.getName())
                        .setPath(lvm.getPath())
                        .setUuid(lvm.getUuid())
                        .setSize(lvm.getSize())
                        .setPhysicalMachine(pm)
                        .setFileSystem(lvm.getFileSystem())
                        .setIsBoot(lvm.isBoot())
                        .setType(DtoHelperService.convertTo(Volume.TYPE.class, lvm.getType()));
            }
        }

        for (CollectHostInfoResponse.Volume collectedVolume : collectedVolumes) {
            Volume volume;
            if (existingVolumeMap.containsKey(collectedVolume.getUuid())) {
                volume = existingVolumeMap.get(collectedVolume.getUuid());
                updatedList.add(volume.getId());
            } else {
                volume = new Volume();
                existingVolumes.add(volume);
            }

            // Built before the LVM loop; it replaces the entity name only at the end.
            String volumeName = createVolumeName(collectedVolume);

            for (CollectHostInfoResponse.Volume lvm : lvmVolumes) {
                // A partition listed as a physical volume of an LVM is flagged, and that LVM
                // volume is created or updated alongside it.
                if (lvm.getPhysicalVolumes().contains(collectedVolume.getName())) {
                    volume.setHasLvmVolume(true);

                    Volume lvmVolume;
                    // When the LVM is not yet in the map, an entry created earlier in this same
                    // call is searched for by uuid, ignoring case, so an LVM spanning several
                    // partitions is not added twice.
                    if (!existingVolumeMap.containsKey(lvm.getUuid())) {
                        lvmVolume = null;
                        for (Volume existingVolume : existingVolumes) {
                            if (existingVolume.getUuid() != null && existingVolume.getUuid().equalsIgnoreCase(lvm.getUuid())) {
                                lvmVolume = existingVolume;
                                break;
                            }
                        }
                        //if can't find existing lvm volume, then create a new one
                        if (lvmVolume == null) {
                            lvmVolume = new Volume();
                            existingVolumes.add(lvmVolume);
                        }
                    } else {
                        lvmVolume = existingVolumeMap.get(lvm.getUuid());
                        updatedList.add(lvmVolume.getId());
                    }

                    lvmVolume.setName(lvm.getName())
                            .setPath(lvm.getPath())
                            .setUuid(lvm.getUuid())
                            .setSize(lvm.getSize())
                            .setPhysicalMachine(pm)
                            .setFileSystem(lvm.getFileSystem())
                            .setIsBoot(lvm.isBoot())
                            .setType(DtoHelperService.convertTo(Volume.TYPE.class, lvm.getType()));
                }
            }


            volume.setName(volumeName)
                    .setPath(collectedVolume.getPath())
                    .setUuid(collectedVolume.getUuid())
                    .setSize(collectedVolume.getSize())
                    .setFileSystem(collectedVolume.getFileSystem())
                    .setLayout(collectedVolume.getLayout())
                    .setPhysicalMachine(pm)
                    .setIsBoot(collectedVolume.isBoot())
                    .setType(DtoHelperService.convertTo(Volume.TYPE.class, collectedVolume.getType()));
        }

        // New volumes (null id) always stay; persisted ones not matched in this call are dropped
        // from the returned list.
        existingVolumes.removeIf(removedVolume -> removedVolume.getId() != null && !updatedList.contains(removedVolume.getId()));
        return existingVolumes;
    }

    /**
     * Combines the name and the drive letter: name "Data" with letter "E" gives "Data (E)", only a
     * letter gives "E", and neither gives an empty string.
     */
    private String createVolumeName(CollectHostInfoResponse.Volume collectedVolume) {
        String volumeName = "";
        if (collectedVolume.getName() != null && !collectedVolume.getName().isEmpty()) {
            volumeName = collectedVolume.getName();
        }

        if (collectedVolume.getDriveLetter() != null && !collectedVolume.getDriveLetter().isEmpty()) {
            if (volumeName.length() > 0) {
                volumeName += " (" + collectedVolume.getDriveLetter() + ")";
            } else {
                volumeName = collectedVolume.getDriveLetter();
            }
        }
        return volumeName;
    }

    /**
     * Matches CPUs by uuid, updates matched ones, appends new ones to the given list, and removes
     * persisted CPUs the host no longer reports; the same list is returned.
     */
    private List<Cpu> updateCpu(List<Cpu> existingCpus, List<CollectHostInfoResponse.Cpu> collectedCpus, PhysicalMachine pm) {
        Map<String, Cpu> existingCpuMap = new HashMap<>(existingCpus.size());
        List<Long> updatedList = new ArrayList<>();
        for (Cpu existing : existingCpus) {
            existingCpuMap.put(existing.getUuid(), existing);
        }

        for (CollectHostInfoResponse.Cpu cpuInfo : collectedCpus) {
            Cpu cpu;
            if (existingCpuMap.containsKey(cpuInfo.getUuid())) {
                cpu = existingCpuMap.get(cpuInfo.getUuid());
                updatedList.add(cpu.getId());
            } else {
                cpu = new Cpu();
                existingCpus.add(cpu);
            }

            cpu.setModel(cpuInfo.getName())
                    .setCoreCount(cpuInfo.getCoreCount())
                    .setArchitecture(cpuInfo.getArchitecture())
                    .setUuid(cpuInfo.getUuid())
                    .setPhysicalMachine(pm);
        }

        existingCpus.removeIf(removedCpu -> removedCpu.getId() != null && !updatedList.contains(removedCpu.getId()));
        return existingCpus;
    }

    /**
     * Matches NICs by MAC address, using the same update, append and remove pattern as updateCpu.
     */
    private List<Nic> updateNic(List<Nic> existingNics, List<CollectHostInfoResponse.Nic> collectedNics, PhysicalMachine pm) {
        Map<String, Nic> existingNicMap = new HashMap<>(existingNics.size());
        List<Long> updatedList = new ArrayList<>();
        for (Nic existing : existingNics) {
            existingNicMap.put(existing.getMac(), existing);
        }

        for (CollectHostInfoResponse.Nic nicInfo : collectedNics) {
            // A NIC without an IP is skipped entirely, so a stored NIC whose adapter now reports
            // no address is removed below.
            if (nicInfo.getIp() == null || nicInfo.getIp().isEmpty()) {
                continue;
            }
            Nic nic;
            if (existingNicMap.containsKey(nicInfo.getMac())) {
                nic = existingNicMap.get(nicInfo.getMac());
                updatedList.add(nic.getId());
            } else {
                nic = new Nic();
                existingNics.add(nic);
            }

            nic.setMac(nicInfo.getMac())
                    .setIp(nicInfo.getIp())
                    .setName(nicInfo.getName())
                    .setPhysicalMachine(pm);
        }

        existingNics.removeIf(removedNic -> removedNic.getId() != null && !updatedList.contains(removedNic.getId()));
        return existingNics;
    }

    /**
     * Matches adapters by stored uuid against the collected device id, using the same pattern as
     * the other update methods.
     */
    private List<VideoAdapter> updateVideoAdapter(List<VideoAdapter> existingVideoAdapters, List<CollectHostInfoResponse.VideoAdapter> collectedVideoAdapters, PhysicalMachine pm) {
        Map<String, VideoAdapter> existingVideoAdapterMap = new HashMap<>(existingVideoAdapters.size());
        List<Long> updatedList = new ArrayList<>();
        for (VideoAdapter existing : existingVideoAdapters) {
            existingVideoAdapterMap.put(existing.getUuid(), existing);
        }

        for (CollectHostInfoResponse.VideoAdapter videoAdapterInfo : collectedVideoAdapters) {
            VideoAdapter videoAdapter;
            if (existingVideoAdapterMap.containsKey(videoAdapterInfo.getDeviceId())) {
                videoAdapter = existingVideoAdapterMap.get(videoAdapterInfo.getDeviceId());
                updatedList.add(videoAdapter.getId());
            } else {
                videoAdapter = new VideoAdapter();
                existingVideoAdapters.add(videoAdapter);
            }

            // Both vendor and name take the vendor value, and a null model is stored as an empty
            // string.
            videoAdapter
                    .setVendor(videoAdapterInfo.getVendor())
                    .setName(videoAdapterInfo.getVendor())
                    .setModel(videoAdapterInfo.getModel() == null ? "" : videoAdapterInfo.getModel())
                    .setSize(videoAdapterInfo.getMemorySize())
                    .setUuid(videoAdapterInfo.getDeviceId())
                    .setPhysicalMachine(pm);
        }

        existingVideoAdapters.removeIf(removedVideoAdapter -> removedVideoAdapter.getId() != null && !updatedList.contains(removedVideoAdapter.getId()));
        return existingVideoAdapters;
    }

    /**
     * Loads every discovery item and counts those whose create is no longer pending; items still
     * awaiting their first discovery are excluded.
     */
    @Transactional(readOnly = true)
    public int getDiscoveredPhysicalMachineCount() {
        int count = 0;
        List<PhysicalDiscoveryItem> allDi = this.gr.getAll(PhysicalDiscoveryItem.class);
        for (PhysicalDiscoveryItem di : allDi) {
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                continue;
            }
            ++count;
        }
        return count;
    }

    @Transactional(readOnly = true)
    public boolean hasClusterDisk(PhysicalMachine pm) {
        // Reattached inside a read-only transaction so the machine's disks can be read.
        return this.gr.reattach(pm).hasClusterDisk();
    }

    /**
     * Lists a folder's contents with the LIST_FOLDER command. The target folder set in the builder
     * is overwritten in each branch after normalisation. Linux: null becomes "/", and "home/user"
     * becomes "/home/user". Windows: a trailing backslash is added, slashes become backslashes and
     * doubled backslashes collapse, so "C:/Data" becomes "C:\Data\"; null stays null.
     */
    public FileLevelResponseDto getFolders(PhysicalMachine pm, PhysicalDiscoveryItem di, String path) throws PhysicalDiscoveryServiceException {
        try {
            CollectFileLevelInfoRequest collectFileLevelInfoRequest = new CollectFileLevelInfoRequest()
                    .setPhysicalDiscoveryItemId(di.getId())
                    .setCommand(CollectFileLevelInfoRequest.COMMAND.LIST_FOLDER)
                    .setTargetFolder(path);

            TransporterHost th = this.physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);

            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);

            FileLevelResponseDto fileLevelResponseDto = null;

            switch (di.getType()) {
                case LINUX:
                    path = path == null ? "/" : "/" + path;
                    collectFileLevelInfoRequest.setTargetFolder(path);
                    fileLevelResponseDto = collectFileLevelInfoForLinux(th, collectFileLevelInfoRequest, proxyTransporter);
                    break;
                case WINDOWS:
                    if (path != null) {
                        path = path + "\\";
                        path = path.replace("/", "\\");
                        path = path.replace("\\\\", "\\");
                    }
                    collectFileLevelInfoRequest.setTargetFolder(path);
                    fileLevelResponseDto = collectFileLevelInfoForWindows(th, collectFileLevelInfoRequest, proxyTransporter);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported type: " + di.getType());
            }
            return fileLevelResponseDto;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    private FileLevelResponseDto collectFileLevelInfoForLinux(TransporterHost th, CollectFileLevelInfoRequest request, TransporterHost proxyTransporterHost) throws PhysicalDiscoveryServiceException {
        // The item is reloaded from the id carried in the request, not taken from the caller, and
        // supplies the credentials for both paths.
        PhysicalDiscoveryItem di = this.physicalDiscoveryItemService.getById(request.getPhysicalDiscoveryItemId());
        Credential credential = physicalDiscoveryItemService.getCredentials(di);
        try {
            CollectFileLevelInfoResponse response;
            if (di.getUseExistingAgent()) {
                response = this.transporterDiscoveryService.collectFileLevelInfo(th, credential, proxyTransporterHost, request);
            } else {
                response = collectFileLevelInfoForLinuxViaSsh(di, request);
            }

            // Both the agent and SSH responses go through the same Linux parser, which also
            // receives the request.
            return PhysicalLinuxUtils.parseFileLevelInfoResponse(response, request);

        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }


    /**
     * Windows always goes through the transporter; there is no SSH path.
     */
    private FileLevelResponseDto collectFileLevelInfoForWindows(TransporterHost th, CollectFileLevelInfoRequest request, TransporterHost proxyTransporterHost) throws TransporterDiscoveryServiceException {
        CollectFileLevelInfoResponse response = this.transporterDiscoveryService.collectFileLevelInfo(
                th,
                this.physicalDiscoveryItemService.getCredentials(this.physicalDiscoveryItemService.getById(request.getPhysicalDiscoveryItemId())),
                proxyTransporterHost,
                request
        );

        return PhysicalWindowUtils.parseFileLevelInfoResponse(response, request);
    }

    /**
     * Asks whether a folder exists using CHECK_FOLDER. Any failure is logged and reported as
     * false, so callers cannot tell "absent" from "could not check".
     */
    public boolean isFolderExist(PhysicalMachine pm, String folder) {
        try {
            PhysicalDiscoveryItem di = this.gr.reattach(pm.getDiscoveryItem());

            CollectFileLevelInfoRequest collectRequest = new CollectFileLevelInfoRequest()
                    .setPhysicalDiscoveryItemId(di.getId())
                    .setCommand(CollectFileLevelInfoRequest.COMMAND.CHECK_FOLDER);

            FileLevelResponseDto fileLevelResponseDto = collectFileLevelInfo(pm, folder, di, collectRequest);

            return fileLevelResponseDto.isExist();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Shares getFolders' platform normalisation but never checks for null: Linux always prefixes
     * "/", and Windows appends "\", converts slashes and collapses doubled backslashes.
     */
    private FileLevelResponseDto collectFileLevelInfo(
            PhysicalMachine pm,
            String folder, PhysicalDiscoveryItem di, CollectFileLevelInfoRequest collectRequest) throws PhysicalTransporterHostServiceException, PhysicalDiscoveryServiceException, TransporterDiscoveryServiceException {
        TransporterHost th = this.physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
        TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);

        FileLevelResponseDto dto;

        switch (di.getType()) {
            case LINUX:
                folder = "/" + folder;
                collectRequest.setTargetFolder(folder);
                dto = collectFileLevelInfoForLinux(th, collectRequest, proxyTransporter);
                break;
            case WINDOWS:
                folder += "\\";
                folder = folder.replace("/", "\\");
                folder = folder.replace("\\\\", "\\");
                collectRequest.setTargetFolder(folder);
                dto = collectFileLevelInfoForWindows(th, collectRequest, proxyTransporter);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported type: " + di.getType());
        }
        return dto;
    }

    /**
     * Finds where a folder is mounted, for Linux items only; any other type throws
     * FeatureNotSupportedException. The error is logged and also rethrown wrapped.
     */
    public String getMountedOn(PhysicalMachine pm, String folder, String volumeName) throws PhysicalDiscoveryServiceException {
        try {
            PhysicalDiscoveryItem di = this.gr.reattach(pm.getDiscoveryItem());

            CollectFileLevelInfoRequest collectRequest = new CollectFileLevelInfoRequest()
                    .setPhysicalDiscoveryItemId(di.getId())
                    .setCommand(CollectFileLevelInfoRequest.COMMAND.GET_MOUNTED_ON);

            TransporterHost th = this.physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);

            String mountedOn;
            switch (di.getType()) {
                case LINUX:
                    folder = "/" + folder;
                    // The volume name travels with the request so the Linux side can resolve the
                    // mount point.
                    collectRequest.setTargetFolder(folder)
                            .setVolumeName(volumeName);
                    FileLevelResponseDto dto = collectFileLevelInfoForLinux(th, collectRequest, proxyTransporter);
                    mountedOn = dto.getMountedOn();
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported type: " + di.getType());
            }
            return mountedOn;
        } catch (Throwable t) {
            alerter.error(t);
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    // Escapes single quotes (' becomes '\'') for use inside a single-quoted shell string
    private static String escapeSingleQuote(String input) {
        // In a replaceAll replacement string a backslash is itself an escape, so the four
        // backslashes of the Java literal produce one; for example "it's" becomes "it'\''s".
        return input.replaceAll("'", "'\\\\''");
    }
}
