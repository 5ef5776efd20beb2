package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Component mapping of the components of a job object. Its owner writes the foreign key.
 */
@Entity
@Table(name = "JobObjectComponentMappings")
@Access(AccessType.FIELD)
public class JobObjectComponentMapping extends ComponentMapping {
}
