/*
 * The element type is a wildcard, so a reader must check whether each entry is a TransporterHost
 * or a String vid before using it.
 */
package com.company.product.services.hypervisor.core.call;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Transporter hosts, such as those that depend on a discovery item. An integration lists them as
 * it identifies them: as TransporterHost objects, or by their master tenant vids.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ListTransporterHostResponse {

    private List<?> transporterHosts;
}
