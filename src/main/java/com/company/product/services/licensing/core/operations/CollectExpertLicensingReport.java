/*
 * Builds a plain-text licensing support report with three sections: used hosts, tenant allocation
 * info, and licensed-unit usage grouped by job. Each section opens with a localized title between
 * separator lines. A missing section prints the localized "not available" text followed by a blank
 * line. Every line ends in CRLF. In the usage section, unit numbers and job numbers each start at
 * 1 and are counted separately.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CollectExpertLicensingReport {

    @Autowired
    private LicensingService licensingService;

    /**
     * Used only to resolve protected ids into inventory items for their display names.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Turns positive job ids from the usage maps into the job names printed in job headers.
     */
    @Autowired
    private JobService jobService;

    public String run() throws LicensingServiceException {
        try {
            StringBuilder report = new StringBuilder();

            SupportData supportData = licensingService.getSupportData();

            // Looked up once and passed down, so every missing value uses the same text.
            String NA = Lang.get("common.na");

            // Hosts
            report.append(wrapHeader("services.licensing.expert.report.host.info.title"));

            Map<String, UsedHostInfo> hostToInfo = supportData.getLumSupportData().getHostToInfo();
            // Only null means not available here. An empty map prints nothing after the title,
            // whereas the tenant section also treats an empty map as not available.
            if (hostToInfo == null) {
                report.append(NA).append("\r\n").append("\r\n");
            } else {
                // A one-element array lets the lambda increment a counter. Pre-increment numbers
                // the first host 1.
                int[] i = {0};
                hostToInfo.values().forEach(it -> dumpUnit(report, ++i[0], it.getIdentifier(), Lang.get("services.licensing.expert.report.host.info", it.getSocketCount()), NA));
            }

            // Tenants
            report.append(wrapHeader("services.licensing.expert.report.tenant.info.title"));

            Map<String, AllocationInfo> tenantInfo = supportData.getLumSupportData().getTenantAllocationInfo();
            if (tenantInfo == null || tenantInfo.isEmpty()) {
                report.append(NA).append("\r\n").append("\r\n");
            } else {
                // The map is appended through its string form.
                report.append(new SerializationUtils.PrettyPrintingMap(tenantInfo));
            }

            // License units usage
            report.append(wrapHeader("services.licensing.expert.report.usage.info.title"));

            UsageInfo usageInfo = supportData.getLumSupportData().getUsageInfo();
            if (usageInfo == null) {
                report.append(NA).append("\r\n").append("\r\n");
            } else {
                // Both callbacks share these counters, so if both run, numbering continues across
                // them instead of restarting; for example, three units from collect make the first
                // NAS unit number 4.
                int[] unitCounter = {0};
                int[] jobCounter = {0};
                usageInfo.getAllLicensedUnitIdentifiers(new UsageInfo.CollectClosure() {
                    @Override
                    public void collect(Map<Long, Collection<LicensedUnitIdentifier>> map) {
                        for (Map.Entry<Long, Collection<LicensedUnitIdentifier>> entry : map.entrySet()) {
                            // Only positive keys get a job header. Units under a zero or negative
                            // key are listed below whatever header came before them.
                            if (entry.getKey() > 0) {
                                String jobName = jobService.getJobName(entry.getKey());
                                printJobStartsHeader(jobName, report, ++jobCounter[0]);
                            }

                            for (LicensedUnitIdentifier lui : entry.getValue()) {
                                dumpUnit(report, ++unitCounter[0], lui, null, NA);
                            }
                        }
                    }

                    @Override
                    public void collectNas(Map<Long, Collection<UsedNasInfo>> map) {
                        for (Map.Entry<Long, Collection<UsedNasInfo>> entry : map.entrySet()) {
                            if (entry.getKey() > 0) {
                                String jobName = jobService.getJobName(entry.getKey());
                                printJobStartsHeader(jobName, report, ++jobCounter[0]);
                            }

                            for (UsedNasInfo uni : entry.getValue()) {
                                // Only the NAS entry's identifier is printed, with no extra info
                                // line.
                                dumpUnit(report, ++unitCounter[0], uni.getIdentifier(), null, NA);
                            }
                        }
                    }
                });
            }

            return report.toString();
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * The output is a blank line, then the job-number-and-name line framed by separator text, then
     * a blank line.
     */
    private static void printJobStartsHeader(String jobName, StringBuilder report, int jobCounter) {
        report.append("\r\n")
                .append(Lang.get("services.licensing.expert.report.job.separator.equals")).append(" ")
                .append(Lang.get("services.licensing.expert.report.job.starts", jobCounter, RenderingUtils.prettyEmpty(jobName))).append(" ")
                .append(Lang.get("services.licensing.expert.report.job.separator.equals"))
                .append("\r\n")
                .append("\r\n");
    }

    @NotNull
    private static String wrapHeader(String key) {
        // Gives three lines: separator, localized title, separator.
        final String SEP = Lang.get("services.licensing.expert.report.separator");
        return SEP + "\r\n" + Lang.get(key) + "\r\n" + SEP + "\r\n";
    }

    /**
     * Fills the unit-info template with position, identifier, resource name, type, protected
     * targets and description. Extra info is added on its own line only when it is present, and
     * every unit is followed by a blank line.
     */
    private void dumpUnit(StringBuilder report, int position, LicensedUnitIdentifier identifier, @N String additionalInfo, String NA) {
        report.append(Lang.get("services.licensing.expert.report.unit.info", position, identifier.getIdentifier(),
                identifier.getResourceName(), identifier.getType(), dumpProtectedVids(NA, identifier.getProtectedVids()),
                identifier.getDescription(), additionalInfo == null ? "" : "\r\n" + additionalInfo))
                .append("\r\n")
                .append("\r\n");
    }

    /**
     * Returns an empty builder for null or empty ids. With more than one id, a leading CRLF starts
     * each target on its own line. An id with no inventory item shows the not-available text as
     * its name.
     */
    private StringBuilder dumpProtectedVids(String NA, Set<String> protectedVids) {
        StringBuilder targetInfo = new StringBuilder();
        if (protectedVids != null && !protectedVids.isEmpty()) {
            if (protectedVids.size() > 1) {
                targetInfo.append("\r\n");
            }
            protectedVids.forEach(it -> {
                Identifiable item = (Identifiable) InventoryUtils.get(gr, it);
                String name = item == null ? NA : item.getDisplayName();
                targetInfo.append(Lang.get("services.licensing.expert.report.target.info", it, name) + "\r\n");
            });
        }
        return targetInfo;
    }
}
