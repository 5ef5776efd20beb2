/*
 * Builds, resizes, checks and removes a disk repository on an EC2 instance: equally sized EBS
 * volumes are combined by LVM into volume group repo and logical volume repoVol, formatted ext4
 * and, when not encrypted, mounted at the requested path. Volumes are created, attached and
 * deleted through AwsEc2Cloud, while LVM, filesystem and cryptsetup commands run in the guest
 * through a CommandExecutor and request builder pair from createCommandExecutorAndBuilder. That
 * pair runs commands locally or over SSH, and each operation that opens one closes its connection
 * in a finally block through releaseResources. Repository volumes are recognised by the device
 * name they are attached under, and on NVMe instances by volume id through nvme list.
 */
package com.company.product.services.backup.volume;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.backup.core.event.EC2RepositoryVolumeRemoveFailedEvent;
import com.company.product.services.backup.volume.call.CreateRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.FixOldRepositoryRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.IsMountedRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.command.CommandExecutor;
import com.company.product.utils.command.LocalCommandExecutor;
import com.company.product.utils.command.SshCommandExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.ec2.model.Volume;
import software.amazon.awssdk.services.ec2.model.VolumeAttachment;

/**
 * Service to manage LVM volumes (create, attach etc).
 */
@Service("AwsVolumeManagerService")
public class VolumeManagerService {
    /**
     * Logs progress and errors for backup work. Its logger is also the first logger handed to the
     * local and SSH executors.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * Its logger is the second logger handed to the local and SSH executors.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    /**
     * Turns a chunk index and virtualization type into the device name used when attaching a
     * volume (external) and the name seen in the guest (internal), and says whether an attach name
     * is a repository device; chunk order in the repository follows these names.
     */
    @Autowired
    private DriveLetterService driveLetterService;

    /**
     * 48 hours in milliseconds (172,800,000, within int range). Used for the minimal-size
     * resize2fs when shrinking and also as the SSH read timeout in getSshConnectionInfo.
     */
    private static final int MAX_RESIZE_DOWN_TIMEOUT = 48 * 60 * 60 * 1000;
    /**
     * 12 hours (43,200,000 ms) allowed for pvmove of a single volume.
     */
    private static final int MAX_PVMOVE_TIMEOUT = 720 * 60 * 1000;
    /**
     * 8 hours (28,800,000 ms) allowed for the forced e2fsck run before a resize.
     */
    private static final int MAX_FSCK_TIMEOUT = 480 * 60 * 1000;

    /**
     * Pause before each pvmove in the volume removal loop of resizeRepository.
     */
    private static final int SLEEP_BEFORE_PVMOVE = 10 * 1000;
    /**
     * Pause after each create-and-attach before the next volume is handled.
     */
    private static final int SLEEP_AFTER_ATTACH = 2 * 1000;

