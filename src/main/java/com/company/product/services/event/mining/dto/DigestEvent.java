/*
 * Plain mutable holder for a stored event read for a digest: id, name, added time, title and
 * description, job id, the two params, severity and raw custom info bytes. Every field starts
 * null, and the accessors get and set each one with no checks or conversion.
 */
package com.company.product.services.event.mining.dto;

import com.company.product.services.event.PlatformEventConstants;

import org.joda.time.DateTime;

/**
 * A stored event as it is read for a digest email.
 */
public class DigestEvent {

    private Long id;
    private String name;
    private DateTime added;
    private String title;
    private String description;
    private Long jobId;
    private Long lParam;
    private Long rParam;
    private PlatformEventConstants.SEVERITY severity;
    /**
     * The array is stored and returned as the same reference, so a caller that changes its
     * contents changes this event's bytes.
     */
    private byte[] customInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DateTime getAdded() {
        return added;
    }

    public void setAdded(DateTime added) {
        this.added = added;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    /**
     * The accessor names keep the field's spelling, as getlParam and setlParam rather than
     * getLParam.
     */
    public Long getlParam() {
        return lParam;
    }

    public void setlParam(Long lParam) {
        this.lParam = lParam;
    }

    public Long getrParam() {
        return rParam;
    }

    public void setrParam(Long rParam) {
        this.rParam = rParam;
    }

    public PlatformEventConstants.SEVERITY getSeverity() {
        return severity;
    }

    public void setSeverity(PlatformEventConstants.SEVERITY severity) {
        this.severity = severity;
    }

    public byte[] getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
