/*
 * JPA entity holding the setup-rtr-service data for one Activity. It stores the operation UUID
 * that links it to a running Operation, the deployment info serialized as JSON, and an HTML report
 * log that grows by appending. Setters return this so records can be built in one chained
 * expression. Fields are mapped directly and cached with a read-write second-level cache strategy.
 */
package com.company.product.services.activity.core.integration.iofilter.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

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

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivitySetupRtrService")
public class ActivitySetupRtrService implements ActivitySpecific {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;


  @Basic
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @JoinColumn(name = "ActivityId", nullable = false)
  private Activity activity;
  /**
   * Operation Uuid
   */
  @Basic
  @Column(name = "OperationUUID", nullable = false)
  private String operationUuid;

  /**
   * Gson JSON of an IoFilterDeploymentInfoDto; start parses it back with the same shared Gson
   * instance.
   */
  @Basic
  @Column(name = "Details", nullable = false)
  private String details;

  /**
   * Grows by concatenation in updateReportLog; the event path initialises it to "" so that appends
   * never begin with the text "null".
   */
  @Basic
  @Column(name = "Reports", nullable = false)
  private String reports;


  /**
   * Property name passed to GenericResolver queries by UUID, so it must stay equal to the field
   * name operationUuid.
   */
  public static final String COLUMN_OPERATION_UUID = "operationUuid";

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getName() {
    // The operation UUID serves as the name.
    return operationUuid;
  }

  public ActivitySetupRtrService setId(final Long id) {
    this.id = id;
    return this;
  }

  public Activity getActivity() {
    return activity;
  }

  public ActivitySetupRtrService setActivity(final Activity activity) {
    this.activity = activity;
    return this;
  }


  public String getOperationUuid() {
    return operationUuid;
  }

  public ActivitySetupRtrService setOperationUuid(final String operationUuid) {
    this.operationUuid = operationUuid;
    return this;
  }

  public String getDetails() {
    return details;
  }

  public ActivitySetupRtrService setDetails(final String details) {
    this.details = details;
    return this;
  }

  public String getReports() {
    return reports;
  }

  public ActivitySetupRtrService setReports(final String reports) {
    this.reports = reports;
    return this;
  }
}
