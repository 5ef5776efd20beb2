/*
 * Base for the protection coverage collectors of each output form. collectSections asks every
 * registered ReportingIntegration for its sections and orders them by weight. The static helpers
 * turn that list into the counts and the summary table that both the CSV and the PDF/HTML forms
 * show. Subclasses call collectSections once per collectData and pass the same list to every
 * helper, so the counts and the rows agree. Null item info, null rows, a null verification map and
 * missing states all count as zero rather than failing.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Gathers the sections of the protection coverage report from the reporting integration of every
 * hypervisor type, and counts their items. A section is one kind of item of one hypervisor type
 * (e.g. VMware VMs, VMware templates); sections come in the order of their weights.
 */
public abstract class AbstractProtectionCoverageDataCollector implements ProtectionCoverageDataCollector {

    /**
     * Field-injected by Spring after construction, so collectSections can't be used on an instance
     * created with new.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * The enabled sections of all hypervisor types, lower weights first.
     */
    protected List<CollectProtectionCoverageInfoResponse> collectSections(ReportingConstants.OUTPUT_TYPE outputType)
            throws ReportingServiceException {
        List<CollectProtectionCoverageInfoResponse> sections = new ArrayList<>();
        // The output type is passed on unchanged to every integration, which returns its sections
        // for that type.
        for (ReportingIntegration integration : integrationLocatorService.getIntegrations(ReportingIntegration.class).getIntegrations()) {
            List<CollectProtectionCoverageInfoResponse> responses = integration.collectProtectionCoverageInfo(outputType);
            // A null list from an integration adds no sections and doesn't fail the report.
            if (responses == null) {
                continue;
            }
            for (CollectProtectionCoverageInfoResponse response : responses) {
                // Null entries and disabled sections are dropped here, so every helper below sees
                // only enabled, non-null sections.
                if (response != null && response.isEnabled()) {
                    sections.add(response);
                }
            }
        }
        // List.sort is stable, so sections of equal weight keep their arrival order: first the
        // order of the integrations, then each integration's own list. Example: weights 20, 10, 20
        // come out as 10, then the two 20s in the order they arrived.
        sections.sort(Comparator.comparingInt(CollectProtectionCoverageInfoResponse::getWeight));
        return sections;
    }

    /**
     * The protected items of all sections; parent items (such as vApps) are not counted.
     */
    protected static int countProtected(List<CollectProtectionCoverageInfoResponse> sections) {
        int count = 0;
        for (CollectProtectionCoverageInfoResponse section : sections) {
            // Only the protected item info is counted; the parent item info is left out. Example:
            // a section with 3 protected rows and 2 unprotected rows adds 3 here and 5 in
            // countTotal.
            count += countRows(section.getProtectedItemsInfo());
        }
        return count;
    }

    /**
     * The protected and unprotected items of all sections.
     */
    protected static int countTotal(List<CollectProtectionCoverageInfoResponse> sections) {
        int count = 0;
        for (CollectProtectionCoverageInfoResponse section : sections) {
            // Parent item info is left out of the total as well, so the total and protected counts
            // cover the same kind of items.
            count += countRows(section.getProtectedItemsInfo()) + countRows(section.getUnprotectedItemsInfo());
        }
        return count;
    }

    /**
     * One row per section: its name, total, protected and unprotected items, and how many of the
     * protected items were verified successfully, failed or stopped their last verification.
     */
    protected static List<String[]> getSummaryRows(List<CollectProtectionCoverageInfoResponse> sections) {
        List<String[]> rows = new ArrayList<>(sections.size());
        for (CollectProtectionCoverageInfoResponse section : sections) {
            int protectedCount = countRows(section.getProtectedItemsInfo());
            int unprotectedCount = countRows(section.getUnprotectedItemsInfo());
            // Seven cells, in the order of the CSV summary headers. The total is derived as
            // protected plus unprotected: 3 and 2 give "5", "3", "2", followed by the three
            // verification counts.
            rows.add(new String[]{
                    section.getTitleSuffix(),
                    String.valueOf(protectedCount + unprotectedCount),
                    String.valueOf(protectedCount),
                    String.valueOf(unprotectedCount),
                    String.valueOf(getVerificationCount(section, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED)),
                    String.valueOf(getVerificationCount(section, JobExecutionStep.VERIFICATION_STATE.FAILED)),
                    String.valueOf(getVerificationCount(section, JobExecutionStep.VERIFICATION_STATE.STOPPED))
            });
        }
        return rows;
    }

    protected static int countRows(ProtectionInfoDto info) {
        // Null info or null rows count as zero, so a part with headers but no rows counts zero.
        return info == null || info.getRows() == null ? 0 : info.getRows().size();
    }

    private static int getVerificationCount(CollectProtectionCoverageInfoResponse section, JobExecutionStep.VERIFICATION_STATE state) {
        // A section without a verification map, or without an entry for the state, gives 0. Both
        // null checks are needed because unboxing a null Integer throws NullPointerException.
        Integer count = section.getVerificationStates() == null ? null : section.getVerificationStates().get(state);
        return count == null ? 0 : count;
    }
}
