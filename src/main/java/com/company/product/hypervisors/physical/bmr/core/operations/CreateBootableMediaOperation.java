/*
 * Prepares a removable drive on a remote Windows host as bootable recovery media by deploying a
 * temporary agent there and running cmd and PowerShell commands through it. checkConnection and
 * checkPath validate the host and the chosen drive. Each holds an exclusive lock, keyed by host
 * address, for the length of its check, and turns every failure into a FAILED response with a
 * localized message. createBootableMedia runs the full sequence: optional rechecks, agent install,
 * image preparation, operation registration, ISO upload, FAT32 format, ISO mount, file copy and
 * dismount, with start and end events. Its finally blocks release what earlier steps acquired,
 * guided by local variables those steps set, so the order of those assignments matters.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.hypervisors.physical.bmr.BmrManagementException;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckConnectionResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckPathResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEndCreateBootableMediaEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartCreateBootableMediaEvent;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.physical.util.PhysicalWindowUtils;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrService;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrServiceException;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.RequesterInfo;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring singleton bean; apart from injected services, its only instance state is the three lock
 * owners, so concurrent calls share nothing else, and checks on the same host are kept apart by
 * the host-keyed locks.
 */
@Component
public class CreateBootableMediaOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    /**
     * Every remote step (prerequisite check, install, upload, commands, cleanup) goes through this
     * Windows agent service; the HostInfo returned by install identifies the deployed agent in all
     * later calls.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    /**
     * Supplies prepareImage, which createBootableMedia runs before uploading, and the operation
     * uuid placed in the start event before registerOperation replaces it.
     */
    @Autowired
    private PatchBmrImageOperation patchBmrImageOperation;
    @Autowired
    private ActivityBmrService activityBmrService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected AuthenticationService authenticationService;
    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private EventService eventService;
    @Autowired
    protected LockService lockService;

    /**
     * WMI query listing logical disks of DriveType 2 (removable) with their device ID and size in
     * bytes; checkPath parses its output into a device-to-size map.
     */
    private static final String GET_FLASH_DRIVES = "Get-WmiObject Win32_LogicalDisk | Where-Object DriveType -eq 2 | Select DeviceID, Size";
    /**
     * Filled with the drive letter only, so "E" gives "dir E:"; checkPath treats empty output as
     * an empty drive.
     */
    private static final String DIR_FLASH_DRIVE = "dir %s:";
    /**
     * Quick FAT32 format where /y suppresses the confirmation prompt; the placeholder takes a
     * single drive letter and the colon is added here.
     */
    private static final String FORMAT_DISK = "format /fs:FAT32 %s: /q /y";
    /**
     * Mounts the ISO and pipes the resulting volume into Select DriveLetter, whose tabular output
     * createBootableMedia parses for the new drive letter.
     */
    private static final String MOUNT_IMAGE = "Get-Volume -DiskImage $(Mount-DiskImage -ImagePath '%s') | Select DriveLetter";
    private static final String DISMOUNT_IMAGE = "Dismount-DiskImage -ImagePath '%s'";
    /**
     * robocopy with /e copies every subdirectory, including empty ones, from the mounted image
     * drive to the flash drive; both placeholders are bare letters.
     */
    private static final String COPY_ALL_FILES_SUB_DIRS = "robocopy %s: %s: /e";
    /**
     * Resolved once at class load; it forms part of the folder path where the uploaded ISO is
     * looked for on the host.
     */
    private static final String PRODUCT_NAME = VersionService.getProductVersion().getProductName();
    private static final String NBR_AGENT_FOLDER_TEMPLATE = "C:\\Program Files\\%s";
    private static final String PATH_WINDOWS_AGENT = "agent";
    /**
     * Prepended directly to the host address, with no separator, to build the lock identifier.
     */
    private static final String CREATE_BOOTABLE_MEDIA_IDENTIFIER_PREFIX = "CREATE_BOOTABLE_MEDIA_LOCK";

    /**
     * Public per-instance lock owners built when the bean is created; each labels its owner with a
     * localized action name through toLockOwner.
     */
    public LockOwner LOCK_CHECK_CONNECTION_ACTION = toLockOwner(
            Lang.get("physical.bmr.check.connection.lock"));

    public LockOwner LOCK_CHECK_PATH_ACTION = toLockOwner(
          Lang.get("physical.bmr.check.path.lock"));

    public LockOwner LOCK_CREATE_BOOTABLE_MEDIA_ACTION = toLockOwner(
            Lang.get("physical.bmr.create.bootable.media.lock"));

    /**
     * Install agent temporarily on machine
     * */
    public HostInfo installAgent(Credential credential) throws AgentServiceException {
        // Passes null for the two other install arguments; the returned HostInfo must later go to
        // cleanUpAgent, which every caller here does in a finally block.
        return windowsAgentService.install(credential, null, null);
    }

    /**
     * Cleanup the temporary agent's folder
     * param HostInfo deployed host information
     */
    public void cleanUpAgent(HostInfo hostInfo) {
        try {
            // Null is expected when installAgent failed or was never reached, so the finally
            // blocks can call this unconditionally.
            if (hostInfo != null) {
                windowsAgentService.cleanup(hostInfo);
            }
        }catch(AgentServiceException e) {
            // Cleanup failures are only reported, never rethrown, so a failed cleanup in a finally
            // block does not replace the exception or result already produced.
            alerter.error("physical.bmr.clean.up.agent", new Object[]{e.getMessage()});
        }
    }

    /**
     * Check if provided host and credentials are valid.
     * */
    public CheckConnectionResponseDto checkConnection(String hostAddress, Credential credential) {
        CheckConnectionResponseDto checkConnectionResponseDto = new CheckConnectionResponseDto();
        // Starts as FAILED so every exception path leaves the response failed; only the last lines
        // of the try set OK.
        checkConnectionResponseDto.setCheckConnectionResult(CheckConnectionResponseDto.RESULT.FAILED);
        LockResult lock = null;
        try {
            //Locked IP exclusively, if there is any activity finding with the same IP -> another operation is already running using the IP
            lock =
                lockIdentifierExclusively(getCreateBootableLockIdentifier(hostAddress), LOCK_CHECK_CONNECTION_ACTION, null,
                                          null, LockingConstants.LOCK_REASON.BMR_CHECK_CONNECTION);

            // Validates credentials and free disk space against the Windows minimum; the
            // exception's reason code selects the message in the catch block.
            windowsAgentService.checkPrerequisites(credential, null, PhysicalConstants.WINDOWS_MIN_FREE_SPACE_BYTES);

            // Runs only after the prerequisites pass; an unsupported or too-new OS surfaces as
            // BmrManagementException.
            checkOsVersion(hostAddress, credential.getUsername(), credential.getPassword());
            checkConnectionResponseDto.setCheckConnectionResult(CheckConnectionResponseDto.RESULT.OK);
            checkConnectionResponseDto.setMessage(Lang.get("physical.bmr.check.connection.successful"));
        }catch(Exception ex) {
            // Invalid credentials and low space get their own messages; every other agent reason
            // is reported as the host not responding.
            if (ex instanceof AgentServiceException ) {
                if (((AgentServiceException)ex).getReason() == AgentServiceConstants.REASON.INVALID_CREDENTIAL) {
                    checkConnectionResponseDto.setMessage(
                            Lang.get("physical.bmr.check.connection.incorrect.credentials"));
                } else if (((AgentServiceException)ex).getReason() == AgentServiceConstants.REASON.FREE_SPACE) {
                    checkConnectionResponseDto.setMessage(
                            Lang.get("physical.bmr.check.connection.host.insufficient.space"));
                } else {
                    checkConnectionResponseDto.setMessage(
                            Lang.get("physical.bmr.check.connection.host.does.not.respond"));
                }
            } else if (ex instanceof LockServiceException) {
                // A LockServiceException means the host's lock could not be taken, reported as an
                // operation already running.
                checkConnectionResponseDto.setMessage(Lang.get("physical.bmr.create.bootable.media.operation.already.running"));
            } else if (ex instanceof BmrManagementException) {
                // Keeps only the text after the first colon; with no colon, indexOf gives -1, so
                // the substring starts at 0 and the whole message is kept. For "X: OS not
                // supported" the result is " OS not supported".
                String message = ex.getMessage().substring(ex.getMessage().indexOf(":") + 1);
                checkConnectionResponseDto.setMessage(message);
            } else {
                checkConnectionResponseDto.setMessage(Lang.get("physical.bmr.internal.error", ex.getMessage()));
            }
        } finally {
            // lock stays null when acquisition threw, so only an acquired lock is released;
            // releasing before return frees the host for checkPath, which createBootableMedia
            // calls right after this method.
            if(lock != null){
                lockService.unlock(lock);
            }
        }
        return checkConnectionResponseDto;
    }

    /**
     * @param credential
     * @param path An input formatted path
     *
     * Check if the drive from input is valid or not.
     *
     * 1/ Install agent
     * 2/ 2.1/ Verify path is similar to path in drives list
     *    2.2/ Verify the drive's size
     * 3/ Verify if the drive is formatted or empty
     * */
    public CheckPathResponseDto checkPath(Credential credential, String path) throws Exception {
        LockResult lock = null;
        HostInfo hostInfo = null;
        CheckPathResponseDto checkPathResponseDto = new CheckPathResponseDto();
        checkPathResponseDto.setCheckPathResult(CheckPathResponseDto.RESULT.FAILED);

        // The first host in the credential keys the lock; an empty host list fails inside this try
        // and ends as an internal-error message.
        try {
            //Locked IP exclusively, if there is any activity finding with the same IP -> another operation is already running using the IP
            lock =
                lockIdentifierExclusively(getCreateBootableLockIdentifier(credential.getHosts().get(0)), LOCK_CHECK_PATH_ACTION, null,
                                          null, LockingConstants.LOCK_REASON.BMR_CHECK_PATH);
            // A fresh agent is installed for every path check and removed in the finally block, on
            // success as well as failure.
            hostInfo = installAgent(credential);
            ByteArrayOutputStream scriptOutput = new ByteArrayOutputStream();
            // Output is collected into scriptOutput; the response only says whether the command
            // ran.
            ExecuteCommandResponse response = getFlashDrives(scriptOutput, hostInfo);
            if (response.isOk()) {
                // Maps each device ID, such as "E:", to its size string as reported by the WMI
                // query.
                HashMap<String, String> devicesInfo = PhysicalWindowUtils.BmrGetFlashDrivesFromPromptOutput(scriptOutput.toString());
                if (devicesInfo.isEmpty()) {
                    throw new BmrManagementException(Lang.get("physical.bmr.no.removable.disk"));
                } else {
                    // matches goes up once for a matching device and once more when that device is
                    // big enough, after which the loop stops; the branches below read 0 as no
                    // matching device and 1 as a single undersized match. Example: path "E" with
                    // {"E:" -> size above the minimum} reaches 1, then 2, and breaks.
                    int matches = 0;
                    for (Map.Entry<String, String> entry : devicesInfo.entrySet()) {
                        String deviceId = entry.getKey();
                        // The path is searched for inside the device ID, ignoring case, so both
                        // "e" and "E:" match "E:".
                        if (StringUtils.containsIgnoreCase(deviceId, path)) {
                            matches++;
                            // The size must be a decimal byte count; text that parseLong rejects
                            // raises NumberFormatException and ends as an internal-error message.
                            String size = entry.getValue();
                            if (StringUtils.isEmpty(size)) {
                                throw new BmrManagementException(Lang.get("physical.bmr.drive.size.cannot.detected"));
                            }
                            // 7 GiB minimum drive size
                            if (Long.parseLong(size) <= PhysicalConstants.BMR_MIN_BOOTABLE_DEVICE_SIZE) {
                                // A size at or below the minimum leaves this match counted once
                                // and goes on scanning other devices.
                                continue;
                            }
                            matches++;
                            break; //Premature exit
                        }
                    }
                    if (matches == 0) { //The input path is not a drive letter
                        throw new BmrManagementException(Lang.get("physical.bmr.path.to.flash.drive.not.exist"));
                    }else if (matches == 1) { //Matching success but there is one matching has the disk size is not large enough
                        throw new BmrManagementException(Lang.get("physical.bmr.bootable.device.size.requirement"));
                    } else { //The input path is listed and there is a matching with satisfied requirement size; continue checking
                        // The stream still holds the WMI listing, so it is cleared before being
                        // reused for the dir output.
                        scriptOutput.reset();
                        response = dirFlashDrive(scriptOutput, hostInfo, path);
                        if (response.isOk()) {
                            // Only empty output counts as success; any text makes the check fail
                            // with the not-formatted message.
                            if (scriptOutput.toString().isEmpty()) {
                                checkPathResponseDto.setCheckPathResult(CheckPathResponseDto.RESULT.OK);
                                checkPathResponseDto.setMessage(Lang.get("physical.bmr.path.checking.successful"));
                                // Returning from inside the try still runs the finally block,
                                // which unlocks and removes the agent.
                                return checkPathResponseDto;
                            } else {
                                throw new BmrManagementException(Lang.get("physical.bmr.drive.is.not.formatted"));
                            }
                        } else {
                            throw new BmrManagementException(Lang.get("physical.bmr.path.checking.failed"));
                        }
                    }

                }
            } else {
                throw new BmrManagementException(Lang.get("physical.bmr.path.checking.failed"));
            }
        }catch(Exception ex) {
            if (ex instanceof BmrManagementException) {
                // Same colon stripping as in checkConnection, dropping any prefix before the
                // localized text.
                String message = ex.getMessage().substring(ex.getMessage().indexOf(":") + 1);
                checkPathResponseDto.setMessage(message);
            } else if (ex instanceof LockServiceException) {
                checkPathResponseDto.setMessage(Lang.get("physical.bmr.create.bootable.media.operation.already.running"));
            } else if (ex instanceof AgentServiceException) {
                checkPathResponseDto.setMessage(Lang.get("physical.bmr.internal.error", Lang.get("physical.bmr.deploy.agent.failed")));
            } else {
                checkPathResponseDto.setMessage(Lang.get("physical.bmr.internal.error", ex.getMessage()));
            }
            // Every failure is alerted and returned as a FAILED response, not thrown, so callers
            // test the result instead of catching.
            alerter.error(ex);
            return checkPathResponseDto;
        } finally {
            if(lock != null){
                lockService.unlock(lock);
            }
            cleanUpAgent(hostInfo);
        }
    }

    public ExecuteCommandResponse getFlashDrives(ByteArrayOutputStream scriptOutput, HostInfo hostInfo)
        throws AgentServiceException {
        // Run through PowerShell because the query uses WMI cmdlets.
        return windowsAgentService.runPowershellCommand(hostInfo, GET_FLASH_DRIVES, scriptOutput);
    }

    public ExecuteCommandResponse dirFlashDrive(ByteArrayOutputStream scriptOutput, HostInfo hostInfo, String path)
        throws AgentServiceException {
        // The given path is inserted before the colon, so "E" gives the command "dir E:".
        return windowsAgentService.runPowershellCommand(hostInfo, String.format(DIR_FLASH_DRIVE, path), scriptOutput);
    }

    private void uploadImageFileToTargetHost(BmrStartCreateBootableMediaEvent event, HostInfo hostInfo)
            throws SmbDeploymentServiceException, PackageStorageException {

        // The ISO is fetched from package storage each time; the same lookup is repeated when
        // mounting and dismounting to recover its file name.
        File isoFile = getBmrIsoFileForLinux();
        // Requires registerOperation to have stored the new operation uuid in the event first; the
        // upload reports progress through that operation's listener.
        ProgressListener pl = operationService.get(event.getOperationUuid()).getProgressListener();
        windowsAgentService.uploadFileToAgentFolder(hostInfo, isoFile, pl);
    }

    private ExecuteCommandResponse formatDiskFat32(HostInfo hostInfo, String diskLetter, ByteArrayOutputStream scriptOutput)
            throws AgentServiceException {
        // Uses runCommand rather than PowerShell; the output is logged whatever the outcome, and
        // the caller judges success from the response.
        ExecuteCommandResponse response =
            windowsAgentService.runCommand(hostInfo, String.format(FORMAT_DISK, diskLetter), scriptOutput);
        alerter.info(Lang.get("physical.bmr.format.disk.fat32", diskLetter, scriptOutput.toString()));
        return response;
    }

    private ExecuteCommandResponse mountImageFile(HostInfo hostInfo, ByteArrayOutputStream scriptOutput)
        throws AgentServiceException , PackageStorageException {
        // Builds "C:\Program Files\<product name>\agent\<ISO file name>", the path where the
        // uploaded ISO is looked for; dismountImageFile rebuilds the same string so both name the
        // same image.
        String targetFolder = String.format(NBR_AGENT_FOLDER_TEMPLATE, PRODUCT_NAME);
        String agentFolder = targetFolder + "\\" + PATH_WINDOWS_AGENT + "\\";
        File isoFile = getBmrIsoFileForLinux();
        String imagePath =  agentFolder +  isoFile.getName();
        ExecuteCommandResponse response =
            windowsAgentService.runPowershellCommand(hostInfo, String.format(MOUNT_IMAGE, imagePath), scriptOutput);
        // The raw output is logged and also left in scriptOutput for the caller to parse the drive
        // letter.
        alerter.info(Lang.get("physical.bmr.mount.image.file", scriptOutput.toString()));
        return response;
    }

    private ExecuteCommandResponse dismountImageFile(HostInfo hostInfo, ByteArrayOutputStream scriptOutput)
        throws AgentServiceException , PackageStorageException {
        String targetFolder = String.format(NBR_AGENT_FOLDER_TEMPLATE, PRODUCT_NAME);
        String agentFolder = targetFolder + "\\" + PATH_WINDOWS_AGENT + "\\";
        File isoFile = getBmrIsoFileForLinux();
        String imagePath =  agentFolder +  isoFile.getName();
        // Dismounting by image path, not by drive letter, lets the finally block in
        // createBootableMedia call this without knowing the mounted letter.
        ExecuteCommandResponse response =
            windowsAgentService.runPowershellCommand(hostInfo, String.format(DISMOUNT_IMAGE, imagePath), scriptOutput);
        alerter.info(Lang.get("physical.bmr.dismount.image.file", scriptOutput.toString()));
        return response;
    }

    private ExecuteCommandResponse copyImageToFlashDisk(HostInfo hostInfo, String source, String target,
                                                        ByteArrayOutputStream scriptOutput)
        throws AgentServiceException {
        // Both arguments are bare letters, so "F" and "E" give "robocopy F: E: /e"; the exit code
        // is returned unchanged for the caller to judge.
        ExecuteCommandResponse response =
            windowsAgentService.runCommand(hostInfo, String.format(COPY_ALL_FILES_SUB_DIRS, source, target),
                                           scriptOutput);
        alerter.info(Lang.get("physical.bmr.copy.image.to.flash.disk", source, target, scriptOutput.toString()));
        return response;
    }

    /**
     * Start a create bootable media operation
     *
     * @param createBootableMediaRequestDto Information about target host and path to save bootable media image
     *
     * Flow includes follow steps:
     * 1/ Install agent
     * 2/ Get prepared iso image for linux machine
     * 3/ Uploading iso file to target host
     * 4/ Format flash drive by FAT32
     * 5/ Mount image file
     * 6/ Copy all files in iso file to Flash drive
     * 7/ Unmount image file from machine.*/
    public void createBootableMedia(CreateBootableMediaRequestDto createBootableMediaRequestDto, boolean activityRestart) throws Exception {
        // The request names a single host, wrapped as a one-element host list for the Credential.
        List<String> ipAddresses = Collections.singletonList(createBootableMediaRequestDto.getIpAddress());
        Credential credential;
        // A stored credential, looked up by its id and cast to the credential model, takes
        // precedence over the username and password in the request.
        if (createBootableMediaRequestDto.getCredentialVid() != null) {
            com.company.product.services.credential.core.model.Credential cred =
                (com.company.product.services.credential.core.model.Credential) InventoryUtils.getExisting(gr, createBootableMediaRequestDto.getCredentialVid());
            credential = new Credential(ipAddresses, cred.getUsername(), cred.getPassword());
        } else {
            credential = new Credential(ipAddresses, createBootableMediaRequestDto.getUsername(), createBootableMediaRequestDto.getPassword());
        }
        // Logs the request's username even when a stored credential is used instead.
        alerter.info(Lang.get("physical.bmr.create.bootable.media.process.request", createBootableMediaRequestDto.getIpAddress(),
                              createBootableMediaRequestDto.getUsername(), createBootableMediaRequestDto.getTargetPath()));
        // The start time feeds the duration shown in the end event for every outcome.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        User authenticatedUser = authenticationService.getLoggedUser();
        String sessionUuid = UUID.randomUUID().toString();
        // Stays empty for failures that never set it, so a FAILED end event can carry an empty
        // reason.
        String reason = "";
        HostInfo hostInfo = null;
        // Tells the finally block whether to dismount; it is set right after the mount call and
        // cleared right after the dismount call.
        boolean imageMounted = false;
        Operation operation = null;
        BmrStartCreateBootableMediaEvent bmrStartCreateBootableMediaEvent;
        // Sent before the try, so a start event exists even when the rechecks fail; its operation
        // uuid comes from patchBmrImageOperation and is replaced in registerOperation.
        bmrStartCreateBootableMediaEvent = new BmrStartCreateBootableMediaEvent(createBootableMediaRequestDto.getIpAddress(),
                                                                                authenticatedUser.getName(),
                                                                                sessionUuid,
                                                                                patchBmrImageOperation.getOperationUuid(),
                                                                                createBootableMediaRequestDto);
        alerter.eventInfo(EventConstants.SOURCE.BMR, bmrStartCreateBootableMediaEvent);

        try {
            // On a restart, host and drive are validated again; each check takes and releases the
            // host lock itself, and a FAILED result becomes an exception whose message is the
            // reason.
            if (activityRestart) {
                CheckConnectionResponseDto checkConnectionResponseDto =
                    checkConnection(createBootableMediaRequestDto.getIpAddress(), credential);
                if (checkConnectionResponseDto.getCheckConnectionResult() == CheckConnectionResponseDto.RESULT.FAILED) {
                    reason = checkConnectionResponseDto.getMessage();
                    throw new BmrManagementException(reason);
                }
                CheckPathResponseDto checkPathResponseDto = checkPath(credential, createBootableMediaRequestDto.getTargetPath());
                if (checkPathResponseDto.getCheckPathResult() == CheckPathResponseDto.RESULT.FAILED) {
                    reason = checkPathResponseDto.getMessage();
                    throw new BmrManagementException(reason);
                }
            }
            // Runs before prepareImage and registration, so a failure here leaves operation null
            // and the finally block skips unregistering.
            hostInfo = installAgent(credential);
            //BMR image is not normal, there is some prepared steps
            patchBmrImageOperation.prepareImage();
            // Must come before the upload, which looks up the progress listener by the uuid stored
            // here in the event.
            operation = registerOperation(bmrStartCreateBootableMediaEvent);

            uploadImageFileToTargetHost(bmrStartCreateBootableMediaEvent, hostInfo);
            // Throws ExecutionStoppedException if the operation was stopped, which the catch block
            // reports as STOPPED rather than FAILED.
            operation.getProgressListener().assertNotStopped();

            ByteArrayOutputStream formatDiskFat32ScriptOutput = new ByteArrayOutputStream();
            // Only the first character of the target path is used as the drive letter, so "E:\"
            // formats drive E.
            ExecuteCommandResponse formatDiskFat32Response = formatDiskFat32(hostInfo,
                                                      createBootableMediaRequestDto.getTargetPath().charAt(0) + "", formatDiskFat32ScriptOutput);
            if (formatDiskFat32Response.isFailed()) {
                reason = Lang.get("physical.bmr.internal.error",
                                  Lang.get("physical.bmr.format.flash.drive.failed",
                                           createBootableMediaRequestDto.getTargetPath()));
                throw new BmrManagementException(reason);
            }

            operation.getProgressListener().assertNotStopped();

            ByteArrayOutputStream mountImageResponseScriptOutput = new ByteArrayOutputStream();
            ExecuteCommandResponse mountImageResponse = mountImageFile(hostInfo, mountImageResponseScriptOutput);
            // Set before the output is checked, so even a failed or unparsable mount is dismounted
            // in the finally block.
            imageMounted = true;
            // Splits on both Windows and Unix line endings.
            String[] mountImageResponseArr = mountImageResponseScriptOutput.toString().split("\\r?\\n");
            // Fewer than four lines means the row holding the drive letter is missing.
            if (mountImageResponse.isFailed() || mountImageResponseArr == null ||
                (mountImageResponseArr != null && mountImageResponseArr.length < 4)) {
                reason = Lang.get("physical.bmr.internal.error",
                                  Lang.get("physical.bmr.mount.image.failed.command.response.error"));
                throw new BmrManagementException(reason);
            }
            String sourceDrive = mountImageResponseArr[3].trim();  //Line number 0,1 is empty row, 2 is the title of table, 3 is the real drive letter char
            if (StringUtils.isEmpty(sourceDrive)) {
                reason = Lang.get("physical.bmr.internal.error",
                                  Lang.get("physical.bmr.mount.image.failed.source.drive.is.not.found"));
                throw new BmrManagementException(reason);
            }

            ByteArrayOutputStream copyImageResponseScriptOutput = new ByteArrayOutputStream();
            ExecuteCommandResponse copyImageToFlashDiskResponse = copyImageToFlashDisk(hostInfo,
                                               sourceDrive,
                                               createBootableMediaRequestDto.getTargetPath().charAt(0) + "",
                                               copyImageResponseScriptOutput);
            // robocopy exit codes 0 to 7 report success variants, such as files copied or extra
            // files found; 8 and above mean at least one copy failed.
            if (copyImageToFlashDiskResponse.getExitCode() > 7) {
                reason = Lang.get("physical.bmr.internal.error", (Lang.get("physical.bmr.copy.image.to.flash.drive.failed")));
                throw new BmrManagementException(reason);
            }

            ByteArrayOutputStream dismountImageResponseScriptOutput = new ByteArrayOutputStream();
            ExecuteCommandResponse dismountImageResponse = dismountImageFile(hostInfo, dismountImageResponseScriptOutput);
            // Cleared before the result is checked, so a failed dismount is not retried in the
            // finally block.
            imageMounted = false;
            if (dismountImageResponse.isFailed()) {
                reason = Lang.get("physical.bmr.internal.error", (Lang.get("physical.bmr.dismount.image.failed")));
                throw new BmrManagementException(reason);
            }

            // The success event records COMPLETED with a null reason and the elapsed time; a start
            // 95 seconds earlier passes 95 to prettySeconds.
            Event successEvent = alerter.eventInfo(EventConstants.SOURCE.BMR,
                 new BmrEndCreateBootableMediaEvent(PhysicalConstants.OPERATION_STATUS.COMPLETED, createBootableMediaRequestDto.getIpAddress(),
                                                bmrStartCreateBootableMediaEvent.getActivityId(),
                                                authenticatedUser.getName(),
                                                null,
                                                RenderingUtils.prettySeconds(Seconds.secondsBetween(startTime,
                                                                                                    DatetimeUtils.getCurrentDatetime()).getSeconds())));
            // Sets the event's progress to 100.
            eventService.updateProgressAndDescription(successEvent, 100, null);
        } catch (Exception ex) {
            // A stop yields a STOPPED event without a reason; every other failure yields FAILED.
            if (ex instanceof ExecutionStoppedException) {
                alerter.eventError(EventConstants.SOURCE.BMR,
                                    new BmrEndCreateBootableMediaEvent(PhysicalConstants.OPERATION_STATUS.STOPPED,
                                    createBootableMediaRequestDto.getIpAddress(),
                                    bmrStartCreateBootableMediaEvent.getActivityId(),
                                    authenticatedUser.getName(),
                                    null,
                                    RenderingUtils.prettySeconds(Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds())));
            } else {
                // An SMB deployment failure replaces any earlier reason with the
                // host-not-responding message.
                if (ex instanceof SmbDeploymentServiceException) {
                    reason = Lang.get("physical.bmr.host.is.not.responding");
                }
                alerter.eventError(EventConstants.SOURCE.BMR,
                                   new BmrEndCreateBootableMediaEvent(PhysicalConstants.OPERATION_STATUS.FAILED,
                                   createBootableMediaRequestDto.getIpAddress(),
                                   bmrStartCreateBootableMediaEvent.getActivityId(),
                                   authenticatedUser.getName(),
                                   reason,
                                   RenderingUtils.prettySeconds(Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds())));
            }
            // Rethrown after the end event so the caller still sees the failure.
            throw ex;
        } finally {
            // Unregisters only when registration succeeded, using the uuid that registerOperation
            // set in the event.
            if (operation != null) {
                unregisterOperation(bmrStartCreateBootableMediaEvent);
            }
            // This cleanup dismount swallows its own errors, so the original exception or result
            // is kept and agent cleanup still runs.
            if (imageMounted) {
                try {
                    dismountImageFile(hostInfo, new ByteArrayOutputStream());
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            // Runs last because the dismount above still needs the agent on the host.
            cleanUpAgent(hostInfo);
        }
    }

    /**
     * Each call returns a new random uuid.
     */
    private String getOperationUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Create an Operation, register it and bind its uuid to the activity.
     * */
    private Operation registerOperation(BmrStartCreateBootableMediaEvent event)
        throws ActivityBmrServiceException, DuplicateOperationException {
        String operationUuid = getOperationUuid();
        // Binds the new uuid to the activity before the event and the operation service get it; if
        // this throws, no operation is registered.
        activityBmrService.updateActivityBmrOperationUuid(event.getActivityId(), operationUuid);
        event.setOperationUuid(operationUuid);
        // Progress runs from 0 to 100.
        ProgressListener progressListener = ProgressListener.create(0, 100, null);
        Operation operation =
            new Operation(operationUuid, Lang.get("physical.bmr.create.bootable.media.operation.name"),
                          progressListener);
        // Registering lets uploadImageFileToTargetHost find this operation by uuid;
        // DuplicateOperationException propagates to createBootableMedia's catch.
        operationService.register(operation);
        return operation;
    }

    private void unregisterOperation(BmrStartCreateBootableMediaEvent event) {
        operationService.unregister(event.getOperationUuid());
    }

    public String getCreateBootableLockIdentifier(String host) {
        return CREATE_BOOTABLE_MEDIA_IDENTIFIER_PREFIX + host;
    }

    protected static LockOwner toLockOwner(String actionName) {
        // Nests the localized action name inside a generic localized owner text.
        return LockOwner.create(Lang.get("physical.bmr.create.bootable.media.operation.lock", actionName));
    }

    public void checkOsVersion(String host, String username, String password) throws Exception {
        // Targets the host as a Windows endpoint over CIFS with the given username and password.
        EndpointInfo endpointInfo = new EndpointInfo()
            .setHostname(host)
            .setCredentials(new UsernamePasswordCredentials(username, password));
        endpointInfo.setOs(PackageDeploymentService.OS.WINDOWS)
            .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS);
        DetectOsVersionRequest detectOsVersionRequest = new DetectOsVersionRequest()
            .setRequesterInfo(new RequesterInfo(VersionService.getProductVersion().getCompany()))
            .setEndpointInfo(endpointInfo);
        // A new deployment service is built on every call, given the alerter's logger for both
        // arguments.
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerter.getLogger());
        DetectOsVersionResponse response = packageDeploymentService.detectOsVersion(detectOsVersionRequest);
        // Only a zero exit code triggers the OS test; any other exit code returns normally without
        // rejecting the host.
        if(response.getExitCode() == 0) { //Success
            // Rejects an OS that is not supported or whose version is above the highest supported
            // one.
            if(!PhysicalUtils.isSupportedOs(response.getOsName()) ||
                PhysicalUtils.isAboveMaximumSupportedOsVersion(response.getOsName(), response.getOsVersion())) {
                throw new BmrManagementException(Lang.get("physical.bmr.check.connection.os.not.supported"));
            }
        }
    }

    /**
     * Obtain an exclusive lock on the identifier; fails if the lock could not be acquired.
     */
    public LockResult lockIdentifierExclusively(String identifier, LockOwner owner, @N Integer retryCount,
                                                @N Integer retryDelay, LockingConstants.LOCK_REASON lockReason)
        throws LockServiceException {
        // retryCount and retryDelay may be null, as every caller here passes them; the caller owns
        // the returned lock and must unlock it.
        LockResult lock = lockService.lock(
            LockRequest.exclusive(identifier, owner, retryCount, retryDelay, lockReason));
        return LockUtils.assertLocked(lock);
    }

    private File getBmrIsoFileForLinux() throws PackageStorageException {
        // Requests the x86_64 Linux bare-metal-recovery image in ISO form, with setDownload(false)
        // on the request.
        GetPackageRequest request = new GetPackageRequest()
            .setPackageType(PackageStorageConstants.PACKAGE_TYPE.BARE_METAL_RECOVERY_IMAGE)
            .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ISO)
            .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
            .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64).setDownload(false);
        return packageStorageService.getPackage(request).getPackageFile();
    }
}
