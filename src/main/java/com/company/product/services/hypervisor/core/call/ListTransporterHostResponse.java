package com.company.product.services.hypervisor.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Transporter hosts, such as those that depend on a discovery item.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ListTransporterHostResponse {

    private List<TransporterHost> transporterHosts;
}
