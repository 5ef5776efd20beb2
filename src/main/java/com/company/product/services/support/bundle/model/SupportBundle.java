/*
 * Persists one support bundle as a JPA entity with field access and chained Lombok setters. The
 * operations create it in state RUNNING with what it is to collect, later flip its sent and
 * dismiss flags, and attach errors to it. Its errors live in a separate table of
 * SupportBundleError rows owned through the errors list, so they are loaded and removed with the
 * bundle.
 */
package com.company.product.services.support.bundle.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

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
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A support bundle: what it collects, the zip file made in the support-data folder, and whether
 * and where it was sent.
 */
@Entity
@Table(name = CommonConstants.TABLE_SUPPORT_BUNDLE)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SupportBundle implements Identifiable {

    /**
     * The enums below are stored by ordinal, so constants may only be appended.
     */
    public enum STATE {
        RUNNING,
        SUCCEEDED,
        FAILED
    }

    /**
     * Only the dismiss operation changes this, to DISMISSED; create always starts a bundle as
     * NOT_DISMISSED.
     */
    public enum DISMISS_STATE {
        NOT_DISMISSED,
        DISMISSED
    }

    /**
     * Where the bundle goes once made: NONE keeps it for download only.
     */
    public enum TARGET {
        NONE,
        EMAIL,
        AUTO,
        CALL_HOME_SCHEDULED
    }

    /**
     * ALL collects the logs of every date; DATE_RANGE only those between the request's dates.
     */
    public enum COLLECT_SUPPORT_OPTION {
        ALL,
        DATE_RANGE
    }

    /**
     * The four tenant-scope targets repeat the same constants but are separate types, so a value
     * of one cannot be set on another's field; create converts the request's values into each of
     * them.
     */
    public enum DATABASE_COLLECTION_TARGET {
        NONE,
        CURRENT_TENANT,
        ALL_TENANTS
    }

    public enum LOG_COLLECTION_TARGET {
        NONE,
        CURRENT_TENANT,
        ALL_TENANTS
    }

    public enum SUBSYSTEM_COLLECTION_TARGET {
        NONE,
        CURRENT_TENANT,
        ALL_TENANTS
    }

    public enum REPOSITORY_METADATA_COLLECTION_TARGET {
        NONE,
        CURRENT_TENANT,
        ALL_TENANTS
    }

    public enum SYSTEM_INFO_COLLECTION_TARGET {
        NONE,
        ALL
    }

    /**
     * Generated by the database on insert, so it is null until the bundle is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Random UUID set by create; it is also the key under which the making of the bundle is
     * registered as an operation, and the key cancel uses to find it again.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", columnDefinition = "VARCHAR(4096)")
    private String description;

    /**
     * Address given by the requester: it becomes the reply-to of the sent e-mail and is quoted in
     * its text, as empty text when null.
     */
    @Basic
    @Column(name = "BackEmail")
    private String backEmail;

    /**
     * The recipient only when the target is EMAIL and this is non-empty; in every other case the
     * e-mail goes to support.
     */
    @Basic
    @Column(name = "TargetEmail")
    private String targetEmail;

    @Basic
    @Column(name = "ApiClientInfo", columnDefinition = "VARCHAR(4096)")
    private String apiClientInfo;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Set here as well as in create, so a bundle built any other way still meets the non-null
     * column.
     */
    @Basic
    @Column(name = "DismissState", nullable = false)
    private DISMISS_STATE dismissState = DISMISS_STATE.NOT_DISMISSED;

    @Basic
    @Column(name = "Target", nullable = false)
    private TARGET target;

    @Basic
    @Column(name = "CollectSupportOption")
    private COLLECT_SUPPORT_OPTION collectSupportOption;

    @Basic
    @Column(name = "LogCollectionTarget")
    private LOG_COLLECTION_TARGET logCollectionTarget;

    @Basic
    @Column(name = "DatabaseCollectionTarget")
    private DATABASE_COLLECTION_TARGET databaseCollectionTarget;

    @Basic
    @Column(name = "SubsystemCollectionTarget")
    private SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget;

    @Basic
    @Column(name = "RepositoryMetadataCollectionTarget")
    private REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget;

    @Basic
    @Column(name = "SystemInfoCollectionTarget")
    private SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget;

    /**
     * Name of the zip file in the support-data folder; null until the bundle is made.
     */
    @Basic
    @Column(name = "Filename")
    private String filename;

    @Basic
    @Column(name = "Size")
    private Long size;

    /**
     * Starts false and is set true by the send operation, and only after sendEmail returned
     * without throwing.
     */
    @Basic
    @Column(name = "Sent", nullable = false)
    private Boolean sent = false;

    /**
     * Mapped through a custom Hibernate type; create sets Added, while Updated is not set by
     * create.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Owned by the bundle: saving or removing it cascades to its errors, an error taken out of the
     * list is deleted, and the list is loaded eagerly in ascending id order.
     */
    @OneToMany(mappedBy = "supportBundle", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy("id ASC")
    private List<SupportBundleError> errors = new ArrayList<>();

    /**
     * True once the bundle was made successfully and its file recorded.
     */
    public boolean isFileReadyForDownload() {
        // The send operation refuses any bundle for which this is false, before it checks the file
        // on disk.
        return state == STATE.SUCCEEDED && filename != null;
    }

    @Override
    public String toString() {
        // Prints only these four fields, leaving out uuid, e-mail addresses, description and
        // client info.
        return "SupportBundle{id=" + id + ", name=" + name + ", state=" + state + ", target=" + target + "}";
    }
}
