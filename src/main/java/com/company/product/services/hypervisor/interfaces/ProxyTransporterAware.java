package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A machine that can be reached through a proxy transporter.
 */
public interface ProxyTransporterAware {

    /**
     * The proxy transporter that the machine is reached through, or null.
     */
    TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception;
}
