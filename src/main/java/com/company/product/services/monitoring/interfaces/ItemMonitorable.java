package com.company.product.services.monitoring.interfaces;

import com.company.product.services.core.model.Identifiable;

/**
 * An inventory item whose metrics can be monitored: a virtual machine, a host or a datastore.
 */
public interface ItemMonitorable extends Identifiable {
}
