/*
 * Models a calendar entry as an Exchange item. The constructors fill the inherited fields (uuid,
 * name, size, parent path, flags) and convert raw values: Unix-second Longs become DateTimes
 * through fromUnixSeconds, and the attendee and category arrays become single strings through
 * join, both inherited helpers. The shorter constructor delegates with no details, and
 * setDateTimeReceived can later replace the time. toString prints only subject and organizer
 * besides ExchangeItem's output.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A calendar item. Its name is its subject; times are given in Unix seconds, and attendees and
 * categories as lists that are shown joined.
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"subject", "organizer"})
@Accessors(chain = true)
public class Calendar extends ExchangeItem {

    private String organizer;
    private String subject;
    private DateTime timestamp;
    private boolean attachments;
    private ExchangeConstants.IMPORTANCE importance;
    private boolean flagged;
    private boolean reminder;
    private DateTime start;
    private DateTime end;
    private String location;
    private String attendees;
    private String categories;
    private CalendarExtendedInfo info;

    // Used when details are not loaded yet; info stays null until setInfo is called.
    public Calendar(String uuid, String organizer, String subject, Long timestamp, boolean attachments,
                    ExchangeConstants.IMPORTANCE importance, boolean flagged, boolean reminder, long size, Long start, Long end,
                    String location, String[] attendees, String[] categories, String parentFolderPath, int flags) {
        this(uuid, organizer, subject, timestamp, attachments, importance, flagged, reminder, size, start, end, location,
                attendees, categories, parentFolderPath, flags, null);
    }

    public Calendar(String uuid, String organizer, String subject, Long timestamp, boolean attachments,
                    ExchangeConstants.IMPORTANCE importance, boolean flagged, boolean reminder, long size, Long start, Long end,
                    String location, String[] attendees, String[] categories, String parentFolderPath, int flags,
                    CalendarExtendedInfo info) {
        setUuid(uuid);
        // The subject doubles as the item name, so setName and the subject field both receive it.
        setName(subject);
        setSize(size);
        setParentFolderPath(parentFolderPath);
        setFlags(flags);
        this.organizer = organizer;
        this.subject = subject;
        this.timestamp = fromUnixSeconds(timestamp);
        this.attachments = attachments;
        this.importance = importance;
        this.flagged = flagged;
        this.reminder = reminder;
        this.start = fromUnixSeconds(start);
        this.end = fromUnixSeconds(end);
        this.location = location;
        // Both arrays are flattened here, so getAttendees and getCategories return one string
        // each, not an array.
        this.attendees = join(attendees);
        this.categories = join(categories);
        this.info = info;
    }

    // Overwrites the time given to the constructor. Timestamp holds milliseconds, so it goes
    // through fromTimestamp rather than fromUnixSeconds.
    public Calendar setDateTimeReceived(Timestamp dateTimeReceived) {
        this.timestamp = fromTimestamp(dateTimeReceived);
        return this;
    }
}
