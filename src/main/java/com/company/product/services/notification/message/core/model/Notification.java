/*
 * JPA entity for one queued e-mail, mapped by field access to the Notifications table, with
 * chained Lombok setters. It holds the content, the recipients, the delivery state, the retry
 * bookkeeping and the attachments it owns. Both dates are stored as millisecond numbers through a
 * custom Hibernate type.
 */
package com.company.product.services.notification.message.core.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An e-mail notification waiting to be sent: created, then sent (or failed after its retries).
 */
@Entity
@Table(name = "Notifications")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class Notification {

    /**
     * Stored by ordinal; new values may only be appended.
     */
    public enum STATE {
        CREATED,
        SUCCEDED,
        FAILED
    }

    /**
     * The database assigns the id on insert, so it is null on a new instance until it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Title", length = 1024)
    private String title;

    @Lob
    @Column(name = "Description")
    private String description;

    @Basic
    @Column(name = "RecipientList", length = 4096)
    private String recipientList;

    /**
     * The column is non-null and the field has no default, so a state must be set before the
     * notification is persisted.
     */
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Starts at 0 for a new notification; the column can't hold null.
     */
    @Basic
    @Column(name = "RetryCount", nullable = false)
    private Integer retryCount = 0;

    /**
     * Stays null until the first send attempt.
     */
    @Column(name = "LastTry")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastTry;

    @Basic
    @Column(name = "UseRichFormat", nullable = false)
    private Boolean useRichFormat = Boolean.FALSE;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Loaded together with the notification. Cascade ALL with orphanRemoval means that persisting
     * or removing the notification does the same to its attachments, and that an attachment taken
     * out of the list is deleted. The link is stored from NotificationAttachment.notification, so
     * each attachment must point back here.
     */
    @OneToMany(mappedBy = "notification", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<NotificationAttachment> attachments = new ArrayList<>();
}
