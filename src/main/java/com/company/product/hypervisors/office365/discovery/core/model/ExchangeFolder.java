/*
 * Maps one mailbox folder to a row, linked to its mailbox and, for subfolders, to a parent folder.
 * getParent picks the parent folder when set and the mailbox otherwise, and isAccessible walks
 * that chain upward, so a folder counts as accessible only when it and everything above it are.
 * Mailbox, guid and condition are required columns; name and parent are optional.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A folder of an Exchange mailbox. A top-level folder has no parent folder; a subfolder points at
 * the folder that holds it.
 */
@Entity
@Table(name = "office365_ExchangeFolders")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class ExchangeFolder implements Identifiable, Hierarchical {

    /**
     * These strings equal the names of the mailbox and parentFolder fields, so renaming either
     * field means changing them too.
     */
    public static final String COLUMN_MAILBOX = "mailbox";
    public static final String COLUMN_PARENT_FOLDER = "parentFolder";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Both links load lazily, so getParent and isAccessible may fetch them from the database.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MailboxId", nullable = false)
    private ExchangeMailbox mailbox;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentFolderId", nullable = true)
    private ExchangeFolder parentFolder;

    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The folder that holds this one, or the mailbox for a top-level folder.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Written by hand because the interface declares it void; a chained Lombok setter would
        // return the folder and could not override it, so this setter does not chain.
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return parentFolder != null ? parentFolder : mailbox;
    }

    @Override
    public boolean isAccessible() {
        // A null condition returns false before the parent is touched; otherwise, for folder F2
        // inside F1 in mailbox M, the result is F2 normal, then F1 normal, then M.isAccessible().
        return condition != null && condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public String toString() {
        // Only plain columns are printed, so logging a folder does not load the lazy mailbox or
        // parent.
        return "ExchangeFolder{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", condition=" + condition +
                '}';
    }
}
