/*
 * Models an email as an Exchange item. The full constructor sets the inherited uuid, name, size
 * and parent path, converts the Unix-second time and joins the recipient array into one string
 * through the ExchangeItem helpers. The short constructor delegates with no parent path and no
 * details. setDateTimeReceived can later replace the time from a SQL Timestamp.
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
 * An email. Its name is its subject; its time is when it was received (or sent, for outgoing
 * mail), given in Unix seconds. The details are loaded into the info on request.
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"subject", "from"})
@Accessors(chain = true)
public class Email extends ExchangeItem {

    // Because read is a primitive boolean, Lombok exposes it as isRead(), just as attachments and
    // outgoing become isAttachments() and isOutgoing().
    private boolean read;
    private boolean attachments;
    private boolean outgoing;
    private ExchangeConstants.IMPORTANCE importance;
    private DateTime timestamp;
    private String to;
    private String from;
    private String subject;
    private EmailExtendedInfo info;

    public Email(String uuid, boolean read, boolean attachments, boolean outgoing, ExchangeConstants.IMPORTANCE importance,
                 Long timestamp, String[] to, String from, String subject, long size) {
        this(uuid, read, attachments, outgoing, importance, timestamp, to, from, subject, size, null, null);
    }

    public Email(String uuid, boolean read, boolean attachments, boolean outgoing, ExchangeConstants.IMPORTANCE importance,
                 Long timestamp, String[] to, String from, String subject, long size, String parentFolderPath,
                 EmailExtendedInfo info) {
        setUuid(uuid);
        // The subject is also stored as the item name.
        setName(subject);
        setSize(size);
        setParentFolderPath(parentFolderPath);
        this.read = read;
        this.attachments = attachments;
        this.outgoing = outgoing;
        this.importance = importance;
        this.timestamp = fromUnixSeconds(timestamp);
        // Only to is joined here; cc lives in the details and is joined there by
        // EmailExtendedInfo.setCc.
        this.to = join(to);
        this.from = from;
        this.subject = subject;
        this.info = info;
    }

    // Replaces the constructor's time using Timestamp milliseconds rather than seconds.
    public Email setDateTimeReceived(Timestamp dateTimeReceived) {
        this.timestamp = fromTimestamp(dateTimeReceived);
        return this;
    }
}
