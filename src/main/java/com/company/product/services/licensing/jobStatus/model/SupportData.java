/*
 * A snapshot of per-job licensing states built by the support-data query, with one JobInfo per
 * stored status record holding the job id, the display name, and the socket, VM and protected-VM
 * states with their violation dates.
 */
package com.company.product.services.licensing.jobStatus.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;

@RequiredArgsConstructor
public class SupportData {

    private final List<JobInfo> jobInfo;

    @AllArgsConstructor
    public static class JobInfo {
        private Long id;
        private String name;
        private LicensingJobStatus.LIMIT_STATE socketState;
        private DateTime socketViolationDate;
        private LicensingJobStatus.LIMIT_STATE vmState;
        private DateTime vmViolationDate;
        private LicensingJobStatus.LIMIT_STATE protectedVmState;
        private DateTime protectedVmViolationDate;
    }
}
