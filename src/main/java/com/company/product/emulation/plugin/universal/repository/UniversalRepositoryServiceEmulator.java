/*
 * Emulates a backup repository service on the local file system. Each repository is a
 * ProductBackups folder under the repository path, holding a JSON metadata.txt with the repository
 * uuid and its backup objects and savepoints, plus any self-backup files copied beside it. Most
 * mutating calls follow one order: take the exclusive repository lock, load and check metadata
 * through getMetadata, change the in-memory model, write it back, and release the lock in a
 * finally block. Lock tables and the detached-repository set are static, so every instance in the
 * JVM sees the same state. Maintenance calls run timed loops that report progress and random check
 * results instead of touching stored data.
 */
package com.company.product.emulation.plugin.universal.repository;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.ReleaseBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryStartMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginBackupObject;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginSavepoint;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Triplet;
import com.company.product.emulation.filelevel.FileLevelEmulatedFlrSession;
import com.company.product.emulation.flr.FlrEmulatedSession;
import com.company.product.emulation.flr.Office365EmulatedSession;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.emulation.nas.NasEmulatedFlrSession;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.RuntimeTypeAdapterFactory;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Operations report failure through a REPOSITORY_CALL_ERROR in the returned response. The
 * file-based ones derive the repository folder from resolvePath, so object-storage paths are
 * redirected into the temp directory.
 */
public class UniversalRepositoryServiceEmulator implements RepositoryService {

    private static final boolean EMULATE_INCONSISTENT = false;
    private static final boolean EMULATE_MAINTENANCE_FAIL = false;
    private static final boolean EMULATE_ENDLESS_REPO_MAINTENANCE = false;
    private static final boolean EMULATE_ENDLESS_BO_MAINTENANCE = false;
    /**
     * Gson writes each backup object with a "hypervisor" property holding the HV_TYPE label of its
     * registered subclass, and reads that property back to rebuild the same concrete class. This
     * lets metadata.txt round-trip a list typed as AbstractPluginBackupObject; objects labelled
     * NONE come back as GenericPluginBackupObject.
     */
    private static final RuntimeTypeAdapterFactory<AbstractPluginBackupObject> pboFactory = RuntimeTypeAdapterFactory.of(AbstractPluginBackupObject.class, "hypervisor")
            .registerSubtype(VmwarePluginBackupObject.class, PluginConstants.HV_TYPE.VMWARE.toString())
            .registerSubtype(VcloudPluginBackupObject.class, PluginConstants.HV_TYPE.VCLOUD.toString())
            .registerSubtype(AwsPluginBackupObject.class, PluginConstants.HV_TYPE.AWS.toString())
            .registerSubtype(HypervPluginBackupObject.class, PluginConstants.HV_TYPE.HYPERV.toString())
            .registerSubtype(PhysicalPluginBackupObject.class, PluginConstants.HV_TYPE.PHYSICAL.toString())
            .registerSubtype(NutanixPluginBackupObject.class, PluginConstants.HV_TYPE.NUTANIX.toString())
            .registerSubtype(Office365PluginBackupObject.class, PluginConstants.HV_TYPE.OFFICE365.toString())
            .registerSubtype(NasPluginBackupObject.class, PluginConstants.HV_TYPE.NAS.toString())
            .registerSubtype(GenericPluginBackupObject.class, PluginConstants.HV_TYPE.NONE.toString());

    /**
     * Single serializer for metadata.txt. Pretty printing keeps the file readable by hand, and
     * registering pboFactory is what lets abstract backup objects be written and read back.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer()
            .setPrettyPrinting()
            .registerTypeAdapterFactory(pboFactory)
            .create();

    /**
     * Uuids of repositories held under the exclusive lock. Both lock tables are guarded by the
     * monitor of this set, not only by their synchronized wrappers, so each check and the update
     * that follows it happen as one step.
     */
    private static final Set<String> repoExclusiveLocks = Collections.synchronizedSet(new HashSet<>(5));
    /**
     * Number of shared holders per repository uuid; an exclusive lock is granted only while this
     * count is missing or not above zero.
     */
    private static final Map<String, Integer> repoSharedLocks = Collections.synchronizedMap(new HashMap<>(5));

    /**
     * Uuids marked by detach. Read calls and backup deletions refuse a uuid in this set with
     * OTHER, while create, open, attach and destroy clear it. The set lives only in memory, so it
     * starts empty in each new process.
     */
    private static final Set<String> detachedRepos = Collections.synchronizedSet(new HashSet<>(4));
    private LogService ls;
    /**
     * Passed to four of the five emulated restore session types created below.
     */
    private ProductMetadataService pms;
    private LocalizationService locs;
    /**
     * Default logger taken from ls, used for the maintenance start and finish messages.
     */
    private Logger log;

    /**
     * Initial name of each self-backup savepoint; createSelfBackup replaces it with the copied
     * file's name before saving.
     */
    private static final String SELF_BACKUP_OBJECT_NAME = "Self-backup";
    /**
     * Subfolder under the repository path that holds metadata.txt and the self-backup files. Its
     * presence is how every call decides whether a repository exists at a path.
     */
    private static final String REPO_FOLDER = "ProductBackups";

    /**
     * Only the logger is derived here; the constructor does no file or lock work, and all lock and
     * detach state is shared through the static fields.
     */
    public UniversalRepositoryServiceEmulator(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        this.ls = ls;
        this.pms = pms;
        this.locs = locs;
        log = ls.getDefaultLogger();
    }

