/*
 * Stores the retention and alert settings of a real-time replication job as one JPA entity row. It
 * covers the recovery point objective and its limit, journal history and size limits, a journal
 * size alert threshold, and the journal mode. Every column is nullable and every accessor returns
 * a boxed value, so callers must handle null for any field. Numbers are stored without units; each
 * unit is kept in a separate enum field that has to be read alongside it. Setters return the same
 * instance so settings can be chained.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The READ_WRITE strategy keeps this entity in the second-level cache while still allowing
 * updates. Field access means loaded values bypass the chaining setters.
 */
@Entity
@Table(name = "RealtimeReplicationJobRetention")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RealtimeReplicationJobRetention implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "RecoveryPointObjectiveType", nullable = true)
    private RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType;

    @Basic
    @Column(name = "RecoveryPointObjective", nullable = true)
    private Integer recoveryPointObjective;

    /**
     * A boxed Boolean that can be null, so code that unboxes it must guard against
     * NullPointerException.
     */
    @Basic
    @Column(name = "FailJobIfRPOExceeds", nullable = true)
    private Boolean failJobIfRpoExceeds;

    /**
     * Holds the unit for recoveryPointObjectiveLimit, separate from the objective's own unit, so
     * the two values may use different units. For example, an objective of 30 SECOND can sit
     * beside a limit of 2 MINUTE.
     */
    @Basic
    @Column(name = "RecoveryPointObjectiveLimitType", nullable = true)
    private RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveLimitType;

    @Basic
    @Column(name = "RecoveryPointObjectiveLimit", nullable = true)
    private Integer recoveryPointObjectiveLimit;

    /**
     * HISTORY or SIZE, stored by ordinal. It is kept alongside both the history fields and the
     * size fields, which are stored independently of it.
     */
    @Basic
    @Column(name = "JournalLimitType", nullable = true)
    private JOURNAL_LIMIT_TYPE journalLimitType;

    /**
     * Unit for journalHistoryLimit, HOUR or DAY. For example, 3 with DAY means three days of
     * journal history.
     */
    @Basic
    @Column(name = "JournalHistoryLimitType", nullable = true)
    private JOURNAL_HISTORY_TYPE journalHistoryLimitType;

    @Basic
    @Column(name = "JournalHistoryLimit", nullable = true)
    private Integer journalHistoryLimit;

    @Basic
    @Column(name = "AlertWhenJournalSizeReachedLimit", nullable = true)
    private Boolean alertWhenJournalSizeReachedLimit;

    /**
     * Unit for journalSizeAlert. It shares the JOURNAL_SIZE_TYPE enum with journalSizeLimitType
     * but is stored separately, so the alert and the limit can use different units.
     */
    @Basic
    @Column(name = "JournalSizeAlertType", nullable = true)
    private JOURNAL_SIZE_TYPE journalSizeAlertType;

    @Basic
    @Column(name = "JournalSizeAlert", nullable = true)
    private Integer journalSizeAlert;

    /**
     * Unit for journalSizeLimit, GB or TB. For example, 2 with TB is a two-terabyte limit.
     */
    @Basic
    @Column(name = "JournalSizeLimitType", nullable = true)
    private JOURNAL_SIZE_TYPE journalSizeLimitType;

    @Basic
    @Column(name = "JournalSizeLimit", nullable = true)
    private Integer journalSizeLimit;

    /**
     * ROLL_FORWARD or ROLLBACK, stored by ordinal.
     */
    @Basic
    @Column(name = "JournalMode", nullable = true)
    private JOURNAL_MODE journalMode;

    /**
     * Like every enum in this class, this is persisted by ordinal, so constants may only be
     * appended, never reordered or removed.
     */
    public enum JOURNAL_LIMIT_TYPE {
        HISTORY,
        SIZE
    }

    public enum JOURNAL_MODE {
        ROLL_FORWARD,
        ROLLBACK
    }

    /**
     * Shared by recoveryPointObjectiveType and recoveryPointObjectiveLimitType.
     */
    public enum RECOVERY_POINT_OBJECTIVE_TYPE {
        SECOND,
        MINUTE
    }

    public enum JOURNAL_HISTORY_TYPE {
        HOUR,
        DAY
    }

    /**
     * Shared by journalSizeAlertType and journalSizeLimitType. It has no MB entry, so the smallest
     * unit expressible is one GB.
     */
    public enum JOURNAL_SIZE_TYPE {
        GB,
        TB
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Returns the same fixed key for every instance instead of a per-row name.
        return "common.na";
    }

    public RealtimeReplicationJobRetention setId(Long id) {
        this.id = id;
        return this;
    }

    public RECOVERY_POINT_OBJECTIVE_TYPE getRecoveryPointObjectiveType() {
        return recoveryPointObjectiveType;
    }

    public RealtimeReplicationJobRetention setRecoveryPointObjectiveType(RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType) {
        this.recoveryPointObjectiveType = recoveryPointObjectiveType;
        return this;
    }

    public Integer getRecoveryPointObjective() {
        return recoveryPointObjective;
    }

    public RealtimeReplicationJobRetention setRecoveryPointObjective(Integer recoveryPointObjective) {
        this.recoveryPointObjective = recoveryPointObjective;
        return this;
    }

    public Integer getRecoveryPointObjectiveLimit() {
        return recoveryPointObjectiveLimit;
    }

    public RealtimeReplicationJobRetention setRecoveryPointObjectiveLimit(Integer recoveryPointObjectiveLimit) {
        this.recoveryPointObjectiveLimit = recoveryPointObjectiveLimit;
        return this;
    }

    public JOURNAL_LIMIT_TYPE getJournalLimitType() {
        return journalLimitType;
    }

    public RealtimeReplicationJobRetention setJournalLimitType(JOURNAL_LIMIT_TYPE journalLimitType) {
        this.journalLimitType = journalLimitType;
        return this;
    }

    /**
     * Returns the stored Boolean unchanged, which is null when the column is empty.
     */
    public Boolean getFailJobIfRpoExceeds() {
        return failJobIfRpoExceeds;
    }

    public RealtimeReplicationJobRetention setFailJobIfRpoExceeds(Boolean failJobIfRpoExceeds) {
        this.failJobIfRpoExceeds = failJobIfRpoExceeds;
        return this;
    }

    public RECOVERY_POINT_OBJECTIVE_TYPE getRecoveryPointObjectiveLimitType() {
        return recoveryPointObjectiveLimitType;
    }

    public RealtimeReplicationJobRetention setRecoveryPointObjectiveLimitType(RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveLimitType) {
        this.recoveryPointObjectiveLimitType = recoveryPointObjectiveLimitType;
        return this;
    }

    public JOURNAL_HISTORY_TYPE getJournalHistoryLimitType() {
        return journalHistoryLimitType;
    }

    public RealtimeReplicationJobRetention setJournalHistoryLimitType(JOURNAL_HISTORY_TYPE journalHistoryLimitType) {
        this.journalHistoryLimitType = journalHistoryLimitType;
        return this;
    }

    public Integer getJournalHistoryLimit() {
        return journalHistoryLimit;
    }

    public RealtimeReplicationJobRetention setJournalHistoryLimit(Integer journalHistoryLimit) {
        this.journalHistoryLimit = journalHistoryLimit;
        return this;
    }

    public Boolean getAlertWhenJournalSizeReachedLimit() {
        return alertWhenJournalSizeReachedLimit;
    }

    public RealtimeReplicationJobRetention setAlertWhenJournalSizeReachedLimit(Boolean alertWhenJournalSizeReachedLimit) {
        this.alertWhenJournalSizeReachedLimit = alertWhenJournalSizeReachedLimit;
        return this;
    }

    public JOURNAL_SIZE_TYPE getJournalSizeAlertType() {
        return journalSizeAlertType;
    }

    public RealtimeReplicationJobRetention setJournalSizeAlertType(JOURNAL_SIZE_TYPE journalSizeAlertType) {
        this.journalSizeAlertType = journalSizeAlertType;
        return this;
    }

    public JOURNAL_SIZE_TYPE getJournalSizeLimitType() {
        return journalSizeLimitType;
    }

    public RealtimeReplicationJobRetention setJournalSizeLimitType(JOURNAL_SIZE_TYPE journalSizeLimitType) {
        this.journalSizeLimitType = journalSizeLimitType;
        return this;
    }

    public Integer getJournalSizeAlert() {
        return journalSizeAlert;
    }

    public RealtimeReplicationJobRetention setJournalSizeAlert(Integer journalSizeAlert) {
        this.journalSizeAlert = journalSizeAlert;
        return this;
    }

    public Integer getJournalSizeLimit() {
        return journalSizeLimit;
    }

    public RealtimeReplicationJobRetention setJournalSizeLimit(Integer journalSizeLimit) {
        this.journalSizeLimit = journalSizeLimit;
        return this;
    }

    public JOURNAL_MODE getJournalMode() {
        return journalMode;
    }

    public RealtimeReplicationJobRetention setJournalMode(JOURNAL_MODE journalMode) {
        this.journalMode = journalMode;
        return this;
    }

    /**
     * Lists every field on a single line in declaration-like order, with null fields printed as
     * null.
     */
    @Override
    public String toString() {
        return "RealtimeReplicationJobRetention{" +
                "id=" + id +
                ", recoveryPointObjectiveType=" + recoveryPointObjectiveType +
                ", recoveryPointObjective=" + recoveryPointObjective +
                ", failJobIfRpoExceeds=" + failJobIfRpoExceeds +
                ", recoveryPointObjectiveLimitType=" + recoveryPointObjectiveLimitType +
                ", recoveryPointObjectiveLimit=" + recoveryPointObjectiveLimit +
                ", journalLimitType=" + journalLimitType +
                ", journalHistoryLimitType=" + journalHistoryLimitType +
                ", journalHistoryLimit=" + journalHistoryLimit +
                ", alertWhenJournalSizeReachedLimit=" + alertWhenJournalSizeReachedLimit +
                ", journalSizeAlertType=" + journalSizeAlertType +
                ", journalSizeAlert=" + journalSizeAlert +
                ", journalSizeLimitType=" + journalSizeLimitType +
                ", journalSizeLimit=" + journalSizeLimit +
                ", journalMode=" + journalMode +
                '}';
    }
}
