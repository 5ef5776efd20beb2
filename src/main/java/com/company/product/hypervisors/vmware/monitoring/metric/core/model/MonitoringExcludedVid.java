/*
 * JPA entity that holds one vid string to leave out of monitoring, with a database-generated id.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An inventory item left out of metric monitoring, with everything below it.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_EXCLUDED_VID)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringExcludedVid {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * A plain string column with no relation mapping, so nothing in this entity ties it to an
     * existing inventory item.
     */
    @Basic
    @Column(name = "ExcludedVid", nullable = false)
    private String excludedVid;
}
