/*
 * Merges a plugin-reported backup object and its savepoints from a tape cartridge into the
 * persisted BackupObject, creating the object if its UUID is unknown and updating it otherwise.
 * createOrUpdate refreshes the object's stats, info and source type, then walks the plugin
 * savepoints. Each one either becomes a new Savepoint through createTapeSavepoint or is merged
 * into a matching existing one through updateTapeSavepoint. Per-tape TapeBackup parts are built
 * and updated by CreateOrUpdateTapeSavepointOperation. The integration chosen by the object's
 * hvType wraps plugin savepoints, so hvType must be set before any savepoint is processed.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginSavepoint;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.model.BackupObjectVmInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CreateOrUpdateTapeBackupObjectOperation extends AbstractCreateOrUpdateBackupObjectOperation {

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private CreateOrUpdateTapeSavepointOperation createOrUpdateTapeSavepointOperation;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Runs in its own new transaction and rolls back on any Throwable, so a failed cartridge entry
     * does not undo an enclosing caller's work.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public CreateOrUpdateBackupObjectResponse createOrUpdate(TapeCartridge cartridge, AbstractPluginBackupObject pbo)
            throws BackupObjectServiceException {
        // A null result selects the create path; a non-null one means every field below is
        // overwritten or merged onto the stored object.
        BackupObject bo = getBoByUuid(pbo.getUuid());
        try {
            // if there is no such backup object try to create a new backup object
            // and save it into the DB
            if (bo == null) {
                alerter.l7info(Options.prefixedBy(cartridge),
                        "services.bo.create.start1");
                alerterBackupLifecycle.l7info("services.tape.bo.lifecycle.discover",pbo.getUuid(),
                        pbo.getName());
                // Child UUIDs are copied only for non-child objects and only at creation; an
                // existing object keeps its stored child list.
                bo = new BackupObject().setIsChild(pbo.getIsChild());
                if (!bo.isChild()) {
                    bo.setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
                }
            } else {
                alerter.l7info(Options.prefixedBy(cartridge, bo),
                        "services.bo.create.start2");
            }
            alerter.l7info(Options.prefixedBy(cartridge),
                    "services.bo.create.start3", pbo.getUuid());

            // Stats, VM info and state info are reused when present so that their other fields
            // survive; only consumed size is refreshed from the plugin.
            BackupObjectStats stats = bo.getStats() == null ? new BackupObjectStats() : bo.getStats();
            stats.setConsumed(pbo.getConsumedSize());

            // adjust info
            BackupObjectVmInfo vmInfo = bo.getVmInfo() == null ? new BackupObjectVmInfo() : bo.getVmInfo();
            // A fresh state starts with no alert, zero progress and NONE status; an existing state
            // is left untouched.
            BackupObjectStateInfo stateInfo = bo.getStateInfo() == null ?
                    new BackupObjectStateInfo().setAlert(null).setProgress(0).setStatus(BackupObjectStateInfo.STATUS.NONE) :
                    bo.getStateInfo();
            bo.setStats(stats).setVmInfo(vmInfo).setStateInfo(stateInfo);

            // set from plugin BO
            bo.setUuid(pbo.getUuid()).
                    setHvType(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType()).
                    setCondition(Hierarchical.CONDITION.NORMAL);

            // A missing plugin source type is treated as VM_BACKUP before being mapped to the
            // backup object's own enum.
            AbstractPluginBackupObject.SOURCE_TYPE sourceType = pbo.getSourceType();
            if (Objects.isNull(sourceType)) {
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
            }
            bo.setSourceType(toBackupSourceType(sourceType));

            // The savepoint list must be non-null before the lookup below streams over it.
            if (bo.getSavepoints() == null) {
                bo.setSavepoints(new ArrayList<>(5));
            }

            List<? extends AbstractPluginSavepoint> pboSavepoints = pbo.getSavepoints();
            // Keying by tape backup UUID collapses plugin savepoints that report the same tape
            // backup UUID: the last one wins but keeps the first one's position, since
            // LinkedHashMap keeps insertion order.
            Map<String, AbstractPluginSavepoint> pluginSavepointsMap = new LinkedHashMap<>(pboSavepoints.size());
            for (AbstractPluginSavepoint ps : pboSavepoints) {
                pluginSavepointsMap.put(ps.getTapeBackupUuid(), ps);
            }
            List<Savepoint> newSpList = new ArrayList<>();
            for (AbstractPluginSavepoint psp : pluginSavepointsMap.values()) {
                // Existing savepoints are matched by savepoint UUID, not tape backup UUID, and
                // only among those the object held before this loop, because new ones are appended
                // after it.
                Savepoint existedSp = bo.getSavepoints().stream().
                        filter(savepoint -> savepoint.getUuid().equals(psp.getUuid())).
                        findFirst().orElse(null);
                if (existedSp == null) {
                    Savepoint newSp = createTapeSavepoint(cartridge, bo, psp);
                    newSpList.add(newSp);
                    logTapeSavepoint(cartridge, psp, newSp);
                } else {
                    updateTapeSavepoint(cartridge, bo, existedSp, psp);
                    logTapeSavepoint(cartridge, psp, existedSp);
                }
            }
            // Appending after the loop keeps the stream above from iterating a list that is being
            // modified.
            if (!newSpList.isEmpty()) {
                bo.getSavepoints().addAll(newSpList);
            }

            updateJobNameAndJobUuidInternal(bo);
            bo.setUpdated(pbo.getLastUpdated());

            // Self-backups always get the localized fixed title. Other objects take their name
            // from the integration for their hvType.
            if (BackupObject.SOURCE_TYPE.SELF_BACKUP.equals(bo.getSourceType())) {
                bo.setName(Lang.get("selfbackup.bo.title"));
            } else {
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                // The name is refreshed when it is unset or the integration asks for the latest
                // savepoint name. It falls back to the plugin UUID when there is no last
                // savepoint.
                if (Objects.isNull(bo.getName()) || integration.useLatestSavepointNameAsBackupObjectName()) {
                    Savepoint sp = bo.getLastSavepoint();
                    bo.setName(sp != null ? sp.getName() : pbo.getUuid());
                }
            }
            // The not-found count is recomputed over all savepoints, including those just added,
            // rather than adjusted incrementally.
            int totalNotFoundSp = (int) bo.getSavepoints().stream().filter(Savepoint::isNotFound).count();
            bo.getStats().setNotFound(totalNotFoundSp);

            gr.save(bo);
            alerter.l7info(Options.prefixedBy(cartridge, bo),
                    "services.bo.create.update.finished",bo.toFullString());

            return new CreateOrUpdateBackupObjectResponse(bo, Collections.emptyList());
        } catch (Throwable t) {
            // Any failure is logged with its description and rethrown wrapped, so the transaction
            // rolls back.
            alerter.l7error(Options.prefixedBy(cartridge),
                    "services.bo.create.failed", Utils.getDescription(t));
            throw new BackupObjectServiceException(t);
        } finally {
            // Runs on both the return and the throw path, after the failure message when there was
            // one.
            alerter.l7info(Options.prefixedBy(cartridge, bo),
                    "services.bo.create.succeeded");
        }
    }

    /**
     * Logs a savepoint's disks and NICs and one line per tape backup part. Any exception is caught
     * and logged, so a logging problem never aborts the update.
     */
    private void logTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp,
                                  Savepoint newSp) {
        try {
            StringBuilder logBuilder;
            // NAS and file-level savepoints carry no disks or NICs. Their text opens with "[" so
            // the shared closing bracket below balances it.
            if ((psp instanceof NasPluginSavepoint) || (psp instanceof FileLevelPluginSavepoint)) {
                logBuilder = new StringBuilder(",[NAS and File level savepoint have no disk and no NICs");
            } else {
                logBuilder = new StringBuilder(", disks=[");
                newSp.getVirtualDisks().forEach(disk -> logBuilder.append(disk.getName()));
                logBuilder.append("]");
                logBuilder.append(", NICs=[");
                newSp.getVirtualNics().forEach(nic -> logBuilder.append(nic.getName()));
            }
            logBuilder.append("]");
            alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.tape.sp.added",
                    psp.getName(), psp.getTapeBackupUuid(), logBuilder);

            // Logs once for each tape backup part attached to the savepoint, with the plugin
            // savepoint's name, UUID and internal identifier.
            newSp.getTapeBackups().forEach(
                    tapeBackup -> alerter.l7info(Options.prefixedBy(cartridge),
                            "services.bo.create.tape.sp.partial.added",
                            psp.getName(), psp.getUuid(), psp.getInternalSavepointIdentifier())
            );
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Merges plugin data into an existing savepoint: metadata, re-created disks and NICs, then
     * either a new or an updated TapeBackup part for this cartridge, and finally saves the
     * savepoint.
     */
    private void updateTapeSavepoint(TapeCartridge cartridge, BackupObject bo,
                                     Savepoint sp, AbstractPluginSavepoint psp) {
        alerter.l7info(Options.prefixedBy(cartridge, bo, sp), "services.bo.sp.update",
                sp.getName(), sp.getId(), sp.getUuid());

        // Metadata is overwritten only when the plugin reports a known type, so an UNKNOWN report
        // leaves the stored type, previous UUID, internal identifier and consumed size as they
        // were.
        if (psp.getType() != RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN) {
            sp.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()));
            sp.setPreviousUuid(psp.getPreviousSavepointUuid());
            sp.setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier());
            sp.setConsumed(psp.getConsumedSize());
        }

        // The integration builds a temporary savepoint from the plugin data. Its disks and NICs
        // are re-pointed to the existing savepoint and flushed one by one, and the temporary
        // savepoint itself is not kept.
        if ((psp.getVirtualDisks() != null) && (!psp.getVirtualDisks().isEmpty())) {
            SavepointProcessingIntegration integration = integrationLocatorService.
                    getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
            Savepoint tempSp = integration.wrapTapeSavepoint(cartridge, psp);

            tempSp.getVirtualDisks().forEach(disk -> {
                disk.setSavepoint(sp);
                gr.saveAndFlush(disk);
            });
            tempSp.getVirtualNics().forEach(nic -> {
                nic.setSavepoint(sp);
                gr.saveAndFlush(nic);
            });
        } else if ((psp instanceof NasPluginSavepoint) || (psp instanceof FileLevelPluginSavepoint)) {
            // For NAS and file-level savepoints the wrap call runs, but its returned savepoint is
            // discarded.
            SavepointProcessingIntegration integration = integrationLocatorService.
                    getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
            integration.wrapTapeSavepoint(cartridge, psp);
        }

        // Selects the part for this exact cartridge, savepoint and "last" flag. Null "last" values
        // count as equal.
        List<TapeBackup> tapeBackups = tapeBackupService.getListTapeBackup(cartridge, sp);
        TapeBackup existedTapeBackup = tapeBackups.stream().filter(tapeBackup -> {
            boolean sameCartridge = tapeBackup.getTapeCartridge().getUuid().equals(cartridge.getUuid());
            boolean sameSp = tapeBackup.getSavepoint().equals(sp);
            boolean sameType = false;
            if (tapeBackup.getLast() == null) {
                sameType = psp.getLast() == null;
            } else {
                sameType = tapeBackup.getLast().equals(psp.getLast());
            }
            boolean sameInternalId = false;
            // A stored part with an empty internal identifier matches on cartridge, savepoint and
            // "last" alone. For example, a stored part with an empty identifier and plugin
            // identifier X is still reused. Otherwise the identifiers must be equal.
            if (StringUtils.isEmpty(tapeBackup.getInternalSavepointIdentifier())) {
                if (sameCartridge && sameSp && sameType) {
                    sameInternalId = true;
                }
            } else {
                sameInternalId = tapeBackup.getInternalSavepointIdentifier().
                        equals(psp.getInternalSavepointIdentifier());
            }
            return sameCartridge && sameSp && sameType && sameInternalId;
        }).findFirst().orElse(null);
        // With no match a new part is appended to the savepoint's list; with a match the first
        // matching part is overwritten in place.
        if (existedTapeBackup == null) {
            sp.getTapeBackups().add(createOrUpdateTapeSavepointOperation.createPart(cartridge, bo, sp, psp));
            alerter.l7info(Options.prefixedBy(cartridge), "services.bo.create.tape.sp.partial.added",
                    psp.getName(), psp.getUuid(), psp.getInternalSavepointIdentifier());
        } else {
            alerter.l7info(Options.prefixedBy(cartridge, bo, sp), "services.bo.tape.sp.partial.update",
                    sp.getName(), sp.getId(), sp.getUuid(), psp.getInternalSavepointIdentifier());
            createOrUpdateTapeSavepointOperation.updatePart(existedTapeBackup, psp);
        }

        // Saved after the part is added or updated, so the savepoint and its part list are
        // persisted together.
        gr.save(sp);
    }

    /**
     * Builds a new savepoint through the hvType integration and gives it exactly one TapeBackup
     * part for this cartridge. The result is not saved here; the caller adds it to the backup
     * object, which is saved later.
     */
    private Savepoint createTapeSavepoint(TapeCartridge cartridge, BackupObject bo, AbstractPluginSavepoint psp) {
        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
        Savepoint sp = integration.wrapTapeSavepoint(cartridge, psp);
        List<TapeBackup> tapeBackups = new ArrayList<>(1);
        tapeBackups.add(createOrUpdateTapeSavepointOperation.createPart(cartridge, bo, sp, psp));
        sp.setTapeBackups(tapeBackups);
        return sp;
    }

}
