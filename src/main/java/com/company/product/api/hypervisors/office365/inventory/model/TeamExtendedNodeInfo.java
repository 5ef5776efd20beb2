/*
 * Extra team data: the list of channel nodes, with Lombok-generated accessors, equals, hashCode
 * and toString.
 */
package com.company.product.api.hypervisors.office365.inventory.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TeamExtendedNodeInfo {

    private List<TeamChannelNodeDto> channels;
}
