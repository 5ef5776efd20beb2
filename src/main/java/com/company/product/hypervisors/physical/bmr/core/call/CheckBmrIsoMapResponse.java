package com.company.product.hypervisors.physical.bmr.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Response object of the check BMR ISO map operation.
 */
@Getter
@Setter
@ToString
public class CheckBmrIsoMapResponse {
    /**
     * Operation result.
     */
    public enum RESULT {
        /**
         * Only two outcomes. url is documented as present only when found, and failedReason
         * explains a FAILED result.
         */
        OK,
        FAILED
    }

    /**
     * Result.
     */
    private RESULT result;

    /**
     * Url (if found).
     */
    private String url;

    /**
     * Iso checksum.
     */
    private String checkSum;

    /**
     * Reason for failure.
     */
    private String failedReason;
}
