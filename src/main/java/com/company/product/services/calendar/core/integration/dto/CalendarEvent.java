/*
 * Holds one calendar entry as a plain mutable record: an id, a title, start and end times, an
 * end-date flag, a color state, two target ids and an event kind. Every setter returns the same
 * instance, so values can be set in one chained expression. CalendarFacade reads each field and
 * copies it into a CalendarEventDto, passing the two enums through DtoHelperService.convertTo.
 */
package com.company.product.services.calendar.core.integration.dto;

import org.joda.time.DateTime;

public class CalendarEvent {

    /**
     * Primitive, so an unset id is 0; CalendarFacade renumbers the DTOs it builds from these
     * events, so this value does not survive to callers.
     */
    private int id;
    private String title;
    private DateTime startDate;
    private DateTime endDate;
    /**
     * Boxed, so it stays null until set, and CalendarFacade copies that null through unchanged.
     */
    private Boolean hasActualEndDate;
    private COLOR_ID colorId;
    private String targetVid;
    private String targetSubVid;
    private TYPE type;

    /**
     * Clients never see these constants directly: CalendarFacade maps them to
     * CalendarEventDto.COLOR_ID through DtoHelperService.convertTo.
     */
    public static enum COLOR_ID {
        ENABLED,
        DISABLED,
        SUCCEEDED,
        FAILED,
        STOPPED,
        RUNNING,
        SKIPPED
    }

    /**
     * Mapped to CalendarEventDto.TYPE in the same way as COLOR_ID. Java allows the trailing comma
     * after the last constant.
     */
    public static enum TYPE {
        JOB,
        AUTO_UPDATE,
        SELF_BACKUP,
        BR_SELF_HEAL,
        BR_SPACE_RECLAIM,
        BR_BACKUP_VERIFICATION,
    }

    //region getters/setters

    public int getId() {
        return this.id;
    }

    public CalendarEvent setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return this.title;
    }

    public CalendarEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public DateTime getStartDate() {
        return this.startDate;
    }

    public CalendarEvent setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return this.endDate;
    }

    public CalendarEvent setEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public Boolean getHasActualEndDate() {
        return this.hasActualEndDate;
    }

    public CalendarEvent setHasActualEndDate(Boolean hasActualEndDate) {
        this.hasActualEndDate = hasActualEndDate;
        return this;
    }

    public COLOR_ID getColorId() {
        return this.colorId;
    }

    public CalendarEvent setColorId(COLOR_ID colorId) {
        this.colorId = colorId;
        return this;
    }

    public String getTargetVid() {
        return this.targetVid;
    }

    public CalendarEvent setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    public String getTargetSubVid() {
        return this.targetSubVid;
    }

    public CalendarEvent setTargetSubVid(String targetSubVid) {
        this.targetSubVid = targetSubVid;
        return this;
    }

    public TYPE getType() {
        return this.type;
    }

    public CalendarEvent setType(TYPE type) {
        this.type = type;
        return this;
    }

    //endregion
}
