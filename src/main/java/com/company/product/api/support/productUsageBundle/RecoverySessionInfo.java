/*
 * Counts successful and failed recovery sessions per kind (Flrs, the several Olrs, export backups
 * and Bmrs), always as a success and failure pair.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RecoverySessionInfo {

    /**
     * Every count is an Integer, so an unset one is null rather than 0, and unboxing it, for
     * example in a sum, throws NullPointerException.
     */
    private Integer noOfSuccessfulFlrs;

    private Integer noOfFailedFlrs;

    private Integer noOfSuccessfulMsExchangeOlrs;

    private Integer noOfFailedMsExchangeOlrs;

    private Integer noOfSuccessfulMsActiveDirectoryOlrs;

    private Integer noOfFailedMsActiveDirectoryOlrs;

    private Integer noOfSuccessfulMsSqlOlrs;

    private Integer noOfFailedMsSqlOlrs;

    private Integer noOfSuccessfulMs365Olrs;

    private Integer noOfFailedMs365Olrs;

    private Integer noOfSuccessfulUniversalOlrs;

    private Integer noOfFailedUniversalOlrs;

    private Integer noOfSuccessfulExportBackups;

    private Integer noOfFailedExportBackups;

    private Integer noOfSuccessfulBmrs;

    private Integer noOfFailedBmrs;
}
