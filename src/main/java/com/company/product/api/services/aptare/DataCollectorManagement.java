/*
 * Declares read calls for a data collector, each returning an AptareListDto of one row type,
 * except getDataProtectionServer, which returns a single DataProtectionServerDto. Only the backup,
 * daily-backup and session calls take a lastSessionTime; the others take no argument. Every call
 * reports failure with the checked DataCollectorException.
 */
package com.company.product.api.services.aptare;

import com.company.product.api.services.aptare.dto.AptareListDto;
import com.company.product.api.services.aptare.dto.DataProtectionServerDto;
import com.company.product.api.services.aptare.dto.JobExecutionStepLogDto;
import com.company.product.api.services.aptare.dto.PolicyScheduleDto;
import com.company.product.api.services.aptare.dto.PolicyTemplateDto;
import com.company.product.api.services.aptare.dto.ProtectedObjectDto;
import com.company.product.api.services.aptare.dto.ProtectionPolicyDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.aptare.dto.SessionDto;
import com.company.product.api.services.aptare.dto.StorageResourceDto;

/**
 * Remoting API of the DataCollectorManagement action; DataCollectorFacade implements it.
 */
public interface DataCollectorManagement {

    /**
     * The Long is boxed, so a caller may pass null; what null selects is left to the
     * implementation.
     */
    AptareListDto<JobExecutionStepLogDto> getBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException;

    AptareListDto<JobExecutionStepLogDto> getDailyBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException;

    DataProtectionServerDto getDataProtectionServer() throws DataCollectorException;

    AptareListDto<ProtectionSourceDto> getProtectionSources() throws DataCollectorException;

    AptareListDto<StorageResourceDto> getStorageResources() throws DataCollectorException;

    AptareListDto<PolicyScheduleDto> getPolicySchedules() throws DataCollectorException;

    AptareListDto<PolicyTemplateDto> getPolicyTemplates() throws DataCollectorException;

    AptareListDto<ProtectedObjectDto> getProtectedObjects() throws DataCollectorException;

    AptareListDto<ProtectionPolicyDto> getProtectionPolicies() throws DataCollectorException;

    /**
     * Returns SessionDto rows in an AptareListDto whose lastSessionTime field is a primitive long,
     * so it reads 0 unless set.
     */
    AptareListDto<SessionDto> getSessions(Long lastSessionTime) throws DataCollectorException;
}
