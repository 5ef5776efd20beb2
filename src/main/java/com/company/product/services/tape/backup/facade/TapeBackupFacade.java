/*
 * Serves the read side of the tape backup remote API, each public method requiring the tape backup
 * view permission. Backup object lists come from the data mining service: each row is reloaded as
 * a BackupObject, converted by TapeBackupDtoConverter together with its mining row, then filtered
 * in memory by encryption and password state. Savepoint listing expands every savepoint into one
 * row per tape backup part, carrying corrupted and inaccessible states forward along incremental
 * chains in creation order, and then sorts by the requested column. Failures inside the try blocks
 * are wrapped in TapeBackupManagementException, and the closure-based methods do their reads
 * through gr.readAndReturn.
 */
package com.company.product.services.tape.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.tape.backup.TapeBackupManagement;
import com.company.product.api.services.tape.backup.TapeBackupManagementException;
import com.company.product.api.services.tape.backup.dto.ListSavepointRequest;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.api.services.tape.backup.dto.TapeParentSavepointDto;
import com.company.product.api.services.tape.backup.dto.TapeSavepointDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.model.TapeBackupObjectFilter;
import com.company.product.services.tape.backup.mining.TapeBackupDataMiningService;
import com.company.product.services.tape.backup.mining.dto.TapeBackupResultTransformer;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(TapeBackupManagement.class)
public class TapeBackupFacade implements TapeBackupManagement {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TapeBackupDataMiningService tapeBackupDataMiningService;

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private TapeBackupDtoConverter tapeBackupDtoConverter;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /**
     * Lists backup objects matching the request's filter, one DTO per mining row that passes the
     * encryption and password checks.
     */
    @Override
    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_TAPE_BACKUP")
    public ListResponse<TapeBackupObjectDto> getBackupObjects(final ListRequest listRequest) throws TapeBackupManagementException {
        try {
            // The mining service evaluates the request's criteria, converted to
            // TapeBackupObjectFilter terms, and returns rows plus a total count.
            ListResult listResult = tapeBackupDataMiningService.getBackupObjectsByFilterCriteria(
                    FilterUtils.convertCriteria(TapeBackupObjectFilter.class, listRequest.getFilter()));

            List<TapeBackupResultTransformer> listBos = listResult.getList();

            List<TapeBackupObjectDto> dtos = new ArrayList<>(listBos.size());
            for (TapeBackupResultTransformer result : listBos) {
                // Each row is reloaded as a full BackupObject by id, and the row itself is passed
                // on so counts and the last savepoint date come from the mining result.
                BackupObject bo = gr.get(BackupObject.class, result.getId());
                TapeBackupObjectDto dto = tapeBackupDtoConverter.toDto(bo, result);

                // Encryption and password criteria are checked here against the converted DTO,
                // because those states come from BackupObjectService per object; a row is skipped
                // when such a criterion is present and its value differs from the state's string
                // form.
                if ((listRequest.containsCriterion(TapeBackupObjectFilter.ENCRYPTION.toString()) &&
                        !dto.getEncryptionState().toString().equals(listRequest.getStringValue(TapeBackupObjectFilter.ENCRYPTION.toString())))
                        ||
                        (listRequest.containsCriterion(TapeBackupObjectFilter.PASSWORD.toString()) &&
                                !dto.getPasswordState().toString().equals(listRequest.getStringValue(TapeBackupObjectFilter.PASSWORD.toString())))) {
                    continue;
                }

                dtos.add(dto);
            }

            // The total is the mining result's count, taken before the in-memory encryption and
            // password check.
            return new ListResponse<>(dtos, listResult.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new TapeBackupManagementException(t);
        }
    }

    /**
     * Lists the tape savepoint rows of one backup object named by the request's target vid; the
     * query is restricted to that object and sorted by date, and the requested column is then
     * applied to the built rows.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_BACKUP")
    public ListResponse<TapeSavepointDto> getSavepoints(final ListSavepointRequest listRequest) throws TapeBackupManagementException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Identifiable identifiable = InventoryUtils.get(gr, listRequest.getTargetVid());
                    // An unknown vid fails with the common.no.item message, which the outer catch
                    // wraps.
                    ValidationUtils.assertNotNull(identifiable, "common.no.item");

                    // Only backup objects are supported targets; any other inventory item raises
                    // FeatureNotSupportedException.
                    if (identifiable instanceof BackupObject) {
                        BackupObject bo = (BackupObject) identifiable;

                        DataFilterCriterion criterion = new DataFilterCriterion()
                                .setType(DataFilterCriterion.TYPE.EQ)
                                .setName(SavepointFilter.BO_ID.toString())
                                .setValue(bo.getId().toString());

                        DataFilter filter = listRequest.getFilter();

                        // The requested sort column must be read here, before the sort is
                        // overwritten with the date field below; otherwise tape name and
                        // expiration date ordering would be lost.
                        boolean isTapeNameColumn = filter.getSort().equals(SavepointFilter.TAPE_NAME.getField());
                        boolean isExpirationDateColumn = filter.getSort().equals(SavepointFilter.EXPIRATION_DATE.getField());

                        if (filter.getCriteria() != null) {
                            // The criterion limiting results to this backup object is added to the
                            // request's own criteria, or set as a one-item list when there are
                            // none.
                            filter.getCriteria().add(criterion);
                        } else {
                            filter.setCriteria(Collections.singletonList(criterion));
                        }

                        // The query is always sorted by savepoint date; tape name and expiration
                        // date belong to the built rows, so ordering by them happens in memory
                        // afterwards.
                        filter.setSort(SavepointFilter.DATE.toString());
                        ListResult list = gr.getList(Savepoint.class, FilterUtils.convertCriteria(SavepointFilter.class, filter));

                        List<TapeSavepointDto> dtoList = toTapeSavepointDtoList(bo, list.getList());
                        // One savepoint can yield several rows, one per tape backup part, so the
                        // count is the larger of the rows built and the query total; for example 3
                        // savepoints spread over 5 parts against a query total of 3 reports 5.
                        Integer totalCount = dtoList.size() > list.getTotalCount().intValue() ? dtoList.size() : list.getTotalCount().intValue();
                        // The in-memory sort uses the column captured earlier and the request's
                        // ascending flag, reversing the comparator for descending order; any other
                        // column falls back to savepoint date.
                        if (isTapeNameColumn) {
                            Comparator<TapeSavepointDto> comparing = Comparator.comparing(TapeSavepointDto::getTapeName);
                            dtoList.sort(filter.getSortAsc() ? comparing : comparing.reversed());
                        } else if (isExpirationDateColumn) {
                            Comparator<TapeSavepointDto> comparing = Comparator.comparing(TapeSavepointDto::getExpirationDate);
                            dtoList.sort(filter.getSortAsc() ? comparing : comparing.reversed());
                        } else {
                            Comparator<TapeSavepointDto> comparing = Comparator.comparing(TapeSavepointDto::getDate);
                            dtoList.sort(filter.getSortAsc() ? comparing : comparing.reversed());
                        }

                        return (T) new ListResponse<>(dtoList, totalCount);
                    } else {
                        throw new FeatureNotSupportedException();
                    }
                }
            });

        } catch (Throwable t) {
            throw new TapeBackupManagementException(t);
        }
    }

    /**
     * Lists the savepoints an incremental savepoint depends on, one row per tape backup of each
     * parent; the id is validated before any read and outside the wrapping try.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_BACKUP")
    public ListResponse<TapeParentSavepointDto> getParentSavepoints(Long spId) throws TapeBackupManagementException {
        ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");

        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Savepoint spChild = gr.get(Savepoint.class, spId);
                    // A full savepoint has no parents, so an empty list with total 0 is returned
                    // without asking the tape backup service.
                    if (spChild.getType() == Savepoint.TYPE.FULL) {
                        return (T) new ListResponse<>(Collections.<TapeParentSavepointDto>emptyList(), 0);
                    }

                    List<Savepoint> savepoints = tapeBackupService.getParentSavepoints(spChild);
                    List<TapeParentSavepointDto> parentList = new ArrayList<>();

                    for (Savepoint sp : savepoints) {
                        List<TapeBackup> tapeBackups = sp.getTapeBackups();

                        // A parent stored on a single tape backup is listed as is; when it has
                        // several, only its linked tape backups are used, so parts outside the
                        // chain are left out.
                        if (tapeBackups.size() > 1) {
                            tapeBackups = sp.getLinkedTapeBackups();
                        }

                        for (TapeBackup tapeBackup : tapeBackups) {
                            TapeParentSavepointDto dto = new TapeParentSavepointDto()
                                    .setId(sp.getId())
                                    .setDate(sp.getCreated())
                                    .setTapeCartridgeId(tapeBackup.getTapeCartridge().getId())
                                    .setTapeCartridgeName(tapeBackup.getTapeCartridge().getName());

                            parentList.add(dto);
                        }
                    }

                    // A parent can appear once per tape backup, and the total equals the number of
                    // rows built.
                    return (T) new ListResponse<>(parentList, parentList.size());
                }
            });
        } catch (Throwable t) {
            throw new TapeBackupManagementException(t);
        }
    }

    /**
     * Returns one backup object found through the tape backup service; the converter gets no
     * mining row, so counts and the last savepoint date come from the object's own savepoints and
     * cartridges.
     */
    @Override
    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_TAPE_BACKUP")
    public TapeBackupObjectDto getBackupObject(long tapeBackupId) throws TapeBackupManagementException {
        ValidationUtils.assertValidId(tapeBackupId, "common.error.valid.id", "tapeBackupId");
        try {
            BackupObject bo = tapeBackupService.getExistingBo(tapeBackupId);
            ValidationUtils.assertNotNull(bo, "common.no.item");

            return tapeBackupDtoConverter.toDto(bo, null);
        } catch (Throwable t) {
            throw new TapeBackupManagementException(t);
        }
    }

    /**
     * Turns one backup object's savepoints into tape rows, newest first, with corrupted and
     * inaccessible flags resolved along incremental chains.
     */
    private List<TapeSavepointDto> toTapeSavepointDtoList(BackupObject bo, List<Savepoint> savepointList)
            throws TapeBackupServiceException {

        try {
            // The block size check depends only on the backup object, so it is computed once
            // outside the closure and applied to every row.
            final Boolean isUnsuitableBlockSize = isUnsuitableBlockSize(bo);
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {

                    // The loop works on the entities returned by gr.reattach inside this read, not
                    // on the passed-in list.
                    List<Savepoint> savepoints = gr.reattach(savepointList);
                    List<TapeSavepointDto> tapeSavepointDtoList = new ArrayList<>(savepoints.size());

                    // Ascending creation order puts each predecessor before its incremental
                    // successors, which the set lookups below rely on, since the sets only hold
                    // savepoints already processed.
                    savepoints = savepoints.stream()
                            .sorted(Comparator.comparing(Savepoint::getCreated))
                            .collect(Collectors.toList());

                    // UUIDs of savepoints already found inaccessible or corrupted, consulted by
                    // later incremental savepoints.
                    Set<String> inaccessibleSet = new HashSet<>();
                    Set<String> corruptedSet = new HashSet<>();

                    for (Savepoint sp : savepoints) {
                        boolean isIncremental = sp.getType().equals(Savepoint.TYPE.INCREMENTAL);
                        boolean fullySp = tapeBackupService.isFullySavepoint(sp);

                        LinkedList<TapeBackup> linkedTapeBackups = sp.getLinkedTapeBackups();
                        // The linked list is reversed in place, and this order is kept for the
                        // savepoint's rows because the final date sort is stable.
                        Collections.reverse(linkedTapeBackups);

                        boolean isAnyInaccessible = linkedTapeBackups.stream()
                                .anyMatch(TapeBackup::isInaccessible);

                        // A savepoint that is not fully present on tape counts as corrupted even
                        // when none of its linked parts is flagged.
                        boolean isAnyCorrupted = !fullySp || linkedTapeBackups.stream()
                                .anyMatch(TapeBackup::isCorrupted);

                        // An incremental savepoint inherits the state of the savepoint it is based on
                        if (isIncremental && sp.getPreviousUuid() != null) {
                            // These assignments add the predecessor's state to the values computed
                            // above. It is also corrupted when its predecessor no longer exists or
                            // was marked corrupted.
                            isAnyInaccessible = isAnyInaccessible || inaccessibleSet.contains(sp.getPreviousUuid());
                            Savepoint preSavepoint = gr.getSingleByAttribute(Savepoint.class, null, "uuid", sp.getPreviousUuid());
                            isAnyCorrupted = isAnyCorrupted || preSavepoint == null || corruptedSet.contains(sp.getPreviousUuid());
                        }

                        if (isAnyInaccessible) {
                            inaccessibleSet.add(sp.getUuid());
                        }

                        if (isAnyCorrupted) {
                            corruptedSet.add(sp.getUuid());
                        }

                        // Every linked part becomes a row carrying the savepoint-level corrupted
                        // and inaccessible flags.
                        for (TapeBackup tapeBackup : linkedTapeBackups) {
                            tapeSavepointDtoList.add(toDto(fullySp, tapeBackup, linkedTapeBackups, isAnyCorrupted, isAnyInaccessible, isUnsuitableBlockSize));
                        }

                        List<TapeBackup> tapeBackups = sp.getTapeBackups();
                        // Parts outside the linked chain become extra rows always marked corrupted
                        // and not inaccessible; a savepoint with three tape backups of which two
                        // are linked yields two normal rows and one such row.
                        if (tapeBackups.size() != linkedTapeBackups.size()) {
                            List<TapeBackup> incompleteParts = tapeBackups.stream()
                                    .filter(tapeBackup -> !linkedTapeBackups.contains(tapeBackup))
                                    .collect(Collectors.toList());

                            for (TapeBackup tapeBackup : incompleteParts) {
                                tapeSavepointDtoList.add(toDto(fullySp, tapeBackup, linkedTapeBackups, true, false, isUnsuitableBlockSize));
                            }

                            if (isAnyCorrupted) {
                                corruptedSet.add(sp.getUuid());
                            }
                        }
                    }

                    // Final order is newest savepoint first; rows of one savepoint keep their
                    // earlier relative order.
                    tapeSavepointDtoList = tapeSavepointDtoList.stream()
                            .sorted(Comparator.comparing(TapeSavepointDto::getDate).reversed())
                            .collect(Collectors.toList());

                    return (T) tapeSavepointDtoList;
                }
            });
        } catch (Throwable t) {
            // Wrapped as TapeBackupServiceException, which the calling getSavepoints wraps again
            // in TapeBackupManagementException.
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Builds one row for a tape backup part from its savepoint, that savepoint's backup object,
     * the cartridge and the savepoint's encryption state.
     */
    private TapeSavepointDto toDto(boolean fullySp, TapeBackup tapeBackup,
                                   LinkedList<TapeBackup> linkedBackups, boolean corruptedSp,
                                   boolean isInaccessibleSavepoint, boolean isUnsuitableBlockSize) {
        Savepoint sp = tapeBackup.getSavepoint();
        BackupObject bo = tapeBackupService.getExistingBo(sp.getBackupObjectSavepointId());
        TapeCartridge cartridge = tapeBackup.getTapeCartridge();
        boolean isPartial = tapeBackup.isPartial();
        ApiConstants.BACKUP_TYPE type = DtoHelperService.convertTo(ApiConstants.BACKUP_TYPE.class, sp.getType());

        // A partial part outside the linked chain reports its type as UNKNOWN; partial parts
        // inside the chain keep the savepoint's type.
        if (isPartial && !linkedBackups.contains(tapeBackup)) {
            type = ApiConstants.BACKUP_TYPE.UNKNOWN;
        }

        CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
        Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();

        // A missing consumed size is reported as 0, and the row is inaccessible either from the
        // savepoint-level flag or when the backup object is not accessible on this part's
        // cartridge.
        return new TapeSavepointDto()
                .setId(tapeBackup.getId())
                .setSpId(sp.getId())
                .setName(sp.getName())
                .setSize(tapeBackup.getConsumedSize() != null ? tapeBackup.getConsumedSize() : 0)
                .setDate(sp.getCreated())
                .setExpirationDate(sp.getExpirationDate())
                .setProtectedPolicy(sp.getProtectedPolicy() != null ? DtoHelperService.convertTo
                        (SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()) : null)
                .setType(type)
                .setLast(tapeBackup.getLast())
                .setPartial(isPartial)
                .setFullySp(fullySp)
                .setBoId(bo.getId())
                .setBoVid(InventoryTypeService.toVid(bo))
                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType()))
                .setSourceType(DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, bo.getSourceType()))
                .setTapeCartridgeId(cartridge.getId())
                .setTapeName(cartridge.getName())
                .setCorrupted(corruptedSp)
                .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
                .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                .setCanProvidePassword(encryptionStateResponse.canProvidePassword())
                .setInaccessible(isInaccessibleSavepoint || !bo.isAccessibleBoInTape(cartridge))
                .setUnsuitableBlockSize(isUnsuitableBlockSize);
    }

    /**
     * Reports a mismatch only when the first cartridge in the set's iteration order has both a
     * device block size and an initialized block size and they differ; device 64 against cartridge
     * 128 gives true, while an empty or null set, a missing device, or equal sizes give false.
     */
    private Boolean isUnsuitableBlockSize(BackupObject bo) {
        Set<TapeCartridge> cartridges = tapeCartridgeService.getListByBo(bo);
        if (cartridges == null) {
            cartridges = Collections.emptySet();
        }

        Integer deviceBlockSize = null;
        Integer cartridgeInitializedBlockSize = null;
        int i = 0;
        for (TapeCartridge cartridge : cartridges) {
            if (i == 0) {
                if (cartridge.getDevice() != null) {
                    deviceBlockSize = cartridge.getDevice().getBlockSize();
                }

                cartridgeInitializedBlockSize = cartridge.getBlockSize();
            }

            i++;
        }

        return deviceBlockSize != null
                && cartridgeInitializedBlockSize != null
                && !deviceBlockSize.equals(cartridgeInitializedBlockSize);
    }

}
