/*
 * Prepares and cleans up file indexing on a Windows virtual machine. The work runs either directly
 * in the guest through the request's ScriptExecution, or on a transporter host through
 * TransporterDiscoveryService when the request names one. prepare uploads a batch/PowerShell pair
 * into an indexing subfolder of the temp path, runs the batch and downloads its log. It parses
 * each log line into a disk volume DTO and attaches a skipped-folder list built from default
 * system folder names plus environment variable paths. cleanup reads a process id from the cleanup
 * log and kills that process, uploads and runs the cleanup scripts, then deletes the indexing
 * folder; its errors are logged rather than thrown.
 */
package com.company.product.services.indexing.core.collect;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ServiceConfigurationException;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service with two injected collaborators; it keeps no per-call state, so one instance can
 * serve every request.
 */
@Service
public class WindowsFileIndexingCollectService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    private static final String RESOURCE_BASE_FOLDER = "scripting/indexing/";
    private static final String TASK_KILL = "taskkill /f /pid ";
    /**
     * Appended to the trimmed temp path by both prepare and cleanup, so they agree on one folder
     * that holds every uploaded script and log and can be deleted as a whole.
     */
    private static final String INDEXING_FOLDER = "\\product_indexing\\";
    private static final String LIST_DISK_PS1 = "listlabeldisk.ps1";
    private static final String LIST_DISK_BAT = "listlabeldisk.bat";
    private static final String LIST_DISK_LOG = "listlabeldisk.log";
    private static final String LIST_DISK_PS1_RESOURCE = RESOURCE_BASE_FOLDER + LIST_DISK_PS1;
    private static final String LIST_DISK_BAT_RESOURCE = RESOURCE_BASE_FOLDER + LIST_DISK_BAT;
    private static final String CLEANUP_PS1 = "cleanup.ps1";
    private static final String CLEANUP_BAT = "cleanup.bat";
    private static final String CLEANUP_LOG = "cleanup.log";
    private static final String CLEANUP_PS1_RESOURCE = RESOURCE_BASE_FOLDER + CLEANUP_PS1;
    private static final String CLEANUP_BAT_RESOURCE = RESOURCE_BASE_FOLDER + CLEANUP_BAT;
    /**
     * Bare folder names with no drive prefix; the environment-derived names are merged after
     * these, in the same form.
     */
    private static final List<String> DEFAULT_WINDOWS_SYSTEM_FOLDERS =
            Arrays.asList("Program Files", "Program Files (x86)", "Windows", "System Volume Information");
    /**
     * Each value read for these names is expected to be a full path whose first three characters
     * are a drive prefix such as "C:\".
     */
    private static final String[] WINDOWS_ENVIRONMENT_VARIABLE_NAMES =
            {"ProgramFiles", "ProgramFiles(x86)", "ProgramW6432", "windir", "TEMP", "TMP"};
    /**
     * Read with find, so the text around a match is ignored. Example line
     * "InterfaceType=SCSI;DriveLetter=E;Id=0:0:1:0;DeviceId=X\}" gives groups SCSI, E, 0:0:1:0 and
     * X. The drive letter group may be empty, and the device id runs greedily to the last
     * backslash-brace pair.
     */
    private static final String PATTERN_GET_DISK_INFO =
            "InterfaceType=(.*?);.*DriveLetter=(.?);.*=(\\d+?:\\d+?:\\d+?:\\d+);.*DeviceId=(.*)\\\\}";
    private static final String DISK_TYPE_SCSI = "SCSI";
    /**
     * Used with matches, so the whole trimmed text must be digits, not just contain them.
     */
    private static final Pattern PROCESS_ID_PATTERN = Pattern.compile("\\d+");
    /**
     * Resolved once when the class loads, not per call.
     */
    private static final String ACTION_NAME = Lang.get("services.file.indexing.collect.title");
    /**
     * PowerShell that prints the TEMP environment variable, falling back to the .NET temp path
     * when TEMP is unset or empty.
     */
    private static final String GET_TEMP_PATH_COMMAND =
            "if ($env:TEMP) { $env:TEMP } else { [System.IO.Path]::GetTempPath() }";

    /**
     * Builds the volume list, and only on success gives every volume the same skipped-folder list.
     * Connection, configuration, deployment and credential exceptions go to the request's
     * ScriptExecution with the action name; anything else is just logged. Both cases become a
     * failed response, so callers get a response rather than an exception for all of these.
     */
    public PrepareResponse prepare(PrepareRequest request) throws Exception {
        VirtualMachine vm = request.getVm();
        try {
            alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.prepare.run");
            PrepareResponse result = prepareCollectAction(request);
            if (!result.isFailed()) {
                // Environment variables are read once per prepare, and the resulting list is
                // passed to each volume DTO.
                List<String> skippedFolders = getSystemFolders(request);
                for (FileIndexingDiskVolumeInfoDto disk : result.getDiskVolumeInfo()) {
                    disk.setSkippedFolders(skippedFolders);
                }
            }
            return result;
        } catch (RemoteException | ServiceConfigurationException | SmbDeploymentServiceException
                | AuthenticationMethodFailed | InvalidCredentialsException ex) {
            request.getScriptExecution().processException(vm, ex, ACTION_NAME);
            return PrepareResponse.failed(ex);
        } catch (Exception ex) {
            alerter.error(ex);
            return PrepareResponse.failed(ex);
        }
    }

    /**
     * Chooses the transporter path when a transporter host is set, otherwise works in the guest.
     * Every exception ends in the outer catch and is only logged, so a failed cleanup never
     * reaches the caller.
     */
    public void cleanup(CleanupRequest request) {
        VirtualMachine vm = request.getVm();
        alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.run.cleanup.vm");
        Credential credential = (Credential) request.getCredential();
        StopListener stopListener = request.getStopListener();
        TransporterHost transporterHost = request.getTransporterHost();

        try {
            if (transporterHost != null) {
                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.cleanup.via.transporter",
                        transporterHost.getName());
                cleanupViaTransporter(transporterHost, credential, vm, stopListener);
                return;
            }

            ScriptExecution scriptExecution = request.getScriptExecution();
            String baseFolder = scriptExecution.getTempPathInGuest(vm, credential, stopListener);
            // Must build the same folder as prepareCollectAction does (trim plus INDEXING_FOLDER),
            // or the log, scripts and folder below would not be found.
            String targetWinBaseFolder = baseFolder.trim().concat(INDEXING_FOLDER);

            String processId = null;
            // A missing or unreadable cleanup log is expected; any Throwable leaves processId null
            // so the kill step is skipped.
            try {
                processId = toProcessId(scriptExecution.downloadFile(vm, credential, targetWinBaseFolder + CLEANUP_LOG));
            } catch (Throwable ignored) {
            }

            // Example: a log holding " 4321\r\n" trims to "4321" and runs "taskkill /f /pid 4321";
            // text that is not all digits gives null and no kill.
            if (!Strings.isEmpty(processId)) {
                String programPath = TASK_KILL + processId;
                Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, programPath, "", stopListener);
                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.kill.process.action", exitCode,
                        processId);
            }

            // An upload failure is rethrown with a localized message and lands in the outer catch.
            // The script run and the folder delete are then skipped, leaving the folder in place.
            try (InputStream cleanupBat = StreamUtils.getResourceAsStream(CLEANUP_BAT_RESOURCE)) {
                scriptExecution.uploadFile(vm, credential, cleanupBat, targetWinBaseFolder + CLEANUP_BAT);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.bat"), e);
            }

            try (InputStream cleanupPs1 = StreamUtils.getResourceAsStream(CLEANUP_PS1_RESOURCE)) {
                scriptExecution.uploadFile(vm, credential, cleanupPs1, targetWinBaseFolder + CLEANUP_PS1);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.ps1"), e);
            }

            // The exit code is only logged; a nonzero code does not stop the folder from being
            // deleted.
            Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, targetWinBaseFolder + CLEANUP_BAT,
                    "", stopListener);
            alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.cleanup.action", exitCode);

            scriptExecution.deleteFolder(vm, credential, targetWinBaseFolder);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Returns null for null input, empty or blank text, and anything with a non-digit after
     * trimming, e.g. "12 34".
     */
    private static String toProcessId(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        return PROCESS_ID_PATTERN.matcher(trimmed).matches() ? trimmed : null;
    }

    /**
     * Reads the variables on the transporter host when one is set, otherwise in the guest. If
     * reading fails the error is logged, the empty array is kept, and only the default folder
     * names come back.
     */
    private List<String> getSystemFolders(PrepareRequest request) {
        ScriptExecution scriptExecution = request.getScriptExecution();
        TransporterHost transporterHost = request.getTransporterHost();
        Identifiable credential = request.getCredential();

        String[] variables = new String[0];
        try {
            String[] names = WINDOWS_ENVIRONMENT_VARIABLE_NAMES;
            variables = transporterHost != null
                    ? transporterDiscoveryService.getEnvironmentalVariables(transporterHost, (Credential) credential,
                    names, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null)
                    : scriptExecution.readEnvironmentVariableInGuest(request.getVm(), credential, names, null);
        } catch (Exception e) {
            alerter.error(e);
        }

        return removeDiskLetterFromThePaths(variables);
    }

    /**
     * Strips the first three characters of each value and appends the rest unless already present;
     * defaults stay first, new names follow in input order. Example: "C:\Program Files" becomes
     * "Program Files", already a default so not added. "C:\Windows\Temp" becomes "Windows\Temp"
     * and is added. A value of exactly three characters adds an empty string once, and shorter
     * values are dropped.
     */
    private List<String> removeDiskLetterFromThePaths(String[] variables) {
        int systemFolderNameIndex = 3;
        List<String> result = new ArrayList<>(DEFAULT_WINDOWS_SYSTEM_FOLDERS);
        Arrays.stream(variables)
                .filter(variable -> variable.length() >= systemFolderNameIndex)
                .forEach(variable -> {
                    String systemFolderName = variable.substring(systemFolderNameIndex);
                    if (!result.contains(systemFolderName)) {
                        result.add(systemFolderName);
                    }
                });
        return result;
    }

    /**
     * Same sequence as the guest branch of cleanup, but every step is a transporter call. Scripts
     * are uploaded under bare file names and then moved into the indexing folder by a shell
     * command. All exceptions end in the outer catch and are logged.
     */
    private void cleanupViaTransporter(TransporterHost transporterHost, Credential credential,
                                       VirtualMachine vm, StopListener stopListener) {
        try {
            // Already carries the INDEXING_FOLDER suffix, so it must not be appended again.
            String targetWinBaseFolder = getTempPath(transporterHost, credential, stopListener);
            String processId = null;

            // As in the guest branch, any failure reading the log is swallowed and just skips the
            // kill.
            try {
                String cleanupLogPath = targetWinBaseFolder + CLEANUP_LOG;
                processId = toProcessId(transporterDiscoveryService.downloadText(transporterHost, credential,
                        cleanupLogPath, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener));
            } catch (Throwable ignored) {
            }

            if (!Strings.isEmpty(processId)) {
                String programPath = TASK_KILL + processId;
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(transporterHost,
                        credential, programPath, new ByteArrayOutputStream(), CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT,
                        stopListener);

                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.kill.process.action",
                        response.getExitCode(), processId);
            }

            try (InputStream cleanupBat = StreamUtils.getResourceAsStream(CLEANUP_BAT_RESOURCE)) {
                transporterDiscoveryService.uploadFile(transporterHost, credential, cleanupBat, CLEANUP_BAT,
                        stopListener);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.bat"), e);
            }

            try (InputStream cleanupPs1 = StreamUtils.getResourceAsStream(CLEANUP_PS1_RESOURCE)) {
                transporterDiscoveryService.uploadFile(transporterHost, credential, cleanupPs1, CLEANUP_PS1,
                        stopListener);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.ps1"), e);
            }

            String cleanupBatFile = targetWinBaseFolder + CLEANUP_BAT;
            // With folder "C:\T\product_indexing\" this runs: move cleanup.bat into it, move
            // cleanup.ps1 into it, cd .., then run "C:\T\product_indexing\cleanup.bat". The &&
            // chaining stops at the first failing step.
            String command = String.format("move %s \"%s\" && move %s \"%s\" && cd .. && \"%s\"",
                    CLEANUP_BAT, targetWinBaseFolder, CLEANUP_PS1, targetWinBaseFolder, cleanupBatFile);

            try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(transporterHost,
                        credential, command, scriptOutput, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);

                Integer exitCode = response.getExitCode();
                alerter.l7info("services.file.indexing.execute.script.file", CLEANUP_BAT, scriptOutput.toString());
                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.cleanup.action", exitCode);
            } catch (Exception e) {
                String delCommand = String.format("del %s && del %s", CLEANUP_BAT, CLEANUP_PS1);
                transporterDiscoveryService.executeCommand(transporterHost, credential, delCommand,
                        new ByteArrayOutputStream(), CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);
            }

            // Reached after a failed script run too, because the inner catch swallows that
            // failure.
            transporterDiscoveryService.deleteFolder(transporterHost, credential, targetWinBaseFolder,
                    CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Runs GET_TEMP_PATH_COMMAND on the transporter host, trims its captured output and appends
     * INDEXING_FOLDER. Any Throwable, including one from closing the stream, is rethrown wrapped
     * in TransporterDiscoveryServiceException.
     */
    private String getTempPath(TransporterHost transporterHost, Credential credential, StopListener stopListener)
            throws TransporterDiscoveryServiceException {
        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            transporterDiscoveryService.executePowershellCommand(transporterHost, credential,
                    GET_TEMP_PATH_COMMAND, scriptOutput, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);
            String targetWinBaseFolder = scriptOutput.toString();
            return targetWinBaseFolder != null ?
                    targetWinBaseFolder.trim().concat(INDEXING_FOLDER) : null;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Guest-side preparation; a set transporter host diverts to the transporter variant before any
     * guest call. Upload failures and guest call exceptions propagate to prepare, which turns them
     * into a failed response. Missing temp path or empty log output return a failed response
     * directly.
     */
    private PrepareResponse prepareCollectAction(PrepareRequest request)
            throws Exception {
        VirtualMachine vm = request.getVm();
        Identifiable credential = request.getCredential();
        StopListener stopListener = request.getStopListener();
        ScriptExecution scriptExecution = request.getScriptExecution();
        List<String> skippedScsiIdList = request.getSkippedScsiIdList();

        TransporterHost transporterHost = request.getTransporterHost();
        if (transporterHost != null) {
            alerter.l7info("services.file.indexing.prepare.via.transporter", transporterHost.getName());
            return prepareCollectActionViaTransporter(transporterHost, (Credential) credential, stopListener, vm,
                    skippedScsiIdList);
        }

        String targetWinBaseFolder = scriptExecution.getTempPathInGuest(vm, credential, stopListener);
        // Checked before trimming and appending, since after the suffix is added the path is never
        // empty.
        if (Strings.isEmpty(targetWinBaseFolder)) {
            String reason = Lang.get("services.file.indexing.error.get.temp.folder", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        targetWinBaseFolder = targetWinBaseFolder.trim().concat(INDEXING_FOLDER);
        scriptExecution.createFolder(vm, credential, targetWinBaseFolder);

        try (InputStream listLabelDisk = StreamUtils.getResourceAsStream(LIST_DISK_BAT_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, listLabelDisk, targetWinBaseFolder + LIST_DISK_BAT);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.bat"), e);
        }

        try (InputStream listLabelDiskPs1 = StreamUtils.getResourceAsStream(LIST_DISK_PS1_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, listLabelDiskPs1, targetWinBaseFolder + LIST_DISK_PS1);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.ps1"), e);
        }

        // The exit code is only logged later; success is decided solely by whether the log has
        // content.
        Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, targetWinBaseFolder + LIST_DISK_BAT,
                "", stopListener);

        String listDiskInfo = null;
        // A download failure of any kind is treated the same as an empty log and yields the "get
        // drives" failure below.
        try {
            listDiskInfo = scriptExecution.downloadFile(vm, credential, targetWinBaseFolder + LIST_DISK_LOG);
        } catch (Throwable ignored) {
        }

        if (Strings.isEmpty(listDiskInfo)) {
            String reason = Lang.get("services.file.indexing.error.get.drives", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        alerter.l7info("services.file.indexing.list.label.disk.action", exitCode, listDiskInfo);
        return PrepareResponse.success(buildVolumeInfoPack(listDiskInfo, request.getSkippedScsiIdList()));
    }

    /**
     * Transporter-side counterpart of prepareCollectAction. Unlike the guest path, the script runs
     * with a null stop listener. A failure downloading the log is not caught here, so it
     * propagates to prepare's generic catch.
     */
    private PrepareResponse prepareCollectActionViaTransporter(TransporterHost transporterHost,
                                                               Credential credential,
                                                               StopListener stopListener,
                                                               VirtualMachine vm,
                                                               List<String> skippedScsiIdList)
            throws Exception {
        // Failures inside getTempPath arrive as TransporterDiscoveryServiceException and propagate
        // to prepare.
        String targetWinBaseFolder = getTempPath(transporterHost, credential, stopListener);
        if (Strings.isEmpty(targetWinBaseFolder)) {
            String reason = Lang.get("services.file.indexing.error.get.temp.folder", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        transporterDiscoveryService.createFolder(transporterHost, credential, targetWinBaseFolder,
                CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);

        try (InputStream listLabelDiskBat = StreamUtils.getResourceAsStream(LIST_DISK_BAT_RESOURCE)) {
            transporterDiscoveryService.uploadFile(transporterHost, credential, listLabelDiskBat, LIST_DISK_BAT,
                    stopListener);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.bat"), e);
        }

        try (InputStream listLabelDiskPs1 = StreamUtils.getResourceAsStream(LIST_DISK_PS1_RESOURCE)) {
            transporterDiscoveryService.uploadFile(transporterHost, credential, listLabelDiskPs1, LIST_DISK_PS1,
                    stopListener);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.ps1"), e);
        }

        String scriptFile = targetWinBaseFolder + LIST_DISK_BAT;
        // Uploads land under bare names, so this moves both into the indexing folder, then runs
        // the batch by its full path; && stops the chain at the first failing step.
        String command = String.format("move %s \"%s\" && move %s \"%s\" && cd .. && \"%s\"",
                LIST_DISK_BAT, targetWinBaseFolder, LIST_DISK_PS1, targetWinBaseFolder, scriptFile);

        Integer exitCode;
        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(transporterHost,
                    credential, command, scriptOutput, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);

            exitCode = response.getExitCode();
            alerter.l7info("services.file.indexing.execute.script.file", scriptFile, scriptOutput.toString());
        }

        // The batch is expected to write listlabeldisk.log into the indexing folder, which is read
        // from here.
        String listDiskInfo = transporterDiscoveryService.downloadText(transporterHost, credential,
                targetWinBaseFolder + LIST_DISK_LOG, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);

        if (Strings.isEmpty(listDiskInfo)) {
            String reason = Lang.get("services.file.indexing.error.get.drives", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        alerter.l7info("services.file.indexing.list.label.disk.action", exitCode, listDiskInfo);
        return PrepareResponse.success(buildVolumeInfoPack(listDiskInfo, skippedScsiIdList));
    }

    /**
     * Splits the log on CRLF or LF and skips blank lines and lines the pattern does not find. A
     * matched disk is kept unless its interface is exactly "SCSI" and its four-part id is in the
     * skip list. Example: a SCSI line with id 0:0:1:0 and skip list [0:0:1:0] is dropped, while
     * the same id on a non-SCSI interface is kept.
     */
    private List<FileIndexingDiskVolumeInfoDto> buildVolumeInfoPack(String liskDiskInfoLog,
                                                                    List<String> skippedScsiIdList) {
        String[] disksInfo = liskDiskInfoLog.trim().split("\r\n|\n");
        List<FileIndexingDiskVolumeInfoDto> volumeInfoPack = new ArrayList<>();
        for (String diskInfo : disksInfo) {
            if (!Strings.isEmpty(diskInfo)) {
                Pattern patternGetDiskInfo = Pattern.compile(PATTERN_GET_DISK_INFO);
                Matcher matcher = patternGetDiskInfo.matcher(diskInfo);
                if (matcher.find()) {
                    String interfaceType = matcher.group(1);
                    String driveLabel = matcher.group(2);
                    String scsiId = matcher.group(3);
                    String deviceId = matcher.group(4);
                    if (!interfaceType.equals(DISK_TYPE_SCSI) || !skippedScsiIdList.contains(scsiId)) {
                        // Each kept disk gets a fresh random UUID, so ids differ between runs. The
                        // label is the letter plus ":\", or just ":\" when the letter group is
                        // empty. The drive letter is left null, and the device id becomes the
                        // drive UUID.
                        FileIndexingDiskVolumeInfoDto infoDto = new FileIndexingDiskVolumeInfoDto()
                                .setUuid(UUID.randomUUID().toString())
                                .setDriveLabel(driveLabel + ":\\")
                                .setDriveLetter(null)
                                .setDriveUuid(deviceId);
                        volumeInfoPack.add(infoDto);
                    }
                }
            }
        }
        return volumeInfoPack;
    }
}
