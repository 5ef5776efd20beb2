/*
 * Gives reporting integrations shared helpers that build multi-line text cells. Each add method
 * appends one newline-terminated line to a cell, treats a lone "-" placeholder as empty, and
 * returns the new text. Savepoint and verification lookups go through injected services. Their
 * checked errors are sent to the alerter, which leaves the cell unchanged or returns a null state.
 * The state from getVmVerificationState can be tallied by accountVerificationState and rendered by
 * addVmVerificationState.
 */
package com.company.product.services.reporting.core.integration;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractReportingIntegration implements ReportingIntegration {
    @Autowired
    private SavepointService savepointService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    private static final String HYPERLINK = "=HYPERLINK";

    /**
     * Clears a lone "-" placeholder before appending. For example, "-" with job "J1" gives "J1\n",
     * and "A\n" gives "A\nJ1\n".
     */
    protected String addJobName(String cell, String jobName)
    {
        if ("-".equals(cell))
            cell = "";
        cell += jobName + "\n";
        return cell;
    }

    /**
     * Appends the latest savepoint's creation date only when the vid is valid and a savepoint is
     * found. An invalid vid or a failed lookup returns the cell unchanged, so a "-" placeholder
     * survives.
     */
    protected String addSavepointName(String cell, String targetVid, String timestampFormat)
    {
        if (ValidationUtils.isValidVid(targetVid)) {
            Savepoint latest = null;
            try {
                latest = savepointService.getLatestSavepoint(targetVid);
            } catch (SavepointServiceException e) {
                alerter.error(e);
            }
            if (latest != null) {
                if ("-".equals(cell))
                    cell = "";
                cell += RenderingUtils.prettyDate(latest.getCreated(), timestampFormat) + "\n";
            }
        }
        return cell;
    }

    /**
     * Returns null when the vid is invalid or the lookup throws, so callers must handle a null
     * state.
     */
    protected JobExecutionStep.VERIFICATION_STATE getVmVerificationState(String sourceVid, Long jobId) {
        JobExecutionStep.VERIFICATION_STATE state = null;
        if (ValidationUtils.isValidVid(sourceVid)) {
            try {
                state = jobExecutionStepService.getLastVerificationStateFor(sourceVid, jobId);
            } catch (JobExecutionStepServiceException e) {
                alerter.error(e);
            }
        }
        return state;
    }

    /**
     * Counts start at 1 the first time a state is seen. A null map or a null state is ignored.
     */
    protected void accountVerificationState(@N JobExecutionStep.VERIFICATION_STATE state, Map<JobExecutionStep.VERIFICATION_STATE, Integer> verificationStates) {
        if (null != verificationStates && null != state) {
            Integer counter = verificationStates.get(state);
            if (null == counter)
                counter = 0;
            verificationStates.put(state, ++counter);
        }
    }

    /**
     * A null state returns the cell untouched, keeping any "-" placeholder.
     */
    protected String addVmVerificationState(String cell, @N JobExecutionStep.VERIFICATION_STATE state, ReportingConstants.OUTPUT_TYPE outputType, boolean isRealTimeReplication) {
        if (state == null)
            return cell;
        if ("-".equals(cell))
            cell = "";
        String verificationState;
        switch (state) {
            case STOPPED:
                verificationState = "service.reporting.pc.verification.stopped";
                break;
            case FAILED:
                // FAILED uses a CSV-specific message key for CSV output and the HTML key for every
                // other output type.
                verificationState = outputType == ReportingConstants.OUTPUT_TYPE.CSV ?
                        "service.reporting.pc.verification.failed.csv" :
                        "service.reporting.pc.verification.failed.html";
                break;
            case SUCCEEDED:
                verificationState = "service.reporting.pc.verification.succeeded";
                break;
            case WAITING:
            case SKIPPED:
                verificationState = "-";
                break;
            // Any state not listed above throws, so a newly added enum value must get a case here.
            default:
                throw new FeatureNotSupportedException("unsupported state: " + state);
        }
        // WAITING, SKIPPED and real-time replication all render "-"; other states are translated
        // through Lang.
        cell += ((verificationState.equals("-") || isRealTimeReplication) ? "-" : Lang.get(verificationState)) + "\n";
        return cell;
    }

    // Splits the message into its text and a trailing =HYPERLINK formula, if any
    protected Pair<String, String> extractError(String errorMessage) {
        // A null message yields a pair of two nulls rather than empty strings.
        if (errorMessage == null)
            return new ImmutablePair<>(null, null);
        // Takes the text from the first =HYPERLINK to the end, or empty text if there is none.
        String hyperLinkText = errorMessage.contains(HYPERLINK) ?
                errorMessage.substring(errorMessage.indexOf(HYPERLINK), errorMessage.length()) :
                "";
        // Keeps only the text before the first =HYPERLINK. For example, "Disk full =HYPERLINK(x)"
        // becomes "Disk full " paired with "=HYPERLINK(x)".
        errorMessage = errorMessage.contains(HYPERLINK) ?
                errorMessage.split(HYPERLINK)[0] :
                errorMessage;
        return new ImmutablePair<>(errorMessage, hyperLinkText);
    }
}
