/*
 * Takes an already opened ServiceInstance and may throw any exception, checked or not, back to the
 * code that runs it.
 */
package com.company.product.hypervisors.shared.vmware.util;

import com.vmware.vim25.mo.ServiceInstance;

/**
 * Work done on an open vSphere connection; the caller opens the connection before and closes it
 * after.
 */
@FunctionalInterface
public interface ServiceInstanceClosure {

	void run(ServiceInstance si) throws Exception;
}
