/*
 * Holds the loaded details of a calendar item. The constructor fills the core fields, while
 * recipients, categories, reminder, calendar and the alternative body arrive later through chained
 * setters. Times come either as Unix seconds in the constructor or as SQL Timestamps through
 * setStartTimestamp and setEndTimestamp, and both end up as Joda DateTimes. toString prints only
 * start, end and location.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import java.sql.Timestamp;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The details of a calendar item: when and where it takes place, who attends (shown joined), its
 * attachments and body, its organizer and attendees as recipients, its categories, the reminder
 * and the calendar it belongs to. Times are given in Unix seconds.
 */
@Getter
@Setter
@ToString(of = {"start", "end", "location"})
@NoArgsConstructor
@Accessors(chain = true)
public class CalendarExtendedInfo implements ApplicationItemExtendedInfo {

    private DateTime start;
    private DateTime end;
    private String location;
    private String attendees;
    private EmailAttachment[] attachments;
    private InfoType type;
    private byte[] body;
    private byte[] bodyAlternative;
    private List<RecipientInfo> recipients;
    private List<String> categories;
    private String remindMe;
    private String calendar;

    public CalendarExtendedInfo(Long start, Long end, String location, String[] attendees, EmailAttachment[] attachments,
                                InfoType type, byte[] body) {
        // Seconds are scaled to the milliseconds that DateTime expects, so 90 becomes 90000. A
        // null stays null instead of failing on unboxing.
        this.start = start == null ? null : new DateTime(start * 1000L);
        this.end = end == null ? null : new DateTime(end * 1000L);
        this.location = location;
        setAttendees(attendees);
        this.attachments = attachments;
        this.type = type;
        this.body = body;
    }

    // Because this method exists, Lombok generates no setAttendees(String), so attendees can only
    // be set as an array. The array is joined with a comma and a space, so {a, b} becomes "a, b".
    public CalendarExtendedInfo setAttendees(String[] attendees) {
        this.attendees = attendees == null ? null : String.join(", ", attendees);
        return this;
    }

    // Timestamp.getTime already returns milliseconds, so unlike the constructor this setter does
    // no scaling. The same holds for setEndTimestamp.
    public CalendarExtendedInfo setStartTimestamp(Timestamp start) {
        this.start = start == null ? null : new DateTime(start.getTime());
        return this;
    }

    public CalendarExtendedInfo setEndTimestamp(Timestamp end) {
        this.end = end == null ? null : new DateTime(end.getTime());
        return this;
    }
}
