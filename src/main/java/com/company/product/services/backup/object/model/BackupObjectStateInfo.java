package com.company.product.services.backup.object.model;

import com.company.product.services.core.state.Alert;
import com.company.product.utils.CollectionUtils;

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
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Queries must use the entity name BoStateInfo, not the class or table name. Rows are kept in the
 * shared second-level cache with read-write access.
 */
@Entity(name = "BoStateInfo")
@Table(name = "BackupObjectStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupObjectStateInfo {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  /** The status. */
  @Basic
  @Column(name = "Status", nullable = false)
  private STATUS status;

  /** The progress. */
  @Basic
  @Column(name = "Progress", nullable = false)
  private Integer progress;

  /** The alert. */
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
  @JoinColumn(name = "AlertId", nullable = true)
  private Alert alert;

  public static enum STATUS {

    /** The none. */
    NONE,

    /** The verify backup. */
    VERIFY_BACKUP,

    /** The Stopping verify backup. */
    STOPPING_VERIFY_BACKUP,

    /** The repairing. */
    REPAIRING,

    /** The migrating. */
    MIGRATING;

    /**
     * Every constant except NONE. A new status that marks work in progress must be added here as
     * well.
     */
    public static List<STATUS> getIntermediateStates() {
      return CollectionUtils.arl(VERIFY_BACKUP, STOPPING_VERIFY_BACKUP, REPAIRING, MIGRATING);
    }

  }

  /**
   * Gets the id.
   *
   * @return the id
   */
  public Long getId() {
    return id;
  }

  /**
   * Sets the id.
   *
   * @param id
   *          the id to set
   */
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * Gets the status.
   *
   * @return the status
   */
  public STATUS getStatus() {
    return status;
  }

  /**
   * Sets the status.
   *
   * @param status
   *          the status to set
   * @return the backup object state info
   */
  public BackupObjectStateInfo setStatus(STATUS status) {
    this.status = status;
    return this;
  }

  /**
   * Gets the progress.
   *
   * @return the progress
   */
  public Integer getProgress() {
    return progress;
  }

  /**
   * Sets the progress.
   *
   * @param progress
   *          the progress to set
   * @return the backup object state info
   */
  public BackupObjectStateInfo setProgress(Integer progress) {
    this.progress = progress;
    return this;
  }

  public Alert getAlert() {
    return alert;
  }

  /**
   * Cascade ALL with orphan removal: replacing or clearing the alert deletes the previous Alert
   * row on flush.
   */
  public BackupObjectStateInfo setAlert(Alert alert) {
    this.alert = alert;
    return this;
  }
}
