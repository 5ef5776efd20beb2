/*
 * Child entity of Notification in the NotificationAttachments table. Its notification field owns
 * the NotificationId foreign key that Notification.attachments is mapped by, and the path and date
 * columns describe the file.
 */
package com.company.product.services.notification.message.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A file attached to a notification, and whether the file is deleted once the e-mail was sent.
 */
@Entity
@Table(name = "NotificationAttachments")
@Access(AccessType.FIELD)
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class NotificationAttachment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Path", nullable = false, length = 4096)
    private String path;

    /**
     * Defaults to false when the no-argument constructor is used.
     */
    @Basic
    @Column(name = "KillFile", nullable = false)
    private Boolean killFile = Boolean.FALSE;

    /**
     * Owning side of the link; the column is non-null, so an attachment can't be stored without
     * its notification.
     */
    @ManyToOne
    @JoinColumn(name = "NotificationId", nullable = false)
    private Notification notification;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Sets every field except the id, which stays null until the row is inserted.
     */
    public NotificationAttachment(String path, Boolean killFile, Notification notification, DateTime added) {
        this.path = path;
        this.killFile = killFile;
        this.notification = notification;
        this.added = added;
    }
}