    /**
     * Creates storageSize / chunkSize volumes, attaches them, builds PV, VG, LV and ext4 on them
     * and, when not encrypted, mounts the result and adds it to /etc/fstab. Any failure undoes the
     * steps already done and throws VolumeManagerServiceException.
     */
    public void createRepositoryVolumes(final CreateRepositoryVolumesRequest createRequest) throws VolumeManagerServiceException {
        CommandExecutor cmdExec = null;
        ExecuteRequest.Builder execReqBuilder = null;

        final List<String> createdVolumeIds = new ArrayList<>();

        // Record how far the LVM setup got, so the catch block undoes exactly those steps and
        // nothing more.
        boolean pvCreated = false, vgCreated = false, lvCreated = false, mounted = false;

        // Declared outside the try block so the rollback can pvremove the same device list that
        // pvcreate used.
        String deviceList = null;
        final String mountPoint = createRequest.getOsPath();
        try {
            final ProgressListener progress = createRequest.getProgressListener();
            final Ec2Instance ec2Instance = createRequest.getInstance();
            final AwsEc2Cloud cloud = createRequest.getCloud();
            final String virtualizationType = ec2Instance.getVirtualizationType();
            // On NVMe instances the guest device names do not follow the attach names, so device
            // names are later read from nvme list instead of generated.
            final boolean hasNvTypeDrives = AwsUtils.shouldUseNvmeDriveNames(ec2Instance.getInstanceType());
            final boolean encrypted = createRequest.isEncrypted();

            final long chunkSize = createRequest.getChunkSize(); // TODO: if resulting smaller then requested -> to high chunk size provided
            // Integer division truncates: a storage size of 1000 with chunk size 300 gives 3
            // volumes, or 900 in total. If the storage size is smaller than the chunk size,
            // volCount is 0, 30 / volCount throws ArithmeticException, and the catch wraps it
            // without any cleanup because nothing was created.
            final int volCount = (int) (createRequest.getStorageSize() / chunkSize);
            // Volume creation fills progress 0 to 30. With 3 volumes each step is 10, so reports
            // of 10, 20 and 30 are made before each volume.
            final int incProgress = 30 / volCount;
            for (int i = 0; i < volCount; i++) {
                progress.report(incProgress * (i + 1));
                // Volume i is attached under the external name for index i, so index order is the
                // device order that generateInternalNames reproduces below.
                final String externalName = driveLetterService.generateExternalName(i, virtualizationType);
                final String volId = cloud.createAndAttach(ec2Instance.getInstanceId(),
                        UUID.randomUUID().toString(),
                        externalName,
                        chunkSize,
                        createRequest.getVolumeType());
                // Each id is recorded as soon as its volume exists, so a failure on a later volume
                // still deletes this one.
                createdVolumeIds.add(volId);

                Thread.sleep(SLEEP_AFTER_ATTACH);
                // Checks for a stop request between volumes; any exception it raises goes through
                // the rollback in the catch block.
                progress.assertNotStopped();
            }
            progress.assertNotStopped().report(30);

            alerter.l7info(Options.prefixedBy(ec2Instance), "service.amazon.volume.manager.wait", 60);
            // A fixed 60-second wait after all attaches, before the guest touches the devices; the
            // 60 passed to the message above matches it.
            Utils.sleepPeacefully(60 * 1000);
            progress.assertNotStopped().report(40);


            final String host = createRequest.getHost();
            final String keyMaterial = createRequest.getKeyMaterial();
            final String userName = createRequest.getUserName();
            final int port = createRequest.getSshPort();


            // A null key gives local execution, otherwise SSH. The pair is kept in the outer
            // variables so the catch block can reuse it and finally can close it.
            final Pair<CommandExecutor, ExecuteRequest.Builder> pair = createCommandExecutorAndBuilder(host, keyMaterial, userName, port);
            cmdExec = pair.getOne();
            execReqBuilder = pair.getTwo();

            // An encrypted repository gets no mount-point directory here, and further down no
            // mount, chmod or fstab entry either.
            if (!encrypted) {
                createMountPointDir(cmdExec, execReqBuilder, mountPoint, host);
            }
            // Each package step is checked; a non-zero exit throws with the message key and exit
            // code, which sends control to the rollback. apt-get matches the Ubuntu target set in
            // getSshConnectionInfo.
            ExecuteResponse out = cmdExec.execCmd(execReqBuilder.reset().build("apt-get update"));
            assertSuccess(out, "service.amazon.volume.manager.cannot.update.apt.sources");
            out = cmdExec.execCmd(execReqBuilder.reset().build("apt-get -q -y install lvm2"));
            assertSuccess(out, "service.amazon.volume.manager.cannot.install.lvm");
            out = cmdExec.execCmd(execReqBuilder.reset().build("apt-get -q -y install cryptsetup"));
            assertSuccess(out, "service.amazon.volume.manager.cannot.install.crypt");
            if (hasNvTypeDrives) {
                // nvme-cli provides the nvme list command that detectNvmeDriveNames parses.
                out = cmdExec.execCmd(execReqBuilder.reset().build("apt-get -q -y install nvme-cli"));
                assertSuccess(out, "service.amazon.volume.manager.cannot.install.nvme.cli");
            }
            progress.assertNotStopped().report(60);

            // in case the existing LVM exists
            cmdExec.execCmd(execReqBuilder.reset().build("lvremove -f /dev/mapper/repo-repoVol"));
            // Unchecked, like the LV removal above: it fails when no repo group exists, and it
            // frees the name for the vgcreate below.
            cmdExec.execCmd(execReqBuilder.reset().build("vgremove repo"));

            if (hasNvTypeDrives) {
                // For NVMe the device list follows the order of createdVolumeIds; otherwise it is
                // the internal names for indexes 0 to volCount - 1.
                deviceList = createDeviceList(cmdExec, execReqBuilder, createdVolumeIds);
            } else {
                deviceList = driveLetterService.generateInternalNames(0, volCount, virtualizationType);
            }

            out = cmdExec.execCmd(execReqBuilder.reset().build("pvcreate -v -f -y " + deviceList));
            assertSuccess(out, "service.amazon.volume.manager.cannot.pvcreate");

            // Set only after pvcreate succeeded, so the rollback runs pvremove only on devices
            // that carry PV labels.
            pvCreated = true;

            out = cmdExec.execCmd(execReqBuilder.reset().build("vgcreate -v -f -y repo " + deviceList));
            assertSuccess(out, "service.amazon.volume.manager.cannot.vgcreate");

            vgCreated = true;

            // 100%VG gives the single logical volume every extent of every chunk.
            out = cmdExec.execCmd(execReqBuilder.reset().build("lvcreate -v -n repoVol -l 100%VG repo"));
            assertSuccess(out, "service.amazon.volume.manager.cannot.lvcreate");

            lvCreated = true;
            progress.assertNotStopped().report(70);

            // -m 0 reserves no blocks for root, so the full LV is usable for data.
            out = cmdExec.execCmd(execReqBuilder.reset().build("mkfs.ext4 -m 0 /dev/mapper/repo-repoVol"));
            assertSuccess(out, "service.amazon.volume.manager.cannot.make.fs");

            if (!encrypted) {
                // The mount point is single-quoted so paths with spaces or quotes reach mount as
                // one argument.
                out = cmdExec.execCmd(execReqBuilder.reset().build("mount -v /dev/mapper/repo-repoVol " + quoteArgument(mountPoint)));
                assertSuccess(out, "service.amazon.volume.manager.cannot.mount.fs");

                mounted = true;

                // Runs after mount, so it changes the permissions of the mounted filesystem's
                // root, not of the empty directory beneath it.
                out = cmdExec.execCmd(execReqBuilder.reset().build("chmod 777 " + quoteArgument(mountPoint)));
                assertSuccess(out, "service.amazon.volume.manager.cannot.rights.fs");

                // The whole echo text is single-quoted, so the mount point is escaped rather than
                // wrapped. For /repo the appended line is "/dev/mapper/repo-repoVol /repo ext4
                // defaults,auto 0 2", which makes fsck check it in pass 2 at boot.
                out = cmdExec.execCmd(execReqBuilder.reset().build("echo '/dev/mapper/repo-repoVol " + escapeSingleQuote(mountPoint) + " ext4 defaults,auto 0 2' >> /etc/fstab"));
                assertSuccess(out, "service.amazon.volume.manager.cannot.configure.fs");
            }
            progress.assertNotStopped().report(100);
        } catch (Throwable t) {
            if (!createdVolumeIds.isEmpty()) {
                try {
                    if (cmdExec == null || execReqBuilder == null) {
                        final Pair<CommandExecutor, ExecuteRequest.Builder> pair = createCommandExecutorAndBuilder(createRequest.getHost(), createRequest.getKeyMaterial(), createRequest.getUserName(), createRequest.getSshPort());
                        cmdExec = pair.getOne();
                        execReqBuilder = pair.getTwo();
                    }
                    if (mounted) {
                        cmdExec.execCmd(execReqBuilder.reset().build("umount -v " + quoteArgument(mountPoint)));
                    }
                    if (lvCreated) {
                        cmdExec.execCmd(execReqBuilder.reset().build("lvremove -f /dev/mapper/repo-repoVol"));
                    }
                    if (vgCreated) {
                        cmdExec.execCmd(execReqBuilder.reset().build("vgremove repo"));
                    }
                    if (pvCreated) {
                        cmdExec.execCmd(execReqBuilder.reset().build("pvremove " + deviceList));
                    }
                    // The EC2 volumes are deleted only after the LVM metadata on them has been
                    // removed.
                    createRequest.getCloud().cleanupVolumes2(createdVolumeIds);
                } catch (Throwable t2) {
                    alerter.error(t2);
                }
            }
            throw new VolumeManagerServiceException(t.getMessage(), t);
        } finally {
            // Closes the SSH connection on both paths, including one opened only for rollback,
            // because the same variable holds it.
            releaseResources(execReqBuilder);
        }
    }

