/*
 * Base for events that keep the same data in two forms: verdicts, the list code works with, and
 * customInfo, the bytes exposed through CustomInfoAware. Nothing in this class converts one form
 * into the other. Custom wraps a verdict list for the stored form.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

/**
 * An event whose "more" link lists, per unit type, the units in use against the limit of a license.
 */
public abstract class AbstractExceedUsageLimitMoreLinkEvent extends AbstractEvent implements CustomInfoAware {

    /**
     * Stored and returned as the same array, not a copy. Changing the array after setCustomInfo
     * therefore changes the event.
     */
    protected byte[] customInfo;

    /**
     * Transient, so Java serialization of the event leaves the verdicts out; only customInfo
     * travels.
     */
    protected transient List<Verdict> verdicts;

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }

    public List<Verdict> getVerdicts() {
        return verdicts;
    }

    public void setVerdicts(List<Verdict> verdicts) {
        this.verdicts = verdicts;
    }

    /**
     * One unit type: the units in use, the limit of the new license and the unit's name.
     */
    public static class Verdict {
        /**
         * All three values are boxed and kept as given, so any of them may be null.
         */
        private final Integer allocated;
        private final Integer newLimit;
        private final String unitName;

        public Verdict(Integer allocated, Integer newLimit, String unitName) {
            this.allocated = allocated;
            this.newLimit = newLimit;
            this.unitName = unitName;
        }

        public Integer getAllocated() {
            return allocated;
        }

        public Integer getNewLimit() {
            return newLimit;
        }

        public String getUnitName() {
            return unitName;
        }
    }

    /**
     * The custom info stored with the event: the verdicts that the "more" link shows.
     */
    public static class Custom {
        /**
         * Set to 1 in every new Custom. It has no accessor in this class.
         */
        private short v = 1;
        private final List<Verdict> verdicts;

        public Custom(List<Verdict> verdicts) {
            this.verdicts = verdicts;
        }

        public List<Verdict> getVerdicts() {
            return verdicts;
        }
    }
}
