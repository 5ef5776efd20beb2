package com.company.product.services.security.user.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Removes for good the users, AD groups and AD domains that are marked deleted; may run as a
 * queued task.
 */
public class RemoveDeletedUsersGroupsRequest extends AsyncSupportedRequest {
}
