/*
 * Base for job events that carry their custom info as a byte array, with a `Custom` holder that
 * pairs a list of verdicts with a type string.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.util.List;

public abstract class AbstractSiteRecoveryMoreLinkEvent extends AbstractJobEvent implements CustomInfoAware {

    protected static final String JOB_TYPE = "Job";

    /**
     * Only this byte array is exposed through the `CustomInfoAware` getter and setter.
     */
    protected byte[] customInfo;

    /**
     * Transient, so default Java serialization leaves the verdicts out and only `customInfo` is
     * kept.
     */
    protected transient List<RunSiteRecoveryActionResponse.Verdict> verdicts;

    public byte[] getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }

    /**
     * Its fields are set only through the constructor, and the version `v` starts at 1.
     */
    public static class Custom {
        private short v = 1;
        private String type;
        private List<RunSiteRecoveryActionResponse.Verdict> verdicts;

        public Custom(List<RunSiteRecoveryActionResponse.Verdict> verdicts, String type) {
            this.verdicts = verdicts;
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public List<RunSiteRecoveryActionResponse.Verdict> getVerdicts() {
            return verdicts;
        }
    }
}
