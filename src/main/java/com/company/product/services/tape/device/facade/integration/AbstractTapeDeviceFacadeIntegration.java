/*
 * Holds the facade logic that libraries and standalone drives share; a subclass names its device
 * class and says how a device is removed. Every id-based action starts with getDevice, which
 * resolves the id through the GenericResolver and fails with a no-item message when nothing
 * matches. Removal first asks the job service for blocking jobs. Rollback either deletes a device
 * whose creation is still pending or undoes its pending edits inside one write. Errors leave the
 * public methods only as service exceptions: those already of that kind pass through, and anything
 * else is wrapped in TapeServiceException.
 */
package com.company.product.services.tape.device.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the libraries and the standalone drives share in the facade: the DTO, the check that no
 * job uses a device before it is removed, and dropping pending edits.
 */
public abstract class AbstractTapeDeviceFacadeIntegration<T extends TapeDevice> implements TapeDeviceFacadeIntegration {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected DtoHelperService dtoHelperService;

    /**
     * Every lookup in getDevice uses this, so it must name the subclass's entity type.
     */
    protected abstract Class<T> getDeviceClass();

    /**
     * Removes the device, which no job uses.
     */
    protected abstract void removeDevice(T device) throws GenericServiceException;

    protected T getDevice(Long id) throws TapeServiceException {
        T device = gr.get(getDeviceClass(), id);
        if (device == null) {
            throw new TapeServiceException(Lang.get("common.no.item"));
        }
        return device;
    }

    /**
     * Same lookup as getDevice, but for a cartridge; the subclasses' erase and scan actions use
     * it.
     */
    protected TapeCartridge getCartridge(Long id) throws TapeServiceException {
        TapeCartridge cartridge = gr.get(TapeCartridge.class, id);
        if (cartridge == null) {
            throw new TapeServiceException(Lang.get("common.no.item"));
        }
        return cartridge;
    }

    /**
     * Needs no lookup and takes any TapeDevice; DtoHelperService.convertTo maps the device type
     * onto the API enum.
     */
    @Override
    public TapeDeviceDto toDto(TapeDevice device) {
        return new TapeDeviceDto()
                .setId(device.getId())
                .setVid(InventoryTypeService.toVid(device))
                .setName(device.getName())
                .setType(DtoHelperService.convertTo(ApiConstants.TAPE_DEVICE_TYPE.class, device.getType()));
    }

    @Override
    public TapeDeviceDto getDeviceInfo(Long id) throws GenericServiceException {
        return toDto(getDevice(id));
    }

    @Override
    public OperationCheckResponseDto canRemove(Long id) throws GenericServiceException {
        try {
            T device = getDevice(id);
            // Asks for jobs of every filter type; only the blocking ones reach the response, and
            // nothing is changed here.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(device, Job.FILTER_TYPE.ALL));
            return dtoHelperService.create(device, response.getBlockingJobs(), null);
        } catch (GenericServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public void remove(Long id) throws GenericServiceException {
        try {
            T device = getDevice(id);
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(device, Job.FILTER_TYPE.ALL));
            // canRemove only reports, so the check is made again here. A single blocking job stops
            // the removal, and removeDevice is then never called.
            if (!response.getBlockingJobs().isEmpty()) {
                throw new TapeServiceException(Lang.get("services.tape.device.cannot.remove.used.by.jobs", device.getName()));
            }
            removeDevice(device);
        } catch (GenericServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public void rollback(Long id) throws GenericServiceException {
        try {
            T device = getDevice(id);
            StateInfo.CHANGE_STATUS changeStatus = device.getStateInfo().getChangeStatus();
            // A device whose creation is still pending is removed outright, with no job check and
            // no alert.
            if (changeStatus.createIsPending()) {
                removeDevice(device);
                return;
            }
            if (changeStatus.changeIsPending()) {
                gr.write(() -> {
                    // device was read outside this write block, so the changes are applied to the
                    // copy that reattach returns.
                    T local = gr.reattach(device);
                    local.rollbackEditChanges();
                    local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                    gr.save(local);
                    // The status lives on the state info, which is saved on its own after the
                    // device.
                    gr.save(local.getStateInfo());
                });
                // Only an actual rollback of edits is announced; when neither status is pending,
                // the method does nothing.
                alerter.l7info("services.tape.device.rollback.finished", device.getName());
            }
        } catch (GenericServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }
}
