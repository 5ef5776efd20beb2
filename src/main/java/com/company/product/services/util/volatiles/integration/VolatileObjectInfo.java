package com.company.product.services.util.volatiles.integration;

import java.io.Serializable;

public interface VolatileObjectInfo extends Serializable {


	/**
	 * Returns the VID of the proxy transporter host info, associated with the volatile object
	 *
	 * @return Transporter host info VID or <code>null</code> if there is no such association
 	 */
	default String getTransporterHostProxyInfoVid() {
		// Default for implementations with no proxy association; override to return the VID.
		return null;
	}
	
}
