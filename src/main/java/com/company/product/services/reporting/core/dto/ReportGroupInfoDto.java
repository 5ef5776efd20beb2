/*
 * Collects the data for one report group: run status, counts, header, job and storage details, an
 * optional calendar view, events and VM statistics. Instances are filled through hand-written
 * setters that each return this, so calls chain in any order, and are read through Lombok getters.
 * The constructor sets no field, so object fields start null, id starts at zero and
 * showCalendarView starts false.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Lombok's equals and hashCode cover every field, collections included, so changing a list or map
 * after the object is placed in a hash-based set or map changes its hash. HeaderInfoDto,
 * ReportCalendarViewDto and EventDto define no equals, so those fields, and the event list
 * elements, compare by reference.
 */
@NoArgsConstructor
@Getter
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class ReportGroupInfoDto {
    private long id;
    private DateTime createDate;
    private String lastRunStatus;
    private Integer jobCount;
    private HeaderInfoDto headerInfo;
    private String processedVms;
    private String processedVmTemplates;
    private String jobObjectType;

    /**
     * Keys and values are typed as plain Object, so callers must agree on what the entries are;
     * nothing here checks them.
     */
    private Map<Object, Object> mainProps;
    private Map<Long, List<ReportJobInfoDto>> jobProps;
    private List<ReportJobGeneralInfoDto> jobGeneralProps;
    private List<ReportStorageInfoDto> storages;

    /**
     * This is a primitive boolean, so its getter is isShowCalendarView(). It is not tied to
     * calendarView, which may be set or null whatever this flag holds.
     */
    private boolean showCalendarView;
    private ReportCalendarViewDto calendarView;

    private List<EventDto> events;
    private List<ReportVmStatsInfoDto> vmStats;
    private List<ReportVmStatsInfoDto> vmTemplateStats;

    /**
     * Each setter stores the reference it is given, without copying, and returns this. The list
     * and map setters therefore share the caller's collections.
     */
    public ReportGroupInfoDto setId(long id) {
        this.id = id;
        return this;
    }

    public ReportGroupInfoDto setCreateDate(DateTime createDate) {
        this.createDate = createDate;
        return this;
    }

    public ReportGroupInfoDto setLastRunStatus(String lastRunStatus) {
        this.lastRunStatus = lastRunStatus;
        return this;
    }

    public ReportGroupInfoDto setJobCount(Integer jobCount) {
        this.jobCount = jobCount;
        return this;
    }

    public ReportGroupInfoDto setHeaderInfo(HeaderInfoDto headerInfo) {
        this.headerInfo = headerInfo;
        return this;
    }

    public ReportGroupInfoDto setProcessedVms(String processedVms) {
        this.processedVms = processedVms;
        return this;
    }

    public ReportGroupInfoDto setProcessedVmTemplates(String processedVmTemplates) {
        this.processedVmTemplates = processedVmTemplates;
        return this;
    }

    public ReportGroupInfoDto setJobObjectType(String jobObjectType) {
        this.jobObjectType = jobObjectType;
        return this;
    }

    public ReportGroupInfoDto setMainProps(Map<Object, Object> mainProps) {
        this.mainProps = mainProps;
        return this;
    }

    public ReportGroupInfoDto setJobProps(Map<Long, List<ReportJobInfoDto>> jobProps) {
        this.jobProps = jobProps;
        return this;
    }

    public ReportGroupInfoDto setJobGeneralProps(List<ReportJobGeneralInfoDto> jobGeneralProps) {
        this.jobGeneralProps = jobGeneralProps;
        return this;
    }

    public ReportGroupInfoDto setStorages(List<ReportStorageInfoDto> storages) {
        this.storages = storages;
        return this;
    }

    public ReportGroupInfoDto setShowCalendarView(boolean showCalendarView) {
        this.showCalendarView = showCalendarView;
        return this;
    }

    public ReportGroupInfoDto setCalendarView(ReportCalendarViewDto calendarView) {
        this.calendarView = calendarView;
        return this;
    }

    public ReportGroupInfoDto setEvents(List<EventDto> events) {
        this.events = events;
        return this;
    }

    public ReportGroupInfoDto setVmStats(List<ReportVmStatsInfoDto> vmStats) {
        this.vmStats = vmStats;
        return this;
    }

    public ReportGroupInfoDto setVmTemplateStats(List<ReportVmStatsInfoDto> vmTemplateStats) {
        this.vmTemplateStats = vmTemplateStats;
        return this;
    }
}
