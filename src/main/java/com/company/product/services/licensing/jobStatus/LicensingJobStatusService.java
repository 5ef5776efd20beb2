/*
 * Keeps one licensing status record per job, found by its jobId attribute through the generic
 * resolver. Callers read a record with getFor, write it with saveStatus and delete it with
 * removeFor. getSupportData joins every stored record with the job-name map into a SupportData
 * snapshot. Failures in getFor, saveStatus and removeFor are wrapped in
 * LicensingJobStatusServiceException, while failures in getSupportData only go to the licensing
 * alerter.
 */
package com.company.product.services.licensing.jobStatus;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.jobStatus.model.SupportData;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicensingJobStatusService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Autowired
    private JobService jobService;

    /**
     * rollbackFor = Throwable.class rolls the transaction back on any exception, including the
     * wrapped one this method throws. A job with no record is not an error, and nothing is removed
     * for it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeFor(Long id) throws LicensingJobStatusServiceException {
        try {
            LicensingJobStatus status = gr.getSingleByAttribute(LicensingJobStatus.class, null, "jobId", id);
            if (status != null) {
                gr.remove(status);
            }
        } catch (Throwable t) {
            // Every Throwable, errors included, is wrapped, so callers handle a single exception
            // type.
            throw new LicensingJobStatusServiceException(t);
        }
    }

    /**
     * Runs in a read-only transaction and never throws. A failure is sent to the alerter, and the
     * jobs collected before it are still returned, so the result can be partial or empty.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public SupportData getSupportData() {
        List<SupportData.JobInfo> data = new ArrayList<>();

        try {

            List<LicensingJobStatus> jobStatusList = gr.getAll(LicensingJobStatus.class);
            // Names are fetched once as a map keyed by job id, not once per record.
            Map<Long, String> jobNameMap = jobService.getJobNames();
            // The localized fallback name is resolved once, before the loop.
            String NA = Lang.get("common.na");

            for (LicensingJobStatus jobStatus : jobStatusList) {
                // Example: a status whose jobId 7 has no entry in the map gets the common.na text
                // as its name.
                String jobName = jobNameMap.get(jobStatus.getJobId());
                // The arguments follow JobInfo's field order, which its all-args constructor
                // fixes. Reordering those fields would silently swap values of the same type, such
                // as the state and date pairs.
                data.add(
                    new SupportData.JobInfo(
                        jobStatus.getJobId(),
                        ObjectUtils.firstNonNull(jobName, NA),
                        jobStatus.getSocketState(),
                        jobStatus.getSocketViolationDate(),
                        jobStatus.getVmState(),
                        jobStatus.getVmViolationDate(),
                        jobStatus.getProtectedVmState(),
                        jobStatus.getProtectedVmViolationDate()
                    )
                );
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return new SupportData(data);
    }

    public LicensingJobStatus getFor(Job job) throws LicensingJobStatusServiceException {
        try {
            return gr.getSingleByAttribute(LicensingJobStatus.class, null, "jobId", job.getId());
        } catch (Throwable t) {
            throw new LicensingJobStatusServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void saveStatus(LicensingJobStatus status) throws LicensingJobStatusServiceException {
        try {
            // A valid id means the record already exists. It is loaded and overwritten through
            // copyFrom, so the loaded instance is saved, not the caller's object. Otherwise the
            // passed object is saved as a new record.
            if (ValidationUtils.isValidId(status.getId())) {
                LicensingJobStatus jobStatus = gr.get(LicensingJobStatus.class, status.getId());
                jobStatus.copyFrom(status);
                gr.save(jobStatus);
            } else {
                gr.save(status);
            }
        } catch (Throwable t) {
            throw new LicensingJobStatusServiceException(t);
        }
    }
}