    /**
     * Creates a repository under the exclusive lock. A missing folder is created and given fresh
     * metadata. An existing readable and writable folder that already has metadata.txt gives
     * REPO_EXIST; one without it is reused and gets new metadata. A folder lacking read or write
     * permission gives PATH_INSUFFICIENT_PERMISSION. The new repository's uuid is always random,
     * not taken from br, and is returned with the disk's free and total space and zero for the two
     * size figures.
     */
    @Override
    public RepositoryQueryResponse create(PluginBackupRepository br) {
        boolean locked = false;
        try {
            locked = lock(br, false);
            if (!locked) {
                return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }
            // Clearing the detached mark first means later calls with this uuid are not refused as
            // detached.
            synchronized (detachedRepos) {
                detachedRepos.remove(br.getUuid());
            }

            Utils.sleepPeacefully(500);

            String path = resolvePath(br);
            File folder = new File(path, REPO_FOLDER);
            File metadataFile = new File(folder, "metadata.txt");
            if (!folder.exists()) {
                folder.mkdir();
                // Any failure while writing the first metadata, not only an IOException, is
                // reported as PATH_NOT_EXIST.
                try {
                    BackupEmulatorMetadata metadata = new BackupEmulatorMetadata(UUID.randomUUID().toString(), Collections.emptyList());
                    FileUtils.write(metadataFile, gson.toJson(metadata), Charset.defaultCharset());
                    return new RepositoryQueryResponse(metadata.getUuid(), metadataFile.getFreeSpace(), metadataFile.getTotalSpace(), 0L, 0L, br.getDataStorageType(), br.getCompression(), br.getUseDeduplication(), 0, 0, new DateTime().getMillis());
                } catch (Throwable t) {
                    t.printStackTrace();
                    return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_NOT_EXIST);
                }
            } else {
                if (folder.canRead() && folder.canWrite()) {
                    if (metadataFile.exists()) {
                        return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_EXIST);
                    }
                } else {
                    return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION);
                }
            }
            // Reached only when the folder exists, is readable and writable, but has no
            // metadata.txt; the folder is kept and new metadata is written into it.
            BackupEmulatorMetadata metadata = new BackupEmulatorMetadata(UUID.randomUUID().toString(), Collections.emptyList());
            FileUtils.write(metadataFile, gson.toJson(metadata), Charset.defaultCharset());
            return new RepositoryQueryResponse(metadata.getUuid(), metadataFile.getFreeSpace(), metadataFile.getTotalSpace(), 0L, 0L, br.getDataStorageType(), br.getCompression(), br.getUseDeduplication(), 0, 0, new DateTime().getMillis());
        } catch (IOException e) {
            e.printStackTrace();
            return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
        } finally {
            // Unlock only when this call obtained the lock. A failed lock returns early with
            // locked still false, so another holder's lock is left in place.
            if (locked) {
                unlock(br, false);
            }
        }
    }

    /**
     * Opens an existing repository by path without checking br's uuid. The response carries the
     * uuid stored in metadata.txt, so a caller can learn a repository's identity from its path
     * alone. A missing folder and a missing metadata file both give REPO_NOT_EXIST, whereas
     * getMetadata keeps those two cases apart. The two size figures are fixed constants, not
     * measured.
     */
    @Override
    public RepositoryQueryResponse open(PluginBackupRepository br) {
        boolean locked = false;
        try {
            locked = lock(br, false);
            if (!locked) {
                return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }

            Utils.sleepPeacefully(500);


            String path = resolvePath(br);
            File folder = new File(path, REPO_FOLDER);
            File metadataFile = new File(folder, "metadata.txt");
            if (!folder.exists()) {
                return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
            } else {
                if (folder.canRead() && folder.canWrite()) {
                    if (!metadataFile.exists()) {
                        return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
                    } else {
                        String result = FileUtils.readFileToString(metadataFile, Charset.defaultCharset());
                        BackupEmulatorMetadata metadata = gson.fromJson(result, BackupEmulatorMetadata.class);

                        RepositoryQueryResponse queryResponse = new RepositoryQueryResponse(metadata.getUuid(), metadataFile.getFreeSpace(), metadataFile.getTotalSpace(), 10000000000L, 500000000L, br.getDataStorageType(), br.getCompression(), br.getUseDeduplication(), 0, 0, new DateTime().getMillis());

                        // The detached mark is cleared for the uuid read from the file, which may
                        // differ from br's uuid.
                        synchronized (detachedRepos) {
                            detachedRepos.remove(metadata.getUuid());
                        }
                        return queryResponse;
                    }
                } else {
                    return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
        } finally {
            if (locked) {
                unlock(br, false);
            }
        }
    }

    /**
     * Works like open, except that the stored uuid must equal br's uuid, otherwise OTHER is
     * returned. On success it returns the same figures as open and writes nothing.
     */
    @Override
    public RepositoryQueryResponse attach(PluginBackupRepository br) {
        boolean locked = false;
        try {
            locked = lock(br, false);
            if (!locked) {
                return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }
            // The mark is cleared before the checks below, so even a failed attach leaves the uuid
            // readable by later calls.
            synchronized (detachedRepos) {
                detachedRepos.remove(br.getUuid());
            }

            Utils.sleepPeacefully(500);

            String path = resolvePath(br);
            File folder = new File(path, REPO_FOLDER);
            File metadataFile = new File(folder, "metadata.txt");
            if (!folder.exists()) {
                return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
            } else {
                if (folder.canRead() && folder.canWrite()) {
                    if (!metadataFile.exists()) {
                        return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
                    } else {
                        String result = FileUtils.readFileToString(metadataFile, Charset.defaultCharset());
                        BackupEmulatorMetadata metadata = gson.fromJson(result, BackupEmulatorMetadata.class);
                        if (br.getUuid().equals(metadata.getUuid())) {
                            RepositoryQueryResponse queryResponse = new RepositoryQueryResponse(metadata.getUuid(), metadataFile.getFreeSpace(), metadataFile.getTotalSpace(), 10000000000L, 500000000L, br.getDataStorageType(), br.getCompression(), br.getUseDeduplication(), 0, 0, new DateTime().getMillis());

                            return queryResponse;

                        } else {
                            return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
                        }
                    }
                } else {
                    return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
        } finally {
            if (locked) {
                unlock(br, false);
            }
        }
    }

    /**
     * Only marks the uuid as detached in memory. It takes no lock and leaves the files untouched,
     * so a later open, attach, create or destroy removes the mark.
     */
    @Override
    public RepositoryResponse detach(PluginBackupRepository br) {
        synchronized (detachedRepos) {
            detachedRepos.add(br.getUuid());
        }
        return new RepositoryResponse();
    }

    /**
     * Refuses detached repositories, then loads metadata. On a load failure it returns the error
     * response built by getMetadata unchanged. Free and total space come from the disk holding
     * metadata.txt, while the size figures are the same constants as open.
     */
    @Override
    public RepositoryQueryResponse getBasicStats(PluginBackupRepository br) {
        synchronized (detachedRepos) {
            if (detachedRepos.contains(br.getUuid())) {
                return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }
        }

        Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(br);
        if (result.getTwo() == null) {
            return result.getThree();
        }
        BackupEmulatorMetadata metadata = result.getOne();
        File f = result.getTwo();

        return new RepositoryQueryResponse(metadata.getUuid(), f.getFreeSpace(), f.getTotalSpace(), 10000000000L, 500000000L, br.getDataStorageType(), br.getCompression(), br.getUseDeduplication(), 0, 0, new DateTime().getMillis());
    }

    /**
     * Deletes the whole repository folder under the exclusive lock. A missing folder counts as
     * success, so repeating destroy still returns success. A stored uuid that differs from br's
     * stops the deletion with OTHER, while a folder without metadata.txt is deleted without any
     * uuid check. Any exception, including one from parsing metadata.txt, becomes OTHER.
     */
    @Override
    public RepositoryResponse destroy(PluginBackupRepository br) {
        boolean locked = false;
        try {
            locked = lock(br, false);
            if (!locked) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }
            synchronized (detachedRepos) {
                detachedRepos.remove(br.getUuid());
            }

            String path = resolvePath(br);
            File folder = new File(path, REPO_FOLDER);
            File metadataFile = new File(folder, "metadata.txt");
            if (!folder.exists()) {
                return new RepositoryResponse();
            } else {
                if (folder.canRead() && folder.canWrite()) {
                    if (metadataFile.exists()) {
                        String result = FileUtils.readFileToString(metadataFile, Charset.defaultCharset());
                        BackupEmulatorMetadata metadata = gson.fromJson(result, BackupEmulatorMetadata.class);
                        if (!br.getUuid().equals(metadata.getUuid())) {
                            return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
                        }
                    }
                } else {
                    return new RepositoryResponse(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION);
                }
            }
            // deleteDirectory removes the self-backup files inside the folder as well as the
            // metadata.
            FileUtils.deleteDirectory(folder);
            return new RepositoryResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
        } finally {
            if (locked) {
                unlock(br, false);
            }
        }
    }

    /**
     * Removes one backup object from the metadata and saves it. An unknown backupUuid is not an
     * error: the unchanged metadata is written back and success is returned. Metadata is loaded
     * before the detached check, so a load failure is reported in preference to the detached
     * error.
     */
    @Override
    public RepositoryResponse destroyBackup(PluginBackupRepository br, String backupUuid, AbstractPluginBackupObject.SOURCE_TYPE type) {
        boolean locked = false;
        try {
            locked = lock(br, false);
            if (!locked) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }

            // getTwo() is null exactly when loading failed; getThree() then holds the error
            // response, which is returned as is.
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(br);
            if (result.getTwo() == null) {
                return result.getThree();
            }

            synchronized (detachedRepos) {
                if (detachedRepos.contains(br.getUuid())) {
                    return new RepositoryResponse(RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
                }
            }


            BackupEmulatorMetadata md = result.getOne();
            Map<String, AbstractPluginBackupObject> boMap = md.getMap();
            if (boMap.containsKey(backupUuid)) {
                md.deleteObject(backupUuid);
            }
            RepositoryResponse updateResult =  updateRepo(br, md);
            if (!updateResult.isSuccess()) {
                return updateResult;
            }
            return new RepositoryResponse();
        } finally {
            if (locked) {
                unlock(br, false);
            }
        }
    }

    /**
     * Deletes the listed savepoints from one backup object. For generic savepoints it also deletes
     * the file named after the savepoint in the repository folder, which is where createSelfBackup
     * put the copy. Listed uuids that match no savepoint are ignored, and an unknown backup uuid
     * still rewrites the metadata and returns success.
     */
    @Override
    public RepositoryResponse destroyBackupSavepoints(DestroyBackupSavepointsRequest request, AbstractPluginBackupObject.SOURCE_TYPE type) {
        boolean locked = false;
        PluginBackupRepository br = request.getBackupRepository();
        try {
            locked = lock(br, false);
            if (!locked) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }

            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(br);
            if (result.getTwo() == null) {
                return result.getThree();
            }
            synchronized (detachedRepos) {
                if (detachedRepos.contains(br.getUuid())) {
                    return new RepositoryResponse(RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
                }
            }


            BackupEmulatorMetadata md = result.getOne();
            Map<String, AbstractPluginBackupObject> boMap = md.getMap();
            if (boMap.containsKey(request.getBackupUuid())) {
                AbstractPluginBackupObject bo = boMap.get(request.getBackupUuid());
                List<? extends AbstractPluginSavepoint> savepoints = bo.getSavepoints();

                List<String> uuidList = new ArrayList<>(request.getSpDestroyList().size());

                uuidList.addAll(request.getSpDestroyList().stream().map(SavepointDestroyInfo::getUuid).collect(Collectors.toList()));

                // Using a set makes each savepoint test constant-time, and duplicate uuids in the
                // request do no harm.
                Set<String> spUuidSet = new HashSet<>(uuidList);

                // Entries are removed through the iterator, because removing from the list
                // directly while iterating over it can throw ConcurrentModificationException.
                for (Iterator<? extends AbstractPluginSavepoint> iterator = savepoints.iterator(); iterator.hasNext(); ) {
                    AbstractPluginSavepoint sp = iterator.next();
                    if (spUuidSet.contains(sp.getUuid())) {
                        if (sp instanceof GenericPluginSavepoint) {
                            String path = resolvePath(br);
                            File repoFolder = new File(path, REPO_FOLDER);
                            // deleteQuietly ignores a missing file, so a savepoint whose file is
                            // already gone is still dropped from the metadata.
                            FileUtils.deleteQuietly(new File(repoFolder, sp.getName()));
                        }
                        iterator.remove();
                    }
                }

            }
            RepositoryResponse updateResult =  updateRepo(br, md);
            if (!updateResult.isSuccess()) {
                return updateResult;
            }
            return new RepositoryResponse();
        } finally {
            if (locked) {
                unlock(br, false);
            }
        }
    }

    /**
     * Each session factory method ignores the request and returns a new emulated session built
     * only from pms, or from a fixed argument for Office 365; none of them reads this repository's
     * metadata.
     */
    @Override
    public FlrSession createSession(CreateRestoreFromBackupSessionRequest request) {
        return new FlrEmulatedSession(pms);
    }

    @Override
    public VirtualMountSession createVirtualMountSession(CreateRestoreFromBackupSessionRequest request) {
        return new VirtualMountEmulatedSession(pms);
    }

    @Override
    public OlrSession createOffice365Session(CreateRestoreFromBackupSessionRequest request) throws GenericException {
        return new Office365EmulatedSession("");
    }

    @Override
    public NasFlrSession createNasFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException {
        return new NasEmulatedFlrSession(pms);
    }

    @Override
    public FileLevelFlrSession createFileLevelFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException {
        return new FileLevelEmulatedFlrSession(pms);
    }

    /**
     * Serves two modes. A RepositoryStartMaintenanceRequest starts a run and first reports a
     * random check state for every savepoint; any other request resumes and only runs the progress
     * loop. Either way the call holds the exclusive lock for about 30 seconds, reports progress
     * each second and returns with retry set. A stop ends the loop after a 5 second pause and
     * yields CALL_STOPPED.
     */
    @Override
    public RepositoryResponse startMaintenance(RepositoryMaintenanceRequest request) {
        boolean locked = false;
        try {
            if (request instanceof RepositoryStartMaintenanceRequest) {
                // The message differs by request class because only a start request carries the
                // check-and-repair and consolidate flags.
                log.info("Starting repo maintenance for " + request.getBackupRepository().getName() + ", check and repair: " +
                        ((RepositoryStartMaintenanceRequest) request).isCheckAndRepair() + ", consolidate: " + ((RepositoryStartMaintenanceRequest) request).isConsolidate());
            } else {
                log.info("Resuming repo maintenance for " + request.getBackupRepository().getName());
            }
            // Logging happens before locking, so the start message appears even when the lock is
            // never obtained and OTHER is returned.
            locked = lock(request.getBackupRepository(), false);
            if (!locked) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }

            // Every load failure is reported as REPO_NOT_EXIST here, whatever getMetadata actually
            // found.
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(request.getBackupRepository());
            if (result.getTwo() == null) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
            }

            BackupEmulatorMetadata md = result.getOne();

            if (request instanceof RepositoryStartMaintenanceRequest) {
                List<AbstractPluginBackupObject> backupList = md.getObjects();
                for (AbstractPluginBackupObject pbo : backupList) {
                    // The two arrays are parallel: index i holds the uuid and the state of the
                    // same savepoint, in list order.
                    String[] checkedSpUuids = new String[pbo.getSavepoints().size()];
                    RepositoryMaintenanceRequest.MaintenanceListener.STATE[] checkedSpStates = new RepositoryMaintenanceRequest.MaintenanceListener.STATE[pbo.getSavepoints().size()];
                    List<? extends AbstractPluginSavepoint> savepoints = pbo.getSavepoints();
                    for (int i = 0; i < savepoints.size(); i++) {
                        AbstractPluginSavepoint ps = savepoints.get(i);
                        double random = Math.random();
                        // One random draw decides the state. A value up to 0.2 gives CORRUPTED;
                        // above 0.5 with verify on gives VERIFIED; anything else gives null. For
                        // example, 0.15 gives CORRUPTED, 0.4 gives null, and 0.8 gives VERIFIED
                        // only when isVerify() is true, otherwise null. About one savepoint in
                        // five is reported corrupted.
                        RepositoryMaintenanceRequest.MaintenanceListener.STATE checkState = random > 0.2 ? (((RepositoryStartMaintenanceRequest) request).isVerify() ? (random > 0.5 ? RepositoryMaintenanceRequest.MaintenanceListener.STATE.VERIFIED : null) : null) : RepositoryMaintenanceRequest.MaintenanceListener.STATE.CORRUPTED;
                        checkedSpUuids[i] = ps.getUuid();
                        checkedSpStates[i] = checkState;
                    }

                    // The listener gets one report per backup object, including objects without
                    // savepoints, which send two empty arrays.
                    request.getMaintenanceListener().report(pbo.getUuid(), checkedSpUuids, checkedSpStates);
                }
                // The check itself changes nothing in the model, but the metadata is saved again;
                // a write failure ends the call with OTHER before the progress loop.
                RepositoryResponse updateResult =  updateRepo(request.getBackupRepository(), md);
                if (!updateResult.isSuccess()) {
                    return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
                }
            }
            // Integer division makes 100 / 30 equal 3, so the progress reported is 300 * i: 0,
            // 300, 600, up to 8700 at the last step.
            int steps = 30;
            for (int i = 0; i < steps; i++) {
                request.getProgressListener().report(100 * (100 / steps) * i);
                // Stop is polled once per step, after reporting. The 5 second sleep before
                // breaking keeps the lock held that much longer after a stop.
                if (request.isStopped()) {
                    Utils.sleepPeacefully(5000);
                    break;
                } else {
                    Utils.sleepPeacefully(1000);
                }
            }
            log.info("Finished repo maintenance for " + request.getBackupRepository().getName());

            // isStopped() is read again here, so a stop that arrives after the last step still
            // makes the call unsuccessful with CALL_STOPPED.
            return new RepositoryResponse()
                    .setRetry(true)
                    .setSuccess(!request.isStopped())
                    .setError(request.isStopped() ? REPOSITORY_CALL_ERROR.CALL_STOPPED : null);
        } finally {
            if (locked) {
                unlock(request.getBackupRepository(), false);
            }
        }
    }

    /**
     * Runs only a timed progress loop for one backup object: 20 steps of one second each. Because
     * 100 / 20 is 5, the values reported are 500 * i, from 0 to 9500. It takes no lock and reads
     * no metadata, so it succeeds even for unknown or detached repositories. Stop handling and the
     * response fields match startMaintenance.
     */
    @Override
    public RepositoryResponse startBackupObjectMaintenance(BackupObjectMaintenanceRequest request) {
        log.info("Starting BO maintenance for " + request.getBackupObjectUuid());
        int steps = 20;
        for (int i = 0; i < steps; i++) {
            request.getProgressListener().report(100 * (100 / steps) * i);
            if (request.isStopped()) {
                Utils.sleepPeacefully(5000);
                break;
            } else {
                Utils.sleepPeacefully(1000);
            }
        }
        log.info("Finished BO maintenance for " + request.getBackupObjectUuid());

        return new RepositoryResponse()
                .setRetry(true)
                .setSuccess(!request.isStopped())
                .setError(request.isStopped() ? REPOSITORY_CALL_ERROR.CALL_STOPPED : null);
    }

    /**
     * Returns all backup objects from metadata.txt, each rebuilt as its concrete class through
     * pboFactory. On a load failure only the error code from getMetadata is passed on.
     */
    @Override
    public GetBackupObjectsResponse getBackupObjects(PluginBackupRepository br, boolean disableRpFootprint) {
        synchronized (detachedRepos) {
            if (detachedRepos.contains(br.getUuid())) {
                return new GetBackupObjectsResponse(REPOSITORY_CALL_ERROR.OTHER);
            }
        }

        Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(br);
        if (result.getTwo() == null) {
            return new GetBackupObjectsResponse(result.getThree().getError());
        }

        BackupEmulatorMetadata md = result.getOne();
        return new GetBackupObjectsResponse(md.getObjects());
    }

    /**
     * Looks one object up by uuid in the loaded metadata. An unknown uuid gives OTHER, the same
     * code as a detached repository or a uuid mismatch.
     */
    @Override
    public GetBackupObjectResponse getBackupObject(PluginBackupRepository br, String uuid, boolean disableRpFootprint) {
        synchronized (detachedRepos) {
            if (detachedRepos.contains(br.getUuid())) {
                return new GetBackupObjectResponse(REPOSITORY_CALL_ERROR.OTHER);
            }
        }
        Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(br);
        if (result.getTwo() == null) {
            return new GetBackupObjectResponse(result.getThree().getError());
        }

        BackupEmulatorMetadata md = result.getOne();

        Map<String, AbstractPluginBackupObject> boMap = md.getMap();
        if (boMap.containsKey(uuid)) {
            return new GetBackupObjectResponse(boMap.get(uuid));
        } else {
            return new GetBackupObjectResponse(REPOSITORY_CALL_ERROR.OTHER);
        }
    }

    /**
     * Overwrites metadata.txt with the whole serialized model, with no merge. The caller must
     * therefore pass metadata it loaded and changed under the repository lock, or changes written
     * in between are lost. It is synchronized on this instance, which orders writes only among
     * callers using the same emulator object. An IOException yields an unsuccessful response with
     * OTHER, which callers test with isSuccess().
     */
    public synchronized RepositoryResponse updateRepo(PluginBackupRepository br, BackupEmulatorMetadata md) {
        String serialized = gson.toJson(md);
        String path = resolvePath(br);

        File folder = new File(path, REPO_FOLDER);
        File metadataFile = new File(folder, "metadata.txt");
        try {
            FileUtils.write(metadataFile, serialized, Charset.defaultCharset());
        } catch (IOException e) {
            return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
        }
        return new RepositoryResponse();
    }

    /**
     * Loads and checks metadata.txt. It returns either (metadata, file, null) on success or (null,
     * null, error response) on failure, so callers test getTwo() for null. Failures map as
     * follows: no folder gives PATH_NOT_EXIST; missing read or write permission gives
     * PATH_INSUFFICIENT_PERMISSION; no metadata.txt gives REPO_CORRUPTED; a read error or a stored
     * uuid differing from br's gives OTHER. It does not consult the detached set, so callers check
     * that themselves.
     */
    public synchronized Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> getMetadata(PluginBackupRepository br) {
        String path = resolvePath(br);

        File folder = new File(path, REPO_FOLDER);
        File metadataFile = new File(folder, "metadata.txt");
        if (!folder.exists()) {
            return new ImmutableTriplet<>(null, null, new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_NOT_EXIST));
        } else {
            if (folder.canRead() && folder.canWrite()) {
                if (!metadataFile.exists()) {
                    return new ImmutableTriplet<>(null, null, new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_CORRUPTED));
                } else {
                    String file = null;
                    try {
                        file = FileUtils.readFileToString(metadataFile, Charset.defaultCharset());
                    } catch (IOException e) {
                        return new ImmutableTriplet<>(null, null, new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER));
                    }

                    BackupEmulatorMetadata metadata = gson.fromJson(file, BackupEmulatorMetadata.class);
                    if (br.getUuid().equals(metadata.getUuid())) {
                        return new ImmutableTriplet<>(metadata, metadataFile, null);
                    } else {
                        return new ImmutableTriplet<>(null, null, new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER));
                    }
                }
            } else {
                return new ImmutableTriplet<>(null, null, new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION));
            }
        }
    }

    /**
     * Acquires a repository lock by polling: up to 10 attempts, each failed one followed by a 5
     * second sleep, so a caller may wait about 50 seconds before getting false. A shared lock is
     * granted whenever no exclusive lock exists and raises the per-uuid count. An exclusive lock
     * needs a count of zero or none and no exclusive holder. Locks are keyed by uuid, not by
     * thread, so a thread asking twice for the exclusive lock waits and fails like any other
     * caller. Every call in this class asks for the exclusive lock.
     */
    public boolean lock(PluginBackupRepository br, boolean shared) {
        int retries = 10;
        while (retries-- > 0) {
            synchronized (repoExclusiveLocks) {
                if (shared) {
                    if (!repoExclusiveLocks.contains(br.getUuid())) {
                        if (!repoSharedLocks.containsKey(br.getUuid())) {
                            // A uuid's first shared lock starts its count at 0, so the increment
                            // below makes it 1.
                            repoSharedLocks.put(br.getUuid(), 0);
                        }
                        repoSharedLocks.put(br.getUuid(), repoSharedLocks.get(br.getUuid()) + 1);
                        return true;
                    }
                } else {
                    Integer sharedLockCount = repoSharedLocks.get(br.getUuid());

                    if ((sharedLockCount == null || sharedLockCount <= 0)
                            && !repoExclusiveLocks.contains(br.getUuid())) {
                        repoExclusiveLocks.add(br.getUuid());
                        return true;
                    }
                }
            }
            Utils.sleepPeacefully(5000);
        }
        return false;
    }

    /**
     * Releases a lock under the same monitor that lock uses. A shared release lowers the count but
     * never below zero. Both kinds then remove the uuid from the exclusive set, so a caller must
     * only unlock what it actually locked, which the locked flags in this class ensure.
     */
    public void unlock(PluginBackupRepository br, boolean shared) {
        synchronized (repoExclusiveLocks) {
            if (shared) {
                Integer sharedLockCount = repoSharedLocks.get(br.getUuid());
                if (sharedLockCount != null && sharedLockCount > 0) {
                    repoSharedLocks.put(br.getUuid(), sharedLockCount - 1);
                }
            }
            repoExclusiveLocks.remove(br.getUuid());
            System.out.println("Repo unlocked");
        }
    }

    /**
     * Reports whether detach has marked the uuid and no later create, open, attach or destroy has
     * cleared the mark.
     */
    public boolean isDetached(String uuid) {
        synchronized (detachedRepos) {
            return detachedRepos.contains(uuid);
        }
    }

    /**
     * Stores a copy of the file at request.getFilePath() in the repository folder as a new FULL
     * savepoint of the self-backup object. After taking the exclusive lock it waits up to five
     * seconds in one-second slices. A stop seen then is thrown as StoppedActionException and
     * answered with CALL_STOPPED, and the lock is still released in the finally block. Any other
     * failure, such as an unreadable source file, becomes OTHER.
     */
    @Override
    public RepositoryResponse createSelfBackup(CreateSelfBackupRequest request) {
        boolean locked = false;
        PluginBackupRepository br = request.getBackupRepository();
        try {

            locked = lock(request.getBackupRepository(), false);
            if (!locked) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }

            for (int i = 0; i < 5; i++) {
                Utils.sleepPeacefully(1000);
                if (request.isStopped()) {
                    break;
                }
            }
            // Checked again after the loop, because the loop also ends after five seconds without
            // a stop.
            if (request.isStopped()) {
                throw new StoppedActionException();
            }
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(br);
            if (result.getTwo() == null) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
            }

            BackupEmulatorMetadata md = result.getOne();
            Map<String, AbstractPluginBackupObject> boMap = md.getMap();
            GenericPluginBackupObject bo = null;
            // The same timestamp serves as the savepoint's creation time and the object's last
            // update.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            String spUuid = UUID.randomUUID().toString();
            GenericPluginSavepoint aps = new GenericPluginSavepoint();
            // Consumed sizes are set only for INCREMENTAL_WITH_FULL_BACKUPS repositories: 1200000
            // for this savepoint and 11000000 for a newly created object. For other storage types
            // they stay null.
            aps.setCreated(now)
                    .setName(SELF_BACKUP_OBJECT_NAME)
                    .setUuid(spUuid)
                    .setConsumedSize(isFullWithInc(request) ? 1200000L : null)
                    .setSourceItemMetadata(request.getMetadata())
                    .setType(SAVEPOINT_TYPE.FULL);
            // Only the first object with source type SELF_BACKUP is reused, and each self-backup
            // adds one FULL savepoint to it and updates its time. A new object is created only
            // when none exists.
            for (AbstractPluginBackupObject obj : boMap.values()) {
                // The cast holds for objects this method creates, which are
                // GenericPluginBackupObject. Any other class carrying this source type would throw
                // here, and the catch below would report OTHER.
                if (AbstractPluginBackupObject.SOURCE_TYPE.SELF_BACKUP.equals(obj.getSourceType())) {
                    bo = (GenericPluginBackupObject) obj;
                    break;
                }
            }
            if (bo != null) {
                List<GenericPluginSavepoint> savepoints = bo.getSavepoints();
                savepoints.add(aps);
                bo.setLastUpdated(now);
            } else {
                List<GenericPluginSavepoint> savepoints = new ArrayList<>(5);
                savepoints.add(aps);
                bo = new GenericPluginBackupObject();
                bo.setSavepoints(savepoints)
                        .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SELF_BACKUP)
                        .setUuid(UUID.randomUUID().toString())
                        .setConsumedSize(isFullWithInc(request) ? 11000000L : null)
                        .setLastUpdated(now);
                md.addOrUpdateObject(bo);
            }

            String path = resolvePath(br);
            File folder = new File(path, REPO_FOLDER);
            File metadataFile = new File(folder, "metadata.txt");
            // The copy keeps the source file's name, so a later self-backup of a file with the
            // same name overwrites the earlier copy in the folder.
            File srcFile = new File(request.getFilePath());
            File destFile = new File(folder, srcFile.getName());
            FileUtils.copyFile(srcFile, destFile);
            // getSelfBackup and destroyBackupSavepoints find the stored file in the repository
            // folder by this name.
            aps.setName(destFile.getName());
            // Metadata is written only after the copy succeeds, so a failed copy leaves
            // metadata.txt without the new savepoint. The write here goes directly to the file,
            // without updateRepo.
            FileUtils.write(metadataFile, gson.toJson(md), Charset.defaultCharset());
        } catch (StoppedActionException ex) {
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_STOPPED);
        } catch (Exception e) {
            e.printStackTrace();
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
        } finally {
            if (locked) {
                unlock(br, false);
            }
        }
        // Reached only when the try block finished without returning early.
        return new RepositoryResponse();
    }

    /**
     * True when the repository keeps incremental backups with full backups; createSelfBackup sets
     * consumed sizes only in that case.
     */
    private boolean isFullWithInc(CreateSelfBackupRequest request) {
        return request.getBackupRepository().getDataStorageType() ==
                RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
    }

    /**
     * Copies a stored self-backup back out. It finds the object by request.getBackupUuid(), takes
     * the name of the savepoint whose uuid equals the recovery point uuid, and copies that file
     * from the repository folder to the request's target file. Any exception, such as an unknown
     * backup uuid leaving bo null or a failed copy, is reported as OTHER. It only reads metadata,
     * yet still takes the exclusive lock.
     */
    @Override
    public RepositoryResponse getSelfBackup(GetSelfBackupRequest request) {
        boolean locked = false;
        PluginBackupRepository br = request.getBackupRepository();
        try {
            locked = lock(request.getBackupRepository(), false);
            if (!locked) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }

            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(br);
            if (result.getTwo() == null) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
            }

            BackupEmulatorMetadata md = result.getOne();
            Map<String, AbstractPluginBackupObject> boMap = md.getMap();
            String backupUuid = request.getBackupUuid();
            String recoveryPoint = request.getRecoveryPointUuid();
            // The cast holds for objects created by createSelfBackup, which are
            // GenericPluginBackupObject.
            GenericPluginBackupObject bo = (GenericPluginBackupObject)boMap.get(backupUuid);
            List<GenericPluginSavepoint> savepoints = bo.getSavepoints();
            String fileName = "";
            for (GenericPluginSavepoint sp : savepoints) {
                if (sp.getUuid().equals(recoveryPoint)) {
                    fileName = sp.getName();
                    break;
                }
            }

            String path = resolvePath(br);
            File folder = new File(path, REPO_FOLDER);
            File srcFile = new File(folder, fileName);
            File destFile = request.getTargetFile();
            FileUtils.copyFile(srcFile, destFile);
        } catch (Exception e) {
            e.printStackTrace();
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
        } finally {
            if (locked) {
                unlock(br, false);
            }

        }
        return new RepositoryResponse();
    }

    /**
     * Every repository folder in this class is derived from this method, so the same repository
     * path always maps to the same folder. Paths other than object-storage ones are used exactly
     * as given.
     */
    private String resolvePath(PluginBackupRepository br) {
        String path = br.getPath();
        // Object storage locations are emulated by a local folder in the temp directory
        if (path.startsWith("s3") || path.startsWith("wasabi")) {
            path = System.getProperty("java.io.tmpdir") + path.replaceAll("[:/\\\\]", "_");
        }
        return path;
    }

    /**
     * Only waits five seconds and reports success. It changes neither metadata nor files and takes
     * no repository lock.
     */
    @Override
    public RepositoryResponse lockSavepointObject(SetObjectLockRequest request) {
        Utils.sleepPeacefully(5000);
        return new RepositoryResponse();
    }

    /**
     * Performs no repair. Under the exclusive lock it runs the same checks as attach, including
     * the uuid match, and returns the same statistics. Unlike attach, it leaves any detached mark
     * as it is.
     */
    @Override
    public RepositoryResponse repairRepository(RepositoryRepairRequest request) {
        boolean locked = false;
        PluginBackupRepository br = request.getBackupRepository();
        try {
            locked = lock(br, false);
            if (!locked) {
                return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }

            Utils.sleepPeacefully(500);

            String path = resolvePath(br);
            File folder = new File(path, REPO_FOLDER);
            File metadataFile = new File(folder, "metadata.txt");
            if (!folder.exists()) {
                return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
            } else {
                if (folder.canRead() && folder.canWrite()) {
                    if (!metadataFile.exists()) {
                        return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
                    } else {
                        String result = FileUtils.readFileToString(metadataFile, Charset.defaultCharset());
                        BackupEmulatorMetadata metadata = gson.fromJson(result, BackupEmulatorMetadata.class);
                        if (br.getUuid().equals(metadata.getUuid())) {
                            return new RepositoryQueryResponse(metadata.getUuid(), metadataFile.getFreeSpace(), metadataFile.getTotalSpace(), 10000000000L, 500000000L, br.getDataStorageType(), br.getCompression(), br.getUseDeduplication(), 0, 0, new DateTime().getMillis());
                        } else {
                            return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
                        }
                    }
                } else {
                    return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.OTHER);
        } finally {
            if (locked) {
                unlock(br, false);
            }
        }
    }

    @Override
    public RepositoryResponse repairSpaceReclaim(RepositoryRepairSpaceReclaimRequest request) {
        return null;
    }

    @Override
    public RepositoryResponse revertRepositoryMetadata(PluginBackupRepository br) {
        return null;
    }

    @Override
    public RepositoryResponse removeRepositoryMetadataBackup(PluginBackupRepository br) {
        return null;
    }

    @Override
    public RepositoryResponse releaseBackup(ReleaseBackupRequest releaseBackupRequest) {
        return null;
    }

    /**
     * Replaces the source item metadata of each savepoint, in any backup object, whose uuid equals
     * request.getSavepointId(), then saves. An unknown uuid changes nothing but still rewrites the
     * file and succeeds. A save failure gives TRANSPORTER_UNAVAILABLE. Stop is checked only at the
     * end, after saving, so a stopped call reports CALL_STOPPED with the new metadata already on
     * disk.
     */
    @Override
    public RepositoryResponse updateSavepointMetadata(UpdateSavepointMetadataRequest request) {
        boolean locked = false;
        try {
            String savepointUuid = request.getSavepointId();
            locked = lock(request.getBackupRepository(), false);
            if (!locked) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.OTHER);
            }

            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(request.getBackupRepository());
            if (result.getTwo() == null) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
            }

            BackupEmulatorMetadata md = result.getOne();
            List<AbstractPluginBackupObject> backupList = md.getObjects();
            for (AbstractPluginBackupObject pbo : backupList) {
                for (AbstractPluginSavepoint ps : pbo.getSavepoints()) {
                    // Matching does not stop at the first hit, so a uuid present in several
                    // objects is updated in all of them.
                    if (ps.getUuid().equals(savepointUuid)) {
                        ps.setSourceItemMetadata(request.getMetadata());
                    }
                }
            }

            RepositoryResponse updateResult =  updateRepo(request.getBackupRepository(), md);
            if (!updateResult.isSuccess()) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE);
            }


            return new RepositoryResponse()
                    .setRetry(true)
                    .setSuccess(!request.isStopped())
                    .setError(request.isStopped() ? REPOSITORY_CALL_ERROR.CALL_STOPPED : null);
        } finally {
            if (locked) {
                unlock(request.getBackupRepository(), false);
            }
        }
    }
}
