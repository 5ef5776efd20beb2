/*
 * Translates virtual restore paths of the form "/disk/partition/rest" between resolver names and
 * identifiers, and then to mount locations on the target host. It also reads mount data from the
 * session's successful open operation, and stages, runs, reads back and removes recovery scripts
 * on Windows hosts, either over SMB or through a transporter. A path goes through convertPath with
 * a resolver, then through convertPath with a session context, which finds the partition's mount
 * path and prefixes an agent or transporter folder on non-Windows hosts. Script runs are guarded
 * by the context's running-script flag: checkRunningScript or tryClaimScript sets it, and both
 * remove methods clear it. Every SMB transfer goes through one static deployment service.
 */
package com.company.product.services.rts.util;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.HashedMap;

/**
 * Utils for RTS only
 */
public final class RtsUtils {
    /**
     * Unicode byte order mark (U+FEFF), public so code outside this class can use it.
     */
    public static final String BOM = "\uFEFF"; //no_translate
    /**
     * File name that createStopFile uses by default when it writes an empty stop file into the SMB
     * script folder.
     */
    public static final String STOP_SIGNAL = "stop.signal"; //no_translate
    private static final String SLASH_SEPARATOR = "/"; //no_translate
    private static final String BACKSLASH_SEPARATOR = "\\"; //no_translate
    /**
     * "This directory" fragments; the clear methods remove them but keep one trailing separator,
     * so "a/./b" becomes "a/b".
     */
    private static final String THIS_DIRECTORY_SLASH_PATH = "/./"; //no_translate
    private static final String THIS_DIRECTORY_BACKSLASH_PATH = "\\.\\"; //no_translate
    private static final String MSG_UNKNOWN_NAME_OF_DOWNLOADING_FILE = "Unknown name of downloading file!"; //no_translate
    private static final String AGENT_FOLDER = "/opt/examplevendor/agent"; //no_translate
    private static final String TRANSPORTER_FOLDER = "/opt/examplevendor/transporter"; //no_translate
    /**
     * When a script with this name (compared ignoring case) is in the uploaded list,
     * uploadScriptsWindowsViaTransporter runs it on the host right after the upload.
     */
    public static final String MOVE_UOR_SCRIPTING_FILES_BAT = "moveuorscriptingfiles.bat"; //no_translate
    private static final String CMD_EXE = "cmd.exe";  //no_translate
    /**
     * removeScriptsWindowsViaTransporter runs this command through cmd.exe /C, first of the two
     * commands.
     */
    private static final String REMOVE_RTS_FOLDER_CMD = "rmdir /s /q C:\\examplevendor_uor"; //no_translate
    /**
     * Runs second, after the folder removal, through the same cmd.exe /C call.
     */
    private static final String DELETE_RTS_FILES_CMD = "del moveuorscriptingfiles.bat sendstopsignal.bat"; //no_translate
    /**
     * One shared instance serves every SMB folder, upload, download, delete and stop-file call in
     * this class.
     */
    private static final SmbDeploymentService DEPLOYMENT_SERVICE = new SmbDeploymentServiceImpl();

    private RtsUtils() {
    }

    /**
     * Returns null when the recovery service knows no status for the operation. Otherwise it
     * copies the id, reason, progress and found count, and converts the internal state to the API
     * enum through DtoHelperService.
     */
    public static OperationStatusDto getOperationState(RtsItemRecoveryService recoveryService, String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        OperationStatus status = recoveryService.getOperationState(sessionUuid, operationId);
        if (Objects.isNull(status)) {
            return null;
        }
        return new OperationStatusDto()
            .setId(status.getOperationId())
            .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
            .setReason(status.getReason())
            .setProgress(status.getProgress())
            .setFound(status.getFound());
    }

    /**
     * With uuidToName set, maps the disk and partition segments of an absolute path through the
     * resolver's to-name lookups, otherwise through its from-name lookups. Everything after the
     * third slash is copied unchanged. Returns the input as is when it is null, empty or "/", does
     * not start with a slash, or the disk cannot be resolved.
     */
    public static String convertPath(String path, FilesystemObjectNameResolver resolver, boolean uuidToName) {
        if (path == null || path.isEmpty() || path.equals(SLASH_SEPARATOR)) {
            return path;
        }

        int lastIndex = path.length() - 1;
        int firstSlash = path.indexOf(SLASH_SEPARATOR);
        // Each later slash is searched only if some character follows the previous one; otherwise
        // it is -1. For "/d1/p1/a/b" this gives firstSlash 0, secondSlash 3 and thirdSlash 6.
        int secondSlash = firstSlash >= 0 && firstSlash + 1 <= lastIndex ? path.indexOf(SLASH_SEPARATOR, firstSlash + 1) : -1;
        int thirdSlash = secondSlash >= 0 && secondSlash + 1 <= lastIndex ? path.indexOf(SLASH_SEPARATOR, secondSlash + 1) : -1;
        if (firstSlash != 0) {
            return path;
        }
        String partitionUuid = null;
        String leftOver = "";
        // The disk segment runs to the second slash, or to the end when there is none, so "/d1"
        // and "/d1/x" both give "d1".
        String diskName = path.substring(firstSlash + 1, secondSlash > 0 ? secondSlash : lastIndex + 1);
        String diskUuid = uuidToName ? resolver.diskToName(diskName) : resolver.diskFromName(diskName);
        if (diskUuid == null) {
            return path;
        }

        if (secondSlash > 0) {
            String partitionName = path.substring(secondSlash + 1, thirdSlash > 0 ? thirdSlash : lastIndex + 1);
            // A disk whose name or resolved value equals the localized LVM text first gets the LVM
            // partition lookup, which needs the concrete resolver class. When that returns null,
            // the code falls back to the plain partition lookup below.
            if ((Lang.get("services.rts.lvm").equals(diskName) || Lang.get("services.rts.lvm").equals(diskUuid))
                    && resolver instanceof FilesystemObjectNameResolverImpl) {
                partitionUuid = uuidToName ? ((FilesystemObjectNameResolverImpl) resolver).lvmPartitionToName(partitionName)
                        : ((FilesystemObjectNameResolverImpl) resolver).lvmPartitionFromName(diskName, partitionName);
            }
            if (partitionUuid == null) {
                partitionUuid = uuidToName ? resolver.partitionToName(partitionName)
                        : resolver.partitionFromName(diskName, partitionName);
            }
        }

        // The leftover is taken only when the third slash is not the last character. For "/d/p/"
        // the third slash is at index 4, which equals lastIndex, so the trailing slash is dropped
        // and the result is "/D/P".
        if (thirdSlash > 0 && thirdSlash < lastIndex) {
            leftOver = path.substring(thirdSlash + 1);
        }

        // When the partition is missing or unresolved, only "/disk" is returned and the rest of
        // the path is lost. Example: "/d1/p1/a/b" with d1→D and p1→P gives "/D/P/a/b".
        return partitionUuid == null ? SLASH_SEPARATOR + diskUuid
                : SLASH_SEPARATOR + diskUuid + SLASH_SEPARATOR + partitionUuid +
                (leftOver.isEmpty() ? "" : SLASH_SEPARATOR + leftOver); //no_translate
    }

