/*
 * Serves the tape cartridge category of global search, both for result lists and for a single
 * cartridge's detail view. search delegates to GlobalSearchTapeCartridgeService. getDetail loads
 * the cartridge by vid and fills a TapeCartridgeDetailResponse in three steps: cartridge fields
 * with device and lock state, blocking jobs, and a summary of the backup objects on the cartridge.
 * Device and backup object lookups run inside gr.read callbacks, and the device lookup reattaches
 * the cartridge first. Failures inside either public method's try block reach callers wrapped in
 * GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.tapes;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.backup.GlobalSearchBackupObjectDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.globalsearch.dto.tape.TapeCartridgeDetailResponse;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeCartridgeIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    GlobalSearchTapeCartridgeService globalSearchTapeCartridgeService;

    @Autowired
    LockService lockService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobService jobService;

    @Autowired
    private TapeBackupService tapeBackupService;

    @Override
    public List<ItemDto> search(final String searchText, int limit) throws GlobalSearchServiceException {
        try {
            // Any Throwable, errors included, is rethrown wrapped, so callers handle a single
            // exception type.
            return globalSearchTapeCartridgeService.search(searchText, limit);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public TapeCartridgeDetailResponse getDetail(String vid, Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        // This check sits outside the try block, so a failure here propagates without being
        // wrapped in GlobalSearchServiceException.
        ValidationUtils.assertNotEmpty(vid, "common.error.empty.value", new Object[]{"vid"});
        final TapeCartridgeDetailResponse detailResponse = new TapeCartridgeDetailResponse();
        try {
            // The cast expects the vid to resolve to a TapeCartridge; anything else throws
            // ClassCastException, which the catch wraps.
            final TapeCartridge details = (TapeCartridge) InventoryUtils.get(gr, vid);

            // Each step writes a different part of detailResponse. An exception in any step
            // abandons the whole response rather than returning it partly filled.
            setDetailsForResponse(detailResponse, details);

            setJobsForResponse(detailResponse, details);

            setGlobalSearchBackupObjectForResponse(details, detailResponse);

            return detailResponse;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    private void setGlobalSearchBackupObjectForResponse(final TapeCartridge tapeCartridge, TapeCartridgeDetailResponse detailResponse) throws Exception {
        // gsBo stays unset when the cartridge holds no backup objects. Otherwise the savepoint
        // count and the latest savepoint time are computed over the ids of every backup object on
        // the cartridge.
        gr.read(() -> {
            final List<BackupObject> backupObjects = tapeBackupService.getListBoByTapeCartridge(tapeCartridge);
            if (!backupObjects.isEmpty()) {
                final GlobalSearchBackupObjectDto dto = new GlobalSearchBackupObjectDto();

                final Long[] backupObjectIds = CommonUtils.extractIds(backupObjects);

                final int count = tapeBackupService.getSavepointCount(backupObjectIds);
                dto.setRecPoints(count);

                final DateTime timestamp = tapeBackupService.getLatestSavepoint(backupObjectIds);
                dto.setLastPoint(timestamp);

                detailResponse.setGsBo(dto);
            }
        });
    }

    private void setDetailsForResponse(TapeCartridgeDetailResponse detailResponse, TapeCartridge details) throws Exception {
        final TapeCartridgeDto dto = getTapeCartridgeDto(details);

        setTapeDeviceInfo(details, dto);
        setLockedInfo(details, dto);

        detailResponse.setDetails(dto);
    }

    private void setJobsForResponse(TapeCartridgeDetailResponse detailResponse, TapeCartridge details) throws JobServiceException {
        final GetDependentJobsResponse response =
                jobService.getDependentJobs(GetDependentJobsRequest.create(details, Job.FILTER_TYPE.ALL));

        // Only blocking jobs are reported. The jobs field is left untouched when there are none.
        if (CollectionUtils.isNotEmpty(response.getBlockingJobs())) {
            final List<Job> jobs = response.getBlockingJobs();

            final List<JobItemDto> jobInfoDtos = new ArrayList<>();
            jobs.forEach(j -> {
                // Hypervisor type and job type are converted from model enums to their API
                // counterparts.
                JobItemDto jobItemDto = new JobItemDto()
                        .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, j.getHvType()))
                        .setId(j.getId())
                        .setName(j.getName())
                        .setType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, j.getType()));

                jobInfoDtos.add(jobItemDto);
            });

            detailResponse.setJobs(jobInfoDtos);
        }
    }


    private void setLockedInfo(TapeCartridge details, TapeCartridgeDto dto) {
        // Both lock flags and the reason set come from a single LockedStatus read, so they
        // describe the same moment.
        final LockedStatus lockedStatus = lockService.getLockedStatus(details);
        dto.setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(getLockReasons(lockedStatus));

    }

    private void setTapeDeviceInfo(TapeCartridge details, TapeCartridgeDto dto) throws Exception {
        gr.read(() -> {
            // The cartridge is reattached to the read session before navigating to its device.
            // With no device, the device fields on the dto stay unset.
            final TapeDevice tapeDevice = gr.reattach(details).getDevice();
            if (tapeDevice != null) {
                dto.setAttachedDevice(tapeDevice.getStateInfo().getAttached());
                dto.setDeviceId(tapeDevice.getId()).setDeviceName(tapeDevice.getName());
            }
        });
    }

    private TapeCartridgeDto getTapeCartridgeDto(TapeCartridge details) {
        // The vid is recomputed from the loaded entity through InventoryTypeService.toVid rather
        // than copied from the request string.
        return new TapeCartridgeDto()
                .setUuid(details.getUuid())
                .setVid(InventoryTypeService.toVid(details))
                .setBarcode(details.getBarcode())
                .setName(details.getName())
                .setStatus(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_STATUS.class, details.getStatus()))
                .setState(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_STATE.class, details.getState()))
                .setContents(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_CONTENTS.class, details.getContents()));

    }

    private Collection<ApiConstants.LOCK_REASON> getLockReasons(LockedStatus lockedStatus) {
        // Reasons are reported only when a shared or exclusive lock is held; otherwise the result
        // is empty. Collecting into a set collapses any reasons that convert to the same API
        // value.
        final boolean locked = lockedStatus.isExclusive() || lockedStatus.isShared();

        final Collection<LockingConstants.LOCK_REASON> lockReasons =
                locked ? lockedStatus.getLockReasons() : Collections.emptySet();

        return lockReasons.stream()
                .map(item -> DtoHelperService.convertTo(ApiConstants.LOCK_REASON.class, item))
                .collect(Collectors.toSet());
    }

}
