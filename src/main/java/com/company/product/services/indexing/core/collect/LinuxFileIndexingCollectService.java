/*
 * Collects the volumes of a Linux VM for file indexing and cleans up afterwards, either over a
 * direct SSH session or by running shell commands through a transporter host. prepare delegates to
 * prepareCollectAction, which picks the path, uploads a disk-listing shell script into
 * /tmp/indexing, runs it and reads back indexing.log; getDiskLabel turns that log into mount
 * points and filesystem ids grouped by disk. When SCSI ids must be skipped, a hypervisor-specific
 * location script is also run, and getScsiDisks maps device paths to SCSI ids so
 * buildVolumeInfoPack can drop the matching disks. cleanup undoes the work: it kills the process
 * whose id is in pid.file, deletes FileSystemUuid* files from every /dev-backed mount and removes
 * /tmp/indexing. No per-call state is kept in fields; each call opens and closes its own
 * connection.
 */
package com.company.product.services.indexing.core.collect;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.dto.DriveInfoDto;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LinuxFileIndexingCollectService {

    /**
     * Main alerter used for progress, info and error reporting in every method of this class.
     */
    @Autowired
    @Qualifier(value = "AlerterMain")
    private Alerter alerter;

    /**
     * Both logger arguments of each SshCommunicationServiceImpl created here come from this
     * alerter.
     */
    @Autowired
    @Qualifier(value = "AlerterDump")
    private Alerter alerterDump;

    /**
     * Runs shell commands and uploads files through a transporter host when a request names one
     * instead of a direct SSH login.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private GenericResolver gr;

    /**
     * Read timeout set on every direct SSH connection, in cleanup and prepare alike, so the
     * listing scripts must finish within it.
     */
    private static final int DEFAULT_READ_TIMEOUT = 600000;
    private static final String GRANT_777_PERMISSION = "chmod 777 ";
    private static final String TRANSPORTER_SCRIPT_CREATE_FOLDER = "mkdir -p ";
    /**
     * Prints the mount point of each filesystem whose source starts with /dev: df lists source and
     * target, grep keeps only /dev rows (which also drops the header), and awk takes the second
     * column, e.g. '/dev/sda1 /boot' yields '/boot'. Both cleanup paths use it to find where
     * FileSystemUuid* files were written.
     */
    private static final String INDEXING_COMMAND = "df -h --output=source,target | grep ^'/dev' | awk '{print $2}'";
    private static final String RM_COMMAND = "rm -rf ";
    private static final String KILL_COMMAND = "kill -9 ";
    private static final String CAT_COMMAND = "cat ";

    private static final String DISK_PREFIX = "/dev/";
    private static final String ROOT_MOUNT_POINT = "/";
    /**
     * Captures the block device name right after 'block/' and the last path segment shaped like a
     * four-part SCSI id; used only by getScsiDisksForHyperV.
     */
    private static final String PATTER_GET_SCSI_DISK = "block/(\\w+).+/(\\d+:?\\d+:?\\d+:?\\d+)";

    /**
     * Column positions used by getDiskLabel: a two-column row such as 'sda disk' names a disk, a
     * longer row is a partition ending in an id and a mount point, and a one-column row holds the
     * root mount device.
     */
    private static final String TYPE_DISK = "disk";
    private static final int DRIVE_LETTER_INDEX = 0;
    private static final int TYPE_INDEX = 1;
    private static final int ROOT_MOUNT_POINT_INDEX = 0;
    private static final int DISK_LENGTH = 2;

    /**
     * Positions within a colon-separated SCSI id port:bus:target:lun; getScsiDisksForVmware shifts
     * ports at or above 32 down by 32.
     */
    private static final String SCSI_ID_SEPARATOR = ":";
    private static final int SCSI_PORT_INDEX = 0;
    private static final int SCSI_BUS_INDEX = 1;
    private static final int SCSI_TARGET_ID_INDEX = 2;
    private static final int SCSI_LOGICAL_UNIT_INDEX = 3;
    private static final int UBUNTU_SCSI_PORT_DEFAULT = 32;

    /**
     * Markers searched for in the VMware location log; only blocks whose description is exactly
     * 'SCSI Disk' are mapped.
     */
    private static final String DISK_DESCRIPTION = "description:";
    private static final String DISK_BUS_INFO = "bus info: scsi@";
    private static final String DISK_LOGICAL_NAME = "logical name:";
    private static final String DISK_TYPE_SCSI = "SCSI Disk";

    /**
     * Section headers in the label log that getDiskLabel skips; LVM_SUFFIX is stripped from the
     * root mount device so the remaining name can be matched against partition names.
     */
    private static final String ROOT_MOUNT_POINT_HEADER = "Root mount point";
    private static final String LIST_DISK_HEADER = "List disk";
    private static final String LVM_SUFFIX = "mapper/";

    /**
     * Scripts are read from classpath resources and written into /tmp/indexing on the VM, and the
     * output of both scripts is read back from indexing.log in that folder.
     */
    private static final String RESOURCE_BASE_FOLDER = "scripting/indexing/";
    private static final String TARGET_LINUX_BASE_FOLDER = "/tmp/indexing/";
    private static final String INDEXING_LOG = "indexing.log";
    private static final String LIST_DISK_SH = "listlabeldisk.sh";
    private static final String LIST_LOCATION_DISK_SH = "listlocationdisk.sh";
    private static final String LIST_DISK_SH_RESOURCE = "scripting/indexing/listlabeldisk.sh";
    private static final String MOUNT_TEMP_FOLDER_COMMAND = "mkdir -p " + TARGET_LINUX_BASE_FOLDER;
    /**
     * Folder names set as skipped on every volume of a successful prepare.
     */
    private static final List<String> DEFAULT_LINUX_SYSTEM_FOLDERS = Arrays.asList("boot", "dev", "cdrom", "media",
            "proc", "run", "selinux", "tmp", "sys");

    /**
     * The implementation of the prepare action.
     *
     * @param request request DTO for file indexing prepare action.
     * @return result DTO for file indexing prepare action.
     */
    public PrepareResponse prepare(final PrepareRequest request) throws Exception {
        final VirtualMachine vm = request.getVm();
        try {
            alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.prepare.run");
            // Failures inside prepareCollectAction already come back as a failed response; this
            // catch covers the logging call and the loop below.
            final PrepareResponse result = prepareCollectAction(request);

            // Skipped folders are attached only when collection succeeded; a failed response is
            // returned unchanged.
            if (!result.isFailed()) {
                for (final FileIndexingDiskVolumeInfoDto disk : result.getDiskVolumeInfo()) {
                    disk.setSkippedFolders(DEFAULT_LINUX_SYSTEM_FOLDERS);
                }
            }
            return result;
        } catch (final Exception ex) {
            alerter.error(ex);
            return PrepareResponse.failed(ex);
        }
    }

    /**
     * Kill process, remove index files and  temp folders on VM after indexing.
     *
     * @param request request DTO for clean up features after indexing run in VM.
     */
    public void cleanup(final CleanupRequest request) {
        // Declared outside the try so the finally block can close a direct SSH connection even
        // when a later command throws.
        Connection connection = null;
        final VirtualMachine vm = request.getVm();
        alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.run.cleanup.vm");
        final Credential credential = (Credential) request.getCredential();
        final StopListener stopListener = request.getStopListener();
        final TransporterHost transporterHost = request.getTransporterHost();
        try {
            // A transporter host takes priority; the VM's own address is used only when the
            // request gives none.
            if (transporterHost != null) {
                cleanupViaTransporter(transporterHost, credential, stopListener);
            } else {
                final SshConnectionInfo connectionInfo = getSshConnectionInfo(vm, credential)
                        .setReadTimeout(DEFAULT_READ_TIMEOUT);

                final ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
                final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                        alerterDump.getLogger(), alerterDump.getLogger());
                connection = ssh.connectToSsh(connectRequest);

                final ExecuteRequest.Builder execBuilder = new ExecuteRequest.Builder().setConnection(connection);
                // Lets the SSH service apply connection-specific settings to the builder; every
                // command below calls reset() and sets its own command-wrap option rather than
                // relying on the previous command's options.
                ssh.configureBuilder(connectionInfo, execBuilder);

                //Get pid
                ExecuteResponse executeResponse = ssh.execCmd(execBuilder.reset()
                        .setUseCommandWrap(false).build(CAT_COMMAND + TARGET_LINUX_BASE_FOLDER + "pid.file"));

                // trim() removes the trailing newline from cat; the id is used only if the command
                // succeeded and the text is all digits, so a missing pid.file or stray output
                // never reaches kill -9.
                final String processId = executeResponse.getResult().trim();

                //Kill process
                if (executeResponse.isSuccess() && processId.matches("\\d+")) {
                    ssh.execCmd(execBuilder.reset()
                            .setUseCommandWrap(false).build(KILL_COMMAND + processId));
                }

                String command = INDEXING_COMMAND;

                //Get all mounted drives -> remove all index uuid files
                executeResponse = ssh.execCmd(execBuilder.reset()
                        .setUseCommandWrap(false).build(command));

                // One mount point per line of the df output.
                final String[] drives = executeResponse.getResult().trim().split("\n");
                for (String drive : drives) {
                    // Any '@@' in a mount point is replaced by a space before the path is quoted.
                    drive = drive.trim().replaceAll("@@", " ");
                    // The root mount is '/', so no extra separator is added: '/' gives rm -rf
                    // '/'FileSystemUuid*, while '/data' gives rm -rf '/data'/FileSystemUuid*. The
                    // asterisk stays outside the quotes so the remote shell still expands it.
                    if (drive.startsWith(ROOT_MOUNT_POINT) && drive.length() == 1) {
                        command = RM_COMMAND + quoteForShell(drive)
                                + "FileSystemUuid" + "*";
                    } else {
                        command = RM_COMMAND + quoteForShell(drive) + ROOT_MOUNT_POINT
                                + "FileSystemUuid" + "*";
                    }
                    ssh.execCmd(execBuilder.reset()
                            .setUseCommandWrap(false).build(command));
                }

                //Remove temp folder
                ssh.execCmd(execBuilder.reset()
                        .setUseCommandWrap(false).build(RM_COMMAND + TARGET_LINUX_BASE_FOLDER));
            }
        } catch (final Exception ex) {
            // Exceptions are logged and swallowed, so cleanup never throws; an exception ends the
            // remaining steps.
            alerter.error(ex);
        } finally {
            // Closed on both success and failure; an error while closing is logged rather than
            // propagated.
            if (connection != null) {
                try {
                    connection.close();
                } catch (final Throwable ex) {
                    alerter.error(ex);
                }
            }
        }
    }

    /**
     * Same steps as the direct SSH branch of cleanup, but each step runs on the transporter host
     * as a '-c' command string through executeCommandLinux.
     */
    private void cleanupViaTransporter(final TransporterHost transporterHost, final Credential credential,
                                       final StopListener stopListener) {
        try {
            // Reused as the sink for the pid read, the kill and every rm; only the pid text is
            // read from it, and that happens before anything else is written into it.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            ExecuteCommandResponse response = transporterDiscoveryService.executeCommandLinux(transporterHost,
                    credential, new String[]{"-c", CAT_COMMAND + TARGET_LINUX_BASE_FOLDER + "pid.file"},
                    outputStream, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
            if (response.isSuccess()) {
                final String processId = outputStream.toString().trim();
                if (processId.matches("\\d+")) {
                    transporterDiscoveryService.executeCommandLinux(transporterHost,
                            credential, new String[]{"-c", KILL_COMMAND + processId},
                            outputStream, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
                }
            }

            String command = INDEXING_COMMAND;

            // The mount list gets its own stream so pid and kill output cannot mix into the drive
            // lines.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            transporterDiscoveryService.executeCommandLinux(transporterHost,
                    credential, new String[]{"-c", command},
                    stream, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);


            // Lines are split, cleaned and quoted exactly as in cleanup, with the same rule for
            // the root mount.
            final String[] drives = stream.toString().trim().split("\n");
            for (String drive : drives) {
                drive = drive.trim().replaceAll("@@", " ");
                if (drive.startsWith(ROOT_MOUNT_POINT) && drive.length() == 1) {
                    command = RM_COMMAND + quoteForShell(drive)
                            + "FileSystemUuid" + "*";
                } else {
                    command = RM_COMMAND + quoteForShell(drive) + ROOT_MOUNT_POINT
                            + "FileSystemUuid" + "*";
                }
                transporterDiscoveryService.executeCommandLinux(transporterHost,
                        credential, new String[]{"-c", command},
                        outputStream, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
            }

            //Remove temp folder
            transporterDiscoveryService.executeCommandLinux(transporterHost,
                    credential, new String[]{"-c", RM_COMMAND + TARGET_LINUX_BASE_FOLDER},
                    outputStream, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);

        } catch (final Throwable t) {
            // Throwable is caught so no failure, errors included, escapes to cleanup.
            alerter.error(t);
        }
    }

    /**
     * Direct SSH path of prepare: sets up /tmp/indexing, runs the label script and, when SCSI ids
     * must be skipped, the location script, then builds the volume list. Every failure ends in a
     * failed PrepareResponse rather than an exception.
     */
    private PrepareResponse prepareCollectAction(final PrepareRequest request) {

        Connection connection = null;
        final VirtualMachine vm = request.getVm();
        final Credential credential = (Credential) request.getCredential();
        final StopListener stopListener = request.getStopListener();
        final CommonConstants.HvType hvType = request.getHvType();
        // Must not be null, since isEmpty() is called on it below; an empty list skips the
        // location script entirely.
        final List<String> skippedScsiIdList = request.getSkippedScsiIdList();
        final TransporterHost transporterHost = request.getTransporterHost();

        try {
            if (transporterHost != null) {
                return prepareCollectActionViaTransporter(transporterHost, credential, hvType,
                        skippedScsiIdList, stopListener);
            }

            final SshConnectionInfo connectionInfo = getSshConnectionInfo(vm, credential)
                    .setReadTimeout(DEFAULT_READ_TIMEOUT);

            final ConnectRequest connectRequest = new ConnectRequest(connectionInfo);

            final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                    alerterDump.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);

            final ExecuteRequest.Builder execBuilder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, execBuilder);

            //mkdir /tmp/indexing
            ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(false)
                    .build(MOUNT_TEMP_FOLDER_COMMAND));

            // Hands the folder to the login user and restricts it to that user before scripts are
            // placed in it; the user name comes from the credential, so it is shell-quoted.
            ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(true)
                    .build("chown " + quoteForShell(credential.getUsername()) + " " + TARGET_LINUX_BASE_FOLDER
                            + " && chmod 700 " + TARGET_LINUX_BASE_FOLDER));

            //upload script
            final UploadStreamRequest uploadRequest = new UploadStreamRequest()
                    .setStream(StreamUtils.getResourceAsStream(LIST_DISK_SH_RESOURCE))
                    .setUploadPath(TARGET_LINUX_BASE_FOLDER)
                    .setConnection(connection)
                    .setFileName(LIST_DISK_SH);
            ssh.uploadStream(uploadRequest);

            //set permission for script
            ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(false)
                    .build(GRANT_777_PERMISSION + TARGET_LINUX_BASE_FOLDER + LIST_DISK_SH));

            //execute command to list drive in VM
            ExecuteResponse executeResponse = ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(true)
                    .build("bash " + TARGET_LINUX_BASE_FOLDER + LIST_DISK_SH));

            // The listing is taken from indexing.log on the VM rather than from the command's
            // result, so the log is downloaded after the script finishes.
            final String diskLabelLog = getLinuxLog(connection, ssh);
            alerter.l7info("services.file.indexing.collect.action", executeResponse.getExitCode(),
                    diskLabelLog == null ? 0 : diskLabelLog.length(), diskLabelLog);

            // A failed run, or an empty or unreadable log (getLinuxLog returns null on any error),
            // ends prepare with a failed response.
            if (executeResponse.isFailure() || Strings.isEmpty(diskLabelLog)) {
                final String reason = Lang.get("services.file.indexing.execute.list.drives.failed.log",
                        executeResponse.getExitCode(), executeResponse.getResult());
                alerter.info(reason);
                return PrepareResponse.failed(Lang.get("services.file.indexing.execute.list.drives.failed",
                        executeResponse.getResult()));
            }

            final Map<String, List<DriveInfoDto>> disksLabel = getDiskLabel(diskLabelLog);

            Map<String, String> scsiDisks = null;
            // The location script is needed only to match disks against skippedScsiIdList; without
            // skips scsiDisks stays null and buildVolumeInfoPack keeps every disk.
            if (!skippedScsiIdList.isEmpty()) {
                //upload script
                final UploadStreamRequest uploadDiskLocationRequest = new UploadStreamRequest()
                        .setStream(StreamUtils.getResourceAsStream(
                                RESOURCE_BASE_FOLDER + hvType.toString().toLowerCase() + "/" + LIST_LOCATION_DISK_SH))
                        .setUploadPath(TARGET_LINUX_BASE_FOLDER)
                        .setConnection(connection)
                        .setFileName(LIST_LOCATION_DISK_SH);
                // The script resource is chosen by hypervisor type, e.g. VMWARE loads
                // scripting/indexing/vmware/listlocationdisk.sh.
                ssh.uploadStream(uploadDiskLocationRequest);

                //set permission for script
                ssh.execCmd(execBuilder.reset()
                        .setUseCommandWrap(false)
                        .build(GRANT_777_PERMISSION + TARGET_LINUX_BASE_FOLDER + LIST_LOCATION_DISK_SH));

                //execute command to list disk locations in VM
                final ExecuteResponse executeDiskLocationResponse = ssh.execCmd(execBuilder.reset()
                        .setUseCommandWrap(true)
                        .setUseBash(true)
                        .build(TARGET_LINUX_BASE_FOLDER + LIST_LOCATION_DISK_SH));

                // indexing.log is downloaded again, this time after the location script has run.
                final String diskLocationLog = getLinuxLog(connection, ssh);
                alerter.l7info("services.file.indexing.collect.action",
                        executeDiskLocationResponse.getExitCode(),
                        diskLocationLog == null ? 0 : diskLocationLog.length(), diskLocationLog);

                if (executeDiskLocationResponse.isFailure() || Strings.isEmpty(diskLocationLog)) {
                    final String reason = Lang.get("services.file.indexing.execute.list.location.disks.failed.log",
                            executeDiskLocationResponse.getExitCode(), executeDiskLocationResponse.getResult());
                    alerter.info(reason);
                    return PrepareResponse.failed(Lang.get("services.file.indexing.execute.list.drives.failed",
                            executeResponse.getResult()));
                }
                // Throws FeatureNotSupportedException for hypervisor types other than VMWARE and
                // HYPERV, which the catch below turns into a failed response.
                scsiDisks = getScsiDisks(hvType, diskLocationLog);
            }

            return PrepareResponse.success(buildVolumeInfoPack(disksLabel, scsiDisks, skippedScsiIdList));
        } catch (final Exception ex) {
            alerter.error(ex);
            return PrepareResponse.failed(ex);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (final Throwable ex) {
                    alerter.error(ex);
                }
            }
        }
    }

    /**
     * Transporter variant of prepareCollectAction: the same steps, but commands run through
     * executeCommandLinux with the stop listener, and each script is uploaded first and then moved
     * into /tmp/indexing.
     */
    private PrepareResponse prepareCollectActionViaTransporter(final TransporterHost transporterHost,
                                                               final Credential credential,
                                                               final CommonConstants.HvType hvType,
                                                               final List<String> skippedScsiIdList,
                                                               final StopListener stopListener) {
        try {
            //mkdir /tmp/indexing
            transporterDiscoveryService.executeCommandLinux(transporterHost,
                    credential, new String[]{"-c", MOUNT_TEMP_FOLDER_COMMAND},
                    new ByteArrayOutputStream(), CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);

            // Unlike the SSH path, only the mode is changed here; ownership is left as it is.
            transporterDiscoveryService.executeCommandLinux(transporterHost,
                    credential, new String[]{"-c", "chmod 700 " + TARGET_LINUX_BASE_FOLDER},
                    new ByteArrayOutputStream(), CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);

            //upload script file, then move it to /tmp/indexing folder
            try (final InputStream inputStream = StreamUtils.getResourceAsStream(LIST_DISK_SH_RESOURCE)) {
                // try-with-resources closes the resource stream once the upload returns.
                transporterDiscoveryService.uploadFile(transporterHost, credential,
                        inputStream, LIST_DISK_SH, stopListener);
            }

            final String listlabelDiskFile = TARGET_LINUX_BASE_FOLDER + LIST_DISK_SH;
            // Yields e.g. 'mv listlabeldisk.sh /tmp/indexing/ && chmod 777
            // /tmp/indexing/listlabeldisk.sh && cd .. && nohup /tmp/indexing/listlabeldisk.sh'.
            // The mv uses the bare file name, so it relies on the command starting in the
            // directory where uploadFile left the file, and && stops the chain at the first
            // failing step.
            String command = String.format("mv %s %s && chmod 777 " + listlabelDiskFile + " && cd .. && nohup %s",
                    LIST_DISK_SH, TARGET_LINUX_BASE_FOLDER, listlabelDiskFile);

            transporterDiscoveryService.executeCommandLinux(transporterHost,
                    credential, new String[]{"-c", command},
                    new ByteArrayOutputStream(), CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);

            final ByteArrayOutputStream diskLabelStreamLog = new ByteArrayOutputStream();
            // The script's output is read by printing indexing.log into a stream of its own.
            ExecuteCommandResponse executeResponse = transporterDiscoveryService.executeCommandLinux(transporterHost,
                    credential, new String[]{"-c", CAT_COMMAND + TARGET_LINUX_BASE_FOLDER + INDEXING_LOG},
                    diskLabelStreamLog, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);

            final String diskLabelLog = diskLabelStreamLog.toString();
            alerter.l7info("services.file.indexing.collect.action", executeResponse.getExitCode(),
                    diskLabelLog == null ? 0 : diskLabelLog.length(), diskLabelLog);

            // A failed cat or an empty log ends prepare with a failed response that carries the
            // log text.
            if (executeResponse.isFailed() || Strings.isEmpty(diskLabelLog)) {
                final String reason = Lang.get("services.file.indexing.execute.list.drives.failed.log",
                        executeResponse.getExitCode(), diskLabelLog);
                alerter.info(reason);
                return PrepareResponse.failed(Lang.get("services.file.indexing.execute.list.drives.failed",
                        diskLabelLog));
            }

            final Map<String, List<DriveInfoDto>> disksLabel = getDiskLabel(diskLabelLog);

            Map<String, String> scsiDisks = null;
            if (!skippedScsiIdList.isEmpty()) {
                //upload script
                try (final InputStream inputStream = StreamUtils.getResourceAsStream(
                        RESOURCE_BASE_FOLDER + hvType.toString().toLowerCase() + "/" + LIST_LOCATION_DISK_SH)) {
                    transporterDiscoveryService.uploadFile(transporterHost, credential,
                            inputStream, LIST_LOCATION_DISK_SH, stopListener);
                }
                //move script, set its permission and run it
                final String listLocationDiskScriptFile = TARGET_LINUX_BASE_FOLDER + LIST_LOCATION_DISK_SH;
                // Built the same way as the label-script command, e.g. ending in nohup
                // /tmp/indexing/listlocationdisk.sh.
                String listLocationDiskCommand =
                        String.format("mv %s %s && chmod 777 " + listLocationDiskScriptFile + " && cd .. && nohup %s",
                                LIST_LOCATION_DISK_SH, TARGET_LINUX_BASE_FOLDER, listLocationDiskScriptFile);
                transporterDiscoveryService.executeCommandLinux(transporterHost,
                        credential, new String[]{"-c", listLocationDiskCommand},
                        new ByteArrayOutputStream(), CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);

                final ByteArrayOutputStream diskLocationStreamLog = new ByteArrayOutputStream();
                // The same indexing.log path is read again, now after the location script has run.
                final ExecuteCommandResponse executeDiskLocationResponse = transporterDiscoveryService.executeCommandLinux(transporterHost,
                        credential, new String[]{"-c", CAT_COMMAND + TARGET_LINUX_BASE_FOLDER + INDEXING_LOG},
                        diskLocationStreamLog, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, stopListener);

                final String diskLocationLog = diskLocationStreamLog.toString();
                alerter.l7info("services.file.indexing.collect.action", executeDiskLocationResponse.getExitCode(),
                        diskLocationLog == null ? 0 : diskLocationLog.length(), diskLocationLog);

                if (executeDiskLocationResponse.isFailed() || Strings.isEmpty(diskLocationLog)) {
                    final String reason = Lang.get("services.file.indexing.execute.list.location.disks.failed.log",
                            executeDiskLocationResponse.getExitCode(), diskLocationLog);
                    alerter.info(reason);
                    return PrepareResponse.failed(Lang.get("services.file.indexing.execute.list.drives.failed",
                            diskLocationLog));
                }
                // Unsupported hypervisor types throw here and are turned into a failed response by
                // the catch below.
                scsiDisks = getScsiDisks(hvType, diskLocationLog);
            }

            return PrepareResponse.success(buildVolumeInfoPack(disksLabel, scsiDisks, skippedScsiIdList));
        } catch (final Exception ex) {
            alerter.error(ex);
            return PrepareResponse.failed(ex);
        }
    }

    /**
     * Turns the per-disk drive lists into volume DTOs, dropping whole disks whose SCSI id is in
     * skippedScsiIdList. Example: key 'sdb' becomes '/dev/sdb'; if scsiDisks maps '/dev/sdb' to
     * '0:0:1:0' and that id is skipped, none of sdb's volumes are added. Disks missing from
     * scsiDisks, or a null scsiDisks, are always kept.
     */
    private List<FileIndexingDiskVolumeInfoDto> buildVolumeInfoPack(final Map<String, List<DriveInfoDto>> disksLabel,
                                                                    final Map<String, String> scsiDisks,
                                                                    final List<String> skippedScsiIdList) {

        final List<FileIndexingDiskVolumeInfoDto> volumeInfoPack = new ArrayList<>();
        for (final Map.Entry<String, List<DriveInfoDto>> entry : disksLabel.entrySet()) {
            final String driveLetter = DISK_PREFIX + entry.getKey();
            final List<DriveInfoDto> driveInfoDtos = entry.getValue();

            if (scsiDisks != null && scsiDisks.containsKey(driveLetter)) {
                final String scsiId = scsiDisks.get(driveLetter);
                if (skippedScsiIdList.contains(scsiId)) {
                    continue;
                }
            }

            for (final DriveInfoDto driveInfoDto : driveInfoDtos) {
                // Each volume gets a fresh random uuid; the label is the mount point and the drive
                // letter is the /dev path of its disk, so several volumes can share one drive
                // letter. Output order follows HashMap iteration.
                final FileIndexingDiskVolumeInfoDto infoDto = new FileIndexingDiskVolumeInfoDto()
                        .setUuid(UUID.randomUUID().toString())
                        .setDriveLabel(driveInfoDto.getMountPoint())
                        .setDriveLetter(driveLetter)
                        .setDriveUuid(driveInfoDto.getDriveUuid());
                volumeInfoPack.add(infoDto);
            }
        }

        return volumeInfoPack;
    }

    /**
     * Chooses the parser for the location log by hypervisor; HYPERV keys are prefixed with /dev/
     * to match buildVolumeInfoPack, while VMWARE keys are taken as printed after 'logical name:'.
     */
    private Map<String, String> getScsiDisks(final CommonConstants.HvType hvType, final String log) {

        Map<String, String> scsiDisks;
        switch (hvType) {
            case VMWARE:
                scsiDisks = getScsiDisksForVmware(log);
                break;
            case HYPERV:
                scsiDisks = getScsiDisksForHyperV(log);
                break;
            default:
                throw new FeatureNotSupportedException("Hypervisor type not supported: " + hvType);
        }
        return scsiDisks;
    }

    /*
        Reads "description:", "bus info: scsi@" and "logical name:" lines and maps
        each SCSI disk's logical name to its SCSI id.
    */
    private Map<String, String> getScsiDisksForVmware(final String log) {
        final Map<String, String> result = new HashMap<>();

        final String[] logsArr = log.split("\r\n|\n");
        // diskType and scsiId carry over between lines: a description line sets the type, and only
        // while it is 'SCSI Disk' are the following bus info and logical name lines used.
        String diskType = null;
        String scsiId = null;

        for (final String line : logsArr) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }

            if (line.contains(DISK_DESCRIPTION)) {
                final String[] description = line.split(DISK_DESCRIPTION);
                diskType = description[description.length - 1].trim();
            } else if (isScsiDiskType(diskType)) {
                if (line.contains(DISK_BUS_INFO)) {
                    final String[] busInfo = line.split(DISK_BUS_INFO);
                    // Example: 'bus info: scsi@2:0.1.0' leaves '2:0.1.0', which becomes '2:0:1:0';
                    // port 2 is below 32 and stays. With 'scsi@34:0.0.0' the id becomes
                    // '34:0:0:0', then port 34 is rewritten to 2, giving '2:0:0:0'.
                    scsiId = busInfo[busInfo.length - 1].replace(".", ":");
                    // Insert a new port value in case the controller number is larger than 31.
                    final String[] scsiIdArr = scsiId.split(SCSI_ID_SEPARATOR);
                    // parseInt throws on a non-numeric port; the exception reaches the caller's
                    // catch and prepare fails.
                    final int scsiPort = Integer.parseInt(scsiIdArr[SCSI_PORT_INDEX]);
                    if (scsiPort >= UBUNTU_SCSI_PORT_DEFAULT) {
                        scsiId = (scsiPort - UBUNTU_SCSI_PORT_DEFAULT) + SCSI_ID_SEPARATOR + scsiIdArr[SCSI_BUS_INDEX]
                                + SCSI_ID_SEPARATOR + scsiIdArr[SCSI_TARGET_ID_INDEX] + SCSI_ID_SEPARATOR
                                + scsiIdArr[SCSI_LOGICAL_UNIT_INDEX];
                    }
                } else if (line.contains(DISK_LOGICAL_NAME)) {
                    final String[] logicalName = line.split(DISK_LOGICAL_NAME);
                    // The id found most recently is paired with this logical name, e.g. 'logical
                    // name: /dev/sdb' stores '/dev/sdb' with '2:0:1:0'.
                    final String driveLetter = logicalName[logicalName.length - 1];

                    if (scsiId != null && driveLetter != null) {
                        result.put(driveLetter.trim(), scsiId.trim());
                    }
                }
            }
        }
        return result;
    }

    private boolean isScsiDiskType(final String diskType) {
        return diskType != null && diskType.equals(DISK_TYPE_SCSI);
    }

    private Map<String, String> getScsiDisksForHyperV(final String log) {
        final Map<String, String> result = new HashMap<>();

        final String[] lineArr = log.split("\r\n|\n");
        for (final String line : lineArr) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }

            // Each non-empty line is searched, e.g. 'block/sdb
            // ../devices/host3/target3:0:0/3:0:0:0' yields sdb and 3:0:0:0 and stores '/dev/sdb'
            // with '3:0:0:0'; lines without a match are ignored.
            final Pattern patternGetDiskInfo = Pattern.compile(PATTER_GET_SCSI_DISK);
            final Matcher matcherGetMountPath = patternGetDiskInfo.matcher(line);
            if (matcherGetMountPath.find()) {
                final String driveLetter = matcherGetMountPath.group(1);
                final String scsiId = matcherGetMountPath.group(2);

                if (driveLetter != null && scsiId != null) {
                    result.put(DISK_PREFIX + driveLetter.trim(), scsiId.trim());
                }
            }
        }

        return result;
    }

    /*
    sda     sda8    /
    sda     sda6    /mnt/554EFC134EFBF168
    sda     sda1    /mnt/047D7BFD677BB038
    sda     sda5    /mnt/E811-9EE1
    Root mount point
    List disk
    sda     disk
    sdb     disk
    sdb     sdb1            /usr/sbin
    sdb     sdb3            [SWAP]
    sdb     sdb1    2d908723921f7092        /
     */
    private Map<String, List<DriveInfoDto>> getDiskLabel(final String log) {
        final HashMap<String, List<DriveInfoDto>> diskLabel = new HashMap<>();
        final String[] lineArr = log.split("\r\n|\n");
        // diskLetter is the disk named by the latest 'disk' row, and partition rows are filed
        // under it, so each disk must appear before its partitions. driveHasMountPoint holds the
        // root device taken from a one-column row.
        String diskLetter = "";
        String driveHasMountPoint = null;

        for (final String line : lineArr) {
            if (StringUtils.isEmpty(line) || line.contains(ROOT_MOUNT_POINT_HEADER)
                    || line.contains(LIST_DISK_HEADER)) {
                continue;
            }
            final String[] infos = line.trim().split("\\s+");
            final int length = infos.length;

            if (length < DISK_LENGTH) {
                // A one-column row names the device holding the root filesystem; 'mapper/' is
                // stripped so LVM names can match partition names.
                driveHasMountPoint = infos[ROOT_MOUNT_POINT_INDEX];
                if (driveHasMountPoint.contains(LVM_SUFFIX)) {
                    driveHasMountPoint = driveHasMountPoint.replace(LVM_SUFFIX, "");
                }
                continue;
            }

            if (TYPE_DISK.equals(infos[TYPE_INDEX])) {
                diskLetter = infos[DRIVE_LETTER_INDEX];
            }

            // Rows with three or more columns are partitions: the last column is the mount point
            // and the one before it the id, e.g. 'sdb sdb1 2d908723921f7092 /' gives mount '/' and
            // id '2d908723921f7092' under disk sdb.
            if (length > DISK_LENGTH) {
                final List<DriveInfoDto> driveInfoDtos = diskLabel.getOrDefault(diskLetter, new ArrayList<>());
                final String driveLetter = infos[DRIVE_LETTER_INDEX];
                String mountPoint = infos[length - 1];
                final String uuid = infos[length - 2];

                // Only mount points starting with '/' are kept, so rows such as '[SWAP]' are
                // dropped.
                if (mountPoint.startsWith(ROOT_MOUNT_POINT)) {
                    // A partition whose name contains the root device but that is listed under
                    // another mount point is relabelled '/'.
                    if (driveHasMountPoint != null
                            && driveLetter.contains(driveHasMountPoint)
                            && !mountPoint.equals(ROOT_MOUNT_POINT)) {
                        mountPoint = ROOT_MOUNT_POINT;
                    }

                    final DriveInfoDto driveInfoDto = new DriveInfoDto()
                            .setMountPoint(mountPoint)
                            .setDriveUuid(uuid);

                    driveInfoDtos.add(driveInfoDto);
                    // Putting the list back is needed because getOrDefault returns a new,
                    // unattached list for a disk seen for the first time.
                    diskLabel.put(diskLetter, driveInfoDtos);
                }
            }
        }

        return diskLabel;
    }

    /**
     * Wraps a value in single quotes for the remote shell and turns each embedded quote into '\''
     * so the value stays one word, e.g. it's becomes 'it'\''s'. A null value throws
     * NullPointerException.
     */
    private static String quoteForShell(final String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Downloads /tmp/indexing/indexing.log into a new local temp file named with a random prefix
     * and returns its text; any Throwable yields null, which callers treat like an empty log.
     */
    private String getLinuxLog(final Connection connection, final RemoteConsoleCommunicationService ssh) {
        try {
            final DownloadRequest downloadRequest = new DownloadRequest()
                    .setTargetFile(File.createTempFile(UUID.randomUUID().toString(), INDEXING_LOG))
                    .setRemotePath(TARGET_LINUX_BASE_FOLDER + INDEXING_LOG)
                    .setConnection(connection)
                    .setProgressListener(null);
            return ssh.downloadText(downloadRequest);
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds connection settings from the credential and the VM: without a private key a
     * username/password login is used, otherwise a key login that also carries the password. If
     * the VM can report a proxy transporter, its proxy info is attached, and null proxy info is
     * passed when there is none. The first IP address, the default SSH port and the Ubuntu target
     * type are always used.
     */
    private SshConnectionInfo getSshConnectionInfo(final VirtualMachine vm, final Credential credential)
            throws Exception {
        final EntranceCredentials cred;
        if (Objects.isNull(credential.getPrivateKey())) {
            cred = new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
        } else {
            cred = new LinuxPkiCredentials(credential.getPrivateKey(),
                    credential.getUsername(), credential.getPassword());
        }

        TransporterHostProxyInfoDto transporterHostProxyInfo = null;
        if (vm instanceof ProxyTransporterAware) {
            final TransporterHost proxy = ((ProxyTransporterAware) vm).getProxyTransporterFromVm(gr);
            transporterHostProxyInfo = Objects.isNull(proxy) ? null : proxy.toTransporterHostProxyInfoDto();
        }

        return new SshConnectionInfo(vm.getIpAddresses().get(0), CommonConstants.DEFAULT_SSH_PORT,
                SshConnectionInfo.TARGET_OS.UBUNTU, cred, transporterHostProxyInfo);
    }
}
