/*
 * Persists summary rows in vmware_MonitoringReportSummaries, each keyed by a generated id and
 * linked to a report by reportId. Five nullable Double columns hold the figures, and three pairs
 * of typed accessors map an enum constant to a column. Infrastructure counts use value1 to value5,
 * datastore figures use value1 to value3, and protection figures use value1 to value5. A row is
 * built with create, filled through the chaining add methods and read back through the matching
 * get method. Because the same column means different things per kind, a row must be read with the
 * accessors of the kind it was written with.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.NumberUtils;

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
 * Uses field access, so Hibernate reads and writes the fields directly even though most have no
 * setters; second-level caching is set to NONE.
 */
@Entity
@Table(name = "vmware_MonitoringReportSummaries")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportSummary implements Identifiable {

    /**
     * Equals the name of the reportId field, for places that refer to that property by string.
     */
    public static final String FIELD_REPORT_ID = "reportId";

    /**
     * VC_COUNT through VM_COUNT map, in declaration order, to value1 through value5.
     */
    public enum INFRAS_VALUE_TYPE {
        VC_COUNT,
        DC_COUNT,
        CLUSTER_COUNT,
        HOST_COUNT,
        VM_COUNT
    }

    /**
     * The datastore kind uses only value1 to value3; its accessors never touch value4 or value5.
     */
    public enum DS_VALUE_TYPE {
        DS_COUNT,
        DS_CAPACITY,
        DS_VM_COUNT
    }

    /**
     * USED_LICENSES through IS_WORKLOAD_LICENSE map, in order, to value1 through value5;
     * IS_WORKLOAD_LICENSE is also held as a Double.
     */
    public enum PROTECTION_VALUE_TYPE {
        USED_LICENSES,
        AVAILABLE_LICENSES,
        PROTECTED_VMS,
        UNPROTECTED_VMS,
        IS_WORKLOAD_LICENSE
    }

    /**
     * Filled by the database identity column on insert, so it is null on a row made by create
     * until that row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * A non-null column; create is the only code shown that sets it.
     */
    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    // Generic value columns; their meaning depends on the report kind (see the *_VALUE_TYPE enums)
    @Basic
    @Column(name = "Value1", nullable = true)
    private Double value1;

    @Basic
    @Column(name = "Value2", nullable = true)
    private Double value2;

    @Basic
    @Column(name = "Value3", nullable = true)
    private Double value3;

    @Basic
    @Column(name = "Value4", nullable = true)
    private Double value4;

    @Basic
    @Column(name = "Value5", nullable = true)
    private Double value5;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Always returns null, since a summary row carries no name.
     */
    @Override
    public String getName() {
        return null;
    }

    public Long getReportId() {
        return reportId;
    }

    /**
     * Sets only reportId, so all five value columns start as null.
     */
    public static MonitoringReportSummary create(Long reportId) {
        MonitoringReportSummary summary = new MonitoringReportSummary();
        summary.reportId = reportId;

        return summary;
    }

    /**
     * Returns the column for the given type; a null type throws NullPointerException at the
     * switch, and the default branch is reached only by an enum constant that has no case here.
     */
    public Double getInfrastructureValue(INFRAS_VALUE_TYPE type) {
        switch (type) {
        case VC_COUNT:
            return value1;
        case DC_COUNT:
            return value2;
        case CLUSTER_COUNT:
            return value3;
        case HOST_COUNT:
            return value4;
        case VM_COUNT:
            return value5;
        default:
            throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
    }

    /**
     * Replaces the column with NumberUtils.add of its current value and the given number, so
     * HOST_COUNT, for example, touches only value4. Returns this so several adds can be chained on
     * one row.
     */
    public MonitoringReportSummary addInfrastructureValue(INFRAS_VALUE_TYPE type, Number value) {
        switch (type) {
        case VC_COUNT:
            value1 = NumberUtils.add(value1, value);
            break;
        case DC_COUNT:
            value2 = NumberUtils.add(value2, value);
            break;
        case CLUSTER_COUNT:
            value3 = NumberUtils.add(value3, value);
            break;
        case HOST_COUNT:
            value4 = NumberUtils.add(value4, value);
            break;
        case VM_COUNT:
            value5 = NumberUtils.add(value5, value);
            break;
        default:
            throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }

        return this;
    }

    /**
     * DS_CAPACITY reads value2, the same column as DC_COUNT and AVAILABLE_LICENSES, so the number
     * means whatever the row's kind says it means.
     */
    public Double getDsCapacityValue(DS_VALUE_TYPE type) {
        switch (type) {
        case DS_COUNT:
            return value1;
        case DS_CAPACITY:
            return value2;
        case DS_VM_COUNT: 
            return value3;
        default:
            throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
    }

    /**
     * Follows the same update rule as addInfrastructureValue, limited to value1 through value3.
     */
    public MonitoringReportSummary addDsCapacityValue(DS_VALUE_TYPE type, Number value) {
        switch (type) {
        case DS_COUNT:
            value1 = NumberUtils.add(value1, value);
            break;
        case DS_CAPACITY:
            value2 = NumberUtils.add(value2, value);
            break;
        case DS_VM_COUNT:
            value3 = NumberUtils.add(value3, value);
            break;
        default:
            throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }

        return this;
    }

    /**
     * For example, UNPROTECTED_VMS reads value4, the same column that HOST_COUNT writes on
     * infrastructure rows.
     */
    public Double getProtectionValue(PROTECTION_VALUE_TYPE type) {
        switch (type) {
        case USED_LICENSES:
            return value1;
        case AVAILABLE_LICENSES:
            return value2;
        case PROTECTED_VMS: 
            return value3;
        case UNPROTECTED_VMS:
            return value4;
        case IS_WORKLOAD_LICENSE:
            return value5;
        default:
            throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
    }

    /**
     * Follows the same update and chaining rule as the other add methods, across all five columns.
     */
    public MonitoringReportSummary addProtectionValue(PROTECTION_VALUE_TYPE type, Number value) {
        switch (type) {
        case USED_LICENSES:
            value1 = NumberUtils.add(value1, value);
            break;
        case AVAILABLE_LICENSES:
            value2 = NumberUtils.add(value2, value);
            break;
        case PROTECTED_VMS:
            value3 = NumberUtils.add(value3, value);
            break;
        case UNPROTECTED_VMS:
            value4 = NumberUtils.add(value4, value);
            break;
        case IS_WORKLOAD_LICENSE:
            value5 = NumberUtils.add(value5, value);
            break;
        default:
            throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }

        return this;
    }

}
