/*
 * Stores one row of per-tenant statistics as a JPA entity: a run state with start, finish and
 * last-update times; per-area counts and status-order numbers for the tenant, jobs, transporters,
 * inventory and repositories; repository storage sizes; and a lazy link to the tenant. Lombok
 * generates chained setters and every getter not written out here. The hand-written count getters
 * replace Lombok's and turn a null column into 0, while the status-order, storage and time getters
 * pass null through unchanged. The nested enums give the allowed run states and a numbered status
 * scale.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.model;

import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.math.BigInteger;
import java.util.Objects;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly, not through the getters, so
 * the null-to-zero getters never change what is stored and a null column stays null inside the
 * entity.
 */
@Entity
@Table(name = "TenantStatistics")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TenantStatistics implements TenantDataCollectModel {


    public enum STATE {
        STARTING,
        STOPPED,
        FAILED,
        SUCCEED
    }

    /**
     * The numbers follow the alphabetical order of the names, from DISABLE at 1 to WARNING at 6,
     * so sorting by the number gives the same order as sorting by status name.
     */
    public enum STATUS_ORDER{
        DISABLE(1),
        DISCONNECT(2),
        ERROR(3),
        GOOD(4),
        INACCESSIBLE(5),
        WARNING(6);

        private int value;

        STATUS_ORDER(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the six constants; any number outside 1–6, such as 0 or 7, returns
         * null, so the result must be checked before use.
         */
        public static STATUS_ORDER getByValue(int value){
            for (STATUS_ORDER val : STATUS_ORDER.values()){
                if (val.getValue() == value){
                    return val;
                }
            }
            return null;
        }
    }

    public final static String TENANT_FIELD = "tenant";
    /**
     * Dotted path from this entity through the tenant association to the tenant's uuid property.
     */
    public final static String TENANT_UUID_FIELD = "tenant.uuid";

    /**
     * Filled in by the database identity column when the row is inserted, so it is null on a new
     * entity until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Must be set before saving, because the column is declared non-null.
     */
    @Basic
    @Column(name = "state", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "TenantErrorCount", nullable = true)
    private Integer tenantErrorCount;

    @Basic
    @Column(name = "TenantWarningCount", nullable = true)
    private Integer tenantWarningCount;

    /**
     * Kept as a plain number rather than an enum; STATUS_ORDER.getByValue maps 1–6 back to a
     * constant. Lombok's getter returns it unchanged, including null, unlike the count getters
     * below.
     */
    @Basic
    @Column(name = "TenantStatusOrder", nullable = true)
    private Integer tenantStatusOrder;

    @Basic
    @Column(name = "JobCount", nullable = true)
    private Integer jobCount;

    @Basic
    @Column(name = "JobErrorCount", nullable = true)
    private Integer jobErrorCount;

    @Basic
    @Column(name = "JobWarningCount", nullable = true)
    private Integer jobWarningCount;

    @Basic
    @Column(name = "JobStatusOrder", nullable = true)
    private Integer jobStatusOrder;

    @Basic
    @Column(name = "TransporterCount", nullable = true)
    private Integer transporterCount;

    @Basic
    @Column(name = "TransporterErrorCount", nullable = true)
    private Integer transporterErrorCount;

    @Basic
    @Column(name = "TransporterWarningCount", nullable = true)
    private Integer transporterWarningCount;

    @Basic
    @Column(name = "TransporterStatusOrder", nullable = true)
    private Integer transporterStatusOrder;

    @Basic
    @Column(name = "InventoryCount", nullable = true)
    private Integer inventoryCount;

    @Basic
    @Column(name = "InventoryErrorCount", nullable = true)
    private Integer inventoryErrorCount;

    @Basic
    @Column(name = "InventoryWarningCount", nullable = true)
    private Integer inventoryWarningCount;

    @Basic
    @Column(name = "InventoryStatusOrder", nullable = true)
    private Integer inventoryStatusOrder;

    @Basic
    @Column(name = "RepositoryCount", nullable = true)
    private Integer repositoryCount;

    @Basic
    @Column(name = "RepositoryErrorCount", nullable = true)
    private Integer repositoryErrorCount;

    @Basic
    @Column(name = "RepositoryWarningCount", nullable = true)
    private Integer repositoryWarningCount;

    @Basic
    @Column(name = "RepositoryStatusOrder", nullable = true)
    private Integer repositoryStatusOrder;

    /**
     * NUMERIC(30, 0) holds whole numbers of up to 30 digits, which can exceed the range of long;
     * the Lombok getter returns null when the column is unset.
     */
    @Basic
    @Column(name = "RepositoryAvailableStorage", nullable = true, columnDefinition = "NUMERIC(30, 0)")
    private BigInteger repositoryAvailableStorage;

    @Basic
    @Column(name = "RepositoryUsedStorage", nullable = true, columnDefinition = "NUMERIC(30, 0)")
    private BigInteger repositoryUsedStorage;

    @Basic
    @Column(name= "RepositoryAllocatedAvailableStorage", nullable = true, columnDefinition = "NUMERIC(30, 0)")
    private BigInteger repositoryAllocatedAvailableStorage;

    @Basic
    @Column(name= "RepositoryAllocatedUsedStorage", nullable = true, columnDefinition = "NUMERIC(30, 0)")
    private BigInteger repositoryAllocatedUsedStorage;

    @Basic
    @Column(name = "TotalActivitiesRunning", nullable = true)
    private Integer totalActivitiesRunning;

    @Column(name = "StartTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") //Set DateTime serialized as milisec in DB
    private DateTime startTime;

    @Column(name = "FinishedTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") //Set DateTime serialized as milisec in DB
    private DateTime finishedTime;

    /**
     * Lazy, so the tenant is loaded on first access and needs an open persistence session at that
     * moment; the join column may be null.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId", nullable = true)
    private Tenant tenant;

    @Basic
    @Column(name = "OtherSourceErrorCount", nullable = true)
    private Integer otherSourceErrorCount;

    @Basic
    @Column(name = "OtherSourceWarningCount", nullable = true)
    private Integer otherSourceWarningCount;

    @Column(name = "LastDataUpdated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") //Set DateTime serialized as milisec in DB
    private DateTime lastDataUpdated;

    @Override
    public Long getId(){
        return this.id;
    }

    /**
     * Always null for this entity, so code that uses the shared interface must handle a missing
     * name.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Because this getter is written out, Lombok does not generate one. A null column reads as 0,
     * so a row saved without an error count reports 0 rather than null. The count getters that
     * follow use the same pattern.
     */
    public Integer getTenantErrorCount() {
        return Objects.isNull(this.tenantErrorCount) ? 0 : this.tenantErrorCount;
    }

    public Integer getTenantWarningCount() {
        return Objects.isNull(this.tenantWarningCount) ? 0 : this.tenantWarningCount;
    }

    public Integer getTotalActivitiesRunning() {
        return Objects.isNull(this.totalActivitiesRunning) ? 0 : this.totalActivitiesRunning;
    }

    public Integer getJobCount() {
        return Objects.isNull(this.jobCount) ? 0 : this.jobCount;
    }

    public Integer getJobErrorCount() {
        return Objects.isNull(this.jobErrorCount) ? 0 : this.jobErrorCount;
    }

    public Integer getJobWarningCount() {
        return Objects.isNull(this.jobWarningCount) ? 0 : this.jobWarningCount;
    }

    public Integer getTransporterCount() {
        return Objects.isNull(this.transporterCount) ? 0 : this.transporterCount;
    }

    public Integer getTransporterErrorCount() {
        return Objects.isNull(this.transporterErrorCount) ? 0 : this.transporterErrorCount;
    }


    public Integer getTransporterWarningCount() {
        return Objects.isNull(this.transporterWarningCount) ? 0 : this.transporterWarningCount;
    }

    public Integer getInventoryCount() {
        return Objects.isNull(this.inventoryCount) ? 0 : this.inventoryCount;
    }

    public Integer getInventoryErrorCount() {
        return Objects.isNull(this.inventoryErrorCount) ? 0 : this.inventoryErrorCount;
    }

    public Integer getInventoryWarningCount() {
        return Objects.isNull(this.inventoryWarningCount) ? 0 : this.inventoryWarningCount;
    }

    public Integer getRepositoryCount() {
        return Objects.isNull(this.repositoryCount) ? 0 : this.repositoryCount;
    }

    public Integer getRepositoryErrorCount() {
        return Objects.isNull(this.repositoryErrorCount) ? 0 : this.repositoryErrorCount;
    }

    public Integer getRepositoryWarningCount() {
        return Objects.isNull(this.repositoryWarningCount) ? 0 : this.repositoryWarningCount;
    }

    public Integer getOtherSourceErrorCount() {
        return Objects.isNull(this.otherSourceErrorCount) ? 0 : this.otherSourceErrorCount;
    }

    public Integer getOtherSourceWarningCount() {
        return Objects.isNull(this.otherSourceWarningCount) ? 0 : this.otherSourceWarningCount;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an unset count shows as null even though its getter returns 0.
        // The tenant association is left out, so printing does not trigger its lazy load.
        return "TenantStatistics{" +
                 "id=" + id +
                 ", state=" + state +
                 ", tenantErrorCount=" + tenantErrorCount +
                 ", tenantWarningCount=" + tenantWarningCount +
                 ", jobCount=" + jobCount +
                 ", jobErrorCount=" + jobErrorCount +
                 ", jobWarningCount=" + jobWarningCount +
                 ", transporterCount=" + transporterCount +
                 ", transporterErrorCount=" + transporterErrorCount +
                 ", transporterWarningCount=" + transporterWarningCount +
                 ", inventoryCount=" + inventoryCount +
                 ", inventoryErrorCount=" + inventoryErrorCount +
                 ", inventoryWarningCount=" + inventoryWarningCount +
                 ", repositoryCount=" + repositoryCount +
                 ", repositoryErrorCount=" + repositoryErrorCount +
                 ", repositoryWarningCount=" + repositoryWarningCount +
                 ", repositoryAvailableStorage=" + repositoryAvailableStorage +
                 ", repositoryUsedStorage=" + repositoryUsedStorage +
                 ", repositoryAllocatedAvailableStorage=" + repositoryAllocatedAvailableStorage +
                 ", repositoryAllocatedUsedStorage=" + repositoryAllocatedUsedStorage +
                 ", totalActivitiesRunning=" + totalActivitiesRunning +
                 ", startTime=" + startTime +
                 ", finishedTime=" + finishedTime +
                 ", lastDataUpdated=" + lastDataUpdated +
                 '}';
    }
}
