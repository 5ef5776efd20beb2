package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Group;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The groups read from Microsoft Graph.
 */
@Getter
@AllArgsConstructor
public class GetGroupsResponse {

    private final List<Group> groups;
}
