/*
 * Hand-written request holder for a recovery point report, naming a resource by id and
 * ResourceConstants.TYPE, with a time window, client time zone and output format. Each setter
 * stores its argument as given and returns this, so a request is built by chaining calls on a new
 * instance.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CreateRecoveryPointReportRequest {
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;
    /**
     * Boxed Long, so it stays null until setId is called, since the class has only the implicit
     * no-args constructor.
     */
    private Long id;
    private ResourceConstants.TYPE type;
    /**
     * startDate and finishDate are independent; nothing here checks that one precedes the other or
     * that either is set.
     */
    private DateTime startDate;
    private DateTime finishDate;

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public CreateRecoveryPointReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    public Long getId() {
        return id;
    }

    public CreateRecoveryPointReportRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public ResourceConstants.TYPE getType() {
        return type;
    }

    public CreateRecoveryPointReportRequest setType(ResourceConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public CreateRecoveryPointReportRequest setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getFinishDate() {
        return finishDate;
    }

    public CreateRecoveryPointReportRequest setFinishDate(DateTime finishDate) {
        this.finishDate = finishDate;
        return this;
    }

    public DateTimeZone getClientZone() {
        return clientZone;
    }

    public CreateRecoveryPointReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    @Override
    public String toString() {
        // Prints all six fields in declaration order, relying on each value's own toString, and
        // shows null for fields never set.
        return "CreateRecoveryPointReportRequest{" +
            "clientZone=" + clientZone +
            ", outputType=" + outputType +
            ", id=" + id +
            ", type=" + type +
            ", startDate=" + startDate +
            ", finishDate=" + finishDate +
            '}';
    }
}
