/*
 * Builds the tape view of one backup object as a TapeBackupObjectDto. It scans the object's
 * cartridges for offline and free flags, location names and block sizes. It reads savepoint dates
 * and counts either from a precomputed mining row or from the object itself. It then asks
 * TapeBackupService and BackupObjectService for completeness, unknown-savepoint, broken-savepoint
 * and encryption state, and keeps nothing between calls beyond its injected services.
 */
package com.company.product.services.tape.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.mining.dto.TapeBackupResultTransformer;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TapeBackupDtoConverter {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * The transformer is optional: when given, it supplies the last savepoint date and the
     * savepoint and cartridge counts; when null, these come from bo's own savepoint list and
     * cartridge set. A null bo returns null.
     */
    public TapeBackupObjectDto toDto(BackupObject bo, TapeBackupResultTransformer transformer) throws TapeBackupServiceException {
        if (bo == null) {
            return null;
        }

        // Both flags are sticky: once any cartridge is offline or marked as free they stay true
        // for the rest of the loop, so cartridges in states ONLINE, OFFLINE, ONLINE leave
        // isOffline true.
        boolean isOffline = false;
        boolean isMarkedAsFree = false;
        Set<TapeCartridge> cartridges = tapeCartridgeService.getListByBo(bo);
        // A null cartridge set is handled like an empty one, giving no location names, null block
        // sizes and a cartridge count of 0 when no transformer supplies one.
        if (cartridges == null) {
            cartridges = Collections.emptySet();
        }

        Set<String> setLocationNames = new HashSet<>();
        Integer deviceBlockSize = null;
        Integer cartridgeInitializedBlockSize = null;
        int i = 0;
        for (TapeCartridge cartridge : cartridges) {
            if (!isOffline) {
                isOffline = cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE;
            }
            if (!isMarkedAsFree) {
                isMarkedAsFree = cartridge.isMarkedAsFree();
            }
            // A cartridge without a location adds an empty string, and the set collapses repeated
            // names so each appears once, in HashSet order.
            setLocationNames.add(cartridge.getLocation() != null ? cartridge.getLocation().getName() : "");

            // Only the first cartridge in the set's iteration order supplies the device and
            // initialized block sizes; later cartridges are not compared.
            if (i == 0) {
                if (cartridge.getDevice() != null) {
                    deviceBlockSize = cartridge.getDevice().getBlockSize();
                }

                cartridgeInitializedBlockSize = cartridge.getBlockSize();
            }

            i++;
        }

        List<Savepoint> savepoints = bo.getSavepoints();
        // The first savepoint date is taken from the head of bo's list as returned, and is null
        // for an empty list.
        DateTime firstSp = savepoints.isEmpty() ? null : savepoints.get(0).getCreated();
        DateTime lastSp;
        // With a transformer the last date comes from the mining row rather than from the tail of
        // the list.
        if (transformer != null) {
            lastSp = transformer.getLastSavepoint();
        } else {
            lastSp = savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1).getCreated();
        }

        List<String> locationNames = new ArrayList<>(setLocationNames);
        boolean incompleteBackup = !tapeBackupService.hasCompleteSavepoint(bo);
        // The job counts as existing only when bo has a job UUID and a Job with that uuid is
        // found; a null UUID skips the lookup.
        boolean existsJob = bo.getJobUuid() != null && gr.exists(Job.class, "uuid", bo.getJobUuid());
        boolean containOnlyUnknownSavepoint = tapeBackupService.containOnlyUnknownSavepoint(bo);

        // The response's pair holds the encryption state in its first slot and the password state
        // in its second; both are mapped to the DTO enums below.
        CheckEncryptionStateResponse response = backupObjectService.getBackupObjectEncryptionState(bo);

        return new TapeBackupObjectDto()
                .setVid(InventoryTypeService.toVid(bo))
                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType()))
                .setSourceType(DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, bo.getSourceType()))
                .setName(bo.getName())
                .setLocationNames(locationNames)
                .setSavepointCount(transformer != null ? transformer.getSavepointCount() : savepoints.size())
                .setTapeCartridgeCount(transformer != null ? transformer.getTapeCartridgeCount() : cartridges.size())
                .setFirstSavepoint(firstSp)
                .setLastSavepoint(lastSp)
                .setOffline(isOffline)
                .setMarkedAsFree(isMarkedAsFree)
                .setIncompleteBackups(incompleteBackup)
                .setLockReasons(null)
                .setJobName(bo.getJobName())
                .setJobUuid(bo.getJobUuid())
                .setIsExistJob(existsJob)
                .setUuid(bo.getUuid())
                .setChildBackupObjectUuids(bo.getChildBackupObjectUuids())
                .setIsChild(bo.isChild())
                .setVmTemplate(bo.isVmTemplate())
                .setDeviceBlockSize(deviceBlockSize)
                .setCartridgeInitializedBlockSize(cartridgeInitializedBlockSize)
                .setTotalSize(bo.getTotalTapeSavepointConsumedSize())
                .setCorruptedOrInaccessibleSavepointReason(tapeBackupService.getBrokenSavepointReason(bo))
                .setAccessible(bo.isAccessible())
                .setContainOnlyUnknownSavepoint(containOnlyUnknownSavepoint)
                .setEncryptionState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_STATE.class, response.getEncryptionState().getOne()))
                .setPasswordState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_PASSWORD_STATE.class, response.getEncryptionState().getTwo()))
                .setCanProvidePassword(response.canProvidePassword());
    }

}