    /**
     * Joins the guest device names for the given volume ids with a trailing space after each, in
     * the order of the ids. An id missing from the nvme listing adds the text null.
     */
    private String createDeviceList(CommandExecutor cmdExec, ExecuteRequest.Builder execReqBuilder, List<String> volumeIds) throws Exception {
        final Map<String, String> volumeIdNvmeDriveNameMap = detectNvmeDriveNames(cmdExec, execReqBuilder);
        final StringBuilder sb = new StringBuilder(50);
        for (String volumeId : volumeIds) {
            sb.append(volumeIdNvmeDriveNameMap.get(volumeId)).append(" ");
        }
        return sb.toString();
    }

    /**
     * Runs nvme list, keeps only the /dev/nvme lines and maps each EC2 volume id to its device.
     * For a line "/dev/nvme1n1 vol0abc ...", the key is vol-0abc and the value is /dev/nvme1n1. A
     * line with fewer than three fields throws ArrayIndexOutOfBoundsException.
     */
    private Map<String, String> detectNvmeDriveNames(CommandExecutor cmdExec, ExecuteRequest.Builder execReqBuilder) throws Exception {
        final Map<String, String> volumeIdNvmeDriveNameMap = new HashMap<>();
        final ExecuteResponse out = cmdExec.execCmd(execReqBuilder.reset().build("nvme list | grep /dev/nvme"));
        assertSuccess(out, "service.amazon.volume.manager.cannot.get.nvme.list");
        // The split accepts both LF and CRLF line endings.
        String[] lines = out.getResult().split("\\r?\\n");
        for (String line : lines) {
            final String[] parts = line.split("\\s+");
            final String nvmeDriveName = parts[0];
            String volumePart = parts[1];
            // The volume token comes from the third column when it starts with vol, otherwise from
            // the second.
            if (parts[2].startsWith("vol")) {
                volumePart = parts[2];
            }
            // EC2 ids contain a dash after vol, so the dashless token becomes an id that matches
            // volumeId().
            String volumeId = volumePart.replace("vol", "vol-");
            volumeIdNvmeDriveNameMap.put(volumeId, nvmeDriveName);
        }
        return volumeIdNvmeDriveNameMap;
    }

    /**
     * Returns an executor with a matching request builder. A null key runs commands on this
     * machine with no connection; otherwise a new SSH connection is opened now and attached to the
     * builder. The caller must pass the builder to releaseResources to close that connection.
     */
    private Pair<CommandExecutor, ExecuteRequest.Builder> createCommandExecutorAndBuilder(final String host,
                                                                                          @N final String keyMaterial,
                                                                                          final String userName,
                                                                                          final int port)
            throws InterruptedException, TimeoutException, InvalidCredentialsException, SshCommunicationServiceException, AuthenticationMethodFailed {
        final CommandExecutor cmdExec;
        final ExecuteRequest.Builder execReqBuilder;
        if (keyMaterial == null) {
            cmdExec = new LocalCommandExecutor(alerter.getLogger(), alerterDump.getLogger());
            execReqBuilder = new ExecuteRequest.Builder();
        } else {
            final RemoteConsoleCommunicationService ssh = getSshCommunicationService();
            cmdExec = new SshCommandExecutor(ssh);
            final Connection connection = ssh.connectToSsh(new ConnectRequest(
                    getSshConnectionInfo(host, keyMaterial, userName, port)));
            execReqBuilder = new ExecuteRequest.Builder().setConnection(connection);

        }
        return new ImmutablePair<>(cmdExec, execReqBuilder);
    }

