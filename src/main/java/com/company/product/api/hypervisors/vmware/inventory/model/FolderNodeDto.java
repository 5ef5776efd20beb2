/*
 * Inventory node for a folder, adding proxy transporter details and a list of folder names; both
 * stay null until they are set through the chained setters.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FolderNodeDto extends VmwareNodeDto {

    private ProxyTransporterNodeInfo proxyTransporterNodeInfo;

    private List<String> folderNames;
}