    /**
     * Classifies a path by its number of "/" segments. String.split drops trailing empty strings,
     * so "/d" and "/d/" are both DISK, "/d/p" is PARTITION and "/d/p/f" is FILE, while "/" splits
     * to an empty array and gives null.
     */
    public static ITEM_TYPE getItemType(String path) {
        return getItemType(path.split(SLASH_SEPARATOR));
    }

    /**
     * The first element is the empty string before the leading slash, so two elements mean one
     * real segment. Zero or one element means no disk segment, and the method returns null.
     */
    private static ITEM_TYPE getItemType(String[] pathParts) {
        switch (pathParts.length) {
            case 0:
            case 1:
                return null;
            case 2:
                return ITEM_TYPE.DISK;
            case 3:
                return ITEM_TYPE.PARTITION;
            default:
                return ITEM_TYPE.FILE;
        }
    }

    /**
     * Lists the mount paths of all partitions of the disk named in a disk-level path, each ending
     * in "/". Non-Windows paths are placed under the same folder as in the partition and file
     * conversions.
     * Returns an empty list when the path is not disk-level, no open has succeeded or the disk is
     * unknown.
     */
    public static List<String> convertDisk(AgentSessionContext context, String path) {
        // The open result is read before the type check; without a successful open, the loop below
        // is skipped and the list stays empty.
        VirtualMountOpenResult openResult = findOpenOperationResult(context.getVirtualMountSessionContext());
        String[] paths = path.split(SLASH_SEPARATOR);
        if (getItemType(paths) != ITEM_TYPE.DISK) {
            return Collections.emptyList();
        }
        // Index 1 holds the disk identifier because index 0 is the empty string before the leading
        // slash.
        String diskGuid = paths[1];

        List<String> partitions = new ArrayList<>();
        // When mounting to a proxy transporter, the proxy's operating system decides the path
        // style; otherwise the host's does.
        boolean isWindows = context.isMountToProxyTransporter() ? context.isProxyTransporterWindows() : context.isWindows();
        if (Objects.nonNull(openResult)) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                if (disk.getUuid().equals(diskGuid)) {
                    for (VirtualMountPartition partition : disk.getPartitions()) {
                        String mountPath = partition.getMountPath();
                        // Partitions with an empty mount path are not mounted and are skipped.
                        if (!"".equals(mountPath)) {
                            // Each entry ends in "/". A Windows mount path "E:" gives "E:/", while
                            // on other systems "sdb1" gives the agent or transporter folder, then
                            // "/sdb1/".
                            partitions.add((isWindows ? mountPath : getAgentFolderPath(context) + '/' + mountPath) + '/'); //no_translate
                        }
                    }
                    // Only the first disk with a matching identifier is used; later disks are not
                    // examined.
                    return partitions;
                }
            }
            return partitions;
        }
        return partitions;
    }

    /**
     * Maps "/disk/partition" to that partition's mount location plus a trailing "/". Returns null
     * for any path that is not exactly partition-level.
     */
    public static String convertPartition(AgentSessionContext context, String path) {
        String[] paths = path.split(SLASH_SEPARATOR);
        if (getItemType(paths) != ITEM_TYPE.PARTITION) {
            return null;
        }
        String diskGuid = paths[1];
        String partitionGuid = paths[2];

        // getMountPath returns "" when nothing matches, and the result is still built, giving just
        // "/" on Windows.
        String mountPath = getMountPath(context, diskGuid, partitionGuid);

        boolean isWindows = context.isMountToProxyTransporter() ? context.isProxyTransporterWindows() : context.isWindows();
        return (isWindows ? mountPath : getAgentFolderPath(context) + '/' + mountPath) + '/'; //no_translate
    }

    /**
     * Collapses every "/./" into "/", so "a/././b" becomes "a/b" and a leading "/./x" becomes
     * "/x".
     */
    public static String clearThisDirectorySlashPath(String path) {
        return clearDirectoryFragments(path, THIS_DIRECTORY_SLASH_PATH);
    }

    /**
     * A kept tail length of 1 leaves the fragment's final separator, so each fragment shrinks to
     * one separator rather than vanishing.
     */
    private static String clearDirectoryFragments(String path, String thisDirectorySlashPath) {
        return clearFragments(path, thisDirectorySlashPath, 1);
    }

    /**
     * Repeatedly strips {@code startFragment} from the beginning of the path.
     * If {@code remainingTailLength} is shorter than the fragment, that many trailing
     * characters of each stripped fragment are kept.
     */
    public static String clearStartFragments(String path, String startFragment, int remainingTailLength) {
        String clarifiedPath = path;
        if (Objects.nonNull(clarifiedPath)) {
            int pathFragmentLength = startFragment.length();
            // The number of characters cut per pass is the fragment length minus the kept tail.
            // For "/./" with tail 1 that is 2, so "/./" becomes "/". A tail of 0, or one not
            // shorter than the fragment, cuts the whole fragment.
            if (remainingTailLength < pathFragmentLength) {
                pathFragmentLength -= remainingTailLength;
            }
            // The loop stops once the remaining prefix no longer matches. With a kept tail, "/./"
            // is reduced to "/", which does not start with "/./", so the loop ends.
            while (clarifiedPath.startsWith(startFragment)) {
                clarifiedPath = clarifiedPath.substring(pathFragmentLength);
            }
        }
        return clarifiedPath;
    }

    /**
     * Repeatedly removes every occurrence of {@code fragment} from the path.
     * If {@code remainingTailLength} is shorter than the fragment, that many trailing
     * characters of each removed fragment are kept.
     */
    public static String clearFragments(String path, String fragment, int remainingTailLength) {
        String clarifiedPath = path;
        if (Objects.nonNull(clarifiedPath)) {
            int pathFragmentLength = fragment.length();
            if (remainingTailLength < pathFragmentLength) {
                pathFragmentLength -= remainingTailLength;
            }
            int indexOf = -1;
            // The search restarts from the beginning after each removal, so fragments formed by a
            // removal are also caught. Example with "/./" and tail 1: "a/././b" becomes "a/./b"
            // and then "a/b".
            while ((indexOf = clarifiedPath.indexOf(fragment)) >= 0) {
                // At index 0 there is no prefix, so only the leading cut is taken.
                if (indexOf == 0) {
                    clarifiedPath = clarifiedPath.substring(pathFragmentLength);
                } else {
                    clarifiedPath = clarifiedPath.substring(0, indexOf) + clarifiedPath.substring(indexOf + pathFragmentLength);
                }
            }
        }
        return clarifiedPath;
    }

    /**
     * Repeatedly strips the whole {@code startPathFragment} from the beginning of the path.
     */
    public static String clearStartFragments(String path, String startPathFragment) {
        // A tail of 0 cuts the whole fragment each time, so "///a" with "/" becomes "a".
        return clearStartFragments(path, startPathFragment, 0);
    }

    /**
     * Removes the slash form first, then the backslash form "\.\", from the result.
     */
    public static String clearAllThisDirectorySlashPath(String path) {
        return clearThisDirectoryBackslashPath(clearThisDirectorySlashPath(path));
    }

    /**
     * After the "this directory" fragments are removed, all leading "/" and then all leading "\"
     * are stripped. Example: "/./{abc}" becomes "/{abc}" and then "{abc}". Because of this order,
     * "\/x" keeps its "/".
     */
    public static String clearDirectoryServiceSymbols(String path) {
        return clearStartFragments(clearStartFragments(clearAllThisDirectorySlashPath(path), SLASH_SEPARATOR), BACKSLASH_SEPARATOR);
    }

    /**
     * Collapses every "\.\" into "\".
     */
    public static String clearThisDirectoryBackslashPath(String path) {
        return clearDirectoryFragments(path, THIS_DIRECTORY_BACKSLASH_PATH);
    }

    /**
     * Replaces the disk and partition segments of a file-level path with that partition's mount
     * location and keeps the rest. Returns null unless the normalized path has at least three
     * segments.
     */
    public static String convertPath(AgentSessionContext context, String path) {
        path = clearThisDirectorySlashPath(path);
        // Normalizes to exactly one leading slash, so "//d/p/f" and "d/p/f" both become "/d/p/f"
        // before splitting.
        path = SLASH_SEPARATOR + clearStartFragments(path, SLASH_SEPARATOR);
        String[] paths = path.split(SLASH_SEPARATOR); //no_translate
        if (getItemType(paths) != ITEM_TYPE.FILE) {
            return null;
        }
        String diskGuid = paths[1];
        String partitionGuid = paths[2];

        String mountPath = getMountPath(context, diskGuid, partitionGuid);
        // Cuts "/disk/partition" (both identifiers plus two slashes) and keeps the remainder with
        // its leading slash. Example: "/d1/p1/a/b" leaves "/a/b", and a Windows mount path "E:"
        // gives "E:/a/b".
        path = path.substring(diskGuid.length() + partitionGuid.length() + 2);

        boolean isWindows = context.isMountToProxyTransporter() ? context.isProxyTransporterWindows() : context.isWindows();
        return isWindows ? mountPath + path : getAgentFolderPath(context) + '/' + mountPath + path; //no_translate
    }

    /**
     * Drops the leading slash, turns slashes into backslashes and collapses each doubled backslash
     * once. Example: "/C:/dir/f" becomes "C:\dir\f". Paths without a leading slash, and "/" alone,
     * are returned unchanged.
     */
    public static String convertFileSystemPath(String path) {
        if (path.startsWith(SLASH_SEPARATOR) && path.length() > 1) {
            path = path.substring(1).replace(SLASH_SEPARATOR, BACKSLASH_SEPARATOR).replace("\\\\", BACKSLASH_SEPARATOR);
        }
        return path;
    }

    /**
     * Null becomes ""; backslashes become "/" so the file path can be used as a resource name.
     */
    private static String convert2URIPath(String folderPath) {
        return folderPath == null ? "" : folderPath.replace(BACKSLASH_SEPARATOR, SLASH_SEPARATOR);
    }

    /**
     * Scans the session's operations while holding the session lock and returns the result of the
     * first successful open operation in the map's iteration order. Returns null when none has
     * succeeded, which the callers treat as nothing being mounted.
     */
    public static VirtualMountOpenResult findOpenOperationResult(VirtualMountSessionContext context) {
        synchronized (context.getLOCK()) {
            for (ItemRecoveryOperation operation : context.getOperations().values()) {
                if (operation.getRequest() instanceof VirtualMountOpenRequest && operation.isSucceeded()) {
                    return (VirtualMountOpenResult) operation.getResult();
                }
            }
        }
        return null;
    }

    /**
     * Maps each disk id to its mounted disk id. Only pairs where both are non-null and differ
     * ignoring case are added; the map is empty when no open result exists.
     */
    public static Map<String, String> getDiskMapping(VirtualMountSessionContext context) {
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        // Initial capacity 1; the commons-collections map grows as entries are added.
        Map<String, String> map = new HashedMap<>(1);
        if (Objects.nonNull(openResult)) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                String diskId = disk.getDiskId();
                String mountedDiskId = disk.getMountedDiskId();
                if (diskId != null && mountedDiskId != null && !diskId.equalsIgnoreCase(mountedDiskId)) {
                    map.put(diskId, mountedDiskId);
                }
            }
        }
        return map;
    }

    /**
     * Maps each partition's mount path to its volume path, only when both are non-null and differ
     * ignoring case.
     */
    public static Map<String, String> getVolumeMapping(VirtualMountSessionContext context) {
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        Map<String, String> map = new HashedMap<>(1);
        if (Objects.nonNull(openResult)) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    String mountPath = partition.getMountPath();
                    String volumePath = partition.getVolumePath();
                    if (mountPath != null && volumePath != null && !mountPath.equalsIgnoreCase(volumePath)) {
                        map.put(mountPath, volumePath);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Maps mount path to device for every partition that has both. A mount path seen again
     * overwrites the earlier device.
     */
    public static Map<String, String> getMountedPartitionsMapping(VirtualMountSessionContext context) {
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        Map<String, String> map = new HashedMap<>(1);
        if (Objects.nonNull(openResult)) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    String mountPath = partition.getMountPath();
                    String device = partition.getDevice();
                    if (mountPath != null && device != null) {
                        map.put(mountPath, device);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Builds transporter connection data from the host: a fixed placeholder name, the host's port
     * or the default agent port when it is null, the default transporter port range, automatic
     * logging, and the host's key and fingerprint. The other arguments are left null, false or 0.
     */
    public static TransporterHostInfo createTransporterHostInfo(HostInfo hostInfo) {
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo("name", //no_translate
                hostInfo.getHost(),
                hostInfo.getPort() != null ? hostInfo.getPort() : CommonConstants.DEFAULT_AGENT_PORT,
                CommonConstants.DEFAULT_TRANSPORTER_RANGE_START,
                CommonConstants.DEFAULT_TRANSPORTER_RANGE_END, 0, null, null, TransporterConstants.LOGGING_LEVEL.AUTO, hostInfo.getKey(), hostInfo.getFingerprint(), null, false, null, null, null, false, null);
        // Proxy details are copied field by field only when the host carries a proxy transporter.
        if (hostInfo.getTransporterHostProxyInfoDto() != null) {
            TransporterHostProxyInfoDto proxyTransporter = hostInfo.getTransporterHostProxyInfoDto();
            transporterHostInfo.setTransporterHostProxyInfo(new TransporterHostProxyInfo(proxyTransporter.getProxyHost(),
                    proxyTransporter.getProxyPort(),
                    proxyTransporter.getKey(),
                    proxyTransporter.getFingerprint(),
                    proxyTransporter.getUuid(),
                    proxyTransporter.isActiveDirectConnect(),
                    proxyTransporter.getInternalPort()));
        }

        return transporterHostInfo;
    }

    public static String convertUsername(String username) {
        if (username != null && username.contains(BACKSLASH_SEPARATOR)) {
            String domain = username.substring(0, username.indexOf(BACKSLASH_SEPARATOR));
            String name = username.substring(username.indexOf(BACKSLASH_SEPARATOR) + 1);
            return name + "@" + domain;
        }

        return username;
    }

    /**
     * Unlike getMountPaths, this keeps empty mount paths and skips only null ones.
     */
    public static List<String> getMountedPartitions(AgentSessionContext context) {
        List<String> result = new ArrayList<>(1);
        VirtualMountOpenResult openResult = findOpenOperationResult(context.getVirtualMountSessionContext());
        if (Objects.nonNull(openResult)) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    if (partition.getMountPath() != null) {
                        result.add(partition.getMountPath());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reverses the order of two-character groups while keeping the characters of each group in
     * order. Example: "0A1B2C" becomes "A0B1C2" after the per-pair reverse, then "2C1B0A" after
     * the final reverse. With an odd length the last character is never read.
     */
    public static String reverseDiskId(String diskId) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i <= diskId.length() - 2; i += 2) {
            result.append(new StringBuilder(diskId.substring(i, i + 2)).reverse());
        }
        return result.reverse().toString();
    }

    /**
     * Returns at once if this caller claims the running-script flag. Otherwise it logs a wait
     * start, rechecks every 15 seconds until a claim succeeds or the flag is seen clear, and then
     * logs the wait finish. Hosts are named by host info when present, else by IP address.
     */
    public static void checkRunningScript(AgentSessionContext context, Alerter<?> alerter) {
        if (!tryClaimScript(context)) {
            alerter.l7info("services.rts.script.waiting.start", context.getHostInfo() == null ? context.getIpAddress() : context.getHostInfo().getHost());
            while (context.isRunningScript()) {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    // Restores the interrupt status rather than dropping it.
                    Thread.currentThread().interrupt();
                }
                if (tryClaimScript(context)) {
                    break;
                }
            }

            alerter.l7info("services.rts.script.waiting.finish", context.getHostInfo() == null ? context.getIpAddress() : context.getHostInfo().getHost());
        }
    }

    /**
     * Sets the running-script flag under the context lock if no script holds it, and tells whether
     * it did.
     */
    public static boolean tryClaimScript(AgentSessionContext context) {
        // Holding the context lock makes the check and the set one step, so two callers cannot
        // both see the flag clear and both claim it.
        synchronized (context.getLOCK()) {
            if (context.isRunningScript()) {
                return false;
            }
            context.setRunningScript(true);
            return true;
        }
    }

    /**
     * Tries an exact identifier match first. When that yields null or "", it retries with leading
     * separators and "this directory" fragments stripped from both sides. Example: a requested
     * "/{abc}" matches a disk listed as "{abc}" only on the second pass.
     */
    private static String getMountPath(AgentSessionContext context, String diskGuid, String partitionGuid) {
        String mountPath = getMountPath(context, diskGuid, false, partitionGuid);
        if (Objects.isNull(mountPath) || mountPath.isEmpty()) {
            mountPath = getMountPath(context, diskGuid, true, partitionGuid);
        }
        return mountPath;
    }

    /**
     * When {@code withoutServiceSymbolsDiskGuidComparison} is set, disk GUIDs are compared
     * after stripping leading separators and "this directory" fragments.
     */
    private static String getMountPath(AgentSessionContext context, String diskGuid, boolean withoutServiceSymbolsDiskGuidComparison, String partitionGuid) {
        if (withoutServiceSymbolsDiskGuidComparison) {
            diskGuid = RtsUtils.clearDirectoryServiceSymbols(diskGuid);
        }
        VirtualMountOpenResult openResult = RtsUtils.findOpenOperationResult(context.getVirtualMountSessionContext());
        // Stays "" when there is no open result or no matching disk or partition. A matched
        // partition's own mount path is returned as is, even if null.
        String mountPath = ""; //no_translate
        if (Objects.nonNull(openResult)) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                String thisDiskUuid = disk.getUuid();
                if (withoutServiceSymbolsDiskGuidComparison) {
                    thisDiskUuid = clearDirectoryServiceSymbols(thisDiskUuid);
                }
                // Only the first disk whose identifier matches is searched for the partition.
                if (thisDiskUuid.equals(diskGuid)) {
                    for (VirtualMountPartition partition : disk.getPartitions()) {
                        if (partition.getUuid().equals(partitionGuid)) {
                            mountPath = partition.getMountPath();
                            return mountPath;
                        }
                    }
                    return mountPath;
                }
            }
            return mountPath;
        }
        return mountPath;
    }

    /**
     * Uses the transporter folder when a transporter is set, the credential has a username and the
     * transporter is not a VMAGENT type. Otherwise the transporter folder is used only when
     * mounting to a proxy transporter, and the agent folder in all other cases.
     */
    private static String getAgentFolderPath(com.company.product.services.rts.rts.core.model.AgentSessionContext context) {
        if (context.getTransporterVid() != null && context.getCredential().getUsername() != null
                && !context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT)) {
            return TRANSPORTER_FOLDER;
        }
        return context.isMountToProxyTransporter() ? TRANSPORTER_FOLDER : AGENT_FOLDER;
    }

    /**
     * With no successful open, an empty disk array is used, so the result is an empty list.
     */
    public static List<String> getMountPaths(VirtualMountSessionContext context) {
        VirtualMountOpenResult openResult = RtsUtils.findOpenOperationResult(context);
        VirtualMountDisk[] disks = new VirtualMountDisk[0];
        if (Objects.nonNull(openResult)) {
            disks = openResult.getDisks();
        }
        return getMountPaths(disks);
    }

    /**
     * Collects mount paths across all disks in order, skipping those StringUtils.isEmpty reports
     * as empty.
     */
    public static List<String> getMountPaths(VirtualMountDisk[] disks) {
        List<String> volumes = new ArrayList<>();
        for (VirtualMountDisk disk : disks) {
            for (VirtualMountPartition partition : disk.getPartitions()) {
                String path = partition.getMountPath();
                if (!StringUtils.isEmpty(path)) {
                    volumes.add(path);
                }
            }
        }
        return volumes;
    }

    /**
     * Resolves names to identifiers (uuidToName false), the form the context-based convertPath
     * expects.
     */
    private static String getVirtualFilePath(String relativeFilePath, VirtualMountSessionContext virtualMountSessionContext) {
        return RtsUtils.convertPath(relativeFilePath, virtualMountSessionContext.getResolver(), false);
    }

    /**
     * Two steps: resolver names become identifiers, then identifiers become the mount location on
     * the host. The result is null for paths that are not file-level.
     */
    public static String getAbsoluteFilePath(String relativeFilePath, AgentSessionContext agentSessionContext) {
        return RtsUtils.convertPath(agentSessionContext, getVirtualFilePath(relativeFilePath, agentSessionContext.getVirtualMountSessionContext()));
    }

    /**
     * Keeps the input order one to one; non-file paths map to null entries.
     */
    public static List<String> getAbsoluteFilePaths(List<String> virtualFilePaths, AgentSessionContext agentSessionContext) {
        return virtualFilePaths.stream()
                .map((p) -> getAbsoluteFilePath(p, agentSessionContext))
                .collect(Collectors.toList());
    }

    /**
     * Only PASSWORD credentials are supported; any other type throws FeatureNotSupportedException.
     * The first constructor argument is always null here.
     */
    public static Credential getCredential(GenericResolver gr, CredentialDto credentialDto) throws FeatureNotSupportedException {
        switch (credentialDto.getType()) {
            case PASSWORD: {
                // A DTO that carries this placeholder password has its real username and password
                // loaded from the stored credential by the DTO id.
                if ("$FAKE_PASSWORD$".equals(credentialDto.getPassword())) {
                    var dbCredential = gr.get(com.company.product.services.credential.core.model.Credential.class, credentialDto.getId());
                    return new Credential(null, dbCredential.getUsername(), dbCredential.getPassword());
                }
                return new Credential(null, credentialDto.getUsername(), credentialDto.getPassword());
            }
            default:
                throw new FeatureNotSupportedException("not supported credentials type " + credentialDto.getType());
        }
    }

    /**
     * Adds two script parameters in this order: the username, then the password encoded as Base64.
     */
    public static void addCredentials(GenericResolver gr, RecoveryScript recoveryScript, CredentialDto credentialDto) throws FeatureNotSupportedException {
        Credential credential = getCredential(gr, credentialDto);
        recoveryScript.addParameter(credential.getUsername());

        String password = credential.getPassword();
        // The bytes come from the platform default charset and are encoded in one unchunked Base64
        // line.
        byte[] bytesEncoded = org.apache.commons.codec.binary.Base64.encodeBase64(password.getBytes());
        recoveryScript.addParameter(new String(bytesEncoded));
    }

    /**
     * Takes the first database listed in the open result, joins its path and name with "/", and
     * converts the result to resolver-name form. Throws through getDatabases when no database is
     * known.
     */
    public static String getRelativeDatabasePath(VirtualMountSessionContext virtualMountSessionContext) throws RtsItemRecoveryServiceException {
        VirtualMountFile[] databases = getDatabases(virtualMountSessionContext);
        VirtualMountFile virtualMountFile = databases[0];
        return getRelativeFilePath(virtualMountFile.getPath() + "/" + virtualMountFile.getName(), virtualMountSessionContext);
    }

    /**
     * Converts identifiers to names (uuidToName true), the reverse of getVirtualFilePath.
     */
    private static String getRelativeFilePath(String virtualFilePath, VirtualMountSessionContext virtualMountSessionContext) {
        return convertPath(virtualFilePath, virtualMountSessionContext.getResolver(), true);
    }

    /**
     * A missing open result, a null array and an empty array all end in the same exception, so
     * callers can index element 0.
     */
    private static VirtualMountFile[] getDatabases(VirtualMountSessionContext virtualMountSessionContext) throws RtsItemRecoveryServiceException {
        VirtualMountFile[] databases = null;
        VirtualMountOpenResult virtualMountOpenResult = findOpenOperationResult(virtualMountSessionContext);
        if (virtualMountOpenResult != null) {
            databases = virtualMountOpenResult.getDatabases();
            if (databases != null && databases.length == 0) {
                databases = null;
            }
        }
        if (databases == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.msad.unknown.relative.database.path"));
        }
        return databases;
    }

    /**
     * Runs the script's command line with its parameters through the agent, then downloads the
     * protocol and response files from the SMB folder. Any failure is logged and rethrown as
     * DEFAULT_POWER_SHELL; a non-executable script throws DEFAULT.
     */
    public static ExecuteScriptResponse executeScript(AgentService agent, HostInfo hostInfo, RecoveryScript script, String smbFolder, Alerter<?> alerter) {
        if (script.isExecute()) {
            try {
                alerter.l7info("services.rts.file.script.processing1", script.toString(true));
                ExecuteCommandResponse command = agent.runCommand(hostInfo, script.getCommandLine(), script.getParametersForScript());
                // These downloads log their own failures and return null instead of throwing, so a
                // missing log file does not fail the run.
                String protocol = RtsUtils.getWindowsLog(hostInfo, script.getProtocolFileName(), smbFolder, alerter);
                String response = RtsUtils.getWindowsLog(hostInfo, script.getResponseFileName(), smbFolder, alerter);

                return new ExecuteScriptResponse(protocol, response, command);
            } catch (Throwable th) {
                alerter.error(th);
                throw new CommonException(ExceptionCode.DEFAULT_POWER_SHELL, th);
            }
        }
        throw new CommonException(ExceptionCode.DEFAULT, "Not executable script");
    }

    /**
     * Runs the script on the session's transporter with no credential and captures its output in
     * memory as the protocol. The response text is always "". Failures are logged and rethrown as
     * DEFAULT_POWER_SHELL.
     */
    public static ExecuteScriptResponse executeScriptViaTransporter(TenantLocal<TransporterService> pluginTransporterService, RecoveryScript script, Alerter<?> alerter,
                                                                    AgentSessionContext context, GenericResolver gr) {
        if (script.isExecute()) {
            try {
                alerter.l7info("services.rts.file.script.processing1", script.toString(true));
                ByteArrayOutputStream scriptOutput = new ByteArrayOutputStream();
                TransporterHost th = InventoryUtils.getExisting(gr, context.getTransporterVid());
                ExecuteCommandResponse response = executeCommandWithoutCredential(pluginTransporterService, th, script.getCommandLine(), script.getParametersForScript(), scriptOutput);
                // Decodes the captured bytes with the platform default charset.
                String protocol = scriptOutput.toString();
                alerter.l7info("services.rts.file.script.via.transporter.finish", script.getCommandLine(), protocol);
                return new ExecuteScriptResponse(protocol, "", response);
            } catch (Throwable t) {
                alerter.error(t);
                throw new CommonException(ExceptionCode.DEFAULT_POWER_SHELL, t);
            }
        }
        throw new CommonException(ExceptionCode.DEFAULT, "Not executable script");
    }

    /**
     * Sends the command through the tenant's transporter service with a null username and
     * password, writing command output to the given stream.
     */
    private static ExecuteCommandResponse executeCommandWithoutCredential(TenantLocal<TransporterService> pluginTransporterService, TransporterHost th, String scriptPath, String[] args, OutputStream outputStream) throws GenericException {
        com.company.product.services.credential.core.model.Credential credential = new com.company.product.services.credential.core.model.Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);
        ExecuteCommandRequest request = new ExecuteCommandRequest(
                PluginDtoHelperService.toPluginType(th), credential.getUsername(), credential.getPassword(), scriptPath,
                args, outputStream, null);
        return pluginTransporterService.get().executeCommand(request);
    }

    /**
     * Returns null, after logging the error, when the transporter record no longer exists; callers
     * must check for null.
     */
    private static TransporterHost getTransporterFromContext(GenericResolver gr, AgentSessionContext context, Alerter<?> alerter) {
        TransporterHost th = null;
        try {
            th = InventoryUtils.getExisting(gr, context.getTransporterVid());
        } catch (ItemNoLongerExistsException e) {
            alerter.error(e);
        }
        return th;
    }

    /**
     * Uploads scripts without a request file.
     */
    @Deprecated
    public static void uploadScriptsWindows(AgentSessionContext context, List<RecoveryScript> scripts, String smbFolder) {
        uploadScriptsWindows(context, scripts, smbFolder, null);
    }

    /**
     * Creates the SMB folder, uploads each script from its resource, then uploads the request as
     * UTF-8 JSON under the request's file name. Any failure becomes FAILED_UPLOAD.
     */
    public static void uploadScriptsWindows(AgentSessionContext context, List<RecoveryScript> scripts, String smbFolder, ScriptRequest request) {
        try {
            HostInfo hostInfo = context.getHostInfo();
            String smbPath = SmbUtils.createSmbPath(hostInfo, smbFolder);
            DEPLOYMENT_SERVICE.createFolder(new CreateFolderRequest(hostInfo, smbPath));
            for (RecoveryScript script : scripts) {
                // The script name is appended directly to the SMB folder path.
                String path = smbPath + script.getName();
                InputStream is = StreamUtils.getResourceAsStream(convert2URIPath(script.getFile().getPath()));
                DEPLOYMENT_SERVICE.uploadFile(new UploadFileRequest(hostInfo, path, is));
            }

            if (Objects.nonNull(request)) {
                String json = request.toJson();
                InputStream is = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                DEPLOYMENT_SERVICE.uploadFile(new UploadFileRequest(hostInfo, smbPath + request.getFileName(), is));
            }
        } catch (Throwable th) {
            throw new CommonException(ExceptionCode.FAILED_UPLOAD, th);
        }
    }

    /**
     * Uploads the scripts and the request JSON to the transporter with an empty credential. If the
     * list holds the move batch file, it runs that file on the host through the agent; a failure
     * of that run is only logged. The transporter lookup sits outside the try, so its failure is
     * thrown as is rather than as FAILED_UPLOAD.
     */
    public static void uploadScriptsWindowsViaTransporter(
            AgentService windowsAgentService,
            TransporterDiscoveryService transporterDiscoveryService,
            GenericResolver gr,
            AgentSessionContext context,
            List<RecoveryScript> scripts,
            ScriptRequest request,
            Alerter alerter) throws Exception {
        TransporterHost th = InventoryUtils.getExisting(gr, context.getTransporterVid());

        com.company.product.services.credential.core.model.Credential credential = new com.company.product.services.credential.core.model.Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);
        try {
            for (RecoveryScript script : scripts) {
                String scriptName = script.getName();
                InputStream is = StreamUtils.getResourceAsStream(convert2URIPath(script.getFile().getPath()));
                transporterDiscoveryService.uploadFile(th, credential, is, scriptName, null);
            }

            if (Objects.nonNull(request)) {
                String json = request.toJson();
                InputStream is = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                transporterDiscoveryService.uploadFile(th, credential, is, request.getFileName(), null);
            }

            // Name match ignores case.
            if (scripts.stream().anyMatch(recoveryScript -> recoveryScript.getName().equalsIgnoreCase(MOVE_UOR_SCRIPTING_FILES_BAT))) {
                alerter.l7info("services.rts.file.script.processing1", MOVE_UOR_SCRIPTING_FILES_BAT);
                try {
                    // Runs the batch file from the agent's current directory.
                    ExecuteCommandResponse response = windowsAgentService.runCommand(context.getHostInfo(), ".\\" + MOVE_UOR_SCRIPTING_FILES_BAT); //no_translate
                    alerter.l7info("services.rts.file.script.finish", MOVE_UOR_SCRIPTING_FILES_BAT, response.toString());
                } catch (AgentServiceException e) {
                    alerter.l7error("services.rts.file.script.finish", MOVE_UOR_SCRIPTING_FILES_BAT, e.getCause().getMessage());
                }
            }
        } catch (Throwable t) {
            throw new CommonException(ExceptionCode.FAILED_UPLOAD, t);
        }
    }

    /**
     * Deletes the script folder over SMB and only logs a failure. The running-script flag is
     * cleared in either case, releasing waiters in checkRunningScript.
     */
    public static void removeScriptsWindows(AgentSessionContext context, String smbFolder, Alerter<?> alerter) {
        HostInfo hostInfo = context.getHostInfo();
        String smbPath = SmbUtils.createSmbPath(hostInfo, smbFolder);
        try {
            DEPLOYMENT_SERVICE.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
        } catch (Throwable th) {
            alerter.error(th);
        }
        context.setRunningScript(false);
    }

    /**
     * If the transporter is gone, the method logs and clears the flag. Otherwise it runs the
     * folder removal and then the file deletion through cmd.exe /C. Each failure is logged and the
     * next command still runs, and the flag is cleared at the end.
     */
    public static void removeScriptsWindowsViaTransporter(TenantLocal<TransporterService> pluginTransporterService, AgentSessionContext context, GenericResolver gr, Alerter<?> alerter) {
        TransporterHost th = getTransporterFromContext(gr, context, alerter);
        if (th == null) {
            alerter.l7error(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
            context.setRunningScript(false);
            return;
        }
        String[] commands = {REMOVE_RTS_FOLDER_CMD, DELETE_RTS_FILES_CMD};
        for (int i = 0; i < commands.length; i++) {
            String[] args = {"/C", commands[i]}; //no_translate
            try {
                ExecuteCommandResponse response = executeCommandWithoutCredential(pluginTransporterService, th, CMD_EXE, args, new ByteArrayOutputStream());
                alerter.l7info("services.rts.file.script.finish", commands[i], response.toString());
            } catch (GenericException e) {
                alerter.l7error("services.rts.file.script.finish", commands[i], e.getCause().getMessage());
            }
        }
        context.setRunningScript(false);
    }

    /**
     * Writes an empty file named by STOP_SIGNAL into the SMB script folder.
     */
    public static void createStopFile(HostInfo hostInfo, String smbFolder) throws Throwable {
        createStopFile(hostInfo, smbFolder, STOP_SIGNAL);
    }

    private static void createStopFile(HostInfo hostInfo, String smbFolder, String stopFileName) throws Throwable {
        String smbPath = SmbUtils.createSmbPath(hostInfo, smbFolder);
        String file = smbPath + stopFileName;

        DEPLOYMENT_SERVICE.createEmptyFile(new CreateFileRequest(hostInfo, file));
    }

    /**
     * Shared download logic: builds the SMB folder path plus the file name and applies the
     * handler. With rethrowException set, any failure and a blank name become a RuntimeException.
     * Otherwise a failure is logged and null returned, and a blank name returns null without
     * logging.
     */
    private static <T> T getWindowsFilePattern(HostInfo hostInfo, String fileName, String smbFolder, Alerter<?> alerter, boolean rethrowException,
                                               Function<DownloadFileRequest, T> fileDownloadHandler) {
        T fileDownloadResult = null;
        String smbPath;
        if (!StringUtils.isEmpty(fileName)) {
            try {
                smbPath = SmbUtils.createSmbPath(hostInfo, smbFolder);
                DownloadFileRequest request = new DownloadFileRequest(hostInfo, smbPath + fileName);
                fileDownloadResult = fileDownloadHandler.apply(request);
            } catch (Throwable t) {
                if (rethrowException) {
                    throw new RuntimeException(t);
                } else {
                    alerter.error(t);
                }
            }
        } else if (rethrowException) {
            throw new RuntimeException(MSG_UNKNOWN_NAME_OF_DOWNLOADING_FILE);
        }

        return fileDownloadResult;
    }

    /**
     * Streams the file into the handler; failures and a blank name throw.
     */
    public static <T> T getWindowsFileByHandler(HostInfo hostInfo, String fileName, String smbFolder, Alerter<?> alerter, Function<InputStream, T> fileDownloadHandler) {
        return getWindowsFilePattern(hostInfo, fileName, smbFolder, alerter, true, (downloadFileRequest) -> downloadFileByHandler(downloadFileRequest, fileDownloadHandler));
    }

    /**
     * Wraps the checked service exception so the call fits a Function.
     */
    private static <T> T downloadFileByHandler(DownloadFileRequest downloadFileRequest, Function<InputStream, T> fileDownloadHandler) {
        try {
            return DEPLOYMENT_SERVICE.downloadFileByHandler(downloadFileRequest, fileDownloadHandler);
        } catch (SmbDeploymentServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the whole file as bytes, or null after logging on failure; it never throws.
     */
    public static byte[] getWindowsFile(HostInfo hostInfo, String fileName, String smbFolder, Alerter<?> alerter) {
        return getWindowsFilePattern(hostInfo, fileName, smbFolder, alerter, false, RtsUtils::downloadFileAsByteArray);
    }

    private static byte[] downloadFileAsByteArray(DownloadFileRequest downloadFileRequest) {
        try {
            return DEPLOYMENT_SERVICE.downloadFileAsByteArray(downloadFileRequest);
        } catch (SmbDeploymentServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the file into the caller's stream and returns the service's Integer result; failures
     * and a blank name throw.
     */
    public static Integer getWindowsFileToOutputStream(HostInfo hostInfo, String fileName, OutputStream outputStream, String smbFolder, Alerter<?> alerter) {
        return getWindowsFilePattern(hostInfo, fileName, smbFolder, alerter, true, (downloadFileRequest) -> downloadFileToOutputStream(downloadFileRequest, outputStream));
    }

    private static Integer downloadFileToOutputStream(DownloadFileRequest downloadFileRequest, OutputStream outputStream) {
        try {
            return DEPLOYMENT_SERVICE.downloadFileToOutputStream(downloadFileRequest, outputStream);
        } catch (SmbDeploymentServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes the downloaded bytes as UTF-8 and logs the whole text. Returns null when the
     * download failed or the name was blank.
     */
    private static String getWindowsLog(HostInfo hostInfo, String fileName, String smbFolder, Alerter<?> alerter) {
        String stringContent = null;
        byte[] byteContent = getWindowsFile(hostInfo, fileName, smbFolder, alerter);
        if (Objects.nonNull(byteContent)) {
            stringContent = new String(byteContent, StandardCharsets.UTF_8);
            alerter.l7info(stringContent);
        }

        return stringContent;
    }

    /**
     * Path depth kinds that getItemType returns: one, two, or three or more segments.
     */
    public enum ITEM_TYPE {
        DISK, PARTITION, FILE
    }
}