    /**
     * Adds (chunks > 0) or removes (chunks < 0) repository volumes and resizes LVM, LUKS and ext4
     * to match. Refusals and early failures are returned as a response with a reason; a failed
     * checked command after changes have begun throws, after the unmounted repository is mounted
     * again.
     */
    public ResizeRepositoryResponse resizeRepository(final ResizeRepositoryRequest resizeRequest) throws VolumeManagerServiceException {
        CommandExecutor cmdExec = null;
        ExecuteRequest.Builder execReqBuilder = null;
        // The mount command, set once an unencrypted repo is unmounted, so a failure after that
        // mounts it again.
        String remountCommand = null;

        final List<String> createdVolumeIds = new ArrayList<>();
        final boolean shouldDetectNvmeDriveNames = AwsUtils.shouldUseNvmeDriveNames(resizeRequest.getInstance().getInstanceType());

        try {
            final int chunks = resizeRequest.getChunks();
            // Zero chunks is refused before any connection is opened.
            if (chunks == 0) {
                return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.wrong.chunk.count", chunks));
            }
            final long chunkSize = resizeRequest.getChunkSize();
            final Ec2Instance ec2Instance = resizeRequest.getInstance();
            final String instanceId = ec2Instance.getInstanceId();
            final AwsEc2Cloud cloud = resizeRequest.getCloud();
            final ProgressListener progress = resizeRequest.getProgressListener();

            // chunks * chunkSize mixes int and long, so the product is computed in long.
            alerter.l7info(Options.prefixedBy(ec2Instance), "service.amazon.volume.manager.resize.info", RenderingUtils.prettyGBytes(chunks * chunkSize), chunks);

            final String virtualizationType = ec2Instance.getVirtualizationType();
            final boolean encrypted = resizeRequest.isEncrypted();
            final String encryptionPassword = resizeRequest.getEncryptionPassword();

            final Pair<CommandExecutor, ExecuteRequest.Builder> pair = createCommandExecutorAndBuilder(resizeRequest.getHost(), resizeRequest.getKeyMaterial(), resizeRequest.getUserName(), resizeRequest.getSshPort());
            cmdExec = pair.getOne();
            execReqBuilder = pair.getTwo();

            // For an encrypted repository the filesystem commands work on the opened LUKS mapping,
            // while the LVM commands below always use lvmVolumePath.
            final String volName = encrypted ? "/dev/mapper/crypt-repo-repoVol" : "/dev/mapper/repo-repoVol";
            long newCapacity = 0;

            // The list is copied because removeIf changes it; initialVolumes is captured before
            // filtering, so the log shows all attached volumes.
            final List<Volume> lvmAwsVolumes = new ArrayList<>(cloud.getAttachedVolumes(instanceId));
            final String initialVolumes = StringUtils.join(lvmAwsVolumes, "\n");

            // Keeps volumes with no attachment and volumes attached under a repository device
            // name, and drops the others, such as the root volume.
            lvmAwsVolumes.removeIf(vol -> !vol.attachments().isEmpty()
                    && !driveLetterService.isExternalDevice(vol.attachments().get(0).device()));

            // Its result is not used.
            cmdExec.execCmd(execReqBuilder.reset().build("vgdisplay -v repo"));


            // Reads the number of physical volumes in repo. A failed command, a non-number, or a
            // count outside 1 to CLOUD_MAX_CHUNKS is refused with the raw output.
            ExecuteResponse out = cmdExec.execCmd(execReqBuilder.reset().build("vgdisplay repo | awk '/Cur PV/{print $3}'"));
            Integer currentChunks = out.getIntResult(null);
            if (out.isFailure() || currentChunks == null || currentChunks <= 0 || currentChunks > CommonConstants.CLOUD_MAX_CHUNKS) {
                return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.unknown.existing.chunk.count", out.getResult()));
            }

            // Counts EC2 volumes, while currentChunks counts PVs in the group. The two can differ,
            // and the shrink branch compares the target against the PV count.
            final int currentChunksExternal = lvmAwsVolumes.size();

            // Example: 4 volumes with chunks 2 and chunkSize 100 give targetChunks 6, a current
            // external size of 400 and a target external size of 600.
            final int targetChunks = currentChunksExternal + chunks;
            final long currentExternalSize = currentChunksExternal * chunkSize;
            final long targetExternalSize = targetChunks * chunkSize;

            final long currentSize = resizeRequest.getCapacity();
            final long currentFree = resizeRequest.getFreeSpace();
            // Ratio of usable capacity to raw volume size, to allow for overhead. With a capacity
            // of 380 on 400 the ratio is 0.95, so a target of 600 gives targetSize 570, and free
            // space 50 becomes 50 + 190 = 240.
            final double spaceUsageRatio = ((double) currentSize) / currentExternalSize;

            final long targetSize = (long) (spaceUsageRatio * targetExternalSize);
            final long targetFreeSpace = currentFree + (targetSize - currentSize);

            alerter.l7info(Options.prefixedBy(ec2Instance), "service.amazon.volume.manager.resize.info4",
                    currentChunksExternal, currentChunks, targetChunks, currentExternalSize, targetExternalSize, currentSize, targetSize, currentFree, targetFreeSpace, initialVolumes);

            progress.report(10);

            // Removing as many chunks as exist, or more, is refused.
            if (targetChunks < 1) {
                return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.negative.volumes", targetChunks));
            }

            // At least one chunk's usable share (ratio times chunkSize) must stay free. Shrinking
            // the example above by one chunk gives targetSize 285 and targetFreeSpace 50 - 95 =
            // -45, which is below 95, so it is refused.
            if (targetFreeSpace < (long) (spaceUsageRatio * chunkSize)) {
                return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.not.enough.space2", targetFreeSpace, chunkSize));
            }

            if (targetChunks == currentChunksExternal) {
                return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.same.chunk.count", currentChunksExternal));
            }

            final String mountPoint = resizeRequest.getOsPath();
            final String lvmVolumePath = "/dev/mapper/repo-repoVol";

            if (!encrypted) {
                // fuser -km kills processes holding the mount so umount can succeed. If umount
                // still fails, the call returns with nothing changed, and remountCommand stays
                // null.
                cmdExec.execCmd(execReqBuilder.reset().build("fuser -km " + quoteArgument(mountPoint)));
                out = cmdExec.execCmd(execReqBuilder.reset().build("umount -v " + quoteArgument(mountPoint)));
                if (!out.isSuccess()) {
                    final String reason = Lang.get("service.amazon.volume.manager.resize.cannot.umount", mountPoint, out.getResult());
                    return new ResizeRepositoryResponse().setReason(reason);
                }
                remountCommand = "mount -v " + volName + " " + quoteArgument(mountPoint);
            }

            if (encrypted) {
                // The password is piped to luksOpen, which reads the key from stdin. The command
                // is marked security-sensitive, and exit code 5 also counts as success.
                final String cmd = getCryptSetupCommandWithPassword("cryptsetup -v --key-file=- luksOpen " + lvmVolumePath + " " + "crypt-repo-repoVol", encryptionPassword);
                out = cmdExec.execCmd(execReqBuilder.reset().setSecuritySensitiveCommand(true).setUseBash(false).setAdditionalSuccessExitCodes(CollectionUtils.set(5)).build(cmd));
                assertSuccess(out, "service.amazon.volume.manager.mount.crypto.open");
            }

            // A forced, preening e2fsck must pass before any resize2fs; it may run up to 8 hours.
            out = cmdExec.execCmd(execReqBuilder.reset().setMaxExecTimeout(MAX_FSCK_TIMEOUT).build("e2fsck -v -f -p " + volName));
            // If the check fails, an unencrypted repository is mounted again. volumeDown and
            // reason are set only when that remount fails, while initialReason always carries the
            // check failure.
            if (!out.isSuccess()) {
                ExecuteResponse out2 = null;
                if (!encrypted) {
                    out2 = cmdExec.execCmd(execReqBuilder.reset().build("mount -v " + volName + " " + quoteArgument(mountPoint)));
                }
                return new ResizeRepositoryResponse().setVolumeDown(out2 != null && out2.isFailure())
                        .setReason(out2 != null && out2.isFailure() ? Lang.get("service.amazon.volume.manager.resize.cannot.mount", volName, mountPoint, out2.getResult()) : null)
                        .setInitialReason(Lang.get("service.amazon.volume.manager.resize.cannot.check", mountPoint, out.getResult()));
            }
            if (targetChunks > currentChunksExternal) {
                final int volCount = targetChunks - currentChunksExternal;
                // Volume creation moves progress from 10 toward 70: with 7 new volumes each bump
                // is floor(60 / 7) = 8, or 56 in total.
                final int incProgress = (int) Math.floor(60.0 / volCount);

                final List<String> createdVolumeDevices = new ArrayList<>(volCount);
                try {
                    // Indexes continue from the current count, so new volumes take the next device
                    // names after the existing ones.
                    for (int i = currentChunksExternal; i < targetChunks; i++) {
                        final String externalName = driveLetterService.generateExternalName(i, virtualizationType);
                        final String internalName = driveLetterService.generateInternalName(i, virtualizationType);
                        final String volId = cloud.createAndAttach(instanceId,
                                UUID.randomUUID().toString(),
                                externalName,
                                chunkSize,
                                resizeRequest.getVolumeType());
                        createdVolumeIds.add(volId);
                        createdVolumeDevices.add(internalName);

                        Thread.sleep(SLEEP_AFTER_ATTACH);
                        progress.bump(incProgress);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                    try {
                        cloud.cleanupVolumes2(createdVolumeIds);
                    } catch (Throwable t2) {
                        alerter.error(t2);
                    }
                    createdVolumeIds.clear();
                    try {
                        if (!encrypted) {
                            cmdExec.execCmd(execReqBuilder.reset().build("mount -v " + volName + " " + quoteArgument(mountPoint)));
                        }
                    } catch (Throwable t2) {
                        alerter.error(t2);
                    }
                    return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.cannot.add.volumes", Utils.getDescription(t)));
                }

                final String deviceList;
                if (shouldDetectNvmeDriveNames) {
                    // For NVMe the guest names of the new volumes are resolved by id; otherwise
                    // they are the internal names collected in the loop.
                    deviceList = createDeviceList(cmdExec, execReqBuilder, createdVolumeIds);
                } else {
                    deviceList = StringUtils.join(createdVolumeDevices, " ");
                }
                out = cmdExec.execCmd(execReqBuilder.reset().build("vgextend -v repo " + deviceList));
                assertSuccess(out, "service.amazon.volume.manager.resize.cannot.extend.vg");
                // The new volumes now belong to the VG and must not be deleted on a later failure.
                createdVolumeIds.clear();

                // The layers grow from the bottom up: the LV takes all the new VG extents, then
                // the LUKS mapping and then the filesystem, because each layer can only grow into
                // space that the layer beneath it already has.
                out = cmdExec.execCmd(execReqBuilder.reset().build("lvextend -v -l 100%VG " + lvmVolumePath));
                assertSuccess(out, "service.amazon.volume.manager.resize.cannot.extend.lv");

                if (encrypted) {
                    // A resize with no size given grows the mapping to fill the extended LV.
                    out = cmdExec.execCmd(execReqBuilder.reset().setSecuritySensitiveCommand(true).build(getCryptSetupCommandWithPassword(("cryptsetup -v resize " + "crypt-repo-repoVol"), encryptionPassword)));
                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.crypt.resize");
                }

                progress.report(80);

                if (resizeRequest.isSupport64BitAmazonEbsRepository()) {
                    final ExecuteRequest executeRequest = execReqBuilder.reset()
                            .setAdditionalSuccessExitCodes(CollectionUtils.set(1))
                            .build("resize2fs -b " + volName);
                    out = cmdExec.execCmd(executeRequest);
                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.convert.64.bit");
                }

                // resize2fs with no size grows the filesystem to fill the device.
                out = cmdExec.execCmd(execReqBuilder.reset().build("resize2fs -p " + volName));
                assertSuccess(out, "service.amazon.volume.manager.resize.cannot.fs.resize");

                if (encrypted) {
                    // The mapping is closed after growing; an encrypted repository is not mounted
                    // again by this method.
                    out = cmdExec.execCmd(execReqBuilder.reset().build("cryptsetup -v luksClose " + "crypt-repo-repoVol"));
                    assertSuccess(out, "service.amazon.volume.manager.mount.crypto.close");
                }
            } else {
                // When the group holds no more PVs than the target, the filesystem and LV keep
                // their size and only the removal loop below runs, with one log message.
                final boolean shrinkPartition = currentChunks > targetChunks;
                final int volCount = currentChunksExternal - targetChunks;
                int incProgress = (int) Math.floor(60.0 / volCount);
                if (shrinkPartition) {
                    // Number of bytes to cut: the volumes being removed times chunkSize times
                    // SIZE_GB.
                    final long deltaSpace = volCount * chunkSize * CommonConstants.SIZE_GB;

                    // first reduce FS and only then reduce volume
                    out = cmdExec.execCmd(execReqBuilder.reset().setMaxExecTimeout(MAX_RESIZE_DOWN_TIMEOUT).build("resize2fs -p -M " + volName));
                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.fs.resize");

                    if (encrypted) {
                        // The awk pattern takes the line containing " size:" but skips "sector
                        // size:", and prints the mapping size in sectors.
                        out = cmdExec.execCmd(execReqBuilder.reset().build("cryptsetup -v status " + "crypt-repo-repoVol" + " | awk '/ size:/ && !/sector size:/{print $2}'"));
                        assertSuccess(out, "service.amazon.volume.manager.resize.cannot.crypt.status");
                        final Long encryptedFsSizeSectors = out.getLongResult(null); // excludes header, look through cryptsetup status, [sector] is 512 bytes
                        // For one removed chunk of C bytes, the mapping is cut by (C + 0.5 C) /
                        // 512 sectors, rounded up after the subtraction. This puts its end below
                        // the new LV end.
                        final long targetFsSizeSectors = (long) Math.ceil(encryptedFsSizeSectors - ((deltaSpace + 0.5 * chunkSize * CommonConstants.SIZE_GB) / 512)); // keep half a chunk for non-aligned reducing
                        out = cmdExec.execCmd(execReqBuilder.reset().setSecuritySensitiveCommand(true).build(getCryptSetupCommandWithPassword(("cryptsetup -v -b " + targetFsSizeSectors + " resize " + "crypt-repo-repoVol"), encryptionPassword)));
                        assertSuccess(out, "service.amazon.volume.manager.resize.cannot.crypt.resize");
                    }

                    // Rounds down to a multiple of 512: 1000 becomes 512. lvreduce -L -<n>B
                    // subtracts that many bytes, and -f skips the confirmation.
                    final long deltaAligned = (deltaSpace / 512) * 512; // Aligned to a sector size (512B)
                    out = cmdExec.execCmd(execReqBuilder.reset().build("lvreduce -v -f -L -" + deltaAligned + "B " + lvmVolumePath));
                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.reduce.lv");

                    if (encrypted) {
                        // After the LV is reduced, the mapping is fitted to the new LV size and
                        // the filesystem then grows to fill it.
                        out = cmdExec.execCmd(execReqBuilder.reset().setSecuritySensitiveCommand(true).build(getCryptSetupCommandWithPassword("cryptsetup -v resize " + "crypt-repo-repoVol", encryptionPassword)));
                        assertSuccess(out, "service.amazon.volume.manager.resize.cannot.crypt.resize");
                    }

                    out = cmdExec.execCmd(execReqBuilder.reset().build("resize2fs -p " + volName));

                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.fs.resize");
                    if (encrypted) {
                        out = cmdExec.execCmd(execReqBuilder.reset().build("cryptsetup -v luksClose " + "crypt-repo-repoVol"));
                        assertSuccess(out, "service.amazon.volume.manager.mount.crypto.close");
                    }

                    progress.bump(incProgress);
                } else
                    alerter.l7info(Options.prefixedBy(ec2Instance), "service.amazon.volume.manager.resize.info3");
                progress.report(70);
                // The removal loop shares the remaining 30 points: with 3 volumes each bump is 10.
                incProgress = (int) Math.floor(30.0 / volCount);

                Map<String, String> volumeIdNvmeDriveNameMap = null;
                if (shouldDetectNvmeDriveNames) {
                    // The device map is read once, before any volume is removed.
                    volumeIdNvmeDriveNameMap = detectNvmeDriveNames(cmdExec, execReqBuilder);
                }
                // Goes from the highest index down, so the most recently added chunks are removed.
                // Each EC2 volume is found by its attach name; if none matches,
                // FeatureNotSupportedException goes to the outer catch, which mounts the
                // repository again and throws.
                for (int i = currentChunksExternal - 1; i >= targetChunks; i--) {
                    final String volumeName = driveLetterService.generateInternalName(i, virtualizationType);
                    final String targetVolumeName = driveLetterService.generateExternalName(i, virtualizationType);
                    Volume volume = null;
                    for (Volume awsVolume : lvmAwsVolumes) {
                        if (awsVolume.attachments().size() > 0 && awsVolume.attachments().get(0).device().equals(targetVolumeName)) {
                            volume = awsVolume;
                            break;
                        }
                    }
                    if (volume == null) {
                        throw new FeatureNotSupportedException("Volume is null");
                    }
                    final String driveName = shouldDetectNvmeDriveNames ? volumeIdNvmeDriveNameMap.get(volume.volumeId()) : volumeName;
                    // Each step runs only if the previous command succeeded: pvmove moves extents
                    // off, vgreduce drops the PV from the group, pvremove wipes its label, and
                    // then the EC2 volume is deleted. After any failure, every later step and
                    // volume is skipped, progress still bumps, and the final response carries that
                    // failure.
                    if (out.isSuccess()) {
                        Thread.sleep(SLEEP_BEFORE_PVMOVE);
                        final ExecuteRequest executeRequest = execReqBuilder.reset()
                                .setMaxExecTimeout(MAX_PVMOVE_TIMEOUT)
                                .setAdditionalSuccessExitCodes(CollectionUtils.set(5))
                                .build("pvmove -v -i 1 " + driveName);
                        out = cmdExec.execCmd(executeRequest);
                    }
                    if (out.isSuccess()) {
                        out = cmdExec.execCmd(execReqBuilder.reset().build("vgreduce -v repo " + driveName));
                    }
                    if (out.isSuccess()) {
                        out = cmdExec.execCmd(execReqBuilder.reset().build("pvremove -v -y -f " + driveName));
                    }
                    if (out.isSuccess()) {
                        cloud.removeVolume(volume.volumeId(), true);
                    }
                    progress.bump(incProgress);
                }

            }

            progress.report(100);
            // The final vgdisplay and the remount are unchecked. Success and reason come from out,
            // the last checked step that ran.
            cmdExec.execCmd(execReqBuilder.reset().build("vgdisplay -v repo"));
            if (!encrypted) {
                cmdExec.execCmd(execReqBuilder.reset().build("mount -v " + volName + " " + quoteArgument(mountPoint)));
            }
            return new ResizeRepositoryResponse().setReason(out.isSuccess() ? null : out.getResult()).setNewCapacity(newCapacity).setSuccess(out.isSuccess());
        } catch (Throwable t) {
            // Only volumes added by this call that were not already cleaned up or added to the VG
            // are deleted.
            if (createdVolumeIds.size() > 0) {
                try {
                    resizeRequest.getCloud().cleanupVolumes2(createdVolumeIds);
                } catch (Throwable t2) {
                    alerter.error(t2);
                }
            }
            // As on the other failure paths, an unmounted repo is mounted again; the result is
            // ignored.
            if (remountCommand != null) {
                try {
                    cmdExec.execCmd(execReqBuilder.reset().build(remountCommand));
                } catch (Throwable t2) {
                    alerter.error(t2);
                }
            }
            throw new VolumeManagerServiceException(t);
        } finally {
            releaseResources(execReqBuilder);
        }
    }

    /**
     * An encrypted repository returns false without connecting. Otherwise the LV is mounted at the
     * fixed path /repo, whatever the request's path, and the result is whether mount succeeded.
     */
    public boolean tryToMount(final MountRequest mountRequest) throws VolumeManagerServiceException {
        ExecuteRequest.Builder execReqBuilder = null;
        try {
            if (mountRequest.isEncrypted()) {
                return false;
            }
            final Pair<CommandExecutor, ExecuteRequest.Builder> pair = createCommandExecutorAndBuilder(mountRequest.getHost(), mountRequest.getKeyMaterial(), mountRequest.getUserName(), mountRequest.getSshPort());
            final CommandExecutor cmdExec = pair.getOne();
            execReqBuilder = pair.getTwo();

            final ExecuteResponse out = cmdExec.execCmd(execReqBuilder.reset().build("mount -v /dev/mapper/repo-repoVol /repo"));
            return out.isSuccess();
        } catch (Throwable t) {
            throw new VolumeManagerServiceException(t);
        } finally {
            releaseResources(execReqBuilder);
        }
    }

    /**
     * Requires the LV device to exist. For an unencrypted repository the device must also appear
     * in the mount table; an encrypted one is judged by the device alone.
     */
    public boolean isMounted(final IsMountedRequest mountRequest) throws VolumeManagerServiceException {
        ExecuteRequest.Builder execReqBuilder = null;
        try {
            final Pair<CommandExecutor, ExecuteRequest.Builder> pair = createCommandExecutorAndBuilder(mountRequest.getHost(), mountRequest.getKeyMaterial(), mountRequest.getUserName(), mountRequest.getSshPort());
            final CommandExecutor cmdExec = pair.getOne();
            execReqBuilder = pair.getTwo();
            ExecuteResponse out;
            out = cmdExec.execCmd(execReqBuilder.reset().build("test -e /dev/mapper/repo-repoVol"));
            if (!mountRequest.isEncrypted() && out.isSuccess()) {
                out = cmdExec.execCmd(execReqBuilder.reset().build("mount | grep /dev/mapper/repo-repoVol > /dev/null"));
            }
            return out.isSuccess();
        } catch (Throwable t) {
            throw new VolumeManagerServiceException(t);
        } finally {
            releaseResources(execReqBuilder);
        }
    }

    /**
     * If a mapping named cryptVol exists, /repo is unmounted and the mapping closed, both
     * unchecked; otherwise nothing is run.
     */
    public void fixOldRepository(final FixOldRepositoryRequest fixOldRequest) throws VolumeManagerServiceException {
        ExecuteRequest.Builder execReqBuilder = null;
        try {
            final Pair<CommandExecutor, ExecuteRequest.Builder> pair = createCommandExecutorAndBuilder(fixOldRequest.getHost(), fixOldRequest.getKeyMaterial(), fixOldRequest.getUserName(), fixOldRequest.getSshPort());
            final CommandExecutor cmdExec = pair.getOne();
            execReqBuilder = pair.getTwo();
            ExecuteResponse out;
            out = cmdExec.execCmd(execReqBuilder.reset().build("test -e /dev/mapper/cryptVol"));
            if (out.isSuccess()) {
                cmdExec.execCmd(execReqBuilder.reset().build("umount -v /repo"));
                cmdExec.execCmd(execReqBuilder.reset().build("cryptsetup -v luksClose cryptVol"));
            }
        } catch (Throwable t) {
            throw new VolumeManagerServiceException(t);
        } finally {
            releaseResources(execReqBuilder);
        }
    }

    /**
     * Sums the EC2-reported sizes of volumes attached under repository device names, counts them
     * and takes the volume type of the first one. Unattached volumes are skipped, and no
     * repository volumes gives 0, 0 and null.
     */
    public GetVolumeInfoResponse getVolumeInfo(final AwsEc2Cloud cloud, final String instanceId) throws VolumeManagerServiceException {
        try {
            final List<Volume> volumes = cloud.getAttachedVolumes(instanceId);
            long size = 0;
            int chunks = 0;
            String volumeType = null;
            for (Volume vol : volumes) {
                if (vol.attachments().size() > 0 && driveLetterService.isExternalDevice(vol.attachments().get(0).device())) {
                    size += vol.size();
                    chunks++;
                    if (volumeType == null) {
                        volumeType = vol.volumeTypeAsString();
                    }
                }
            }
            return new GetVolumeInfoResponse(size, chunks, volumeType);
        } catch (Throwable t) {
            throw new VolumeManagerServiceException(t);
        }
    }

    public GetVolumeInfoResponse getVolumeInfo(GetVolumeInfoRequest request) throws VolumeManagerServiceException {
        return getVolumeInfo(request.getCloud(), request.getInstanceId());
    }

    /**
     * Unmounts, removes the fstab entry, LV, VG and PV labels, and then deletes the repository's
     * EC2 volumes. Failures are reported as an alarm event and a false result instead of an
     * exception.
     */
    public boolean deleteRepositoryVolumes(final DeleteRepositoryVolumesRequest vmReq) {
        ExecuteRequest.Builder execReqBuilder = null;
        try {
            // Up to 3 attempts, 60 seconds apart. Each attempt reconnects and repeats the whole
            // sequence; command results are ignored, and only exceptions lead to a retry.
            final int maxAttempts = 3;
            final long sleepBetweenAttempts = 60 * 1000;
            int attempts = 0;
            while (attempts < maxAttempts) {
                try {
                    final Pair<CommandExecutor, ExecuteRequest.Builder> pair = createCommandExecutorAndBuilder(vmReq.getHost(), vmReq.getKeyMaterial(), vmReq.getUserName(), vmReq.getSshPort());
                    final CommandExecutor cmdExec = pair.getOne();
                    execReqBuilder = pair.getTwo();

                    if (!vmReq.isEncrypted()) {
                        String mountPoint = vmReq.getOsPath();
                        cmdExec.execCmd(execReqBuilder.reset().build("fuser -km " + quoteArgument(mountPoint)));
                        cmdExec.execCmd(execReqBuilder.reset().build("umount -v " + quoteArgument(mountPoint)));
                        // Slashes in the LV path are escaped as \/ so the path can sit inside the
                        // /.../d address, which deletes every fstab line starting with that path.
                        cmdExec.execCmd(execReqBuilder.reset().build(" sed -i '/^" + StringUtils.replace("/dev/mapper/repo-repoVol", "/", "\\/") + "/d' /etc/fstab"));
                    }
                    cmdExec.execCmd(execReqBuilder.reset().build("lvremove -f /dev/mapper/repo-repoVol"));
                    cmdExec.execCmd(execReqBuilder.reset().build("vgremove repo"));

                    final Ec2Instance ec2Instance = vmReq.getInstance();
                    final AwsEc2Cloud cloud = vmReq.getCloud();

                    final List<Volume> volumes = new ArrayList<>(cloud.getAttachedVolumes(ec2Instance.getInstanceId()));
                    // Keeps only volumes attached under repository device names.
                    volumes.removeIf(volume -> !driveLetterService.isExternalDevice(volume.attachments().get(0).device()));

                    final boolean shouldDetectNvmeDriveNames = AwsUtils.shouldUseNvmeDriveNames(ec2Instance.getInstanceType());
                    final String deviceList;
                    if (shouldDetectNvmeDriveNames) {
                        deviceList = createDeviceList(cmdExec, execReqBuilder, volumes.stream().map(Volume::volumeId).collect(Collectors.toList()));
                    } else {
                        // Takes the internal names for indexes 0 to count - 1, so the repository
                        // chunks are expected to occupy consecutive indexes from 0.
                        deviceList = driveLetterService.generateInternalNames(0, volumes.size(), ec2Instance.getVirtualizationType());
                    }

                    cmdExec.execCmd(execReqBuilder.reset().build("pvremove " + deviceList));
                    cloud.cleanupVolumes(volumes);
                    return true;
                } catch (Throwable t) {
                    // After the third failure the error is rethrown to the outer catch, which logs
                    // it, raises an alarm naming the repository and returns false. An interrupted
                    // sleep ends there too.
                    if (++attempts >= maxAttempts) {
                        throw t;
                    } else {
                        Thread.sleep(sleepBetweenAttempts);
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            alerter.l7info("services.backup.repo.remove.ec2ebs.failed", Utils.getDescription(t));
            alerter.error(t);
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EC2RepositoryVolumeRemoveFailedEvent(vmReq.getRepositoryName(), Utils.getMessage(t)));
            return false;
        } finally {
            releaseResources(execReqBuilder);
        }
    }

    /**
     * Closes the SSH connection held by the builder, if any. A null builder or a local builder
     * without a connection does nothing, and close errors are only logged.
     */
    private void releaseResources(@N final ExecuteRequest.Builder execReqBuilder) {
        if (execReqBuilder != null && execReqBuilder.getConnection() != null) {
            try {
                execReqBuilder.getConnection().close();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * An existing path only logs a warning and keeps its permissions. Otherwise the directory is
     * created with mkdir, without -p, so its parent must already exist, and then set to 777;
     * either failure throws with the exit code.
     */
    private void createMountPointDir(final CommandExecutor cmdExec, final ExecuteRequest.Builder execReqBuilder, final String mountPoint, final String hostname) throws IOException, InterruptedException, VolumeManagerServiceException {
        ExecuteResponse out;
        out = cmdExec.execCmd(execReqBuilder.reset().build("test -e " + quoteArgument(mountPoint)));
        if (out.isSuccess()) {
            alerter.l7warn("service.amazon.volume.manager.mount.point.dir.exists", mountPoint, hostname);
        } else {
            out = cmdExec.execCmd(execReqBuilder.reset().build("mkdir " + quoteArgument(mountPoint)));
            if (out.isFailure()) {
                throw new VolumeManagerServiceException(Lang.get("service.amazon.volume.manager.cannot.create.dir", mountPoint, hostname, out.getExitCode()));
            }

            out = cmdExec.execCmd(execReqBuilder.reset().build("chmod 777 " + quoteArgument(mountPoint)));
            if (out.isFailure()) {
                throw new VolumeManagerServiceException(Lang.get("service.amazon.volume.manager.cannot.chmod.dir", mountPoint, hostname, out.getExitCode()));
            }
        }
    }

    /**
     * Throws with the localized message for the key, formatted with the command's exit code, when
     * the command failed.
     */
    private void assertSuccess(final ExecuteResponse response, final String key) throws VolumeManagerServiceException {
        if (response.isFailure()) {
            throw new VolumeManagerServiceException(Lang.get(key, response.getExitCode()));
        }
    }

    private SshConnectionInfo getSshConnectionInfo(final String host, final String keyMaterial, final String userName, final int sshPort) {
        // Key-based SSH to an Ubuntu target, with the 48-hour read timeout.
        return new SshConnectionInfo(host, sshPort, SshConnectionInfo.TARGET_OS.UBUNTU, new LinuxPkiCredentials(keyMaterial, userName)).setReadTimeout(MAX_RESIZE_DOWN_TIMEOUT);
    }

    private SshCommunicationServiceImpl getSshCommunicationService() {
        // A new SSH service is built on each call, sharing only the two loggers.
        return new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
    }

    private static String escapeSingleQuote(final String input) {
        // Each ' becomes '\'' (close the quote, an escaped quote, reopen), so the text can sit
        // inside a single-quoted shell string.
        return input.replaceAll("'", "'\\\\''");
    }

    private static String quoteArgument(final String input) {
        // Examples: /my repo becomes '/my repo', and a'b becomes 'a'\''b'.
        return "'" + escapeSingleQuote(input) + "'";
    }

    private static String getCryptSetupCommandWithPassword(final String command, final String encryptionPassword) {
        // echo -n sends the password with no trailing newline, so no newline becomes part of the
        // key read from stdin.
        return "echo -n '" + escapeSingleQuote(encryptionPassword) + "' | " + command;
    }
}
