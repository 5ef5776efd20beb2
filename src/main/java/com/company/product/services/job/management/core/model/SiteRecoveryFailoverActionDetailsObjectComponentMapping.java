package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Component mapping of the components of an object of a site recovery failover action. Its owner writes the foreign key.
 */
@Entity
@Table(name = "SiteRecoveryFailoverActionDetailsObjectComponentMappings")
@Access(AccessType.FIELD)
public class SiteRecoveryFailoverActionDetailsObjectComponentMapping extends ComponentMapping {
}
