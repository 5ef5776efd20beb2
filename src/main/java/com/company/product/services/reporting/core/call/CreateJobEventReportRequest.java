/*
 * Hand-written request holder for a job event report, keyed by vid and eventId, with a client time
 * zone and output format. Each setter returns this so calls can be chained, and toString lists all
 * four fields.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTimeZone;

public class CreateJobEventReportRequest {
    private String vid;
    /**
     * Boxed Long, so the id stays null until setEventId is called.
     */
    private Long eventId;
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;

    public String getVid() {
        return vid;
    }

    /**
     * Setters store the value as given, with no null check, and return this for chaining.
     */
    public CreateJobEventReportRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public CreateJobEventReportRequest setEventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public DateTimeZone getClientZone() {
        return clientZone;
    }

    public CreateJobEventReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public CreateJobEventReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    @Override
    public String toString() {
        return "CreateJobEventReportRequest{" +
            "vid='" + vid +
            ", eventId=" + eventId +
            ", clientZone=" + clientZone +
            ", outputType=" + outputType +
            '}';
    }
}
