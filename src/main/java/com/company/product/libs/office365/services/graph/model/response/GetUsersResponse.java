package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.User;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The users read from Microsoft Graph.
 */
@Getter
@AllArgsConstructor
public class GetUsersResponse {

    private final List<User> users;
}
